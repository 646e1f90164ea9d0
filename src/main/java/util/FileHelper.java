package util;

import android.os.Environment;

public class FileHelper {

    /**
     * The external storage root, without a trailing "/".
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}

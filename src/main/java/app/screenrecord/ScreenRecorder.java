/*
 * Records the screen to an MP4 file by mirroring a MediaProjection onto a virtual display whose
 * surface feeds a MediaRecorder, and reports progress to a listener. Callers set the projection
 * and may call configure before start. start prepares a fresh recorder, creates the display and
 * begins a once-per-second tick on a main-thread handler. stop can be called directly or runs on
 * recorder errors and size or duration limits; it finalizes the file, releases the recorder and
 * display, and asks the media scanner to index the file. The recording flag, read by start, stop
 * and the tick loop, makes a second start or stop a no-op.
 */
package app.screenrecord;

import android.Manifest;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import app.config.AppConfig;
import util.FileHelper;
import util.PermissionHelper;

public class ScreenRecorder {

    public static final int MSG_START_TIMER = 1;
    public static final int MSG_TICK = 2;

    public static volatile ScreenRecorder instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock keeps two threads from both creating one here.
     */
    public static ScreenRecorder getInstance() {
        if (instance == null) {
            synchronized (ScreenRecorder.class) {
                if (instance == null) {
                    instance = new ScreenRecorder();
                }
            }
        }
        return instance;
    }

    public MediaProjection projection;
    public MediaRecorder recorder;
    public Handler handler;
    public VirtualDisplay virtualDisplay;
    public String outputPath = "";
    // 视频参数
    public int videoWidth = 1080;
    public int videoHeight = 1920;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bits per second, passed to setVideoEncodingBitRate.
     */
    public int bitRate = 2 * 1024 * 1024;

    public boolean recording = false;
    public boolean landscape;

    public RecordListener listener;

    public static final int STATE_IDLE = 3;

    public final int qualityNormal = 1;
    public final int qualityHigh = 2;

    public String fileName = "";
    /**
     * Advances only in whole seconds and is reset to zero at each timer start.
     */
    public int elapsedMillis = 0;
    /**
     * Within this class the level is used only to build the file name, such as "_quality2.mp4".
     */
    public int qualityLevel = 1;

    public ScreenRecorder() {

        // Bound to the main looper, so listener.onProgress always runs on the main thread.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_START_TIMER:
                        elapsedMillis = 0;
                        // Drops a tick left from a recording stopped less than a second ago.
                        handler.removeMessages(MSG_TICK);
                        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                        break;
                    case MSG_TICK:
                        // When recording is false or no listener is set, no further tick is
                        // posted, so the chain ends by itself.
                        if (recording && listener != null) {
                            // Three ticks after start, onProgress has received 1000, 2000 and
                            // 3000.
                            elapsedMillis += 1000;
                            listener.onProgress(elapsedMillis);
                            handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Unknown and server-died errors both end the recording through stop; other error codes are
     * ignored.
     */
    private void onRecorderError(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stop();
        } else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            stop();
        }
    }

    /**
     * Hitting the 60-second duration cap or the 100 MB size cap set in prepareRecorder stops and
     * finalizes the file.
     */
    private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stop();
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stop();
        }
    }

    /**
     * Mirrors the screen at density 1 into the recorder's input surface, so it must run after
     * prepare. A failure is only printed; start still goes on to recorder.start.
     */
    public void createVirtualDisplay() {
        try {
            virtualDisplay = projection.createVirtualDisplay(
                    "VirtualScreen",
                    videoWidth, videoHeight,
                    1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getQualityLevel() {
        return this.qualityLevel;
    }

    /**
     * Returns the video folder path with a trailing slash when write permission is held and the
     * folder exists or can be created, otherwise null.
     */
    public String getOutputDir() {
        if (PermissionHelper.hasPermission(Utils.getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String outputDir = FileHelper.getRootPath() + "/" + AppConfig.appPackage + "/video" + "/";
            File outputDirFile = new File(outputDir);
            if (!outputDirFile.exists()) {
                if (!outputDirFile.mkdirs()) {
                   return null;
                }
            }
            return outputDir;
        }
        return null;
    }

    /**
     * Returns false when prepare fails, after reporting it and releasing the recorder.
     */
    public boolean prepareRecorder() {

        // Odd dimensions are rounded down to even ones, so 1081 becomes 1080.
        if (videoWidth %2 == 1) {
            videoWidth -= 1;
        }
        if (videoHeight %2 == 1) {
            videoHeight -= 1;
        }
        // In landscape the larger side becomes the width, so 1080x1920 becomes 1920x1080. The swap
        // changes the fields themselves, so it carries over to later recordings.
        if (landscape && videoWidth < videoHeight) {
            int w = videoWidth;
            videoWidth = videoHeight;
            videoHeight = w;
        }

        // A new recorder is built for every recording because stop and prepare failures release
        // the previous one. The following setters follow MediaRecorder's required order: source,
        // then format, then file, size and encoder settings, then prepare.
        recorder = new MediaRecorder();
        recorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(mr, what, extra));
        recorder.setOnErrorListener((mr, what, extra) -> onRecorderError(mr, what, extra));
        // 视频源
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // 输出格式
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 设置输出文件
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // Gives names of the form yyyyMMdd-HHmmss_quality1.mp4, with the time taken when the
        // recording is prepared.
        this.fileName = format.format(System.currentTimeMillis()) + "_quality" + this.qualityLevel + ".mp4";
        this.outputPath = getOutputDir() + fileName;
        recorder.setOutputFile(this.outputPath);

        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(bitRate);
        // 设置帧率
        recorder.setVideoFrameRate(18);
        // 设置最大录制时长
        recorder.setMaxDuration(60000);
        // 限制文件大小
        recorder.setMaxFileSize(100 * 1024 * 1024L);
        // prepare异常
        try {
            // On IOException the recorder is released and the error reported, and start returns
            // before creating the display.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        }
        return true;
    }

    public void setListener(RecordListener l) {
        listener = l;
    }

    /**
     * Zero for width, height, quality or rate keeps the current value, while landscape is always
     * overwritten. For example, configure(true, 0, 0, 2, 0) keeps 1080x1920 and the bit rate and
     * sets quality 2.
     */
    public void configure(boolean landscape, int width, int height, int quality, int rate) {
        this.landscape = landscape;
        if (quality!= 0) {
            this.qualityLevel = quality;
        }
        if (width != 0) {
            this.videoWidth = width;
        }
        if (height != 0) {
            this.videoHeight = height;
        }
        if (rate != 0) {
            this.bitRate = rate;
        }
    }

    public void start() {
        // Needs a projection. A call made while already recording is ignored.
        if (projection == null || recording) {
            return;
        }
        if (!prepareRecorder()) {
            return;
        }
        createVirtualDisplay();
        try {
            recorder.start();
            // Set only after recorder.start succeeds, so a stop before this point does nothing.
            recording = true;
            if (listener != null) {
                listener.onStart();
            }
            if (handler != null) {
                // The start message resets the counter and schedules the first tick one second
                // later.
                handler.sendEmptyMessage(MSG_START_TIMER);
            }
        } catch (Exception e) {
            // Rolls back a failed start: both the recorder and the display are released and the
            // error is reported.
            e.printStackTrace();
            recording = false;
            recorder.release();
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public void stop() {
        if (!recording) {
            return;
        }
        // Cleared first so that a nested stop from the info or error callbacks returns early and
        // the tick chain halts.
        recording = false;
        try {
            recorder.stop();
            recorder.reset();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
            // After a failed stop, the finally block still releases resources, but the completion
            // callback and media scan are skipped.
            return;
        } finally {
            // Released even when stop fails, so the display no longer mirrors the screen.
            recorder.release();
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
        }
        // The media scan broadcast is sent only when a listener is set.
        if (listener != null) {
            // onError(null) signals a finished recording
            listener.onError(null);
            // Rebuilds the file path from the folder and fileName so the media scanner indexes the
            // new video.
            Utils.getApp().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + getOutputDir() + this.fileName)));
        }
    }

    /**
     * onProgress receives elapsed milliseconds. onError receives null when a recording finishes
     * normally and the exception otherwise.
     */
    public interface RecordListener {
        void onProgress(long millisecond);
        void onError(Throwable e);
        void onStart();
    }
}

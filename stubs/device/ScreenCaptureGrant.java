/*
 * Stand-in for the device's screen-capture grant. Robolectric has no screen-capture service
 * (MediaProjectionManager.getMediaProjection answers null), so this gives a real MediaProjection
 * whose system side answers every call with true, 0 or null. Compiled with the tests only.
 */
package device;

import android.content.Context;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

public final class ScreenCaptureGrant {

    public static MediaProjection grant(Context context) {
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        MediaProjection projection = new MediaProjection(context, system);
        // Android 14 and later refuse createVirtualDisplay until a callback is registered.
        projection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
        return projection;
    }
}

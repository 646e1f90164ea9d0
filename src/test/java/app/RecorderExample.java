/*
 * Runs the URL settings and the screen recorder end to end under Robolectric, printing their
 * values instead of asserting them. It prints the API and game URLs before and after switching to
 * environment a. It then grants storage permission and a screen-capture projection and starts a
 * recording. The main looper advances three seconds before the recorder stops, and the output path
 * and video size are printed.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.screenrecord.ScreenRecorder;
import app.url.UrlConfig;
import device.ScreenCaptureGrant;

/**
 * The app's part, run with: mvn -B test -Dtest=RecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // SettingsStore reads its preferences through Utils.getApp, so UrlConfig needs this before
        // its first getter.
        Utils.init(app);

        UrlConfig urls = UrlConfig.getInstance();
        System.out.println("api " + urls.getApiUrl() + " game " + urls.getGameUrl());
        // The choice is written to preferences, so later reads in this run keep the a prefixes.
        urls.switchEnvironment(UrlConfig.Environment.a);
        System.out.println("api " + urls.getApiUrl() + " game " + urls.getGameUrl());

        // Without this grant getOutputDir answers null, as ScreenRecorderTest checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        recorder.setProjection(ScreenCaptureGrant.grant(app));
        recorder.setListener(new ScreenRecorder.RecordListener() {
            @Override
            public void onProgress(long millisecond) {
                System.out.println("onProgress " + millisecond);
            }

            @Override
            public void onError(Throwable e) {
                System.out.println("onError " + e);
            }

            @Override
            public void onStart() {
                System.out.println("onStart");
            }
        });
        // With true, the odd 1081 by 1921 is evened and turned into a 1920 by 1080 video.
        recorder.configure(true, 1081, 1921, 2, 0);
        recorder.start();
        // Progress is posted on the main looper, so idling three seconds should print onProgress
        // 1000, 2000 and 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.stop();
        System.out.println("output " + recorder.outputPath);
        System.out.println("video " + recorder.videoWidth + "x" + recorder.videoHeight);
    }
}

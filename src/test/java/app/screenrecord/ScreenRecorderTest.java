/*
 * Checks ScreenRecorder's life cycle under Robolectric: starting, progress, stopping, failing
 * stops, size handling, the output directory and stops caused by MediaRecorder info events. Each
 * test resets the singleton and records every listener call as a string in events, so whole call
 * sequences can be compared. Recording needs a MediaProjection from ScreenCaptureGrant; the main
 * looper is advanced by hand to fire progress ticks. Tests also reach into recorder fields such as
 * recording, recorder and virtualDisplay to see the MediaRecorder and display that were actually
 * built.
 */
package app.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Display;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import device.ScreenCaptureGrant;
import util.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    private Application app;
    private ScreenRecorder recorder;
    /**
     * Listener calls in order, for example "start", "progress 1000" or "error null".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so getInstance gives each test its own recorder, not one left configured or
        // recording by an earlier test.
        ScreenRecorder.instance = null;
        recorder = ScreenRecorder.getInstance();
        recorder.setListener(new ScreenRecorder.RecordListener() {
            @Override
            public void onProgress(long millisecond) {
                events.add("progress " + millisecond);
            }

            @Override
            public void onError(Throwable e) {
                events.add("error " + e);
            }

            @Override
            public void onStart() {
                events.add("start");
            }
        });
    }

    /**
     * Virtual time only: idling N seconds runs the one-second progress ticks due in that span.
     */
    private void runMainLooper(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String size(Display display) {
        return display.getWidth() + "x" + display.getHeight();
    }

    @Test
    public void startRecordsAndReportsProgress() {
        // With no projection set, start does nothing: nothing is recording and no listener call is
        // made.
        recorder.start();
        assertFalse(recorder.recording);
        assertTrue(events.isEmpty());

        recorder.setProjection(ScreenCaptureGrant.grant(app));
        recorder.configure(false, 720, 1280, 2, 0);
        recorder.start();
        MediaRecorder mediaRecorder = recorder.recorder;

        assertTrue(recorder.recording);
        assertEquals(List.of("start"), events);
        // The file name is eight digits, a dash, six digits, then _quality plus the level given to
        // configure, here 2.
        assertTrue(recorder.outputPath, recorder.outputPath.matches(
                Pattern.quote(FileHelper.getRootPath() + "/com.example.yxh22/video/")
                        + "\\d{8}-\\d{6}_quality2\\.mp4"));
        assertEquals(recorder.outputPath, shadowOf(mediaRecorder).getOutputPath());
        assertEquals("720x1280", size(recorder.virtualDisplay.getDisplay()));

        // A second start while recording is ignored and keeps the same MediaRecorder.
        recorder.start();
        assertSame(mediaRecorder, recorder.recorder);

        // Three seconds give exactly three ticks at 1000, 2000 and 3000 ms.
        runMainLooper(3);
        assertEquals(List.of("start", "progress 1000", "progress 2000", "progress 3000"), events);
    }

    @Test
    public void stopEndsRecordingAndAnnouncesTheFile() {
        // Stopping before any start makes no listener call.
        recorder.stop();
        assertTrue(events.isEmpty());

        recorder.setProjection(ScreenCaptureGrant.grant(app));
        // No configure call here, so the recorder's own defaults are used.
        recorder.start();
        int displayId = recorder.virtualDisplay.getDisplay().getDisplayId();
        runMainLooper(1);
        recorder.stop();

        assertFalse(recorder.recording);
        // Stopping releases the virtual display, so DisplayManager no longer knows its id.
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(displayId));
        // A normal stop is reported as onError with a null throwable, after the progress so far.
        assertEquals(List.of("start", "progress 1000", "error null"), events);
        // Stop asks the media scanner to index the finished file through a broadcast.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + recorder.outputPath, scan.getDataString());

        // After stop no more ticks arrive, and a second stop adds nothing, so the count stays 3.
        runMainLooper(3);
        recorder.stop();
        assertEquals(3, events.size());
    }

    @Test
    public void failedStopStillReleasesTheDisplay() {
        recorder.setProjection(ScreenCaptureGrant.grant(app));
        recorder.start();
        int displayId = recorder.virtualDisplay.getDisplay().getDisplayId();
        // As on a device when a very short recording has no frames.
        recorder.recorder = new MediaRecorder(app) {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        // The exception from MediaRecorder.stop is passed to onError, yet recording still ends and
        // the display is released.
        recorder.stop();

        assertFalse(recorder.recording);
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(displayId));
        assertEquals(List.of("start", "error java.lang.RuntimeException: stop failed"), events);
    }

    @Test
    public void configureKeepsZerosAndEvensOutSizes() {
        recorder.configure(true, 1081, 1921, 2, 0);
        // Zero arguments leave the earlier values in place: quality stays 2 and bitRate stays 2 *
        // 1024 * 1024.
        recorder.configure(true, 0, 0, 0, 0);
        assertEquals(2, recorder.getQualityLevel());
        assertEquals(2 * 1024 * 1024, recorder.bitRate);

        recorder.setProjection(ScreenCaptureGrant.grant(app));
        recorder.start();
        // 1081 by 1921 rounds down to even, 1080 by 1920, and true swaps it to 1920 by 1080 for
        // both the display and the encoder.
        assertEquals("1920x1080", size(recorder.virtualDisplay.getDisplay()));
        assertEquals(1920, shadowOf(recorder.recorder).getVideoWidth());
        assertEquals(1080, shadowOf(recorder.recorder).getVideoHeight());
        recorder.stop();

        // With false the evened size keeps its portrait order, 1080x1920.
        recorder.configure(false, 1081, 1921, 0, 0);
        recorder.start();
        assertEquals("1080x1920", size(recorder.virtualDisplay.getDisplay()));
    }

    @Test
    public void outputDirNeedsStoragePermission() {
        // With storage permission granted in setUp, the directory exists and ends with "/" so a
        // file name can be appended.
        String dir = recorder.getOutputDir();
        assertTrue(dir.endsWith("/"));
        assertTrue(new File(dir).isDirectory());

        // Without the permission no directory is given at all.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(recorder.getOutputDir());
    }

    @Test
    public void maxDurationAndMaxFileSizeStopRecording() {
        recorder.setProjection(ScreenCaptureGrant.grant(app));
        // Each pass needs a new start, because the previous info event has already stopped the
        // recording.
        for (int what : new int[] {MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED}) {
            recorder.start();
            // The info listener registered on the MediaRecorder is called directly, as if the
            // limit had been hit.
            shadowOf(recorder.recorder).getInfoListener().onInfo(recorder.recorder, what, 0);
            assertFalse(recorder.recording);
            // A limit stop ends like a normal one, with onError(null).
            assertEquals("error null", events.get(events.size() - 1));
        }
    }
}

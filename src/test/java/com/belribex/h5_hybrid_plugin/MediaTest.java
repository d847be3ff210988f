package com.belribex.h5_hybrid_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.quick.core.util.constant.Constant;
import com.quick.jsbridge.utils.LocationUtils;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.QuickWebLoader;
import com.quick.jsbridge.view.video.VideoActivity;
import com.quick.jsbridge.view.voice.AudioPlayerActivity;
import com.quick.jsbridge.view.voice.AudioRecordActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Media through the bridge and the plug-in (video, audio, recording, camera, picker). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private H5Harness h5;
    private FragmentActivity container;
    private IQuickFragment page;

    @Before
    public void openPage() {
        h5 = new H5Harness();
        h5.call("launchWebView", Map.of("url", "https://a.test/", "appId", "media", "isChina", true, "name", "Media"));
        container = h5.startNext(QuickWebLoader.class).get();
        page = H5Harness.page(container);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone gives 16-bit mono at 44.1 kHz as fast as real time; the player knows every file.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(size * 1000L / 88200);
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** FileProvider keeps the folders it resolved in a static cache; each test has new folders. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper for a while of real time (recording timers tick on their own threads). */
    private static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            H5Harness.idle();
            sleep(20);
        }
    }

    private static File file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        byte[] bytes = new byte[size];
        new Random(1).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Answers the activity the page started for a result (the action asked for), as the other app would. */
    private void reply(String action, Intent data) {
        Intent request;
        do {
            request = shadowOf(container).getNextStartedActivityForResult().intent;
        } while (!action.equals(request.getAction()));
        shadowOf(container).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** playVideo and playAudio open their screens on a local file. */
    @Test
    public void playVideoAndAudioOpenTheirScreens() throws Exception {
        File clip = file("clip.mp4", 1000);
        H5Harness.send(page, "multimedia", "playVideo",
                new JSONObject(Map.of("source", clip.getPath(), "title", "Clip", "watermarkText", "wm")).toString(), "v1");
        VideoActivity video = h5.startNext(VideoActivity.class).get();
        assertTrue(shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString().endsWith(clip.getPath()));
        assertEquals("wm", ((TextView) video.findViewById(R.id.video_watermark)).getText().toString());

        H5Harness.send(page, "multimedia", "playAudio",
                new JSONObject(Map.of("source", clip.getPath(), "title", "Song")).toString(), "a1");
        AudioPlayerActivity audio = h5.startNext(AudioPlayerActivity.class).get();
        assertEquals("Song", ((TextView) audio.findViewById(R.id.audio_player_title)).getText().toString());
        H5Harness.idle();
        assertEquals(2, ((com.oppo.videoplayer.video.AudioPlayer) audio.findViewById(R.id.audio_player)).getCurrentState());
    }

    /** audioRecord records a WAV of a second or more, plays it back and returns its path and length. */
    @Test
    public void audioRecordActivityRecordsAWav() throws Exception {
        h5.call("audioRecord", null);
        AudioRecordActivity recorder = h5.startNext(AudioRecordActivity.class).get();
        recorder.findViewById(R.id.ar_giv).performClick();
        runFor(1300);
        recorder.findViewById(R.id.ar_giv).performClick();
        recorder.findViewById(R.id.ar_giv).performClick();
        assertEquals("点击暂停", ((TextView) recorder.findViewById(R.id.ar_play_tip_tv)).getText().toString());
        recorder.findViewById(R.id.ar_complete_tv).performClick();

        Intent result = shadowOf(recorder).getResultIntent();
        File wav = new File(result.getStringExtra("audioPath"));
        assertEquals(recorder.getCacheDir(), wav.getParentFile());
        assertTrue(result.getBooleanExtra("record", false));
        assertEquals("1", result.getStringExtra("duration"));
        try (RandomAccessFile raf = new RandomAccessFile(wav, "r")) {
            byte[] riff = new byte[4];
            raf.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
        }
        assertTrue(wav.length() >= 44 + 88200);
    }

    /** The in-page panel records and reports filePath and duration through OnAudioRecordResult. */
    @Test
    public void inPageAudioControlReportsTheRecording() throws Exception {
        H5Harness.send(page, "multimedia", "audioRecord", "{\"title\":\"Say it\"}", "r1");
        page.getAudioRlayout().findViewById(R.id.b_ar_giv).performClick();
        runFor(1300);
        page.getAudioRlayout().findViewById(R.id.b_ar_laview).performClick();
        page.getAudioRlayout().findViewById(R.id.b_ar_complete_tv).performClick();
        JSONObject result = resultOf(H5Harness.answer(page, "r1"));
        assertEquals("1", result.getString("duration"));
        assertTrue(new File(result.getString("filePath")).length() >= 44 + 88200);
    }

    /** cameraImage and selectImage send the compressed files through OnChoosePic. */
    @Test
    public void cameraAndPickerReturnCompressedPaths() throws Exception {
        H5Harness.send(page, "multimedia", "cameraImage", "{\"width\":100,\"quality\":70}", "c1");
        Files.write(new File(Constant.cameraPath).toPath(), Files.readAllBytes(file("shot.jpg", 150000).toPath()));
        reply(MediaStore.ACTION_IMAGE_CAPTURE, null);
        String photo = resultOf(H5Harness.answer(page, "c1")).getString("result");
        assertTrue(photo, new File(photo).exists() && !photo.equals(Constant.cameraPath));

        File picked = file("picked.jpg", 150000);
        H5Harness.send(page, "multimedia", "selectImage", "{\"compress\":true,\"photoOrVideo\":\"1\"}", "s1");
        reply(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picked)));
        JSONArray paths = resultOf(H5Harness.answer(page, "s1")).getJSONArray("result");
        assertEquals(1, paths.length());
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), new File(paths.getString(0)).getParentFile());
    }

    /** cameraVideo sends the recorded video's path through OnCameraVideo. */
    @Test
    public void cameraVideoReturnsThePath() throws Exception {
        H5Harness.send(page, "multimedia", "cameraVideo", "{\"duration\":5}", "cv");
        Files.write(new File(Constant.videoPath).toPath(), new byte[2048]);
        reply(MediaStore.ACTION_VIDEO_CAPTURE, null);
        assertEquals(Constant.videoPath, resultOf(H5Harness.answer(page, "cv")).getString("filePath"));
    }

    /** genLocation answers through onGeoLocation: a message with no provider on or a failed fix, else AMap's fix. */
    @Test
    public void genLocationDeliversOnGeoLocation() throws Exception {
        LocationManager lm = (LocationManager) container.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        page.getWebloaderControl().addPort("OnGeoLocation", "g1");
        LocationUtils.genLocation(page);
        assertTrue(resultOf(H5Harness.answer(page, "g1")).has("result"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.getWebloaderControl().addPort("OnGeoLocation", "g2");
        LocationUtils.genLocation(page);
        // AMap answers once its wait for a fix runs out (the clock moves on meanwhile). Without the
        // location permission its fix fails: the page gets the reason, not coordinates.
        JSONObject fix = resultOf(H5Harness.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            String js = shadowOf(page.getQuickWebView()).getLastEvaluatedJavascript();
            return js != null && js.contains("\"g2\"") ? js : null;
        }));
        assertTrue(fix.toString(), fix.has("result") && !fix.has("latitude"));
    }

    /** An https audio address is played as given, not fetched over http. */
    @Test
    public void playAudioKeepsAnHttpsAddress() throws Exception {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1500, 0);
        });
        String url = "https://media.test/songs/https-intro.mp3";
        H5Harness.send(page, "multimedia", "playAudio", new JSONObject(Map.of("source", url, "title", "Song")).toString(), "a2");
        h5.startNext(AudioPlayerActivity.class);
        assertEquals(List.of(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url))), played);
    }

    /** Leaving the audio screen before the end stops its state-polling timer. */
    @Test
    public void audioPlayerStopsPollingWhenClosed() throws Exception {
        File clip = file("clip.mp3", 1000);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        H5Harness.send(page, "multimedia", "playAudio",
                new JSONObject(Map.of("source", clip.getPath(), "title", "Song")).toString(), "a3");
        ActivityController<AudioPlayerActivity> audio = h5.startNext(AudioPlayerActivity.class);
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getClass().getName().equals("java.util.TimerThread")) {
                timers.add(t);
            }
        }
        assertEquals(1, timers.size());
        audio.pause().stop().destroy();
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }

    /** Re-recording while the take plays releases its player, in the panel and the screen. */
    @Test
    public void reRecordReleasesThePlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        H5Harness.send(page, "multimedia", "audioRecord", "{\"title\":\"Say it\"}", "r2");
        page.getAudioRlayout().findViewById(R.id.b_ar_giv).performClick();
        runFor(1300);
        page.getAudioRlayout().findViewById(R.id.b_ar_laview).performClick();
        page.getAudioRlayout().findViewById(R.id.b_ar_giv).performClick();
        ShadowMediaPlayer panel = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, panel.getState());
        page.getAudioRlayout().findViewById(R.id.b_ar_reset_tv).performClick();
        assertEquals(ShadowMediaPlayer.State.END, panel.getState());

        h5.call("audioRecord", null);
        AudioRecordActivity recorder = h5.startNext(AudioRecordActivity.class).get();
        recorder.findViewById(R.id.ar_giv).performClick();
        runFor(1300);
        recorder.findViewById(R.id.ar_giv).performClick();
        recorder.findViewById(R.id.ar_giv).performClick();
        ShadowMediaPlayer screen = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, screen.getState());
        recorder.findViewById(R.id.ar_reset_tv).performClick();
        assertEquals(ShadowMediaPlayer.State.END, screen.getState());
    }

    /** A camera video over 30 MB reaches the page by the compressed file's path. */
    @Test
    public void bigCameraVideoReturnsTheCompressedPath() throws Exception {
        H5Harness.send(page, "multimedia", "cameraVideo", "{\"duration\":5}", "cv2");
        try (RandomAccessFile video = new RandomAccessFile(Constant.videoPath, "rw")) {
            video.setLength(31L * 1024 * 1024);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Constant.videoPath),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[4096]);
        reply(MediaStore.ACTION_VIDEO_CAPTURE, null);
        String path = resultOf(H5Harness.answer(page, "cv2")).getString("filePath");
        assertTrue(path, !path.equals(Constant.videoPath) && path.endsWith(".mp4") && new File(path).exists());
    }

    /** A picked image that fails to compress still reaches the page, uncompressed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageThatFailsToCompressIsStillReturned() throws Exception {
        File picked = file("damaged.jpg", 150000);
        H5Harness.send(page, "multimedia", "selectImage", "{\"compress\":true,\"photoOrVideo\":\"1\"}", "s2");
        reply(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picked)));
        JSONArray paths = resultOf(H5Harness.answer(page, "s2")).getJSONArray("result");
        assertEquals(1, paths.length());
        assertEquals(picked.getPath(), paths.getString(0));
    }

    /** What the bridge sent to the page: JSBridge._handleMessageFromNative("port", {code, msg, result}). */
    private static JSONObject resultOf(String js) throws Exception {
        String json = js.substring(js.indexOf(',') + 1, js.length() - 1);
        return new JSONObject(json).getJSONObject("result");
    }
}

/*
 * Tests the player through the bridge: openMedia() launches, allows the licence, serves a
 * three-cue 3000 ms Matroska file and waits for "prepared". Tests drive play, pause, seek, stop,
 * tracks and subtitles with call() and check getState and getTime and the __novaEvt pushes. Other
 * tests cover window flags, brightness and volume, activity stop and start, remote keys mapped to
 * page key codes, and the small helper calls.
 */
package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The player, its tracks, the screen controls, the keys and the small calls. */
public class PlayerTest extends AppTest {
    private void openMedia() throws Exception {
        launch();
        allowLicense();
        serve("/a.mkv", Media.mkv(3000, "Hallo", "Wereld", "Tot ziens"));
        call("open", url("/a.mkv"));
        call("prepare");
        until(() -> paged("__novaEvt(\"prepared\""));
    }

    private long time() {
        return (long) call("getTime");
    }

    @Test
    public void playPauseSeekStopAndEnd() throws Exception {
        openMedia();
        assertEquals("READY", call("getState"));
        call("play");
        assertEquals("PLAYING", call("getState"));
        // Time passing 300 ms shows that playback is really advancing.
        until(() -> time() > 300);
        call("pause");
        assertEquals("PAUSED", call("getState"));
        call("seek", 2000L);
        until(() -> time() >= 2000);
        call("play");
        // Playing on from 2000 ms reaches the end of the 3000 ms file. The state then returns to
        // NONE without a stop call, and a later stop keeps it NONE.
        until(() -> paged("__novaEvt(\"completed\""));
        assertEquals("NONE", call("getState"));
        call("stop");
        assertEquals("NONE", call("getState"));
        // Two user agents in a row, before the main thread releases the player for the first.
        Object bridge = shadowOf(web()).getJavascriptInterface("NovaAndroid");
        // The method is reached by reflection on the bridge object the WebView holds, with access
        // forced.
        java.lang.reflect.Method ua = bridge.getClass().getDeclaredMethod("setUserAgent", String.class);
        ua.setAccessible(true);
        ua.invoke(bridge, "Tv/2");
        ua.invoke(bridge, "Tv/3");
        idle();

        // Nothing listens on port 1, so preparing fails and the page gets an "error" event.
        call("open", "http://127.0.0.1:1/none.mkv");
        call("prepare");
        until(() -> paged("__novaEvt(\"error\""));
    }

    @Test
    public void tracksAndSubtitleText() throws Exception {
        openMedia();
        JSONArray tracks = new JSONArray((String) call("getTracks"));
        assertEquals(1, tracks.length());
        JSONObject t = tracks.getJSONObject(0);
        assertEquals("TEXT", t.getString("type"));
        // The track's three-letter "nld" from the file is reported to the page as "nl".
        assertEquals("nl", new JSONObject(t.getString("extra_info")).getString("track_lang"));
        call("setSubs", true);
        call("selectTrack", "TEXT", 0);
        call("play");
        // The first cue "Hallo" starts at 0 s, so it is the first text pushed after play.
        until(() -> paged("__novaEvt(\"subtitle\",\"Hallo\")"));
        until(() -> call("getCurrentStreams").toString().contains("TEXT"));
        call("setSubs", false);
        // Turning subtitles off pushes an empty subtitle at once, which is checked without
        // waiting.
        assertTrue(paged("__novaEvt(\"subtitle\",\"\")"));
    }

    @Test
    public void screenControlsAndStopStart() throws Exception {
        openMedia();
        call("setPlaying", true);
        // setPlaying(true) keeps the screen on; setPlaying(false) at the end clears the flag
        // again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("setBrightness", 3f);
        // Brightness is clamped: 3 is read back as 1 and -1 as 0.01, never 0.
        assertEquals(1f, (float) call("getBrightness"), 0f);
        call("setBrightness", -1f);
        assertEquals(0.01f, (float) call("getBrightness"), 0f);
        call("setVolume", 0.6f);
        assertEquals(0.6f, (float) call("getVolume"), 0.05f);
        call("play");
        // Stopping the activity pushes __novaStop() and starting it again pushes __novaStart(),
        // both without waiting.
        controller.pause().stop();
        assertTrue(paged("__novaStop()"));
        controller.start().resume();
        assertTrue(paged("__novaStart()"));
        call("setPlaying", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void remoteKeysReachThePageOnKeyDownOnly() throws Exception {
        launch();
        // Each pair is an Android key code and the number the page must receive for it.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10252}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 19},
                {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417}, {KeyEvent.KEYCODE_BACK, 10009}, {KeyEvent.KEYCODE_PROG_RED, 403}};
        for (int[] k : keys) {
            PageWebView.calls.clear();
            // Key-up events must not reach the page; only key-down sends novaKey.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k[0]));
            assertFalse(paged("novaKey("));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0]));
            assertTrue(paged("novaKey(" + k[1] + ")"));
        }
    }

    @Test
    public void smallCalls() throws Exception {
        launch();
        // Only https opens: plain http and javascript: are refused with false, and https starts an
        // ACTION_VIEW intent for the same URL.
        assertFalse((boolean) call("openUrl", "http://example.org/"));
        assertFalse((boolean) call("openUrl", "javascript:alert(1)"));
        assertTrue((boolean) call("openUrl", "https://example.org/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", "http://tv.example/list.m3u"));
        // clipText returns the plain text of the clipboard's primary clip.
        assertEquals("http://tv.example/list.m3u", call("clipText"));

        call("exit");
        // exit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}

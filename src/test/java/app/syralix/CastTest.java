/*
 * Tests casting with Mockito standing in for the Cast SDK: a static mock makes
 * CastContext.getSharedInstance hand the app a mocked context whose session manager records the
 * listener the app registers. The setup captures that listener and starts a session on it, so each
 * test begins connected to a device named "Woonkamer". Tests then call the bridge with call(),
 * check what reached the mocked RemoteMediaClient and session, and check the JavaScript pushed to
 * the page with paged(). The session and receiver mocks are fields shared by setup and tests. The
 * static mock is open from setup until the teardown closes it.
 */
package app.syralix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/** Casting, with the Cast SDK's session objects mocked as the Chromecast's stand-in. */
public class CastTest extends AppTest {
    /**
     * Static mock of CastContext. It stays active on this thread until close() in the teardown, so
     * a later test can open a new one.
     */
    private MockedStatic<CastContext> shared;
    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient receiver = mock(RemoteMediaClient.class);
    private SessionManagerListener<CastSession> sessions;

    @Before
    @SuppressWarnings("unchecked")
    public void chromecast() throws Exception {
        // The stubs must be in place before launch(), because by the time launch() and
        // allowLicense() return, the app must have fetched the context and registered its
        // listener, as verified below.
        CastContext ctx = mock(CastContext.class);
        SessionManager manager = mock(SessionManager.class);
        shared = mockStatic(CastContext.class);
        shared.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(ctx);
        when(ctx.getSessionManager()).thenReturn(manager);
        CastDevice device = mock(CastDevice.class);
        when(device.getFriendlyName()).thenReturn("Woonkamer");
        when(session.getCastDevice()).thenReturn(device);
        // A connected session whose media client is the receiver mock, so every load the app makes
        // is recorded on receiver.
        when(session.isConnected()).thenReturn(true);
        when(session.getRemoteMediaClient()).thenReturn(receiver);
        // Without this stub, load() on a mock returns null, and the app would get null for any
        // result it works with.
        when(receiver.load(any(MediaLoadRequestData.class))).thenReturn(mock(PendingResult.class));
        launch();
        allowLicense();
        // The unchecked cast is why the method suppresses warnings. The captured listener is the
        // only way the test can drive session events.
        ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        verify(manager).addSessionManagerListener(listener.capture(), eq(CastSession.class));
        sessions = listener.getValue();
        assertTrue((boolean) call("castAvailable"));
        // Starts a session with id "s1" as the SDK would. idle() then runs the queued main-thread
        // work, so the "connected" push is already in the page calls when a test begins.
        sessions.onSessionStarted(session, "s1");
        idle();
    }

    @After
    public void unplug() {
        shared.close();
    }

    /**
     * Checks that load() was called exactly `loads` times and returns the request from the last
     * call, since getValue gives the latest capture.
     */
    private MediaLoadRequestData lastLoad(int loads) {
        ArgumentCaptor<MediaLoadRequestData> req = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        verify(receiver, times(loads)).load(req.capture());
        return req.getValue();
    }

    @Test
    public void connectAndLoadALiveStream() {
        // The device's friendly name, stubbed in setup, travels through to the page's "connected"
        // event.
        assertTrue(paged("__novaCast(\"connected\",\"Woonkamer\")"));
        assertTrue((boolean) call("castConnected"));
        // The upper-case .M3U8 URL with a query string keeps the given content type unchanged, and
        // the boolean true must come out as STREAM_TYPE_LIVE.
        call("castLoad", "http://tv.example/a.M3U8?t=1", "Nieuws", "http://tv.example/poster.jpg", "application/x-mpegURL", true, 0L);
        MediaInfo info = lastLoad(1).getMediaInfo();
        assertEquals("application/x-mpegURL", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
        assertEquals("Nieuws", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // Only the title goes into the metadata; no subtitle key is set.
        assertFalse(info.getMetadata().containsKey(MediaMetadata.KEY_SUBTITLE));
        assertEquals("http://tv.example/poster.jpg", info.getMetadata().getImages().get(0).getUrl().toString());
    }

    @Test
    public void subtitlesArePublishedAsWebVttAndTheVodIsReloaded() throws Exception {
        // A one-cue SubRip file with CRLF line ends and a comma before the milliseconds.
        serve("/film.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\nHallo\r\n".getBytes(StandardCharsets.UTF_8));
        call("castLoad", "http://tv.example/film.mp4", "Film", "", "video/mp4", false, 0L);
        // Before wifi() the call fails and the page gets "subserror" without a second load.
        call("castSubs", url("/film.srt"), "nl", "l", "box");
        assertTrue(paged("__novaCast(\"subserror\""));

        // With wifi the subtitles are published, and the VOD is loaded again. That makes this the
        // second load, with text track id 1 active and font scale 1.25 from the style arguments.
        wifi();
        call("castSubs", url("/film.srt"), "nl", "l", "box");
        MediaLoadRequestData reload = lastLoad(2);
        assertArrayEquals(new long[]{1L}, reload.getActiveTrackIds());
        MediaTrack track = reload.getMediaInfo().getMediaTracks().get(0);
        assertEquals("nl", track.getLanguage());
        assertEquals(1.25f, reload.getMediaInfo().getTextTrackStyle().getFontScale(), 0f);
        // Fetches the track's content id over HTTP as the receiver would. The app's own server
        // must answer 200 with text/vtt and an Access-Control-Allow-Origin of "*".
        HttpURLConnection c = (HttpURLConnection) new URL(track.getContentId()).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/vtt"));
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        // The conversion adds the "WEBVTT" header and a blank line, turns CRLF into LF and turns
        // the comma in each timestamp into a dot.
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.500\nHallo\n",
                new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void timeDurationErrorsAndVolumeKeysFollowTheReceiver() throws Exception {
        when(receiver.getApproximateStreamPosition()).thenReturn(42_000L);
        when(receiver.getStreamDuration()).thenReturn(90_000L);
        // Polled with until() rather than read once, because the stubbed 42000 ms position and
        // 90000 ms duration reach the bridge only after a while.
        until(() -> (long) call("castTime") == 42_000L && (long) call("castDuration") == 90_000L);
        when(receiver.isLiveStream()).thenReturn(true);
        // Once the receiver reports a live stream, the duration the page sees drops to 0.
        until(() -> (long) call("castDuration") == 0L);

        ArgumentCaptor<RemoteMediaClient.Callback> media = ArgumentCaptor.forClass(RemoteMediaClient.Callback.class);
        // atLeastOnce because the app may register more than once; getValue is the last callback
        // registered.
        verify(receiver, atLeastOnce()).registerCallback(media.capture());
        MediaError err = mock(MediaError.class);
        // The detailed code 104 and the reason are joined as "104|Niet gevonden" in the
        // "mediaerror" push.
        when(err.getDetailedErrorCode()).thenReturn(104);
        when(err.getReason()).thenReturn("Niet gevonden");
        media.getValue().onMediaError(err);
        idle();
        assertTrue(paged("__novaCast(\"mediaerror\",\"104|Niet gevonden\")"));

        when(session.getVolume()).thenReturn(0.5);
        // dispatchKeyEvent returns true, so the app consumes volume up while casting and sets the
        // device volume instead.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        ArgumentCaptor<Double> volume = ArgumentCaptor.forClass(Double.class);
        verify(session).setVolume(volume.capture());
        // One step is +0.05: the stubbed 0.5 becomes 0.55, compared within 0.001 because it is a
        // double sum.
        assertEquals(0.55, volume.getValue(), 0.001);
        idle();
        assertTrue(paged("__novaCast(\"volume\",\"0.55\")"));
    }
}

/*
 * Drives Google Cast for one activity: MediaRouter finds receivers, a SessionManagerListener
 * follows the session lifecycle, and a RemoteMediaClient plays media, with every outcome reported
 * as a type/data string pair through one Listener. If the constructor cannot obtain the shared
 * CastContext, ctx stays null, and discovery and connection calls return early or send empty
 * lists. Attaching a session registers a status callback that turns the receiver's player state
 * into the cached state string. poll refreshes the cached position and duration. Subtitles are
 * published through SubServer and sent as a text track. release should be called to stop scanning,
 * detach listeners and stop the subtitle server.
 */
package app.syralix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zendt via Google Cast. Gebeurtenissen gaan naar de {@link Listener}
 * (connecting/connected/failed/ended/media/mediaerror/subserror/devices).
 */
public class Caster {
    /**
     * Used for the Cast and MediaRouter lookups, the notification permission request and the
     * SubServer.
     */
    private final Activity act;
    private final Listener out;
    private CastContext ctx;
    private MediaRouter router;
    private MediaRouteSelector selector;
    private CastSession session;
    private boolean scanning;
    /**
     * Volatile, so threads other than the writer see the latest value.
     */
    private volatile boolean connected;

    /** Positie en duur (ms) op de ontvanger; 0 = onbekend. */
    private volatile long posMs, durMs;
    /**
     * state holds one of NONE, PLAYING, PAUSED, BUFFERING, ERROR, ENDED or IDLE, and detach and
     * stop reset it to NONE.
     */
    private volatile String device = "", state = "NONE";
    /** Laatst geladen media, om opnieuw te laden met andere ondertitels. */
    private String lastUrl, lastTitle, lastSub, lastImage;
    /**
     * setSubs reloads the last media only when this is false.
     */
    private boolean lastLive;

    /** Ondertitels worden via een eigen server op het wifi-adres aangeboden,
     *  zodat de Chromecast ze kan ophalen. */
    private SubServer subServer;
    /**
     * A null subsUrl means no text track is sent with a load; "und" is the BCP 47 tag for an
     * undetermined language.
     */
    private String subsUrl, subsLang = "und", subsStyle = "shadow";
    /**
     * The font scale chosen by setSubs: 0.85, 1, 1.25 or 1.5.
     */
    private float subsScale = 1f;

    public interface Listener {
        void onCastEvent(String type, String data);
    }

    /**
     * Any exception leaves ctx null, so available() reports false. A session that is already
     * connected is adopted at once, so the listener can receive "connected" before the constructor
     * returns.
     */
    public Caster(Activity act, Listener out) {
        this.act = act;
        this.out = out;
        try {
            ctx = CastContext.getSharedInstance(act);
            router = MediaRouter.getInstance(act);
            selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(
                            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .build();
            ctx.getSessionManager().addSessionManagerListener(sessions, CastSession.class);
            CastSession cur = ctx.getSessionManager().getCurrentCastSession();
            if (cur != null && cur.isConnected()) attach(cur);
        } catch (Exception e) {
            ctx = null; // Google Play-diensten ontbreken / fout
        }
    }

    public boolean available() { return ctx != null; }
    /** Of er nu een verbonden Cast-apparaat is. */
    public boolean connected() { return connected; }
    /** Naam van het verbonden apparaat. */
    public String device() { return device; }
    /** Positie en duur (ms) van de media op de ontvanger. */
    public long time(){ return posMs; }
    public long duration(){ return durMs; }
    public String state() { return state; }
    /** Leest positie en duur bij van de ontvanger; MainActivity roept dit elke 250 ms aan. */
    public void poll() {
        RemoteMediaClient c = client();
        if (c == null) return;
        // The approximate position is clamped so it never goes below 0.
        posMs = Math.max(0, c.getApproximateStreamPosition());
        long d = c.getStreamDuration();
        // Live streams and a non-positive duration both store 0, which matches the "unknown"
        // convention.
        durMs = c.isLiveStream() || d <= 0 ? 0 : d;
    }
    /** scan voor apparaten (alleen nodig op het kiesscherm). */
    public void scan(boolean on) {
        // Repeating the current flag changes nothing, except that a repeated scan(true) resends
        // the device list. Without Cast, scan(true) still sends an empty "[]".
        if (ctx == null || on == scanning) { if (on) pushDevices(); return; }
        scanning = on;
        if (on) router.addCallback(selector, routes, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        else router.removeCallback(routes);
        if (on) pushDevices();
    }

    /**
     * Builds a JSON array of {id, name, desc, selected}. It skips the default route, disabled
     * routes and routes that do not match the Cast selector. One idle receiver gives
     * [{"id":"…","name":"Living room","desc":"","selected":false}].
     */
    public String devices() {
        JSONArray a = new JSONArray();
        if (ctx == null) return a.toString();
        for (MediaRouter.RouteInfo r : router.getRoutes()) {
            if (r.isDefault() || !r.isEnabled() || !r.matchesSelector(selector)) continue;
            try {
                JSONObject o = new JSONObject();
                o.put("id", r.getId());
                o.put("name", r.getName());
                o.put("desc", r.getDescription() == null ? "" : r.getDescription());
                o.put("selected", r.isSelected());
                a.put(o);
            } catch (Exception ignored) {}
        }
        return a.toString();
    }

    private void pushDevices() { out.onCastEvent("devices", devices()); }

    /**
     * Sends "connecting" with the route name as soon as the route is selected. Success or failure
     * arrives later through the sessions listener. An id not among the current routes yields
     * "failed" at once.
     */
    public void connect(String routeId) {
        if (ctx == null) return;
        for (MediaRouter.RouteInfo r : router.getRoutes()) {
            if (r.getId().equals(routeId)) {
                out.onCastEvent("connecting", r.getName());
                router.selectRoute(r); // de sessie meldt zich daarna via de SessionManagerListener
                return;
            }
        }
        out.onCastEvent("failed", "Apparaat niet meer gevonden");
    }

    /**
     * Passing true also stops the receiver application. The "ended" event comes from
     * onSessionEnded, not from here.
     */
    public void disconnect() {
        if (ctx != null) ctx.getSessionManager().endCurrentSession(true);
    }

/* ---------------- sessies ---------------- */

    private final MediaRouter.Callback routes = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo i) { pushDevices(); }
        @Override public void onRouteRemoved(MediaRouter r, MediaRouter.RouteInfo i) { pushDevices(); }
        @Override public void onRouteChanged(MediaRouter r, MediaRouter.RouteInfo i) { pushDevices(); }
    };

    /**
     * Starting or resuming a session attaches it, and failures or an end detach it. Only a failed
     * start and an end send events; a failed resume detaches silently.
     */
    private final SessionManagerListener<CastSession> sessions = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarting(CastSession s) { }
        @Override public void onSessionStarted(CastSession s, String id) {
            attach(s);
            // POST_NOTIFICATIONS is a runtime permission from Android 13 onward.
            askNotificationPermission(); // meldingen-toestemming nodig vanaf Android 13
        }
        @Override public void onSessionStartFailed(CastSession s, int err) {
            detach(); out.onCastEvent("failed", "Verbinden mislukt (" + err + ")");
        }
        @Override public void onSessionEnded(CastSession s, int err) { detach(); out.onCastEvent("ended", ""); }
        @Override public void onSessionSuspended(CastSession s, int reason) { }
        @Override public void onSessionResuming(CastSession s, String id) { }
        @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { attach(s); }
        @Override public void onSessionResumeFailed(CastSession s, int err) { detach(); }
        @Override public void onSessionEnding(CastSession s) { }
    };

    /**
     * Falls back to "Chromecast" when the session has no device info.
     */
    private String name(CastSession s) {
        return s.getCastDevice() != null ? s.getCastDevice().getFriendlyName() : "Chromecast";
    }

    /**
     * Registers the status callback on the session's RemoteMediaClient so receiver updates reach
     * media, then reports "connected" with the device name.
     */
    private void attach(CastSession s) {
        session = s; connected = true;
        device = name(s);
        RemoteMediaClient c = s.getRemoteMediaClient();
        if (c != null) c.registerCallback(media);
        out.onCastEvent("connected", device);
    }

    /**
     * Unregisters the callback and clears the cached session, state, position and duration. It
     * sends no event itself; its callers decide which one to send.
     */
    private void detach() {
        if (session != null && session.getRemoteMediaClient() != null)
            session.getRemoteMediaClient().unregisterCallback(media);
        session = null; connected = false; state = "NONE"; durMs = 0; posMs = 0;
    }

    /**
     * Makes sure the request is made at most once per Caster instance.
     */
    private boolean askedNotif;
    private void askNotificationPermission() {
        if (askedNotif || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        askedNotif = true;
        if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        }
    }

    /**
     * Returns null unless the session is connected. Every transport call goes through this method,
     * so each one does nothing while no device is connected.
     */
    private RemoteMediaClient client() {
        return (session != null && session.isConnected()) ? session.getRemoteMediaClient() : null;
    }

/* ---------------- media ---------------- */

    /** Volgt de spelerstatus van de ontvanger en meldt wijzigingen. */
    private final RemoteMediaClient.Callback media = new RemoteMediaClient.Callback() {
        // Loading counts as BUFFERING. IDLE is split by its reason: error becomes ERROR, finished
        // becomes ENDED, anything else stays IDLE. An event is sent only when the string changes,
        // so a run of PLAYING updates produces one "media" event.
        @Override public void onStatusUpdated() {
            RemoteMediaClient c = client();
            MediaStatus ms = c == null ? null : c.getMediaStatus();
            if (ms == null) return;
            String st;
            switch (ms.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING:   st = "PLAYING"; break;
                case MediaStatus.PLAYER_STATE_PAUSED:    st = "PAUSED"; break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:   st = "BUFFERING"; break;
                case MediaStatus.PLAYER_STATE_IDLE: {
                    int reason = ms.getIdleReason();
                    st = reason == MediaStatus.IDLE_REASON_ERROR ? "ERROR"
                       : reason == MediaStatus.IDLE_REASON_FINISHED ? "ENDED" : "IDLE";
                    break;
                }
                default: st = "NONE";
            }
            if (!st.equals(state)) {
                state = st;
                out.onCastEvent("media", state);
            }
        }
        // The data is "code|reason", with an empty part for each null. An error that has a code
        // but no reason gives "<code>|".
        @Override public void onMediaError(MediaError err) {
            Object code = err.getDetailedErrorCode(),
                   reason = err.getReason();
            out.onCastEvent("mediaerror", (code == null ? "" : code) + "|" + (reason == null ? "" : reason));
        }
    };

    /** Inhoudstype voor de ontvanger, afgeleid uit de extensie van de URL. */
    private static String contentType(String url) {
        String u = url.toLowerCase(), q = u.indexOf('?') >= 0 ? u.substring(0, u.indexOf('?')) : u;
        if (q.endsWith(".m3u8")) return "application/x-mpegURL";
        if (q.endsWith(".mpd"))  return "application/dash+xml";
        if (q.endsWith(".mkv"))  return "video/x-matroska";
        if (q.endsWith(".webm")) return "video/webm";
        if (q.endsWith(".ts"))   return "video/mp2t";
        return "video/mp4";
    }

    /** Laadt nieuwe media (zonder ondertitels) op de ontvanger vanaf startMs
     *  en speelt direct af. */
    public void load(String url, String title, String subtitle, String image,
                     boolean live, long startMs) {
        // Clears the subtitle URL so the previous media's subtitles are not attached. setSubs has
        // to be called again for the new media.
        subsUrl = null; // nieuwe media: nog geen ondertitels
        loadMedia(url, title, subtitle, image, live, startMs, true);
    }

    private void loadMedia(String url, String title, String subtitle, String image,
                           boolean live, long startMs, boolean autoplay) {
        // These fields are stored before the client check so that setSubs can reload this media
        // later.
        lastUrl = url; lastTitle = title; lastSub = subtitle; lastImage = image; lastLive = live;
        RemoteMediaClient c = client();
        // With no connected client, ERROR is reported immediately and no request is built.
        if (c == null) { out.onCastEvent("media", "ERROR"); return; }

        MediaMetadata md = new MediaMetadata(live ? MediaMetadata.MEDIA_TYPE_GENERIC
                                                  : MediaMetadata.MEDIA_TYPE_MOVIE);
        md.putString(MediaMetadata.KEY_TITLE, title == null ? "" : title);
        if (subtitle != null && !subtitle.isEmpty()) md.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        // An image is added only when the string starts with "http".
        if (image != null && image.startsWith("http")) md.addImage(new WebImage(Uri.parse(image)));

        MediaInfo.Builder info = new MediaInfo.Builder(url)
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType(url))
                .setMetadata(md);

        // A negative start time is clamped to 0.
        MediaLoadRequestData.Builder req = new MediaLoadRequestData.Builder()
                .setAutoplay(autoplay)
                .setCurrentTime(Math.max(0, startMs));

        // Ondertitels mee als er een gepubliceerde VTT-URL is.
        if (subsUrl != null) {
            // Adds a single WebVTT text track with id 1, served from subsUrl. Listing that id in
            // setActiveTrackIds shows it as soon as playback starts.
            info.setMediaTracks(Collections.singletonList(
                new MediaTrack.Builder(1L, MediaTrack.TYPE_TEXT)
                    .setName("Ondertitels")
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(subsUrl)
                    .setContentType("text/vtt")
                    .setLanguage(subsLang)
                    .build()))
               .setTextTrackStyle(textStyle());
            req.setActiveTrackIds(new long[]{1L});
        }

        MediaInfo mi = info.build();
        // State and position are set before the receiver answers, so poll readers see the target
        // position right away. The state change sends no event.
        state = "BUFFERING";
        posMs = startMs; durMs = 0;
        c.load(req.setMediaInfo(mi).build())
         .setResultCallback(r -> {
             // Only a failed load is reported here; a successful one shows up through
             // onStatusUpdated.
             if (!r.getStatus().isSuccess()) {
                 state = "ERROR";
                 out.onCastEvent("media", "ERROR");
             }
         });
    }

    /** Stelt taal, grootte en stijl van de ondertitels in; url null zet ze uit. */
    public void setSubs(String url, String lang, String size, String style) {
        // Maps size codes "s", "l" and "xl" to 0.85, 1.25 and 1.5; any other value, null included,
        // gives 1. A null style falls back to "shadow".
        subsLang  = (lang == null || lang.isEmpty()) ? "und" : lang;
        subsScale = "s".equals(size) ? 0.85f : "l".equals(size) ? 1.25f
                  : "xl".equals(size) ? 1.5f : 1f;
        subsStyle = style == null ? "shadow" : style;
        RemoteMediaClient c = client();
        // A null url deactivates every track by passing an empty id array, and the media is not
        // reloaded.
        if (url == null ) { subsUrl = null; if (c != null) c.setActiveMediaTracks(new long[0]); return; }
        if (subServer == null) subServer = new SubServer(act);
        // publish returns the URL the receiver will fetch, or null, which is reported as
        // "subserror".
        subsUrl = subServer.publish(url);
        if (subsUrl == null) { out.onCastEvent("subserror", "Geen wifi-adres gevonden voor de ondertitels"); return; }
        // Reloads only non-live media that has already been loaded, starting at the current
        // position. Autoplay is off only when paused, so media paused at five minutes reloads
        // paused at 300000 ms.
        if (c != null && lastUrl != null && !lastLive) {
            // opnieuw laden vanaf de huidige positie, nu met ondertitels
            boolean play = !"PAUSED".equals(state);
            loadMedia(lastUrl, lastTitle, lastSub, lastImage, false,
                    c.getApproximateStreamPosition(), play);
        }
    }

    /**
     * "yellow" gives yellow text; anything else gives white. "box" puts the text on a translucent
     * black background with no edge; every other style uses a transparent background with a black
     * drop shadow.
     */
    private TextTrackStyle textStyle() {
        TextTrackStyle st = new TextTrackStyle();
        st.setFontScale(subsScale);
        st.setForegroundColor("yellow".equals(subsStyle) ? 0xFFFFE000 : 0xFFFFFFFF);
        if ("box".equals(subsStyle)) {
            st.setBackgroundColor(0xC8000000);
            st.setEdgeType(TextTrackStyle.EDGE_TYPE_NONE);
        } else {
            st.setBackgroundColor(0x00000000);
            st.setEdgeType(TextTrackStyle.EDGE_TYPE_DROP_SHADOW);
            st.setEdgeColor(0xFF000000);
        }
        return st;
    }

    public void play() { RemoteMediaClient c = client(); if (c != null) c.play(); }
    public void pause() { RemoteMediaClient c = client(); if (c != null) c.pause(); }
    /**
     * Besides stopping, this sets the local state to NONE without sending an event.
     */
    public void stop() { RemoteMediaClient c = client(); if (c != null) c.stop(); state = "NONE"; }
    /**
     * Negative positions are clamped to 0.
     */
    public void seek(long ms) {
        RemoteMediaClient c = client();
        if (c != null) c.seek(new MediaSeekOptions.Builder().setPosition(Math.max(0, ms)).build());
    }

    /** Volume van de ontvanger (0..1); 0 zonder verbinding. */
    public float volume() { try { return session != null && session.isConnected() ? (float) session.getVolume() : 0f; } catch (Exception e) { return 0f; } }
    /**
     * The value is clamped to 0..1, so 1.3 becomes 1. Errors are swallowed.
     */
    public void setVolume(float v) { try { if (session != null && session.isConnected()) session.setVolume(Math.max(0, Math.min(1, v))); } catch (Exception ignored) {} }

    /**
     * Stops the subtitle server even when Cast is unavailable. After that it stops scanning and
     * removes both callbacks; it does not end the session.
     */
    public void release() {
        if (subServer != null) subServer.stop();
        if (ctx == null) return;
        scan(false);
        ctx.getSessionManager().removeSessionManagerListener(sessions, CastSession.class);
        if (session != null && session.getRemoteMediaClient() != null)
            session.getRemoteMediaClient().unregisterCallback(media);
    }
}

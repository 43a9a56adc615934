/*
 * Hosts a web UI, loaded from bundled assets into a transparent WebView, on top of a full-screen
 * ExoPlayer view, and exposes a JavaScript bridge the page uses to drive playback, multi-view,
 * casting, downloads, recordings, licensing and device settings. Bridge methods run on a WebView
 * background thread, so anything that touches views or the player is posted to the main-looper
 * handler. Getters return volatile snapshots kept fresh by a 250 ms poller and by player listener
 * callbacks. Results reach the page by evaluating guarded global JavaScript callbacks. Playback
 * needs open (which stores the url and resets state) before prepare, and the player itself is only
 * built lazily by ensurePlayer.
 */
package app.syralix;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Rational;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Numeric codes handed to the page's novaKey function; dispatchKeyEvent maps Android key codes
     * onto them, and the page decides what each one does.
     */
    private static final int K_ENTER = 13, K_PAUSE = 19, K_PLAYPAUSE = 10252, K_PLAY = 415, K_STOP = 413,
            K_RW = 412, K_FF = 417, K_CHUP = 427, K_CHDN = 428, K_RED = 403,
            K_GREEN = 404, K_YELLOW = 405, K_BLUE = 406, K_MENU = 1001, K_BACK = 10009;
    /**
     * Main-looper handler; bridge calls post their view, WebView and player work here because
     * evaluateJavascript and the player built on this thread must be used from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    private PlayerView playerView;
    private ExoPlayer player;
    private FillServer fillServer;
    private License license;
    private MultiView mv;
    private AudioManager audio;
    /**
     * prepared turns true on the first STATE_READY after open or stop and decides whether READY
     * means "prepared" or the end of buffering; subsOn gates cue forwarding and the text-track
     * disable flag.
     */
    private boolean prepared, subsOn;
    /**
     * Volatile because the page reads these through bridge getters on another thread while the
     * main thread writes them; state takes NONE, IDLE, READY, PLAYING or PAUSED, and the JSON
     * strings are replaced whole rather than edited.
     */
    private volatile String state = "NONE", tracksJson = "[]", currentJson = "[]";
    /**
     * Position and duration in milliseconds, sampled by the poller; durMs stays 0 for live or
     * unknown-length media.
     */
    private volatile long curMs, durMs;
    private String url;
    /**
     * Sent as the HTTP User-Agent by the player built in ensurePlayer and passed to downloads and
     * recordings; a new value only reaches playback once the player has been rebuilt.
     */
    private String userAgent = "SyraLix/1.0 (Linux; Android) ExoPlayer";
    /**
     * One entry per supported track in the order buildTracks numbers them, holding {type string,
     * TrackGroup, Integer index within group}; selectTrack resolves the page's flat index through
     * this list.
     */
    private final List<Object[]> trackMap = new ArrayList<>();
    private Caster caster;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        // The built-in controller is off because the web page draws all playback controls over the
        // video.
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setKeepContentOnPlayerReset(false);
        // The native subtitle view is hidden because onCues forwards cue text to the page, which
        // renders subtitles itself.
        if (playerView.getSubtitleView() != null) playerView.getSubtitleView().setVisibility(View.GONE);
        root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web = new WebView(this);
        // A transparent WebView lets the video in playerView, added first and so underneath, show
        // through the page.
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets media start without a tap, which autoplay needs on a remote-driven TV screen.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String u) {
                // Insets may have been computed before the page defined __novaInsets, so they are
                // pushed again once the page has loaded.
                pushInsets();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the navigation, so no URL outside the asset folder ever
                // loads here; external links go through openUrl instead.
                return !r.getUrl().toString().startsWith("file:///android_asset/"); /* the bridge stays with the app's own page */
            }
        });
        // The page reaches every Bridge method through the global object of this name.
        web.addJavascriptInterface(new Bridge(), "NovaAndroid");
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Runs after setContentView because it configures the window and sets an insets listener
        // on root.
        setupPhone();
        // Cast status changes reach the page through castEvent, which also refreshes the PiP
        // parameters.
        caster = new Caster(this, this::castEvent);
        mv = new MultiView(this, root, (idx, type, payload) -> {
            // Multi-view callbacks become __novaMv(idx, type, payload) calls; a null payload is
            // sent as an empty string, and quote turns each text into an escaped JavaScript string
            // literal.
            String call = "window.__novaMv&&__novaMv(" + idx + "," + JSONObject.quote(type) + "," + JSONObject.quote(payload == null ? "" : payload) + ")";
            // Posted because evaluateJavascript must run on the main thread, whatever thread the
            // callback arrives on.
            ui.post(() -> web.evaluateJavascript(call, null));
        });
        license = new License(this);
        fillServer = new FillServer(this, json -> {
            // The fill server's JSON is passed as a quoted string, so the page must parse it
            // itself.
            String call = "window.__novaFill&&__novaFill(" + JSONObject.quote(json) + ")";
            ui.post(() -> web.evaluateJavascript(call, null));
        });
        web.loadUrl("file:///android_asset/www/index.html");
        web.requestFocus();
        // Starts the 250 ms polling loop that keeps curMs and durMs current for the bridge
        // getters.
        ui.post(poller);
    }

    /**
     * Returns at once if a player exists, so new settings such as userAgent apply only after
     * setUserAgent has released the old one.
     */
    private void ensurePlayer() {
        if (player != null) return;
        // Connect and read timeouts of 15 s and 20 s; cross-protocol redirects let http and https
        // sources redirect into each other.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        // The TS flags let transport streams start decoding on non-IDR keyframes and detect access
        // units; constant-bitrate seeking makes files without a seek index seekable.
        DefaultExtractorsFactory ext = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true).setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(this, ext).setDataSourceFactory(new DefaultDataSource.Factory(this, http));
        // With decoder fallback, the renderer tries the next available decoder when the preferred
        // one fails to initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, rf).setMediaSourceFactory(msf).build();
        // Passing true makes the player manage audio focus itself, pausing or ducking when other
        // apps take focus.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int st) {
                // Buffering is reported as "1" on entry; a later READY reports "0". Only the first
                // READY after open sends "prepared", so that event fires once per stream.
                if (st == Player.STATE_BUFFERING) event("buffering", "1");
                else if (st == Player.STATE_READY) {
                    if (!prepared) {
                        prepared = true;
                        state = "READY";
                        event("prepared", "");
                    } else event("buffering", "0");
                } else if (st == Player.STATE_ENDED) {
                    state = "NONE";
                    event("completed", "");
                }
            }
            @Override
            public void onIsPlayingChanged(boolean p) {
                // Not playing is PAUSED only when playWhenReady is also false, so a stall while
                // buffering still reads as PLAYING; the check is skipped before preparation and
                // after ENDED so NONE is not overwritten.
                if (prepared && player.getPlaybackState() != Player.STATE_ENDED) state = (!p && !player.getPlayWhenReady()) ? "PAUSED" : "PLAYING";
            }
            @Override
            public void onPlayerError(PlaybackException e) {
                state = "NONE";
                event("error", e.getErrorCodeName());
            }
            @Override
            public void onTracksChanged(Tracks tr) {
                buildTracks(tr);
            }
            @Override
            public void onVideoSizeChanged(VideoSize sizeIn) {
                // A new video size changes the aspect ratio the PiP window should use.
                updatePip();
            }
            @Override
            public void onCues(CueGroup cg) {
                // Cues are sent only while subtitles are on; multiple cues are joined with
                // newlines, and an empty group sends "", which clears the page's subtitle line.
                if (!subsOn) return;
                StringBuilder sb = new StringBuilder();
                for (Cue cue : cg.cues) {
                    if (cue.text != null) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(cue.text);
                    }
                }
                event("subtitle", sb.toString());
            }
        });
    }

    /**
     * Flattens all groups into one numbered list; idx runs across groups, so an audio group of two
     * tracks gives 0 and 1 and a following text group starts at 2. Unsupported tracks and other
     * track types are skipped without using an index.
     */
    private void buildTracks(Tracks trs) {
        trackMap.clear();
        JSONArray all = new JSONArray(), cur = new JSONArray();
        int idx = 0;
        for (Tracks.Group g : trs.getGroups()) {
            // Only audio, text and video groups are listed; any other type maps to null and the
            // whole group is skipped.
            String type = g.getType() == C.TRACK_TYPE_AUDIO ? "AUDIO" : g.getType() == C.TRACK_TYPE_TEXT ? "TEXT" : g.getType() == C.TRACK_TYPE_VIDEO ? "VIDEO" : null;
            if (type == null) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                Format f = g.getTrackFormat(i);
                try {
                    JSONObject extra = new JSONObject();
                    // A missing language is reported as "und" for both audio and text tracks.
                    String lang = f.language == null ? "und" : f.language;
                    if (f.sampleMimeType != null) extra.put("mime", f.sampleMimeType);
                    if (type.equals("AUDIO")) {
                        extra.put("language", lang);
                        extra.put("channels", String.valueOf(f.channelCount));
                    } else if (type.equals("TEXT")) {
                        extra.put("track_lang", lang);
                        if (f.label != null) extra.put("label", f.label);
                    } else {
                        extra.put("Width", String.valueOf(f.width));
                        extra.put("Height", String.valueOf(f.height));
                    }
                    JSONObject track = new JSONObject();
                    track.put("index", idx);
                    track.put("type", type);
                    // extra_info is stored as a JSON string nested inside the object, not as an
                    // object, so the page parses it a second time.
                    track.put("extra_info", extra.toString());
                    all.put(track);
                    // Tracks the player has currently selected also go into cur, which
                    // getCurrentStreams returns.
                    if (g.isTrackSelected(i)) {
                        JSONObject current = new JSONObject();
                        current.put("type", type);
                        current.put("index", idx);
                        current.put("extra_info", extra.toString());
                        cur.put(current);
                    }
                } catch (Exception ignored) {
                }
                // Added even when building the JSON threw, so trackMap positions always match the
                // idx values given to the page.
                trackMap.add(new Object[]{type, g.getMediaTrackGroup(), i});
                idx++;
            }
        }
        // Assigned only after the loop, so a reader never sees a half-built list.
        tracksJson = all.toString();
        currentJson = cur.toString();
    }

    /**
     * Sends a named event with a string payload to the page; quote escapes both values into
     * JavaScript literals, and the window guard makes the call a no-op until the page defines
     * __novaEvt.
     */
    private void event(String type, String payload) {
        String call = String.format("window.__novaEvt&&__novaEvt(%s,%s)", JSONObject.quote(type), JSONObject.quote(payload == null ? "" : payload));
        ui.post(() -> web.evaluateJavascript(call, null));
    }

    private void castEvent(String type, String payload) {
        String call = String.format("window.__novaCast&&__novaCast(%s,%s)", JSONObject.quote(type), JSONObject.quote(payload == null ? "" : payload));
        ui.post(() -> {
            web.evaluateJavascript(call, null);
            // Connecting or ending a cast session changes whether PiP may auto-enter, so the
            // parameters are rebuilt.
            if ("connected".equals(type) || "ended".equals(type)) updatePip();
        });
    }

    /**
     * Reschedules itself every 250 ms on the main thread until onDestroy clears the handler. It
     * also gives the caster a regular poll tick.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            if (caster != null) caster.poll();
            if (player != null) {
                curMs = player.getCurrentPosition();
                long d = player.getDuration();
                // TIME_UNSET and live items both give 0, which the page can treat as no known
                // length.
                durMs = (d == C.TIME_UNSET || player.isCurrentMediaItemLive()) ? 0 : d;
            }
            ui.postDelayed(this, 250);
        }
    };

    /**
     * Set by setPlayingUi from the page; the PiP rules and onStop read it.
     */
    private volatile boolean playingUi;
    private boolean okLong;
    private final Runnable okLongPress = () -> {
        okLong = true;
        key(K_MENU);
    };

    /**
     * Runs only on the main thread, since dispatchKeyEvent is called there.
     */
    private void key(int code) {
        web.evaluateJavascript("window.novaKey&&novaKey(" + code + ")", null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // While casting, the volume keys change the cast volume by 0.05 per press instead of the
        // phone's own volume; both down and up events are consumed.
        if (caster != null && caster.connected() && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                float nv = caster.volume() + (code == KeyEvent.KEYCODE_VOLUME_UP ? 0.05f : -0.05f);
                caster.setVolume(nv);
                // The reported value is clamped to the range 0 to 1, e.g. 0.98 + 0.05 = 1.03 is
                // sent as "1.0".
                castEvent("volume", String.valueOf(Math.max(0, Math.min(1, nv))));
            }
            return true;
        }
        int nova;
        // Keys not listed, such as the D-pad arrows, fall through to normal dispatch and reach the
        // WebView as usual.
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER: nova = K_ENTER; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: nova = K_PLAYPAUSE; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: nova = K_PLAY; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: nova = K_PAUSE; break;
            case KeyEvent.KEYCODE_MEDIA_STOP: nova = K_STOP; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: nova = K_RW; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: nova = K_FF; break;
            case KeyEvent.KEYCODE_CHANNEL_UP: nova = K_CHUP; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: nova = K_CHDN; break;
            case KeyEvent.KEYCODE_MENU: nova = K_MENU; break;
            case KeyEvent.KEYCODE_PROG_RED: nova = K_RED; break;
            case KeyEvent.KEYCODE_PROG_GREEN: nova = K_GREEN; break;
            case KeyEvent.KEYCODE_PROG_YELLOW: nova = K_YELLOW; break;
            case KeyEvent.KEYCODE_PROG_BLUE: nova = K_BLUE; break;
            case KeyEvent.KEYCODE_BACK: nova = K_BACK; break;
            default: return super.dispatchKeyEvent(e);
        }
        // Enter while the keyboard is editing a field in the WebView goes to that field instead of
        // the page's key handler.
        if (nova == K_ENTER && isEditing()) return super.dispatchKeyEvent(e);
        // Returning true even for BACK keeps the activity open; the page decides whether to leave
        // by calling exit.
        if (e.getAction() == KeyEvent.ACTION_DOWN) key(nova); // release is ignored by the app
        return true;
    }

    private boolean isEditing() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // True only when an input method is taking text and is attached to the WebView.
        return imm != null && imm.isAcceptingText() && imm.isActive(web);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /* phone experience: edge-to-edge layout and system insets forwarded to the UI
       so every screen keeps clear of the notch, status bar and gesture bar while the player
       still renders fullscreen behind them */
    private void setupPhone() {
        Window win = getWindow();
        win.setStatusBarColor(Color.TRANSPARENT);
        win.setNavigationBarColor(Color.TRANSPARENT);
        // From Android Q the system would otherwise draw a contrast scrim behind the transparent
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            win.setNavigationBarContrastEnforced(false);
            win.setStatusBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            win.setDecorFitsSystemWindows(false); /* edge-to-edge without consuming insets */
            WindowManager.LayoutParams wl = win.getAttributes();
            // ALWAYS lets content extend into cutout areas on every edge; the older path can only
            // ask for short edges.
            wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            win.setAttributes(wl);
            WindowInsetsController ic = win.getInsetsController();
            // Clearing both light-appearance bits gives light bar icons, readable over the dark
            // video background.
            if (ic != null) ic.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            WindowManager.LayoutParams wl = win.getAttributes();
            wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            win.setAttributes(wl);
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Collects system bar, cutout and keyboard insets in pixels, lifts the WebView above the
        // keyboard, and sends the remaining insets to the page in dp.
        root.setOnApplyWindowInsetsListener((v, fi) -> {
            float d = getResources().getDisplayMetrics().density;
            int t, r, b, l, ibot;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // System bars and the display cutout are combined, so each side gets the larger of
                // the two.
                Insets sb = fi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                t = sb.top; r = sb.right; b = sb.bottom; l = sb.left;
                ibot = fi.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                t = fi.getSystemWindowInsetTop(); r = fi.getSystemWindowInsetRight();
                b = fi.getSystemWindowInsetBottom(); l = fi.getSystemWindowInsetLeft();
                // With density 2.75 the threshold is 550 px: a 900 px bottom inset counts as the
                // keyboard and b becomes 0, while a 126 px inset stays a navigation bar.
                ibot = b > 200 * d ? b : 0; /* old android reports IME as a huge bottom inset */
                if (ibot > 0) b = 0;
                if (fi.getDisplayCutout() != null) {
                    t = Math.max(t, fi.getDisplayCutout().getSafeInsetTop());
                    l = Math.max(l, fi.getDisplayCutout().getSafeInsetLeft());
                    r = Math.max(r, fi.getDisplayCutout().getSafeInsetRight());
                }
            }
            /* the keyboard lifts the WebView; the bottom inset is only reported while it is hidden */
            int lift = ibot > 0 ? ibot : 0;
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) web.getLayoutParams();
            if (webParams.bottomMargin != lift) {
                webParams.bottomMargin = lift;
                web.setLayoutParams(webParams);
            }
            // The bottom inset is sent only when no keyboard is up, because the margin above
            // already moves the page clear of it.
            int bottomInset = ibot <= 0 ? b : 0;
            // Pixels divided by density and rounded, e.g. a 96 px top inset at density 3 is sent
            // as t=32.
            insetsJson = "{\"t\":" + Math.round(t / d) + ",\"r\":" + Math.round(r / d) + ",\"b\":" + Math.round(bottomInset / d) + ",\"l\":" + Math.round(l / d) + "}";
            pushInsets();
            // The insets are returned unconsumed, so the child views still receive them.
            return fi;
        });
    }

    /**
     * Stays "{}" until the first insets pass; it is placed into the JavaScript call as an object
     * literal, not as a quoted string.
     */
    private volatile String insetsJson = "{}";

    private void pushInsets() {
        // Inserted unquoted, so the page's __novaInsets receives an object rather than a string.
        String call = "window.__novaInsets&&__novaInsets(" + insetsJson + ")";
        ui.post(() -> web.evaluateJavascript(call, null));
    }

    /* while media plays: keep the screen on and hide the system bars (a swipe shows them briefly) */
    private void setPlayingUi(boolean on) {
        playingUi = on;
        Window win = getWindow();
        if (on) win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else {
            // Leaving playback also drops any brightness override set through setBrightness,
            // returning to the system level.
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams wl = win.getAttributes();
            wl.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            win.setAttributes(wl);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ic = win.getInsetsController();
            if (ic != null) {
                if (on) {
                    // Hidden bars appear briefly on swipe and then hide again without ending
                    // immersive mode.
                    ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    ic.hide(WindowInsets.Type.systemBars());
                } else ic.show(WindowInsets.Type.systemBars());
            }
        } else root.setSystemUiVisibility(on ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Auto-enter for PiP depends on playingUi, so the parameters must be rebuilt whenever it
        // changes.
        updatePip();
    }

    /* PiP window follows the video aspect ratio, clamped to the range Android accepts;
       on Android 12+ PiP is entered automatically while playing locally */
    private PictureInPictureParams pipParams() {
        // 16:9 is used until the player reports a real video size.
        Rational ratio = new Rational(16, 9);
        if (player != null) {
            VideoSize sz = player.getVideoSize();
            if (sz.width > 0 && sz.height > 0) {
                // The pixel aspect is included, so 720x576 with a pixel ratio of about 1.422 gives
                // about 1.778; the value is then clamped and stored in thousandths as 1778/1000.
                float pr = sz.width * sz.pixelWidthHeightRatio / sz.height;
                pr = Math.max(0.41841003f, Math.min(2.39f, pr));
                ratio = new Rational(Math.round(pr * 1000), 1000);
            }
        }
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder().setAspectRatio(ratio);
        // Auto-enter is enabled only while the page reports playback and no cast session is
        // active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(playingUi && (caster == null || !caster.connected())).setSeamlessResizeEnabled(true);
        return b.build();
    }

    private void updatePip() {
        try {
            // Any exception from the system call is ignored, so a refused request doesn't break
            // the callers in the listener or the UI code.
            setPictureInPictureParams(pipParams());
        } catch (Exception ignored) {}
    }

    @Override
    protected void onUserLeaveHint() { /* home gesture: Android 12+ enters PiP automatically;
        older android enters here directly. Never while cast is driving playback */
        super.onUserLeaveHint();
        // Below Android 12 this is the only path into PiP; on newer versions auto-enter from
        // pipParams handles it, so entering here as well is skipped.
        if (playingUi && (caster == null || !caster.connected()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                enterPictureInPictureMode(pipParams());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // The page is told when it enters or leaves PiP so it can adapt its layout.
        web.evaluateJavascript("window.__novaPip&&__novaPip(" + isInPip + ")", null);
    }

    private boolean wasPlayingOnStop;

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Remembers whether local media was playing when the activity stopped; the page is
            // notified before the player is paused.
            wasPlayingOnStop = player.getPlayWhenReady() && playingUi;
            if (wasPlayingOnStop) web.evaluateJavascript("window.__novaStop&&__novaStop()", null);
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared first so the resume notice fires once; the page, not this method,
        // restarts playback.
        if (wasPlayingOnStop) {
            wasPlayingOnStop = false;
            web.evaluateJavascript("window.__novaStart&&__novaStart()", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending posts and the poller are removed first, so no queued lambda touches the player
        // or WebView after they are released.
        ui.removeCallbacksAndMessages(null);
        if (mv != null) mv.close();
        if (fillServer != null) fillServer.stop();
        if (caster != null) caster.release();
        if (player != null) {
            player.release();
            player = null;
        }
        // The WebView is destroyed last, after every subsystem that posts JavaScript into it has
        // stopped.
        if (web != null) web.destroy();
        super.onDestroy();
    }

    private class Bridge {
        @JavascriptInterface
        public void open(String u) {
            // The license check runs on the calling thread; a refusal sends an error event with
            // payload "LICENTIE" and nothing is reset.
            if (!license.allowed()) { event("error", "LICENTIE"); return; }
            ui.post(() -> {
                ensurePlayer();
                // Only stores the url and resets state; media is loaded later by prepare.
                url = u;
                prepared = false;
                state = "IDLE";
                curMs = 0;
                durMs = 0;
                tracksJson = "[]";
                currentJson = "[]";
                trackMap.clear();
                player.stop();
                player.clearMediaItems();
                subsOn = false;
                // Clears track overrides left from the last stream and disables text tracks until
                // setSubs(true).
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            });
        }

        @JavascriptInterface
        public String dlStart(String id, String url, String ext, String title, String meta) {
            // On API 33+ the notification permission is requested asynchronously (request code 8),
            // but the download starts regardless of the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                ui.post(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 8));
            return Downloads.start(MainActivity.this, id, url, ext, title, meta, userAgent);
        }

        @JavascriptInterface
        public String dlList() {
            return Downloads.list(MainActivity.this);
        }

        @JavascriptInterface
        public void dlRemove(String id) {
            Downloads.remove(MainActivity.this, id);
        }

        @JavascriptInterface
        public String recAdd(String name, String url, String ua, String startMs, String durMs, String method, boolean edit) {
            // Returns an empty string when the license check fails or startMs or durMs are not
            // valid long numbers.
            if (!license.allowed()) return "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                ui.post(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9));
            try {
                return Recorder.add(MainActivity.this, name, url, ua, Long.parseLong(startMs), Long.parseLong(durMs), method, edit, userAgent);
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public String recList() {
            return Recorder.list(MainActivity.this);
        }

        @JavascriptInterface
        public void recRemove(String id) {
            Recorder.remove(MainActivity.this, id);
        }

        @JavascriptInterface
        public void recStop(String id) {
            Recorder.stop(MainActivity.this, id);
        }

        @JavascriptInterface
        public boolean recExact() {
            return Recorder.exactAllowed(MainActivity.this);
        }

        @JavascriptInterface
        public void recAskExact() {
            ui.post(() -> {
                // The exact-alarm settings screen exists only from Android S; if it cannot be
                // opened, the app details screen is shown instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public boolean recAvailable() {
            return true;
        }

        @JavascriptInterface
        public boolean dlAvailable() {
            return true;
        }

        @JavascriptInterface
        public void setUserAgent(String ua) {
            // Stored at once; the player is released on the main thread so the next ensurePlayer
            // builds one with the new agent, which ends any current playback until open and
            // prepare run again.
            userAgent = ua;
            /* apply to the next playback */
            ui.post(() -> {
                if (player == null) return;
                player.release();
                player = null;
            });
        }

        @JavascriptInterface
        public void prepare() {
            ui.post(() -> {
                ensurePlayer();
                // Does nothing if open never stored a url; the player is prepared paused, and its
                // first READY sends the "prepared" event.
                if (url == null) return;
                player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
                player.setPlayWhenReady(false);
                player.prepare();
            });
        }

        @JavascriptInterface
        public void play() {
            ui.post(() -> {
                if (player == null) return;
                player.setPlayWhenReady(true);
                // Before preparation the state is left for the listener to set on READY.
                if (prepared) state = "PLAYING";
            });
        }

        @JavascriptInterface
        public void pause() {
            ui.post(() -> {
                if (player == null) return;
                player.setPlayWhenReady(false);
                if (prepared) state = "PAUSED";
            });
        }

        @JavascriptInterface
        public void stop() {
            ui.post(() -> {
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                prepared = false;
                // The state is reset even when no player exists, so the page always sees NONE
                // after stop.
                state = "NONE";
            });
        }

        @JavascriptInterface
        public void seek(long ms) {
            ui.post(() -> {
                // Negative positions are clamped to the start.
                if (player != null) player.seekTo(Math.max(0, ms));
            });
        }

        @JavascriptInterface
        public long getTime() {
            // Read from the poller's snapshot without a thread hop, so the value can be up to 250
            // ms old.
            return curMs;
        }

        @JavascriptInterface
        public long getDuration() {
            return durMs;
        }

        @JavascriptInterface
        public String getState() {
            return state;
        }

        @JavascriptInterface
        public String getTracks() {
            // Flat list built by buildTracks; its index values are the ones selectTrack accepts.
            return tracksJson;
        }

        @JavascriptInterface
        public String getCurrentStreams() {
            return currentJson;
        }

        @JavascriptInterface
        public void selectTrack(String type, int index) {
            ui.post(() -> {
                // index is the flat index from getTracks; an unknown index or a missing player is
                // ignored.
                if (player == null || index < 0 || index >= trackMap.size()) return;
                Object[] e = trackMap.get(index);
                // setOverrideForType replaces any earlier override for the same track type, so one
                // track per type is forced.
                TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride((TrackGroup) e[1], (Integer) e[2]));
                // Choosing a subtitle track keeps text disabled while subtitles are off, so it
                // only shows once setSubs(true) is called.
                if ("TEXT".equals(type)) b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subsOn);
                player.setTrackSelectionParameters(b.build());
            });
        }

        @JavascriptInterface
        public void setSubs(boolean on) {
            ui.post(() -> {
                subsOn = on;
                if (player != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on).build());
                // Turning subtitles off also sends an empty subtitle event so the page clears any
                // line still shown.
                if (!on) event("subtitle", "");
            });
        }

        @JavascriptInterface
        public boolean isTv() {
            UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        @JavascriptInterface
        public boolean isPhone() {
            return true;
        }

        @JavascriptInterface
        public void exit() {
            // Posted because finish must run on the main thread.
            ui.post(MainActivity.this::finish);
        }

        @JavascriptInterface
        public boolean openUrl(String u) {
            // Only https links are handed to an outside app; any other scheme, or null, returns
            // false.
            if (u == null || !u.startsWith("https://")) return false;
            try {
                // NEW_TASK starts the viewer in its own task; false is returned when no app can
                // handle the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean updCan() {
            return true;
        }

        @JavascriptInterface
        public void updStart(String url, String name) {
            // Each Update callback (type, val) reaches the page as an event named "upd:" followed
            // by the type.
            if (updCan()) Update.start(MainActivity.this, url, name, (type, val) -> event("upd:" + type, val));
        }

        @JavascriptInterface
        public String getInsets() {
            // Returns "{}" until the first insets pass has run.
            return insetsJson;
        }

        @JavascriptInterface
        public void setPlaying(boolean on) {
            ui.post(() -> setPlayingUi(on));
        }

        @JavascriptInterface
        public void haptic() {
            ui.post(() -> web.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS));
        }

        @JavascriptInterface
        public void setResize(String mode) {
            // Any value other than "zoom" or "fill", including null, falls back to FIT.
            ui.post(() -> playerView.setResizeMode("zoom".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : "fill".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT));
        }

        @JavascriptInterface
        public float getBrightness() {
            // A negative window value means no override is set, so the system brightness setting
            // is read instead and scaled by 255, e.g. 128 gives about 0.502; 0.5 is returned if
            // that read fails.
            float b = getWindow().getAttributes().screenBrightness;
            if (b >= 0) return b;
            try {
                return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f; /* system level for slider parity */
            } catch (Exception e) {
                return 0.5f;
            }
        }

        @JavascriptInterface
        public void setBrightness(float v) {
            ui.post(() -> {
                WindowManager.LayoutParams wl = getWindow().getAttributes();
                // Clamped to between 0.01 and 1, e.g. 0 becomes 0.01 and 1.5 becomes 1; the
                // override lasts until setPlayingUi(false) resets it.
                wl.screenBrightness = Math.max(0.01f, Math.min(1f, v));
                getWindow().setAttributes(wl);
            });
        }

        @JavascriptInterface
        public String licStatus() {
            return license.statusJson();
        }

        @JavascriptInterface
        public boolean licActivate(String code) {
            return license.activate(code);
        }

        @JavascriptInterface
        public String licToken() {
            return license.token();
        }

        @JavascriptInterface
        public boolean licRevoke(String token) {
            return license.revoke(token);
        }

        @JavascriptInterface
        public void mvOpen(int n) {
            ui.post(() -> {
                // The main player is stopped first so only the multi-view slots play.
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                mv.open(n);
            });
        }

        @JavascriptInterface
        public void mvLayout(String layout) {
            ui.post(() -> mv.layout(layout));
        }

        @JavascriptInterface
        public void mvPlay(int slot, String url) {
            // Checked per slot, with the same error event as open when the license is refused.
            if (!license.allowed()) { event("error", "LICENTIE"); return; }
            ui.post(() -> mv.play(slot, url));
        }

        @JavascriptInterface
        public void mvStop(int slot) {
            ui.post(() -> mv.stop(slot));
        }

        @JavascriptInterface
        public void mvAudio(int slot) {
            ui.post(() -> mv.audio(slot));
        }

        @JavascriptInterface
        public void mvClose() {
            ui.post(() -> mv.close());
        }

        @JavascriptInterface
        public int mvMax() {
            // Fixed upper limit on slots the page may request from mvOpen.
            return 4;
        }

        @JavascriptInterface
        public String clipText() {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = cm == null ? null : cm.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0) return "";
                // Only the first clip item is read, coerced to text; an empty clipboard or any
                // failure returns "".
                CharSequence t = clip.getItemAt(0).coerceToText(MainActivity.this);
                return t == null ? "" : t.toString();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public String fillStart(String config) {
            String r = fillServer.start(config);
            // A null start result is mapped to "" so the page always gets a string.
            return r == null ? "" : r;
        }

        @JavascriptInterface
        public void fillStop() {
            fillServer.stop();
        }

        @JavascriptInterface
        public boolean castAvailable() {
            // Unlike the other cast methods, these two check caster for null; the rest rely on
            // onCreate having set it.
            return caster != null && caster.available();
        }

        @JavascriptInterface
        public void castScan(boolean on) {
            ui.post(() -> caster.scan(on));
        }

        @JavascriptInterface
        public String castDevices() {
            return caster.devices();
        }

        @JavascriptInterface
        public void castConnect(String id) {
            ui.post(() -> caster.connect(id));
        }

        @JavascriptInterface
        public void castDisconnect() {
            ui.post(() -> caster.disconnect());
        }

        @JavascriptInterface
        public boolean castConnected() {
            return caster != null && caster.connected();
        }

        @JavascriptInterface
        public String castDevice() {
            return caster.device();
        }

        @JavascriptInterface
        public void castLoad(String url, String title, String poster, String ct, boolean live, long ms) {
            // A refused license returns silently here, without the error event open sends.
            if (!license.allowed()) return;
            ui.post(() -> caster.load(url, title, null, poster, live, ms));
        }

        @JavascriptInterface
        public void castSubs(String url, String lang, String size, String style) {
            ui.post(() -> caster.setSubs(url, lang, size, style));
        }

        @JavascriptInterface
        public void castPlay() {
            ui.post(() -> caster.play());
        }

        @JavascriptInterface
        public void castPause() {
            ui.post(() -> caster.pause());
        }

        @JavascriptInterface
        public void castStop() {
            ui.post(() -> caster.stop());
        }

        @JavascriptInterface
        public void castSeek(long ms) {
            ui.post(() -> caster.seek(ms));
        }

        @JavascriptInterface
        public long castTime() {
            return caster.time();
        }

        @JavascriptInterface
        public long castDuration() {
            return caster.duration();
        }

        @JavascriptInterface
        public String castState() {
            return caster.state();
        }

        @JavascriptInterface
        public float castGetVolume() {
            return caster.volume();
        }

        @JavascriptInterface
        public void castSetVolume(float f) {
            ui.post(() -> caster.setVolume(f));
        }

        @JavascriptInterface
        public float getVolume() {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A fraction of the maximum music-stream volume, e.g. 7 of 15 gives about 0.467; 0
            // when the maximum is 0.
            return max > 0 ? (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0f;
        }

        @JavascriptInterface
        public void setVolume(float v) {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Clamped to 0 to 1, then scaled and rounded, e.g. 0.5 with a maximum of 15 gives 7.5,
            // which rounds to 8; flags 0 shows no system volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(Math.max(0, Math.min(1, v)) * max), 0);
        }
    }
}

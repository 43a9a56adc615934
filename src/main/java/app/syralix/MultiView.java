package app.syralix;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Multiview: tot vier spelers tegelijk, elk in een eigen PlayerView onder de WebView (de
 * laatste view van root), zodat de pagina erboven blijft. Gebeurtenissen gaan per vak naar de
 * {@link Listener}, zoals MainActivity ze voor de eigen speler meldt.
 */
final class MultiView {
    interface Listener { void onEvent(int idx, String type, String payload); }

    private final Activity act;
    private final FrameLayout root;
    private final Listener out;
    private final List<ExoPlayer> players = new ArrayList<>();
    private final List<PlayerView> views = new ArrayList<>();
    private boolean[] prepared = new boolean[0];

    MultiView(Activity act, FrameLayout root, Listener out) {
        this.act = act;
        this.root = root;
        this.out = out;
    }

    /** Opent n vakken (1 tot 4) in een gelijk raster; wat open was wordt vervangen. */
    void open(int n) {
        close();
        n = Math.max(1, Math.min(4, n));
        prepared = new boolean[n];
        int cols = n == 1 ? 1 : 2, rows = n <= 2 ? 1 : 2;
        int w = root.getWidth() > 0 ? root.getWidth() : act.getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : act.getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < n; i++) {
            final int slot = i;
            ExoPlayer p = new ExoPlayer.Builder(act).build();
            p.setVolume(i == 0 ? 1f : 0f);
            p.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int st) {
                    if (st == Player.STATE_BUFFERING) out.onEvent(slot, "buffering", "1");
                    else if (st == Player.STATE_READY) {
                        if (!prepared[slot]) {
                            prepared[slot] = true;
                            out.onEvent(slot, "prepared", "");
                        } else out.onEvent(slot, "buffering", "0");
                    } else if (st == Player.STATE_ENDED) out.onEvent(slot, "completed", "");
                }
                @Override
                public void onPlayerError(PlaybackException e) {
                    out.onEvent(slot, "error", e.getErrorCodeName());
                }
            });
            PlayerView v = new PlayerView(act);
            v.setUseController(false);
            v.setPlayer(p);
            players.add(p);
            views.add(v);
            root.addView(v, root.getChildCount() - 1, place(w / cols * (i % cols), h / rows * (i / cols), w / cols, h / rows));
        }
    }

    /** Plaatst de vakken: een JSON-array met per vak [x, y, b, h] in CSS-pixels van de pagina. */
    void layout(String layout) {
        try {
            JSONArray a = new JSONArray(layout);
            float d = act.getResources().getDisplayMetrics().density;
            for (int i = 0; i < a.length() && i < views.size(); i++) {
                JSONArray r = a.getJSONArray(i);
                views.get(i).setLayoutParams(place((int) (r.getDouble(0) * d), (int) (r.getDouble(1) * d),
                        (int) (r.getDouble(2) * d), (int) (r.getDouble(3) * d)));
            }
        } catch (Exception ignored) {}
    }

    private static FrameLayout.LayoutParams place(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        return lp;
    }

    void play(int slot, String url) {
        if (slot < 0 || slot >= players.size()) return;
        ExoPlayer p = players.get(slot);
        prepared[slot] = false;
        p.setMediaItem(MediaItem.fromUri(url));
        p.prepare();
        p.setPlayWhenReady(true);
    }

    /** Dit vak is te horen, de andere zijn gedempt. */
    void audio(int slot) {
        if (slot < 0 || slot >= players.size()) return;
        for (int i = 0; i < players.size(); i++) players.get(i).setVolume(i == slot ? 1f : 0f);
    }

    void stop(int slot) {
        if (slot < 0 || slot >= players.size()) return;
        players.get(slot).stop();
        players.get(slot).clearMediaItems();
    }

    void close() {
        for (ExoPlayer p : players) p.release();
        for (PlayerView v : views) root.removeView(v);
        players.clear();
        views.clear();
    }
}

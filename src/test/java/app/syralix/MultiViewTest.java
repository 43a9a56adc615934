/*
 * Tests multiview: mvOpen(n) adds n PlayerViews to the activity's root layout below the WebView,
 * which stays the top child. mvPlay loads a player and reports events through __novaMv. mvAudio
 * chooses the single audible player, mvLayout places tiles from dp rectangles, and mvClose removes
 * the views and releases the players. The players list is read by reflection from the activity's
 * mv object.
 */
package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;

import org.junit.Test;

/** Multiview, up to four players under the page. */
public class MultiViewTest extends AppTest {
    @Test
    @SuppressWarnings("unchecked")
    public void openPlayAudioLayoutAndClose() throws Exception {
        launch();
        allowLicense();
        serve("/a.mkv", Media.mkv(3000, "Hallo"));
        FrameLayout root = (FrameLayout) field(activity, "root");
        assertEquals(4, call("mvMax"));

        call("mvOpen", 2);
        // Opening two tiles adds them at indexes 1 and 2 and moves the WebView to index 3, so the
        // page stays drawn over the players.
        assertEquals(4, root.getChildCount());
        assertSame(web(), root.getChildAt(3));
        assertTrue(root.getChildAt(1) instanceof PlayerView && root.getChildAt(2) instanceof PlayerView);

        call("mvPlay", 0, url("/a.mkv"));
        // Only tile 0 is loaded, and its "prepared" event names its index.
        until(() -> paged("__novaMv(0,\"prepared\""));

        // The same list object is checked after close, so mvClose must empty it in place.
        List<ExoPlayer> players = (List<ExoPlayer>) field(field(activity, "mv"), "players");
        // Player 1 gets full volume and every other player is muted.
        call("mvAudio", 1);
        assertEquals(0f, players.get(0).getVolume(), 0f);
        assertEquals(1f, players.get(1).getVolume(), 0f);

        // The first two numbers of each rectangle become left and top margins in pixels,
        // multiplied by the display density and rounded. The second tile gets 100 dp and 60 dp.
        call("mvLayout", "[[0,0,100,50],[100,60,100,50]]");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getChildAt(2).getLayoutParams();
        float d = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(100 * d), lp.leftMargin);
        assertEquals(Math.round(60 * d), lp.topMargin);

        View tile = root.getChildAt(1);
        call("mvClose");
        assertEquals(2, root.getChildCount());
        // The tile view that existed before close is no longer a child, and only the two views
        // present before mvOpen remain.
        assertEquals(-1, root.indexOfChild(tile));
        assertTrue(players.isEmpty());
    }
}

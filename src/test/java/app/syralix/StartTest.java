package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import org.junit.Test;

/** The app starts, loads its page, attaches the bridge and pushes the insets in dp. */
public class StartTest extends AppTest {
    @Test
    public void launchLoadsPageAttachesBridgeAndPushesInsets() throws Exception {
        launch();
        String page = shadowOf(web()).getLastLoadedUrl();
        Object bridge = shadowOf(web()).getJavascriptInterface("NovaAndroid");
        // Only prints the result for the test log; the assertions follow.
        System.out.println("loaded " + page + " with NovaAndroid " + (bridge == null ? "missing" : "attached"));
        assertEquals("file:///android_asset/www/index.html", page);
        assertNotNull(bridge);
        assertNotNull(activity.getAssets().open("www/index.html"));

        View root = (View) field(activity, "root");
        // Insets of 72 px at the top and 144 px at the bottom. The expected 24 and 48 are these
        // divided by 3, the density the expectation implies.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 72, 0, 144)).build());
        // Calling onPageFinished directly makes the app push the stored insets to the page; idle()
        // runs that work before it is checked.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), page);
        idle();
        assertTrue(paged("__novaInsets({\"t\":24,\"r\":0,\"b\":48,\"l\":0})"));
        assertEquals("{\"t\":24,\"r\":0,\"b\":48,\"l\":0}", call("getInsets"));
    }

    @Test
    public void onlyTheAppsOwnPagesLoadBesideTheBridge() throws Exception {
        launch();
        WebResourceRequest remote = mock(WebResourceRequest.class), own = mock(WebResourceRequest.class);
        when(remote.getUrl()).thenReturn(Uri.parse("https://example.org/"));
        when(own.getUrl()).thenReturn(Uri.parse("file:///android_asset/fill.html"));
        // Returning true keeps the remote URL out of the WebView, while the app's own asset page
        // loads normally.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), remote));
        assertFalse(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), own));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web().getSettings().getMixedContentMode());
        assertFalse(web().getSettings().getAllowUniversalAccessFromFileURLs());
    }
}

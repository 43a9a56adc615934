/*
 * Checks that an update APK is downloaded over HTTP, saved under the files directory and handed to
 * the package installer, and that a missing file sends an HTTP 404 error event to the page.
 */
package app.syralix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/** The app update is downloaded and handed to the package installer. */
public class UpdateTest extends AppTest {
    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        // A seeded random payload makes the byte-for-byte file check repeatable.
        byte[] apk = new byte[200_000];
        new Random(5).nextBytes(apk);
        launch();
        serve("/app.apk", apk);
        assertTrue((boolean) call("updCan"));
        call("updStart", url("/app.apk"), "syralix.apk");
        // The download runs asynchronously, so the test waits for the done event before checking
        // progress, the saved file or the intent.
        until(() -> paged("__novaEvt(\"upd:done\""));
        assertTrue(paged("__novaEvt(\"upd:progress\",\"100\")"));
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "updates/syralix.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI with a read grant rather than a direct file path.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void notFoundSendsError() throws Exception {
        launch();
        serve();
        call("updStart", url("/missing.apk"), "syralix.apk");
        until(() -> paged("__novaEvt(\"upd:error\",\"HTTP 404\")"));
    }
}

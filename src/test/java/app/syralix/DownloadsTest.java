/*
 * Tests downloads started from the page and run by DownloadService. Each test serves 300000 seeded
 * random bytes from /f.bin in 1000-byte chunks through a handler that can honour or ignore Range
 * and can be slowed per chunk. Every Range header it receives is recorded. download() starts an
 * item through the bridge, runs the started services and polls dlList until the status leaves
 * pending/running. Tests then compare the saved file, the recorded ranges and the status.
 */
package app.syralix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** Downloads through DownloadService, with resume. */
public class DownloadsTest extends AppTest {
    /**
     * Filled in start() with the fixed seed 7, so the expected bytes are the same on every run.
     */
    private final byte[] data = new byte[300_000];
    /**
     * A copy-on-write list, because the server's threads add to it while the test thread reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();

    private void start(boolean honourRange, int chunkDelayMs) throws Exception {
        new Random(7).nextBytes(data);
        launch();
        serve();
        server.createContext("/f.bin", ex -> {
            String r = ex.getRequestHeaders().getFirst("Range");
            // A request without a Range header is recorded as the string "null", so the list shows
            // every request to /f.bin.
            ranges.add(String.valueOf(r));
            // Keeps only the digits of the header: "bytes=100000-" gives 100000. Without the
            // header, or when ranges are ignored, sending starts at 0.
            int from = honourRange && r != null ? Integer.parseInt(r.replaceAll("\\D", "")) : 0;
            // Answers 206 for a resumed request and 200 otherwise, with the length of what
            // remains: 300000 - 100000 = 200000 for the resume test.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream o = ex.getResponseBody()) {
                for (int i = from; i < data.length; i += 1000) {
                    o.write(data, i, Math.min(1000, data.length - i));
                    // Flushing before each pause makes bytes arrive progressively. At 20 ms per
                    // chunk the 300 chunks take about 6 s, long enough to remove a download
                    // mid-transfer.
                    if (chunkDelayMs > 0) { o.flush(); try { Thread.sleep(chunkDelayMs); } catch (InterruptedException ignored) {} }
                }
            }
        });
    }

    private JSONObject item(String id) {
        return byId("dlList", id);
    }

    private JSONObject download(String id, String path) throws Exception {
        call("dlStart", id, url(path), "mp4", "Film", "{\"title\":\"Film\"}");
        runStartedServices();
        until(() -> {
            // An interrupt only cuts the worker's wait between attempts short.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Tivilo downloads")) t.interrupt();
            return !item(id).optString("status").matches("pending|running");
        });
        return item(id);
    }

    private File part(String id) {
        // The partial file the service writes to and resumes from: the id plus ".mp4.part" in the
        // downloads directory.
        return new File(Downloads.dir(activity), id + ".mp4.part");
    }

    @Test
    public void downloadEndsDoneWithTheServedBytes() throws Exception {
        start(true, 0);
        JSONObject d = download("film", "/f.bin");
        assertEquals("done", d.getString("status"));
        assertEquals("Film", d.getJSONObject("meta").getString("title"));
        // The "file" field is a URI string, not a path.
        File file = new File(URI.create(d.getString("file")));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Its file deleted, it lists as failed, and starting it again fetches it anew.
        assertTrue(file.delete());
        assertEquals("failed", item("film").getString("status"));
        assertEquals("done", download("film", "/f.bin").getString("status"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void partIsResumedWithRange() throws Exception {
        start(true, 0);
        // Leaves a 100000-byte partial file so that the service resumes from it.
        Files.write(part("resume").toPath(), Arrays.copyOf(data, 100_000));
        JSONObject d = download("resume", "/f.bin");
        assertEquals("done", d.getString("status"));
        // Exactly one request reached the server, and it asked for the remainder from byte 100000.
        assertEquals("[bytes=100000-]", ranges.toString());
        assertArrayEquals(data, Files.readAllBytes(new File(URI.create(d.getString("file"))).toPath()));
    }

    @Test
    public void serverIgnoringRangeRestartsFromZero() throws Exception {
        start(false, 0);
        // 5000 zero bytes that do not match the data. Because the server ignores Range and answers
        // 200 with the full body, the result equals the data only if the partial bytes are dropped
        // rather than appended to.
        Files.write(part("again").toPath(), new byte[5000]);
        JSONObject d = download("again", "/f.bin");
        assertEquals("done", d.getString("status"));
        assertArrayEquals(data, Files.readAllBytes(new File(URI.create(d.getString("file"))).toPath()));
    }

    @Test
    public void removeStopsARunningDownloadAndDeletesItsPart() throws Exception {
        start(true, 20);
        call("dlStart", "slow", url("/f.bin"), "mp4", "Film", "{}");
        runStartedServices();
        // Waits until bytes have arrived, so the removal hits a download that is running.
        until(() -> item("slow").optLong("bytes") > 0);
        call("dlRemove", "slow");
        assertNull(item("slow"));
        // The service's static running flag clears once its worker has stopped, and only then is
        // the absence of the partial file checked.
        until(() -> !DownloadService.running);
        assertFalse(part("slow").exists());
    }

    @Test
    public void notFoundEndsFailed() throws Exception {
        start(true, 0);
        // /missing has no handler on the server, so the request fails with an error status and the
        // item ends "failed".
        assertEquals("failed", download("gone", "/missing").getString("status"));
        // No request ever reached /f.bin.
        assertTrue(ranges.isEmpty());
    }
}

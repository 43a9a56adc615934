/*
 * Tests filling in a source from another device: fillStart(kind) starts a small HTTP server on the
 * wifi address and returns its URL, or "" without wifi. A GET on that exact URL serves a form with
 * the kind written into its script. A POST of JSON fields is checked, trimmed and filtered, then
 * handed to the page as window.__novaFill(...), after which the server shuts down. fillStop closes
 * it when nothing was submitted.
 */
package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** A source filled in from another device on the LAN. */
public class FillTest extends AppTest {
    /** Sends a request as the other device would; answers "code body". */
    static String http(String url, String method, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Status codes of 400 and above are read from the error stream, because getInputStream
        // throws for them. The connection caches the code, so asking for it twice sends one
        // request.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void formIsServedAndItsFieldsReachThePage() throws Exception {
        launch();
        wifi();
        String url = (String) call("fillStart", "xtream");
        // The URL names the server's address and port, and the test goes on to use it directly.
        assertTrue(url, url.startsWith("http://0.0.0.0:"));
        String page = http(url, "GET", null);
        assertTrue(page.startsWith("200 "));
        // The kind passed to fillStart is written into the form's script as a string literal.
        assertTrue(page.contains("\"xtream\" === \"xtream\""));
        // The name " Thuis " must arrive trimmed, and the unknown "admin" field must be dropped.
        assertEquals("200 ok", http(url, "POST",
                "{\"name\":\" Thuis \",\"server\":\"http://tv.example:8080\",\"user\":\"jan\",\"pass\":\"geheim\",\"admin\":\"ja\"}"));
        until(() -> PageWebView.calls.stream().anyMatch(c -> c.startsWith("window.__novaFill")));
        String call = PageWebView.calls.stream().filter(c -> c.startsWith("window.__novaFill")).findFirst().get();
        // Cuts out the argument between "__novaFill(" (11 characters) and the final ")".
        // nextValue().toString() gives JSON text whether the argument is an object literal or a
        // quoted string.
        JSONObject fill = new JSONObject(new org.json.JSONTokener(call.substring(call.indexOf("__novaFill(") + 11, call.length() - 1)).nextValue().toString());
        assertEquals("Thuis", fill.getString("name"));
        assertEquals("jan", fill.getString("user"));
        assertFalse(fill.has("admin"));
        // Connecting after the single submission must fail, because the server is gone.
        try {
            http(url, "GET", null);
            throw new AssertionError("server still open");
        } catch (IOException stopped) {
            // one submission closes the server
        }
    }

    @Test
    public void wrongPathEmptyFormAndNoWifi() throws Exception {
        launch();
        // Without wifi there is no address to serve on, so fillStart answers "".
        assertEquals("", call("fillStart", "m3u"));
        wifi();
        String url = (String) call("fillStart", "m3u");
        assertTrue(http(url, "GET", null).contains("\"m3u\" === \"xtream\""));
        // Only the exact URL is served; any other path gets 404.
        assertTrue(http(url + "x", "GET", null).startsWith("404 "));
        // A name of only spaces counts as empty and is refused with 400.
        assertTrue(http(url, "POST", "{\"name\":\"  \"}").startsWith("400 "));
        call("fillStop");
    }
}

package app.syralix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Kleine HTTP-server op het lokale netwerk (Wi-Fi / Ethernet, geen VPN) die op één
 * onraadbaar pad een invulformulier toont en de ingestuurde velden doorgeeft.
 * Sluit na één geslaagde inzending, na te veel foute pogingen of na tien minuten.
 */
class FillServer {
    interface Listener { void onFill(String json); }

    private static final int MAX_BAD = 20;
    private static final int MAX_BODY = 16384;
    private static final int MAX_HEAD = 8192;
    private static final int MAX_VALUE = 4000;

    private final Context ctx;
    private final Listener listener;
    private ServerSocket socket;
    private String token;
    private String type;          // "m3u" | "xtream" – wordt als __TYPE__ in de pagina ingevuld
    private long deadline;
    private int bad;

    FillServer(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /** Start de server; geeft de URL terug, of null als er geen lokaal netwerk is of het
     *  openen mislukt. Alles behalve "xtream" wordt als "m3u" behandeld. */
    synchronized String start(String type) {
        // Closing the previous listener first makes its accept loop exit, and its client threads
        // fail the socket == owner check, so only one form is live at a time.
        stop();
        InetAddress addr = lanAddress(ctx);
        if (addr == null) return null; // geen Wi-Fi/LAN: nooit publiek openzetten
        try {
            // Port 0 picks a free port; binding to the LAN address keeps the server off other
            // interfaces. Backlog is 8.
            ServerSocket ss = new ServerSocket(0, 8, addr);
            // Accept wakes every 5 s so the loop can check the deadline even when nobody connects.
            ss.setSoTimeout(5000);
            this.socket = ss;
            this.token = randomToken();
            this.type = "xtream".equals(type) ? "xtream" : "m3u";
            this.deadline = System.currentTimeMillis() + 10 * 60 * 1000L; // max 10 minuten na openen
            this.bad = 0;
            Thread t = new Thread(() -> acceptLoop(ss), "NovaFillServer");
            t.setDaemon(true);
            t.start();
            return "http://" + addr.getHostAddress() + ":" + ss.getLocalPort() + "/" + token;
        } catch (Exception e) {
            stop();
            return null;
        }
    }

    synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null; token = null;
    }

    /**
     * Compares against the owning socket so a late thread from an old server cannot close a newer
     * one started since.
     */
    private synchronized void stopIfCurrent(ServerSocket ss) {
        if (socket == ss) stop();
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            if (System.currentTimeMillis() > deadline) { stopIfCurrent(ss); return; }
            try {
                Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s, ss), "NovaFillClient");
                t.setDaemon(true);
                t.start();
            } catch (SocketTimeoutException tick) {
                // accept-timeout: opnieuw de deadline controleren
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket s, ServerSocket owner) {
        try (Socket client = s) {
            client.setSoTimeout(10000);
            InputStream in = client.getInputStream();
            // Lees tot einde van de koppen (\r\n\r\n); harde limiet tegen te grote koppen.
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Counts progress through \r\n\r\n: even states expect \r, odd states expect \n. A
            // stray \r restarts at 1, anything else at 0. For "x\r\n\r\n" the states run
            // 0,1,2,3,4.
            int state = 0;
            while (true) {
                int b = in.read();
                if (b < 0) break;
                head.write(b);
                // Over 8192 header bytes gets a 431 before parsing.
                if (head.size() > MAX_HEAD) { reply(client, 431, "text/plain", ""); return; }
                if ((b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1)) state++;
                else state = (b == '\r') ? 1 : 0;
                if (state == 4) break;
            }
            // If the stream ends before the blank line, whatever was read is parsed. An empty head
            // gives one empty line and a 400.
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            String[] req = lines[0].split(" ");
            if (req.length < 2) { reply(client, 400, "text/plain", ""); return; }
            String method = req[0];
            String path = req[1];

            String expect;
            synchronized (FillServer.this) {
                // A null token or a replaced socket means this server is stopped, so every path
                // counts as wrong.
                expect = (socket == owner && token != null) ? "/" + token : null;
            }
            if (expect == null || !constantEquals(path, expect)) {
                // Verkeerd pad: niet verraden dat er een formulier is. Te veel foute pogingen
                // sluiten de luisteraar (opnieuw openen moet dan handmatig).
                boolean block;
                // The 21st wrong request closes the listener.
                synchronized (FillServer.this) { block = (++bad) > MAX_BAD; }
                reply(client, 404, "text/plain", "Niet gevonden");
                if (block) stopIfCurrent(owner);
                return;
            }
            if ("GET".equals(method)) { reply(client, 200, "text/html; charset=utf-8", page()); return; }
            if (!"POST".equals(method)) { reply(client, 405, "text/plain", ""); return; }

            int len = -1;
            // The last Content-Length header wins; an unparsable one is ignored.
            for (int i = 1; i < lines.length; i++)
                if (lines[i].regionMatches(true, 0, "Content-Length:", 0, 15))
                    try { len = Integer.parseInt(lines[i].substring(15).trim()); } catch (NumberFormatException ignored) {}
            // A missing length stays -1 and is also answered with 413; bodies are capped at 16384
            // bytes.
            if (len < 0 || len > MAX_BODY) { reply(client, 413, "text/plain", ""); return; }
            byte[] body = new byte[len];
            int got = 0;
            while (got < len) {
                int n = in.read(body, got, len - got);
                if (n <= 0) break;
                got += n;
            }
            if (got < len) { reply(client, 400, "text/plain", ""); return; }

            String json = sanitize(new String(body, StandardCharsets.UTF_8));
            if (json == null) { reply(client, 400, "text/plain", "Ongeldige invoer"); return; }
            reply(client, 200, "text/plain", "ok");
            // The listener is closed before the callback, so a second submission cannot arrive
            // while onFill runs.
            stopIfCurrent(owner); // één gebruik = direct dicht
            listener.onFill(json);
        } catch (Exception ignored) {
            // verbinding wordt gesloten
        }
    }

    // De zes velden die doorgegeven worden; al het andere wordt weggefilterd.
    private static final String[] KEYS = {"name", "server", "user", "pass", "url", "epgUrl"};

    /** Valideert de JSON van het formulier langs een witte lijst van velden en geeft die terug,
     *  of null als ze ongeldig, te lang of leeg is. */
    private static String sanitize(String raw) {
        try {
            JSONObject in = new JSONObject(raw);
            JSONObject out = new JSONObject();
            for (String k : KEYS) {
                Object v = in.opt(k);
                // Non-string values are skipped, and blank strings are dropped after trimming.
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    // One value over 4000 characters rejects the whole submission rather than
                    // being cut short.
                    if (s.length() > MAX_VALUE) return null;
                    if (!s.isEmpty()) out.put(k, s);
                }
            }
            // Null when no field survives, so an empty form is answered with 400.
            return out.length() == 0 ? null : out.toString();
        } catch (Exception e) { return null; }
    }

    // Laadt fill.html uit de assets en vult het brontype in.
    private String page() throws Exception {
        try (InputStream in = ctx.getAssets().open("fill.html")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            String type;
            // Read under the lock because start() can replace the type while a request is served.
            synchronized (FillServer.this) { type = this.type; }
            return buf.toString("UTF-8").replace("__TYPE__", type);
        }
    }

    private static void reply(Socket c, int code, String mime, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Every non-200 status uses the reason phrase "Error".
        String h = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n" +
                "Content-Type: " + mime + "\r\n" +
                "Content-Length: " + b.length + "\r\n" +
                "Cache-Control: no-store\r\n" +
                "Referrer-Policy: no-referrer\r\n" +
                "X-Content-Type-Options: nosniff\r\n" +
                "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; " +
                    "script-src 'unsafe-inline'; connect-src 'self'; form-action 'none'; base-uri 'none'\r\n" +
                "Connection: close\r\n\r\n";
        OutputStream o = c.getOutputStream();
        o.write(h.getBytes(StandardCharsets.US_ASCII));
        o.write(b);
        o.flush();
    }

    // -- helpers ------------------------------------------------------------------

    /** Vergelijking in constante tijd (bij gelijke lengte). */
    private static boolean constantEquals(String a, String b) {
        if (a.length() != b.length()) return false;
        int diff = 0;
        // Every character is visited even after a mismatch, so timing depends only on length.
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    private static final char[] ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789".toCharArray();

    static String randomToken() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder(12);
        // 12 draws from 31 symbols give about 59 bits (12 × log2 31 ≈ 59.4).
        for (int i = 0; i < 12; i++) sb.append(ALPHABET[r.nextInt(ALPHABET.length)]);
        return sb.toString();
    }

    /** Geeft het IPv4-adres van een Wi-Fi- of Ethernet-netwerk (geen VPN) terug, of null. */
    static InetAddress lanAddress(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                // Only the first non-loopback IPv4 address of the first matching network is used;
                // IPv6 addresses are skipped.
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}

package app.syralix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Kleine HTTP-server op het Wi-Fi/Ethernet-adres (zoals FillServer) die de laatst gepubliceerde
 * ondertitels als WebVTT aanbiedt op een onraadbaar pad, zodat een Chromecast ze kan ophalen.
 * De bron (http(s) of een bestand) wordt pas bij het ophalen gelezen en zo nodig van SRT omgezet.
 */
final class SubServer {
    private final Context ctx;
    private ServerSocket socket;
    private volatile String path, source;
    private byte[] vtt;

    SubServer(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** Publiceert de ondertitels; geeft de URL terug, of null zonder Wi-Fi-adres. */
    synchronized String publish(String url) {
        InetAddress addr = FillServer.lanAddress(ctx);
        if (addr == null) return null;
        try {
            if (socket == null || socket.isClosed() || !addr.equals(socket.getInetAddress())) {
                stop();
                ServerSocket ss = new ServerSocket(0, 8, addr);
                socket = ss;
                Thread t = new Thread(() -> acceptLoop(ss), "NovaSubServer");
                t.setDaemon(true);
                t.start();
            }
            source = url;
            vtt = null;
            path = "/" + FillServer.randomToken() + ".vtt";
            return "http://" + addr.getHostAddress() + ":" + socket.getLocalPort() + path;
        } catch (Exception e) {
            stop();
            return null;
        }
    }

    synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try (Socket s = ss.accept()) {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] req = String.valueOf(in.readLine()).split(" ");
                for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) { /* koppen overslaan */ }
                byte[] body = req.length > 1 && req[1].equals(path) ? body() : null;
                String h = (body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\n"
                        + "Content-Type: text/vtt; charset=utf-8\r\n"
                        + "Access-Control-Allow-Origin: *\r\n"
                        + "Content-Length: " + (body == null ? 0 : body.length) + "\r\n"
                        + "Connection: close\r\n\r\n";
                OutputStream o = s.getOutputStream();
                o.write(h.getBytes(StandardCharsets.US_ASCII));
                if (body != null) o.write(body);
                o.flush();
            } catch (Exception ignored) {
                // verbinding of luisteraar gesloten
            }
        }
    }

    /** De gepubliceerde ondertitels als WebVTT; één keer gelezen per publicatie. */
    private synchronized byte[] body() throws Exception {
        if (vtt != null) return vtt;
        String src = source;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = src.startsWith("/") ? new FileInputStream(src) : new URL(src).openStream()) {
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
        }
        vtt = toVtt(buf.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
        return vtt;
    }

    /** SRT naar WebVTT: kop erboven en komma's in de tijden worden punten. */
    static String toVtt(String text) {
        String t = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        if (t.startsWith("WEBVTT")) return t;
        return "WEBVTT\n\n" + t.replaceAll("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})", "$1.$2");
    }
}

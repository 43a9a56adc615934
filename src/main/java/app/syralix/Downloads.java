/*
 * Keeps the download queue as an insertion-ordered map of DownloadItem, saved as one JSON array
 * under "list" in the "dl2" preferences. init loads it once per process and imports finished
 * entries from the older "dl" preferences. start, remove and list serve callers, while the service
 * pulls work with next, checks exists and persists progress via save. The map and save timing are
 * guarded by LOCK; cancelId is a volatile flag that remove sets and the service polls per chunk.
 */
package app.syralix;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloadbeheer met achtergrond-service + HTTP Range-resume.
 * Statuswijzigingen worden direct opgeslagen; voortgangswrites worden hooguit elke 3 s opgeslagen.
 */
final class Downloads {

    /**
     * Null until init runs; start, list and remove call it first, and the service calls it in
     * onStartCommand.
     */
    private static SharedPreferences prefs;
    private static Map<String, DownloadItem> items;
    private static final Object LOCK = new Object();
    static volatile String cancelId;
    /**
     * Time of the last write, used by save to skip unforced writes.
     */
    private static long lastSave;

    /** Load persisted download list, reset orphaned "running", migrate legacy "dl" data. */
    static void init(Context c) {
        synchronized (LOCK) {
            // Loads only once per process; later calls return at once.
            if (items != null) return;
            Context app = c.getApplicationContext();
            prefs = app.getSharedPreferences("dl2", Context.MODE_PRIVATE);
            items = new LinkedHashMap<>();
            try {
                JSONArray arr = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    DownloadItem d = DownloadItem.of(arr.getJSONObject(i));
                    items.put(d.id, d);
                }
            } catch (Exception ignored) {}
            // Items cut off by process death come back as pending, and the service resumes them
            // from their .part file.
            for (DownloadItem d : items.values()) if ("running".equals(d.status)) d.status = "pending";
            migrate(c);
        }
    }

    private static void migrate(Context c) {
        SharedPreferences old = c.getApplicationContext().getSharedPreferences("dl", Context.MODE_PRIVATE);
        // The old preferences are cleared below, so this import runs only once.
        if (old.getAll().isEmpty()) return;
        try {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            File dir = dir(c);
            File[] files = dir.listFiles();
            for (String key : old.getAll().keySet()) {
                JSONObject spec = new JSONObject(old.getString(key, "{}"));
                File ready = null;
                if (files != null) for (File f : files)
                    if (f.getName().startsWith(safe(key) + ".") && !f.getName().endsWith(".part")) ready = f;
                boolean done = false;
                try (Cursor cu = dm.query(new DownloadManager.Query()
                        .setFilterById(spec.optLong("dl", -1)))) {
                    if (cu != null && cu.moveToFirst()) done =
                            cu.getInt(cu.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                                    == DownloadManager.STATUS_SUCCESSFUL;
                } catch (Exception ignored) {}
                // Imported only when DownloadManager reports success, the file is present and the
                // id is not yet known; otherwise the old download entry and any file are removed.
                if (done && ready != null && !items.containsKey(key)) {
                    DownloadItem d = new DownloadItem();
                    JSONObject meta = spec.optJSONObject("meta");
                    d.id = key; d.url = "";
                    d.meta = meta == null ? "{}" : meta.toString();
                    d.title = meta == null ? key : meta.optString("title", key);
                    String name = ready.getName();
                    d.ext = name.substring(name.lastIndexOf('.') + 1);
                    d.file = ready.getAbsolutePath();
                    d.status = "done";
                    d.bytes = d.total = ready.length();
                    d.t = spec.optLong("t");
                    items.put(key, d);
                } else {
                    try { dm.remove(spec.optLong("dl", -1)); } catch (Exception ignored) {}
                    if (ready != null) ready.delete();
                }
            }
        } catch (Exception ignored) {}
        old.edit().clear().apply();
        save(true);
    }

    /**
     * Writes the whole list. Unforced calls within 3 s of the last write are skipped, so progress
     * saves at 0, 1 and 2 s write once; a forced save always writes and restarts the window. apply
     * writes asynchronously.
     */
    static void save(boolean force) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (!force && now - lastSave < 3000) return;
            lastSave = now;
            JSONArray arr = new JSONArray();
            try { for (DownloadItem it : items.values()) arr.put(it.json()); } catch (Exception ignored) {}
            prefs.edit().putString("list", arr.toString()).apply();
        }
    }

    /** App-specific folder on the largest available storage volume. */
    static File dir(Context c) {
        File best = null;
        try {
            // The mounted app-specific volume with the most usable space wins, with the primary
            // external dir and then internal "Movies" as fallbacks. The choice can change between
            // calls, so each item stores its own absolute path.
            for (File d : c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)) {
                if (d == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(d))) continue;
                d.mkdirs();
                if (best == null || d.getUsableSpace() > best.getUsableSpace()) best = d;
            }
        } catch (Exception ignored) {}
        if (best == null) best = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (best == null) best = new File(c.getFilesDir(), "Movies");
        best.mkdirs();
        return best;
    }

    /**
     * Replaces each character outside letters, digits, '.', '_' and '-' with '_' and cuts to 80
     * chars: "a/b c" becomes "a_b_c", and null gives an empty name.
     */
    static String safe(String s) {
        s = s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    /** Queue a download. "1" = queued, the service takes it from here on. */
    static String start(Context c, String id, String url, String ext, String title, String meta, String ua) {
        init(c);
        synchronized (LOCK) {
            DownloadItem d = items.get(id);
            if (d == null) {
                d = new DownloadItem();
                d.id = id; d.url = url; d.title = title;
                d.meta = meta == null || meta.isEmpty() ? "{}" : meta;
                d.ua = ua;
                // The extension must be 2 to 5 letters or digits and is lower-cased: "MKV" gives
                // "mkv", while "x" or null gives "mp4".
                d.ext = ext != null && ext.matches("[A-Za-z0-9]{2,5}") ? ext.toLowerCase() : "mp4";
                d.file = new File(dir(c), safe(id) + "." + d.ext).getAbsolutePath();
                d.t = System.currentTimeMillis();
                items.put(id, d);
            } else if ("failed".equals(d.status) || ("done".equals(d.status) && !new File(d.file).exists())) { // opnieuw proberen
                d.status = "pending";
                d.url = url;
            }         // done (met bestand)/pending/running ongewijzigd laten
        }
        // Save and kick run even when nothing changed, and "1" is returned in every case.
        save(true);
        kick(c);
        return "1";
    }

    static void kick(Context c) {
        Intent i = new Intent(c, DownloadService.class);
        // Any failure to start the service is swallowed; list kicks again later while work is open
        // and the service is not running.
        try { c.startForegroundService(i); } catch (Exception ignored) {}
    }

    /**
     * Returns the first open item in insertion order, so the queue is first in, first out, and a
     * retried item keeps its old position.
     */
    static DownloadItem next() {
        synchronized (LOCK) {
            for (DownloadItem d : items.values())
                if ("pending".equals(d.status) || "running".equals(d.status)) return d;
            return null;
        }
    }

    /**
     * Lets the service notice that remove dropped an item mid-download.
     */
    static boolean exists(String id) {
        synchronized (LOCK) { return items.containsKey(id); }
    }

    /** JSON-array van downloads; voltooide items krijgen een file://-pad. */
    static String list(Context c) {
        init(c);
        JSONArray out = new JSONArray();
        boolean active = false;
        synchronized (LOCK) {
            for (DownloadItem d : items.values()) {
                try {
                    JSONObject o = new JSONObject();
                    String status = d.status;
                    // Reported as failed without changing the stored status; start then treats it
                    // as a retry.
                    if ("done".equals(status) && !new File(d.file).exists()) status = "failed";
                    if ("pending".equals(status) || "running".equals(status)) active = true;
                    o.put("id", d.id);
                    // An item whose meta is not valid JSON is left out of the result.
                    o.put("meta", new JSONObject(d.meta));
                    o.put("status", status);
                    o.put("bytes", d.bytes);
                    o.put("total", d.total);
                    o.put("file", "done".equals(status) ? "file://" + d.file : "");
                    o.put("t", d.t);
                    out.put(o);
                } catch (Exception ignored) {}
            }
        }
        if (active && !DownloadService.running) kick(c);     // herstel: voorgrond-service + WakeLock
        return out.toString();
    }

    static void remove(Context c, String id) {
        init(c);
        DownloadItem d;
        // Removed from the map first, so exists() turns false and the worker stops at its next
        // chunk or retry.
        synchronized (LOCK) { d = items.remove(id); }
        if (d == null) return;
        cancelId = id;                                  // stopt een actieve download
        //noinspection ResultOfMethodCallIgnored
        new File(d.file).delete();
        //noinspection ResultOfMethodCallIgnored
        new File(d.file + ".part").delete();
        save(true);
    }

    static final class DownloadItem {
        /**
         * status takes "pending", "running", "done" or "failed"; new items start as pending.
         */
        String id, url, ext, title, meta, file, ua, status = "pending";
        /**
         * t is the creation time in ms; bytes and total count downloaded and expected bytes, with
         * total 0 while unknown.
         */
        long t, bytes, total;

        /**
         * org.json drops a null title, url or file from the object, and of() reads it back as an
         * empty string.
         */
        JSONObject json() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("url", url); o.put("ext", ext); o.put("title", title);
            o.put("meta", meta); o.put("status", status); o.put("file", file);
            o.put("ua", ua == null ? "" : ua); o.put("bytes", bytes); o.put("total", total);
            o.put("t", t);
            return o;
        }

        /**
         * Missing fields get defaults: ext "mp4", meta "{}", status "pending", numbers 0 and other
         * strings empty.
         */
        static DownloadItem of(JSONObject o) {
            DownloadItem d = new DownloadItem();
            d.id = o.optString("id"); d.url = o.optString("url");
            d.ext = o.optString("ext", "mp4"); d.title = o.optString("title");
            d.meta = o.optString("meta", "{}"); d.status = o.optString("status", "pending");
            d.file = o.optString("file"); d.ua = o.optString("ua");
            d.bytes = o.optLong("bytes"); d.total = o.optLong("total"); d.t = o.optLong("t");
            return d;
        }
    }
}

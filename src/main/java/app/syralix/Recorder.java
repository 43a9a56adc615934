package app.syralix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opnameplanning: live opnames en catch-up (een uitgezonden programma, in zijn geheel uit het
 * archief van de aanbieder gehaald). RecordService neemt ze op; een alarm start die dienst.
 */
final class Recorder {

    private static SharedPreferences prefs;
    private static Map<String, Recording> items;
    private static final Object LOCK = new Object();
    /** Zo dicht bij de start telt een opname al als "nu"; RecordService wacht de rest uit. */
    private static final long CLOSE = 60_000;

    static void init(Context c) {
        synchronized (LOCK) {
            if (items != null) return;
            prefs = c.getApplicationContext().getSharedPreferences("rec", Context.MODE_PRIVATE);
            items = new LinkedHashMap<>();
            try {
                JSONArray arr = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    Recording r = Recording.of(arr.getJSONObject(i));
                    items.put(r.id, r);
                }
            } catch (Exception ignored) {}
            // Een proces dat tijdens een opname stopte laat "recording" achter: nog tijd over
            // betekent opnieuw inplannen, anders is ze mislukt (net als een gemiste planning).
            long now = System.currentTimeMillis();
            for (Recording r : items.values()) {
                boolean open = "recording".equals(r.status) || "scheduled".equals(r.status);
                if (open) r.status = r.until > now ? "scheduled" : "failed";
            }
        }
    }

    static void save() {
        synchronized (LOCK) {
            JSONArray arr = new JSONArray();
            try { for (Recording r : items.values()) arr.put(r.json()); } catch (Exception ignored) {}
            prefs.edit().putString("list", arr.toString()).apply();
        }
    }

    /** Plant een opname; geeft haar id terug. Hetzelfde programma wordt niet twee keer gepland;
     *  met edit worden de tijden en de methode van het bestaande vervangen. */
    static String add(Context c, String name, String url, String ua, long start, long dur,
                      String method, boolean edit, String userAgent) {
        init(c);
        boolean cu = "cu".equals(method);
        long now = System.currentTimeMillis();
        // Catch-up haalt het programma na afloop op; de archiefstream mag tot twee keer de
        // programmaduur kosten.
        long from = cu ? Math.max(now, start + dur) : start;
        long until = cu ? from + 2 * dur : start + dur;
        Recording r;
        synchronized (LOCK) {
            r = null;
            for (Recording o : items.values())
                if (o.url.equals(url) && o.title.equals(name)
                        && ("scheduled".equals(o.status) || "recording".equals(o.status))) r = o;
            if (r != null && !edit) return r.id;
            if (r == null) {
                r = new Recording();
                r.id = UUID.randomUUID().toString();
                r.title = name; r.url = url;
                r.ua = ua == null || ua.isEmpty() ? userAgent : ua;
                r.file = new File(Downloads.dir(c), r.id + ".ts").getAbsolutePath();
                items.put(r.id, r);
            }
            r.from = from; r.until = until; r.cu = cu;
        }
        save();
        schedule(c);
        return r.id;
    }

    static Recording get(String id) {
        synchronized (LOCK) { return items.get(id); }
    }

    static boolean exists(String id) {
        synchronized (LOCK) { return items.containsKey(id); }
    }

    /** Geplande opnames waarvan de start (bijna) bereikt is en het einde nog niet. */
    static List<Recording> dueNow(long now) {
        List<Recording> due = new ArrayList<>();
        synchronized (LOCK) {
            for (Recording r : items.values())
                if ("scheduled".equals(r.status) && r.from - now <= CLOSE && r.until > now) due.add(r);
        }
        return due;
    }

    /** Alarm op de eerstvolgende start; een start die al bereikt is start de dienst meteen. */
    static void schedule(Context c) {
        init(c);
        long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
        synchronized (LOCK) {
            for (Recording r : items.values())
                if ("scheduled".equals(r.status) && r.until > now) next = Math.min(next, r.from);
        }
        Intent i = new Intent(c, RecordService.class);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getForegroundService(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (next == Long.MAX_VALUE) am.cancel(pi);
        else if (next - now <= CLOSE) {
            try { c.startForegroundService(i); } catch (Exception ignored) {}
        } else if (exactAllowed(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next - CLOSE, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next - CLOSE, pi);
    }

    static boolean exactAllowed(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /** JSON-array van opnames; voltooide krijgen een file://-pad. */
    static String list(Context c) {
        init(c);
        JSONArray out = new JSONArray();
        synchronized (LOCK) {
            for (Recording r : items.values()) {
                try {
                    JSONObject o = r.json();
                    if ("done".equals(r.status) && !new File(r.file).exists()) o.put("status", "failed");
                    o.put("file", "done".equals(o.getString("status")) ? "file://" + r.file : "");
                    out.put(o);
                } catch (Exception ignored) {}
            }
        }
        return out.toString();
    }

    /** Beëindigt een lopende opname nu; wat al is opgenomen blijft. */
    static void stop(Context c, String id) {
        init(c);
        Recording r = get(id);
        if (r == null) return;
        r.until = Math.min(r.until, System.currentTimeMillis());
        if ("scheduled".equals(r.status)) r.status = "failed";
        save();
        schedule(c);
    }

    /** Verwijdert een opname; een lopende thread stopt en RecordService wist dan het bestand. */
    static void remove(Context c, String id) {
        init(c);
        Recording r;
        synchronized (LOCK) { r = items.remove(id); }
        if (r == null) return;
        //noinspection ResultOfMethodCallIgnored
        if (!"recording".equals(r.status)) new File(r.file).delete();
        save();
        schedule(c);
    }

    static final class Recording {
        String id, title, url, ua, file;
        volatile String status = "scheduled";
        volatile long from, until, bytes;
        boolean cu;

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("title", title).put("url", url).put("ua", ua)
                    .put("file", file).put("status", status).put("from", from).put("until", until)
                    .put("bytes", bytes).put("cu", cu);
        }

        static Recording of(JSONObject o) {
            Recording r = new Recording();
            r.id = o.optString("id"); r.title = o.optString("title"); r.url = o.optString("url");
            r.ua = o.optString("ua"); r.file = o.optString("file");
            r.status = o.optString("status", "scheduled");
            r.from = o.optLong("from"); r.until = o.optLong("until"); r.bytes = o.optLong("bytes");
            r.cu = o.optBoolean("cu");
            return r;
        }
    }
}

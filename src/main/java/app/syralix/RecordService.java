/*
 * Runs scheduled recordings as a foreground service that holds a Wi-Fi lock and a wake lock. Each
 * start command gets the due recordings from Recorder and starts one thread for each recording not
 * already in the static threads map. Each thread waits for its start time, then calls fetch
 * repeatedly with backoff until the end time. The last thread to finish calls finish, which
 * releases the locks, asks Recorder to schedule the next recordings and stops the service.
 */
package app.syralix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Voorgronddienst voor opnames: houdt een Wi-Fi- en CPU-lock vast en schrijft per opname in
 * een eigen thread de stream naar een bestand. Valt de verbinding weg, dan wordt opnieuw
 * verbonden tot de eindtijd.
 */
public class RecordService extends Service {
    private static final String CHANNEL_ID = "recordings";
    private static final int NOTIFICATION_ID = 4721;
    /**
     * Static and keyed by recording id, so a later start command skips recordings that are already
     * running and counts them as active.
     */
    private static final Map<String, Thread> threads = new ConcurrentHashMap<>();
    /**
     * Mirrors threads.size() after every change, so busy() can be read from other threads without
     * touching the map.
     */
    private static volatile int activeCount = 0;
    static boolean busy() { return activeCount > 0; }

    private NotificationManager notificationManager;
    /** Start id of the last start command; finish stops the service only if no later one came. */
    private int lastStart;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Opnames", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The tap action opens the normal launch intent, or the leanback one when the app only has a
     * TV launcher entry. Ongoing notifications are not auto-cancelled; finished ones are.
     */
    private Notification note(String title, String text, boolean ongoing) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) open = getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName());
        if (open != null) b.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(title).setContentText(text)
                .setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing).build();
    }

    /**
     * Titles are joined with " · "; ids that Recorder no longer knows are skipped, and the app
     * name is shown when no title is left.
     */
    private String summary() {
        StringBuilder s = new StringBuilder();
        for (String id : threads.keySet()) {
            Recorder.Recording r = Recorder.get(id);
            if (r != null) s.append(s.length() > 0 ? " · " : "").append(r.title);
        }
        return s.length() > 0 ? s.toString() : "Tivilo TV";
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        Recorder.init(this);
        Notification first = note("● Opname", summary(), true);
        // The service must become foreground before any recording starts; if that throws, the
        // service stops without starting any.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION_ID, first);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        // The status is set before Recorder.save() below, so the stored state already shows these
        // recordings as recording.
        for (Recorder.Recording r : Recorder.dueNow(System.currentTimeMillis())) {
            if (threads.containsKey(r.id)) continue;
            r.status = "recording";
            Thread t = new Thread(() -> run(r), "Tivilo opname");
            threads.put(r.id, t);
            activeCount = threads.size();
            t.start();
        }
        Recorder.save();
        // With no due or running recordings, finish runs at once, which still schedules the next
        // ones.
        if (threads.isEmpty()) {
            finish();
        } else {
            locks(true);
            // Melding bijwerken met de zojuist gestarte opnames.
            notificationManager.notify(NOTIFICATION_ID, note("● Opname", summary(), true));
        }
        return START_NOT_STICKY;
    }

    private synchronized void locks(boolean on) {
        try {
            if (on) {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    // Both locks are not reference counted, so repeated acquires from several
                    // start commands are undone by the single release in finish.
                    if (wm != null) { wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tivilo:rec"); wifiLock.setReferenceCounted(false); }
                }
                if (wakeLock == null) {
                    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivilo:rec");
                    wakeLock.setReferenceCounted(false);
                }
                if (wifiLock != null) wifiLock.acquire();
                // The 8-hour timeout releases the wake lock by itself if finish never runs.
                wakeLock.acquire(8 * 60 * 60 * 1000L);
            } else {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            }
        } catch (Exception ignored) {}
    }

    private void run(Recorder.Recording r) {
        try {
            long wait = r.from - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
            File f = new File(r.file);
            f.getParentFile().mkdirs();
            int attempts = 0;
            // The loop repeats until the end time passes or the recording is removed from
            // Recorder.
            for (boolean fresh = true; System.currentTimeMillis() < r.until && Recorder.exists(r.id); ) {
                long before = r.bytes;
                try {
                    // For cu recordings a retry deletes the partial file and starts again from
                    // zero; otherwise new data is appended to what is already there.
                    if (r.cu && !fresh) { f.delete(); r.bytes = 0; } // opnieuw van het begin
                    if (fetch(r, f) && r.cu) break;          // volledig opgehaald: klaar
                } catch (IOException ignored) {}
                // The attempt counter only grows while retries bring no data. The limit is 3 tries
                // for cu and 60 otherwise. The pause is 2 s × attempts, capped at 10 s: attempt 3
                // waits 6000 ms, and attempt 7 waits 10000 ms.
                if (r.bytes > before) attempts = 0;          // er kwam data binnen: teller opnieuw
                attempts++;
                if (attempts > (r.cu ? 3 : 60)) break;
                Thread.sleep(Math.min(10000L, 2000L * attempts));
                fresh = false;
            }
            // A recording counts as done only if it still exists and more than 524288 bytes (512
            // KiB) were written.
            r.status = Recorder.exists(r.id) && r.bytes > 512 * 1024 ? "done" : "failed";
        } catch (InterruptedException e) {
            r.status = "failed";
        } finally {
            if (!Recorder.exists(r.id)) new File(r.file).delete(); // werd verwijderd: bestand weg
            // Under the service's lock, so a start command never adds a recording halfway.
            synchronized (this) {
                threads.remove(r.id);
                activeCount = threads.size();
                Recorder.save();
                if ("done".equals(r.status))
                    notificationManager.notify((r.id.hashCode() & 0xff) + NOTIFICATION_ID + 1,
                            note(r.title, "Opname klaar", false));
                if (threads.isEmpty()) finish();
                else notificationManager.notify(NOTIFICATION_ID, note("● Opname", summary(), true));
            }
        }
    }

    private boolean fetch(Recorder.Recording r, File f) throws IOException {
        String url = r.url;
        HttpURLConnection c = null;
        // Relative Location headers are resolved against the current URL. After six redirects the
        // last response is still a 3xx, so the status check below throws.
        for (int hop = 0; hop < 6; hop++) { // redirects zelf volgen, maximaal 6
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (r.ua != null && !r.ua.isEmpty()) c.setRequestProperty("User-Agent", r.ua);
            int code;
            try { code = c.getResponseCode(); } catch (IOException e) { c.disconnect(); throw e; }
            String loc = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && loc != null) {
                url = new URL(new URL(url), loc).toString();
                c.disconnect();
                continue;
            }
            break;
        }
        int code = c.getResponseCode();
        if (code != 200 && code != 206) { c.disconnect(); throw new IOException("HTTP " + code); }
        try (InputStream in = c.getInputStream();
             FileOutputStream out = new FileOutputStream(f, true)) {
            byte[] buf = new byte[128 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                r.bytes += n;
                // Returns false when the recording is deleted mid-stream and true when the end
                // time is reached or the stream ends; the caller only stops early on true for cu
                // recordings.
                if (!Recorder.exists(r.id)) return false;
                if (System.currentTimeMillis() >= r.until) return true;
            }
        } finally { c.disconnect(); }
        return true;
    }

    /**
     * stopSelf(lastStart) is ignored if a newer start command arrived, so recordings it started
     * keep the service alive.
     */
    private void finish() {
        locks(false);
        Recorder.schedule(this); // volgende opnames inplannen
        stopForeground(true);
        stopSelf(lastStart);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

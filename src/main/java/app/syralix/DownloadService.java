/*
 * Runs downloads in a foreground service with one background thread that takes items from
 * Downloads one at a time, streams each into a .part file and renames it when complete.
 * onStartCommand posts the foreground notification and starts the worker if none is active. loop
 * holds the Wi-Fi and wake locks, calls fetch for each item and retries failures with growing
 * pauses. fetch follows redirects by hand, resumes with a Range header when the server answers
 * 206, and checks Downloads.cancelId and exists() on every chunk, while progress goes to the
 * notification via note and to storage via Downloads.save.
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

/**
 * Voorgrond-service die downloads één-voor-één afwerkt en HTTP Range-resume gebruikt.
 * Houdt tijdens het werk een Wi-Fi-lock en een WakeLock (max. 6 u) vast.
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "downloads";
    /**
     * The finished-download notice uses NOTIFICATION_ID + 1, so it survives stopForeground(true)
     * removing this one.
     */
    private static final int NOTIFICATION_ID = 4711;
    /** True while the worker thread is processing the queue. */
    static volatile boolean running;
    /**
     * Checked in onStartCommand together with running to decide whether a new worker must be
     * started.
     */
    private Thread worker;
    private NotificationManager notificationManager;
    /**
     * Both locks are created lazily by locks(true) and kept for the service's lifetime; they are
     * not reference-counted, so one release frees them however often they were acquired.
     */
    private WifiManager.WifiLock wifi;
    private PowerManager.WakeLock wake;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once; low importance keeps the frequent progress updates
        // silent.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loads the persisted queue before the worker reads it; init returns at once if already
        // loaded, and the intent, which may be null after a sticky restart, is not used.
        Downloads.init(this);
        Notification first = note("Tivilo TV", "Downloaden…", -1, false);
        // startForeground must follow startForegroundService promptly; on Android 10 and later the
        // data-sync type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else startForeground(NOTIFICATION_ID, first);
        // Only one worker thread works the queue at a time. Repeated starts while it works only
        // refresh the foreground notification; one that comes while it is ending starts a new one.
        if (worker == null || !worker.isAlive() || !running) {
            running = true;
            worker = new Thread(this::loop, "Tivilo downloads");
            worker.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, so the queue
        // resumes.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Acquires (on = true) or releases both locks; any exception is swallowed, so a lock failure
     * never stops the downloads.
     */
    private void locks(boolean on) {
        try {
            if (on) {
                if (wifi == null) {
                    wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tivilo:dl");
                    wifi.setReferenceCounted(false);
                }
                if (wake == null) {
                    wake = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivilo:dl");
                    wake.setReferenceCounted(false);
                }
                wifi.acquire();
                // The wake lock times out after 6 h (21,600,000 ms) even if the release in loop is
                // never reached.
                wake.acquire(6 * 60 * 60 * 1000L);
            } else {
                if (wifi != null && wifi.isHeld()) wifi.release();
                if (wake != null && wake.isHeld()) wake.release();
            }
        } catch (Exception ignored) {}
    }

    private void loop() {
        locks(true);
        // Title of the most recent successful item, used for the completion notice.
        String lastDone = null;
        try {
            for (;;) {
                Downloads.DownloadItem item = Downloads.next();
                if (item == null) break;
                item.status = "running";
                // Clears a cancel request left from an earlier item, so it cannot stop this one.
                Downloads.cancelId = null;
                // Counts consecutive failed attempts. Three failures sleep 5, 10 and 15 s; the
                // fourth marks the item failed. A failed attempt that still added bytes resets the
                // count first, so it counts as 1.
                int stall = 0;
                for (;;) {
                    long before = item.bytes;
                    try {
                        fetch(item);
                        item.status = "done";
                        lastDone = item.title;
                        break;
                    } catch (InterruptedException cancelled) {
                        break;
                    } catch (Exception err) {
                        if (!Downloads.exists(item.id)) break;      // verwijderd via cancel
                        if (item.bytes > before) stall = 0;         // er kwam écht data → geen stuck
                        if (++stall >= 4) { item.status = "failed"; break; }
                        try { Thread.sleep(5000L * stall); } catch (InterruptedException ignored) {}
                        // opnieuw, hervat via .part + Range
                    }
                }
                // Forced, so the final status is written at once regardless of the 3 s throttle.
                Downloads.save(true);
            }
        } finally {
            locks(false);
            // Cleared before stopping, so onStartCommand starts a fresh worker and Downloads.list
            // can kick the service when work remains.
            running = false;
            stopForeground(true);
            if (lastDone != null) notificationManager.notify(
                    NOTIFICATION_ID + 1, note(lastDone, "Download klaar", 100, true));
            // A download queued while this worker was ending keeps the service for its worker.
            if (Downloads.next() == null) stopSelf();
        }
    }

    /** Downloads into a .part file, resuming via Range, and renames it once complete. */
    private void fetch(Downloads.DownloadItem item) throws Exception {
        File out = new File(item.file);
        File part = new File(item.file + ".part");
        // The resume point is the size of the .part left by an earlier attempt; zero starts from
        // scratch.
        long offset = part.exists() ? part.length() : 0;

        String url = item.url;
        HttpURLConnection c = null;
        // Redirects are followed by hand, up to six requests, and each hop gets the Range and
        // User-Agent headers again; a 3xx without Location falls through and fails the status
        // check below.
        for (int redirects = 0; redirects < 6; redirects++) {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            if (item.ua != null && !item.ua.isEmpty()) c.setRequestProperty("User-Agent", item.ua);
            if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
            int code;
            try { code = c.getResponseCode(); } catch (IOException e) { c.disconnect(); throw e; }
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                // Location may be relative, so it is resolved against the current URL.
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            break;
        }
        int code = c.getResponseCode();
        if (code != 200 && code != 206) { c.disconnect(); throw new IOException("HTTP " + code); }

        // Only 206 means the server honoured Range; a 200 carries the whole file, so the .part is
        // rewritten from byte 0.
        boolean resumed = code == 206;
        if (!resumed) offset = 0;                 // server hoort geen Range → opnieuw van 0
        long len = c.getContentLengthLong();
        // With 206, Content-Length counts only the remaining bytes: 40 MB in the .part plus a 60
        // MB reply give total 100 MB, with bytes starting at 40 MB. An unknown length (-1) leaves
        // total at 0.
        item.total = len > 0 ? len + offset : 0;
        item.bytes = offset;

        try (InputStream in = c.getInputStream();
             FileOutputStream fos = new FileOutputStream(part, resumed)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            long lastNotify = 0;
            while ((n = in.read(buf)) > 0) {
                // Checked per chunk of up to 256 KB: a cancel request or removal deletes the
                // partial file and aborts with InterruptedException.
                if (item.id.equals(Downloads.cancelId) || !Downloads.exists(item.id)) {
                    c.disconnect();
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                    throw new InterruptedException();
                }
                fos.write(buf, 0, n);
                item.bytes += n;
                long now = System.currentTimeMillis();
                // The notification and the progress save run at most once a second, and
                // save(false) throttles further to 3 s.
                if (now - lastNotify > 1000) {
                    lastNotify = now;
                    // 52,428,800 of 104,857,600 bytes gives 50 and "50% · 50 / 100 MB" (>> 20
                    // divides by 1,048,576); with no total only MB are shown, with an
                    // indeterminate bar.
                    int pct = item.total > 0 ? (int) (item.bytes * 100 / item.total) : -1;
                    notificationManager.notify(NOTIFICATION_ID, note(item.title,
                            pct >= 0 ? pct + "% · " + (item.bytes >> 20) + " / " + (item.total >> 20) + " MB"
                                     : (item.bytes >> 20) + " MB", pct, false));
                    Downloads.save(false);
                }
            }
        } finally {
            c.disconnect();
        }

        // A stream that ended early throws, so loop retries and resumes from the .part.
        if (item.total > 0 && item.bytes < item.total) throw new IOException("onvolledig");
        //noinspection ResultOfMethodCallIgnored
        out.delete();
        if (!part.renameTo(out)) throw new IOException("hernoemen mislukt");
        // Without a length from the server, the final byte count becomes the total.
        if (item.total <= 0) item.total = item.bytes;
    }

    /**
     * pct < 0 gives an indeterminate bar; done gives a dismissable notice with no bar. A tap opens
     * the app when it has a launch intent.
     */
    private Notification note(String title, String text, int pct, boolean done) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) b.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        b.setSmallIcon(done ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_sys_download)
         .setContentTitle(title).setContentText(text).setOnlyAlertOnce(true)
         .setOngoing(!done).setAutoCancel(done);
        if (!done) b.setProgress(100, Math.max(0, pct), pct < 0);
        return b.build();
    }
}

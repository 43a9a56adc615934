/*
 * Tests recordings added through the bridge and run by RecordService, started through
 * runStartedServices as Android would start it. start() serves /live, an endless stream whose byte
 * i is i % 251, and /archive, 700000 seeded random bytes. Live recordings are checked byte by byte
 * against that pattern, and catch-up recordings against the archive. Tests poll recList by id for
 * status and bytes, and check the alarm set for a later start and its cancellation.
 */
package app.syralix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** Recordings, live or catch-up, run by RecordService as Android would start it. */
public class RecorderTest extends AppTest {
    /**
     * Filled in start() with seed 3 and served whole at /archive.
     */
    private final byte[] archive = new byte[700_000];

    private void start() throws Exception {
        launch();
        allowLicense();
        serve();
        // A live stream: byte i is i % 251, sent without end.
        server.createContext("/live", ex -> {
            // Length 0 makes the server send the body chunked, without a fixed end.
            ex.sendResponseHeaders(200, 0);
            byte[] b = new byte[64 * 1024];
            try (OutputStream o = ex.getResponseBody()) {
                for (long pos = 0; ; pos += b.length) {
                    // The value depends only on the byte's position, so any file that starts at
                    // stream byte 0 can be checked without keeping a copy.
                    for (int i = 0; i < b.length; i++) b[i] = (byte) ((pos + i) % 251);
                    o.write(b);
                    // About 64 KiB per 20 ms, so a 2500 ms recording collects well over the 512
                    // KiB checked below.
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException closed) {
                // the recorder stopped reading
            }
        });
        new Random(3).nextBytes(archive);
        serve("/archive", archive);
    }

    private String add(String name, String path, String startMs, long durMs, String method) throws Exception {
        String id = (String) call("recAdd", name, url(path), "", startMs, String.valueOf(durMs), method, false);
        runStartedServices();
        return id;
    }

    private JSONObject rec(String id) {
        return byId("recList", id);
    }

    private byte[] file(JSONObject r) throws Exception {
        return Files.readAllBytes(new File(URI.create(r.getString("file"))).toPath());
    }

    private void assertLiveBytes(byte[] got) {
        // Every byte i must equal i % 251, so the file must start at the first streamed byte and
        // drop none.
        assertTrue(got.length > 512 * 1024);
        for (int i = 0; i < got.length; i++) if (got[i] != (byte) (i % 251)) throw new AssertionError("byte " + i);
    }

    @Test
    public void liveRecordingEndsDoneWithTheStreamedBytes() throws Exception {
        start();
        String id = add("Journaal", "/live", String.valueOf(System.currentTimeMillis()), 2500, "live");
        assertNotEquals("", id);
        // Adding the same name, URL and method again returns the existing id, even with a
        // different start.
        assertEquals(id, call("recAdd", "Journaal", url("/live"), "", "0", "2500", "live", false));
        until(() -> "done".equals(rec(id).optString("status")));
        assertLiveBytes(file(rec(id)));
    }

    @Test
    public void catchUpFetchesTheWholeProgramme() throws Exception {
        start();
        // A start one hour in the past with method "cu" fetches the archive as one programme, and
        // the file must equal it exactly.
        String id = add("Film", "/archive", String.valueOf(System.currentTimeMillis() - 3_600_000), 60_000, "cu");
        until(() -> "done".equals(rec(id).optString("status")));
        assertTrue(rec(id).getBoolean("cu"));
        assertArrayEquals(archive, file(rec(id)));
    }

    @Test
    public void stopEndsEarlyAndKeepsTheFile() throws Exception {
        start();
        String id = add("Lang", "/live", String.valueOf(System.currentTimeMillis()), 3_600_000, "live");
        // Waits past 600 KiB so the file kept after an early stop still passes the 512 KiB
        // minimum.
        until(() -> rec(id).optLong("bytes") > 600 * 1024);
        call("recStop", id);
        until(() -> "done".equals(rec(id).optString("status")));
        assertLiveBytes(file(rec(id)));
    }

    @Test
    public void removeOfARunningRecordingDeletesItsFile() throws Exception {
        start();
        String id = add("Weg", "/live", String.valueOf(System.currentTimeMillis()), 3_600_000, "live");
        until(() -> rec(id).optLong("bytes") > 0);
        // The file path is taken before removal, because the listing loses the entry at once.
        File f = new File(Recorder.get(id).file);
        call("recRemove", id);
        assertNull(rec(id));
        // Deletion is checked only after the service has become idle.
        until(() -> !RecordService.busy());
        assertFalse(f.exists());
    }

    @Test
    public void aLaterStartSetsAnAlarmForRecordServiceAndRemoveCancelsIt() throws Exception {
        start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With exact alarms allowed by the shadow, recExact reports true.
        assertTrue((boolean) call("recExact"));
        long at = System.currentTimeMillis() + 3_600_000;
        String id = add("Later", "/live", String.valueOf(at), 60_000, "live");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires one minute before the start: now + 3600000 - 60000.
        assertEquals(at - 60_000, alarm.getTriggerAtMs());
        ShadowPendingIntent pi = shadowOf(alarm.operation);
        // The alarm's PendingIntent starts RecordService as a foreground service.
        assertTrue(pi.isForegroundService());
        assertEquals(RecordService.class.getName(), pi.getSavedIntent().getComponent().getClassName());
        assertEquals("scheduled", rec(id).getString("status"));
        call("recRemove", id);
        // Removing the scheduled recording cancels its alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void unparsableStartAnswersEmpty() throws Exception {
        start();
        // A start that does not parse as milliseconds ("morgen") gives an empty id and adds
        // nothing.
        assertEquals("", call("recAdd", "X", url("/live"), "", "morgen", "60000", "live", false));
        assertEquals("[]", call("recList"));
    }
}

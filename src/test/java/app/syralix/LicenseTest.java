/*
 * Checks that licToken is stable and shows in licStatus, that activation fails for an empty token
 * and for a token without a valid signature, that open() without a licence pushes a "LICENTIE"
 * error and leaves the state NONE, and that licRevoke accepts only this install's own token.
 */
package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The licence refuses here, since no key exists, and gates playback. */
public class LicenseTest extends AppTest {
    @Test
    public void statusTokenActivateRevokeAndGate() throws Exception {
        launch();
        String token = (String) call("licToken");
        assertEquals(token, call("licToken"));
        JSONObject status = new JSONObject((String) call("licStatus"));
        assertEquals(token, status.getString("token"));
        assertFalse(status.getBoolean("active"));

        assertFalse((boolean) call("licActivate", ""));
        // A token made of two dot-separated parts is still refused, and the status stays inactive.
        assertFalse((boolean) call("licActivate", "eyJ0b2tlbiI6IngifQ.c2lnbmF0dXJl"));
        assertFalse(new JSONObject((String) call("licStatus")).getBoolean("active"));

        call("open", "http://127.0.0.1:1/a.mkv");
        // Playback is gated by the licence: the page gets the licence error, not a network error
        // for the unreachable address.
        assertTrue(paged("__novaEvt(\"error\",\"LICENTIE\")"));
        assertEquals("NONE", call("getState"));
        assertFalse((boolean) call("licRevoke", "ander-token"));
        assertTrue((boolean) call("licRevoke", token));
    }
}

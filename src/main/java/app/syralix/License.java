package app.syralix;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Offline licentie. Een activeringscode is "payload.handtekening" (beide base64url); de payload is
 * JSON met het apparaattoken ("token"), het begin ("from", ms) en het aantal dagen ("days"),
 * ondertekend met de sleutel bij BuildConfig.LICENSE_PUB (ECDSA met SHA-256).
 */
class License {
    private final SharedPreferences prefs;

    License(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** Token van dit apparaat: één keer willekeurig gemaakt en daarna bewaard. */
    synchronized String token() {
        String t = prefs.getString("token", null);
        if (t == null) {
            byte[] b = new byte[12];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            t = sb.toString();
            prefs.edit().putString("token", t).apply();
        }
        return t;
    }

    /** Bewaart de code alleen als ze klopt voor dit apparaat en nog niet verlopen is. */
    synchronized boolean activate(String code) {
        if (until(code) <= System.currentTimeMillis()) return false;
        prefs.edit().putString("code", code).apply();
        return true;
    }

    boolean allowed() {
        return until(prefs.getString("code", null)) > System.currentTimeMillis();
    }

    String statusJson() {
        long end = until(prefs.getString("code", null)), now = System.currentTimeMillis();
        try {
            return new JSONObject().put("active", end > now).put("token", token())
                    .put("until", Math.max(0, end))
                    .put("days", end > now ? (end - now + BuildConfig.LICENSE_DAY_MS - 1) / BuildConfig.LICENSE_DAY_MS : 0)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    synchronized boolean revoke(String token) {
        if (token == null || !token.equals(token())) return false;
        prefs.edit().remove("code").apply();
        return true;
    }

    /** Einde (ms) van een geldige code voor dit apparaat, of 0. */
    private long until(String code) {
        try {
            String[] p = code.split("\\.");
            byte[] payload = Base64.getUrlDecoder().decode(p[0]);
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(BuildConfig.LICENSE_PUB)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(payload);
            if (!s.verify(Base64.getUrlDecoder().decode(p[1]))) return 0;
            JSONObject o = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!token().equals(o.getString("token"))) return 0;
            return o.getLong("from") + o.getLong("days") * BuildConfig.LICENSE_DAY_MS;
        } catch (Exception e) {
            return 0;
        }
    }
}

/*
 * Configures the Google Cast framework for the default media receiver. The media notification and
 * the expanded controller both open MainActivity. Ending a session also stops the receiver
 * application. No session providers besides Cast are added.
 */
package app.syralix;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

/** Cast-instellingen voor Chromecast (standaard media-ontvanger). */
public class CastOptionsProvider implements OptionsProvider {
    @Override public CastOptions getCastOptions(Context c) {
        NotificationOptions notif = new NotificationOptions.Builder()
                .setTargetActivityClassName(MainActivity.class.getName()).build();
        CastMediaOptions media = new CastMediaOptions.Builder()
                .setNotificationOptions(notif)
                .setExpandedControllerActivityClassName(MainActivity.class.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(media)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }
    /**
     * Returns null rather than a list, so no extra session providers are registered.
     */
    @Override public List<SessionProvider> getAdditionalSessionProviders(Context c) {
        return null;
    }
}

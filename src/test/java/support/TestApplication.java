package support;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import main.PlayerDialog;
import main.application;
import services.audioManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own application, with the system's part played first: binding services.audioManager
 * hands back the binder of a created audioManager, as a phone does. The singletons of
 * Picasso, LocalBroadcastManager and PlayerDialog, which live on from the test before as in no
 * new process, are cleared.
 */
public class TestApplication extends application {

    @Override
    public void onCreate() {
        audioManager service = Robolectric.buildService(audioManager.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, audioManager.class), service.onBind(new Intent()));
        try {
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field player = PlayerDialog.class.getDeclaredField("instance");
            player.setAccessible(true);
            player.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

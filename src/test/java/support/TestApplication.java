package support;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import main.application;
import services.audioManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own application, with the system's part played first: binding services.audioManager
 * hands back the binder of a created audioManager, as a phone does.
 */
public class TestApplication extends application {

    @Override
    public void onCreate() {
        audioManager service = Robolectric.buildService(audioManager.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, audioManager.class), service.onBind(new Intent()));
        super.onCreate();
    }
}

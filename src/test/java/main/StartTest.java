/*
 * Checks app start-up. The splash screen routes to the intro slider until the "introSlider"
 * setting is true, and to the main screen after that. The application binds and starts the audio
 * service and changes the default font.
 */
package main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import services.audioManager;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void splashOpensTheIntroOnTheFirstRunAndTheMainScreenAfter() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(introSlider.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // This setting is what switches the next splash run from the intro to the main screen.
        new SettingsStore(splash).setBoolean("introSlider", true);
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(mainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applicationStartsAndBindsTheAudioServiceAndSetsTheFonts() {
        AppTest.waitFor(() -> application.isServiceBound);
        assertNotNull(application.audioService);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(audioManager.class.getName(), started.getComponent().getClassName());
        // Passes only when the typeface Android gives for a null family is no longer the
        // Typeface.DEFAULT object, which the test takes as the sign that the fonts were set.
        assertNotSame(Typeface.create((String) null, Typeface.NORMAL), Typeface.DEFAULT);
    }
}

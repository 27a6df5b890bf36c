/*
 * Drives the intro slider activity through its next and previous buttons and checks how it ends in
 * its two modes. Started plainly, the last slide's button reads the enter string, and pressing it
 * stores the introSlider flag, starts Splash and finishes the activity. Started with the justShow
 * extra, the last label is the ok string, and pressing it finishes without starting anything and
 * leaves the flag false.
 */
package main;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ir.farahang.sorna.R;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends AppTest {

    @Test
    public void enterOnTheLastSlideRecordsTheIntroAndOpensTheApp() {
        introSlider intro = Robolectric.buildActivity(introSlider.class).setup().get();
        Button next = intro.findViewById(R.id.btn_next);
        Button previous = intro.findViewById(R.id.btn_previews);
        // The dot count is taken as the slide count here, four, which is why three further clicks
        // from the first slide reach the last one.
        assertEquals(4, ((LinearLayout) intro.findViewById(R.id.layoutDots)).getChildCount());

        next.performClick();
        assertEquals(android.view.View.VISIBLE, previous.getVisibility());
        previous.performClick();
        // Previous is hidden on the first slide, so stepping back from slide two hides it again.
        assertEquals(android.view.View.GONE, previous.getVisibility());

        // Back on the first slide, three clicks land on the fourth and last slide.
        for (int i = 0; i < 3; i++)
            next.performClick();
        assertEquals(intro.getString(R.string.enter), next.getText().toString());
        next.performClick();

        assertTrue(new SettingsStore(intro).getBoolean("introSlider"));
        assertEquals(Splash.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void shownFromTheDrawerItEndsWithOk() {
        // The justShow extra is set on the launching intent, so the activity sees it from its
        // first creation.
        ActivityController<introSlider> controller = Robolectric.buildActivity(introSlider.class,
                new android.content.Intent().putExtra("justShow", true)).setup();
        introSlider intro = controller.get();
        Button next = intro.findViewById(R.id.btn_next);
        for (int i = 0; i < 3; i++)
            next.performClick();
        assertEquals(intro.getString(R.string.ok), next.getText().toString());
        next.performClick();

        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
        // Finishing in this mode does not record the intro as seen.
        assertFalse(new SettingsStore(intro).getBoolean("introSlider"));
    }
}

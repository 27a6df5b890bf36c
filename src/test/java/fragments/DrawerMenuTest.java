/*
 * Drives the drawer menu of the mainMF screen under Robolectric and checks where each item leads.
 * Some items start another activity, leave the audio pager visible, and finally leave the screen
 * finishing. Others swap a list fragment into flAudios and hide the pager. open() builds a fresh
 * screen with the myMusic action each time, and started() flattens the next started intent into
 * one string. A second test stores a picture address before tapping the program list item and
 * checks the dialog that shows it.
 */
package fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ir.farahang.sorna.R;
import main.SettingsStore;
import main.mainMF;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerMenuTest extends AppTest {

    private mainMF open() {
        return Robolectric.buildActivity(mainMF.class, new Intent().setAction("myMusic")).setup().get();
    }

    private static String started(mainMF activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Joins class name, action and the justShow extra (false when absent), so one string
        // compares all three; for example, the about item is expected to give "main.introSlider
        // null true".
        return intent.getComponent().getClassName() + " " + intent.getAction() + " " + intent.getBooleanExtra("justShow", false);
    }

    @Test
    public void everyItemOpensItsPage() {
        mainMF activity = open();
        // items and opened are parallel arrays: entry i of opened is the launch expected from
        // tapping items[i].
        int[] items = {R.id.lnContactUs, R.id.lnSornaNews, R.id.lnAboutApp, R.id.lnMosighiMan, R.id.lnFalgoosh};
        String[] opened = {"main.actContactUs null false", "main.actSornaNews null false", "main.introSlider null true",
                "main.mainMF myMusic false", "main.mainMF falgosh false"};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertEquals(opened[i], started(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.vpAudios).getVisibility());
        }
        // The launching items leave the screen finishing, so a fresh screen is built before the
        // fragment items are tried.
        assertTrue(activity.isFinishing());

        activity = open();
        int[] pages = {R.id.lnSheypor, R.id.lnSedayeShoma, R.id.lnBaloonekhial};
        String[] types = {"Sheypor", "yourVoice", "BaloneKhial"};
        for (int i = 0; i < pages.length; i++) {
            activity.findViewById(pages[i]).performClick();
            // Idling the main looper lets the fragment change started by the click run before the
            // container is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.flAudios);
            assertTrue(shown instanceof AudiosListFragment);
            // Each page reaches the fragment as its pageType argument; for example, lnSedayeShoma
            // gives yourVoice.
            assertEquals(types[i], shown.getArguments().getString("pageType"));
            assertEquals(View.GONE, activity.findViewById(R.id.vpAudios).getVisibility());
        }
        activity.findViewById(R.id.lnSokhanKetab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flAudios) instanceof SokhanKetabFragment);
    }

    @Test
    public void programListShowsTheStoredPicture() {
        mainMF activity = open();
        new SettingsStore(activity).setString("programListPic", "http://media.example/files/program-list.jpg");
        activity.findViewById(R.id.lnProgramList).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpAudios).getVisibility());
        // The picture loads asynchronously, so the test waits for the loading view to hide before
        // expecting a drawable in the image.
        waitFor(() -> dialog.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertNotNull(((android.widget.ImageView) dialog.findViewById(R.id.imgProgramList)).getDrawable());
        dialog.findViewById(R.id.fiClose).performClick();
        assertFalse(dialog.isShowing());
    }
}

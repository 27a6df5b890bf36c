/*
 * Tests the sound player dialog opened from the your-voice list, using helpers inherited from
 * SectionTest and the shared audio service. The tests step through the three sounds waited for as
 * 601, 602 and 603, and seek by setting the progress and then dispatching a cancel touch. They
 * check that the last sound hides next and starts nothing at its end, and they exercise the
 * description, share, like and download controls.
 */
package main;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ir.farahang.sorna.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlayerDialogTest extends SectionTest {

    @Test
    public void showsAndPlaysTheTappedSoundStepsAndSeeks() {
        tapRow(R.id.llYourVoice, 0);
        Dialog dialog = playerDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your Voice Grandma Tale", text(dialog, R.id.tvName));
        assertEquals("About Your Voice Grandma Tale", text(dialog, R.id.tvDescription));
        assertEquals("03:01", text(dialog, R.id.tvTotalTime));
        // The like count is compared with the service's current sound rather than a fixed number.
        assertEquals(String.valueOf(application.audioService.currentSound.getSoundLike()), text(dialog, R.id.tvLike));
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.musicImage)).getDrawable() != null);
        waitForSound("601");
        // The play icon switches to the pause glyph once playback has started.
        waitFor(() -> text(dialog, R.id.iconDialogPlay).equals(main.getString(R.string.iconPause)));

        dialog.findViewById(R.id.iconDialogPlay).performClick();
        waitFor(() -> text(dialog, R.id.iconDialogPlay).equals(main.getString(R.string.iconPlay)));
        assertFalse(application.audioService.isPlaying());

        SeekBar seekBar = dialog.findViewById(R.id.progressBar);
        seekBar.setProgress(40);
        // A cancel touch follows the progress change, and the position is read only after the main
        // looper has idled.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 40 lands at 72000 ms, which is 1800 ms for each progress step.
        assertEquals(72000, application.audioService.mediaPlayer.getCurrentPosition());

        dialog.findViewById(R.id.iconDialogNext).performClick();
        assertEquals("Your Voice School Bell", text(dialog, R.id.tvName));
        waitForSound("602");
        // a sound with no description shows none, and no info icon
        dialog.findViewById(R.id.iconDialogNext).performClick();
        assertEquals("", text(dialog, R.id.tvDescription));
        assertEquals(View.GONE, dialog.findViewById(R.id.fiReadText).getVisibility());
        // Next is hidden on the third sound, the last one in this list.
        assertEquals(View.GONE, dialog.findViewById(R.id.iconDialogNext).getVisibility());
        waitForSound("603");
        dialog.findViewById(R.id.iconDialogPrevious).performClick();
        waitForSound("602");
        dialog.findViewById(R.id.iconDialogPrevious).performClick();
        assertEquals("Your Voice Grandma Tale", text(dialog, R.id.tvName));
        waitForSound("601");

        // At 1800 ms per step, progress 99 is 178200 ms, or 02:58, so the clock shows 02:5x and
        // the sound's end then moves playback on to 602.
        seekBar.setProgress(99);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        waitFor(() -> text(dialog, R.id.tvCurrentTime).startsWith("02:5"));
        waitForSound("602");
        assertEquals("Your Voice School Bell", text(dialog, R.id.tvName));
    }

    @Test
    public void theEndOfTheLastSoundStartsNothingAgain() {
        tapRow(R.id.llYourVoice, 1);
        Dialog dialog = playerDialog();
        dialog.findViewById(R.id.iconDialogNext).performClick();
        waitForSound("603");
        dialog.findViewById(R.id.iconDialogPlay).performClick();
        waitFor(() -> !application.audioService.isPlaying());
        // Started services are cleared so that runReports sees only what the end of the last sound
        // starts.
        shadowOf(main.getApplication()).clearStartedServices();
        ((SeekBar) dialog.findViewById(R.id.progressBar)).setProgress(100);
        // Reaching the end of the last sound starts no report.
        assertTrue(runReports().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(application.audioService.isPlaying());
    }

    @Test
    public void descriptionDialogLikeOnceAndDownloadAsksForStorage() {
        tapRow(R.id.llYourVoice, 1);
        Dialog dialog = playerDialog();

        dialog.findViewById(R.id.fiReadText).performClick();
        Dialog read = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.details) + " Your Voice School Bell", text(read, R.id.tvTextTitle));
        assertTrue(shadowOf((WebView) read.findViewById(R.id.wbDescription)).getLastLoadDataWithBaseURL().data
                .contains("About Your Voice School Bell"));
        read.findViewById(R.id.fiDismiss).performClick();
        assertFalse(read.isShowing());
        dialog.findViewById(R.id.llShare).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);

        // Opening the dialog started one report, the visit, so the shown visit count is the
        // current sound's count plus one.
        assertEquals(1, runReports().size());
        assertEquals(String.valueOf(application.audioService.currentSound.getSoundVisits() + 1), text(dialog, R.id.tvView));
        int likes = Integer.parseInt(text(dialog, R.id.tvLike));
        dialog.findViewById(R.id.fiLike).performClick();
        counted();
        // The liked key is the sound id followed by Liked, so 602 gives 602Liked.
        assertTrue(prefs.getBoolean("602Liked"));
        assertEquals(String.valueOf(likes + 1), text(dialog, R.id.tvLike));
        assertEquals(ContextCompat.getColor(main, R.color.Like), ((TextView) dialog.findViewById(R.id.fiLike)).getCurrentTextColor());
        dialog.findViewById(R.id.fiLike).performClick();
        // A second like on the same sound starts no report.
        assertTrue(runReports().isEmpty());

        dialog.findViewById(R.id.mpDownload).performClick();
        // Confirming the download prompt leads to the storage permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The storage permission is requested from the section activity with request code 111.
        assertEquals(111, shadowOf(section).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(section).getLastRequestedPermission().requestedPermissions);
    }
}

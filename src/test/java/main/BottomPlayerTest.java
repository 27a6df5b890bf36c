/*
 * Plays the first Sheypor sound from its section list and checks the bottom player fragment: the
 * loading indicator, title and length, the elapsed time after the main looper is advanced,
 * play/pause, seeking, and a rebuilt screen showing the same sound. tapRow, waitForSound, section,
 * main and application are inherited through SectionTest.
 */
package main;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ir.farahang.sorna.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BottomPlayerTest extends SectionTest {

    private static View bottom(mainMF screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.frBottomPlayer).getView();
    }

    @Test
    public void showsTheSoundLoadingPlayPauseAndSeek() {
        tapRow(R.id.llSheypor, 0);
        View bottom = bottom(section);
        assertEquals(View.VISIBLE, bottom.findViewById(R.id.imgLoading).getVisibility());
        waitForSound("101");
        waitFor(() -> text(bottom, R.id.btnBottomPP).equals(main.getString(R.string.iconPause)));
        assertEquals(View.GONE, bottom.findViewById(R.id.imgLoading).getVisibility());
        assertEquals("Sheypor Morning Call", text(bottom, R.id.tvBottomTitle));
        assertEquals("03:41", text(bottom, R.id.tvTotalTime));
        // Advancing the looper 18 seconds lets playback run, so the current time is expected to
        // read 00:18 or 00:19.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        waitFor(() -> section.findViewById(R.id.frBottomPlayer).getVisibility() == View.VISIBLE
                && text(bottom, R.id.tvCurrentTime).matches("00:1[89]"));
        assertEquals(10, ((SeekBar) bottom.findViewById(R.id.seekBarMain)).getProgress());

        bottom.findViewById(R.id.btnBottomPP).performClick();
        waitFor(() -> text(bottom, R.id.btnBottomPP).equals(main.getString(R.string.iconPlay)));
        assertFalse(application.audioService.isPlaying());
        SeekBar seekBar = bottom.findViewById(R.id.seekBarMain);
        seekBar.setProgress(50);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Setting progress 50 and then cancelling a touch on the bar is expected to move the
        // player to position 90000 while it stays paused.
        assertEquals(90000, application.audioService.mediaPlayer.getCurrentPosition());

        // A new screen built from the same intent is expected to show the playing title without
        // another tap.
        mainMF again = Robolectric.buildActivity(mainMF.class, section.getIntent()).setup().get();
        assertEquals("Sheypor Morning Call", text(bottom(again), R.id.tvBottomTitle));
    }
}

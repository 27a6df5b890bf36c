/*
 * Drives the audio service through a section's player dialog and its media notification, while
 * every sound lasts 180 s. One test presses the notification's next, previous, play-pause and stop
 * buttons and checks that the dialog follows. One reopens the main screen from the notification's
 * tap intent, then checks that low memory and task removal release the player. One holds back the
 * player's progress task to check that a tick left at a stop is dropped, and that a track played
 * to its end moves on.
 */
package services;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ir.farahang.sorna.R;
import main.SectionTest;
import main.application;
import main.mainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AudioServiceTest extends SectionTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Rebuilds notification 0's collapsed or expanded RemoteViews into real views, so each call
     * reads the notification's current state.
     */
    private View notification(boolean expanded) {
        Notification n = shadowOf(notifications).getNotification(0);
        return (expanded ? n.bigContentView : n.contentView).apply(app, null);
    }

    @Test
    public void notificationShowsTheSoundItsProgressAndItsButtonsDriveThePlayer() {
        tapRow(R.id.llYourVoice, 0);
        Dialog dialog = playerDialog();
        waitForSound("601");
        assertEquals("Your Voice Grandma Tale", text(notification(false), R.id.notifyTitle));

        MediaPlayer player = application.audioService.mediaPlayer;
        // Calls the buffering callback by hand with 60 percent, which the dialog's seek bar later
        // shows as its secondary progress.
        application.audioService.onBufferingUpdate(player, 60);
        // Moving the clock 36 s into the 180 s sound gives 36 / 180 = 20 percent, which both bars
        // must reach; the time text allows 36 or 37 s, since a tick may land on either side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        waitFor(() -> ((ProgressBar) notification(true).findViewById(R.id.prbNotif)).getProgress() == 20
                && text(notification(true), R.id.tvCurrentTime).matches("00:3[67] - 03:01"));
        waitFor(() -> ((SeekBar) dialog.findViewById(R.id.progressBar)).getProgress() == 20);
        assertEquals(60, ((SeekBar) dialog.findViewById(R.id.progressBar)).getSecondaryProgress());
        assertTrue(text(dialog, R.id.tvCurrentTime).matches("00:3[67]"));

        // Next moves from row 0's sound 601 to 602 and previous goes back to 601; the notification
        // title and the dialog name both follow the track.
        notification(true).findViewById(R.id.notifyNext).performClick();
        waitForSound("602");
        assertEquals("Your Voice School Bell", text(notification(false), R.id.notifyTitle));
        assertEquals("Your Voice School Bell", text(dialog, R.id.tvName));
        notification(false).findViewById(R.id.notifyPrevious).performClick();
        waitForSound("601");
        notification(false).findViewById(R.id.notifyPlayPause).performClick();
        waitFor(() -> !application.audioService.isPlaying());
        notification(false).findViewById(R.id.notifyStop).performClick();
        // After stop the service drops its media player and its notification, and the dialog's
        // button shows the play icon again.
        waitFor(() -> application.audioService.mediaPlayer == null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(main.getString(R.string.iconPlay), text(dialog, R.id.iconDialogPlay));
    }

    @Test
    public void stopsOnLowMemoryAndTaskRemovalAndItsNotificationOpensThePlayer() {
        tapRow(R.id.llYourVoice, 1);
        waitForSound("602");
        PendingIntent tap = shadowOf(notifications).getNotification(0).contentIntent;
        // The last intent saved in the notification's content PendingIntent is the one that
        // reopens the main screen.
        Intent open = shadowOf(tap).getSavedIntents()[shadowOf(tap).getSavedIntents().length - 1];
        assertEquals(mainActivity.class.getName(), open.getComponent().getClassName());
        MediaPlayer player = application.audioService.mediaPlayer;
        // this start's reply (it sets secPa3) is awaited, so that it comes within this test
        prefs.setString("secPa3", "");
        Robolectric.buildActivity(mainActivity.class, open).setup();
        waitFor(() -> !prefs.getString("secPa3").isEmpty());
        Dialog dialog = playerDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your Voice School Bell", text(dialog, R.id.tvName));
        // Reopening shows the player dialog for the sound that is playing and keeps the same media
        // player object.
        assertSame(player, application.audioService.mediaPlayer);

        pauseSound();
        // Low memory releases the player and clears the notification; the dialog's play button
        // then starts sound 602 again.
        application.audioService.onLowMemory();
        assertNull(application.audioService.mediaPlayer);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        dialog.findViewById(R.id.iconDialogPlay).performClick();
        waitForSound("602");
        pauseSound();
        application.audioService.onTaskRemoved(open);
        assertNull(application.audioService.mediaPlayer);
    }

    /** Waits, with the main looper held, until the player's progress task has taken a sample. */
    private static void sampled() throws InterruptedException {
        // Setting -1 marks the progress as not yet sampled. The loop returns once the progress
        // task writes a value of zero or more, and fails after 20 s. Sleeping lets that thread run
        // while the main looper is not idled.
        application.audioService.progress = -1;
        for (long end = System.currentTimeMillis() + 20000; application.audioService.progress < 0; Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
    }

    @Test
    public void aTickLeftAtAStopIsDroppedAndATrackPlayedToItsEndStepsOn() throws Exception {
        tapRow(R.id.llYourVoice, 1);
        Dialog dialog = playerDialog();
        waitForSound("602");
        // the first sample's update is posted before the second sample is taken, and waits
        sampled();
        // The first sample's update is still queued, so stopAudio runs before it. Idling then
        // delivers that stale tick, which must not bring the notification back.
        sampled();
        application.audioService.stopAudio();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        dialog.findViewById(R.id.iconDialogPlay).performClick();
        waitForSound("602");
        // 181 s is just past the 180 s length of every sound, so the track completes and the
        // service goes on to 603, the next row's sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        waitForSound("603");
        assertEquals("Your Voice Lemon Tree Letter", text(dialog, R.id.tvName));
    }
}

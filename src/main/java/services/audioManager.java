/*
 * Plays a playlist of sounds in a bound service and mirrors its state in a custom notification and
 * in local broadcasts. A caller binds through LocalBinder, sets playlist and currentIndex, then
 * calls init. init prepares a MediaPlayer asynchronously, and onPrepared starts playback. A
 * background task polls the player each second to broadcast progress and refresh the notification.
 * The mediaPlayer field is the shared state: replacing it in init or clearing it in stopAudio ends
 * the task tied to the old player.
 */
package services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import models.SoundItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ir.farahang.sorna.R;

import java.io.IOException;
import java.util.List;

import main.PlayerDialog;
import main.AppHelper;
import main.application;
import main.mainActivity;

public class audioManager extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    /**
     * Set by stopAudio and cleared in onPrepared; while set, the polling loop does not switch the
     * notification icon to play.
     */
    boolean stopped;
    public List<SoundItem> playlist;
    public MediaPlayer mediaPlayer;
    /**
     * Index into playlist of the track to play; -1 until a caller sets it, and init reads
     * playlist.get(currentIndex), so it must be set first.
     */
    public int currentIndex = -1;
    public Activity activity;
    public SoundItem currentSound;
    /**
     * Returned by onBind; clients call getService on it to reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    // Notify
    public NotificationManager notificationManager;
    /**
     * One id for every post and cancel, so each track's notification replaces the one before it.
     */
    private int notifyId = 0;
    Notification notification;
    RemoteViews notifyView, notifyExpandedView;
    /**
     * Percent played, 0 to 100, written by the polling task each second.
     */
    int progress = 0;
    /**
     * Track length in milliseconds, stored in onPrepared and compared in onCompletion.
     */
    int duration;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read.
        return START_STICKY;
    }

    /**
     * Each call builds a new player for playlist[currentIndex] and returns before sound starts;
     * playback begins in onPrepared once prepareAsync completes.
     */
    public void init(Activity context) throws IOException {
        this.activity = context;
        this.currentSound = playlist.get(currentIndex);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);

        // set source
        mediaPlayer.setDataSource(currentSound.getSoundSrc());
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnCompletionListener(this);


        // Title, picture and time go out before preparation ends so listeners can show them at
        // once; onPrepared sends the same extras again.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("audioInfo").putExtra("audioPic", currentSound.getSoundPic())
                .putExtra("audioTitle", currentSound.getSoundTitle())
                        .putExtra("audioTotalTime", currentSound.getSoundTime())
        );

        // show/update notify
        progress = 0;
        // A null activity leaves no context for the notification views, so any existing player
        // notification is cancelled instead.
        if (context != null)
            showNotification(playlist.get(currentIndex), activity, progress);
        else
            cancelNotifPlayer();


        // change progress, once a second while this player is the service's: a stop or the next
        // track ends the loop
        final MediaPlayer player = mediaPlayer;
        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                while (mediaPlayer == player) {
                    try {
                        Thread.sleep(1000);
                        if (mediaPlayer == player && player.isPlaying()) {

                            // For example 30000 ms of 120000 ms gives 0.25 * 100 = 25; the float
                            // cast keeps the fraction from truncating to 0.
                            progress = (int) (((float) player.getCurrentPosition() / player.getDuration()) * 100);

                            // Position and progress go out only while AppHelper holds an activity;
                            // mainMF listens for this action to reveal its bottom player.
                            if (AppHelper.getInstance().getActivity() != null) {
                                LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity()).sendBroadcast(
                                        new Intent("currentPlayerPos(seekBar and time)").putExtra("currentPos", progress).
                                                putExtra("currentTime", formatTime(player.getCurrentPosition()))
                                );

                                publishProgress(progress);
                            }
                        } else if (notificationManager != null && !stopped) {
                            notifyExpandedView.setImageViewResource(R.id.notifyPlayPause, R.drawable.play);
                            notifyView.setImageViewResource(R.id.notifyPlayPause, R.drawable.play);
                            notificationManager.notify(notifyId, notification);
                        }
                    } catch (InterruptedException | IllegalStateException e) {
                        // a stop on the main thread may release the player between the calls
                    }
                }

                return null;
            }

            // Runs on the UI thread and re-posts the notification on every tick of the player
            // still playing; a tick left from a stopped or replaced player is dropped.
            @Override
            protected void onProgressUpdate(Integer... values) {
                if (mediaPlayer != player)
                    return;
                LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity()).sendBroadcast(
                        new Intent("playerState").putExtra("isPaying", isPlaying())
                );

                if (isPlaying()) {
                    notifyExpandedView.setImageViewResource(R.id.notifyPlayPause, R.drawable.pause);
                    notifyView.setImageViewResource(R.id.notifyPlayPause, R.drawable.pause);
                }

                notifyExpandedView.setProgressBar(R.id.prbNotif, 99, values[0], false);
                String time = "";
                if (currentSound.getSoundTime() != null && !currentSound.getSoundTime().isEmpty())
                    time = " - " + currentSound.getSoundTime();
                // Shows elapsed time, plus " - " and the track's listed time when it has one, e.g.
                // 01:05 - 03:20.
                notifyExpandedView.setTextViewText(R.id.tvCurrentTime, formatTime(mediaPlayer.getCurrentPosition()) + time);
                notificationManager.notify(notifyId, notification);


                super.onProgressUpdate(values);
            }
        };

        task.execute();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // go to the next audio only when this one was played to the end (an error ends it early);
        // the position is read here, as the progress sampled once a second may lag a second behind
        if (mediaPlayer.getCurrentPosition() >= duration * 0.99) {
             PlayerDialog.getInstance().handleActions(this.activity, getString(R.string.nextAudio));
        }
    }


    /**
     * Formats milliseconds as two-digit minutes and seconds; time / 1000 is integer division, so
     * 65999 ms becomes 65 s, shown as 01:05. Minutes are not capped, so 6000 s gives 100:00.
     */
    private String formatTime(int time) {
        int difSec = (int) Math.ceil(time / 1000);
        int playedMin = difSec / 60;
        difSec %= 60;

        String difTime;
        if (playedMin > 9 && difSec > 9) difTime = playedMin + ":" + difSec;
        else if (playedMin > 9) difTime = playedMin + ":0" + difSec;
        else if (difSec > 9) difTime = "0" + playedMin + ":" + difSec;
        else difTime = "0" + playedMin + ":0" + difSec;

        return difTime;
    }

    /**
     * Toggles the existing player; without one it rebuilds it through init with the stored
     * activity, and an IOException there leaves playback stopped.
     */
    public void playPause() {
        if (mediaPlayer != null) {
            if (isPlaying()) mediaPlayer.pause();
            else mediaPlayer.start();
        } else {
            //init again
            try {
                this.init(this.activity);
            } catch (IOException io) {
            }
        }


        // Right after a re-init the player is still preparing, so this reports not playing;
        // onPrepared sends the playing state once sound starts.
        if (AppHelper.getInstance().getActivity() != null) {
            LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity()).sendBroadcast(
                    new Intent("playerState").putExtra("isPaying", isPlaying())
            );
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts as soon as preparation ends and records the duration that onCompletion compares
        // against.
        this.mediaPlayer.start();
        duration = this.mediaPlayer.getDuration();

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("playerState").putExtra("isPaying", isPlaying())
        );

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("audioInfo").putExtra("audioPic", currentSound.getSoundPic())
                        .putExtra("audioTitle", currentSound.getSoundTitle())
                        .putExtra("audioTotalTime", currentSound.getSoundTime())
        );

        // Clearing stopped lets the polling loop show the play icon again when this track is
        // paused.
        stopped = false;
    }

    public boolean isPlaying() {
        return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        // Relays the buffered percent, 0 to 100, for listeners such as a seek bar's secondary
        // progress.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("bufferedPercent").putExtra("bufferPercent", percent)
        );
    }

    /**
     * notificationManager is set only once showNotification has run, so before that there is
     * nothing to cancel.
     */
    public void cancelNotifPlayer() {
        //Cancel Notification If Exist
        if (notificationManager != null) {
            notificationManager.cancel(this.notifyId);
        }
    }

    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field also ends the polling task, whose loop runs only while mediaPlayer
            // is still its own player.
            mediaPlayer = null;
        }

        this.cancelNotifPlayer();

        if (AppHelper.getInstance().getActivity() != null) {
            LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity()).sendBroadcast(
                    new Intent("playerState").putExtra("state", "stopped")
            );
        }

        stopped = true;
    }


    //set player notification
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(SoundItem item, final Activity activity, int progress) {
        notifyView = new RemoteViews(activity.getPackageName(), R.layout.player_notify);
        notifyExpandedView = new RemoteViews(activity.getPackageName(), R.layout.player_notify_expanded);

        notifyView.setTextViewText(R.id.notifyTitle, item.getSoundTitle());
        notifyExpandedView.setTextViewText(R.id.notifyTitle, item.getSoundTitle());

        notifyExpandedView.setProgressBar(R.id.prbNotif, 99, progress, false);

        String time = "";
        if (item.getSoundTime() != null && !item.getSoundTime().isEmpty())
            time = " - " + item.getSoundTime();

        notifyExpandedView.setTextViewText(R.id.tvCurrentTime, formatTime(mediaPlayer.getCurrentPosition()) + time);

        Intent nextAudioIntent = new Intent().setAction(activity.getResources().getString(R.string.nextAudio));

        // All four share request code 123, but their actions differ, so the system keeps four
        // separate PendingIntents; FLAG_UPDATE_CURRENT refreshes any existing one.
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(activity, 123, nextAudioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyView.setOnClickPendingIntent(R.id.notifyNext, nextPendingIntent);
        notifyExpandedView.setOnClickPendingIntent(R.id.notifyNext, nextPendingIntent);


        Intent previousAudioIntent = new Intent().setAction(activity.getResources().getString(R.string.previousAudio));

        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(activity, 123, previousAudioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyView.setOnClickPendingIntent(R.id.notifyPrevious, previousPendingIntent);
        notifyExpandedView.setOnClickPendingIntent(R.id.notifyPrevious, previousPendingIntent);


        Intent playPauseIntent = new Intent().setAction(activity.getResources().getString(R.string.playPauseAudio));

        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(activity, 123, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyView.setOnClickPendingIntent(R.id.notifyPlayPause, playPausePendingIntent);
        notifyExpandedView.setOnClickPendingIntent(R.id.notifyPlayPause, playPausePendingIntent);


        Intent stopAudioIntent = new Intent().setAction(activity.getResources().getString(R.string.stopAudio));

        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(activity, 123, stopAudioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyView.setOnClickPendingIntent(R.id.notifyStop, stopPendingIntent);
        notifyExpandedView.setOnClickPendingIntent(R.id.notifyStop, stopPendingIntent);


        // The Notification object is built once and reused across tracks; each call swaps in new
        // views and intents.
        if (this.notification == null) {
            this.notification = new Notification.Builder(activity)
                    .setSmallIcon(AppHelper.getInstance().getNotificationIcon())
                    .build();

        }

        this.notification.priority = Notification.PRIORITY_MAX;
        this.notification.contentView = notifyView;
        this.notification.bigContentView = notifyExpandedView;
        this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        this.notification.icon = AppHelper.getInstance().getNotificationIcon();

        // Tapping the notification opens mainActivity with appAction openPlayer, with that
        // activity's parent stack placed beneath it.
        Intent intent = new Intent(activity, mainActivity.class);
        intent.putExtra("appAction", "openPlayer");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
        stackBuilder.addParentStack(mainActivity.class);
        stackBuilder.addNextIntent(intent);
        this.notification.contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // The picture loads asynchronously, and the target only changes the views, so the image
        // reaches the screen on a later notify call, such as the one below or the polling task's
        // next tick.
        if (item.getSoundPic() != null) {
            Picasso.with(activity).load(item.getSoundPic()).placeholder(R.drawable.sorna_icon).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    notifyView.setImageViewBitmap(R.id.soundPic, bitmap);
                    notifyExpandedView.setImageViewBitmap(R.id.soundPic, bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    notifyView.setImageViewBitmap(R.id.soundPic, BitmapFactory.decodeResource(activity.getResources(), R.drawable.sorna_icon));

                    notifyExpandedView.setImageViewBitmap(R.id.soundPic, BitmapFactory.decodeResource(activity.getResources(), R.drawable.sorna_icon));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }

        this.notification.flags |= Notification.FLAG_AUTO_CANCEL;


        notificationManager = (NotificationManager) application.audioService.getSystemService(NOTIFICATION_SERVICE);

        // Posting under notifyId replaces any earlier player notification instead of adding
        // another.
        notificationManager.notify(notifyId, notification);
    }


    /**
     * Low memory ends playback entirely, releasing the player and removing the notification.
     */
    @Override
    public void onLowMemory() {
        //Stop audio when system is low memory
        this.stopAudio();
        super.onLowMemory();
    }

    /**
     * Swiping the app's task away also ends playback and removes the notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //Stop Audio When App Swiped
        this.stopAudio();
    }

    /**
     * Clients cast the IBinder from onBind to this class and call getService to get the running
     * instance.
     */
    public class LocalBinder extends Binder {
        public audioManager getService() {
            return audioManager.this;
        }
    }
}

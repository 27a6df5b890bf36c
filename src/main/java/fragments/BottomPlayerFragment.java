/*
 * Shows a compact player bar for the shared audio service and keeps it in step with that service
 * through local broadcasts. When the view is built it takes the service from the application only
 * if the service is bound, then fills in thumbnail, title and total time from the current playlist
 * entry. While the fragment is started, five receivers update the artwork, play/pause icon,
 * loading spinner, buffer level, position and elapsed time. Touching the seek bar moves playback.
 * The play button either toggles the running player or starts the playlist from its first entry.
 */
package fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import customs.ToastHelper;

import ir.farahang.sorna.R;

import java.io.IOException;

import main.PlayerDialog;
import main.application;

import models.SoundItem;

import services.audioManager;

public class BottomPlayerFragment extends Fragment implements View.OnTouchListener {
    /**
     * Root of the inflated layout; every receiver looks its widgets up from here.
     */
    View playerView;
    /**
     * Stays null when the service was not bound at view creation, and the button and seek handlers
     * then do nothing.
     */
    audioManager audioController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        playerView = inflater.inflate(R.layout.bottom_player, container, false);

        ((SeekBar) playerView.findViewById(R.id.seekBarMain)).setOnTouchListener(this);

        // The service reference is read once per view creation, so a binding that completes later
        // is not picked up here.
        if (application.isServiceBound) {
            audioController = application.audioService;
        }

        playerView.findViewById(R.id.btnBottomPP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a live media player this toggles play and pause; with no player but a
                // loaded playlist it starts again from index 0, and init's IOException is reported
                // in a toast.
                if (audioController != null) {
                    if (audioController.mediaPlayer != null) {
                        audioController.playPause();
                    } else {
                        if (audioController.playlist != null) {
                            audioController.currentIndex = 0;
                            try {
                                audioController.init(getActivity());
                            } catch (IOException e) {
                                e.printStackTrace();
                                new ToastHelper().showToast(getActivity(), getString(R.string.Error1), getString(R.string.iconInfo));
                            }
                        }
                    }
                }
            }
        });

        // Short-circuit order matters: audioController is set only when the service is bound, so
        // the mediaPlayer check is reached only after that test passes. The entry shown is
        // playlist[currentIndex], not currentSound itself.
        if (application.isServiceBound && (PlayerDialog.getInstance().currentSound != null || audioController.mediaPlayer != null)) {
            final SoundItem sound = audioController.playlist.get(audioController.currentIndex);
            // The picture is first tried from Picasso's offline cache only. On a miss, onError
            // fetches it over the network at 250x250, with the app icon as placeholder and as
            // error image.
            Picasso.with(getActivity()).load(sound.getSoundPic()).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.sorna_icon).into((ImageView) playerView.findViewById(R.id.bottomThumbnail), new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Picasso.with(getActivity()).load(sound.getSoundPic()).placeholder(R.drawable.sorna_icon).error(R.drawable.sorna_icon).resize(250, 250).into((ImageView) playerView.findViewById(R.id.bottomThumbnail), new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            });
            ((TextView) playerView.findViewById(R.id.tvBottomTitle)).setText(sound.getSoundTitle());
            ((TextView) playerView.findViewById(R.id.tvTotalTime)).setText(sound.getSoundTime());
        }
        return playerView;
    }

    /**
     * Handles "audioInfo" broadcasts: the artwork URL, title and total time come from the extras
     * "audioPic", "audioTitle" and "audioTotalTime".
     */
    private BroadcastReceiver audioInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Same two-step load as in onCreateView: cache only first, then network at 250x250 on
            // failure.
            Picasso.with(getActivity()).load(intent.getStringExtra("audioPic")).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.sorna_icon).into((ImageView) playerView.findViewById(R.id.bottomThumbnail), new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    Picasso.with(getActivity()).load(intent.getStringExtra("audioPic")).placeholder(R.drawable.sorna_icon).error(R.drawable.sorna_icon).resize(250, 250).into((ImageView) playerView.findViewById(R.id.bottomThumbnail), new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            });
            ((TextView) playerView.findViewById(R.id.tvBottomTitle)).setText(intent.getStringExtra("audioTitle"));
            ((TextView) playerView.findViewById(R.id.tvTotalTime)).setText(intent.getStringExtra("audioTotalTime"));
        }
    };
    /**
     * Handles "playerState": the "isPaying" extra chooses the pause or play glyph, and a missing
     * extra counts as paused.
     */
    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = intent.getBooleanExtra("isPaying", false);
            if (isPlaying) {
                ((TextView) playerView.findViewById(R.id.btnBottomPP)).setText(R.string.iconPause);
            } else {
                ((TextView) playerView.findViewById(R.id.btnBottomPP)).setText(R.string.iconPlay);
            }
            // Any state change also hides the loading spinner that loadingReceiver may have shown.
            playerView.findViewById(R.id.imgLoading).setVisibility(View.GONE);
            Glide.with(getActivity()).load("").into((ImageView) playerView.findViewById(R.id.imgLoading));
        }
    };
    /**
     * Handles "bufferedPercent". A value of 0, which is also what a missing extra gives, leaves
     * the secondary progress unchanged.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bufferPercent = intent.getIntExtra("bufferPercent", 0);
            if (bufferPercent > 0) {
                ((SeekBar) playerView.findViewById(R.id.seekBarMain)).setSecondaryProgress(bufferPercent);
            }
        }
    };
    /**
     * Handles "currentPlayerPos(seekBar and time)": "currentPos" drives the seek bar and
     * "currentTime" is shown as text.
     */
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((SeekBar) playerView.findViewById(R.id.seekBarMain)).setProgress(intent.getIntExtra("currentPos", 0));
            ((TextView) playerView.findViewById(R.id.tvCurrentTime)).setText(intent.getStringExtra("currentTime"));
        }
    };
    /**
     * Handles "BottomPlayer". It only shows and animates the spinner; hiding it is left to
     * playerStateReceiver.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("showLoading", false)) {
                playerView.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(R.drawable.sorna_loading).into(new GlideDrawableImageViewTarget(playerView.findViewById(R.id.imgLoading)));
            }
        }
    };

    /**
     * Runs for every touch event on the seek bar, and it runs before the SeekBar handles that
     * event, so the progress read here is the value from before the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (audioController != null) {
            SeekBar seekBar = (SeekBar) v;
            if (audioController.mediaPlayer != null) {
                // seek bar progress is a percentage of the track duration
                int seekTo = (audioController.mediaPlayer.getDuration() / 100) * seekBar.getProgress();
                audioController.mediaPlayer.seekTo(seekTo);
            }
        }
        // Returning false leaves the event unconsumed, so the SeekBar still moves its own thumb.
        return false;
    }

    /**
     * Registration is tied to the started state, so updates sent while the fragment is stopped are
     * missed. The view is refreshed only by the next broadcast.
     */
    @Override
    public void onStart() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(audioInfoReceiver, new IntentFilter("audioInfo"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerStateReceiver, new IntentFilter("playerState"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bufferReceiver, new IntentFilter("bufferedPercent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadingReceiver, new IntentFilter("BottomPlayer"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(positionReceiver, new IntentFilter("currentPlayerPos(seekBar and time)"));
        super.onStart();
    }

    /**
     * Unregisters the same five receivers that onStart registered.
     */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(positionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(audioInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playerStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bufferReceiver);
        super.onStop();
    }
}

/*
 * Shows a modal player for one item of the audio service's playlist and keeps its views in step
 * with that service. makeDialog builds the dialog and registers three local broadcast receivers
 * that update the play/pause icon, the buffered level and the elapsed time. It then calls
 * setupPlayer when the service is bound. setupPlayer binds the chosen SoundItem to the views,
 * restarts playback only when needed, and wires the next, previous, like, share, download and
 * description buttons. A single shared instance keeps activity, dialog, position and source
 * between calls, so the seek bar callbacks and handleActions rely on makeDialog having run first.
 */
package main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import models.SoundItem;
import customs.ToastHelper;
import customs.fontIconTV;
import services.ShareDialogHelper;

import ir.farahang.sorna.R;

import java.io.IOException;

import services.lvs;
import services.DownloadHelper;
import services.audioManager;

/**
 * Acts as both touch listener and change listener of the progress bar, so touching the bar seeks
 * and reaching the end advances to the next item.
 */
public class PlayerDialog implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Created on the first getInstance call and reused afterwards, so the fields below carry over
     * from one dialog to the next.
     */
    private static PlayerDialog instance = null;
    private Activity activity;
    private Dialog dialog;
    private fontIconTV playPauseIcon;
    private SeekBar progressBar;
    /**
     * Index into player.playlist of the item on screen; onProgressChanged and handleActions step
     * from it to a neighbour.
     */
    private int position;
    /**
     * Caller tag given to makeDialog; it decides whether the dialog is shown and is passed on to
     * lvs.initData and ShareDialogHelper.
     */
    private String source;
    /**
     * Sound id of the item set up last, 0 before the first setupPlayer; setupPlayer compares it
     * with the new item to decide whether playback must restart.
     */
    private int lastSoundId = 0;
    private audioManager player;
    /**
     * CSS values for the description page; the defaults apply to normal screens, and a value set
     * by showDescriptionDialog for another screen size stays for later calls.
     */
    private String fontSize = "15px";
    private String lineHeight = "25px";
    public SoundItem currentSound;


    /**
     * Handles "playerState": when "isPaying" is true it shows the pause icon and removes the
     * loading animation, otherwise it shows the play icon.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("isPaying", false)) {
                playPauseIcon.setText(R.string.iconPause);
                // Any exception while touching the loading image is swallowed, so the icon update
                // above still takes effect.
                try {
                    dialog.findViewById(R.id.imgLoading).setVisibility(View.GONE);
                    // Loading an empty model into the same ImageView replaces the animated loading
                    // request that setupPlayer started on it.
                    Glide.with(activity).load("")
                            .into(((ImageView) dialog.findViewById(R.id.imgLoading)));
                } catch (Exception e) {

                }

            } else {
                playPauseIcon.setText(R.string.iconPlay);
            }
            // The "state" extra may be absent, so it is checked for null before equals is called
            // on it.
            if (intent.getStringExtra("state")!=null)
                if (intent.getStringExtra("state").equals("stopped")) {
                    Glide.with(activity).load("")
                            .into(((ImageView) dialog.findViewById(R.id.imgLoading)));
                }
        }
    };
    /**
     * Handles "bufferedPercent"; only positive values are applied, so a missing extra (read as 0)
     * leaves the earlier buffered level on the bar.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("bufferPercent", 0);
            if (progress>0)
            progressBar.setSecondaryProgress(progress);
        }
    };
    /**
     * Handles the position broadcast: "currentPos" goes straight into the bar's progress and
     * "currentTime" into the elapsed-time text. A progress of 100 set here triggers
     * onProgressChanged, which moves to the next item.
     */
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pos=intent.getIntExtra("currentPos", 0);
            progressBar.setProgress(pos);
            ((TextView) dialog.findViewById(R.id.tvCurrentTime)).setText(intent.getStringExtra("currentTime"));
        }
    };

    /**
     * Returns the shared instance, creating it once.
     */
    public static PlayerDialog getInstance() {
        if (instance == null) {
            instance = new PlayerDialog();
        }
        return instance;
    }

    /**
     * Builds a new Dialog on every call for the playlist item at index; source selects how it is
     * shown.
     */
    public void makeDialog(final Activity activity, final int index, final String source) {
        this.activity = activity;
        this.source = source;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.player);
        AppHelper.getInstance().resizeDialog(dialog);
        // The service reference is read again on each call; setupPlayer, the seek bar callbacks
        // and the play button all act through it.
        player = application.audioService;
        // These receivers are registered on every makeDialog call and unregistered when this dialog
        // is dismissed; one left from an earlier call whose dialog was never shown goes first.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(stateReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(bufferReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(positionReceiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(stateReceiver, new IntentFilter("playerState"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(bufferReceiver, new IntentFilter("bufferedPercent"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(positionReceiver, new IntentFilter("currentPlayerPos(seekBar and time)"));
        // Unregistering on dismiss keeps later broadcasts from reaching the views of a closed
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(stateReceiver);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(bufferReceiver);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(positionReceiver);
            }
        });
        // "openPlayer" shows the dialog before filling it. Other sources first colour the status
        // bar, and three listed sources prepare playback without ever showing the dialog.
        if (source.equals("openPlayer")) {
            dialog.show();
            // When the service is not bound, nothing is set up and the dialog shows an empty
            // layout.
            if (application.isServiceBound)
                setupPlayer(activity, index, source);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.EventBg));
            if (application.isServiceBound)
                setupPlayer(activity, index, source);
            if (!source.equals("mainEvent") && !source.equals("Sheypor") && !source.equals("bookParts"))
                dialog.show();
        }
    }


    /**
     * Fills the dialog for the item at index and starts it if needed. Next, previous, the end of a
     * track and handleActions all call it again with index ± 1, and each call rewires every
     * listener, replacing those of the previous call.
     */
    private void setupPlayer(final Activity activity, final int index, final String source) {

        progressBar = dialog.findViewById(R.id.progressBar);
        progressBar.setSecondaryProgress(0);
        progressBar.setOnTouchListener(this);
        playPauseIcon = dialog.findViewById(R.id.iconDialogPlay);
        // Stored so that onProgressChanged and handleActions step from the item now shown.
        position = index;
        playPauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.playPause();
            }
        });
        // The last index hides next and the first hides previous. With a single item, index 0 also
        // equals size - 1, so the first branch is taken.
        if (index == (player.playlist.size() - 1)) {
            dialog.findViewById(R.id.iconDialogNext).setVisibility(View.GONE);
            dialog.findViewById(R.id.iconDialogPrevious).setVisibility(View.VISIBLE);
        } else if (index == 0) {
            dialog.findViewById(R.id.iconDialogPrevious).setVisibility(View.GONE);
            dialog.findViewById(R.id.iconDialogNext).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.iconDialogPrevious).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.iconDialogNext).setVisibility(View.VISIBLE);
        }
        // index must lie in 0..size-1, or List.get throws IndexOutOfBoundsException.
        this.currentSound = player.playlist.get(index);

        progressBar.setOnSeekBarChangeListener(this);
        // Playback restarts when a different sound is chosen or nothing is playing. Reopening the
        // sound that is already playing takes the else branch and only updates currentIndex. A
        // sound id that is not numeric makes parseInt throw NumberFormatException.
        if ((application.isServiceBound && lastSoundId != Integer.parseInt(currentSound.getSoundId())) || !application.audioService.isPlaying()) {
            // Set before init, as in the else branch, so the service's index matches the item on
            // screen.
            player.currentIndex = index;
            try {
                // The loading animation stays visible until stateReceiver hears that playback has
                // started.
                dialog.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);

                Glide.with(activity).load(R.drawable.sorna_loading)
                        .into(new GlideDrawableImageViewTarget(
                                dialog.findViewById(R.id.imgLoading)));
            } catch (Exception e) {

            }

            dialog.findViewById(R.id.iconDialogPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.playPause();
                }
            });
            // The previous MediaPlayer is stopped and released before init builds the next one. An
            // IOException from init is told to the user, as the bottom player does.
            try {
                if (player.mediaPlayer != null) {
                    player.mediaPlayer.stop();
                    player.mediaPlayer.release();
                }
                player.init(activity);
            } catch (IOException e) {
                new ToastHelper().showToast(activity, activity.getString(R.string.Error1), activity.getString(R.string.iconInfo));
            }
        } else {
            player.currentIndex = index;
        }
        // Recorded so that opening the same sound again while it plays does not restart it.
        this.lastSoundId = Integer.valueOf(currentSound.getSoundId());
        // Announces picture, title and total time of the new item to any receiver of "audioInfo"
        // in the app.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("audioInfo")
                .putExtra("audioPic", currentSound.getSoundPic())
                .putExtra("audioTitle", currentSound.getSoundTitle())
                .putExtra("audioTotalTime", currentSound.getSoundTime()));
        // Runs on every setupPlayer call, including next and previous: the view-count TextView and
        // the "visit" action go to lvs.initData, then lvs is started as a service. The like button
        // uses the same pair with "like".
        lvs.initData(new fontIconTV(activity), dialog.findViewById(R.id.tvView), currentSound.getSoundId(), "visit", currentSound, source);
        Intent actionService = new Intent(activity, lvs.class);
        activity.startService(actionService);
        // These listeners capture this call's index, so each press steps from the item shown; the
        // bounds checks stop at either end of the playlist.
        dialog.findViewById(R.id.iconDialogNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (index < player.playlist.size() - 1) {
                    setupPlayer(activity, index + 1, source);
                }
            }
        });
        dialog.findViewById(R.id.iconDialogPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (index > 0) {
                    setupPlayer(activity, index - 1, source);
                }
            }
        });
        final fontIconTV likeButton = dialog.findViewById(R.id.fiLike);
        TextView tvTotalTime = dialog.findViewById(R.id.tvTotalTime);
        final TextView tvShare = dialog.findViewById(R.id.tvShare);

        tvTotalTime.setText(currentSound.getSoundTime());
        ((TextView) dialog.findViewById(R.id.tvName)).setText(currentSound.getSoundTitle());
        ((TextView) dialog.findViewById(R.id.tvShare)).setText(String.valueOf(currentSound.getSoundShares()));
        ((TextView) dialog.findViewById(R.id.tvLike)).setText(String.valueOf(currentSound.getSoundLike()));
        ((TextView) dialog.findViewById(R.id.tvView)).setText(String.valueOf(currentSound.getSoundVisits()));
        // Items for which isCR is true get neither the download nor the share control.
        if (currentSound.isCR()) {
            dialog.findViewById(R.id.mpDownload).setVisibility(View.GONE);
            dialog.findViewById(R.id.llShare).setVisibility(View.GONE);
        } else {
            dialog.findViewById(R.id.mpDownload).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.llShare).setVisibility(View.VISIBLE);
        }
        // The liked flag is kept in SettingsStore under the sound id plus "Liked"; for example, id
        // 42 uses the key "42Liked".
        if (new SettingsStore(activity).getBoolean(currentSound.getSoundId() + "Liked")) {
            likeButton.setTextColor(ContextCompat.getColor(activity, R.color.Like));
        } else {
            likeButton.setTextColor(ContextCompat.getColor(activity, R.color.mainButtsBg));
        }
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A like request starts only when the flag is not yet set; this listener does not
                // write the flag itself.
                if (!new SettingsStore(activity).getBoolean(currentSound.getSoundId() + "Liked")) {
                    lvs.initData(likeButton, dialog.findViewById(R.id.tvLike), currentSound.getSoundId(), "like", currentSound, source);
                    Intent actionService = new Intent(activity, lvs.class);
                    activity.startService(actionService);
                }
            }
        });
        dialog.findViewById(R.id.llShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareDialogHelper().showDialog(activity, currentSound, tvShare, source);
            }
        });

        loadBackgroundImages();
        // Assumes getSoundDescription is not null; the text is shown as HTML in a one-line
        // TextView.
        if (!currentSound.getSoundDescription().isEmpty()) {
            String description = currentSound.getSoundDescription();
            if (String.valueOf(currentSound.getSoundDescription().charAt(0)).equals("\n")) {
                description = currentSound.getSoundDescription().substring(0, currentSound.getSoundDescription().indexOf("\n"));
            }
            ((TextView) dialog.findViewById(R.id.tvDescription)).setText(AppHelper.fromHtml(description));
            // Selecting the view lets it scroll if its layout uses marquee ellipsizing.
            dialog.findViewById(R.id.tvDescription).setSelected(true);
        } else
            ((TextView) dialog.findViewById(R.id.tvDescription)).setText("");
        // Downloading needs WRITE_EXTERNAL_STORAGE. Without it an alert asks for it with request
        // code 111, and the answer reaches the activity's onRequestPermissionsResult. This click
        // then starts no download, so the user has to press again once the permission is granted.
        dialog.findViewById(R.id.mpDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permissionCheck = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
                if (!granted)
                    new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setTitle("مجوز دسترسی به فایل ها")
                            .setMessage("برای دانلود فایل ، نیاز به مجوز می‌باشد ، لطفا مجوز مربوطه را تایید نمایید.")
                            .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                                }
                            })
                            .create().show();
                else {
                    new DownloadHelper(activity, currentSound);
                }
            }
        });
        // The info icon appears only for a non-null, non-empty description and opens the full text
        // in its own dialog.
        if (currentSound.getSoundDescription() != null && !currentSound.getSoundDescription().isEmpty()) {
            ((fontIconTV) dialog.findViewById(R.id.fiReadText)).setText(activity.getResources().getString(R.string.iconInfo));
            dialog.findViewById(R.id.fiReadText).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.fiReadText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDescriptionDialog(currentSound.getSoundDescription(), currentSound.getSoundTitle(), activity);
                }
            });
        } else
            dialog.findViewById(R.id.fiReadText).setVisibility(View.GONE);
    }

    /**
     * Opens a second, full-screen dialog that renders the description as HTML in a WebView. The
     * font size follows the screen size, and links open outside the app.
     */
    private void showDescriptionDialog(String description, String title, final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.read_text_dialog);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.tvTextTitle)).setText(String.format("%s %s", activity.getString(R.string.details), title));
        dialog.findViewById(R.id.fiDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Small screens use 10px/17px, large 25px/37px and xlarge 27px/39px. Normal screens and
        // any other size keep whatever the fields already hold.
        switch (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                fontSize = "10px";
                lineHeight = "17px";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                fontSize = "25px";
                lineHeight = "37px";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                fontSize = "27px";
                lineHeight = "39px";
                break;

        }
        // "\r\n" is replaced first so that each Windows line break becomes a single <br/>:
        // "a\r\nb" gives "a<br/>b" rather than two breaks. The CSS sets right-to-left justified
        // text and keeps images within the page width.
        String htmlString = "<html>\n" +
                "<head>\n" +
                "</head>\n" +
                "<body>\n" +
                description.replace("\r\n", "<br/>")
                        .replace("\n", "<br/>")
                        .replace("\r", "<br/>") +
                "<style type=\"text/css\">\n" +
                "body {\n" +
                "    font-size: " + fontSize + ";\n" +
                "    text-align: justify;\n" +
                "    line-height: " + lineHeight + ";\n" +
                "     direction:rtl;\n" +
                "}\n" +
                "img{max-width:100% !important; height:auto !important }" +
                "</style>\n" +
                "</body>\n" +
                "</html>";
        WebView wbDescription = dialog.findViewById(R.id.wbDescription);
        wbDescription.setBackgroundColor(ContextCompat.getColor(activity, R.color.contactUsMiddle));
        // No base URL is given, so the page has no origin of its own.
        wbDescription.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        // The close bar stays hidden until onPageFinished shows it again.
        dialog.findViewById(R.id.llCloseDialog).setVisibility(View.GONE);

        wbDescription.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialog.findViewById(R.id.llCloseDialog).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean value = false;
                if (url != null) {
                    String newurl = url;
                    if (!newurl.startsWith("http://") && !newurl.startsWith("https://") && !newurl.startsWith("mailto:") && !newurl.startsWith("tel:")) newurl = "http://" + newurl;
                    view.getContext()
                            .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newurl)));
                    value = true;
                }

                return value;
            }
        });


        // After show, the window is resized to the display's full pixel width and height.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = displayMetrics.heightPixels;
        dialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Loads the same picture into the cover and the background views. Each first tries Picasso's
     * cache only (OFFLINE) and falls back to a network load on error; an error on that second load
     * is ignored.
     */
    private void loadBackgroundImages() {
        Picasso.with(activity).load(currentSound.getSoundPic()).networkPolicy(NetworkPolicy.OFFLINE)
                .into(((ImageView) dialog.findViewById(R.id.musicImage)), new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        Picasso.with(activity).load(currentSound.getSoundPic())
                                .into(((ImageView) dialog.findViewById(R.id.musicImage)), new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }
                });
        Picasso.with(activity).load(currentSound.getSoundPic()).networkPolicy(NetworkPolicy.OFFLINE)
                .into(((ImageView) dialog.findViewById(R.id.imgBackPlayer)), new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        Picasso.with(activity).load(currentSound.getSoundPic())
                                .into(((ImageView) dialog.findViewById(R.id.imgBackPlayer)), new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }
                });
    }


    /**
     * Seeks on every touch event by treating progress as a percentage: a 245000 ms track at
     * progress 40 gives (245000 / 100) * 40 = 98000 ms. Integer division drops less than 100 ms
     * per step.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (player != null && application.isServiceBound) {
            SeekBar sb = (SeekBar) view;
            if (player.mediaPlayer != null) {
                int playPositionInMilliseconds = (player.mediaPlayer.getDuration() / 100) * sb.getProgress();
                player.mediaPlayer.seekTo(playPositionInMilliseconds);
            }
        }
        // Returning false lets the SeekBar handle the touch and move its thumb as usual.
        return false;
    }

    /**
     * A progress of exactly 100, whether from positionReceiver or from the user, counts as the end
     * of the track. The bar is reset and the next item is set up if there is one. The reset to 0
     * fires this method again, which then does nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (player != null && application.isServiceBound) {
            if (progress == 100) {
                playPauseIcon.setText(R.string.iconPlay);
                seekBar.setProgress(0);
                if (position < player.playlist.size() - 1)
                    setupPlayer(activity, position + 1, source);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Steps through the playlist when given the action strings nextAudio or previousAudio, the
     * same as the dialog's buttons. Next also requires that a dialog was built.
     */
    public void handleActions(Context context, String action) {
        if (player != null && application.isServiceBound) {
            if (action.equals(context.getString(R.string.nextAudio))) {
                if (position < player.playlist.size() - 1) {
                    if (dialog != null) {
                        setupPlayer(activity, position + 1, source);
                    }
                }
            } else if (action.equals(context.getString(R.string.previousAudio))) {
                if (position > 0) {
                    setupPlayer(activity, position - 1, source);
                }
            }
        }

    }
}

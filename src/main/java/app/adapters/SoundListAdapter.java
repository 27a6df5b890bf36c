/*
 * Shows a list of SoundItem rows in a RecyclerView, where a page-type string given at construction
 * picks the row layout, the fields bound and the click handling. Null list entries become a
 * loading row with an animated image, and every other entry becomes a SoundViewHolder.
 * onCreateViewHolder inflates the layout and attaches listeners that look up the item by the
 * holder's adapter position when clicked, so recycled rows act on their current item.
 * onBindViewHolder fills only the views that the SoundViewHolder constructor looked up for the
 * same page type. For pages other than BaloneKhial, a row tap sets the bound audio service's
 * playlist to this list, closes the drawer by local broadcast, opens PlayerDialog and stores flags
 * and the tapped position in SettingsStore.
 */
package app.adapters;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import customs.fontIconTV;

import ir.farahang.sorna.R;

import java.util.List;

import main.PlayerDialog;
import main.SettingsStore;
import main.AppHelper;
import main.application;

import services.DownloadHelper;
import services.ShareDialogHelper;
import services.lvs;

import models.SoundItem;

public class SoundListAdapter extends RecyclerView.Adapter {
    private List<SoundItem> sounds;
    private Activity activity;
    /**
     * Last inflated row; every onCreateViewHolder call reassigns it, so listeners keep their own
     * final copy (root) instead of reading this field later.
     */
    private View currentView;
    private String pageType;
    /**
     * View type of real items; getItemViewType returns 0 for the loading row.
     */
    private final int defaultType = 1;
    /**
     * Passed to lvs.initData and PlayerDialog.makeDialog; only the special-event case sets it (to
     * "event"), and nothing here resets it afterwards.
     */
    private String sourceType = "";

    /**
     * The list is stored as given, not copied, so later changes to it are what getItemCount and
     * the listeners see; pageType must be non-null because it is switched on and compared with
     * equals.
     */
    public SoundListAdapter(Activity activity, List<SoundItem> sounds, String pageType) {
        this.sounds = sounds;
        this.activity = activity;
        this.pageType = pageType;
    }

    // null entries stand for the loading row
    @Override
    public int getItemViewType(int position) {
        return (sounds.get(position) != null) ? defaultType : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Default inflation so currentView is set even for a page type the switch does not list,
        // such as "sokhanKetab", which keeps this layout.
        currentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adap_falgoosh, parent, false);

        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == defaultType) {
            switch (pageType) {
                case "Falgosh":
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adap_falgoosh, parent, false);
                    break;
                case "MyMusic":
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adap_my_music, parent, false);
                    break;
                case "special-event":
                    sourceType = "event";
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adap_special_event, parent, false);
                    break;
                case "yourVoice":
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adap_your_voice, parent, false);
                    // bookParts rows get no row-level like or share listeners; on a tap, their
                    // like, share and download buttons are bound on the activity's own views
                    // instead.
                    break;case "bookParts":
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adapt_bookparts, parent, false);
                    break;
                case "Sheypor":
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adap_sheypor, parent, false);
                    break;
                case "BaloneKhial":
                    currentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adap_balone_khial, parent, false);
                    break;
            }
            viewHolder = new SoundViewHolder(currentView);

            // Final copies let the anonymous listeners reach this holder and its root view;
            // getAdapterPosition is called at click time, not at creation.
            final RecyclerView.ViewHolder viewHolder1 = viewHolder;
            final View root = currentView;

            // Only the Sheypor and BaloneKhial layouts get row-level like and share buttons.
            if (pageType.equals("Sheypor") || pageType.equals("BaloneKhial")) {
                final fontIconTV likeIconView = currentView.findViewById(R.id.fiLike);
                root.findViewById(R.id.llLike).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the "<soundId>Liked" flag is true, a tap does nothing, so a sound
                        // already marked liked sends no second like.
                        if (!new SettingsStore(activity).getBoolean(sounds.get(viewHolder1.getAdapterPosition()).getSoundId() + "Liked")) {
                            lvs.initData(likeIconView,
                                    root.findViewById(R.id.tvLike),
                                    sounds.get(viewHolder1.getAdapterPosition()).getSoundId(),
                                    "like",
                                    sounds.get(viewHolder1.getAdapterPosition()), sourceType);
                            // The intent carries no extras; the views, sound id, action and item
                            // reach lvs only through the static initData call, which is why that
                            // call comes first.
                            Intent likeService = new Intent(activity, lvs.class);
                            activity.startService(likeService);
                        }
                    }

                });

                root.findViewById(R.id.llShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShareDialogHelper().showDialog(activity, sounds.get(viewHolder1.getAdapterPosition()), root.findViewById(R.id.tvShare), "");
                    }
                });
            }

            if (pageType.equals("BaloneKhial")) {
                root.findViewById(R.id.fiPlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlayerDialog.getInstance().handleActions(activity, activity.getString(R.string.playPauseAudio));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(sounds.get(viewHolder1.getAdapterPosition()).getSoundSrc()), "video/*");
                        activity.startActivity(intent);
                        // New views not attached to any layout are passed, so nothing initData
                        // does to its view arguments shows on screen.
                        lvs.initData(new fontIconTV(activity), new TextView(activity), sounds.get(viewHolder1.getAdapterPosition()).getSoundId(),
                                "visit", sounds.get(viewHolder1.getAdapterPosition()), sourceType);
                        Intent likeService = new Intent(activity, lvs.class);
                        activity.startService(likeService);
                        // audioService is only touched while isServiceBound is true.
                        if (application.isServiceBound) {
                            application.audioService.mediaPlayer.pause();
                        }
                    }

                });
            }
        } else {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sorna_loading, parent, false);
            // Glide loads the loading drawable into the row's ImageView.
            Glide.with(activity)
                    .load(R.drawable.sorna_loading)
                    .into((ImageView) currentView.findViewById(R.id.loading));
            viewHolder = new LoadingViewHolder(currentView);
        }

        final RecyclerView.ViewHolder viewHolder1 = viewHolder;
        // Every row gets this listener, loading rows too; the null check below makes a tap on a
        // loading row do nothing.
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sounds.get(viewHolder1.getAdapterPosition()) != null) {
                    final SoundItem currentItem = sounds.get(viewHolder1.getAdapterPosition());
                    // set before the drawer-closing broadcast, which sendBroadcastSync below may
                    // deliver at once: a closing event drawer stops the player unless it is set
                    new SettingsStore(activity).setBoolean("pauseEvent", true);
                    // A tap on a BaloneKhial row body only sets pauseEvent; playback for those
                    // rows starts from the play icon.
                    if (!pageType.equals("BaloneKhial")) {
                        // For bookParts the activity's own counters and buttons show the tapped
                        // part, so they are refilled and rebound on every tap, with each listener
                        // capturing currentItem rather than a position.
                        if(pageType.equals("bookParts")){
                            ((TextView)activity.findViewById(R.id.tvView)).setText(String.valueOf(currentItem.getSoundVisits()));
                            ((TextView)activity.findViewById(R.id.tvLike)).setText(String.valueOf(currentItem.getSoundLike()));
                            ((TextView)activity.findViewById(R.id.tvShare)).setText(String.valueOf(currentItem.getSoundShares()));
                            final fontIconTV likeIcon = activity.findViewById(R.id.fiLike);
                            // Like icon colour mirrors the stored "<soundId>Liked" flag for this
                            // item.
                            if(new SettingsStore(activity).getBoolean(currentItem.getSoundId() + "Liked"))
                                likeIcon.setTextColor(ContextCompat.getColor(activity, R.color.Like));
                            else
                                likeIcon.setTextColor(ContextCompat.getColor(activity, R.color.mainButtsBgSelected));
                            activity.findViewById(R.id.llLike).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!new SettingsStore(activity).getBoolean(currentItem.getSoundId() + "Liked")) {
                                        lvs.initData(likeIcon,
                                                activity.findViewById(R.id.tvLike),
                                                currentItem.getSoundId(),
                                                "like",
                                                currentItem, sourceType);
                                        Intent likeService = new Intent(activity, lvs.class);
                                        activity.startService(likeService);
                                    }
                                }
                            });
                            activity.findViewById(R.id.llShare).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new ShareDialogHelper().showDialog(activity, currentItem, activity.findViewById(R.id.tvShare), "");
                                }
                            });
                            activity.findViewById(R.id.fiDownload).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without WRITE_EXTERNAL_STORAGE a cancelable dialog explains
                                    // the need, and confirming it requests the permission with
                                    // request code 112; the download itself does not start on this
                                    // tap.
                                    boolean haveWriteStoragePermission = ContextCompat.checkSelfPermission(activity,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                    if (!haveWriteStoragePermission) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setCancelable(true)
                                                .setTitle("مجوز دسترسی به فایل ها")
                                                .setMessage("\u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0641\u0627\u06cc\u0644 \u060c \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0645\u062c\u0648\u0632 \u0645\u06cc\u200c\u0628\u0627\u0634\u062f \u060c \u0644\u0637\u0641\u0627 \u0645\u062c\u0648\u0632 \u0645\u0631\u0628\u0648\u0637\u0647 \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                                .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ActivityCompat.requestPermissions(activity,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                112);
                                                    }
                                                });
                                        builder.create().show();
                                    } else {
                                        // DownloadHelper is built for its side effect; the
                                        // instance is not kept.
                                        new DownloadHelper(activity, currentItem);
                                    }
                                }
                            });
                        }
                        // The service's playlist is set to this same list object, so the adapter
                        // positions used below index into it directly.
                        if (application.isServiceBound)
                            application.audioService.playlist = sounds;

                        // sendBroadcast posts the "CloseDrawer" action to MainClassActions
                        // receivers asynchronously, through the activity held by AppHelper rather
                        // than this adapter's activity.
                        LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity())
                                .sendBroadcast(new Intent("MainClassActions").putExtra("action", "CloseDrawer"));

                        // Any exception from opening the dialog or recording the visit is ignored,
                        // so the settings writes after this try still run.
                        try {
                            switch (pageType) {
                                case "Sheypor":
                                case "bookParts":
                                    if (application.isServiceBound) {
                                        // Sheypor and bookParts pass pageType to makeDialog; every
                                        // other page passes sourceType, which is "event" once a
                                        // special-event row has been created and empty before
                                        // that.
                                        PlayerDialog.getInstance().makeDialog(activity, viewHolder1.getAdapterPosition(), pageType);
                                    }

                                    // A short wait toast is shown while the bottom player is not
                                    // yet visible.
                                    if (activity.findViewById(R.id.frBottomPlayer).getVisibility() != View.VISIBLE) {
                                        Toast.makeText(activity, "لطفا چند لحظه صبر نمایید", Toast.LENGTH_SHORT).show();
                                    }
                                    // The visit counter in the tapped row's own tvView is handed
                                    // to lvs with an empty source type, then the lvs service is
                                    // started.
                                    lvs.initData(new fontIconTV(activity), view.findViewById(R.id.tvView),
                                            sounds.get(viewHolder1.getAdapterPosition()).getSoundId(), "visit", sounds.get(viewHolder1.getAdapterPosition()), "");
                                    Intent likeService = new Intent(activity, lvs.class);
                                    activity.startService(likeService);
                                    // sendBroadcastSync delivers showLoading to BottomPlayer
                                    // receivers before it returns.
                                    LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity())
                                            .sendBroadcastSync(new Intent("BottomPlayer").putExtra("showLoading", true));
                                    break;
                                default:
                                    if (application.isServiceBound) {
                                        PlayerDialog.getInstance().makeDialog(activity, viewHolder1.getAdapterPosition(), sourceType);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                        }
                        // These two values are only written for non-BaloneKhial items. pauseEvent
                        // above is set for every non-null item.
                        new SettingsStore(activity).setBoolean("newMain", true);
                        // Same position given to makeDialog; for example, tapping the third row
                        // stores 2.
                        new SettingsStore(activity).setInt("currentSongPosition", viewHolder1.getAdapterPosition());
                    }
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows need no binding. Each block below uses only views that the SoundViewHolder
        // constructor looked up for the same page types; views not looked up stay null.
        if (holder instanceof SoundViewHolder) {
            SoundItem sound = sounds.get(position);
            ((SoundViewHolder) holder).sound = sound;
            ((SoundViewHolder) holder).titleView.setText(sound.getSoundTitle());
            // Descriptions are HTML and go through AppHelper.fromHtml for these page types.
            if (pageType.equals("sokhanKetab") || pageType.equals("yourVoice") || pageType.equals("BaloneKhial"))
                ((SoundViewHolder) holder).descriptionView
                        .setText(AppHelper.fromHtml(sound.getSoundDescription()));
            if (!(pageType.equals("MyMusic") || pageType.equals("bookParts"))) {
                ((SoundViewHolder) holder).likeView.setText(String.valueOf(sound.getSoundLike()));
                ((SoundViewHolder) holder).visitsView.setText(String.valueOf(sound.getSoundVisits()));
            }
            if (pageType.equals("Falgosh") || pageType.equals("yourVoice")) {
                ((SoundViewHolder) holder).sizeView.setText(sound.getSoundSize());
                ((SoundViewHolder) holder).timeView.setText(sound.getSoundTime());
                // Size and time arrive as strings, and the literal "null" hides the view; both
                // branches set visibility because recycled rows may have been hidden before.
                if (sound.getSoundSize().equals("null"))
                    ((SoundViewHolder) holder).sizeView.setVisibility(View.GONE);
                else
                    ((SoundViewHolder) holder).sizeView.setVisibility(View.VISIBLE);
                if (sound.getSoundTime().equals("null"))
                    ((SoundViewHolder) holder).timeView.setVisibility(View.GONE);
                else
                    ((SoundViewHolder) holder).timeView.setVisibility(View.VISIBLE);
            }
            if (pageType.equals("Sheypor") || pageType.equals("BaloneKhial")) {
                ((SoundViewHolder) holder).shareView.setText(String.valueOf(sound.getSoundShares()));
                // Liked colour is applied when the sound's "<soundId>Liked" flag is true.
                if (new SettingsStore(activity).getBoolean(sound.getSoundId() + "Liked"))
                    ((SoundViewHolder) holder).likeIcon.setTextColor(ContextCompat.getColor(activity, R.color.Like));

            }
            // BaloneKhial also has a time view, looked up separately in the holder.
            if (pageType.equals("BaloneKhial"))
                ((SoundViewHolder) holder).timeView.setText(sound.getSoundTime());

            if (pageType.equals("Sheypor") || pageType.equals("Falgosh") || pageType.equals("yourVoice")) {
                ((SoundViewHolder) holder).dateView.setText(String.format("%s%s", activity.getString(R.string.publishDate), sound.getSoundDate()));
                if (sound.getSoundDate().equals("null"))
                    ((SoundViewHolder) holder).dateView.setVisibility(View.GONE);
                else
                    ((SoundViewHolder) holder).dateView.setVisibility(View.VISIBLE);
            }

            if (pageType.equals("special-event")) {
                ((SoundViewHolder) holder).descriptionView
                        .setText(AppHelper.fromHtml(sound.getSoundDescription()));
                // An empty description, or one that is only a newline, hides the view.
                if (sound.getSoundDescription().equals("") || sound.getSoundDescription().equals("\n"))
                    ((SoundViewHolder) holder).descriptionView.setVisibility(View.GONE);
                else
                    ((SoundViewHolder) holder).descriptionView.setVisibility(View.VISIBLE);
            }
            if (!pageType.equals("bookParts")) {
                // Thumbnails load in two steps: first from Picasso's cache only
                // (NetworkPolicy.OFFLINE), then, in onError, from the network resized to 250x250
                // with the app icon as placeholder and error image. bookParts rows skip the image.
                Picasso.with(activity)
                        .load(sound.getSoundPic())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.drawable.sorna_icon)
                        .into(((SoundViewHolder) holder).thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Picasso.with(activity)
                                        .load(sound.getSoundPic())
                                        .placeholder(R.drawable.sorna_icon)
                                        .error(R.drawable.sorna_icon)
                                        .resize(250, 250)
                                        .into(((SoundViewHolder) holder).thumbnail, new Callback() {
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
        }
    }

    @Override
    public int getItemCount() {
        // Null loading entries count as items, so the loading row takes a position of its own.
        return sounds.size();
    }

    /**
     * Holder for null entries; it only keeps the progress bar from the loading layout.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressLoading);
        }
    }

    /**
     * Inner class rather than static, because the constructor reads the adapter's pageType to
     * decide which views exist in the inflated layout.
     */
    private class SoundViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView likeView;
        TextView visitsView;
        TextView dateView;
        TextView sizeView;
        TextView timeView;
        TextView shareView;
        public fontIconTV likeIcon;
        SoundItem sound;
        public View rootView;
        ImageView thumbnail;

        SoundViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tvName);
            descriptionView = view.findViewById(R.id.tvDescription);
            thumbnail = view.findViewById(R.id.imgThumbnail);
            rootView = view;
            // MyMusic layouts have no like or visit counters, so those fields stay null for that
            // page type.
            if (!pageType.equals("MyMusic")) {
                likeView = view.findViewById(R.id.tvLike);
                visitsView = view.findViewById(R.id.tvView);
            }
            if (pageType.equals("Falgosh") || pageType.equals("yourVoice")) {
                sizeView = view.findViewById(R.id.tvSize);
                timeView = view.findViewById(R.id.tvTime);
            }
            if (pageType.equals("Sheypor") || pageType.equals("BaloneKhial")) {
                shareView = view.findViewById(R.id.tvShare);
                likeIcon = view.findViewById(R.id.fiLike);
            }
            if (pageType.equals("BaloneKhial")) {
                timeView = view.findViewById(R.id.tvTime);
            }
            if (pageType.equals("Sheypor") || pageType.equals("Falgosh") || pageType.equals("yourVoice")) {
                dateView = view.findViewById(R.id.tvDate);
            }

        }
    }
}

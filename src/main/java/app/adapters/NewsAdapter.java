/*
 * A RecyclerView adapter for a list of News items, where a null entry becomes a loading row with
 * an image loaded by Glide and any other entry becomes a card with title, date and thumbnail.
 * Tapping a card calls showNewsDialog, which builds a full-width dialog. The dialog shows like and
 * visit counts, starts the lvs service for a visit, and offers a like icon. It renders the body as
 * right-to-left HTML in a WebView, with text sized by screen layout, and shows up to four pictures
 * in a slider. The dialog, fontSize and lineHeight fields are shared state that each dialog call
 * overwrites.
 */
package app.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import customs.fontIconTV;

import ir.farahang.sorna.R;

import java.util.HashMap;
import java.util.List;

import models.News;
import main.SettingsStore;
import services.lvs;

public class NewsAdapter extends RecyclerView.Adapter{
    private Activity activity;
    private List<News> items;
    /**
     * Marks real news rows; getItemViewType returns 0 for null entries, and onCreateViewHolder
     * turns any view type other than this one into the loading row.
     */
    private final int newsViewType = 1;
    private Dialog dialog;
    /**
     * These are the sizes for normal screens; showNewsDialog overwrites them for small, large and
     * xlarge layouts, and because they are fields the new values stay for later dialogs.
     */
    private String fontSize = "15px";
    private String lineHeight = "25px";

    public NewsAdapter(Activity activity, List<News> items) {
        this.items = items;
        this.activity = activity;
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView dateView;
        ImageView thumbnailView;
        News news;
        public View itemView;


        NewsViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            dateView = itemView.findViewById(R.id.tvDate);
            thumbnailView = itemView.findViewById(R.id.imgThumbnail);
            this.itemView = itemView;
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressLoading);
        }
    }


    /**
     * Null entries act as placeholders, so a list of two news items followed by null shows two
     * cards and then a loading row.
     */
    public int getItemViewType(int position){
        if (items.get(position) != null){
            return newsViewType;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == newsViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adap_news, parent, false);

            holder = new NewsViewHolder(view);
            final RecyclerView.ViewHolder viewHolder = holder;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not when the holder is created,
                    // so the tap maps to the item at the holder's current place in the list.
                    News news = items.get(viewHolder.getAdapterPosition());

                    showNewsDialog(news);
                }
            });

        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sorna_loading, parent, false);
            ImageView imgLoading = view.findViewById(R.id.loading);
            Glide.with(activity)
                    .load(R.drawable.sorna_loading_dark).into(imgLoading);
            holder = new LoadingViewHolder(view);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int i) {
        // Loading rows need no binding; only news rows are filled here.
        if (holder instanceof NewsViewHolder){
            final News news = items.get(i);
            ((NewsViewHolder)holder).news = news;

            ((NewsViewHolder)holder).titleView.setText(news.getNewsTitle().replace(activity.getString(R.string.removeFromNewsText), ""));

            ((NewsViewHolder)holder).dateView.setText(news.getNewsDate());
            // The first request reads only Picasso's offline cache, so a downloaded thumbnail
            // shows without network use; on a cache miss onError fetches it again, resized to 250
            // by 250, with the icon also used on failure.
            Picasso.with(activity).load(news.getNewsPic()).networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.sorna_icon)
                    .into(((NewsViewHolder) holder).thumbnailView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // not in the offline cache: load from the network
                            Picasso.with(activity).load(news.getNewsPic()).placeholder(R.drawable.sorna_icon)
                                    .error(R.drawable.sorna_icon).resize(250, 250)
                                    .into(((NewsViewHolder) holder).thumbnailView, new Callback() {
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

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Each call builds a new dialog and stores it in the field, replacing any earlier one.
     */
    private void showNewsDialog(final News news){
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.dialog_news);
        // The dialog is shown before its views are filled; after setContentView its views can be
        // found and set in any order.
        dialog.show();

        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(news.getNewsTitle().replace(activity.getString(R.string.removeFromNewsText), "") + "");

        ((TextView)dialog.findViewById(R.id.tvLike)).setText(news.getNewsLikes() + "");

        ((TextView)dialog.findViewById(R.id.tvView)).setText(news.getNewsVisits() + "");

        // The visit data goes to lvs through the static initDataNews first, with a new fontIconTV
        // that is not part of the dialog, and only then is the service started with an intent that
        // has no extras.
        lvs.initDataNews(new fontIconTV(activity), dialog.findViewById(R.id.tvView), news.getNewsId(), "visit", news, "news");
        Intent visitIntent = new Intent(activity, lvs.class);
        activity.startService(visitIntent);

        final fontIconTV likeIcon = dialog.findViewById(R.id.fiLike);
        // The key joins the news id and "newsLiked", so id 42 gives "42newsLiked"; when that flag
        // is true the icon is drawn in the Like color at once.
        if (new SettingsStore(activity).getBoolean(news.getNewsId() + "newsLiked")){
            likeIcon.setTextColor(ContextCompat.getColor(activity, R.color.Like));
        }
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked again at click time, so the like service is started only
                // while no liked flag is stored for this news id.
                if (! new SettingsStore(activity).getBoolean(news.getNewsId() + "newsLiked")){
                    lvs.initDataNews(likeIcon, dialog.findViewById(R.id.tvLike), news.getNewsId(), "like", news, "news");
                    Intent likeIntent = new Intent(activity, lvs.class);
                    activity.startService(likeIntent);
                }
            }
        });

        // A null body leaves the summary empty, so the WebView shows only the style block.
        String summary = "";
        if (news.getNewsBody() != null) {
            summary = news.getNewsBody().replace(activity.getString(R.string.removeFromNewsText), "");
        }
        // Masking keeps only the size bits of screenLayout, which the switch compares against the
        // four size constants.
        int screenSize = activity.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;

        // A large screen gives 25px text with 37px line height; a normal screen leaves the current
        // field values unchanged.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                fontSize = "25px";
                lineHeight = "37px";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                fontSize = "27px";
                lineHeight = "39px";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                fontSize = "10px";
                lineHeight = "17px";
                break;
            default:
                //Defaults already set
        }

        // The CSS justifies text right to left and scales images down to the view width with their
        // aspect ratio kept.
        String style = "" +
                "<style type=\"text/css\">" +
                "*," +
                "body {" +
                "    font-size: " + fontSize + ";" +
                "    text-align: justify;" +
                "    line-height: " + lineHeight + ";" +
                "     direction:rtl !important;" +
                "}" +
                "img{ max-width:100% !important; height:auto !important }" +
                "div{direction:rtl ;text-align:justify !important }" +
                "</style>";
        String newsHtml = "<html><head> </head> <body>" +summary + style+ " </body> </html>";

        WebView webView = dialog.findViewById(R.id.wbDescription);
        webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.contactUsMiddle));
        // With a null base URL the HTML is loaded as a string with no base for relative
        // references.
        webView.loadDataWithBaseURL(null, newsHtml, "text/html", "utf-8", null);

        // Without a main picture the whole header is hidden, so the extra pictures are not shown
        // either.
        if (news.getNewsPic().isEmpty()){
            dialog.findViewById(R.id.llHeaderImage).setVisibility(View.GONE);
        }else {
            SliderLayout sliderLayout = dialog.findViewById(R.id.slider);

            // Keys of one to four spaces keep the entries distinct while giving each slide a blank
            // description; HashMap does not keep insertion order, so slide order need not follow
            // pic, pic1, pic2, pic3.
            HashMap<String, String> pictures = new HashMap<>();
            pictures.put(" ", news.getNewsPic());
            // The extra pictures are skipped when they hold the literal text "null", not a Java
            // null.
            if (!news.getNewsPic1().equals("null")) {
                pictures.put("  ", news.getNewsPic1());
            }
            if (!news.getNewsPic2().equals("null")) {
                pictures.put("   ", news.getNewsPic2());
            }
            if (!news.getNewsPic3().equals("null")) {
                pictures.put("    ", news.getNewsPic3());
            }

            for (String name : pictures.keySet()) {
                TextSliderView textSliderView = new TextSliderView(activity);
                textSliderView
                        .description(name)
                        .image(pictures.get(name))
                        .setScaleType(BaseSliderView.ScaleType.Fit);


                // The bundle stores the same blank key under "extra".
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", name);


                // A failed addSlider is printed and skipped, so the loop still adds the remaining
                // pictures.
                try {
                    sliderLayout.addSlider(textSliderView);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            sliderLayout.clearAnimation();
            // Auto-cycling every 3500 ms is kept only for two or more pictures; a single picture
            // stops it.
            if (pictures.size() > 1) {
                sliderLayout.setDuration(3500);
            }else{
                sliderLayout.stopAutoCycle();
            }
            sliderLayout.setEnabled(false);
        }

        // change size of dialog
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The dialog width is set to the display width in pixels; copyFrom keeps the window's
        // other attributes unchanged.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = deviceWidth;
        dialog.getWindow().setAttributes(layoutParams);
    }

}

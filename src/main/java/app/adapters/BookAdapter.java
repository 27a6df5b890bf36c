/*
 * Shows a grid of books, each a list of strings, in a RecyclerView of square cards, with null
 * entries drawn as a loading row. Tapping a card fills a details panel in the host activity with
 * that book's title, counts, description and cover. It then rebuilds a second list of the book's
 * audio parts, fetched over HTTP with Volley. The first book card inflated loads position 0's
 * details once. Every details load replaces bookParts and partsAdapter, and a pending reply
 * compares the list it captured with the current one, so only the latest book's reply touches the
 * UI. The read-text button opens a full-screen dialog that renders the book's text as
 * right-to-left HTML in a WebView.
 */
package app.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import models.SoundItem;

import customs.fontIconTV;
import customs.ToastHelper;

import ir.farahang.sorna.R;

import java.util.ArrayList;
import java.util.List;

import main.application;
import main.SettingsStore;
import main.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Rows are read by index: 0 is the key for the like flag and the parts request, 1 the cover
     * image URL, 2 the title, 3 the description HTML, 4 the readable text, 5 views, 6 likes and 7
     * shares. A null row stands for a loading indicator.
     */
    private ArrayList<ArrayList<String>> books;
    /**
     * Replaced together with bookParts on each showBookDetails call and bound to the parts list in
     * the activity layout, not to the book grid.
     */
    private RecyclerView.Adapter partsAdapter;
    private List<SoundItem> bookParts;
    /**
     * Set by the first showBookDetails call, so creating later card holders does not reload the
     * first book's details.
     */
    private boolean detailsLoaded = false;
    /**
     * CSS values spliced into the dialog HTML. showReadTextDialog overwrites them by screen size
     * class, and a normal-size screen keeps whatever values the fields already hold.
     */
    private String textSize = "15px";
    private String textLineHeight = "25px";

    public BookAdapter(Activity activity, ArrayList<ArrayList<String>> books, RecyclerView recyclerView) {
        this.activity = activity;
        this.books = books;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 (loading row) for a null entry and 1 (book card) otherwise; onCreateViewHolder
        // branches on these values.
        return books.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adap_my_music, parent, false);
            CardView cardView = view.findViewById(R.id.cardViewMusic);
            // The card is made square, with both sides set to the cardViewHeight dimension and an
            // equal small margin on all four sides, replacing its XML layout params.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int) activity.getResources().getDimension(R.dimen.cardViewHeight),
                    (int) activity.getResources().getDimension(R.dimen.cardViewHeight));
            int small = (int) activity.getResources().getDimension(R.dimen.dp_3_6_9);
            lp.setMargins(small, small, small, small);
            cardView.setLayoutParams(lp);

            BookViewHolder bookViewHolder = new BookViewHolder(view);

            // The details panel becomes visible as soon as any book card exists, and the first
            // book fills it only while nothing has been loaded yet.
            activity.findViewById(R.id.llBookDetails).setVisibility(View.VISIBLE);
            if (!detailsLoaded)
                showBookDetails(0);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at click time, not captured at creation, because
                    // holders are recycled. A click therefore shows the book the card currently
                    // displays.
                    final int position = recyclerView.getChildLayoutPosition(view);
                    ((TextView) activity.findViewById(R.id.tvTitle)).setText(books.get(position).get(2));
                    ((TextView) activity.findViewById(R.id.tvView)).setText( books.get(position).get(5));
                    ((TextView) activity.findViewById(R.id.tvLike)).setText( books.get(position).get(6));
                    ((TextView) activity.findViewById(R.id.tvShare)).setText( books.get(position).get(7));
                    ((TextView) activity.findViewById(R.id.tvDescription)).setText(AppHelper.fromHtml(books.get(position).get(3)));

                    // The cover is first tried from Picasso's cache only. If that fails, onError
                    // fetches it from the network at 250x250, with the icon as the error image.
                    Picasso.with(activity).load(books.get(position).get(1))
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.drawable.sorna_icon)
                            .into(((ImageView) activity.findViewById(R.id.imgImage)),new Callback() {
                                @Override
                                public void onSuccess() {
                                }
                                @Override
                                public void onError() {
                                    Picasso.with(activity).load(books.get(position).get(1))
                                            .placeholder(R.drawable.sorna_icon)
                                            .error(R.drawable.sorna_icon)
                                            .resize(250,250)
                                            .into(((ImageView) activity.findViewById(R.id.imgImage)),new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                }
                                                @Override
                                                public void onError() {
                                                }
                                            });}
                            });

                    // Rebinds the read button, the like color and the parts list for the tapped
                    // book, and starts a new parts request.
                    showBookDetails(position);
                }
            });

            holder = bookViewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sorna_loading, parent, false);
            Glide.with(activity).load(R.drawable.sorna_loading_dark).into((ImageView) view.findViewById(R.id.loading));
            holder = new LoadingViewHolder(view);
        }

        return holder;
    }

    private void showBookDetails(final int position) {
        // The listener is replaced on every call, so the read button opens the text of the most
        // recently shown book.
        activity.findViewById(R.id.fiReadText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReadTextDialog(books.get(position).get(4), books.get(position).get(2));
            }
        });
        // A fresh list on every call. A request still pending for an earlier book holds the old
        // list, so its callbacks return early.
        bookParts = new ArrayList<>();

        partsAdapter = new SoundListAdapter(activity, bookParts, "bookParts");
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // This local variable shadows the field: it is the parts list in the activity layout, not
        // the book grid.
        RecyclerView recyclerView = activity.findViewById(R.id.rcBookParts);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(partsAdapter);
        recyclerView.setLayoutManager(layoutManager);
        partsAdapter.notifyDataSetChanged();

        detailsLoaded = true;

        // set like status
        SettingsStore sharedPrefs = new SettingsStore(activity);
        // The like flag is stored under the book key plus "Liked", so key "42" reads "42Liked".
        // True colors the icon with Like, otherwise with mainButtsBgSelected.
        if (sharedPrefs.getBoolean(books.get(position).get(0) + "Liked"))
            ((fontIconTV) activity.findViewById(R.id.fiLike)).setTextColor(ContextCompat
                    .getColor(activity, R.color.Like));
        else
            ((fontIconTV) activity.findViewById(R.id.fiLike)).setTextColor(ContextCompat
                    .getColor(activity, R.color.mainButtsBgSelected));

        // loading placeholder, removed when the parts arrive
        bookParts.add(null);

        // Called after the placeholder is added, because the reply handlers remove the last
        // element, which is that placeholder.
        loadBookParts(books.get(position).get(0));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof BookViewHolder) {
            // Only book holders are bound, since loading holders show a fixed animation and need
            // no data.
            final ArrayList<String> item = books.get(position);
            ((BookViewHolder) holder).titleView.setText(item.get(2));
            // Same cache-first, then network, cover loading as in the card click handler, this
            // time targeting the holder's thumbnail.
            Picasso.with(activity).load(item.get(1))
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.sorna_icon)
                    .into(((BookViewHolder) holder).thumbnailView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Picasso.with(activity).load(item.get(1))
                                    .placeholder(R.drawable.sorna_icon)
                                    .error(R.drawable.sorna_icon)
                                    .resize(250,250)
                                    .into(((BookViewHolder) holder).thumbnailView, new Callback() {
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
        // The count includes null loading rows.
        return books.size();
    }

    private class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView titleView;

        BookViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.imgThumbnail);
            titleView = view.findViewById(R.id.tvName);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressLoading);
        }
    }

    /**
     * Builds a title-less dialog with a transparent background, fills its title with the details
     * label plus the book title, and renders textContent in a WebView sized to the whole display.
     */
    private void showReadTextDialog(String textContent, String textTitle) {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.read_text_dialog);

        dialog.show();

        ((TextView) dialog.findViewById(R.id.tvTextTitle)).setText(String.format("%s %s", activity.getString(R.string.details), textTitle));
        dialog.findViewById(R.id.fiDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Masks out the screen size bucket. Small gives 10px/17px, large 25px/37px and xlarge
        // 27px/39px. Normal and undefined sizes leave the fields as they are.
        switch (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                textSize = "10px";
                textLineHeight = "17px";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                textSize = "25px";
                textLineHeight = "37px";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                textSize = "27px";
                textLineHeight = "39px";
                break;
        }

        // "\r\n" is replaced first so each Windows line break becomes one <br/>. Replacing "\n"
        // first would turn "\r\n" into "\r<br/>" and then "<br/><br/>". The style block justifies
        // the text, sets right-to-left direction and scales images to the page width.
        String text = "<html><head> </head> <body>" + textContent.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>") + "<style>" +
                "body {" +
                "    font-size: " + textSize + ";" +
                "    text-align: justify;" +
                "    line-height: " + textLineHeight + ";" +
                "     direction:rtl;" +
                "}img{ max-width:100% !important; height:auto !important }</style> </body </html>";

        final WebView webView = dialog.findViewById(R.id.wbDescription);
        webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.contactUsMiddle));
        // Loaded as UTF-8 HTML with no base URL, so the page contains only the given markup.
        webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

        // The close bar stays hidden until onPageFinished reports that the page has rendered.
        dialog.findViewById(R.id.llCloseDialog).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialog.findViewById(R.id.llCloseDialog).setVisibility(View.VISIBLE);
            }
        });

        // The window attributes are copied first, so only width and height change, and both are
        // set to the display's pixel size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = displayMetrics.heightPixels;

        dialog.getWindow().setAttributes(layoutParams);
    }

    private void loadBookParts(String bookId) {
        // A new request queue is created for every parts load.
        RequestQueue queue = Volley.newRequestQueue(activity);
        // this book's list: its reply or failure is dropped once another book has been tapped
        final List<SoundItem> parts = bookParts;

        // The book key and the stored "secPa3" setting are appended to the URL as two path
        // segments.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET,
                "https://media.example/api/v2/voices/books-list/" + bookId + "/" + new SettingsStore(activity).getString("secPa3"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stale reply: another book was shown after this request started, so the
                        // current list and UI are left alone.
                        if (parts != bookParts)
                            return;
                        try {
                            // drop the loading placeholder
                            if (bookParts.size() > 0) {
                                // The placeholder is the only element at this point. With size 1,
                                // index 0 is removed and notifyItemRemoved(0) is sent, because the
                                // size after removal equals the removed index.
                                bookParts.remove(bookParts.size() - 1);
                                partsAdapter.notifyItemRemoved(bookParts.size());
                            }
                            JSONObject jObj = new JSONObject(response);

                            // A missing or null "items" value shows two error toasts. An empty
                            // array adds nothing and leaves the list empty.
                            if (!jObj.isNull("items")) {
                                JSONArray partsArray = jObj.getJSONArray("items");

                                if (jObj.getJSONArray("items").length() > 0) {

                                    for (int i = 0; i < partsArray.length(); i++) {
                                        // Each JSON item is turned into a SoundItem by makeSound,
                                        // and the adapter is refreshed after each addition.
                                        bookParts.add(AppHelper.getInstance().makeSound(partsArray.getJSONObject(i)));
                                        partsAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                new ToastHelper().showToast(activity, activity.getString(R.string.Error1),
                                        activity.getString(R.string.iconInfo));
                                new ToastHelper().showToast(activity, activity.getString(R.string.Error2),
                                        activity.getString(R.string.iconInfo));
                            }
                        } catch (JSONException e) {
                            // A parse failure shows a connection-error toast, and the playlist
                            // step below still runs with whatever parts were added.
                            new ToastHelper().showToast(activity, activity.getString(R.string.connectionError),
                                    activity.getString(R.string.iconInfo));
                        }

                        // If the audio service is bound and nothing is playing, this list becomes
                        // the service playlist, and the first part's picture, title and duration
                        // are broadcast locally under the "audioInfo" action.
                        if (application.isServiceBound) {
                            if (application.audioService.currentSound == null && !bookParts.isEmpty()) {
                                application.audioService.playlist = bookParts;

                                LocalBroadcastManager.getInstance(activity)
                                        .sendBroadcast(new Intent("audioInfo")
                                                .putExtra("audioPic", bookParts.get(0).getSoundPic())
                                                .putExtra("audioTitle", bookParts.get(0).getSoundTitle())
                                                .putExtra("audioTotalTime", bookParts.get(0).getSoundTime()));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same stale check as in onResponse, so a failure for an earlier book does not
                // remove the current book's placeholder.
                if (parts != bookParts)
                    return;
                // drop the loading placeholder
                bookParts.remove(bookParts.size() - 1);
                // After the removal the size equals the removed index, so this notifies the
                // adapter that the placeholder row is gone.
                partsAdapter.notifyItemRemoved(bookParts.size());
                new ToastHelper().showToast(activity, activity.getString(R.string.connectionError),
                        activity.getString(R.string.iconInfo));
            }
        });
        // 20-second timeout with 2 retries. A backoff multiplier of 1.0 keeps the timeout at 20
        // seconds on each retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));

        // Volley delivers both callbacks on the main thread, so they may touch views and the
        // adapters directly.
        queue.add(stringRequest);
    }

}

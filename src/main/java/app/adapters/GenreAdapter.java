/*
 * Lists genres in a RecyclerView and, when a genre row is tapped, opens a full-screen dialog that
 * pages through that genre's songs or, for the genres category, through search results within that
 * genre. Null entries mark a loading row, both in the genre list and in the dialog's song list,
 * where a null is added before each request and removed by the response or error callback.
 * showGenreDialog and startSearch each build a fresh songs list and SoundListAdapter and reset
 * page to 1 before the first request. The scroll listener then raises page and calls searchSongs
 * when searchText is set, or fetchMusicList otherwise. The fields page, hasMore, songs and adapter
 * are shared by the dialog and both request callbacks, and each new dialog or search overwrites
 * them.
 */
package app.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import models.Genre;
import models.SoundItem;
import main.SettingsStore;
import main.AppHelper;

import ir.farahang.sorna.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw adapter type lets one adapter hand out two holder kinds: GenreViewHolder for genres and
 * LoadingViewHolder for null entries. The genres list is used as passed in, not copied.
 */
@SuppressWarnings({"rawtypes", "SameParameterValue"})
public class GenreAdapter extends RecyclerView.Adapter {
    // Page number that each fresh song list or search starts from; requests count pages from 1.
    private final int initialPage = 1;
    private Activity activity;
    private List<Genre> genres;
    private String category;
    private RecyclerView.Adapter adapter;
    private List<SoundItem> songs;
    private LinearLayoutManager layoutManager;
    // The first three are filled by the scroll listener from the grid layout manager to tell when
    // the last row is on screen; page is the page number sent with the next request.
    private int visibleCount, totalCount, firstVisible, page = initialPage;
    // Set to true only after a response returned a non-empty items array. It is cleared when
    // scrolling requests the next page and is left unchanged by an error or an unparseable body,
    // so a failure stops further paging.
    private Boolean hasMore = false;
    // The words of the search shown in the dialog, or null while its genre's own list is shown.
    private String searchText;

    // category is used both as a URL segment in fetchMusicList and to decide whether the dialog
    // offers search.
    public GenreAdapter(Activity activity, List<Genre> genres, String category) {
        this.genres = genres;
        this.activity = activity;
        this.category = category;
    }

    // A null entry in the list stands for the loading row.
    @Override
    public int getItemViewType(int position) {
        // Type 1 is a genre row and type 0 the loading row, matching the two branches in
        // onCreateViewHolder.
        return genres.get(position) != null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapt_genre, parent, false);
            viewHolder = new GenreViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than when the holder is
                    // made, so a recycled holder opens the genre it currently shows. The genre id
                    // is turned into a string for the request paths.
                    showGenreDialog(String.valueOf(genres.get(viewHolder.getAdapterPosition()).getGenreId()),
                            genres.get(viewHolder.getAdapterPosition()).getGenreTitle());
                }
            });
        } else {
            // Loading row: Glide plays the loading drawable into the layout's image view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sorna_loading, parent, false);
            Glide
                    .with(activity)
                    .load(R.drawable.sorna_loading_dark)
                    .into((ImageView) view.findViewById(R.id.loading));
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading rows carry no data to bind.
        if (!(holder instanceof GenreViewHolder)) {
            return;
        }
        // The count label is the count followed by the localized Result string; for example, a
        // count of 12 gives "12 " and then that string.
        final Genre genre = genres.get(position);
        ((GenreViewHolder) holder).genre = genre;
        ((GenreViewHolder) holder).titleView.setText(genre.getGenreTitle());
        ((GenreViewHolder) holder).countView.setText(String.format("%s %s", String.valueOf(genre.getGenreCount()), activity.getString(R.string.Result)));

        // An empty thumbnail path skips image loading entirely.
        if (!genre.getGenreThumbnail().isEmpty()) {
            // Try the offline cache first, then fall back to the network.
            Picasso.with(activity)
                    .load(genre.getGenreThumbnail())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.sorna_icon)
                    .into(((GenreViewHolder) holder).thumbView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // The network attempt downscales to 250 by 250 pixels and shows the
                            // app icon while loading and if loading fails.
                            Picasso.with(activity)
                                    .load(genre.getGenreThumbnail())
                                    .placeholder(R.drawable.sorna_icon)
                                    .error(R.drawable.sorna_icon)
                                    .resize(250, 250)
                                    .into(((GenreViewHolder) holder).thumbView, new Callback() {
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
        // Loading rows are counted too, since null entries are part of the list.
        return genres.size();
    }

    // Builds the song dialog for one genre: a fresh list and adapter, the first page request,
    // paging on scroll, a close button and, for the genres category, a search bar.
    private void showGenreDialog(String genreId, String title) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        dialog.setContentView(R.layout.dialog_search);
        dialog.show();
        // Reset before any request, so the first fetch asks for page 1 of the genre list rather
        // than continuing an earlier dialog's page or search.
        page = initialPage;
        searchText = null;

        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        // The top margin leaves room for the action bar plus a fixed dimension. The bar height is
        // truncated to whole pixels and the dimension is rounded; for example, 168 px and 120 px
        // give 288 px.
        int topMargin = actionBarSize + Math.round(activity.getResources().getDimension(R.dimen.dp_40_45_50));
        // recycle hands the TypedArray back once it has been read, as the framework requires.
        styledAttributes.recycle();

        LinearLayout lnDialogSearch = dialog.findViewById(R.id.lnDialogSearch);
        LinearLayout.LayoutParams lnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lnLayoutParams.setMargins(0, topMargin, 0, 0);
        lnDialogSearch.setLayoutParams(lnLayoutParams);

        // Each dialog gets its own list and SoundListAdapter, shown in a 3-column grid.
        songs = new ArrayList<>();
        adapter = new SoundListAdapter(activity, songs, "MyMusic");
        // Stores -1 under currentSongPosition whenever a new song list is built; startSearch makes
        // the same write.
        new SettingsStore(activity).setInt("currentSongPosition", -1);
        final RecyclerView recyclerView = dialog.findViewById(R.id.rvSearch);
        layoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        ((TextView) dialog.findViewById(R.id.tvTextTitle)).setText(title);
        // This null is the loading row, which the response or error callback removes.
        songs.add(null);
        fetchMusicList(genreId, songs);
        // hasMore is cleared after the request is queued. Volley delivers the response later on
        // the main thread, so paging stays off until a non-empty first page arrives.
        hasMore = false;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisible = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list is reached.
                if (page > 0 && hasMore) {
                    // Example: with 9 rows on screen starting at index 12 and 21 rows in total, 9
                    // + 12 >= 21, so the next page is requested.
                    if ((visibleCount + firstVisible) >= totalCount) {
                        hasMore = false;
                        // A loading row is added only if none is already present.
                        if (!songs.contains(null)) {
                            songs.add(null);
                        }
                        page += 1;
                        // The genre id fills the sort segment of the request URL, or the genre
                        // parameter of the search.
                        if (searchText != null) searchSongs(genreId, searchText);
                        else fetchMusicList(genreId, songs);
                    }
                }
            }
        });

        dialog.findViewById(R.id.fiCloseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The search button is made visible only for the genres category; otherwise it keeps the
        // visibility set by the layout.
        if (category.equals("genres")) {
            dialog.findViewById(R.id.fiOpenSearch).setVisibility(View.VISIBLE);
        }
        // Each tap shows the search bar and sets its listeners again, replacing those set by
        // earlier taps.
        dialog.findViewById(R.id.fiOpenSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.findViewById(R.id.llSearch).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.fiCloseSearch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden from whichever view holds focus before the bar is
                        // hidden; when no view has focus, only the bar is hidden.
                        View view = activity.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        dialog.findViewById(R.id.llSearch).setVisibility(View.GONE);
                    }
                });

                final EditText text = dialog.findViewById(R.id.etSearchKey);
                text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard's search action starts a search. Returning true for it
                        // ends handling of that action; other actions fall through.
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            startSearch(genreId, text.getText().toString(), recyclerView);
                            handled = true;
                        }
                        return handled;
                    }
                });
                dialog.findViewById(R.id.fiDoSearch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSearch(genreId, text.getText().toString(), recyclerView);
                    }
                });
            }
        });

        // Sizes the dialog window to the display's full pixel width and height. The current
        // attributes are copied first, so the animation and background set above are kept.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.heightPixels;
        dialog.getWindow().setAttributes(layoutParams);
    }

    // Replaces the list and adapter so earlier results disappear, and resets paging to page 1. It
    // records the search words so that later scroll pages continue the search instead of the genre
    // list; the text is sent as typed, even when empty.
    private void startSearch(String genreId, String text, RecyclerView recyclerView) {
        songs = new ArrayList<>();
        adapter = new SoundListAdapter(activity, songs, "MyMusic");
        new SettingsStore(activity).setInt("currentSongPosition", -1);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        page = initialPage;
        searchText = text;
        songs.add(null);
        searchSongs(genreId, text);
    }

    // Requests one page of 20 songs by GET. The path carries category, the sort value (the genre
    // id from the dialog), page and a stored setting read at call time. page is read when the URL
    // is built, so it must be set before the call.
    private void fetchMusicList(String sort, final List<SoundItem> list) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://music-service.example/api/v2/" + category + "/music-list/" + sort + "/" + String.valueOf(page) + "/20/" + new SettingsStore(activity).getString("secPa3"),
                new Response.Listener<String>() {
                    @Override public void onResponse(String response) {
                        // The loading row is removed before results are added, so it does not end
                        // up in the middle of the list.
                        if (list.contains(null)) {
                            list.remove(list.indexOf(null));
                            adapter.notifyDataSetChanged();
                        }
                        try {
                            JSONObject jsonObjectMain = new JSONObject(response);
                            adapter.notifyItemRemoved(list.size());
                            JSONArray jsonArrayList = jsonObjectMain.getJSONArray("items");
                            // A non-empty items array enables the next scroll load, and an empty
                            // one ends paging for this list. Each item becomes a SoundItem through
                            // AppHelper.makeSound.
                            if (jsonObjectMain.getJSONArray("items").length() > 0) {
                                hasMore = true;
                                for (int i = 0; i < jsonArrayList.length(); i++) {
                                    JSONObject jsonObjectItem = jsonArrayList.getJSONObject(i);
                                    list.add(AppHelper.getInstance().makeSound(jsonObjectItem));
                                }
                            } else {
                                hasMore = false;
                            }
                        } catch (JSONException ignored) {
                            // A body that is not JSON or lacks items only drops the loading row
                            // and leaves hasMore as it was.
                            if (list.contains(null)) {
                                list.remove(list.indexOf(null));
                                adapter.notifyDataSetChanged();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (list.contains(null)) {
                            list.remove(list.indexOf(null));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        );
        // Volley retry policy: a 20 s timeout, 2 retries, and a backoff multiplier of 1, so every
        // retry keeps the 20 s timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1));
        // A new request queue is created for each request.
        Volley.newRequestQueue(activity).add(stringRequest);
    }

    // POSTs a search within one genre. The URL comes from a string resource plus "list", and the
    // form fields come from getParams.
    private void searchSongs(final String genreId, final String searchText) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                activity.getString(R.string.wbsu) + "list",
                new Response.Listener<String>() {
                    @Override public void onResponse(String response) {
                        try {
                            // Unlike fetchMusicList, new results are announced row by row with
                            // notifyItemInserted instead of a full refresh.
                            if (!songs.isEmpty() && songs.contains(null)) {
                                songs.remove(songs.indexOf(null));
                            }
                            JSONObject jsonObjectMain = new JSONObject(response);
                            adapter.notifyItemRemoved(songs.size());
                            try {
                                JSONArray jsonArrayList = jsonObjectMain.getJSONArray("items");
                                if (jsonObjectMain.getJSONArray("items").length() > 0) {
                                    hasMore = true;
                                    for (int i = 0; i < jsonArrayList.length(); i++) {
                                        JSONObject jsonObjectItem = jsonArrayList.getJSONObject(i);
                                        songs.add(AppHelper.getInstance().makeSound(jsonObjectItem));
                                        adapter.notifyItemInserted(songs.size() - 1);
                                    }
                                } else {
                                    hasMore = false;
                                }
                            } catch (JSONException ignored) {
                                // Either parse failure drops a loading row found at the end of the
                                // list and leaves hasMore unchanged.
                                if (songs.size() > 0) {
                                    if (songs.get(songs.size() - 1) == null) {
                                        songs.remove(songs.size() - 1);
                                    }
                                }
                            }
                        } catch (JSONException ignored) {
                            if (songs.size() > 0) {
                                if (songs.get(songs.size() - 1) == null) {
                                    songs.remove(songs.size() - 1);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (songs.contains(null)) {
                            songs.remove(songs.indexOf(null));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        ) {
            @NonNull
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the request body, so page is read at send time,
                // after the scroll listener has raised it.
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("type", "2");
                params.put("genre", genreId);
                params.put("search_str", searchText);
                params.put("pass", new SettingsStore(activity).getString("secPa3"));
                return params;
            }
        };
        // Same retry policy as fetchMusicList.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1));
        Volley.newRequestQueue(activity).add(stringRequest);
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up from the loading layout; the animated image is set in onCreateViewHolder
         * instead.
         */
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressLoading);
        }
    }

    // Caches the row's views so binding does not look them up again; the itemView field holds the
    // same view as the inherited one.
    private class GenreViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, countView;
        ImageView thumbView;
        Genre genre;
        public View itemView;

        GenreViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.genreTitle);
            countView = itemView.findViewById(R.id.genreCount);
            thumbView = itemView.findViewById(R.id.genreThumb);
            this.itemView = itemView;
        }
    }
}

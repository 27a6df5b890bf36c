/*
 * Shows a paged list of genres or singers fetched by POST from a remote list endpoint, in a
 * RecyclerView. The "type" argument picks the endpoint path, the fields to parse and whether the
 * search opener is shown. A null element at the end of the list stands for the loading row; each
 * response or error removes it. The hasMore flag and the page counter control infinite scroll: a
 * scroll to the end clears hasMore and requests the next page, and a successful non-empty response
 * sets hasMore again.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.adapters.GenreAdapter;

import customs.ToastHelper;

import ir.farahang.sorna.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.NetworkChecker;
import main.SettingsStore;

import models.Genre;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreListFragment extends Fragment {
    private RecyclerView.Adapter adapter;
    LinearLayoutManager layoutManager;
    private List<Genre> genres;
    RecyclerView recyclerView;
    /**
     * Path segment of the endpoint. "singers" and "genres" get special handling.
     */
    String type = "";
    View rootView;
    /**
     * Read only when type is "genres"; it is compared against the text "false".
     */
    String nationality;
    /**
     * False while a request is in flight or after an empty page, so scrolling does not start a
     * second request.
     */
    private boolean hasMore = false;
    int visibleCount, totalItemCount, firstVisibleItem, page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        genres = new ArrayList<>();
        rootView = inflater.inflate(R.layout.fragment_genre_list, container, false);

        // The arguments must contain "type", and "nationality" as well for genres, because both
        // are later dereferenced with equals.
        type = getArguments().getString("type");
        nationality = getArguments().getString("nationality");

        // Both search views are hidden first; only the singers list shows the search opener again.
        getActivity().findViewById(R.id.fiOpenSearch).setVisibility(View.GONE);
        getActivity().findViewById(R.id.llSearch).setVisibility(View.GONE);
        if (type.equals("singers")) {
            getActivity().findViewById(R.id.fiOpenSearch).setVisibility(View.VISIBLE);
        }

        adapter = new GenreAdapter(getActivity(), genres, type);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // a null entry stands for the loading row
        genres.add(null);
        // Requests page 1. The onResponse and error handlers remove the null loading row added
        // just above.
        loadGenres();


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // All three values come from the layout manager on each scroll, including scrolls
                // the adapter triggers itself.
                visibleCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                NetworkChecker networkChecker = new NetworkChecker(getActivity());
                // When offline, a toast is shown on every scroll event and no page is requested.
                if (!networkChecker.isConnectingToNetwork()) {
                    new ToastHelper().showToast(getActivity(), getString(R.string.connectionError), getString(R.string.iconInfo));
                    return;
                }
                if (hasMore) {
                    // Example: 10 rows visible, the first at position 15 and 25 items in total, so
                    // 10 + 15 >= 25 and the next page is requested.
                    if (visibleCount + firstVisibleItem >= totalItemCount) {
                        // Cleared before the request so that further scroll events cannot queue a
                        // duplicate load for the same page.
                        hasMore = false;
                        page++;
                        loadGenres();
                    }
                }
            }
        });

        return rootView;
    }

    void loadGenres() {
        // Example: type "genres" posts to .../api/v2/genres/list. The form body comes from
        // getParams below.
        StringRequest genreRequest = new StringRequest(Request.Method.POST, "https://media-host.example/api/v2/" + type + "/list", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only a trailing null is removed, and notifying at the new size points at the
                    // index it held.
                    if (genres.size() > 0 && genres.get(genres.size() - 1) == null) {
                        genres.remove(genres.size() - 1);
                        adapter.notifyItemRemoved(genres.size());
                    }
                    JSONObject jsonObject = new JSONObject(response);

                    try {
                        JSONArray array = jsonObject.getJSONArray("items");
                        // An empty "items" array ends paging, since hasMore stays false and
                        // scrolling then requests nothing.
                        if (jsonObject.getJSONArray("items").length() > 0) {
                            hasMore = true;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject genreData = array.getJSONObject(i);

                                Genre genre = new Genre(genreData.getInt("id"));
                                // Singers carry "pic" and "name". Other types carry "title" and a
                                // boolean "nationality" and get an empty thumbnail.
                                if (type.equals("singers")) {
                                    genre.setGenreThumbnail(genreData.getString("pic"));
                                    genre.setGenreTitle(genreData.getString("name"));
                                } else {
                                    genre.setGenreThumbnail("");
                                    genre.setGenreTitle(genreData.getString("title"));
                                    genre.setGenreNationality(genreData.getBoolean("nationality"));
                                }
                                genre.setGenreCount(genreData.getInt("count"));
                                // Each item is inserted and announced one at a time, so the rows
                                // already added stay if a later item fails to parse.
                                genres.add(genre);
                                adapter.notifyItemInserted(genres.size() - 1);
                            }
                        } else {
                            hasMore = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new ToastHelper().showToast(getActivity(), getString(R.string.connectionError), getString(R.string.iconInfo));
                    }

                } catch (JSONException e) {
                    if (genres.size() > 0 && genres.get(genres.size() - 1) == null) {
                        genres.remove(genres.size() - 1);
                        adapter.notifyItemRemoved(genres.size());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (genres.size() > 0 && genres.get(genres.size() - 1) == null) {
                    genres.remove(genres.size() - 1);
                    adapter.notifyItemRemoved(genres.size());
                }
                // a next page that failed is asked for again on the next scroll
                if (page > 1) {
                    // Example: if page 3 fails, page goes back to 2, so the next scroll asks for 3
                    // again. A failure of page 1 leaves hasMore false, and paging stops.
                    page--;
                    hasMore = true;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Each request asks for 20 items of the current page.
                params.put("page", String.valueOf(page));
                params.put("Limitation", "20");
                // "pass" is sent only when a value is stored under "secPa3".
                if (new SettingsStore(getActivity()).getString("secPa3") != null) {
                    params.put("pass", new SettingsStore(getActivity()).getString("secPa3"));
                }
                if (type.equals("genres")) {
                    // Any nationality text other than "false" is sent as "1".
                    if (nationality.equals("false")) {
                        params.put("nationality", "0");
                    } else {
                        params.put("nationality", "1");
                    }
                }

                return params;
            }
        };
        // Timeout of 20000 ms with 2 retries and the default backoff multiplier.
        genreRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new request queue is created for every load.
        Volley.newRequestQueue(getActivity()).add(genreRequest);
    }
}

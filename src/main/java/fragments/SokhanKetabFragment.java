/*
 * Shows a horizontally scrolling, paged list of books and fills a header with the first book's
 * title, counts, description, picture and like state. onCreateView sets up the host activity's
 * views, the list and its adapter, then calls loadBooks for page 1. A scroll listener asks for the
 * next page once the last item comes into view. loadBooks posts the page number to the server,
 * appends each returned item to books as a list of strings, and refreshes the header and the
 * adapter. A null entry in books marks a pending load, and hasMore gates further paging.
 */
package fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapters.BookAdapter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import customs.ToastHelper;
import customs.fontIconTV;

import ir.farahang.sorna.R;

import ui.recycler.animation.items.ListItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import main.NetworkChecker;
import main.SettingsStore;
import main.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SokhanKetabFragment extends Fragment {
    Activity activity;
    View rootView;

    private RecyclerView.Adapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Each entry holds nine strings in this order: id, pic, title, description, summary, visits,
     * likes, shares, src; a null entry marks a page being loaded.
     */
    ArrayList<ArrayList<String>> books;

    /**
     * page is the 1-based page to request next. hasMore is false while a page is asked for, and
     * stays false after an empty page or any failure, and that stops further paging.
     */
    private boolean hasMore = true;
    /**
     * visibleItemCount, totalItemCount and firstVisibleItem are refreshed on every scroll callback
     * and used only for the paging test there.
     */
    int page = 1,visibleItemCount,totalItemCount,firstVisibleItem;

    fontIconTV readTextIcon;
    TextView descriptionView , likeView, viewCountView , titleView, shareView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_sokhanketab, container, false);
        // Each time this view is created, a new BottomPlayerFragment replaces whatever is in the
        // activity's bottom player container, and three activity views are hidden.
        getFragmentManager().beginTransaction().replace(R.id.flBottomPlayerMS,new BottomPlayerFragment()).commit();
        getActivity().findViewById(R.id.llSendVoice).setVisibility(View.GONE);
        getActivity().findViewById(R.id.llVoiceCount).setVisibility(View.GONE);
        getActivity().findViewById(R.id.fiOpenSearch).setVisibility(View.GONE);
        activity = getActivity();
        // The status bar color can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.EventBg));
        }
        readTextIcon=rootView.findViewById(R.id.fiReadText);
        descriptionView =rootView.findViewById(R.id.tvDescription);
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        likeView=rootView.findViewById(R.id.tvLike);
        viewCountView=rootView.findViewById(R.id.tvView);
        titleView=rootView.findViewById(R.id.tvTitle);
        shareView=rootView.findViewById(R.id.tvShare);

        fontIconTV pageName=activity.findViewById(R.id.fiPageName);
        pageName.setText(R.string.text_sokhan_ketab);//book

        // Horizontal with reverse layout, so item 0 sits at the far end and the list runs in the
        // opposite direction from the default.
        layoutManager = new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false);
        layoutManager.getStackFromEnd();
        layoutManager.setReverseLayout(true);
        recyclerView = rootView.findViewById(R.id.rcBooks);
        recyclerView.setItemAnimator(new ListItemAnimator());
        books=new ArrayList<>();
        adapter=new BookAdapter(activity, books, recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The marker goes in before the first request, and every response or error handler removes
        // it.
        books.add(null);

        loadBooks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // While offline, every scroll callback shows a toast and no page is requested.
                if(!new NetworkChecker(activity).isConnectingToNetwork()){
                    new ToastHelper().showToast(activity,getString(R.string.connectionError),getString(R.string.iconInfo));
                }else if(hasMore && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    // page is raised before loadBooks, and getParams reads it when the request is
                    // sent, so this request carries the new number.
                    page=page+1;
                    // No further page is asked for until this one answers.
                    hasMore=false;
                    // The contains check keeps a single marker in the list.
                    if(!books.contains(null))
                        books.add(null);
                    loadBooks();
                }
            }
        });

        return rootView;
    }

    /**
     * Posts to the wbsu string resource plus "list" for the current page and merges the reply into
     * books. Success, a parse failure and a network error each drop the marker and refresh the
     * adapter.
     */
    void loadBooks(){
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.wbsu)+"list",new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if(books.contains(null)){
                        books.remove(books.indexOf(null));
                    }
                    JSONObject obj = new JSONObject(response);
                    adapter.notifyItemRemoved(books.size());
                    JSONArray list = obj.getJSONArray("items");
                    // A non-empty page reopens paging; an empty page ends it for good, because
                    // nothing else sets hasMore back to true.
                    if(obj.getJSONArray("items").length()>0) {
                        hasMore = true;
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject bookData = list.getJSONObject(i);
                            ArrayList<String> book=new ArrayList<>();
                            book.add(bookData.getString("id"));
                            book.add(bookData.getString("pic"));
                            book.add(bookData.getString("title"));
                            book.add(bookData.getString("description"));
                            book.add(bookData.getString("summary"));
                            // Counts are read as integers and kept as strings. A missing key or a
                            // non-integer count throws into the catch below, and the items of this
                            // page added so far stay in the list.
                            book.add(String.valueOf(bookData.getInt("visits")));
                            book.add(String.valueOf(bookData.getInt("likes")));
                            book.add(String.valueOf(bookData.getInt("shares")));
                            book.add(bookData.getString("src"));
                            books.add(book);
                        }
                    }else{
                        hasMore = false;
                    }
                    // The header always shows books.get(0), the first item of page 1, so later
                    // pages only set the same values again.
                    if(books.size()> 0) {
                        titleView.setText(books.get(0).get(2));
                        viewCountView.setText(books.get(0).get(5));
                        likeView.setText(books.get(0).get(6));
                        shareView.setText(books.get(0).get(7));
                        descriptionView.setText(AppHelper.fromHtml(books.get(0).get(3)));
                        if (books.get(0).get(1) != null) {
                            // Picasso tries its offline cache first; on a miss, onError loads from
                            // the network resized to 250 by 250, with sorna_icon as placeholder
                            // and error image. The image view belongs to the activity, not to
                            // rootView.
                            Picasso.with(activity).load(books.get(0).get(1)).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.sorna_icon).into((ImageView) activity.findViewById(R.id.imgImage), new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    Picasso.with(activity).load(books.get(0).get(1)).placeholder(R.drawable.sorna_icon).error(R.drawable.sorna_icon).resize(250, 250).into((ImageView) activity.findViewById(R.id.imgImage), new Callback() {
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
                        // The activity's bottom play button is shown once at least one book is
                        // listed.
                        activity.findViewById(R.id.btnBottomPP).setVisibility(View.VISIBLE);
                        // Like state comes from the boolean setting named by the first book's id
                        // plus "Liked": id "12" reads "12Liked".
                        if (new SettingsStore(activity).getBoolean(books.get(0).get(0) + "Liked")) {
                            ((fontIconTV) rootView.findViewById(R.id.fiLike)).setTextColor(ContextCompat.getColor(activity, R.color.Like));
                        } else {
                            ((fontIconTV) rootView.findViewById(R.id.fiLike)).setTextColor(ContextCompat.getColor(activity, R.color.mainButtsBgSelected));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }catch (JSONException e){
                    // A malformed reply ends paging and drops the marker.
                    hasMore=false;
                    if(books.contains(null)){
                        books.remove(books.indexOf(null));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error, or a timeout after the retries, also ends paging for this
                // fragment.
                hasMore=false;
                if(books.contains(null)){
                    books.remove(books.indexOf(null));
                }
                adapter.notifyDataSetChanged();
            }
        }){@Override
            protected Map<String, String> getParams (){
                Map<String, String> params = new HashMap<>();
                // page is read here, at send time; type, parent and the stored "secPa3" value are
                // the same for every page.
                params.put("page", String.valueOf(page));
                params.put("type", "5");
                params.put("parent", "true");
                params.put("pass", new SettingsStore(activity).getString("secPa3"));
                return params;
            }
        };
        // The timeout starts at 20 seconds and doubles on each of up to 2 retries. A new request
        // queue is made for every page.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        Volley.newRequestQueue(getActivity()).add(request);
    }
}

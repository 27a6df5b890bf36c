/*
 * Shows a paged list of sound items in a RecyclerView, fetched by POST with Volley, with the
 * page's look, request type and layout chosen from the fragment arguments. onActivityCreated
 * styles the host activity's views for the pageType, builds the adapter over the shared items list
 * and calls loadPage. A scroll listener then asks for the next page when the end of the list is
 * near, using the loading flag and a null placeholder row as a progress row. A search dialog runs
 * the same paging on its own list, and pressing back in it calls refreshList, which rebuilds the
 * main list from page 1. On the "yourVoice" page an upload dialog collects an audio file, an
 * optional picture and contact fields and passes them to an upload service through an Intent; the
 * picked files come back through onRequestPermissionsResult and onActivityResult.
 */
package fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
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
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import customs.FilePathUtil;
import customs.GuideDialog;
import customs.ToastHelper;
import customs.fontIconTV;
import customs.wLinearLayoutManager;
import customs.wgLayoutManager;

import app.adapters.SoundListAdapter;
import models.SoundItem;
import main.NetworkChecker;
import main.SettingsStore;
import main.AppHelper;

import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.EasyImage;

import ir.farahang.sorna.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.uploadService;

public class AudiosListFragment extends Fragment {
    /**
     * True only after a response brought at least one item. The scroll listener requests a page
     * only while it is true and clears it before asking, so one scroll gesture sends one request.
     * After an empty page, a parse failure or a network error it stays false, so paging stops
     * until refreshList runs.
     */
    private boolean loading = false;
    View rootView;
    RecyclerView recyclerView;
    /**
     * Next page to request. It starts at 1, is raised after every parsed response (empty or not)
     * and is reset to 1 by refreshList.
     */
    int pageNumber = 1;
    /**
     * Set from the "getFavSong" argument. When true, every list and search request carries
     * sort=Like, and onActivityCreated does not make the search opener visible.
     */
    boolean favoritesOnly;//to load favorites items
    String pageType = "Falgosh";
    /**
     * Backs the adapter and is read by the scroll listener through this field. A null entry is the
     * loading placeholder: it is appended before each request and taken out by removeLoadingItem
     * when the response or error arrives.
     */
    List<SoundItem> items;
    /**
     * Read by the scroll listener through this field, so refreshList must replace it together with
     * items.
     */
    RecyclerView.Adapter<RecyclerView.ViewHolder> voiceListAdapter;
    Dialog uploadDialog;
    /**
     * Set by onActivityResult from the picked audio URI and cleared each time the upload dialog
     * opens. The send button needs it non-null and existing on disk before it checks anything
     * else.
     */
    File audioFile;
    /**
     * Optional picture set by the image picker callback. It is added to the upload Intent only
     * when non-null.
     */
    File audioPicFile;
    /**
     * When non-empty, both loadPage and loadSearchPage post to the "notif-voices" path and send
     * this value as "type" in place of requestType. refreshList then builds its adapter with the
     * "special-event" page type.
     */
    String falgoshType = "";
    /**
     * Shared by the storage permission request and the audio picker result. This lets
     * onRequestPermissionsResult and onActivityResult tell them apart from the image picker's own
     * codes.
     */
    int requestCode = 111;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without attaching to the container. The view is kept in rootView because
        // onActivityCreated looks up the RecyclerView in it.
        rootView = inflater.inflate(R.layout.audios_list, container, false);
        return rootView;
    }

    /**
     * The default "2" is overwritten with "3" in onActivityCreated before the switch. A pageType
     * that matches no case therefore keeps "3".
     */
    String requestType = "2";//1=Sheypor 2=MyMusic 3=Falgosh 4=BaloneKhial 5=sokhanKetab 6=yourVoice
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null here, or these calls throw NullPointerException, so the
        // fragment has to be created with a Bundle. Missing keys fall back to false or "".
        favoritesOnly =  getArguments().getBoolean("getFavSong", false);
        pageType = getArguments().getString("pageType", "");
        falgoshType = getArguments().getString("falgoshType", "");

        // These views are looked up in the host activity, not in rootView, so this fragment needs
        // an activity layout with all of these ids.
        final fontIconTV fiPageName= getActivity().findViewById(R.id.fiPageName);
        fiPageName.setText(getString(R.string.text_falgoosh));
        if(!favoritesOnly)getActivity().findViewById(R.id.fiOpenSearch).setVisibility(View.VISIBLE);
        items = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.rcAudios);
        // A placeholder row is added before the first request so the adapter shows a loading row.
        // loadPage's response or error removes it.
        items.add(null);

         // All three managers are created up front. The switch swaps in a grid for MyMusic (3
         // columns) and BaloneKhial (2 columns), and the scroll listener reads the first visible
         // position from whichever matches the pageType.
         final wgLayoutManager threeColumnManager  = new wgLayoutManager(getActivity(), 3);
         final wgLayoutManager twoColumnManager  = new wgLayoutManager(getActivity(), 2);
         final wLinearLayoutManager linearManager = new wLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearManager);
        requestType = "3";

        // Both are hidden for every page type. Only the yourVoice case below makes them visible
        // again.
        getActivity().findViewById(R.id.llSendVoice).setVisibility(View.GONE);
        getActivity().findViewById(R.id.llVoiceCount).setVisibility(View.GONE);
        // A pageType matching no case, including the "" default, keeps the linear layout,
        // requestType "3" and the title set above.
        switch (pageType) {
            case "Falgosh": {
                getActivity().findViewById(R.id.imgMain).setBackgroundResource(R.drawable.falgoosh);
                fiPageName.setText(R.string.text_falgoosh);
                requestType = "3";
                break;
            }
            case "Sheypor": {
                getActivity().findViewById(R.id.llBottom).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bgGradient1));
                getActivity().findViewById(R.id.imgMain).setBackgroundResource(R.drawable.sheypoor);
                fiPageName.setText(R.string.text_sheypoor);
                requestType = "1";
                break;
            }
            case "MyMusic": {
                recyclerView.setLayoutManager(threeColumnManager);
                getActivity().findViewById(R.id.llMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myMusicBG));
                getActivity().findViewById(R.id.imgMain).setBackgroundResource(R.drawable.mymusic_sorna);
                fiPageName.setText(R.string.text_mosighi_man);
                requestType = "2";
                break;
            }
            case "BaloneKhial": {
                recyclerView.setLayoutManager(twoColumnManager);
                getActivity().findViewById(R.id.llMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.yourVoiceRowBG));
                getActivity().findViewById(R.id.imgMain).setBackgroundResource(R.drawable.balone_khial);
                fiPageName.setText(R.string.text_balon_fekr);
                requestType = "4";
                // For BaloneKhial, the activity's llFullBottom gets layout weight 8 and
                // my_recycler_view gets weight 2 inside their LinearLayout parent, and the bottom
                // player is hidden.
                final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 8f);
                getActivity().findViewById(R.id.llFullBottom).setLayoutParams(param);
                final LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2f);
                getActivity().findViewById(R.id.my_recycler_view).setLayoutParams(param2);
                getActivity().findViewById(R.id.frBottomPlayer).setVisibility(View.GONE);
                break;
            }
            case "sokhanKetab": {
                getActivity().findViewById(R.id.imgMain).setBackgroundResource(R.drawable.sokhane_ketab);
                getActivity().findViewById(R.id.llMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.yourVoiceRowBG));
                fiPageName.setText(R.string.text_sokhan_ketab);
                requestType = "5";
                break;
            }
            case "yourVoice": {
                GuideDialog guideDialog=new GuideDialog();
                guideDialog.show(getActivity(), getActivity().findViewById(R.id.imgSendVoice), getString(R.string.sendVoiceGuid), "imgSendVoice");
                getActivity().findViewById(R.id.imgMain).setBackgroundResource(R.drawable.sedaye_shoma);
                getActivity().findViewById(R.id.llMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator));
                getActivity().findViewById(R.id.llVoiceCount).setVisibility(View.VISIBLE);
                final TextView tvPublished = getActivity().findViewById(R.id.tvPublished);
                final TextView tvReceived = getActivity().findViewById(R.id.tvReceived);

                // Both counters are shown exactly as stored under "acceptedVoices" and
                // "allVoices". This fragment only displays them and never changes them.
                tvPublished.setText(new SettingsStore(getActivity()).getString("acceptedVoices"));
                tvReceived.setText(new SettingsStore(getActivity()).getString("allVoices"));

                fiPageName.setText("");
                getActivity().findViewById(R.id.llSendVoice).setVisibility(View.VISIBLE);
                // The send area opens the upload dialog, which is reachable only from the
                // yourVoice page.
                getActivity().findViewById(R.id.llSendVoice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUploadDialog();
                    }
                });
                requestType = "6";
                break;
            }
        }


        // The adapter receives pageType so it can draw rows for this page. It shares the items
        // list, so later changes to the list need notify calls.
        voiceListAdapter = new SoundListAdapter(getActivity(), items, pageType);
        recyclerView.setAdapter(voiceListAdapter);
        NetworkChecker nWork = new NetworkChecker(getActivity());
        // Without a network at creation no request is sent. The placeholder row then stays, and
        // because loading is false the scroll listener never loads either.
        if (nWork.isConnectingToNetwork()) {
            loadPage(voiceListAdapter, items);
        } else {
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(getActivity(), getString(R.string.connectionError), getString(R.string.iconInfo));
        }



        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // All three values are rewritten on every scroll event, so the fields hold no
                // state between calls.
                visibleItemCount = linearManager.getChildCount();
                totalItemCount = linearManager.getItemCount();
                firstVisibleItem = linearManager.findFirstVisibleItemPosition(); // grid pages take the position from their own manager below
                if(pageType.equals("MyMusic"))firstVisibleItem = threeColumnManager.findFirstVisibleItemPosition();
                else if(pageType.equals("BaloneKhial"))firstVisibleItem = twoColumnManager.findFirstVisibleItemPosition();
                // A network check is made on every scroll event while loading is true, so offline
                // scrolling sends no request and keeps the flag set for later.
                if (loading && (new NetworkChecker(getActivity()).isConnectingToNetwork())) {
                    // The next page is requested when the last visible row is within 3 of the end.
                    // Example: 23 items, 8 visible, first visible 12: 8 + 12 = 20 >= 23 - 3, so it
                    // loads.
                    if (visibleItemCount + firstVisibleItem >= totalItemCount -3) {
                        // The flag is cleared before the request, so the remaining onScrolled
                        // calls of the same gesture skip this block.
                        loading = false;
                        // This placeholder becomes the loading row. The response removes it before
                        // it appends the new items.
                        items.add(null);

                        loadPage(voiceListAdapter, items);
                    }

                }
            }
        });

        // The search box answers for the tab that is shown (see setUserVisibleHint).
        if (getUserVisibleHint()) setSearchHandler();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The handler is set only when the fragment is both visible and resumed. onActivityCreated
        // covers the tab that is visible at start, and this covers later tab switches.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) setSearchHandler();
    }

    /**
     * Replaces the click listener on the activity's shared fiOpenSearch, so the fragment that
     * called this last owns search and passes its own pageType. Each open sets the close, IME and
     * fiDoSearch listeners again; setOnClickListener replaces any earlier listener.
     */
    void setSearchHandler() {
        getActivity().findViewById(R.id.fiOpenSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().findViewById(R.id.llSearch).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.fiCloseSearch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //hide keyboard
                        View view = getActivity().getCurrentFocus();
                        // The focused view can be null when nothing has focus. The keyboard is
                        // hidden through that view's window token only when one exists.
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        getActivity().findViewById(R.id.llSearch).setVisibility(View.GONE);
                        // Closing also sets the toolbar background to selectedItemBG.
                        getActivity().findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selectedItemBG));
                    }
                });

                final EditText text= getActivity().findViewById(R.id.etSearchKey);
                try {
                    text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Only the keyboard's search action opens results. Other actions
                            // return false, so the default handling still runs.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                showSearchDialog(text.getText().toString(), pageType);//show result
                                handled = true;
                            }
                            return handled;
                        }
                    });
                } catch (Exception e) {e.printStackTrace();}

                getActivity().findViewById(R.id.fiDoSearch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSearchDialog(text.getText().toString(), pageType);//show result
                    }
                });
            }
        });

    }
    /**
     * Posts page, type and pass (plus sort when favoritesOnly) as form fields. Each entry of the
     * response's "items" array becomes a SoundItem appended to items. Example: with 20 real rows
     * and a page of 10, items grows to 30 and notifyItemRangeInserted(20, 10) is sent.
     */
    void loadPage(final RecyclerView.Adapter<RecyclerView.ViewHolder> voiceListAdapter, final List<SoundItem> items) {
        final Map<String, String> params = new HashMap<>();
        params.put("page",String.valueOf(pageNumber));
        params.put("type", requestType);
        params.put("pass", new SettingsStore(getActivity()).getString("secPa3"));
        if(favoritesOnly)params.put("sort", "Like");
        String requestPath="list";
        // For notification lists, the path changes and falgoshType replaces the "type" value put
        // above.
        if(!falgoshType.equals("")){requestPath="notif-voices";params.put("type",falgoshType);}
        // The URL is the wbsu string resource followed by the path. The overridden getParams
        // returns the map, which Volley sends as the POST form body.
        StringRequest stRequest = new StringRequest(Request.Method.POST, getString(R.string.wbsu)+requestPath,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            // The placeholder is removed first, so the new rows follow the real
                            // ones and the inserted range start matches.
                            removeLoadingItem(items, voiceListAdapter);
                            loading = false;
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONArray jsonArray = jsonResponse.getJSONArray("items");
                            // An empty page leaves loading false, which ends paging, while
                            // pageNumber is still raised below.
                            if (jsonResponse.getJSONArray("items").length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject listItemJSON = jsonArray.getJSONObject(i);
                                    SoundItem listItem = AppHelper.getInstance().makeSound(listItemJSON);
                                    items.add(listItem);
                                }
                                // Notifies the whole page, appended at the end, after the loop.
                                voiceListAdapter.notifyItemRangeInserted(items.size() - jsonArray.length(), jsonArray.length());
                                loading = true;
                            }
                            pageNumber++;
                        } catch (JSONException e) {
                            // On bad JSON only the placeholder goes. loading stays false and
                            // pageNumber is not raised, so no further page is asked for until
                            // refreshList.
                            removeLoadingItem(items, voiceListAdapter);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure also only drops the placeholder, with loading already
                        // false from the scroll listener.
                        removeLoadingItem(items, voiceListAdapter);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Volley policy with a 20000 ms initial timeout, up to 2 retries and a backoff multiplier
        // of 1. A new RequestQueue is created for each call.
        stRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1));
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stRequest);
    }

    /**
     * Opens a full-screen dialog with its own list, adapter and paging state. The page counter and
     * loading flag are one-element arrays so the anonymous listener and loadSearchPage can change
     * them. The title is the searchResult string followed by the key.
     */
    void showSearchDialog(String searchKey,String pageType){
        final String finalSearchKey=searchKey;
        final String finalPageType=pageType;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow()!=null)dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_search);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        dialog.show();
        ((TextView)dialog.findViewById(R.id.tvTextTitle)).setText(String.format("%s%s",getActivity().getString(R.string.searchResult),searchKey));
        dialog.findViewById(R.id.fiCloseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final List<SoundItem> searchResultSoundList = new ArrayList<>();
        final SoundListAdapter searchSoundListAdapter = new SoundListAdapter(getActivity(), searchResultSoundList, pageType);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Search results use the same column layout as the page: 3-column and 2-column grids for
        // MyMusic and BaloneKhial, a linear list otherwise.
        switch (pageType) {
            case "Falgosh":
                layoutManager = new LinearLayoutManager(getActivity());
                break;
            case "Sheypor":
                layoutManager = new LinearLayoutManager(getActivity());
                break;
            case "MyMusic":
                layoutManager = new GridLayoutManager(getActivity(), 3);
                break;
            case "BaloneKhial":
                layoutManager = new GridLayoutManager(getActivity(), 2);
                break;
            case "sokhanKetab": {
                layoutManager = new LinearLayoutManager(getActivity());
                break;
            }
            case "yourVoice": {
                layoutManager = new LinearLayoutManager(getActivity());
                break;
            }
        }
        // The cast holds for every branch because GridLayoutManager extends LinearLayoutManager.
        // The scroll listener needs it for findFirstVisibleItemPosition.
        final RecyclerView searchList=dialog.findViewById(R.id.rvSearch);final LinearLayoutManager finalLayout = (LinearLayoutManager) layoutManager;
        searchList.setLayoutManager(layoutManager);
        searchList.setAdapter(searchSoundListAdapter);
        searchSoundListAdapter.notifyDataSetChanged();
        final int[] searchPageNumber = {1};
        // Starts false, so scrolling does nothing until the first search response sets it true.
        final boolean[] isSearchLoading = new boolean[1];
        searchResultSoundList.add(null);
        loadSearchPage(searchSoundListAdapter, searchResultSoundList, searchPageNumber,isSearchLoading,searchKey);
        searchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = finalLayout.getChildCount();
                totalItemCount = finalLayout.getItemCount();
                firstVisibleItem = finalLayout.findFirstVisibleItemPosition();
                if(isSearchLoading[0]) {
                    // Unlike the main list, there is no 3-row margin: the next page loads only
                    // once the last row is visible. Example: 15 items, 5 visible, first visible
                    // 10: 5 + 10 >= 15 loads.
                    if ((visibleItemCount + firstVisibleItem) >=  totalItemCount) {
                        isSearchLoading[0] = false;
                        searchResultSoundList.add(null);
                        loadSearchPage(searchSoundListAdapter, searchResultSoundList, searchPageNumber, isSearchLoading,finalSearchKey);

                    }
                }
            }
        });

        // Returning true for every key keeps the dialog from handling keys itself. Back is acted
        // on only at key release, where refreshList dismisses the dialog and reloads the main
        // list.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // react once per press, on key release
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    refreshList(dialog,finalPageType);
                return true;
            }
        });

        // After show(), the window is sized to the full screen in pixels. copyFrom keeps the other
        // attributes, such as the animation style set above.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Works like loadPage, adding search_str and reading the page from searchPageNumber[0]. After
     * every parsed response, even an empty one, the counter is raised and the loading flag set
     * true, so reaching the end again asks for the next page.
     */
    void loadSearchPage(final SoundListAdapter voiceListAdapter, final List<SoundItem> items, final int[] searchPageNumber, final boolean[] isSearchLoading, String searchKey) {
        final Map<String, String> params = new HashMap<>();
        params.put("search_str", searchKey);
        params.put("page",String.valueOf(searchPageNumber[0]));
        params.put("type", requestType);
        params.put("pass", new SettingsStore(getActivity()).getString("secPa3"));
        if(favoritesOnly)params.put("sort", "Like");
        String requestPath="list";
        if(!falgoshType.equals("")){requestPath="notif-voices";params.put("type",falgoshType);}
        StringRequest stRequest = new StringRequest(Request.Method.POST, getString(R.string.wbsu)+requestPath,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            removeLoadingItem(items, voiceListAdapter);
                            // The flag stays false while items are parsed, and only a successful
                            // parse sets it true below. A JSON failure or network error leaves it
                            // false and ends search paging.
                            isSearchLoading[0]= false;
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONArray jsonArray = jsonResponse.getJSONArray("items");
                            if (jsonResponse.getJSONArray("items").length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject listItemJSON = jsonArray.getJSONObject(i);
                                    SoundItem listItem = AppHelper.getInstance().makeSound(listItemJSON);
                                    items.add(listItem);
                                }
                                // The same range arithmetic as loadPage: the start is the size
                                // after appending minus the page length.
                                voiceListAdapter.notifyItemRangeInserted(items.size() - jsonArray.length(), jsonArray.length());
                            }
                            searchPageNumber[0]++;
                            isSearchLoading[0] = true;
                        } catch (JSONException e) {
                            removeLoadingItem(items, voiceListAdapter);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        removeLoadingItem(items, voiceListAdapter);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        stRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1));
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stRequest);
    }


    /**
     * Removes only the first null. If there is none, neither the list nor the adapter is touched.
     * indexOf returns an int, so the index overload of remove is used, and the whole adapter is
     * rebound afterwards.
     */
    void removeLoadingItem(List<SoundItem> items, RecyclerView.Adapter<RecyclerView.ViewHolder> voiceListAdapter) {
        if(items.contains(null)) {
            items.remove(items.indexOf(null));
            voiceListAdapter.notifyDataSetChanged();
        }
    }



    void refreshList(Dialog dialog,String pageType){
        // The stored "searchKey" is cleared before the main list reloads.
        new SettingsStore(getActivity()).setString("searchKey", "");
        dialog.dismiss();
        // The page counter and the loading flag are reset here, so the scroll listener asks for
        // no page before the first response sets the flag again.
        pageNumber = 1;
        loading = false;
        // New objects are assigned to the fields rather than clearing the old list. The scroll
        // listener from onActivityCreated reads items and voiceListAdapter through the fields, so
        // it pages the new list.
        items = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> refreshListAdapter = new SoundListAdapter(getActivity(), items, pageType);
        if(!falgoshType.equals("")){refreshListAdapter = new SoundListAdapter(getActivity(), items, "special-event");}
        voiceListAdapter = refreshListAdapter;
        // A placeholder is added so the new list shows a loading row until loadPage's response
        // removes it.
        items.add(null);
        loadPage(refreshListAdapter, items);
        // The adapter is attached right after the request is queued. Volley delivers the response
        // later on the main thread, so its notify calls reach the attached adapter.
        recyclerView.setAdapter(refreshListAdapter);
        refreshListAdapter.notifyDataSetChanged();
    }

    void showUploadDialog(){
        // A new dialog is built on every open and kept in uploadDialog, because onActivityResult
        // writes the selected file name and picture preview into it.
        uploadDialog = new Dialog(getActivity());
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(uploadDialog.getWindow()!=null)uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        uploadDialog.setContentView(R.layout.upload_voice_dialog);
        uploadDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        uploadDialog.show();

        final TextView etName=uploadDialog.findViewById(R.id.etName);
        final TextView etEmail=uploadDialog.findViewById(R.id.etEmail);
        final TextView etTitle=uploadDialog.findViewById(R.id.etTitle);
        final TextView etDescription=uploadDialog.findViewById(R.id.etDescription);
        final TextView etMobile=uploadDialog.findViewById(R.id.etMobile);
        final SettingsStore settings=new SettingsStore(getActivity());

        // Name and email are pre-filled from the values saved by the last accepted send.
        etName.setText(settings.getString("contactName"));
        etEmail.setText(settings.getString("contactEmail"));

        // Both files are cleared so a file picked in an earlier dialog is not sent again.
        audioFile = null;
        audioPicFile = null;

        uploadDialog.findViewById(R.id.llCloseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();
            }
        });
        uploadDialog.findViewById(R.id.btnSelectSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read access, an alert is shown first. Its positive button asks for the
                // permission with requestCode, and onRequestPermissionsResult then opens the
                // picker. With access already granted, the picker opens at once.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(true);
                    builder.setTitle("\u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0641\u0627\u06cc\u0644 \u0647\u0627");
                    builder.setMessage("\u0628\u0631\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u060c \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0645\u062c\u0648\u0632 \u0645\u06cc\u200c\u0628\u0627\u0634\u062f \u060c \u0644\u0637\u0641\u0627 \u0645\u062c\u0648\u0632 \u0645\u0631\u0628\u0648\u0637\u0647 \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.");
                    builder.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Requested through the fragment, so the result comes back to this
                            // fragment's onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else openGalleryAudio("audio",getActivity().getString(R.string.selectSound), requestCode);
            }
        });

        uploadDialog.findViewById(R.id.btnSelectImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageChooser();
            }
        });

        uploadDialog.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: audio file present, name, title, network, email
                // pattern. The first one that fails shows its toast and nothing is sent.
                if (audioFile!= null && audioFile.exists()) {
                    String strEmail=etEmail.getText().toString();
                    // An empty email is replaced so it passes the pattern check below. The saved
                    // contactEmail still gets the raw field text.
                    if(strEmail.isEmpty())strEmail="no@Email.com";
                    if(etDescription.getText().length()<1)etDescription.setText("");
                    if(etMobile.getText().length()<1)etMobile.setText("");
                    if(etName.getText().length()<1){
                        ToastHelper toastHelper = new ToastHelper();
                        toastHelper.showToast(getActivity(), getString(R.string.nameError), getString(R.string.iconInfo));
                    }else{
                        // Name and email are saved before the title, network and email checks, so
                        // they persist even when the send stops at one of those.
                        settings.setString("contactName",etName.getText().toString());
                        settings.setString("contactEmail",etEmail.getText().toString());
                        if(etTitle.getText().length()>0) {
                            NetworkChecker nWork = new NetworkChecker(getActivity());
                            if (nWork.isConnectingToNetwork()) {
                                if (Patterns.EMAIL_ADDRESS.matcher(strEmail).matches() ){
                                    Intent uploadIntent = new Intent(getActivity(), uploadService.class);
                                    uploadIntent.putExtra("audioFile",audioFile);
                                    uploadIntent.putExtra("userName",etName.getText().toString());
                                    uploadIntent.putExtra("userMobile",etMobile.getText().toString());
                                    uploadIntent.putExtra("userEmail",strEmail);
                                    uploadIntent.putExtra("soundTitle",etTitle.getText().toString());
                                    // nextInt(69) gives 0 to 68, so the id lies between 120 and
                                    // 188 inclusive.
                                    uploadIntent.putExtra("uploadId",new Random().nextInt(69) + 120);
                                    uploadIntent.putExtra("soundDescription",etDescription.getText().toString());
                                    if(audioPicFile!=null)uploadIntent.putExtra("audioPicFile",audioPicFile);
                                    getActivity().startService(uploadIntent);
                                    // Only the first upload shows the explanatory alert and
                                    // records "showedUploadMessage". Later uploads show a short
                                    // toast instead.
                                    if(!settings.getBoolean("showedUploadMessage")){
                                        new AlertDialog.Builder(getActivity())
                                                .setCancelable(true)
                                                .setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", null)
                                                .setTitle(getString(R.string.uploadFileDialogTitle))
                                                .setMessage(getString(R.string.uploadFileDialogText))
                                                .create().show();
                                        settings.setBoolean("showedUploadMessage",true);
                                    }else {
                                        ToastHelper toastHelper = new ToastHelper();
                                        toastHelper.showToast(getActivity(),"\u062f\u0631\u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644 \u0641\u0627\u06cc\u0644", getActivity().getString(R.string.iconInfo));
                                    }
                                } else {
                                    ToastHelper toastHelper = new ToastHelper();
                                    toastHelper.showToast(getActivity(), getString(R.string.emailError), getString(R.string.iconInfo));
                                }
                            } else {
                                ToastHelper toastHelper = new ToastHelper();
                                toastHelper.showToast(getActivity(), getString(R.string.checkConnection), getString(R.string.iconInfo));
                            }
                        } else {
                            ToastHelper toastHelper = new ToastHelper();
                            toastHelper.showToast(getActivity(), getString(R.string.titleError), getString(R.string.iconInfo));
                        }
                    }
                } else {
                    ToastHelper toastHelper = new ToastHelper();
                    toastHelper.showToast(getActivity(), getActivity().getString(R.string.pleaseSelectSound), getString(R.string.iconInfo));
                }
            }
        });

        final TextView tvHeader = uploadDialog.findViewById(R.id.tvHeader);
        Spannable spanText = new SpannableString(getResources().getString(R.string.headerText));
        // Colours characters 17 to 28 of headerText (the end index is exclusive). The string must
        // be at least 29 characters long, or setSpan throws IndexOutOfBoundsException.
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.mainButtsBgSelected)), 17, 29,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvHeader.setText(spanText);


        // Sized to the full screen in the same way as the search dialog.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height= displaymetrics.heightPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(uploadDialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        uploadDialog.getWindow().setAttributes(lp);
    }

    void  openImageChooser(){
        // The image chooser's result is handled in onActivityResult under the library's request
        // codes.
        EasyImage.openChooserWithGallery(getActivity(),"\u0639\u0646\u0648\u0627\u0646 \u0641\u0627\u06cc\u0644 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646",0);
    }

    public void openGalleryAudio(String type,String title,int code){
        Intent intent = new Intent();
        intent.setType(type+"/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, title), code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this fragment's own code is handled. The picker opens only when the first result is
        // a grant, and a denial does nothing.
        if(requestCode==this.requestCode){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openGalleryAudio("audio",getActivity().getString(R.string.selectSound), requestCode);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results with an Intent carrying a data URI are handled. A cancelled pick leaves
        // audioFile and audioPicFile as they were.
        if(resultCode==Activity.RESULT_OK)
            if(data!=null)
                if (data.getData() != null) {
                    // request codes used by the image picker library
                    if(requestCode==7460||requestCode==7459||requestCode==7458||requestCode==7457){
                        // The image is stored for the upload and decoded into the preview.
                        // uploadDialog must still exist when the result arrives.
                        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
                            @Override
                            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {audioPicFile = imageFile;
                                Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                ImageView myImage = uploadDialog.findViewById(R.id.imgSelectedPic);
                                myImage.setImageBitmap(myBitmap);}
                            @Override
                            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {}

                        });
                    }else   if (requestCode == this.requestCode) {
                        // FilePathUtil turns the content URI into a file path. When it returns
                        // null, audioFile keeps its previous value and the shown name is not
                        // changed.
                        Uri audioUri=data.getData();
                        String pathNew = FilePathUtil.getPath(getActivity(),audioUri);
                        if (pathNew != null){
                            audioFile = new File(pathNew);
                            ((TextView) uploadDialog.findViewById(R.id.tvSoundPath)).setText(audioFile.getName());
                        }
                    }
                }
    }

    /**
     * Scratch values shared by the main and search scroll listeners. Each listener overwrites all
     * three before reading them.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
}

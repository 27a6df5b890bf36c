/*
 * Shows a list of news items fetched with one POST request into a RecyclerView. A null entry at
 * the end of the list stands for a loading row; both the success and error callbacks remove the
 * last entry on that basis, and on success the parsed items are appended one by one with a notify
 * call for each. The header shows a channel member count read from SettingsStore, one button opens
 * the Telegram channel and another closes the screen, and a guide dialog is attached to the guide
 * view.
 */
package main;

import app.adapters.NewsAdapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import customs.GuideDialog;
import customs.ToastHelper;

import models.News;

import ir.farahang.sorna.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class actSornaNews extends Activity {

    RecyclerView newsRecyclerView;
    private RecyclerView.Adapter adapter;
    private List<News> newsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.appMainColor));
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // Reads "" when no count has been stored, leaving the header empty.
        String members = new SettingsStore(getApplicationContext()).getString("channelMembers");
        ((TextView)findViewById(R.id.tvMember)).setText(members);

        //Initializing the news list
        newsList = new ArrayList<>();

        // The adapter holds the same list object, so later changes to newsList plus the notify
        // calls are what update the view.
        adapter = new NewsAdapter(actSornaNews.this, newsList);

        newsRecyclerView = findViewById(R.id.news_recycler_view);
        newsRecyclerView.setHasFixedSize(true);
        newsRecyclerView.setLayoutManager(layoutManager);
        newsRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        //null item stands for the loading row
        newsList.add(null);

        // loadNews must run after the null row is added, because its callbacks remove the last
        // element expecting it to be that row.
        loadNews();

        findViewById(R.id.closeNewsSlider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.openChannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/" + getString(R.string.sornanews).replace("@", "")));
                startActivity(intent);
            }
        });

        new GuideDialog().show(this, findViewById(R.id.sornaGuide), getString(R.string.guideJoinChannel), "sornaGuide");
    }

    /**
     * Sends only the stored "secPa3" value as "pass" to the URL in R.string.wbsuNews and expects a
     * JSON object whose "items" array holds the news records.
     */
    void loadNews() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.wbsuNews),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            //Removing the loading item form the list
                            if (newsList.size() > 0) {
                                // Removing before notifying means the new size equals the old
                                // index: with [null], size 1 becomes 0 and notifyItemRemoved(0) is
                                // sent.
                                newsList.remove(newsList.size() - 1);
                            }
                            adapter.notifyItemRemoved(newsList.size());
                            //Converting the string to a json object
                            JSONObject object = new JSONObject(response);
                            //Parsing the object
                            // A missing or mistyped field stops parsing at that item; items
                            // already added stay in the list and a connection error toast is
                            // shown.
                            try {
                                JSONArray array = object.getJSONArray("items");
                                // An empty "items" array adds nothing, so the list stays empty.
                                if(object.getJSONArray("items").length()>0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject newsData = array.getJSONObject(i);
                                        // The id is passed both to the constructor and to
                                        // setNewsId.
                                        News news = new News(newsData.getString("id"));
                                        news.setNewsId(newsData.getString("id"));
                                        news.setNewsTitle(newsData.getString("title"));
                                        news.setNewsBody(newsData.getString("body"));
                                        news.setNewsPic(newsData.getString("pic"));
                                        news.setNewsPic1(newsData.getString("pic1"));
                                        news.setNewsPic2(newsData.getString("pic2"));
                                        news.setNewsPic3(newsData.getString("pic3"));
                                        news.setNewsFile(newsData.getString("file"));
                                        news.setNewsLikes(
                                                newsData.getInt("likes"));
                                        news.setNewsShares(
                                                newsData.getInt("shares"));
                                        news.setNewsVisits(
                                                newsData.getInt("visits"));
                                        news.setNewsDate(
                                                newsData.getString("date"));
                                        newsList.add(news);
                                        // After the add the new item sits at size - 1, e.g. the
                                        // third item gives size 3 and index 2.
                                        adapter.notifyItemInserted(newsList.size() - 1);
                                    }
                                }
                            } catch (JSONException e) {
                                new ToastHelper().showToast(getApplicationContext(), getString(R.string.connectionError), getString(R.string.iconInfo));
                            }

                        } catch (JSONException e) {
                            //a malformed response is ignored
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the loading row is still taken out of the list so it holds
                        // only news items, and a connection error toast is shown.
                        if (newsList.size() > 0) {
                            newsList.remove(newsList.size() - 1);
                            adapter.notifyItemRemoved(newsList.size());
                        }
                        new ToastHelper().showToast(getApplicationContext(), getString(R.string.connectionError), getString(R.string.iconInfo));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pass", new SettingsStore(getApplicationContext()).getString("secPa3"));
                return params;
            }
        };

        // Timeout 20000 ms with 2 retries, so up to three attempts; with the default multiplier of
        // 1 each retry doubles the timeout, giving 20 s, then 40 s, then 80 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adding our request to the queue
        Volley.newRequestQueue(this).add(stringRequest);
    }
}

/*
 * A started service that reports a like or share of a sound or news item to the server and updates
 * the screen ahead of the answer. Callers fill the static fields through initData or initDataNews
 * and then start the service. onStartCommand loads the settings and sendRequest reads those
 * statics, so the init call must come first. sendRequest colors the like button and raises the
 * shown count, posts a form, then on success bumps the model's counter and stores a liked flag. On
 * a network error it puts back the view state it captured.
 */
package services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import models.SoundItem;
import models.News;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import customs.fontIconTV;

import ir.farahang.sorna.R;

import java.util.HashMap;
import java.util.Map;

import main.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class lvs extends Service {

    /**
     * These statics are shared by every start. An init call made before an earlier reply arrives
     * overwrites what that reply's handler reads.
     */
    private static String contentId, action, type;
	private static String contentType = "sound";
    private static fontIconTV likeButton;
    private static TextView titleView;
    private static SoundItem sound;
    private static News news;
    private static SettingsStore prefs;

    public lvs() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = new SettingsStore(this.getApplicationContext());
        sendRequest();
        return super.onStartCommand(intent, flags, startId);
    }

    public static void initData(fontIconTV like, TextView title, String voiceId, String act, SoundItem soundItem, String actionType)
    {
        titleView = title;
        contentId = voiceId;
        action = act;
        likeButton = like;
        sound = soundItem;
        type = actionType;
        // This resets what initDataNews may have set to "news". Without it, a later sound would go
        // down the news branches.
        contentType = "sound";
    }

	public static void initDataNews(fontIconTV like, TextView title, String voiceId, String act, News newsItem, String actionType)
	{
		titleView = title;
		contentId = voiceId;
		action = act;
		likeButton = like;
		news = newsItem;
		// contentType takes the actionType argument, so callers pass "news" to reach the news
		// branches. type is left untouched, and sendRequest overwrites the "type" field with
		// contentType.
		contentType = actionType;
	}

    void sendRequest() {
        // What is shown before the server answers, to be taken back if the request fails.
        final fontIconTV like = likeButton;
        final int likeColor = likeButton.getCurrentTextColor();
        final TextView title = titleView;
        final CharSequence count = titleView != null ? titleView.getText() : null;
        try
        {
            if (action != null && action.equals("like"))
            {
                likeButton.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.Like));
                likeButton.setEnabled(false);
            }
            // The count text must parse as an integer, e.g. "12" becomes "13". Any other text
            // throws, and the catch asks this service to stop.
            if (!titleView.getText().toString().isEmpty()) {
                int likes = Integer.parseInt(titleView.getText().toString()) + 1;
                titleView.setText(String.valueOf(likes));
            }
        }
        catch (Exception e)
        {
            Intent _likeService = new Intent(getApplicationContext(), lvs.class);
            stopService(_likeService);
        }
        final Map<String, String> params = new HashMap<String, String>();
        String wbs = "";

		// type and pass are sent for both kinds of content. pass is the value stored under
		// "secPa3".
		params.put("type", type);
        params.put("pass",prefs.getString("secPa3"));


        if (contentType != null && contentType.equals("news")) {
            params.put("news_id",contentId);
            // The endpoint is a base string resource with the action appended, such as "like" or
            // "share".
            wbs =  getString(R.string.wbsNewsActions) + action;
			params.put("type", contentType);
        }
        else {
            // Only actions other than play-pause add a voice_id and set an endpoint.
            if (action != null && !action.equals("play-pause")) {
                params.put("voice_id", contentId);
                wbs = getString(R.string.wbsu) + action;
            }
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,wbs, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString turns a JSON boolean true into "true" as well, so both the boolean
                    // and the string count as success.
                    if (action != null && jsonObject.getString("result").equals("true")) {
                        // The test uses contains, so any action with "like" in it is handled here
                        // before share is checked.
                        if (action.contains("like")) {
							int likes;
							if (contentType.equals("news")) {
								likes = news.getNewsLikes();
							}
							else {
								likes = sound.getSoundLike();

							}
                            // The model's counter is raised here, separately from the on-screen
                            // text raised earlier, e.g. 4 likes become 5.
                            likes++;
							if (contentType.equals("news")) {
								news.setNewsLikes(likes);
                                // Flag keys are the content id plus a suffix. For id 17 they are
                                // "17newsLiked" here and "17Liked" for a sound, so the two kinds
                                // never share a key.
                                prefs.setBoolean(contentId + "newsLiked", true);
							}
							else {
								sound.setSoundLike(likes);
                                prefs.setBoolean(contentId + "Liked", true);
							}
                            // stopSelf runs only after a successful like or share, or a failed
                            // request. Every other outcome leaves the service running.
                            stopSelf();
                        } else if (action.contains("share")) {
							if (contentType.equals("news")) {
								int shares = news.getNewsShares() + 1;
								news.setNewsShares(shares);
								stopSelf();
							}
							else {
								int shares = sound.getSoundShares() + 1;
								sound.setSoundShares(shares);
								stopSelf();
							}
                        }
                    }
                } catch (JSONException e) {
                            // Of the answers, only one that cannot be parsed re-enables the button. A
                            // "result" other than "true" leaves it disabled.
                            if (likeButton != null) {
                                likeButton.setEnabled(true);
                            }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // These are the locals captured before the request, not the statics, so a newer
                // init call cannot send the restore to other views.
                like.setTextColor(likeColor);
                like.setEnabled(true);
                if (title != null) {
                    title.setText(count);
                }
                stopSelf();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return  params;
            }
        };


        int socketTimeout = 20000;// 20 seconds
        // Volley's DefaultRetryPolicy adds timeout × multiplier on each retry. With 2 retries, the
        // three attempts wait 20, 40 and 80 seconds.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);

        strReq.setRetryPolicy(policy);
        // A new request queue is created on every start of the service.
        Volley.newRequestQueue(this).add(strReq);
    }
}

/*
 * Sends a messaging token to the server and stores it locally once the server confirms it. Each
 * start posts one Volley request to the regUrl string resource with the token from the "fcmToken"
 * extra, the stored device id, the stored "secPa3" value and the app version. Both the success and
 * the error listener stop the service for that start id.
 */
package fcm;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.farahang.sorna.R;

import java.util.HashMap;
import java.util.Map;

import main.SettingsStore;

import org.json.JSONObject;

public class registerOnServer extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.regUrl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    // The token is saved only when "err" is false and "message" is "success"; a
                    // reply that is not JSON or lacks either key is ignored, and the service still
                    // stops.
                    if(!data.getBoolean("err") && data.getString("message").equals("success")){
                        new SettingsStore(getApplicationContext()).setString("fcmToken", intent.getStringExtra("fcmToken"));
                    }

                } catch (Exception e) {
                }
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so an earlier reply cannot end a newer registration.
                stopSelf(startId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopSelf(startId);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String versionName = "Unknown Version";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("regid",intent.getStringExtra("fcmToken"));
                params.put("devid",new SettingsStore(getApplicationContext()).getString("DEVICE_ID"));
                params.put("pass",new SettingsStore(getApplicationContext()).getString("secPa3"));
                params.put("ver",versionName);
                return params;
            }
        };
        // The timeout starts at 10 seconds and, with multiplier 1, doubles on each of up to 2
        // retries: 10, 20, then 40 seconds. A new request queue is made on each start.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.0f));
        Volley.newRequestQueue(this).add(request);
        // If the service is killed before the reply, it is started again with this same intent.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service works only through startService.
        return null;
    }
}

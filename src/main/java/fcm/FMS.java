/*
 * Turns each incoming push message into stored settings and a system notification.
 * onMessageReceived parses the message data as JSON and hands it to handleMessage. That method
 * branches on the "type" key and reads its payload from the nested "data" JSON string. It writes
 * flags and payloads to SettingsStore for other screens to pick up, then picks a notification id
 * and a tap intent. A clearData message or an inactive event only changes settings, and an update
 * message notifies only when its version differs from the installed one. The notification's
 * picture is downloaded on the same thread before the notification is posted, and any missing key
 * ends handling silently, keeping whatever settings were already written.
 */
package fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import models.SoundItem;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.farahang.sorna.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import main.SettingsStore;
import main.AppHelper;
import main.mainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FMS extends FirebaseMessagingService {

    /**
     * The data map is turned into a string and parsed as JSON; a parse failure is printed and the
     * message is dropped with no notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            if (message.getData() != null) {
                    handleMessage(new JSONObject(message.getData().toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a "type" string and a "data" string that itself holds JSON with at least a "title". A
     * missing "title" throws before any type is checked, so even a clearData message without one
     * does nothing.
     */
    private void handleMessage(JSONObject message) {
        SettingsStore settingsStore = new SettingsStore(getApplicationContext());
        try {
            // pID is both the notification id and the PendingIntent request code, so a later
            // message with the same id replaces the earlier notification. It stays 100 unless a
            // branch below changes it.
            int pID = 100;
            String picUrl = "", title = "";
            JSONObject dataJs = new JSONObject(message.getString("data"));
            title = dataJs.getString("title");
            //data code
            if("clearData".equals(message.getString("type"))){
                // clearData wipes all preferences and returns before any notification is built.
                settingsStore.clearPreferences();
                return;
            }else if("event".equals(message.getString("type")) && !dataJs.getBoolean("active")){
                settingsStore.setString("mainBackPic","");
                settingsStore.setBoolean("haveEvent",false);
                return;
            }
            // The main activity with no action or extras is the tap target as is for event,
            // advertise, verify and any unknown type.
            Intent notificationIntent = new Intent(this, mainActivity.class);
            if("newvoice".equals(message.getString("type"))) {
                // The category picks both the notification id and the page extra: category 4 gives
                // id 4, pageType "BaloneKhial" and the title prefixed with the balloonsThought
                // string. A category outside 1 to 6 keeps the plain title and adds no pageType,
                // but still becomes the id and still gets the "openMF" action.
                pID = dataJs.getInt("category");
                picUrl = dataJs.getString("pic");
                notificationIntent.setAction("openMF");
                if (pID == 1) {
                    //sheypor
                    notificationIntent.putExtra("pageType", "Sheypor");
                    title = getString(R.string.trumpet) + " : " + dataJs.getString("title");
                } else if (pID == 2) {
                    //myMusic
                    notificationIntent.putExtra("pageType", "myMusic");
                    title = getString(R.string.myMusic) + " : " + dataJs.getString("title");
                } else if (pID == 3) {
                    //falgosh
                    notificationIntent.putExtra("pageType", "falgosh");
                    title = getString(R.string.eavesdrop) + " : " + dataJs.getString("title");
                } else if (pID == 4) {
                    //baloon
                    notificationIntent.putExtra("pageType", "BaloneKhial");
                    title = getString(R.string.balloonsThought) + " : " + dataJs.getString("title");
                } else if (pID == 5) {
                    //ketoon
                    notificationIntent.putExtra("pageType", "sokhanKetab");
                    title = getString(R.string.audioBook) + " : " + dataJs.getString("title");
                } else if (pID == 6) {
                    //myvoice
                    notificationIntent.putExtra("pageType", "yourVoice");
                    title = getString(R.string.yourVoice) + " : " + dataJs.getString("title");
                }
            }else if("event".equals(message.getString("type"))){
                // An active event uses "notif-pic" for the notification picture and "back-pic" as
                // the stored main background.
                picUrl = dataJs.getString("notif-pic");

                SoundItem soundItem;
                List<SoundItem> eventList=new ArrayList<>();
                try {
                    // The event is saved as a one-item list under "eventList" with id "0" and
                    // zeroed counters; newPlaySound and haveEvent are raised, and pauseEvent is
                    // the inverse of "autoplay".
                    soundItem = new SoundItem("0");
                    soundItem.setSoundPic(dataJs.getString("back-pic"));
                    // The background is stored before "url" and "title" are read, so a payload
                    // missing either keeps the new background but sets no event flags, because the
                    // catch below skips the rest.
                    settingsStore.setString("mainBackPic",dataJs.getString("back-pic"));
                    soundItem.setSoundSrc(dataJs.getString("url"));
                    try {
                        // A missing "description" only blanks the description; HTML markup is
                        // reduced to its plain text.
                        soundItem.setSoundDescription(Html.fromHtml(dataJs.getString("description")).toString());
                    } catch (JSONException e) {
                        soundItem.setSoundDescription("");
                        e.printStackTrace();
                    }
                    soundItem.setSoundTitle(AppHelper.fromHtml(dataJs.getString("title")));
                    soundItem.setSoundVisits(0);
                    soundItem.setSoundLike(0);
                    soundItem.setSoundShares(0);
                    soundItem.setSoundDate("");
                    soundItem.setSoundSummary("");
                    soundItem.setSoundTime("");
                    soundItem.setSoundSize("");

                    eventList.add(soundItem);
                    settingsStore.setBoolean("newPlaySound",true);
                    settingsStore.setBoolean("haveEvent",true);
                    if (dataJs.getBoolean("autoplay")) {
                        settingsStore.setBoolean("pauseEvent", false);
                    } else {
                        settingsStore.setBoolean("pauseEvent", true);
                    }
                    settingsStore.saveList("eventList", eventList);

                } catch (JSONException e) {
                    // the notification is still shown
                }

            }else if("update".equals(message.getString("type"))){
                // An update tap opens the app's page through a market: URI in a new task instead
                // of the main activity.
                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ir.farahang.sorna"));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pID=101;
            }else if("advertise".equals(message.getString("type"))){
                // Advertise and verify store their whole payload as JSON text plus a flag for
                // other screens to read, and keep the main activity as tap target.
                settingsStore.setString("adData",dataJs.toString());
                settingsStore.setBoolean("newAdvertise",true);
                pID=102;
            }else if("verify".equals(message.getString("type"))){
                settingsStore.setString("verifyData",dataJs.toString());
                settingsStore.setBoolean("newVerify",true);
                pID=103;
            }
            // CLEAR_TOP and NEW_TASK are added to every tap intent, the market one included.
            // FLAG_ONE_SHOT lets the PendingIntent fire for a single tap.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, pID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Bitmap largeIcon;
            // The picture is fetched synchronously before the notification is built. A picture
            // that fails to load gives the app icon, and a stream that doesn't decode gives a null
            // large icon.
            if(!picUrl.isEmpty()) {
                try {
                    // The download blocks this thread; the messaging library calls
                    // onMessageReceived off the main thread, so the UI is not stalled.
                    HttpURLConnection connection = (HttpURLConnection) new URL(picUrl).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream picStream = connection.getInputStream();
                    largeIcon = BitmapFactory.decodeStream(picStream);
                    picStream.close();
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorna_icon);
                }
            }else{
                largeIcon=BitmapFactory.decodeResource(getResources(), R.drawable.sorna_icon);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The app name is the content title and the built message title is the text; auto
            // cancel removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(largeIcon)
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            try {
                // An update notifies, and sets newUpdate, only when the installed versionName
                // differs from "version": installed "2.1" with "2.2" posts it, while equal strings
                // post nothing and set no flag.
                if ("update".equals(message.getString("type"))) {
                    if (!String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).equals(dataJs.getString("version"))) {
                        settingsStore.setBoolean("newUpdate",true);
                        notificationManager.notify(pID, notificationBuilder.build());
                    }
                }else {
                    notificationManager.notify(pID, notificationBuilder.build());
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }catch (JSONException e) {
        }
    }


    /**
     * API 21 and later get the separate sorna_notif drawable as small icon; older versions use
     * sorna_icon, the same drawable as the large-icon fallback.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.sorna_notif : R.drawable.sorna_icon;
    }

}

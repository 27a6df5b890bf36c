/*
 * Runs the app's home screen: it wires the menu, gates it on server-supplied flags, and drives an
 * event-audio drawer that plays through a shared audio service. onCreate builds remote-config
 * settings and a SettingsStore, then calls setupUi and fetchInitialConfig, which POSTs for initial
 * data. onPostResume fetches Firebase Remote Config on every resume. Both responses write the same
 * SettingsStore keys and fields: preventApp, toastMessage, the alert strip and the GIF banner, so
 * whichever response arrives last decides what shows. The notif part of the initial data saves an
 * eventList and calls setupEventDrawer. Local broadcast receivers, registered once in onResume and
 * removed in onDestroy, keep the seek bar, play button, loading image and drawer in step with the
 * player.
 */
package main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.picasso.Picasso;

import models.SoundItem;

import customs.PromptDialog;
import services.ShareDialogHelper;
import customs.ToastHelper;
import customs.fontIconTV;

import fcm.registerOnServer;

import ir.farahang.sorna.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.DownloadHelper;
import services.lvs;

public class mainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Key-value store built in onCreate before setupUi and fetchInitialConfig run. Flags such as
     * newUpdate, newAdvertise, haveEvent, pauseEvent and newPlaySound carry state between launches
     * and between the drawer callbacks.
     */
    SettingsStore prefs;
    Activity activity;
    Dialog currentDialog;
    /**
     * preventApp gates the menu in onClick and is written by both the remote config and the
     * initial-data response. receiversRegistered makes onResume register its receivers only once.
     * alertVisible, once remote config shows its message, stops fetchInitialConfig from
     * overwriting the alert strip, but only when remote config handled it first.
     */
    boolean preventApp, receiversRegistered, alertVisible;
    /**
     * Text of the toast shown for a gated menu click. It comes from remote config's toastMsg or
     * from the disable entry's message, and stays null if neither has been received.
     */
    String toastMessage;
    FirebaseRemoteConfig remoteConfig;
    /**
     * Kept so onDestroy can give up the audio focus requested in onCreate with this activity as
     * the listener.
     */
    private AudioManager audioManager;
    // the uncaught exception handler in place before this screen's own
    private Thread.UncaughtExceptionHandler crashHandler;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A zero expiration asks for fresh values on every fetch. With developer mode turned on in
        // onCreate, these repeated fetches are not throttled.
        long cacheExpiration = 0;
        remoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Makes the fetched values visible to getString. Until this runs,
                        // appConfig returns the default set in onCreate, and the parse below falls
                        // into the silent catch.
                        remoteConfig.activateFetched();
                        try {
                            final JSONObject config = new JSONObject(remoteConfig.getString("appConfig"));
                            JSONObject version = config.getJSONObject("version");
                            // preventApp is taken from the config only when this build does not
                            // match. For example, verCode 39 adopts the config value, while
                            // verCode 40 with verName 1.95 leaves preventApp as it was. Because of
                            // the OR, any single mismatch is enough.
                            if (version.getInt("verCode") < 40 || !version.getString("verName").equals("1.95"))
                                preventApp = config.getBoolean("preventApp");
                            // re-register the fcm token if requested by remoteConfig
                            if (config.getBoolean("refreshToken") && FirebaseInstanceId.getInstance().getToken() != null) {
                                startService(new Intent(mainActivity.this, registerOnServer.class)
                                        .putExtra("fcmToken",FirebaseInstanceId.getInstance().getToken()));
                            }
                            // True only when the config names a devId equal to the DEVICE_ID that
                            // onCreate stored from Settings.Secure.ANDROID_ID.
                            boolean isSpecialDev = config.getJSONObject("version").has("devId") && config.getJSONObject("version")
                                    .getString("devId").equals(prefs.getString("DEVICE_ID"));
                            // The message is shown only when its text is non-empty, its show flag
                            // is true, and either this device is the special one or the config's
                            // version fields meet verCode 40 or name 1.95. This compares the
                            // config's values, not the installed build's.
                            if (!config.getJSONObject("mainPageMsg").getString("message").isEmpty()
                                    && config.getJSONObject("mainPageMsg").getBoolean("show")
                                    && (isSpecialDev || 40 <= config.getJSONObject("version").getInt("verCode")
                                    || config.getJSONObject("version").getString("verName").equals("1.95"))
                                    ) {
                                // setup alertView
                                findViewById(R.id.llAlert).setVisibility(View.VISIBLE);
                                // Set before fetchInitialConfig's alert block runs its check. If
                                // the initial-data response arrived earlier, that block has
                                // already painted the strip, and this code overwrites it.
                                alertVisible = true;
                                TextView tvAlert = findViewById(R.id.tvAlertMessage);
                                tvAlert.setText(config.getJSONObject("mainPageMsg").getString("message"));
                                // Replaces any message set from the disable entry, so later gated
                                // clicks show the remote-config text.
                                toastMessage = config.getString("toastMsg");
                                // check for alert link
                                if (config.getJSONObject("mainPageMsg").has("link")
                                        && !config.getJSONObject("mainPageMsg").getString("link").isEmpty()
                                        )
                                    findViewById(R.id.llAlert).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                String goal = config.getJSONObject("mainPageMsg").getString("link");
                                                // verifying link format
                                                if (!(goal.startsWith("http:") || goal.startsWith("https:")))
                                                    goal = "http://" + goal;

                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goal)));
                                            } catch (JSONException e) {
                                            }
                                        }
                                    });
                            }

                            // setup gifBanner
                            final JSONObject gifBanner = config.getJSONObject("gifBanner");
                            // When visible, the address and link are saved to prefs so the click
                            // handler reads them later. The image is loaded twice from the same
                            // address: once directly, and once from the value just stored.
                            if (gifBanner.getBoolean("visible")) {
                                // setting gifBanner file
                                String adLink = gifBanner.getString("gifAddress");
                                prefs.setString("adGifFile", adLink);
                                prefs.setString("adGifLink", gifBanner.getString("gifLink"));
                                Glide.with(activity)
                                        .load(adLink)
                                        .into((ImageView) findViewById(R.id.adGif));
                                prefs.setBoolean("adGifVisibility", true);
                                findViewById(R.id.adGif).setVisibility(View.VISIBLE);
                                //setting gif ad
                                Glide.with(activity).load(prefs.getString("adGifFile"))
                                        .into((ImageView) findViewById(R.id.adGif));
                                findViewById(R.id.adGif).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // open gif link and log the click to server
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("adGifLink"))));
                                        try {
                                            // Here the banner id is read as a string. The
                                            // initial-data path reads it as an int and converts
                                            // it.
                                            logGifClick(gifBanner.getString("gifId"));
                                        } catch (JSONException e) {
                                        }
                                    }
                                });

                            } else {
                                // Saving false lets other readers of adGifVisibility know the
                                // banner was hidden by config.
                                prefs.setBoolean("adGifVisibility", false);
                                findViewById(R.id.adGif).setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // On failure, preventApp and every view keep whatever state they already had.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Task failed with an exception
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting fcmInstance remoteConfig
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode lifts the fetch throttling, so the zero-expiration fetch in onPostResume
        // reaches the server every time.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        HashMap<String, Object> remoteConfigDefaults = new HashMap<>();
        // This default is what getString returns for appConfig before any fetched value has been
        // activated.
        remoteConfigDefaults.put("appConfig", "");
        remoteConfig.setDefaults(remoteConfigDefaults);

        // Must come before setupUi and the listeners, because they look up views by id in this
        // layout.
        setContentView(R.layout.activity_main);

        // Get the AudioManager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // check if dialog action is off then make dialog to do action
        try {
            // When the activity is launched with an appAction extra while the audio service is
            // bound, the player dialog acts on the service's current track. Any exception thrown
            // here is swallowed.
            if (application.isServiceBound && getIntent().getStringExtra("appAction") != null)
                PlayerDialog.getInstance().makeDialog(this, application.audioService.currentIndex, getIntent().getStringExtra("appAction"));
        } catch (Exception ignored) {
        }

        // Assigned before setupUi and the network callbacks, which all pass this field to dialogs,
        // Glide and Picasso.
        activity = this;
        // Global Activity for all applications classes
        AppHelper.getInstance().setActivity(this);
        // Built here and used by onPostResume, setupUi, fetchInitialConfig and every listener, so
        // it has to stay ahead of them.
        prefs = new SettingsStore(this);
        // getting device id to send to server
        String deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Compared later against devId in remote config and in the singleAlert of the initial
        // data.
        prefs.setString("DEVICE_ID", deviceID);

        setupUi();

        // work against unwanted crashes: stop the audio, then hand the crash on to the handler before
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new handler stops service audio and then passes the crash to the previous handler.
        // onDestroy puts the previous handler back. If there was no previous handler, only the
        // audio is stopped.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
                if (application.audioService != null)
                    application.audioService.stopAudio();
                if (crashHandler != null)
                    crashHandler.uncaughtException(thread, ex);
            }
        });

        fetchInitialConfig();

        // The openMF action opens mainMF directly. myMusic and falgosh go as the intent action,
        // matching how onClick opens them, and any other pageType goes as an extra.
        if (getIntent().getAction() != null && getIntent().getAction().equals("openMF")) {
            String mfType = getIntent().getStringExtra("pageType");
            Intent mfIntent = new Intent(mainActivity.this, mainMF.class);
            if (mfType.equals("myMusic") || mfType.equals("falgosh"))
                mfIntent.setAction(mfType);
            else
                mfIntent.putExtra("pageType", mfType);
            startActivity(mfIntent);
        }

        // check for registration is done before
        if (FirebaseInstanceId.getInstance().getToken() != null
                && !prefs.getString("fcmToken").equals(FirebaseInstanceId.getInstance().getToken()))
            startService(new Intent(mainActivity.this, registerOnServer.class)
                    .putExtra("fcmToken", FirebaseInstanceId.getInstance().getToken()));

        // Each analytics event is guarded by its own stored flag, so it is logged once per install
        // for as long as the stored prefs survive.
        if (!prefs.getBoolean("IV VN 1.95 Registered")) {
            Answers.getInstance().logCustom(new CustomEvent("Installed Versions").putCustomAttribute("Version Name", "1.95"));
            prefs.setBoolean("IV VN 1.95 Registered", true);
        }
        if (!prefs.getBoolean("IV VC 40 Registered")) {
            Answers.getInstance().logCustom(new CustomEvent("Installed Versions").putCustomAttribute("Version Code", 40));
            prefs.setBoolean("IV VC 40 Registered", true);
        }
        if (!prefs.getBoolean("Registered from Version 1.3")) {
            Answers.getInstance().logCustom(new CustomEvent("All Installed From Ver 1.3"));
            prefs.setBoolean("Registered from Version 1.3", true);
        }
    }

    /**
     * Shows dialogs that an earlier launch flagged, loads the saved header picture, routes the
     * eight menu items to onClick, and asks for storage permission. It relies on prefs and
     * activity already being set.
     */
    void setupUi() {
        // set main layout statas bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.EventBg));
        // check if new update or advertise available!
        if (prefs.getBoolean("newUpdate")) {
            // The flag is cleared right after showing, so the update dialog appears only once per
            // flagging.
            currentDialog = new PromptDialog(activity, 3, "update", "", "").showDialog();
            prefs.setBoolean("newUpdate", false);
        }
        if (prefs.getBoolean("newAdvertise")) {
            try {
                JSONObject jsonObject = new JSONObject(prefs.getString("adData"));
                // An adUrl longer than one character picks mode 2, and anything shorter picks mode
                // 1. adData and newAdvertise are written by the disable branch of
                // fetchInitialConfig.
                if (jsonObject.getString("adUrl").length() > 1)
                    currentDialog = new PromptDialog(activity, 2, "advertise", "", "").showDialog();
                else
                    currentDialog = new PromptDialog(activity, 1, "advertise", "", "").showDialog();
            } catch (JSONException e) {
            }
            // Cleared even when adData fails to parse, so a bad payload is not retried on the next
            // launch.
            prefs.setBoolean("newAdvertise", false);
        }

        try {
            // mainBackPic is saved from the back-pic of a previous notif response. A missing or
            // bad value is ignored.
            Picasso.with(activity).load(prefs.getString("mainBackPic"))
                    .into((ImageView) findViewById(R.id.header_bg));
        } catch (Exception e) { /*no pic for initial view defined*/ }

        // setting listener for main menu items

        findViewById(R.id.llMyMusic).setOnClickListener(this);
        // Every menu item shares onClick, which tells them apart by view id.
        findViewById(R.id.llYourVoice).setOnClickListener(this);
        findViewById(R.id.llSokhanKetab).setOnClickListener(this);
        findViewById(R.id.llFalgosh).setOnClickListener(this);
        findViewById(R.id.llBalonKhial).setOnClickListener(this);
        findViewById(R.id.llSheypor).setOnClickListener(this);
        findViewById(R.id.llContactUs).setOnClickListener(this);
        findViewById(R.id.llTelegramNews).setOnClickListener(this);


        // request permission on write external storage
        boolean haveWriteStoragePermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // The explanation dialog appears only while permission is missing and the flag is unset.
        // onRequestPermissionsResult sets the flag for request 111 whether permission was granted
        // or denied, so the user is asked at most once this way.
        if (!haveWriteStoragePermission && !prefs.getBoolean("don'tGetPermission")) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("مجوز دسترسی به فایل ها")
                    .setMessage("برای دانلود و ارسال فایل ، نیاز به مجوز می‌باشد ، لطفا مجوز مربوطه را تایید نمایید.")
                    .setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 111 is the one onRequestPermissionsResult checks.
                            ActivityCompat.requestPermissions(mainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                        }
                    }).create();

            alertDialog.show();
        }

    }

    /**
     * POSTs to the initial endpoint with no parameters and applies the response in one try block.
     * A missing gif, notif or disable key, or a wrong type, silently skips every step after it.
     * The order is custom UI, GIF banner, event notif, version gate, counters, one-time message,
     * general alert, and single-device alert.
     */
    void fetchInitialConfig() {
        // check if new notif or update avalable
        StringRequest initRequest = new StringRequest(Request.Method.POST, "http://radio-app.example/api/v2/initial/list",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject jsonResponse = new JSONObject(response);

                            // handle customUi configs when appConfigs can't access
                            try {
                                // getJSONObject throws when the key is absent, so the null check
                                // below always passes. A missing customConfigs lands in the catch
                                // and does not stop the steps that follow.
                                JSONObject customUiConfigs = jsonResponse.getJSONObject("customConfigs");
                                if (customUiConfigs != null) {
                                    // fetch custom mainBackPic
                                    try {
                                        Picasso.with(activity)
                                                .load(customUiConfigs.getString("mainBackPic"))
                                                .into((ImageView) findViewById(R.id.header_bg));
                                    } catch (Exception e) { /*no pic for initial view defined*/ }
                                }
                            } catch (JSONException e) {
                                // no customConfigs defined
                            }

                            // saving ad gif
                            final JSONArray gif = jsonResponse.getJSONArray("gif");
                            // Only the first entry is used. An empty array leaves the banner and
                            // its saved prefs as they were.
                            if (gif.length() > 0) {
                                String gifAddress = gif.getJSONObject(0).getString("src");
                                prefs.setString("adGifFile", gifAddress);
                                prefs.setString("adGifLink", gif.getJSONObject(0).getString("link"));
                                Glide.with(activity)
                                        .load(gifAddress)
                                        .into((ImageView) findViewById(R.id.adGif));
                                // A true visibility shows the banner, but false does not hide it.
                                // The view keeps its current state and only the pref records
                                // false.
                                Boolean gifVisibility = gif.getJSONObject(0).getBoolean("visibility");
                                prefs.setBoolean("adGifVisibility", gifVisibility);
                                if (gifVisibility)
                                    findViewById(R.id.adGif).setVisibility(View.VISIBLE);
                                // action for gif banner click!
                                Glide.with(activity).load(prefs.getString("adGifFile"))
                                        .into((ImageView) findViewById(R.id.adGif));
                                findViewById(R.id.adGif).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // open gif link and log the click to server
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("adGifLink"))));
                                        try {
                                            // The id is read as an int here and sent as a string.
                                            logGifClick(String.valueOf(gif.getJSONObject(0).getInt("id")));
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            }
                            //checking for notification
                            final JSONObject notifInfo = jsonResponse.getJSONObject("notif");
                            // When the notif is active, a single-item event list is built, saved
                            // and shown in the drawer. When it is inactive, haveEvent is cleared
                            // so onResume will not rebuild the drawer.
                            if (notifInfo != null && notifInfo.getBoolean("active")) {
                                List<SoundItem> pushedAudio = new ArrayList<>();
                                try {
                                    // back-pic is saved for the header picture that setupUi loads
                                    // on the next launch.
                                    SoundItem soundItem = new SoundItem(String.valueOf(notifInfo.getInt("id")));
                                    soundItem.setSoundPic(notifInfo.getString("notif-pic"));
                                    prefs.setString("mainBackPic", notifInfo.getString("back-pic"));
                                    soundItem.setSoundSrc(notifInfo.getString("url"));
                                    if (notifInfo.has("description") && !notifInfo.getString("description").isEmpty()) {
                                        soundItem.setSoundDescription(AppHelper.fromHtml(notifInfo.getString("description")));
                                    } else {
                                        soundItem.setSoundDescription("");
                                    }
                                    soundItem.setSoundTitle(AppHelper.fromHtml(notifInfo.getString("title")));
                                    // Fields the notif does not supply are set to zero or empty so
                                    // the SoundItem is fully filled in.
                                    soundItem.setSoundVisits(0);
                                    soundItem.setSoundLike(0);
                                    soundItem.setSoundShares(0);
                                    soundItem.setSoundDate("");
                                    soundItem.setSoundSummary("");
                                    soundItem.setSoundTime("");
                                    soundItem.setSoundSize("");
                                    pushedAudio.add(soundItem);
                                    // set prefs for event play & setup drawer
                                    prefs.setBoolean("newPlaySound", true);
                                    prefs.setBoolean("haveEvent", true);
                                    if (notifInfo.getBoolean("autoplay"))
                                        prefs.setBoolean("pauseEvent", false);
                                    // Must be saved before setupEventDrawer, which reads the list
                                    // back with loadList.
                                    prefs.saveList("eventList", pushedAudio);
                                    setupEventDrawer();
                                } catch (JSONException e) {
                                }
                            } else
                                prefs.setBoolean("haveEvent", false);
                            // check if old version can use new update or not
                            PackageInfo pInfo = mainActivity.this.getPackageManager().getPackageInfo(mainActivity.this.getPackageName(), 0);
                            // The installed build's code, used both for the disable check and for
                            // versionAlert.
                            final int versionCode = pInfo.versionCode;
                            JSONArray disableInfo = jsonResponse.getJSONArray("disable");
                            // When the list is non-empty, its first entry decides the gate. It
                            // also supplies secPa3, which logGifClick sends as pass, and the ovDis
                            // link and message.
                            if (disableInfo.length() > 0) {
                                // disable this version if it is too old
                                if (versionCode <= disableInfo.getJSONObject(0).getInt("ver")) {
                                    preventApp = true;
                                    JSONObject updateMessage = new JSONObject();
                                    updateMessage.put("title", "پیام مهم!");
                                    updateMessage.put("text", disableInfo.getJSONObject(0).getString("message"));
                                    updateMessage.put("adUrl", disableInfo.getJSONObject(0).getString("link"));
                                    // The message becomes the gated toast and the text of an
                                    // advertise dialog. Setting newAdvertise makes setupUi show
                                    // that dialog on the next launch.
                                    toastMessage = disableInfo.getJSONObject(0).getString("message");
                                    prefs.setString("adData", updateMessage.toString());
                                    prefs.setBoolean("newAdvertise", true);
                                } else
                                    preventApp = false;

                                // update secPass and app overview dismiss info from server
                                prefs.setString("secPa3", "PASS_PREFIX" + disableInfo.optJSONObject(0).get("pic"));
                                prefs.setString("ovDisLink", disableInfo.getJSONObject(0).getString("link"));
                                prefs.setString("ovDisMessage", disableInfo.getJSONObject(0).getString("message"));
                            }
                            // setting new prefs for UI update
                            prefs.setString("channelMembers", String.valueOf(jsonResponse.optDouble("members")));
                            // optString returns an empty string for missing keys, so these
                            // counters never abort the parse. channelMembers uses optDouble, which
                            // yields NaN when the key is absent.
                            prefs.setString("allVoices", jsonResponse.optString("all_user_Voice_count"));
                            prefs.setString("acceptedVoices", jsonResponse.optString("accepted_user_Voice_count"));
                            prefs.setString("eventName", jsonResponse.optString("event_name"));
                            prefs.setString("programListPic", jsonResponse.optString("program_list"));
                            // show notif message
                            final JSONObject initialMessage = jsonResponse.optJSONObject("message");
                            // Shown once for each messageVer. For example, messageVer 7 sets the
                            // flag initMessageVer7, and a later messageVer 8 shows again.
                            if (initialMessage != null && initialMessage.getBoolean("show") && !prefs.getBoolean("initMessageVer" + initialMessage.getString("messageVer"))) {
                                new PromptDialog(activity, 1, "notify", initialMessage.getString("messageTitle"), initialMessage.getString("messageBody")).showDialog();
                                prefs.setBoolean("initMessageVer" + initialMessage.getString("messageVer"), true);
                            }

                            // show alertMessage
                            final JSONObject alert = jsonResponse.optJSONObject("alert");
                            // Skipped when remote config has already shown its message. Otherwise
                            // the strip is shown or hidden according to alert.
                            if (!alertVisible){
                                if (alert != null && alert.getBoolean("showAlert")) {
                                    findViewById(R.id.llAlert).setVisibility(View.VISIBLE);
                                    TextView tvAlert = findViewById(R.id.tvAlertMessage);
                                    tvAlert.setText(alert.getString("alertText"));
                                    if (alert.has("alertLink") && !alert.getString("alertLink").isEmpty())
                                        findViewById(R.id.llAlert).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    String goal = alert.getString("alertLink");
                                                    // verifying link format
                                                    if (!(goal.startsWith("http:") || goal.startsWith("https:")))
                                                        goal = "http://" + goal;

                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goal)));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    // For a versionAlert, the strip is hidden when alertVer equals
                                    // the installed code, for example 40 on build 40. Otherwise
                                    // the text is swapped for alertTextVer.
                                    if (alert.get("alertType").equals("versionAlert")) {
                                        if (alert.getString("alertVer").equals(String.valueOf(versionCode)))
                                            findViewById(R.id.llAlert).setVisibility(View.GONE);
                                        else
                                            tvAlert.setText(alert.getString("alertTextVer"));
                                    }
                                } else
                                    findViewById(R.id.llAlert).setVisibility(View.GONE);
                            }
                            // controlling single device alert
                            final JSONObject singleDevAlert = jsonResponse.optJSONObject("singleAlert");
                            // Applied whatever the state of alertVisible, but only on the device
                            // whose DEVICE_ID matches devId. It can therefore replace either of
                            // the other alerts.
                            if (singleDevAlert != null && singleDevAlert.getBoolean("showAlert")) {
                                if (singleDevAlert.getString("devId").equals(prefs.getString("DEVICE_ID"))) {
                                    findViewById(R.id.llAlert).setVisibility(View.VISIBLE);
                                    TextView tvAlert = findViewById(R.id.tvAlertMessage);
                                    tvAlert.setText(singleDevAlert.getString("alertText"));
                                    // Any alertLink key, even an empty one, attaches the click
                                    // listener here.
                                    if (singleDevAlert.has("alertLink")) {
                                        findViewById(R.id.llAlert).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    String goal = singleDevAlert.getString("alertLink");
                                                    // verifying link format
                                                    if (!(goal.startsWith("http:") || goal.startsWith("https:")))
                                                        goal = "http://" + goal;

                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goal)));
                                                } catch (JSONException e) {
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                        } catch (JSONException | PackageManager.NameNotFoundException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Allows 20 seconds per attempt and two retries with the default backoff.
        initRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new queue is created on each call, so each fetch uses its own queue.
        Volley.newRequestQueue(this).add(initRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 111 from setupUi is handled. Request 112 from the download button is not
        // handled here. The flag is set whatever grantResults holds.
        if (requestCode == 111) {
            SettingsStore prefs = new SettingsStore(this);
            prefs.setBoolean("don'tGetPermission", true);
        }
    }

    /**
     * Checks the network first for every item, including contact. Contact opens even when
     * preventApp is true. Every other item is blocked when preventApp is true, and the toast is
     * shown instead.
     */
    @Override
    public void onClick(View v) {
        if (!new NetworkChecker(activity).isConnectingToNetwork())
            new ToastHelper().showToast(
                    activity,
                    getString(R.string.checkConnection),
                    getString(R.string.iconInfo)
            );
        else if (v.getId() == R.id.llContactUs) {
            startActivity(new Intent(getApplicationContext(), actContactUs.class));
        } else if (!preventApp) {
            // Telegram news, myMusic and falgosh are matched first and need no pageType extra. The
            // remaining ids fall through to build a mainMF intent with a pageType extra.
            if (v.getId() == R.id.llTelegramNews)
                startActivity(new Intent(getApplicationContext(), actSornaNews.class));
            else if (v.getId() == R.id.llMyMusic) {
                startActivity(new Intent(this, mainMF.class).setAction("myMusic"));
            } else if (v.getId() == R.id.llFalgosh) {
                startActivity(new Intent(this, mainMF.class).setAction("falgosh"));
            } else {
                Intent intent = new Intent(getApplicationContext(), mainMF.class);
                if (v.getId() == (R.id.llYourVoice)) {
                    intent.putExtra("pageType", "yourVoice");
                } else if (v.getId() == (R.id.llFalgosh)) {
                    intent.putExtra("pageType", "Falgosh");
                } else if (v.getId() == (R.id.llSokhanKetab)) {
                    intent.putExtra("pageType", "sokhanKetab");
                } else if (v.getId() == (R.id.llBalonKhial)) {
                    intent.putExtra("pageType", "BaloneKhial");
                } else if (v.getId() == (R.id.llSheypor)) {
                    intent.putExtra("pageType", "Sheypor");
                }

                if (!preventApp) {
                    startActivity(intent);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(prefs.getString("verifyData"));
                        if (jsonObject.getString("adUrl").length() > 1)
                            currentDialog = new PromptDialog(activity, 2, "advertise", "", "").showDialog();
                        else
                            currentDialog = new PromptDialog(activity, 1, "advertise", "", "").showDialog();
                    } catch (JSONException e) {
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(prefs.getString("adData"));
                        if (jsonObject.getString("adUrl").length() > 1)
                            currentDialog = new PromptDialog(activity, 2, "advertise", "", "").showDialog();
                        else
                            currentDialog = new PromptDialog(activity, 1, "advertise", "", "").showDialog();
                    } catch (JSONException e) {
                    }
                    prefs.setBoolean("newAdvertise", false);
                }
            }

        } else {
            // toastMessage comes from remote config or the disable entry, whichever was set last.
            new ToastHelper().showToast(
                    getApplicationContext(),
                    toastMessage,
                    getString(R.string.iconInfo)
            );
        }
    }

    /**
     * Logs the click to Answers, using the banner id as the content type. It then POSTs gif_id and
     * pass as form parameters. Both the reply and any error are ignored.
     */
    void logGifClick(final String gifId) {
        // logging click to answers
        Answers.getInstance().logContentView(
                new ContentViewEvent()
                        .putContentName("MainGifBannerClick")
                        .putContentType(gifId)
        );

        // logging gif click to server
        RequestQueue reportGifClick = Volley.newRequestQueue(this);
        StringRequest gifClickRequest = new StringRequest(Request.Method.POST, "https://radio-app.example/api/v2/gifs/click",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // reported to server
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so secPa3 is read at send time,
                // not when the request is created.
                Map<String, String> params = new HashMap<>();
                params.put("gif_id", gifId);
                params.put("pass", prefs.getString("secPa3"));
                return params;
            }
        };
        // Allows 20 seconds and two retries. A backoff multiplier of 1 keeps the timeout the same
        // on each retry.
        gifClickRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
        reportGifClick.add(gifClickRequest);
    }

    /**
     * Loads eventList and uses its first item throughout, so it expects at least one saved item.
     * It wires the seek bar, play button, drawer callbacks, download and share. It runs from the
     * notif response and from onResume, and each run resets the listeners.
     */
    private void setupEventDrawer() {
        final List<SoundItem> events = prefs.loadList("eventList");

        // handle settings up main audio seekbar by touching
        SeekBar seekBar = findViewById(R.id.seekBarMain);
        // Touches on the seek bar go to onTouch, which seeks the player.
        seekBar.setOnTouchListener(this);
        findViewById(R.id.btnBottomPP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // play button clicked
                if (application.isServiceBound) {
                    // Toggles playback only when the service is bound and already holds a player.
                    if (application.audioService.mediaPlayer != null)
                        application.audioService.playPause();
                }
            }
        });

        final TextView view = findViewById(R.id.txtUnderEvent);

        final SlidingDrawer drawer = findViewById(R.id.slidingEvent);
        drawer.setVisibility(View.VISIBLE);
        // Shows the event title before the drawer is opened.
        view.setText(events.get(0).getSoundTitle());

        findViewById(R.id.stopEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the drawer triggers onDrawerClosed, which stops the event audio.
                drawer.close();
            }
        });

        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                String currentSound = "";
                // a playlist handed over with no track chosen yet (index -1) has no current sound
                if (application.isServiceBound && application.audioService.playlist != null && application.audioService.currentIndex >= 0)
                    currentSound = application.audioService.playlist.get(application.audioService.currentIndex).getSoundTitle();
                // Playback restarts with the event when the service is idle, or when it is playing
                // a track with a different title. If the same title is already playing, nothing
                // restarts.
                if (application.isServiceBound) {
                    if (!application.audioService.isPlaying()) {
                        prefs.setBoolean("newPlaySound", true);
                        prefs.setBoolean("pauseEvent", false);
                        view.setText(events.get(0).getSoundTitle());
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("audioInfo")
                                .putExtra("audioPic", events.get(0).getSoundPic())
                                .putExtra("audioTitle", events.get(0).getSoundTitle())
                                .putExtra("audioTotalTime", events.get(0).getSoundTime()));
                        if (application.isServiceBound) {
                            try {
                                // Hands the one-item list to the service at index 0 and releases
                                // any old player before init. The loading image stays up until
                                // positionReceiver hides it on the first position update.
                                application.audioService.playlist = events;
                                application.audioService.currentIndex = 0;
                                if (application.audioService.mediaPlayer != null) {
                                    application.audioService.mediaPlayer.stop();
                                    application.audioService.mediaPlayer.release();
                                }
                                // playing stays false until playerStateReceiver hears that
                                // playback started. Until then, a stopped state does not close the
                                // drawer.
                                playing = false;
                                application.audioService.init(activity);
                                findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
                                Glide.with(mainActivity.this)
                                        .load(R.drawable.sorna_loading)
                                        .into(new GlideDrawableImageViewTarget(findViewById(R.id.imgLoading)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (!currentSound.equals(events.get(0).getSoundTitle())) {
                        prefs.setBoolean("newPlaySound", true);
                        prefs.setBoolean("pauseEvent", false);
                        view.setText(events.get(0).getSoundTitle());
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("audioInfo")
                                .putExtra("audioPic", events.get(0).getSoundPic())
                                .putExtra("audioTitle", events.get(0).getSoundTitle())
                                .putExtra("audioTotalTime", events.get(0).getSoundTime()));
                        if (application.isServiceBound) {
                            try {
                                application.audioService.playlist = events;
                                application.audioService.currentIndex = 0;
                                if (application.audioService.mediaPlayer != null) {
                                    application.audioService.mediaPlayer.stop();
                                    application.audioService.mediaPlayer.release();
                                }
                                playing = false;
                                application.audioService.init(activity);
                                findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
                                Glide.with(mainActivity.this)
                                        .load(R.drawable.sorna_loading)
                                        .into(new GlideDrawableImageViewTarget(findViewById(R.id.imgLoading)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // log sound visit from event
                lvs.initData(new fontIconTV(mainActivity.this), new TextView(mainActivity.this), events.get(0).getSoundId(), "visit", events.get(0), "event");
                // The visit is logged on every open, including when no restart took place.
                startService(new Intent(mainActivity.this, lvs.class));
            }
        });

        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // Hides the loading image and clears it by loading an empty source into it.
                findViewById(R.id.imgLoading).setVisibility(View.GONE);
                // clear the loading gif
                Glide.with(mainActivity.this).load("")
                        .into(new GlideDrawableImageViewTarget(findViewById(R.id.imgLoading)));
                view.setText(events.get(0).getSoundTitle());
                // check if service has been bounded
                if (application.isServiceBound && !prefs.getBoolean("pauseEvent")) {
                    if (application.audioService.mediaPlayer != null)
                        application.audioService.stopAudio();
                }
                // Set after the stop check, so audio is stopped only on the first close after a
                // start. It also keeps the drawer closed on the next setupEventDrawer call.
                prefs.setBoolean("pauseEvent", true);
            }
        });

        // setup drawer action and layout
        if (!prefs.getBoolean("pauseEvent")) {
            // Opens automatically only when the event is not paused and a new sound is flagged.
            // Clearing the flag means it auto-opens once.
            if (prefs.getBoolean("newPlaySound")) {
                if (!drawer.isOpened())
                    drawer.open();
                prefs.setBoolean("newPlaySound", false);
            }
        } else
            drawer.close();

        // Download action for Media Player
        findViewById(R.id.mpDownload).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean haveWriteStoragePermission = (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                        // Without permission, request 112 is raised and nothing downloads. The
                        // user has to tap again after granting.
                        if (!haveWriteStoragePermission) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    112);
                        } else {
                            new DownloadHelper(
                                    activity,
                                    events.get(0));
                        }
                    }
                }
        );

        // Share the media player Sound
        findViewById(R.id.mpShare).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares the event item, passing a throwaway TextView and the event source
                        // tag.
                        new ShareDialogHelper().showDialog(activity, events.get(0), new TextView(activity), "event");
                    }
                }
        );

    }

    /**
     * Progress is treated as a percent. For a 200000 ms track at progress 25, 200000/100 = 2000,
     * and 2000*25 = 50000 ms. Because the division happens first, a 199 ms track gives 1*progress.
     * Returning false lets the SeekBar handle the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (application.isServiceBound) {
            SeekBar sb = (SeekBar) v;
            MediaPlayer mp = application.audioService.mediaPlayer;
            if (mp != null) {
                int playPositionInMilliseconds = (mp.getDuration() / 100) * sb.getProgress();
                application.audioService.mediaPlayer.seekTo(playPositionInMilliseconds);
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // local receivers used in mainActivity
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(positionReceiver,
                    new IntentFilter("currentPlayerPos(seekBar and time)"));
            LocalBroadcastManager.getInstance(this).registerReceiver(playerStateReceiver,
                    new IntentFilter("playerState"));
            LocalBroadcastManager.getInstance(this).registerReceiver(bufferReceiver,
                    new IntentFilter("bufferedPercent"));
            LocalBroadcastManager.getInstance(this).registerReceiver(drawerCloseReceiver,
                    new IntentFilter("MainClassActions"));

            // Set before the drawer check, so a failure inside setupEventDrawer would not lead to
            // a second registration.
            receiversRegistered = true;
            // check if event is active and make main layout
            if (prefs.getBoolean("haveEvent"))
                setupEventDrawer();
        }
    }

    @Override
    protected void onDestroy() {
        // release audio focus
        audioManager.abandonAudioFocus(this);
        // unregister the local receivers used in mainActivity
        LocalBroadcastManager.getInstance(this).unregisterReceiver(positionReceiver);
        // All four receivers registered in onResume are removed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(drawerCloseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bufferReceiver);
        // put back the uncaught exception handler before this screen's own
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Destroy application objects by super class
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Negative focus codes, meaning loss, transient loss or duck, pause the player. Any other
        // code starts it.
        if (application.isServiceBound) {
            if (application.audioService.mediaPlayer != null)
                if (focusChange < 0)
                    application.audioService.mediaPlayer.pause();
                else
                    application.audioService.mediaPlayer.start();
        }
    }

    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bufferPercent = intent.getIntExtra("bufferPercent", 0);
            // A zero or missing percent is ignored, leaving the secondary progress where it was.
            if (bufferPercent > 0) {
                SeekBar seekBar = findViewById(R.id.seekBarMain);
                seekBar.setSecondaryProgress(bufferPercent);
            }

        }
    };
    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read under the key isPaying exactly as spelled, which must match the
            // sender. A true value marks playback as started and shows the pause icon.
            if (intent.getBooleanExtra("isPaying", false)) {
                playing = true;
                ((TextView) findViewById(R.id.btnBottomPP)).setText(R.string.iconPause);
            } else
                ((TextView) findViewById(R.id.btnBottomPP)).setText(R.string.iconPlay);

            if (intent.getStringExtra("state") != null) {
                // A stopped state closes an open drawer only after playback has been reported. It
                // also clears newPlaySound so the drawer does not auto-open again.
                if (intent.getStringExtra("state").equals("stopped")) {
                    if (playing && ((SlidingDrawer) findViewById(R.id.slidingEvent)).isOpened())
                        ((SlidingDrawer) findViewById(R.id.slidingEvent)).close();
                    prefs.setBoolean("newPlaySound", false);
                }
            }
        }
    };

    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first position update means playback is running, so the loading image is hidden
            // and cleared.
            int currentPos = intent.getIntExtra("currentPos", 0);
            SeekBar seekBar = findViewById(R.id.seekBarMain);
            seekBar.setProgress(currentPos);

            // hide loading gif
            findViewById(R.id.imgLoading).setVisibility(View.GONE);
            Glide.with(mainActivity.this)
                    .load("")
                    .into((ImageView) findViewById(R.id.imgLoading));

        }
    };

    /**
     * Starts true and is set false in onDrawerOpened when playback restarts. playerStateReceiver
     * sets it true again.
     */
    boolean playing = true;

    /**
     * Any MainClassActions broadcast closes the drawer, and the close listener then stops the
     * event audio.
     */
    private BroadcastReceiver drawerCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((SlidingDrawer) mainActivity.this.findViewById(R.id.slidingEvent)).close();

        }
    };
}

/*
 * Turns JSON sound records into SoundItem objects, converts HTML text to plain strings, stretches
 * dialogs to the screen size and picks a notification icon by API level. One lazily created
 * instance is shared, and it holds the main activity given through setActivity. resizeDialog reads
 * the display through that stored activity, so setActivity must have been called before it is
 * used.
 */
package main;

import android.app.Dialog;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import models.SoundItem;

import ir.farahang.sorna.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {

    private mainActivity activity;
    private static AppHelper instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards; its activity
     * field stays null until setActivity is called.
     */
    public static AppHelper getInstance() {
        if (instance == null)
            instance = new AppHelper();
        return instance;
    }

    /**
     * Every key except "cr" is required: getString and getInt throw JSONException when a key is
     * missing, so one absent field rejects the whole record and the caller gets no item.
     */
    public SoundItem makeSound(JSONObject soundData) throws JSONException {
        SoundItem soundItem = new SoundItem(soundData.getString("id"));
        soundItem.setSoundPic(soundData.getString("pic"));
        soundItem.setSoundSrc(soundData.getString("src"));
        soundItem.setSoundDescription(soundData.getString("description"));
        soundItem.setSoundTime(soundData.getString("time"));
        soundItem.setSoundSize(soundData.getString("size"));
        // The title's HTML is reduced to plain text, e.g. "a &amp; b" becomes "a & b".
        soundItem.setSoundTitle(fromHtml(
                soundData.getString("title")));
        soundItem.setSoundVisits(
                soundData.getInt("visits"));
        soundItem.setSoundLike(
                soundData.getInt("likes"));
        soundItem.setSoundShares(
                soundData.getInt("shares"));
        soundItem.setSoundDate(
                soundData.getString("date"));
        soundItem.setSoundSummary(
                soundData.getString("summary"));
        // "cr" is optional; when the key is absent the item keeps whatever default SoundItem gives
        // it.
        try {
            if (soundData.has("cr")){
                soundItem.setCR(soundData.getBoolean("cr"));
            }
        }catch (NullPointerException e){
            soundItem.setCR(false);
        }
        return soundItem;
    }

    public static String fromHtml(String source) {
        // On API 24 and above the overload with a mode flag is used in legacy mode; older versions
        // only have the one-argument form. Either way the result is turned into a String, so
        // markup and styling are dropped.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(source).toString();
    }

    public mainActivity getActivity() {
        return activity;
    }

    public void setActivity(mainActivity activity) {
        this.activity = activity;
    }

    void resizeDialog(Dialog dialog){
        //making size of dialog to full screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;

        // The window's current attributes are copied first so that only width and height change
        // and its other settings are kept.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
        }
        layoutParams.width = deviceWidth;
        layoutParams.height = deviceHeight;
        dialog.getWindow().setAttributes(layoutParams);
    }

    public int getNotificationIcon(){
        //from lollipop on use the notification drawable
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.sorna_notif : R.drawable.sorna_icon;
    }
}

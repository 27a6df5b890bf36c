/*
 * Builds and shows an AlertDialog and returns it to the caller. Its title, message and link depend
 * on type, and the link defaults to the store page for this package.
 */
package customs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import main.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message dialog. type "update" asks for the new version, "advertise" shows the stored "adData"
 * (title, text, adUrl) and "notify" the given title and body. kind 1 only closes, kind 2 also
 * opens adUrl and kind 3 opens the app's store page.
 */
public class PromptDialog {
    private Activity activity;
    private int kind;
    private String type, title, body;

    public PromptDialog(Activity activity, int kind, String type, String title, String body) {
        this.activity = activity;
        this.kind = kind;
        this.type = type;
        this.title = title;
        this.body = body;
    }

    public Dialog showDialog() {
        String link = "market://details?id=" + activity.getPackageName();
        // For "update" the given title and body are replaced by fixed text; any other type except
        // "advertise" keeps them as passed.
        if (type.equals("update")) {
            title = "نسخه جدید";
            body = "نسخه جدید برنامه منتشر شده است، لطفا برنامه را به روز کنید.";
        } else if (type.equals("advertise")) {
            try {
                // Stored data that does not parse is swallowed, which leaves the constructor's
                // title and body and the store link. Keys missing from the JSON come back from
                // optString as empty strings.
                JSONObject adData = new JSONObject(new SettingsStore(activity).getString("adData"));
                title = adData.optString("title");
                body = adData.optString("text");
                link = adData.optString("adUrl");
            } catch (JSONException e) {
            }
        }
        final String goal = link;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton("بستن", null);
        // Only kinds above 1 get the second button, which opens whatever link the type chose. Kind
        // 3 changes just the button's label, so an advertise dialog of kind 3 still opens adUrl.
        if (kind > 1)
            builder.setPositiveButton(kind == 3 ? "به روز رسانی" : "مشاهده", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goal)));
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}

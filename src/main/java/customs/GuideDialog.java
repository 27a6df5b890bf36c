/*
 * Shows a one-time hint under a view. The key is checked and recorded in SettingsStore, then a
 * title-less dialog holding the text is placed once the target has been laid out, and shown.
 * Tapping the text closes it.
 */
package customs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import main.SettingsStore;

public class GuideDialog {

    /**
     * Shows the text as a hint just below the target view, once per key.
     */
    public void show(Activity activity, final View target, String text, String key) {
        SettingsStore settings = new SettingsStore(activity);
        if (settings.getBoolean(key))
            return;
        // The key is recorded before the dialog is placed, so a second call with the same key
        // returns at once even while the first hint is still waiting to appear.
        settings.setBoolean(key, true);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView hint = new TextView(activity);
        hint.setText(text);
        hint.setPadding(32, 32, 32, 32);
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(hint);
        // placed once the target has been laid out
        target.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = location[0];
                // With TOP|START gravity, x and y count from the screen's top-left. A target at
                // (40, 300) that is 120 tall puts the hint at (40, 420).
                params.y = location[1] + target.getHeight();
                dialog.getWindow().setAttributes(params);
                dialog.show();
            }
        });
    }
}

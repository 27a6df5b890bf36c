/*
 * Builds a custom long toast: a dark-gray horizontal row holding the icon, drawn in fontIconTV's
 * icon font, followed by the message, both in white.
 */
package customs;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    /**
     * A toast with the icon glyph beside the message.
     */
    public void showToast(Context context, String message, String icon) {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.DKGRAY);
        layout.setPadding(24, 16, 24, 16);
        fontIconTV iconView = new fontIconTV(context);
        iconView.setText(icon);
        iconView.setTextColor(Color.WHITE);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setPadding(16, 0, 16, 0);
        // Because they are added in this order, the icon sits at the row's start and the message
        // after it.
        layout.addView(iconView);
        layout.addView(messageView);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}

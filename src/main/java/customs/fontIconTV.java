package customs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView that draws its text (the icon strings such as R.string.iconPlay) in the icon font.
 */
public class fontIconTV extends AppCompatTextView {
    private static Typeface iconFont;

    public fontIconTV(Context context) {
        super(context);
        setIconFont();
    }

    public fontIconTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconFont();
    }

    private void setIconFont() {
        if (iconFont == null)
            iconFont = Typeface.createFromAsset(getContext().getAssets(), "fontawesome.ttf");
        setTypeface(iconFont);
    }
}

package customs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class LoadingDialogs {

    /**
     * Shows a please-wait dialog; the caller dismisses it.
     */
    public Dialog plsDialog(Activity activity) {
        return ProgressDialog.show(activity, null, "لطفا چند لحظه صبر نمایید", true, false);
    }
}

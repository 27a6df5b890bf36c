/*
 * A LinearLayoutManager with the default vertical, non-reversed layout, adding no behavior of its
 * own.
 */
package customs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The list layout of AudiosListFragment.
 */
public class wLinearLayoutManager extends LinearLayoutManager {

    public wLinearLayoutManager(Context context) {
        super(context);
    }
}

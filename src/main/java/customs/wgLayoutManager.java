package customs;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The grid layout of AudiosListFragment, with the given number of columns.
 */
public class wgLayoutManager extends GridLayoutManager {

    public wgLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}

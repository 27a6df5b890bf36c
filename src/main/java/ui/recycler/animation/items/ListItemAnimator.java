package ui.recycler.animation.items;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The item animator of the book list (SokhanKetabFragment).
 */
public class ListItemAnimator extends DefaultItemAnimator {
}

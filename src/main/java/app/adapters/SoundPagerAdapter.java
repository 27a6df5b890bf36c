/*
 * Supplies the pages of a ViewPager for one of two groups chosen by the string given at
 * construction: "myMusic" gets five pages and any other value gets three. getItem builds a new
 * fragment for each position and passes its mode through arguments (pageType for
 * AudiosListFragment, type and nationality for GenreListFragment). getPageTitle maps the same
 * positions to tab titles, so getItem, getPageTitle and getCount have to stay aligned by position.
 */
package app.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import fragments.AudiosListFragment;
import fragments.GenreListFragment;

public class SoundPagerAdapter extends FragmentStatePagerAdapter {
    private String pageGroup = "";

    public SoundPagerAdapter(FragmentManager fm, String page) {
        super(fm);
        pageGroup = page;
    }

    @Override
    public Fragment getItem(int position) {
        // Fallback fragment with empty arguments, used only when no branch matches a position,
        // which getCount keeps from happening.
        Fragment fragment = new AudiosListFragment();

        Bundle args = new Bundle();

        if (pageGroup.equals("myMusic")) {
            // myMusic positions: 0 singers, 1 genres with nationality "true", 2 genres with
            // nationality "false", 3 MyMusic audio with getFavSong, 4 MyMusic audio without it.
            if (position == 4) {
                fragment = new AudiosListFragment();
                args.putString("pageType", "MyMusic");
            } else if (position == 3) {
                fragment = new AudiosListFragment();
                args.putBoolean("getFavSong", true);
                args.putString("pageType", "MyMusic");
            } else if (position == 2) {
                fragment = new GenreListFragment();
                args.putString("type", "genres");
                args.putString("nationality", "false");
            } else if (position == 1) {
                fragment = new GenreListFragment();
                args.putString("type", "genres");
                args.putString("nationality", "true");
            } else {
                fragment = new GenreListFragment();
                args.putString("type", "singers");
            }
        } else {
            // Other group: positions 0 and 1 are special-event lists with falgoshType "event" and
            // "special", and position 2 is the Falgosh list.
            if (position == 2) {
                fragment = new AudiosListFragment();
                args.putString("pageType", "Falgosh");
            } else if (position == 1) {
                fragment = new AudiosListFragment();
                args.putString("pageType", "special-event");
                args.putString("falgoshType", "special");
            } else if (position == 0) {
                fragment = new AudiosListFragment();
                args.putString("pageType", "special-event");
                args.putString("falgoshType", "event");
            }
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        // Page count per group; it must match the highest position that getItem and getPageTitle
        // handle.
        return (pageGroup.equals("myMusic")) ? 5 : 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        if (pageGroup.equals("myMusic")) {
            switch (position) {
                case 0:
                    title = "هنرمندان";
                    break;
                case 1:
                    title = "موسیقی ملل";
                    break;
                case 2:
                    title = "موسیقی ایرانی";
                    break;
                case 3:
                    title = "محبوبت ترین ها";
                    break;
                default:
                    title = "جدیدترین ها";
            }
        } else {
            switch (position) {
                case 0:
                    title = " مناسبت ها ";
                    break;
                case 1:
                    title = "ویژه برنامه";
                    break;
                default:
                    title = "اینجا ایران است";
                    break;
            }
        }
        return title;
    }

    /**
     * The body is empty, so saved fragment state passed in here is dropped instead of being handed
     * to FragmentStatePagerAdapter.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

}

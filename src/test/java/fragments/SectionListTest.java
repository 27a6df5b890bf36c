/*
 * Tests the section lists of the mainMF screen, each an AudiosListFragment, and supplies the
 * static helpers that MusicTabsTest imports. menu() starts the real main screen and returns the
 * intent its menu item starts, and open() builds mainMF from that intent. fragment(), single(),
 * rows(), layout() and await() find fragments, read row texts and drive layout passes. Paging is
 * followed through the fragment's pageNumber and through its items holding no null entry. Search
 * is driven through the fiOpenSearch, etSearchKey and fiDoSearch views, and the results are read
 * from the latest dialog.
 */
package fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ir.farahang.sorna.R;
import main.SettingsStore;
import models.SoundItem;
import main.mainActivity;
import main.mainMF;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SectionListTest extends AppTest {

    /** The intent the main screen starts, once it has loaded, when its menu item is tapped. */
    static Intent menu(int item) {
        mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
        // The menu item is clicked only once the secPa3 setting is non-empty, the condition this
        // helper takes as the main screen having loaded.
        waitFor(() -> !new SettingsStore(main).getString("secPa3").isEmpty());
        main.findViewById(item).performClick();
        // getNextStartedActivity returns null if the click started nothing, and open() would then
        // build mainMF with a null intent.
        return shadowOf(main).getNextStartedActivity();
    }

    static FragmentActivity open(int item) {
        return Robolectric.buildActivity(mainMF.class, menu(item)).setup().get();
    }

    /** The fragment of that class whose arguments hold that value under that key. */
    static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type, String key, Object value) {
        // Scans the fragments in manager order and returns the first match; Objects.equals lets a
        // null value match a fragment whose arguments lack the key, which the newest-songs lookup
        // with getFavSong null relies on.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            Bundle args = f.getArguments();
            if (type.isInstance(f) && args != null && Objects.equals(args.get(key), value))
                return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + key + "=" + value);
    }

    /** The text of that view in each row laid out in the list; a loading row shows as "loading". */
    static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only children currently laid out are read, so rows scrolled out of the list are absent
        // from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row holding a loading view reports "loading" whatever else it holds; any other row
            // must hold a TextView with that id or the cast fails.
            texts.add(row.findViewById(R.id.loading) != null ? "loading" : ((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Lays the list out at that size, as a layout pass does (e.g. when the keyboard shows or
     * hides); RecyclerView reports a scroll when that shows other rows.
     */
    static void layout(RecyclerView list, int width, int height) {
        // EXACTLY specs force this size whatever the list's layout params ask for.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
    }

    static void await(RecyclerView list, int id, String... expected) {
        // If the wait gives up, the catch repeats the comparison as assertEquals, so the failure
        // shows the expected and the actual row lists.
        try {
            waitFor(() -> rows(list, id).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), rows(list, id));
        }
    }

    /** My Music's songs, newest first; a section's list has the first six in sight. */
    static final String[] NEWEST = {"Blue Evening Song", "Old Garden Melody", "Mountain Road Tune", "Night Jazz Walk", "Rain Window Rock",
            "Quiet River Song", "Tar Solo Dawn", "Setar Night Song", "Kamancheh Road Home", "Santur Rain Song"};

    /** The six songs in sight, most liked first (other tests' likes may reorder the rest). */
    static void byLikes(RecyclerView list) {
        // Six rows are in sight, so the wait needs six rows, none of them loading, before the
        // order is checked.
        waitFor(() -> rows(list, R.id.tvName).size() == 6 && !rows(list, R.id.tvName).contains("loading"));
        assertEquals(Arrays.asList("Rain Window Rock", "Old Garden Melody"), rows(list, R.id.tvName).subList(0, 2));
    }

    static AudiosListFragment single(FragmentActivity screen) {
        // Returns null if flAudios holds nothing; the cast fails if it holds another fragment
        // type.
        return (AudiosListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flAudios);
    }

    @Test
    public void sheyporShowsALoadingRowThenTheFirstPageFromTheServer() {
        // The activity is only created and started here; after a forced layout the list holds a
        // single loading row, and the server's page appears only after postCreate, resume and
        // visible.
        ActivityController<mainMF> controller = Robolectric.buildActivity(mainMF.class, menu(R.id.llSheypor)).create().start();
        RecyclerView list = single(controller.get()).recyclerView;
        layout(list, 480, 800);
        assertEquals(Arrays.asList("loading"), rows(list, R.id.tvName));

        controller.postCreate(null).resume().visible();
        await(list, R.id.tvName, "Sheypor Morning Call", "Sheypor City Report");
        View row = list.getChildAt(1);
        // The date cell reads the publishDate string followed directly by the date.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.publishDate) + "1397/04/19", text(row, R.id.tvDate));
        assertEquals("41", text(row, R.id.tvView));
        assertEquals("2", text(row, R.id.tvShare));
        assertEquals(controller.get().getString(R.string.text_sheypoor), text(controller.get().getWindow().getDecorView(), R.id.fiPageName));
    }

    @Test
    public void eachPageTypeListsItsSoundsInItsOwnRow() {
        FragmentActivity screen = open(R.id.llYourVoice);
        RecyclerView list = single(screen).recyclerView;
        await(list, R.id.tvName, "Your Voice Grandma Tale", "Your Voice School Bell");
        assertEquals("3.1 MB", text(list.getChildAt(0), R.id.tvSize));
        assertEquals("About Your Voice Grandma Tale", text(list.getChildAt(0), R.id.tvDescription));
        assertEquals("21", text(screen.getWindow().getDecorView(), R.id.tvPublished));
        // Only the yourVoice page is checked for a visible send-voice button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llSendVoice).getVisibility());

        list = single(open(R.id.llBalonKhial)).recyclerView;
        await(list, R.id.tvName, "Balloon Moon Dream", "Balloon Paper Boat");
        // The balloon page lays its rows out in a two-column grid.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        list.getChildAt(0).findViewById(R.id.fiPlay).performClick();
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://media.example/files/s401.mp3", video.getDataString());
        assertEquals("video/*", video.getType());

        screen = open(R.id.llFalgosh);
        // Falgosh shows several AudiosListFragments at once, told apart by their pageType or
        // falgoshType argument.
        await(fragment(screen, AudiosListFragment.class, "pageType", "Falgosh").recyclerView, R.id.tvName, "Falgosh Bus Stop", "Falgosh Bakery Line");
        list = fragment(screen, AudiosListFragment.class, "falgoshType", "event").recyclerView;
        await(list, R.id.tvName, "Event Live Night");
        assertEquals("About Event Live Night", text(list.getChildAt(0), R.id.tvDescription));
        await(fragment(screen, AudiosListFragment.class, "falgoshType", "special").recyclerView, R.id.tvName, "Special Nowruz Show");
    }

    @Test
    public void aPlainIntentShowsTheTabsAndARecreatedListKeepsOneFragment() {
        // An intent with no action or extras is expected to show the Falgosh tabs.
        FragmentActivity screen = Robolectric.buildActivity(mainMF.class, new Intent()).setup().get();
        await(fragment(screen, AudiosListFragment.class, "pageType", "Falgosh").recyclerView, R.id.tvName, "Falgosh Bus Stop", "Falgosh Bakery Line");

        ActivityController<mainMF> controller = Robolectric.buildActivity(mainMF.class, new Intent().putExtra("pageType", "Sheypor")).setup();
        // Waits for the same state before and after recreate(); the count then shows that
        // recreation leaves one AudiosListFragment, not two.
        waitFor(() -> single(controller.get()).pageNumber == 3 && !single(controller.get()).items.contains(null));
        controller.recreate();
        waitFor(() -> single(controller.get()).pageNumber == 3 && !single(controller.get()).items.contains(null));
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AudiosListFragment).count());
    }

    @Test
    public void myMusicNewestAndFavouritesPageOnToTheEndAndStopOnAnEmptyPage() {
        FragmentActivity screen = open(R.id.llMyMusic);
        // The favourites tab carries getFavSong true, while the newest tab lacks the argument and
        // is matched by null.
        byLikes(fragment(screen, AudiosListFragment.class, "getFavSong", true).recyclerView);
        // pages of 5: the second page comes once the end of the first is in sight
        AudiosListFragment newest = fragment(screen, AudiosListFragment.class, "getFavSong", null);
        RecyclerView list = newest.recyclerView;
        await(list, R.id.tvName, Arrays.copyOf(NEWEST, 6));
        // NEWEST holds ten songs, so pages of five fill two pages, the third page comes back
        // empty, and pageNumber stays at 4.
        waitFor(() -> newest.pageNumber == 4);
        // the third page was empty: the end coming into sight again asks for no more
        int height = list.getHeight();
        layout(list, list.getWidth(), 1);
        layout(list, list.getWidth(), height);
        assertEquals(10, list.getAdapter().getItemCount());
        // Idling runs anything the relayout posted, so an unchanged pageNumber shows no further
        // page was asked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, newest.pageNumber);
    }

    @Test
    public void offlineTheSectionShowsTheConnectionToast() {
        Intent intent = menu(R.id.llSheypor);
        // Going offline only after menu() returns lets the main screen load first; only mainMF
        // starts without the network.
        offline();
        Robolectric.buildActivity(mainMF.class, intent).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connectionError), toast());
    }

    @Test
    public void searchListsResultsAndBackClosesItAndReloadsTheList() {
        FragmentActivity screen = open(R.id.llSheypor);
        AudiosListFragment sheypor = single(screen);
        RecyclerView list = sheypor.recyclerView;
        // pages of 5: the end of page 1 in sight asks for page 2, and page 3 waits for a scroll
        waitFor(() -> sheypor.pageNumber == 3 && !sheypor.items.contains(null));
        // The adapter is kept so the test can later show that closing the search puts a new one
        // into the list.
        RecyclerView.Adapter before = list.getAdapter();
        screen.findViewById(R.id.fiOpenSearch).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llSearch).getVisibility());
        ((EditText) screen.findViewById(R.id.etSearchKey)).setText("City");
        screen.findViewById(R.id.fiDoSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title is the searchResult string followed directly by the key.
        assertEquals(screen.getString(R.string.searchResult) + "City", text(dialog.getWindow().getDecorView(), R.id.tvTextTitle));
        await(dialog.findViewById(R.id.rvSearch), R.id.tvName, "Sheypor City Report");

        // Back closes the dialog on key up, not on key down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        // After the dialog closes, the list has a fresh adapter, shows page 1 again and then pages
        // through all six titles once.
        assertNotSame(before, list.getAdapter());
        await(list, R.id.tvName, "Sheypor Morning Call", "Sheypor City Report");
        scrollToTheEnd(sheypor, "Sheypor Morning Call", "Sheypor City Report", "Sheypor Traffic Bulletin",
                "Sheypor Weather Bulletin", "Sheypor Sports Bulletin", "Sheypor Evening Bulletin");
        // Back closes the search box, then the screen
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.llSearch).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * Scrolls the list until its third page, past the last, has come back empty, and checks that
     * it holds each page once: these titles.
     */
    static void scrollToTheEnd(AudiosListFragment fragment, String... titles) {
        // each page is told to the list as the rows it appends at its end
        RecyclerView.Adapter adapter = fragment.recyclerView.getAdapter();
        List<String> wrong = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // An insertion counts as appended only if it ends at the adapter's new count; for
                // example, 5 rows at 5 with 10 items passes, while rows inserted at 0 would be
                // recorded.
                if (start + count != adapter.getItemCount()) wrong.add(start + "+" + count + " of " + adapter.getItemCount());
            }
        });
        waitFor(() -> {
            // Each poll scrolls far down so the end stays in sight, and later pages are asked for
            // until pageNumber reaches 4 with no null item.
            fragment.recyclerView.scrollBy(0, 10000);
            return fragment.pageNumber >= 4 && !fragment.items.contains(null);
        });
        List<String> shown = new ArrayList<>();
        for (SoundItem sound : fragment.items) shown.add(sound.getSoundTitle());
        assertEquals(Arrays.asList(titles), shown);
        assertEquals(Collections.emptyList(), wrong);
    }

    /** The results of that key in the search box of the screen. */
    static RecyclerView search(FragmentActivity screen, String key) {
        screen.findViewById(R.id.fiOpenSearch).performClick();
        ((EditText) screen.findViewById(R.id.etSearchKey)).setText(key);
        screen.findViewById(R.id.fiDoSearch).performClick();
        // Returns the rvSearch list of the latest dialog, which the search click is expected to
        // have opened.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rvSearch);
    }

    @Test
    public void searchAnswersForTheTabShownPageByPageAndAfterBackTheListPagesOn() {
        FragmentActivity screen = open(R.id.llMyMusic);
        AudiosListFragment newest = fragment(screen, AudiosListFragment.class, "getFavSong", null);
        await(newest.recyclerView, R.id.tvName, Arrays.copyOf(NEWEST, 6));
        waitFor(() -> newest.pageNumber == 4);
        screen.findViewById(R.id.fiOpenSearch).performClick();
        EditText key = screen.findViewById(R.id.etSearchKey);
        key.setText(" ");
        // The keyboard's search action is expected to start a search just as the button does.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // pages of 5, from the newest tab that is shown
        await(dialog.findViewById(R.id.rvSearch), R.id.tvName, NEWEST);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the list shown after it is the one that takes the next page
        assertEquals(1, newest.pageNumber);
        scrollToTheEnd(newest, NEWEST);

        screen = open(R.id.llFalgosh);
        await(search(screen, "Bus"), R.id.tvName, "Falgosh Bus Stop");
        ((ViewPager) screen.findViewById(R.id.vpAudios)).setCurrentItem(0);
        // After switching to the first tab, a search is expected to answer from that tab: Event
        // finds the event list's song.
        await(search(screen, "Event"), R.id.tvName, "Event Live Night");
    }
}

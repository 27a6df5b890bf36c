/*
 * Exercises the My Music tabs of the mainMF screen: the GenreListFragment lists for singers and
 * for nationality false and true, which load from the server page by page, and the song dialog a
 * tapped row opens, with its optional search. Helpers imported from SectionListTest open the
 * screen through the main menu, find a fragment by an argument, wait for row texts and relayout a
 * list to provoke scroll callbacks. Tests switch the network with offline() and online() and set
 * the stubs.fail property to an API path and a status. One test installs its own ProxySelector to
 * record every requested URI and restores the system one in a finally block.
 */
package fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ir.farahang.sorna.R;
import main.mainMF;
import support.AppTest;

import static fragments.SectionListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MusicTabsTest extends AppTest {

    @Test
    public void tabsListSingersAndGenresAndAGenreOpensItsSongsWithASearch() {
        FragmentActivity screen = open(R.id.llMyMusic);
        // The sectors tab bar is expected to hold five tabs, more than the three genre lists
        // checked here.
        assertEquals(5, ((TabLayout) screen.findViewById(R.id.tlSectors)).getTabCount());
        await(fragment(screen, GenreListFragment.class, "type", "singers").recyclerView, R.id.genreTitle, "Singer Sara", "Singer Dariush");
        await(fragment(screen, GenreListFragment.class, "nationality", "false").recyclerView, R.id.genreTitle, "Jazz", "Rock");
        RecyclerView iranian = fragment(screen, GenreListFragment.class, "nationality", "true").recyclerView;
        await(iranian, R.id.genreTitle, "Pop", "Traditional");
        // A genre row's count reads the number, a space and the Result string; Pop is expected to
        // show 2, the same as the two songs its dialog lists.
        assertEquals("2 " + screen.getString(R.string.Result), text(iranian.getChildAt(0), R.id.genreCount));

        // Tapping a genre row opens a dialog titled with the genre name, whose rvSearch list holds
        // that genre's songs.
        iranian.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pop", text(dialog.getWindow().getDecorView(), R.id.tvTextTitle));
        RecyclerView songs = dialog.findViewById(R.id.rvSearch);
        await(songs, R.id.tvName, "Blue Evening Song", "Old Garden Melody");

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fiOpenSearch).getVisibility());
        dialog.findViewById(R.id.fiOpenSearch).performClick();
        ((EditText) dialog.findViewById(R.id.etSearchKey)).setText("Garden");
        // Searching for Garden within Pop narrows the same rvSearch list to its one matching song.
        dialog.findViewById(R.id.fiDoSearch).performClick();
        await(songs, R.id.tvName, "Old Garden Melody");

        // the next page of a search is that search's (searched before the genre's own list comes:
        // whichever reply is first, the list shown is the search's)
        dialog.findViewById(R.id.fiCloseDialog).performClick();
        iranian.getChildAt(1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.fiOpenSearch).performClick();
        ((EditText) dialog.findViewById(R.id.etSearchKey)).setText(" ");
        dialog.findViewById(R.id.fiDoSearch).performClick();
        // A one-space key is expected to yield six titles, more than the first page holds, so
        // every later page must come from this search and not from the genre's own list.
        await(dialog.findViewById(R.id.rvSearch), R.id.tvName, "Mountain Road Tune", "Quiet River Song", "Tar Solo Dawn",
                "Setar Night Song", "Kamancheh Road Home", "Santur Rain Song");
    }

    @Test
    public void pagingStopsOnAnEmptyPageOfflineItToastsAndASingerHasNoSearch() {
        FragmentActivity screen = open(R.id.llMyMusic);
        GenreListFragment singers = fragment(screen, GenreListFragment.class, "type", "singers");
        await(singers.recyclerView, R.id.genreTitle, "Singer Sara", "Singer Dariush");
        // the end of page 1 is in sight: page 2 is asked for, and being empty ends the paging
        waitFor(() -> singers.page == 2);
        RecyclerView list = singers.recyclerView;
        // Shrinking the list to 1 pixel and restoring its height is a relayout that RecyclerView
        // reports as a scroll, bringing the end into sight again; page must stay 2 because the
        // empty page ended the paging.
        int height = list.getHeight();
        layout(list, list.getWidth(), 1);
        layout(list, list.getWidth(), height);
        assertEquals(2, singers.page);
        // offline, a scroll only tells so
        offline();
        layout(list, list.getWidth(), 1);
        assertEquals(screen.getString(R.string.connectionError), toast());
        assertEquals(2, singers.page);

        // Restoring the height lays the rows out again, so child 1 (Singer Dariush) exists to be
        // tapped.
        layout(list, list.getWidth(), height);
        list.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(dialog.findViewById(R.id.rvSearch), R.id.tvName, "Old Garden Melody", "Night Jazz Walk", "Quiet River Song");
        // A singer's dialog hides the search button that a genre's dialog shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.fiOpenSearch).getVisibility());
    }

    @Test
    public void aGenreSearchTellsItsListWhereItsRowsAreAndOneThatFailsEndsItsLoadingRow() {
        FragmentActivity screen = open(R.id.llMyMusic);
        RecyclerView iranian = fragment(screen, GenreListFragment.class, "nationality", "true").recyclerView;
        await(iranian, R.id.genreTitle, "Pop", "Traditional");
        iranian.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView songs = dialog.findViewById(R.id.rvSearch);
        await(songs, R.id.tvName, "Blue Evening Song", "Old Garden Melody");

        dialog.findViewById(R.id.fiOpenSearch).performClick();
        ((EditText) dialog.findViewById(R.id.etSearchKey)).setText("Garden");
        dialog.findViewById(R.id.fiDoSearch).performClick();
        List<Integer> inserted = new ArrayList<>();
        // The observer is registered after the search click but before its reply, so it sees only
        // the search's insertions; [0] means its rows were inserted starting at position 0.
        songs.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        await(songs, R.id.tvName, "Old Garden Melody");
        assertEquals("[0]", inserted.toString());

        // With stubs.fail naming the voices list path and status 500, the repeated search is
        // expected to empty the adapter and leave no row laid out, not even a loading row.
        System.setProperty("stubs.fail", "/api/v2/voices/list 500");
        dialog.findViewById(R.id.fiDoSearch).performClick();
        waitFor(() -> songs.getAdapter().getItemCount() == 0);
        await(songs, R.id.tvName);
    }

    @Test
    public void theListsGoOverHttpsAreToldOfTheirRowsAndAFailedPageIsAskedForAgain() {
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        // Records every URI the HTTP stack asks a proxy for, while always connecting directly, so
        // the scheme of each request can be checked.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Intent intent = menu(R.id.llMyMusic);
            // The singers request fails from the start, so that list is expected to end empty,
            // while the two genre lists still load.
            System.setProperty("stubs.fail", "/api/v2/singers/list 500");
            // what each genre list is told of its rows, from the moment its view is made
            Map<GenreListFragment, int[]> told = new HashMap<>();
            List<String> wrong = new ArrayList<>();
            // create() alone builds no tab fragments yet, so the lifecycle callback registered
            // next sees the view creation of every genre list.
            ActivityController<mainMF> controller = Robolectric.buildActivity(mainMF.class, intent).create();
            controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager manager, Fragment f, View v, Bundle state) {
                    if (!(f instanceof GenreListFragment)) return;
                    // rows[0] starts at the adapter's count when the view is made and follows
                    // every insert and removal; an insert starting beyond it, such as at 5 while 2
                    // rows are known, shows the adapter skipped telling of rows in between.
                    int[] rows = {((GenreListFragment) f).recyclerView.getAdapter().getItemCount()};
                    told.put((GenreListFragment) f, rows);
                    ((GenreListFragment) f).recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        public void onItemRangeInserted(int start, int count) {
                            if (start > rows[0]) wrong.add("row " + start + " inserted in " + rows[0]);
                            rows[0] += count;
                        }

                        public void onItemRangeRemoved(int start, int count) {
                            rows[0] -= count;
                        }
                    });
                }
            }, false);
            // Running the rest of the lifecycle builds the tab fragments, which fires the callback
            // once per genre list.
            FragmentActivity screen = controller.start().postCreate(null).resume().visible().get();
            GenreListFragment singers = fragment(screen, GenreListFragment.class, "type", "singers");
            waitFor(() -> singers.recyclerView.getAdapter().getItemCount() == 0);
            await(fragment(screen, GenreListFragment.class, "nationality", "false").recyclerView, R.id.genreTitle, "Jazz", "Rock");
            await(fragment(screen, GenreListFragment.class, "nationality", "true").recyclerView, R.id.genreTitle, "Pop", "Traditional");
            // Each tracked count must equal the adapter's final count, showing that every change
            // to it was notified.
            for (Map.Entry<GenreListFragment, int[]> list : told.entrySet())
                assertEquals(list.getKey().recyclerView.getAdapter().getItemCount(), list.getValue()[0]);
            assertEquals(Collections.emptyList(), wrong);
            // The singers list is expected to be requested over https and never over http.
            assertTrue(asked.contains(URI.create("https://media-host.example/api/v2/singers/list")));
            assertFalse(asked.contains(URI.create("http://media-host.example/api/v2/singers/list")));
        } finally {
            ProxySelector.setDefault(system);
        }

        // page 1 comes offline, so that no page 2 is asked for before the failure is switched on
        System.clearProperty("stubs.fail");
        Intent intent = menu(R.id.llMyMusic);
        offline();
        GenreListFragment singers = fragment(Robolectric.buildActivity(mainMF.class, intent).setup().get(), GenreListFragment.class, "type", "singers");
        RecyclerView list = singers.recyclerView;
        await(list, R.id.genreTitle, "Singer Sara", "Singer Dariush");
        // Back online with the singers path failing, each relayout is expected to set page to 2 at
        // once and then fall back to 1 when the request fails; looping twice checks that a failed
        // page is asked for again.
        online();
        System.setProperty("stubs.fail", "/api/v2/singers/list 500");
        int height = list.getHeight();
        for (int i = 0; i < 2; i++) {
            layout(list, list.getWidth(), 1);
            layout(list, list.getWidth(), height);
            assertEquals(2, singers.page);
            waitFor(() -> singers.page == 1);
        }
    }
}

/*
 * Robolectric tests of the audio-book section. mainMF hosts SokhanKetabFragment in flAudios; its
 * shelf lists books, shows the selected book's title and description, and fills rcBookParts with
 * that book's parts. The tests cover the reading text, playback through application.audioService,
 * likes through the lvs service, sharing, the download permission, racing book taps, failed
 * requests and one-page-at-a-time paging. They use helpers from SectionListTest against the stub
 * backend.
 */
package fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.SlidingDrawer;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import ir.farahang.sorna.R;
import main.SectionTest;
import main.SettingsStore;
import main.application;
import main.mainActivity;
import main.mainMF;
import services.lvs;
import support.AppTest;

import static fragments.SectionListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// a phone tall enough to show the parts list under the book's details
@Config(qualifiers = "w360dp-h740dp")
public class AudioBooksTest extends AppTest {

    @Test
    public void booksListTheFirstBooksDetailsPartsAndTextThenATappedBooks() {
        // Opening the menu item starts mainMF. The first book is selected before any tap, so the
        // details and parts already show it.
        FragmentActivity screen = open(R.id.llSokhanKetab);
        SokhanKetabFragment books = (SokhanKetabFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flAudios);
        await(books.recyclerView, R.id.tvName, "Book of Small Stars", "Book of Desert Winds");
        assertEquals("Book of Small Stars", text(books.rootView, R.id.tvTitle));
        assertEquals("About Book of Small Stars", text(books.rootView, R.id.tvDescription));
        RecyclerView parts = screen.findViewById(R.id.rcBookParts);
        await(parts, R.id.tvName, "Small Stars Part One", "Small Stars Part Two");

        screen.findViewById(R.id.fiReadText).performClick();
        Dialog text = ShadowDialog.getLatestDialog();
        // The text dialog's title joins the details string and the book name with one space.
        assertEquals(screen.getString(R.string.details) + " Book of Small Stars", text(text.getWindow().getDecorView(), R.id.tvTextTitle));
        text.dismiss();

        // Tapping the second card's cardViewMusic switches both the details and the parts list to
        // that book.
        books.recyclerView.getChildAt(1).findViewById(R.id.cardViewMusic).performClick();
        assertEquals("Book of Desert Winds", text(books.rootView, R.id.tvTitle));
        await(parts, R.id.tvName, "Desert Winds Part One", "Desert Winds Part Two");
    }

    @Test
    public void aTappedPartPlaysIsLikedOnceSharedAndDownloaded() throws InterruptedException {
        FragmentActivity screen = open(R.id.llSokhanKetab);
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView parts = screen.findViewById(R.id.rcBookParts);
        await(parts, R.id.tvName, "Small Stars Part One", "Small Stars Part Two");
        // the books' next page (empty) has come: it sets the details back to the first book's
        SokhanKetabFragment shelf = (SokhanKetabFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flAudios);
        // Waits until page 2 has been asked for and no null placeholder is left in books, so that
        // reply cannot change the details later in the test.
        waitFor(() -> shelf.page >= 2 && !shelf.books.contains(null));

        // The visit count is read from the backend before the tap, so the increase can be compared
        // exactly.
        int visits = firstItem("voices/books-list/501").optInt("visits");
        parts.getChildAt(0).performClick();
        waitFor(() -> application.audioService.isPlaying());
        // Part one plays as sound 511, and its like count starts at 2.
        assertEquals("511", application.audioService.currentSound.getSoundId());
        assertEquals("2", text(screen.getWindow().getDecorView(), R.id.tvLike));
        // the tap's visit reports run as the system runs them (each sends the last visit asked for)
        int reports = SectionTest.runReports().size();
        // Each report adds one visit, so if three reports ran the backend's count must rise by
        // exactly three.
        waitFor(() -> firstItem("voices/books-list/501").optInt("visits") == visits + reports);
        // their replies are in before the like is asked for
        endRequests();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.llLike).performClick();
        // The like goes through the lvs service, which the test runs by hand with the intent it
        // was started with.
        Intent like = shadowOf(app).getNextStartedService();
        assertEquals(lvs.class.getName(), like.getComponent().getClassName());
        Robolectric.buildService(lvs.class, like).create().startCommand(0, 1);
        // The stored "511Liked" flag marks the part as liked; the count becomes 3 and the like
        // icon is disabled.
        waitFor(() -> new SettingsStore(app).getBoolean("511Liked"));
        assertEquals("3", text(screen.getWindow().getDecorView(), R.id.tvLike));
        assertFalse(screen.findViewById(R.id.fiLike).isEnabled());
        // a part is liked once
        screen.findViewById(R.id.llLike).performClick();
        // No service starts on the second tap, which shows the like is turned down before any
        // request.
        assertNull(shadowOf(app).getNextStartedService());

        screen.findViewById(R.id.llShare).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);

        // without the storage permission it is asked for first
        screen.findViewById(R.id.fiDownload).performClick();
        // The first download tap only explains the permission; its positive button then asks for
        // it with request code 112.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(112, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.fiDownload).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Once the permission is granted, the same tap reaches a confirmation that names the part.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Small Stars Part One"));
    }

    @Test
    public void partsHandedToThePlayerBeforeAnySoundPlayedLeaveTheEventDrawerPlayingTheEvent() {
        // the event drawer was closed on an earlier start, so this one starts with nothing played
        SettingsStore prefs = new SettingsStore(RuntimeEnvironment.getApplication());
        prefs.setBoolean("pauseEvent", true);
        mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
        // Waits for mainActivity's start-up reply to set secPa3 before the menu tap.
        waitFor(() -> !prefs.getString("secPa3").isEmpty());
        main.findViewById(R.id.llSokhanKetab).performClick();
        FragmentActivity screen = Robolectric.buildActivity(mainMF.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(screen.findViewById(R.id.rcBookParts), R.id.tvName, "Small Stars Part One", "Small Stars Part Two");

        ((SlidingDrawer) main.findViewById(R.id.slidingEvent)).open();
        waitFor(() -> application.audioService.isPlaying());
        assertEquals("701", application.audioService.currentSound.getSoundId());
    }

    @Test
    public void aBookTappedBeforeTheOtherBooksPartsCameShowsOnlyItsOwnParts() {
        FragmentActivity screen = open(R.id.llSokhanKetab);
        SokhanKetabFragment shelf = (SokhanKetabFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flAudios);
        RecyclerView parts = screen.findViewById(R.id.rcBookParts);
        await(parts, R.id.tvName, "Small Stars Part One", "Small Stars Part Two");
        waitFor(() -> shelf.page >= 2 && !shelf.books.contains(null));
        // Volley keeps each reply in its cache before it hands the reply over
        File cache = new File(screen.getCacheDir(), "volley");
        // Counting the cache files first lets the wait below tell when the later reply has been
        // stored.
        int cached = cache.list().length;

        // Book 2 is tapped and then book 1 straight after, so book 2's parts may answer after book
        // 1 has been chosen.
        shelf.recyclerView.getChildAt(1).findViewById(R.id.cardViewMusic).performClick();
        shelf.recyclerView.getChildAt(0).findViewById(R.id.cardViewMusic).performClick();
        // both replies have come, the second book's too
        waitFor(() -> cache.list().length > cached
                && rows(parts, R.id.tvName).equals(Arrays.asList("Small Stars Part One", "Small Stars Part Two")));
        // After idling, any late reply has been handled, and the parts and title must still be
        // book 1's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Small Stars Part One", "Small Stars Part Two"), rows(parts, R.id.tvName));
        assertEquals("Book of Small Stars", text(shelf.rootView, R.id.tvTitle));
    }

    @Test
    public void partsThatFailToComeEndTheirLoadingRowAndSaySo() {
        // The books-list endpoint answers 500, so the parts list ends with no rows and a
        // connection-error toast.
        System.setProperty("stubs.fail", "/api/v2/voices/books-list 500");
        FragmentActivity screen = open(R.id.llSokhanKetab);
        RecyclerView parts = screen.findViewById(R.id.rcBookParts);
        waitFor(() -> parts.getAdapter() != null && parts.getAdapter().getItemCount() == 0);
        assertEquals(screen.getString(R.string.connectionError), toast());
    }

    @Test
    public void theShelfAsksForOnePageAtATimeAndAFailedShelfDropsItsLoadingRow() {
        // page 1 comes offline, so that no page 2 is asked for before both scrolls
        Intent intent = menu(R.id.llSokhanKetab);
        offline();
        FragmentActivity screen = Robolectric.buildActivity(mainMF.class, intent).setup().get();
        SokhanKetabFragment shelf = (SokhanKetabFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flAudios);
        RecyclerView list = shelf.recyclerView;
        await(list, R.id.tvName, "Book of Small Stars", "Book of Desert Winds");
        // Going online only now lets the scrolls below request page 2.
        online();
        // the end comes into sight twice before page 2 answers
        int width = list.getWidth();
        for (int i = 0; i < 2; i++) {
            // Each pair of layouts, at width 1 and then at the full width, brings the end of the
            // list into view again.
            layout(list, 1, list.getHeight());
            layout(list, width, list.getHeight());
        }
        // page is 2 after two sightings, so no second request for page 2 was made while the first
        // was pending.
        assertEquals(2, shelf.page);
        waitFor(() -> !shelf.books.contains(null));

        intent = menu(R.id.llSokhanKetab);
        System.setProperty("stubs.fail", "/api/v2/voices/list 500");
        // The activity is only created and started, so the list is laid out by hand before any
        // reply is drawn.
        ActivityController<mainMF> failed = Robolectric.buildActivity(mainMF.class, intent).create().start();
        SokhanKetabFragment empty = (SokhanKetabFragment) failed.get().getSupportFragmentManager().findFragmentById(R.id.flAudios);
        layout(empty.recyclerView, 480, 300);
        // Before the failed reply arrives, the list holds just its loading row.
        assertEquals(Arrays.asList("loading"), rows(empty.recyclerView, R.id.tvName));
        waitFor(() -> empty.books.isEmpty());
        layout(empty.recyclerView, 480, 300);
        // After the failure, books is empty and a fresh layout shows no rows at all.
        await(empty.recyclerView, R.id.tvName);
    }
}

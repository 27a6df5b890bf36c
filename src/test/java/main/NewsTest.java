/*
 * Tests the news screen and its item dialog. Helpers open actSornaNews, wait until the first rows
 * show their loaded thumbnails, and run the lvs service by hand, because Robolectric records
 * started services without running them. The visit and like counts shown in the dialog are
 * compared with the item that serverNews reads before and after, and the tests also check the
 * error path, the channel link and the one-time guide.
 */
package main;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import customs.fontIconTV;
import ir.farahang.sorna.R;
import services.lvs;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The first news item (id 1) as the server holds it now. */
    static JSONObject serverNews() {
        return firstItem("news/list");
    }

    /** Waits until the list shows that many rows, each with its picture loaded. */
    public static void waitForRows(RecyclerView list, int rows) {
        waitFor(() -> {
            // A row counts only when its thumbnail's drawable class has the simple name
            // PicassoDrawable, so a missing child, a missing thumbnail or a placeholder keeps the
            // wait going; rows past the given count are not checked.
            for (int i = 0; i < rows; i++) {
                ImageView thumbnail = list.getChildAt(i) == null ? null : list.getChildAt(i).findViewById(R.id.imgThumbnail);
                Object picture = thumbnail == null ? null : thumbnail.getDrawable();
                if (picture == null || !picture.getClass().getSimpleName().equals("PicassoDrawable")) return false;
            }
            return true;
        });
    }

    /** Opens the news screen and returns its list once the server's rows are shown. */
    static RecyclerView openNews() {
        RecyclerView list = Robolectric.buildActivity(actSornaNews.class).setup().get().findViewById(R.id.news_recycler_view);
        // It waits for the first two rows, which the tests below open and click.
        waitForRows(list, 2);
        return list;
    }

    /** Runs the lvs service the dialog started, as the system would. */
    void runStartedLvs() {
        Intent started = shadowOf(app).getNextStartedService();
        // Expects lvs to be the next started service, so callers clear any earlier started
        // services first.
        assertEquals(lvs.class.getName(), started.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1.
        Robolectric.buildService(lvs.class, started).create().startCommand(0, 1);
    }

    @Test
    public void newsDialogShowsTheItemReportsTheVisitAndLikesOnce() throws Exception {
        // The stored member count is shown unchanged in the list's parent view.
        new SettingsStore(app).setString("channelMembers", "12500.0");
        // The snapshot is taken before the screen opens, so the +1 checks compare with the values
        // from before the visit.
        JSONObject before = serverNews();
        RecyclerView list = openNews();
        assertEquals("12500.0", text((View) list.getParent(), R.id.tvMember));
        assertEquals("Station Opens New Studio", text(list.getChildAt(0), R.id.tvTitle));

        // Clearing the services started while the screen opened leaves the dialog's lvs start as
        // the next one.
        shadowOf(app).clearStartedServices();
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Station Opens New Studio", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) dialog.findViewById(R.id.wbDescription)).getLastLoadDataWithBaseURL().data
                .contains("The full story: Station Opens New Studio"));
        assertTrue(((SliderLayout) dialog.findViewById(R.id.slider)).getCurrentSlider().getUrl().startsWith("http://media.example/files/n1"));
        TextView visits = dialog.findViewById(R.id.tvView), likes = dialog.findViewById(R.id.tvLike);
        // Before lvs runs, the dialog shows the server's count; for example, 7 visits show as 7
        // and then as 8 after the run.
        assertEquals(before.getInt("visits") + "", visits.getText().toString());

        runStartedLvs();
        assertEquals(before.getInt("visits") + 1 + "", visits.getText().toString());
        waitFor(() -> serverNews().optInt("visits") == before.optInt("visits") + 1);

        fontIconTV like = dialog.findViewById(R.id.fiLike);
        like.performClick();
        runStartedLvs();
        assertFalse(like.isEnabled());
        assertEquals(ContextCompat.getColor(app, R.color.Like), like.getCurrentTextColor());
        assertEquals(before.getInt("likes") + 1 + "", likes.getText().toString());
        waitFor(() -> serverNews().optInt("likes") == before.optInt("likes") + 1);
        // The liked key is the item id followed by newsLiked, so item 1 gives 1newsLiked.
        waitFor(() -> new SettingsStore(app).getBoolean("1newsLiked"));

        like.performClick();
        // Once liked, the button is disabled, so a second click starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedListShowsTheErrorAndTakesTheLoadingRowAway() {
        // The failure is set on the news list path with status 500 before the screen is built.
        System.setProperty("stubs.fail", "/api/v2/news/list 500");
        RecyclerView list = Robolectric.buildActivity(actSornaNews.class).setup().get().findViewById(R.id.news_recycler_view);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.connectionError), toast());
        // After the error, the loading row is removed and the list ends empty.
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void guideShowsOnceAndTheChannelOpens() {
        RecyclerView list = openNews();
        actSornaNews news = (actSornaNews) list.getContext();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(app.getString(R.string.guideJoinChannel),
                ((TextView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        news.findViewById(R.id.openChannel).performClick();
        Intent channel = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals("https://telegram.me/sornanews", channel.getDataString());
        news.findViewById(R.id.closeNewsSlider).performClick();
        assertTrue(news.isFinishing());

        // Counting the shown dialogs before reopening makes the check below show that no new guide
        // appears the second time.
        int shown = ShadowDialog.getShownDialogs().size();
        openNews();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}

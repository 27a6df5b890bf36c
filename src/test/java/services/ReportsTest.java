/*
 * Checks the visit and like reports that lvs sends for news items and sound rows. Each action
 * starts an lvs intent, which runReports runs. The test then reads the counters on screen, the
 * stored "<id>Liked" flags, and whether the report stopped itself. A like the server refuses and a
 * like that fails with status 500 must leave counts and flags as they were. Reopened screens must
 * read the new counts back.
 */
package services;

import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowDialog;

import customs.fontIconTV;
import ir.farahang.sorna.R;
import main.SectionTest;
import main.actSornaNews;
import main.mainMF;
import models.SoundItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends SectionTest {

    /**
     * Opens the news list from the main menu, taps its first loaded item, and returns the root
     * view of the dialog that the tap shows.
     */
    private View openNews() {
        main.findViewById(R.id.llTelegramNews).performClick();
        actSornaNews news = Robolectric.buildActivity(actSornaNews.class, shadowOf(main).getNextStartedActivity()).setup().get();
        loaded(news.findViewById(R.id.news_recycler_view), 0).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static int count(View view, int id) {
        // The view's text must be a plain integer; otherwise parseInt throws and the test fails.
        return Integer.parseInt(text(view, id));
    }

    private void assertLiked(TextView like) {
        assertFalse(like.isEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.Like), like.getCurrentTextColor());
    }

    @Test
    public void newsAndSoundVisitsAndLikesAreCountedAndALikeIsStored() {
        openMain();
        View news = openNews();
        int visits = count(news, R.id.tvView), likes = count(news, R.id.tvLike);
        // Opening the item starts exactly one report, its visit, which raises the shown visit
        // count by one.
        assertEquals(1, runReports().size());
        assertEquals(visits + 1, count(news, R.id.tvView));
        news.findViewById(R.id.fiLike).performClick();
        counted();
        assertTrue(prefs.getBoolean("1newsLiked"));
        assertLiked(news.findViewById(R.id.fiLike));
        assertEquals(likes + 1, count(news, R.id.tvLike));

        View row = row(R.id.llSheypor, 0);
        int soundLikes = count(row, R.id.tvLike);
        row.findViewById(R.id.llLike).performClick();
        counted();
        assertTrue(prefs.getBoolean("101Liked"));
        assertLiked(row.findViewById(R.id.fiLike));
        assertEquals(soundLikes + 1, count(row, R.id.tvLike));
        row.findViewById(R.id.llLike).performClick();
        // A second tap on a liked row starts no report, so a like is counted only once.
        assertTrue(runReports().isEmpty());
        // a tap's visit is counted on the row tapped
        View next = ((RecyclerView) section.findViewById(R.id.rcAudios)).getChildAt(1);
        int rowVisits = count(row, R.id.tvView), nextVisits = count(next, R.id.tvView);
        row.performClick();
        runReports();
        // The tapped row's count is only checked to have grown, since more than one report may add
        // to it; row 1 must stay unchanged.
        assertTrue(count(row, R.id.tvView) > rowVisits);
        assertEquals(nextVisits, count(next, R.id.tvView));

        // A new page built from the same intent loads its rows again, so the like count it shows
        // comes back from the server rather than from the old views.
        mainMF again = Robolectric.buildActivity(mainMF.class, section.getIntent()).setup().get();
        assertEquals(soundLikes + 1, count(loaded(again.findViewById(R.id.rcAudios), 0), R.id.tvLike));
        news = openNews();
        assertEquals(visits + 1, count(news, R.id.tvView));
        assertEquals(likes + 1, count(news, R.id.tvLike));
    }

    @Test
    public void aRefusedLikeIsNeitherCountedNorStored() {
        SoundItem unknown = new SoundItem("999");
        unknown.setSoundLike(3);
        fontIconTV like = new fontIconTV(RuntimeEnvironment.getApplication());
        // Binds a like view and a count view to lvs directly, for an id "999" the server does not
        // know; the item starts with 3 likes.
        lvs.initData(like, new TextView(like.getContext()), "999", "like", unknown, "");
        lvs report = Robolectric.buildService(lvs.class).create().startCommand(0, 1).get();
        // The like view is disabled as soon as the report starts, before any reply.
        assertFalse(like.isEnabled());
        // the server's refusal is the next message of the main looper
        ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal the item keeps its 3 likes, no "999Liked" flag is stored, and the
        // report does not stop itself.
        assertEquals(3, unknown.getSoundLike());
        assertFalse(new main.SettingsStore(like.getContext()).getBoolean("999Liked"));
        assertFalse(shadowOf(report).isStoppedBySelf());
    }

    @Test
    public void aFailedLikeIsTakenBackAndItsReportEnds() {
        openMain();
        View row = row(R.id.llSheypor, 0);
        TextView like = row.findViewById(R.id.fiLike);
        int likes = count(row, R.id.tvLike), color = like.getCurrentTextColor();
        // This property makes the like path answer with status 500; endFailures clears it after
        // the test.
        System.setProperty("stubs.fail", "/api/v2/voices/like 500");
        row.findViewById(R.id.llLike).performClick();
        lvs report = runReports().get(0);
        waitFor(() -> shadowOf(report).isStoppedBySelf());
        // The failed like is taken back: the count and color return to their earlier values and
        // the view is enabled again.
        assertEquals(likes, count(row, R.id.tvLike));
        assertEquals(color, like.getCurrentTextColor());
        assertTrue(like.isEnabled());
        assertFalse(prefs.getBoolean("101Liked"));
    }
}

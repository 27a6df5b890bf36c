package main;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ir.farahang.sorna.R;
import services.lvs;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, a section opened from its menu and a tap on a row: how a listener reaches the player. */
public abstract class SectionTest extends AppTest {
    protected mainActivity main;
    protected mainMF section;
    protected SettingsStore prefs;

    /**
     * Opens the main screen; its event drawer opens and plays, and is paused and closed (stopped).
     * Pausing first keeps a progress tick of the playing sound from reaching the stopped player.
     */
    protected void openMain() {
        main = Robolectric.buildActivity(mainActivity.class).setup().get();
        prefs = new SettingsStore(main);
        waitFor(() -> ((SlidingDrawer) main.findViewById(R.id.slidingEvent)).isOpened() && application.audioService.isPlaying());
        main.findViewById(R.id.btnBottomPP).performClick();
        waitFor(() -> !application.audioService.isPlaying());
        main.findViewById(R.id.stopEvent).performClick();
        runReports();
    }

    /** A loaded row of the section that the main menu item opens. */
    protected View row(int menuItem, int row) {
        if (main == null)
            openMain();
        main.findViewById(menuItem).performClick();
        section = Robolectric.buildActivity(mainMF.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return loaded(section.findViewById(R.id.rcAudios), row);
    }

    /** The row once the list has its pages and no loading row (type 0) is left. */
    protected static View loaded(RecyclerView list, int row) {
        RecyclerView.Adapter<?> rows = list.getAdapter();
        waitFor(() -> list.getChildCount() > row && !list.hasPendingAdapterUpdates()
                && rows.getItemViewType(row) == 1 && rows.getItemViewType(rows.getItemCount() - 1) == 1);
        return list.getChildAt(row);
    }

    protected View tapRow(int menuItem, int row) {
        View view = row(menuItem, row);
        view.performClick();
        return view;
    }

    protected static void waitForSound(String id) {
        waitFor(() -> application.audioService.isPlaying() && shadowOf(application.audioService.mediaPlayer).getDataSource()
                .equals(DataSource.toDataSource("http://media.example/files/s" + id + ".mp3")));
    }

    /** The player dialog shown last. */
    protected static Dialog playerDialog() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.iconDialogPlay) != null).reduce((a, b) -> b).get();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the lvs reports the app started, as the system does. */
    public static List<lvs> runReports() {
        List<lvs> reports = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(lvs.class.getName()))
                reports.add(Robolectric.buildService(lvs.class, intent).create().startCommand(0, 1).get());
        return reports;
    }

    /** Runs the one report the app started and waits for the server's yes (lvs stops itself on it). */
    protected static void counted() {
        List<lvs> reports = runReports();
        assertEquals(1, reports.size());
        waitFor(() -> shadowOf(reports.get(0)).isStoppedBySelf());
    }
}

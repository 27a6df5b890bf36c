/*
 * Walks the start-up chain by reading each activity's next started intent and building the named
 * activity with that same intent. It then renders chosen screens' decor views into bitmaps and
 * writes them out. The intro is clicked through to its end, and the main screen is drawn once
 * start-up has stored its data.
 */
package main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ir.farahang.sorna.R;
import support.AppTest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the launcher as a first run would go, each screen saved as a PNG
 * under target/screens. Not a test (Surefire runs it only when named).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTest {

    @Test
    public void launch() throws Exception {
        Activity intro = follow(Robolectric.buildActivity(Splash.class).setup().get());
        save(intro, "1-intro");
        // Four clicks: three reach the last slide and the fourth presses enter, as IntroTest
        // shows.
        for (int i = 0; i < 4; i++)
            intro.findViewById(R.id.btn_next).performClick();
        // On enter the intro starts Splash again, and that Splash starts the main screen, so two
        // follows are needed.
        final Activity main = follow(follow(intro));
        // secPa3 becoming non-empty is the same start-up sign that MainScreenTest waits for.
        waitFor(() -> !new SettingsStore(main).getString("secPa3").isEmpty());
        save(main, "2-main");
    }

    private static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started intent must name an explicit component, because its class name is loaded by
        // reflection and narrowed to an Activity subclass.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        // Pending main-looper work runs first, so layout has finished and the decor view has a
        // real width and height, which createBitmap needs to be above zero.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Drives the launch path under Robolectric. It builds SplashActivity with a launcher intent, takes
 * the intent it started and builds MainActivity from that intent, so the home screen gets the Ref
 * extra as it would on a device. Once the book grid has children, it prints the title and each
 * book cell, draws the decor view into a bitmap and saves it as a PNG.
 */
package renbevia.bible.commentary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (README): launches the launcher as Android would, follows it to the home screen,
 * prints the title and the books listed, and writes target/home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // This is the intent SplashActivity passed to startActivity, so MainActivity sees Ref set
        // to Splash.
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        GridView books = main.get().findViewById(R.id.librosList);
        // The grid fills asynchronously, so the test waits until it has at least one child.
        Robo.waitFor(() -> books.getChildCount() > 0);
        System.out.println(((TextView) main.get().findViewById(R.id.toolbar_title)).getText());
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            // Cells are built straight from the adapter, so books below the visible rows are
            // printed too.
            View cell = books.getAdapter().getView(i, null, books);
            System.out.println(((TextView) cell.findViewById(R.id.darchelausHouses)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.libro_name)).getText());
        }
        View screen = main.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers set
        // in Config.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        main.pause().stop().destroy();
        splash.destroy();
    }
}

package co.dranono.baumanpress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (not a test): the book server comes up, the launcher activity opens, the
 * device's part is played until the first start has registered and the shop lists the server's
 * books, and a picture of the window is written. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.setUp();
        final BooksActivity activity = Device.launchToShop();
        final ListView shop = Device.list(activity, BookShopListFragment.class);
        Device.runUntil("the covers", () -> shop.getChildCount() > 0
                && ((ImageView) shop.getChildAt(0).findViewById(R.id.cover)).getDrawable() != null);
        final long fadedIn = SystemClock.uptimeMillis() + 300;
        Device.runUntil("the covers to fade in", () -> SystemClock.uptimeMillis() > fadedIn);
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/app-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's window: " + file);
    }
}

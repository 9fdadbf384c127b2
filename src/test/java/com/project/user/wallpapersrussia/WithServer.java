package com.project.user.wallpapersrussia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import wallpaperserver.WallpaperServer;

/** Runs the wallpaper server stand-in on a folder of images that it makes, and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    WallpaperServer server;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        image("Природа", "a.png", 600, 400);
        image("Природа", "b.png", 300, 500);
        image("Города", "c.png", 400, 400);
        server = new WallpaperServer(folder.getRoot().toPath(), 0);
        pointAppAt(server);
    }

    static void pointAppAt(WallpaperServer server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("server_settings", Context.MODE_PRIVATE).edit()
                .putString("serverAddress", server.address()).commit();
    }

    static int gridCount(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.grid_view);
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /**
     * Picasso keeps one instance for the whole run, and Robolectric clears its threads' queues between
     * tests, which can drop a message that a late load of one test sent and kill Picasso's thread for
     * the next. So each test ends its instance, and the next makes its own.
     */
    @After
    public void stopServer() throws ReflectiveOperationException {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) picasso.shutdown();
        server.stop();
    }

    void image(String category, String name, int width, int height) throws IOException {
        File dir = new File(folder.getRoot(), category);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(dir, name));
        ImageIO.write(image, "png", new File(dir, "thumb_" + name));
    }

    void consentGiven() {
        app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(MainActivity.APP_PERMISSION, 1).commit();
    }

    /** Runs the main looper, where AsyncTask and Picasso deliver, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void clickNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }
}

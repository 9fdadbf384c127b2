/*
 * Follows a wallpaper from a grid tap through ActivitySecond to CropActivity, checking the extras
 * each screen hands on. It then gives CropActivity images from the server's crop folder and checks
 * the bitmap that Robolectric's WallpaperManager shadow records. openCrop and
 * setWallpaperOnceLoaded go in that order, and the button is pressed only after the image has
 * arrived.
 */
package com.project.user.wallpapersrussia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Opening a wallpaper from the grid, and cropping and setting it. */
public class WallpaperTest extends WithServer {

    /** Opens the crop screen on the server's crop/file. */
    private CropActivity openCrop(String file) {
        Intent intent = new Intent(app, CropActivity.class)
                .putExtra("imageURL", server.address().replace("index.php", "crop/" + file));
        return Robolectric.buildActivity(CropActivity.class, intent).setup().get();
    }

    /** Waits for the crop screen's image, taps its button and returns the wallpaper that is set. */
    private Bitmap setWallpaperOnceLoaded(CropActivity activity) throws InterruptedException {
        CropImageView view = activity.findViewById(R.id.cropImageView);
        // The image arrives asynchronously, so the button is pressed only once the view holds a
        // bitmap.
        idleUntil(() -> view.getImageBitmap() != null);
        activity.findViewById(R.id.cropWallpaper_button).performClick();
        // The shadow keeps the bitmap that was handed over for the system wallpaper.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void gridClickOpensTheWallpaperAndItsButtonStartsTheCrop() throws Exception {
        consentGiven();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.grid_view);
        // The adapter is set only once the list has arrived.
        idleUntil(() -> grid.getAdapter() != null);
        // Position 1 is b.png, since the server lists the images of Природа sorted by name.
        grid.performItemClick(null, 1, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySecond.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("position", -1));
        List<String> links = open.getStringArrayListExtra("imageIDs");
        assertEquals(2, links.size());
        // The link is to the full image, not its thumb_ file.
        assertTrue(links.get(1).endsWith("/b.png"));

        ActivitySecond second = Robolectric.buildActivity(ActivitySecond.class, open).setup().get();
        ViewPager pager = second.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on the position extra.
        assertEquals(1, pager.getCurrentItem());
        // Moving back to page 0 before the tap shows that the button sends the page in view, here
        // a.png.
        pager.setCurrentItem(0);
        second.findViewById(R.id.setWallpaper_button).performClick();
        Intent crop = shadowOf(second).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(links.get(0), crop.getStringExtra("imageURL"));
    }

    @Test
    public void cropSetsAPortraitWallpaperOfTheScreenSize() throws Exception {
        // A landscape 600 by 400 image is still expected to come out portrait and no larger than
        // 320 by 470.
        image("crop", "d.png", 600, 400);
        CropActivity activity = openCrop("d.png");
        Bitmap wallpaper = setWallpaperOnceLoaded(activity);
        assertTrue(wallpaper.getHeight() > wallpaper.getWidth());
        assertTrue(wallpaper.getWidth() <= 320 && wallpaper.getHeight() <= 470);
        assertEquals(activity.getString(R.string.new_wallpaper), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cropOfExactlyTheScreenSizeIsSetUnrecycled() throws Exception {
        // An image already 320 by 470 keeps its width, and the bitmap handed over must not be
        // recycled.
        image("crop", "e.png", 320, 470);
        CropActivity activity = openCrop("e.png");
        Bitmap wallpaper = setWallpaperOnceLoaded(activity);
        assertEquals(320, wallpaper.getWidth());
        assertFalse(wallpaper.isRecycled());
        assertEquals(activity.getString(R.string.new_wallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropWaitsForTheImageAndAFailedLoadIsShown() throws Exception {
        // missing.png gets a 404. The first tap comes before any image has loaded, and the second
        // tap after the failure still doesn't finish the screen.
        CropActivity activity = openCrop("missing.png");
        activity.findViewById(R.id.cropWallpaper_button).performClick();
        idleUntil(() -> activity.getString(R.string.error_internet).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.cropWallpaper_button).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backArrowLeavesTheCrop() {
        CropActivity activity = openCrop("missing.png");
        // The toolbar's navigation button finishes the screen even though no image ever loaded.
        clickNavigation(activity.findViewById(R.id.toolbar));
        assertTrue(activity.isFinishing());
    }
}

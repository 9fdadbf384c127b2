/*
 * Shows a downloaded image in a crop frame locked to the wallpaper's aspect ratio, then sets the
 * chosen region as the system wallpaper. onCreate reads the wallpaper size into display,
 * configures the crop view and starts a Picasso load whose target stores an RGB_565 copy in
 * original. On a button press, calculateActualCrop maps the frame onto original's pixels,
 * setWallpapers cuts that region, and getResizedBitmap fits it to the wallpaper size. The result
 * is handed to WallpaperManager and the activity closes. The button does nothing while original is
 * still null.
 */
package com.project.user.wallpapersrussia;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CropActivity extends AppCompatActivity {

    private Button cropWallpaper_button;
    private WallpaperManager myWallpaperManager;
    /**
     * Only right and bottom are set, to the wallpaper width and height, so width() and height()
     * return that size.
     */
    private Rect display;
    private CropImageView cropImageView;
    private String imageURL;
    private Paint mPaint;
    private Path mPath;
    /**
     * Null until the Picasso target delivers an image; after that it is the source every crop is
     * cut from.
     */
    private Bitmap original;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        cropImageView = findViewById(R.id.cropImageView);
        cropWallpaper_button = findViewById(R.id.cropWallpaper_button);
        progressBar = findViewById(R.id.progressBar);


        myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        myWallpaperManager.setWallpaperOffsetSteps(1, 1);

        // Must follow getInstance above, since getDisplaySize reads the desired size from
        // myWallpaperManager.
        display = getDisplaySize();
        // Locks the frame to the wallpaper's proportions, e.g. 1080x1920 gives 9:16, so the
        // fit-inside resize in getResizedBitmap comes out close to the full wallpaper size.
        cropImageView.setCustomRatio(display.width(), display.height());
        cropImageView.setCropEnabled(true);
        cropImageView.setHandleSizeInDp(6);
        cropImageView.setTouchPaddingInDp(16);
        cropImageView.setGuideShowMode(CropImageView.ShowMode.NOT_SHOW);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


        imageURL = getIntent().getStringExtra("imageURL");
        // Picasso holds a Target only weakly, which is why firstTarget is kept in a field rather
        // than created inline.
        Picasso.with(this)
                .load(imageURL)
                .placeholder(R.drawable.progress_animation)
                .into(firstTarget);

        cropWallpaper_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to crop until the image has loaded.
                if (original == null) return;
                // The cropped branch of setWallpapers takes its pixels from original via
                // calculateActualCrop, so the cut keeps the source's full resolution before the
                // final resize.
                setWallpapers(cropImageView.getCroppedBitmap(), true);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels a pending load so the target is not called after the activity is gone.
        Picasso.with(this)
                .cancelRequest(firstTarget);
        super.onDestroy();
    }

    /**
     * Sets the uncropped image, scaled with its aspect ratio kept so its height equals the
     * wallpaper height: a 1500x1000 image and a height of 1920 give scale 1.92 and 2880x1920.
     */
    private void loadBitmap() {
        float scale = (float) display.height() / original.getHeight();
        Bitmap wallp = Bitmap.createScaledBitmap(
                original,
                Math.round(original.getWidth() * scale),
                Math.round(original.getHeight() * scale),
                false
        );

        setWallpapers(wallp, false);
    }

    /**
     * On success it shows a confirmation and closes the activity; on failure it shows an error
     * toast and stays open. The cropped branch catches every exception, the other only
     * IOException.
     */
    private void setWallpapers(Bitmap bitmap, boolean cropped) {
        if (cropped) {
            Rect r = calculateActualCrop();

            System.out.printf("%d.%d - %d.%d\nW:%d H:%d\n", r.left, r.top, r.right, r.bottom, r.width(), r.height());

            Bitmap crop = Bitmap.createBitmap(original, r.left, r.top, r.width(), r.height());
            // crop is recycled inside getResizedBitmap and must not be touched after this call.
            Bitmap resized = getResizedBitmap(crop, display.width(), display.height());

            try {
                myWallpaperManager.setBitmap(resized);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.error_wallpaper, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
        } else {
            try {
                myWallpaperManager.setBitmap(bitmap);
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.error_wallpaper, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
        }

        Toast.makeText(getApplicationContext(), R.string.new_wallpaper, Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * Fits inside newWidth x newHeight with the aspect ratio kept, using the smaller ratio:
     * 2000x3000 into 1080x1920 gives min(0.54, 0.64) = 0.54 and 1080x1620.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        float scale = Math.min((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
        int setW = Math.round(bm.getWidth() * scale);
        int setH = Math.round(bm.getHeight() * scale);

        System.out.printf("Screen size: %dx%d\n", newWidth, newHeight);
        System.out.printf(" Image size: %dx%d\n", bm.getWidth(), bm.getHeight());
        System.out.printf("     Resize: %dx%d, scale %f\n", setW, setH, scale);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, setW, setH, false);

        System.out.printf("Scaled: %dx%d\n", resizedBitmap.getWidth(), resizedBitmap.getHeight());

        // bm is recycled here, unless it is the result itself, so callers must not use it after
        // this call.
        if (resizedBitmap != bm) bm.recycle();

        return resizedBitmap;
    }

    private Target firstTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            progressBar.setVisibility(View.GONE);
            cropImageView.setVisibility(View.VISIBLE);
            System.out.printf("SETFULL: Picasso loaded bitmap: %dx%d\n", bitmap.getWidth(), bitmap.getHeight());
            // copy makes a separate mutable RGB_565 bitmap, two bytes per pixel and no alpha,
            // which both the crop view and calculateActualCrop work from.
            original = bitmap.copy(Bitmap.Config.RGB_565, true);
            cropImageView.setImageBitmap(original);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // original stays null here, so the crop button keeps doing nothing.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Blocks on the network, so it must not run on the main thread; returns null when the
     * connection, read or decode fails.
     */
    private Bitmap loadBitmapFromURL(String url) {
        Bitmap bitmap = null;
        try {
            InputStream content = (InputStream) new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Treats the crop rectangle as being in the pixel space of the view's bitmap and divides by
     * the width ratio: a 540-wide view bitmap over a 1080-wide original gives 0.5, so a left edge
     * of 100 becomes 200.
     */
    private Rect calculateActualCrop() {
        Rect rect = new Rect();

        RectF r = cropImageView.getActualCropRect();
        float scaleOrig = (float)cropImageView.getImageBitmap().getWidth() / original.getWidth();
        rect.set(
                Math.round(r.left / scaleOrig),
                Math.round(r.top / scaleOrig),
                Math.round(r.right / scaleOrig),
                Math.round(r.bottom / scaleOrig)
        );

        return rect;
    }

    /**
     * Prefers the size WallpaperManager reports as its desired minimum, which can differ from the
     * screen size.
     */
    private Rect getDisplaySize() {
        Rect rect = new Rect();
        rect.set(0, 0, 0, 0);

        rect.right = myWallpaperManager.getDesiredMinimumWidth();
        rect.bottom = myWallpaperManager.getDesiredMinimumHeight();

        // This applies when the manager reports no usable size, i.e. either side is 0 or negative.
        // For example, portrait metrics of 1080x1920 yield 1080x1920.
        if (rect.right <= 0 || rect.bottom <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Fall back to the screen metrics
            rect.right = metrics.widthPixels;
            rect.bottom = metrics.heightPixels;
        }

        System.out.printf("Device screen size is %dx%d\n", rect.width(), rect.height());

        return rect;
    }
}

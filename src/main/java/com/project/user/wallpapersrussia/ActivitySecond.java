/*
 * Pages through a list of image links, with one ImageView per page that Picasso fills, and passes
 * the link of the page in view on to the crop screen. The list read in onCreate is both the
 * adapter's only data and what the button indexes with the pager's current item, so a page number
 * always maps to the same link.
 */
package com.project.user.wallpapersrussia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the full images of the "imageIDs" list, starting at "position"; the user swipes through
 * them, and the button hands the one shown to CropActivity as "imageURL".
 */
public class ActivitySecond extends AppCompatActivity {

    private ArrayList<String> imageURLs;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        // The extra has to be present, since getCount and the button both read this list.
        imageURLs = getIntent().getStringArrayListExtra("imageIDs");
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageURLs.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page matches
                // its key only by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ActivitySecond.this);
                // Picasso loads in the background: the placeholder shows until the download ends,
                // and the error image shows if the download fails.
                Picasso.with(ActivitySecond.this)
                        .load(imageURLs.get(position))
                        .placeholder(R.raw.placeholder_alfa)
                        .error(R.raw.big_problem)
                        .into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The key is the ImageView that instantiateItem added, so removing it undoes that
                // add.
                container.removeView((View) object);
            }
        });
        // This is set after the adapter so the pager has pages to move to. With no extra it opens
        // on page 0; position 1 in a two-link list opens the second image.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));

        findViewById(R.id.setWallpaper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySecond.this, CropActivity.class);
                // getCurrentItem follows swipes, so the link sent is the one shown at the tap, not
                // the starting position.
                intent.putExtra("imageURL", imageURLs.get(viewPager.getCurrentItem()));
                startActivity(intent);
            }
        });
    }
}

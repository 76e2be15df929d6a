/*
 * Opens the photo viewer with three served images, 11, 22 and 33 pixels wide, starting at page 1,
 * and checks the pager's page count and that each visited page shows the image of the matching
 * width.
 */
package com.bradanix.im.lezhuan.account;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.PhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Test
    public void viewerPagesThroughTheServedImages() {
        Server.use();
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(Steps.image(11, 4), Steps.image(22, 4), Steps.image(33, 4)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putStringArrayListExtra("url", urls).putExtra("curr", 1);
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Visits pages 1, 2 and then 0, so the viewer is checked moving both forward and back.
        for (int page : new int[]{1, 2, 0}) {
            pager.setCurrentItem(page);
            assertEquals(page, pager.getCurrentItem());
            ImageView shown = (ImageView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
            // Page p shows the image 11*(p+1) pixels wide; for example page 2 gives 33, the third
            // URL.
            assertEquals(11 * (page + 1), Steps.imageWidth(shown));
        }
    }
}

/*
 * Checks under Robolectric that AspectRatioImageView takes its height from its drawable's
 * proportions, that it keeps its given size when the ancestor id it names is not in the window,
 * and that Glide's shared instance decodes to ARGB_8888.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {
    /**
     * The application context for the tests that need no window or activity.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        // With aspectFit set to "width" and a 200x100 bitmap, an exact width of 300 gives a height
        // of 300 * 100 / 200 = 150, which the asserts below expect.
        AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, "width").build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdMissingFromTheWindowLeavesTheSizeUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The view is built on a started activity so it sits in a window tree that can be searched
        // for the ancestor id.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectParentId, "@id/recycler").addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        // The content view holds only this view, so no view with the recycler id is present and
        // the 0.5 width ratio is never applied.
        activity.setContentView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));

        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void glideStartsWithTheManifestsModuleAndDecodesArgb8888() {
        Glide glide = Glide.get(app);

        // getDecodeFormat is called by name through ReflectionHelpers, so renaming that method
        // fails this test at run time, not at compile time.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}

/*
 * Measures AspectRatioImageView with a 200x100 drawable under AT_MOST limits and checks how its
 * adjust flags, parentId and widthRatio attributes turn that 2:1 drawable into a measured size.
 * Each test builds a fresh view through measure(), which sets the attributes, the drawable and a
 * 400x300 parent before the first measure pass. Some tests then measure again with other specs.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Builds the view from attributes inside a 400x300 parent, with a 200x100 drawable, and measures it in max x max. */
    private AspectRatioImageView measure(String adjust, String parentId, String widthRatio, int max) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // parentId and widthRatio are added only together, and a null parentId leaves both out, so
        // only the box limit caps the size.
        if (parentId != null) attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(context);
        // This id matches the one the last test names in parentId, so the view finds this
        // FrameLayout as its ancestor.
        parent.setId(R.id.audio_download_notification);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        parent.addView(view);
        // AT_MOST on both sides makes max a ceiling rather than a size, so the view may come out
        // smaller than max x max.
        view.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        return view;
    }

    @Test public void bothFlagsFitInsideKeepingProportions() {
        AspectRatioImageView view = measure("width|height", null, null, 300);
        // A 300x300 box and a 2:1 drawable: a width of 300 fits and the height is 300 / 2 = 150,
        // so width is the binding side.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test public void oneFlagDerivesTheOtherSide() {
        // Width flag with a 200 box gives width 200 and height 200 / 2 = 100; height flag with a
        // 50 box gives height 50 and width 50 x 2 = 100.
        assertEquals(100, measure("width", null, null, 200).getMeasuredHeight());
        assertEquals(100, measure("height", null, null, 50).getMeasuredWidth());
    }

    @Test public void anUnspecifiedHeightAsInAScrollViewSetsNoLimit() {
        AspectRatioImageView view = measure("width|height", null, null, 300);
        // Remeasures the same view. An UNSPECIFIED height gives no ceiling, so the 300 width cap
        // alone sets 300x150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // With the height alone adjusted there is no height to follow: the drawable's own size
        view = measure("height", null, null, 300);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test public void namedAncestorCapsTheBox() {
        // Half of the ancestor's 400 px layout width caps the 300 px box at 200 px.
        AspectRatioImageView view = measure("width|height", "@id/audio_download_notification", "0.5", 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}

/*
 * Robolectric tests that give an AspectRatioImageView a 200 by 100 drawable, measure it under
 * upper-bound specs and check how its matchRatio flags derive one side from the drawable's 2:1
 * shape. A shared helper builds the view, optionally attaches it and measures it. The second test
 * adds a ratioParent ancestor whose size, scaled by widthRatio, caps the result below the measure
 * bound.
 */
package com.renrilin.covermusicalbumoffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Builds the view from XML attributes, with a 200x100 drawable, and measures it. */
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The view is attached before measuring, since the ancestor test's expected size comes
        // from the container above this parent.
        if (parent != null) parent.addView(view);
        // AT_MOST makes both sizes upper bounds, so each expected size is what the view chooses
        // within them.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    private AspectRatioImageView measure(String flags, int width, int height) {
        return measure(Robolectric.buildAttributeSet().addAttribute(R.attr.matchRatio, flags).build(),
                null, width, height);
    }

    @Test
    public void eachFlagFitsOneSideToTheDrawable() {
        // Width 300 is kept and height becomes 300 * 100 / 200 = 150.
        AspectRatioImageView byWidth = measure("width", 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        // Height 100 is kept and width becomes 100 * 200 / 100 = 200, well under the 1000 bound.
        AspectRatioImageView byHeight = measure("height", 1000, 100);
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(100, byHeight.getMeasuredHeight());

        // With both flags, width 400 gives height 200, which already fits under 300, so neither
        // side shrinks.
        AspectRatioImageView both = measure("width|height", 400, 300);
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchRatio, "width|height")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();

        // Ancestor width 1000 times 0.5 gives 500, below the 800 bound, and 500 at 2:1 gives
        // height 250.
        AspectRatioImageView view = measure(attrs, parent, 800, 800);

        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }
}

/*
 * Measures AspectRatioImageView under Robolectric against the 320x180 placeholder and checks sizes
 * derived from that ratio. It covers the audio_screen picture measured twice in an 800-high
 * parent, and a single adjustable side keeping its spec while deriving the other. It also checks
 * that a drawable with no intrinsic size measures exactly like a plain ImageView.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private AspectRatioImageView viewAdjusting(String sides) {
        // The adjust attribute takes the sides to derive as a string: width, height, or both
        // joined with a bar.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, sides).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // The placeholder is 320x180 at the default density.
        view.setImageDrawable(context.getDrawable(R.drawable.placeholder_picture));
        return view;
    }

    @Test
    public void screenPictureFitsBothSidesAndIsCappedByItsAncestorOnceMeasured() {
        FrameLayout parent = new FrameLayout(context);
        // Inflating the real layout gives the picture the same attributes and ancestors it has in
        // the app.
        LayoutInflater.from(context).inflate(R.layout.audio_screen, parent, true);
        View picture = parent.findViewById(R.id.picture);

        parent.measure(exactly(480), exactly(800));
        // The ancestor has no size yet: only the width limits, 480/320 = 1.5.
        assertEquals(480, picture.getMeasuredWidth());
        // 180 × 1.5 = 270.
        assertEquals(270, picture.getMeasuredHeight());

        // Same specs as the first pass; the result changes only because the ancestor now holds its
        // size from that pass.
        parent.measure(exactly(480), exactly(800));
        // Now 0.3 of the 800 high ancestor caps the height at 240.
        assertEquals(427, picture.getMeasuredWidth());
        assertEquals(240, picture.getMeasuredHeight());
    }

    @Test
    public void oneSideKeepsItsSpecAndDerivesTheOther() {
        AspectRatioImageView widthOnly = viewAdjusting("width");
        widthOnly.measure(exactly(300), atMost(1000));
        assertEquals(300, widthOnly.getMeasuredWidth());
        // 300 × 180/320 = 168.75 becomes 169, so the derived side is rounded, not truncated.
        assertEquals(169, widthOnly.getMeasuredHeight());

        AspectRatioImageView heightOnly = viewAdjusting("height");
        heightOnly.measure(atMost(1000), exactly(90));
        // 90 × 320/180 = 160; the AT_MOST 1000 only bounds it.
        assertEquals(160, heightOnly.getMeasuredWidth());
        assertEquals(90, heightOnly.getMeasuredHeight());
    }

    @Test
    public void drawableWithoutIntrinsicSizeFallsBackToImageViewMeasuring() {
        AspectRatioImageView view = viewAdjusting("width|height");
        // A ColorDrawable reports no intrinsic width or height, so there is no ratio to keep.
        view.setImageDrawable(new ColorDrawable(0xFF2E7D32));
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(new ColorDrawable(0xFF2E7D32));

        view.measure(atMost(300), exactly(120));
        plain.measure(atMost(300), exactly(120));
        assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
    }
}

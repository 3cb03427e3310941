/*
 * Measures a SoftKeyboardLsnedRelativeLayout at a fixed width and a series of heights and records
 * which listener callbacks fire.
 */
package com.norravel.htdocz;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardLsnedRelativeLayoutTest {

    @Test
    public void tellsOnceOfShowAtEightyPercentAndOnceOfHide() {
        SoftKeyboardLsnedRelativeLayout layout = new SoftKeyboardLsnedRelativeLayout(RuntimeEnvironment.getApplication());
        List<String> told = new ArrayList<>();
        layout.addSoftKeyboardLsner(new SoftKeyboardLsnedRelativeLayout.SoftKeyboardLsner() {
            @Override public void onSoftKeyboardShow() { told.add("show"); }
            @Override public void onSoftKeyboardHide() { told.add("hide"); }
        });
        int width = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        // Starting from 2000: 1601 is above 80% and tells nothing, and 1600 is exactly 80% and
        // tells show. The repeated 1600 and then 1700 tell nothing. Back at 2000, hide is told
        // once, and the repeated 2000 tells nothing more.
        for (int height : new int[] {2000, 1601, 1600, 1600, 1700, 2000, 2000}) {
            layout.measure(width, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        assertEquals(List.of("show", "hide"), told);
    }
}

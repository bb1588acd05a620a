/*
 * Checks that the grid layout manager changes its span count from the laid-out width only when the
 * auto-fit preference is on. A RecyclerView 960 px wide is laid out in a real activity window
 * under each setting, and the span count is read after layout.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** Lays out a 960 px wide grid of 2 columns in a real window; the screen is 320 px wide. */
	private int spanCountAfterLayout(boolean autoFit) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(DisplayUtils.PREF_AUTO_FIT, autoFit).commit();
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		RecyclerView recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recyclerView, new FrameLayout.LayoutParams(960,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(frame);
		// Idling the main looper runs the pending layout pass, which is when auto-fit can change
		// the span count.
		shadowOf(Looper.getMainLooper()).idle();
		// Guards the width that the expected span counts are derived from.
		assertEquals(960, recyclerView.getWidth());
		return layoutManager.getSpanCount();
	}

	@Test
	public void autoFitPicksTheSpanCountFromTheWidth() {
		// The screen width is asserted first, because the expected 6 is derived from it.
		assertEquals(320, DisplayUtils.getScreenWidth(
				Robolectric.buildActivity(Activity.class).get()));
		// 320 px / 2 columns = 160 px items; a 960 px row holds 6 of them.
		assertEquals(6, spanCountAfterLayout(true));
	}

	@Test
	public void withoutAutoFitTheGivenCountStays() {
		// With auto-fit off, the span count passed to the constructor is kept even though the row
		// could fit more columns.
		assertEquals(2, spanCountAfterLayout(false));
	}
}

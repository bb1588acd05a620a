/*
 * A Robolectric test that opens the settings screen and checks its single auto-fit checkbox row:
 * the title is not held to one line, and clicking the row turns DisplayUtils' auto-fit setting on
 * and then off. Idling the main looper after setup lets the list build its row before the child
 * count is read.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void autoFitCheckBoxWrapsItsTitleAndTogglesTheSetting() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		TextView title = row.findViewById(android.R.id.title);
		assertEquals(activity.getString(R.string.auto_fit_title), title.getText().toString());
		assertFalse(title.isSingleLine());

		// Auto-fit starts disabled, so the first click must enable it.
		assertFalse(DisplayUtils.isAutoFitEnabled(activity));
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		assertTrue(DisplayUtils.isAutoFitEnabled(activity));
		// The row is looked up again rather than reusing the earlier view.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertFalse(DisplayUtils.isAutoFitEnabled(activity));
	}
}

/*
 * Builds the settings screen from the preferences XML resource; its values go to the default
 * shared preferences that DisplayUtils reads.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the track grid's auto-fit setting.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

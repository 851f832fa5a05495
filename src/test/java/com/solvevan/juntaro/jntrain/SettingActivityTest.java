/*
 * Opens the app settings screen and checks that list preferences show their chosen entry as
 * summary, both for the stored defaults and after a value is changed.
 */
package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Test
	public void summariesShowStoredEntriesAndFollowChanges() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The main screen's preference setup runs first, as it would before the settings screen
		// can be opened.
		DataSetting.Init4Main(RuntimeEnvironment.getApplication(), pref);
		SettingActivity act = Robolectric.buildActivity(SettingActivity.class).setup().get();

		ListPreference thema = (ListPreference) act.findPreference("PREF_KEY_THEMA");
		ListPreference size = (ListPreference) act.findPreference("PREF_KEY_FONTSIZE_TIMES");
		assertEquals("黒", thema.getSummary());
		assertEquals("18sp", size.getSummary());

		// Setting a value directly, with no click, is enough for the summaries to follow.
		thema.setValue("1");
		size.setValue("24");
		assertEquals("白", thema.getSummary());
		assertEquals("24sp", size.getSummary());
	}
}

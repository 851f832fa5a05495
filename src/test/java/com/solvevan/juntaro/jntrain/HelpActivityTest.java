/*
 * Builds the help activity through its full start-up and checks two results: the version line in
 * its text view and the page its web view was asked to load.
 */
package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Test
	public void showsVersionAndLoadsHelpPage() {
		HelpActivity act = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("jNTrain Version 1.0", ((TextView) act.findViewById(R.id.txtVersion)).getText().toString());
		// The WebView shadow only records the last URL it was asked to load and fetches nothing.
		assertEquals("http://docs.example/JNTrainMANForAndroid.htm",
				shadowOf((WebView) act.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}

/*
 * Runs the web timetable search screen against a local stub site. serve() points the JVM's HTTP
 * proxy at the stub's port so the activity's page requests reach it, and tearDown stops the stub
 * and clears the proxy. Each search or row tap starts a background load; waitLoad keeps idling the
 * main looper until the activity's thread flag drops, so list, info text and result are settled
 * before the assertions.
 */
package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import site.TimetableSite;

@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {
	/**
	 * mRequests counts the requests the stub has received.
	 */
	TimetableSite mSite;
	jNTrain mMain;
	Intent mReq;
	SearchWeb mAct;

	@Before
	public void setUp() throws Exception {
		DataSetting.mBasePath = null;
		mSite = new TimetableSite("stubs/ekikara/timetable.txt");
		serve();
	}

	void serve() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// start(0) returns the port the stub took, so after a stop a new call may give a new port,
		// which is set again.
		System.setProperty("http.proxyPort", String.valueOf(mSite.start(0)));
	}

	@After
	public void tearDown() {
		mSite.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The main screen's menu "search" opens SearchWeb. */
	void open() {
		mMain = Robolectric.buildActivity(jNTrain.class).setup().get();
		shadowOf(mMain).clickMenuItem(R.id.menu_search);
		// The request intent is kept so SearchWeb's result can later be fed back to the main
		// screen.
		mReq = shadowOf(mMain).getNextStartedActivityForResult().intent;
		mAct = Robolectric.buildActivity(SearchWeb.class, mReq).setup().get();
	}

	void search(String sKeyword) throws Exception {
		((EditText) mAct.findViewById(R.id.edtKeyword)).setText(sKeyword);
		mAct.onBtnSearch(null);
		waitLoad();
	}

	void tap(int nPos) throws Exception {
		((ListView) mAct.findViewById(android.R.id.list)).performItemClick(null, nPos, nPos);
		waitLoad();
	}

	void waitLoad() throws Exception {
		// At most 500 rounds of 10 ms, about five seconds; each round runs posted work the load
		// needs to finish.
		for (int ii = 0; ii < 500 && mAct.mIsRunThread; ii++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One more idle runs work posted as the flag dropped.
		ShadowLooper.idleMainLooper();
	}

	boolean back() {
		// Only the key-down is sent; the result is whether the activity took it.
		return mAct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	List<String> rows() {
		List<String> lst = new ArrayList<String>();
		ListView lv = (ListView) mAct.findViewById(android.R.id.list);
		for (int ii = 0; ii < lv.getAdapter().getCount(); ii++) {
			TextView sub = (TextView) lv.getAdapter().getView(ii, null, lv).findViewById(R.id.txtNameSub);
			// A row reads as its name, plus a slash and the sub text when that is not empty.
			lst.add(((ResultData) lv.getAdapter().getItem(ii)).mName + (sub.getText().length() > 0 ? "/" + sub.getText() : ""));
		}
		return lst;
	}

	String info() {
		return ((TextView) mAct.findViewById(R.id.txtInfo)).getText().toString();
	}

	@Test
	public void searchSavesTheStationsTimetableAndTheMainScreenShowsIt() throws Exception {
		open();
		search("中央");
		assertEquals("[中央]", rows().toString());
		assertEquals(mAct.getString(R.string.INFO_SELECT_STATION), info());
		tap(0);
		assertEquals("[北町方面/本線, 南浜方面/本線]", rows().toString());
		tap(0);

		// The saved file is named line-station-direction with .TBL, in the data folder.
		String sFile = DataSetting.mBasePath + "本線-中央-北町.TBL";
		assertTrue(mAct.isFinishing());
		assertEquals(sFile, shadowOf(mAct).getResultIntent().getStringExtra(SearchWeb.PARAM_FILE));
		// The file is read back in Shift_JIS, the encoding the tables use.
		String sText = new String(Files.readAllBytes(new File(sFile).toPath()), Charset.forName("SHIFT_JIS"));
		assertTrue(sText, sText.startsWith("; 本線 中央 北町\n"));
		assertTrue(sText.contains("A:各駅停車;各\nB:快速;快\nC:急行;急\n"));
		assertTrue(sText.contains("[MON][TUE][WED][THU][FRI]\n# 中央 北町(平日)\n6: A3 B23 A43\n7: A3 B18 A33 C48\n"));
		assertTrue(sText.contains("[SAT]\n# 中央 北町(土曜日)\n6: A33\n"));
		assertTrue(sText.contains("[SUN][HOL]\n# 中央 北町(休日)\n7: A3\n"));

		// The result intent goes back to the main screen, which opens the saved file.
		shadowOf(mMain).receiveResult(mReq, Activity.RESULT_OK, shadowOf(mAct).getResultIntent());
		assertEquals("中央", ((TextView) mMain.findViewById(R.id.textStation)).getText().toString());
		assertTrue(((TextView) mMain.findViewById(R.id.textDirection)).getText().toString().startsWith("北町("));
	}

	@Test
	public void backWalksThePhasesAndTheFileNameCanLeaveOutTheLine() throws Exception {
		// With this preference off the file name leaves out the line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("PREF_KEY_FILE_NAME_ADD_LINE", false).commit();
		open();
		search("北町");
		tap(0);
		assertEquals("[南浜方面/本線, 港方面/港線]", rows().toString());
		assertEquals("[北町]\n" + mAct.getString(R.string.INFO_SELECT_DIRECTION), info());
		// Back steps from the direction list to the station list, then to an empty list asking for
		// a keyword.
		assertFalse(back());
		assertEquals("[北町]", rows().toString());
		assertFalse(back());
		assertEquals("[]", rows().toString());
		assertEquals(mAct.getString(R.string.INFO_INPUT_KEYWORD), info());

		search("北町");
		tap(0);
		tap(1);
		assertEquals(DataSetting.mBasePath + "北町-港.TBL", shadowOf(mAct).getResultIntent().getStringExtra(SearchWeb.PARAM_FILE));
	}

	@Test
	public void emptyUnknownUnreachableSearchesAndNamesInPieces() throws Exception {
		open();
		search("");
		// An empty keyword sends no request.
		assertEquals(0, mSite.mRequests);
		assertEquals(mAct.getString(R.string.INFO_INPUT_KEYWORD), info());

		search("東京");
		assertEquals(1, mSite.mRequests);
		assertEquals("[]", rows().toString());
		assertEquals(mAct.getString(R.string.INFO_SELECT_STATION), info());

		// a name with a character reference reaches the parser in pieces
		search("白");
		assertEquals("[白鷗]", rows().toString());
		search("港");
		// With the stub stopped the next page load fails.
		mSite.stop();
		tap(0);
		// a page that fails to load leaves the list and its phase as they were
		assertEquals(mAct.getString(R.string.MSG_ERR_WEBSEARCH), ShadowToast.getTextOfLatestToast());
		assertEquals("[港]", rows().toString());
		assertEquals(mAct.getString(R.string.INFO_SELECT_STATION), info());
		// The restarted stub may listen on a new port; serve sets the proxy again.
		serve();
		tap(0);
		assertEquals("[北町方面/港線, 白鷗方面/臨港線]", rows().toString());
		assertFalse(back());
		assertEquals("[港]", rows().toString());
		tap(0);
		tap(1);
		// Line, station and direction of the second row give the name.
		assertEquals(DataSetting.mBasePath + "臨港線-港-白鷗.TBL", shadowOf(mAct).getResultIntent().getStringExtra(SearchWeb.PARAM_FILE));
	}
}

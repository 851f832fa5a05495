/*
 * Drives the main timetable activity under Robolectric against small tables written into the data
 * folder before each test. Each test starts the activity with an intent naming a table or config,
 * or none to get the first-start or restored state. It then taps rows, spinners, buttons and menu
 * items and checks the station text, the selected and current rows and the display mode. setClock
 * replaces the default time zone to pin the local time of day, and tearDown puts the real zone
 * back.
 */
package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.TimeData;
import com.solvevan.juntaro.jntrain.nexttrain.TrainData;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * start() replaces mCtl and mAct, so the helpers below always read the activity started last.
 */
@RunWith(RobolectricTestRunner.class)
public class JNTrainTest {
	/**
	 * Names every day type, so a table built with it has one group that applies on any day,
	 * holidays included.
	 */
	static final String ALL_DAYS = "[SUN][MON][TUE][WED][THU][FRI][SAT][HOL]\n";
	Context mApp = RuntimeEnvironment.getApplication();
	String mDir;
	ActivityController<jNTrain> mCtl;
	jNTrain mAct;
	TimeZone mZone = TimeZone.getDefault();

	/** The default time zone of a test: every calendar reads its offset, which sets the local time. */
	static class Clock extends TimeZone {
		/**
		 * Static, since TimeZone.getDefault hands out clones and each clone must see the offset
		 * set last.
		 */
		static int sOffset;
		Clock() { setID("GMT"); }
		/**
		 * Every date gets the same offset and there is no daylight time, so local time is UTC plus
		 * sOffset.
		 */
		public int getOffset(int era, int year, int month, int day, int dayOfWeek, int millis) { return sOffset; }
		public void setRawOffset(int nOffset) { sOffset = nOffset; }
		public int getRawOffset() { return sOffset; }
		public boolean useDaylightTime() { return false; }
		public boolean inDaylightTime(Date date) { return false; }
	}

	/** Sets the local time of day, from which the clock goes on; the date is today's or next to it. */
	static void setClock(int nHour, int nMinute, int nSecond) {
		long nDay = 24 * 3600000L;
		// Target milliseconds of the day minus the current UTC milliseconds of the day; the real
		// clock keeps running from there.
		long nOffset = ((nHour * 60 + nMinute) * 60 + nSecond) * 1000L - System.currentTimeMillis() % nDay;
		// Folds the difference into plus or minus twelve hours so the date moves by at most one
		// day: at 23:00 UTC a target of 01:00 gives -79,200,000, below -43,200,000, so a day is
		// added for +7,200,000. Twelve hours always fit in an int.
		Clock.sOffset = (int) (nOffset > nDay / 2 ? nOffset - nDay : nOffset < -nDay / 2 ? nOffset + nDay : nOffset);
		TimeZone.setDefault(new Clock());
	}

	/** Trains at :00 (rapid), :10 ... :50 of every hour of the operating day, 04:00 to 03:50. */
	static String allDay(String sHead) {
		StringBuilder sb = new StringBuilder(sHead);
		// Hours 4 to 27 are written as 4..23 then 0..3, giving 144 rows per operating day: row 0
		// is 04:00, row 6 is 05:00 and row 7 is 05:10, and only the train on the hour carries type
		// a.
		for (int h = 4; h < 28; h++) sb.append(h % 24).append(": a00 10 20 30 40 50\n");
		return sb.toString();
	}

	@Before
	public void setUp() throws Exception {
		// Static data-folder state from an earlier test is cleared before InitDataPath sets up
		// this test's folder.
		DataSetting.mBasePath = null;
		ComUtil.setResource(mApp.getResources());
		mDir = DataSetting.InitDataPath(mApp);
		// Type a is the one the tests read as Rapid, and the $Kita line gives the transfer row the
		// transfer tests follow into t2.tbl; the first words of the # line are what the tests read
		// as station and direction.
		write("t1.tbl", "; L1 S1 D1\na:Rapid;R\n$Kita: >t2.tbl +3 a12 18\n" + allDay(ALL_DAYS + "# S1 D1\n"));
		write("t2.tbl", "; L2 S2 D2\n" + allDay(ALL_DAYS + "# S2 D2\n"));
		write("x.cfg", "t1.tbl\nt2.tbl\n");
		// Three day groups whose # lines start with different words, so the station text tells
		// which group is on screen.
		write("week.tbl", "; W\n" + allDay("[MON][TUE][WED][THU][FRI]\n# Weekday W\n")
				+ allDay("[SAT]\n# Saturday W\n") + allDay("[SUN][HOL]\n# Holiday W\n"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	/** Writes a data file as the app's own are written, in Shift_JIS. */
	void write(String sName, String sText) throws Exception {
		Files.write(new File(mDir, sName).toPath(), sText.getBytes("SHIFT_JIS"));
	}

	/**
	 * With sFile null no file extra is sent, and the tests expect the sample config on a first
	 * start or the state saved by an earlier run.
	 */
	jNTrain start(String sFile) {
		Intent it = new Intent(mApp, jNTrain.class);
		if (sFile != null) it.putExtra(AlarmReceiver.PARAM_FILE, mDir + sFile);
		mCtl = Robolectric.buildActivity(jNTrain.class, it).setup();
		mAct = mCtl.get();
		return mAct;
	}

	String text(int nID) {
		return ((TextView) mAct.findViewById(nID)).getText().toString();
	}

	ListView list(int nID) {
		return (ListView) mAct.findViewById(nID);
	}

	String row(int nID, int nPos) {
		// Rows of the times list are read through their countdown view, rows of other lists
		// through the platform's text1 view.
		return row(nID, nPos, nID == R.id.listTimes ? R.id.textCountDown : android.R.id.text1);
	}

	String row(int nID, int nPos, int nTextID) {
		ListView lv = list(nID);
		// A fresh row view is built each time, with no recycled view, so it shows the data as it
		// is now.
		View v = lv.getAdapter().getView(nPos, null, lv);
		return ((TextView) v.findViewById(nTextID)).getText().toString();
	}

	TimeData selected() {
		// The selected row's TimeData; its time is in minutes after midnight and runs past 24:00
		// for the small hours.
		return mAct.mTrainData.getTimeGrp().getTimeData(mAct.mTrainData.getSelLine());
	}

	void tap(int nID, int nPos) {
		ListView lv = list(nID);
		// A null view and an id equal to the position are enough for the list's item-click
		// listener.
		lv.performItemClick(null, nPos, nPos);
	}

	/** The row of the current train is the next departure: it counts down, the row before it has left. */
	void assertCurrentIsNext() {
		int nCur = mAct.mTrainData.getCurrentLine();
		assertEquals(nCur, mAct.mTrainData.getSelLine());
		// The row text is the failure message.
		assertTrue(row(R.id.listTimes, nCur), row(R.id.listTimes, nCur).contains("あと"));
		if (nCur > 0) assertTrue(!row(R.id.listTimes, nCur - 1).contains("あと"));
	}

	@Test
	public void firstStartShowsTheSampleConfigsPickForNow() {
		start(null);
		int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The sample config picks its table by time of day: one station from 03:00 until noon, the
		// other otherwise.
		assertEquals((3 <= nHour && nHour < 12) ? "中央駅" : "北町駅", text(R.id.textStation));
		assertTrue(new File(mDir, "smpl2.tbl").exists());
		Calendar now = Calendar.getInstance();
		// The date line starts with month/day and an opening bracket, e.g. 1/8( on 8 January.
		assertTrue(text(R.id.textDate).startsWith((now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "("));
		assertEquals(mAct.mTrainData.getTimeGrp().getTimeDataNum(), list(R.id.listTimes).getAdapter().getCount());
		assertEquals(mAct.mTrainData.getCurrentLine(), mAct.mTrainData.getSelLine());
	}

	@Test
	public void autoModeFollowsTheClockEachSecondOtherModesKeepTheSelection() {
		start("t1.tbl");
		// Selection and current line are both forced to row 0, so only the one-second tick can
		// move them back to the next train.
		mAct.mTrainData.setSelLine(0, false);
		mAct.mTrainData.setCurrentLine(0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertCurrentIsNext();

		// Tapping a train switches to free mode, which the tick must leave alone.
		tap(R.id.listTimes, 3);
		assertEquals(TrainData.DSP_MODE_FREE, mAct.mTrainData.getDispMode());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(3, mAct.mTrainData.getSelLine());
	}

	@Test
	public void dayTypeSpinnerShowsThatDaysGroup() {
		start("week.tbl");
		Spinner spn = (Spinner) mAct.findViewById(R.id.spnWeek);
		// The test expects position 7 to show the Saturday group, 8 the holiday group and 2 a
		// weekday group.
		spn.setSelection(7);
		ShadowLooper.idleMainLooper();
		assertEquals("Saturday", text(R.id.textStation));
		spn.setSelection(8);
		ShadowLooper.idleMainLooper();
		assertEquals("Holiday", text(R.id.textStation));
		assertEquals(TrainData.DSP_WEEK_HOL, mAct.mTrainData.getModeWeek());
		spn.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("Weekday", text(R.id.textStation));
	}

	@Test
	public void configTablesSpinnerSwitchesTablesAndHidesForALoneTable() {
		start("x.cfg");
		Spinner spn = (Spinner) mAct.findViewById(R.id.spnFiles);
		assertEquals(View.VISIBLE, spn.getVisibility());
		assertEquals(2, spn.getAdapter().getCount());
		assertEquals("S1", text(R.id.textStation));
		spn.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("S2", text(R.id.textStation));

		// A single table gives nothing to choose, so the spinner is hidden.
		start("t2.tbl");
		assertEquals(View.GONE, mAct.findViewById(R.id.spnFiles).getVisibility());
	}

	@Test
	public void aConfigWhoseTableIsMissingWarnsOnceAndTheSpinnerStaysOnTheShownTable() throws Exception {
		// Four rows: a missing table, a /Lines row, t2.tbl and a * row; only row 2 can be shown.
		write("typo.cfg", "nosuch.tbl\n/Lines\nt2.tbl\n*\n");
		start("typo.cfg");
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(mDir + "nosuch.tbl を読み込めませんでした", ShadowToast.getTextOfLatestToast());
		Spinner spn = (Spinner) mAct.findViewById(R.id.spnFiles);
		spn.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("S2", text(R.id.textStation));
		// Rows 1 and 3 give no table, so selecting them puts the spinner back on row 2 and the
		// station stays.
		for (int nRow : new int[] {1, 3}) {
			spn.setSelection(nRow);
			ShadowLooper.idleMainLooper();
			assertEquals(2, spn.getSelectedItemPosition());
		}
		assertEquals("S2", text(R.id.textStation));
	}

	@Test
	public void autoModeTakesTheConfigsAfternoonTableAtNoon() throws Exception {
		write("ap.cfg", "A>t1.tbl\nP>t2.tbl\n");
		// Ten seconds before noon, so the A> table is chosen at start.
		setClock(11, 59, 50);
		start("ap.cfg");
		assertEquals("S1", text(R.id.textStation));
		// The clock jumps past noon and one idle second lets the auto-mode tick switch to the P>
		// table.
		setClock(12, 0, 5);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("S2", text(R.id.textStation));
	}

	@Test
	public void hourButtonsStepByHourAndAutoReturnsToTheClock() {
		start("x.cfg");
		((Spinner) mAct.findViewById(R.id.spnFiles)).setSelection(1);
		ShadowLooper.idleMainLooper();
		mAct.findViewById(R.id.btnNext).performClick();
		assertEquals(TrainData.DSP_MODE_HOUR, mAct.mTrainData.getDispMode());
		int nHour = selected().time / 60;
		assertEquals(0, selected().time % 60);
		mAct.findViewById(R.id.btnPrev).performClick();
		// Stepping back from the 04:00 hour wraps to hour 27, the 03:00 hour ending the same
		// operating day.
		assertEquals(nHour == 4 ? 27 : nHour - 1, selected().time / 60);

		mAct.findViewById(R.id.btnAuto).performClick();
		assertEquals(TrainData.DSP_MODE_AUTO, mAct.mTrainData.getDispMode());
		assertEquals("S1", text(R.id.textStation));
		assertCurrentIsNext();
	}

	@Test
	public void tappingATrainFillsTheTransferTimes() {
		start("t1.tbl");
		// With no train selected the transfer time reads --:--.
		assertEquals("Kita  --:--", row(R.id.listTrans, 0));
		tap(R.id.listTimes, 6);
		assertEquals(6, mAct.mTrainData.getSelLine());
		// Row 6 is the 05:00 rapid and row 7 the 05:10 train; each gives its own transfer time.
		assertEquals("Kita  05:12", row(R.id.listTrans, 0));
		tap(R.id.listTimes, 7);
		assertEquals("Kita  05:28", row(R.id.listTrans, 0));
		assertEquals(View.VISIBLE, list(R.id.listTrans).getVisibility());
	}

	@Test
	public void followingATransferAndComingBack() {
		start("t1.tbl");
		tap(R.id.listTrans, 0);
		// Following a transfer needs a selected train; otherwise only a toast appears.
		assertEquals(mAct.getString(R.string.MSG_INFO_NOSELECT_TRANS), ShadowToast.getTextOfLatestToast());

		tap(R.id.listTimes, 6);
		tap(R.id.listTrans, 0);
		assertEquals("S2", text(R.id.textStation));
		assertEquals(TrainData.DSP_MODE_HHMM, mAct.mTrainData.getDispMode());
		// 320 minutes is 05:20: the other table opens in HHMM mode at that time, with its own
		// transfer list hidden.
		assertEquals(320, selected().time);
		assertEquals(View.GONE, list(R.id.listTrans).getVisibility());

		// Back returns to the previous table without finishing the activity.
		mAct.onBackPressed();
		assertEquals("S1", text(R.id.textStation));
		assertTrue(!mAct.isFinishing());

		tap(R.id.listTimes, 6);
		tap(R.id.listTrans, 0);
		// The root button goes straight back to the first table and leaves no history, so the next
		// back finishes the activity.
		mAct.findViewById(R.id.btnRoot).performClick();
		assertEquals("S1", text(R.id.textStation));
		mAct.onBackPressed();
		assertTrue(mAct.isFinishing());
	}

	@Test
	public void backAfterATransferBringsBackTheConfigsTableAndTimeFromBefore() throws Exception {
		write("ap.cfg", "A>t1.tbl\nP>t2.tbl\n");
		// At 11:45 the next train is the 11:50 one, 710 minutes.
		setClock(11, 45, 0);
		start("ap.cfg");
		int nRow = mAct.mTrainData.getCurrentLine();
		assertEquals(11 * 60 + 50, selected().time);
		tap(R.id.listTimes, nRow);
		tap(R.id.listTrans, 0);
		assertEquals("S2", text(R.id.textStation));
		mAct.onBackPressed();
		assertEquals("S1", text(R.id.textStation));
		// Back restores the config's morning table and the row that was current before the
		// transfer.
		assertEquals(nRow, mAct.mTrainData.getCurrentLine());
	}

	@Test
	public void openFileShowsTheChosenFileOrNamesOneThatFails() {
		start("t1.tbl");
		mAct.findViewById(R.id.btnOpenFile).performClick();
		Intent req = shadowOf(mAct).getNextStartedActivityForResult().intent;
		assertEquals(FileSelector.class.getName(), req.getComponent().getClassName());
		assertEquals(mDir, req.getStringExtra(FileSelector.PARAM_CUR_DIR));

		shadowOf(mAct).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(FileSelector.PARAM_FILE, mDir + "t2.tbl"));
		assertEquals("S2", text(R.id.textStation));

		// A file that cannot be read is named in a toast and the table on screen stays.
		shadowOf(mAct).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(FileSelector.PARAM_FILE, mDir + "none.tbl"));
		assertEquals(mDir + "none.tbl を読み込めませんでした", ShadowToast.getTextOfLatestToast());
		assertEquals("S2", text(R.id.textStation));
	}

	@Test
	public void menuRunsSearchAlarmColourSettingsHelpAndWidgetSettings() throws Exception {
		start("t1.tbl");
		shadowOf(mAct).clickMenuItem(R.id.menu_search);
		Intent req = shadowOf(mAct).getNextStartedActivityForResult().intent;
		assertEquals(SearchWeb.class.getName(), req.getComponent().getClassName());
		shadowOf(mAct).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(SearchWeb.PARAM_FILE, mDir + "t2.tbl"));
		assertEquals("S2", text(R.id.textStation));

		start("t1.tbl");
		tap(R.id.listTimes, 6);
		shadowOf(mAct).clickMenuItem(R.id.menu_alarm);
		// Confirming the dialog schedules the alarm once the looper has run the click's posted
		// work.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
		Intent alarm = shadowOf(next.operation).getSavedIntent();
		assertEquals("S1 D1 05:00 Rapid", alarm.getStringExtra(AlarmReceiver.PARAM_INFO));
		assertEquals(mDir + "t1.tbl", alarm.getStringExtra(AlarmReceiver.PARAM_FILE));
		long nDepart = alarm.getLongExtra(AlarmReceiver.PARAM_TIME, 0);
		// The alarm fires 5 minutes, 300,000 ms, before the departure time carried in its intent.
		assertEquals(nDepart - 5 * 60000, next.triggerAtTime);

		shadowOf(mAct).clickMenuItem(R.id.menu_rgb);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rgComment));
		tap(R.id.listTimes, 7);
		shadowOf(mAct).clickMenuItem(R.id.menu_rgb);
		// Row 7's train has no type to colour, so a toast shows instead of the dialog.
		assertEquals(mAct.getString(R.string.MSG_INFO_NO_REMARK), ShadowToast.getTextOfLatestToast());

		shadowOf(mAct).clickMenuItem(R.id.menu_setting);
		req = shadowOf(mAct).getNextStartedActivityForResult().intent;
		// The preference is changed while the settings screen is open; the result makes the
		// activity reread it and repaint with theme 1, whose station text is opaque black.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("PREF_KEY_THEMA", "1").commit();
		shadowOf(mAct).receiveResult(req, Activity.RESULT_OK, null);
		assertEquals(0xFF000000, ((TextView) mAct.findViewById(R.id.textStation)).getCurrentTextColor());

		shadowOf(mAct).clickMenuItem(R.id.menu_help);
		assertEquals(HelpActivity.class.getName(), shadowOf(mAct).getNextStartedActivity().getComponent().getClassName());

		// An intent carrying widget_id makes the widget settings item pass that id on.
		Intent it = new Intent(mApp, jNTrain.class).putExtra("widget_id", 7);
		mAct = Robolectric.buildActivity(jNTrain.class, it).setup().get();
		shadowOf(mAct).clickMenuItem(R.id.menu_widget_setting);
		assertEquals(7, shadowOf(mAct).getNextStartedActivityForResult().intent.getIntExtra(SettingActivity4Widget.PARAM_WIDGETID, 0));
	}

	@Test
	public void settingsOnReturnRereadTheTableAndTakeTheNewDataFolder() throws Exception {
		write("fee.tbl", "; F\na:有料特急;特\n" + allDay(ALL_DAYS + "# F D\n"));
		start("fee.tbl");
		// The type column shows the full name from the a: line, followed by a space.
		assertEquals("有料特急 ", row(R.id.listTimes, 0, R.id.textTrainType));
		shadowOf(mAct).clickMenuItem(R.id.menu_setting);
		Intent req = shadowOf(mAct).getNextStartedActivityForResult().intent;
		// One preference the test expects to shorten the shown type name, and a data folder moved
		// into a subfolder.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("PREF_KEY_NO_REM_FREE", true)
				.putString("PREF_KEY_DATA_PATH", mDir + "other").commit();
		shadowOf(mAct).receiveResult(req, Activity.RESULT_OK, null);
		assertEquals("特急 ", row(R.id.listTimes, 0, R.id.textTrainType));
		assertTrue(new File(mDir + "other/next.cfg").exists());
		mAct.findViewById(R.id.btnOpenFile).performClick();
		// The file selector now opens in the new folder, with a trailing slash.
		assertEquals(mDir + "other/", shadowOf(mAct).getNextStartedActivityForResult().intent.getStringExtra(FileSelector.PARAM_CUR_DIR));
	}

	@Test
	public void longPressRunsTheHoldAction() {
		// Hold action 1 makes a long press select the row and open the alarm dialog.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("PREF_KEY_HOLD_ACTION", "1").commit();
		start("t1.tbl");
		ListView lv = list(R.id.listTimes);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 8, 8);
		assertEquals(8, mAct.mTrainData.getSelLine());
		assertEquals(mAct.getString(R.string.TITLE_ALARM_DIALOG),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void pauseSavesStateAndColoursAndANewStartRestoresThem() throws Exception {
		// a colour line short of a value is passed over, the others load
		write("Color.ini", "Short=0,0\nLocal=0,0,255\n");
		// Morning keeps the save and the later restore on the same side of noon; the next test
		// shows that crossing noon changes the restored mode.
		setClock(10, 0, 0);
		start("x.cfg");
		// The line short of a value is skipped; 0,0,255 is red, green, blue and is read with full
		// alpha.
		assertEquals(0xFF0000FF, jNTrain.mColorData.getColor("Local"));
		((Spinner) mAct.findViewById(R.id.spnWeek)).setSelection(7);
		ShadowLooper.idleMainLooper();
		jNTrain.mColorData.AddColor("Rapid", 0xFFFF0000);
		// Ending the activity writes the colours back out in the same name=r,g,b form.
		mCtl.pause().stop().destroy();
		assertTrue(new String(Files.readAllBytes(new File(mDir, "Color.ini").toPath())).contains("Rapid=255,0,0"));

		// With no file in the intent the saved table, day type and spinner position come back.
		start(null);
		assertEquals("S1", text(R.id.textStation));
		assertEquals(TrainData.DSP_WEEK_SAT, mAct.mTrainData.getModeWeek());
		assertEquals(7, ((Spinner) mAct.findViewById(R.id.spnWeek)).getSelectedItemPosition());
		assertNotEquals(-1, jNTrain.mColorData.getColor("Rapid"));

		start("t2.tbl");
		mCtl.pause().stop().destroy();
		start(null);
		assertEquals("S2", text(R.id.textStation));
	}

	@Test
	public void aViewSavedBeforeNoonComesBackInAutoModeAfterNoon() throws Exception {
		start("x.cfg");
		mAct.findViewById(R.id.btnNext).performClick();
		assertEquals(TrainData.DSP_MODE_HOUR, mAct.mTrainData.getDispMode());
		setClock(11, 59, 59);
		mCtl.pause().stop().destroy();
		// Saved one second before noon, the new start falls after it, so the saved hour mode gives
		// way to auto.
		Thread.sleep(1000);
		start(null);
		assertEquals(TrainData.DSP_MODE_AUTO, mAct.mTrainData.getDispMode());
	}

	@Test
	public void holidaysStayPutOnASecondStart() throws Exception {
		Calendar sun = Calendar.getInstance();
		// Starts at 8 January and walks forward to the first Sunday, so the next two days stay in
		// January.
		sun.set(sun.get(Calendar.YEAR), Calendar.JANUARY, 8);
		while (sun.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) sun.add(Calendar.DATE, 1);
		int nDay = sun.get(Calendar.DATE);
		write("Holiday.txt", "[HOL]\n1/" + nDay + ":Sun\n");
		start(null);
		// Recreating reads the holiday list a second time.
		mCtl.recreate();
		// The test expects the label on the day after the Sunday and none on the day after that:
		// reading twice adds no further day.
		assertEquals("振替休日", jNTrain.mHoliday.getHoliday(1, nDay + 1));
		assertEquals(null, jNTrain.mHoliday.getHoliday(1, nDay + 2));
	}

	@Test
	public void colourDialogSetsTheTypesColourAndKeepsTenRecentColours() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("PREF_KEY_RECENT_COLORS", "1,2,3,16711680,5,6,7,8,9,10").commit();
		start("t1.tbl");
		tap(R.id.listTimes, 6);
		shadowOf(mAct).clickMenuItem(R.id.menu_rgb);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rapid", ((TextView) dlg.findViewById(R.id.rdo1)).getText().toString());
		((android.widget.RadioButton) dlg.findViewById(R.id.rdoRColor3)).setChecked(true);
		assertEquals(255, ((SeekBar) dlg.findViewById(R.id.seekRed)).getProgress());
		assertEquals(0, ((SeekBar) dlg.findViewById(R.id.seekBlue)).getProgress());
		assertEquals(0xFFFF0000, ((ColorDrawable) dlg.findViewById(R.id.txtSample).getBackground()).getColor());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xFFFF0000, jNTrain.mColorData.getColor("Rapid"));
		// The chosen colour, 0xFFFF0000 or -65536 as a signed int, moves to the front and its old
		// place is dropped, keeping ten.
		assertEquals("-65536,1,2,3,5,6,7,8,9,10",
				PreferenceManager.getDefaultSharedPreferences(mApp).getString("PREF_KEY_RECENT_COLORS", ""));
		ListView lv = list(R.id.listTimes);
		assertEquals(0xFFFF0000, ((TextView) lv.getAdapter().getView(6, null, lv).findViewById(R.id.textCountDown)).getCurrentTextColor());

		shadowOf(mAct).clickMenuItem(R.id.menu_rgb);
		// The neutral button removes the type's colour, after which getColor gives -1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-1, jNTrain.mColorData.getColor("Rapid"));
	}
}

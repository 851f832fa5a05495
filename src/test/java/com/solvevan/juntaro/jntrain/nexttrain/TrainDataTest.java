/*
 * Checks TrainData and CfgData under Robolectric against tiny timetable and config files written
 * into a temporary folder. Each test writes its files, points mTrain at them with setEnv and calls
 * LoadData. It then reads back the shown group, countdown, chosen file or title. After popEnv the
 * test reloads before reading.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvevan.juntaro.jntrain.DataSetting;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainDataTest {
	/**
	 * A fresh folder for each test, removed afterwards, so names like a.tbl never clash between
	 * tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit makes a new test object for each test, so every test starts with an unloaded
	 * TrainData.
	 */
	TrainData mTrain = new TrainData(0);

	@Before
	public void setUp() {
		DataSetting.mEncode = "UTF-8";
		mTrain.setHoliday(new Holiday());
	}

	String write(String sName, String sText) throws Exception {
		File file = new File(tmp.getRoot(), sName);
		FileWriter w = new FileWriter(file);
		w.write(sText);
		w.close();
		return file.getPath();
	}

	String tbl(String sName, String sHead) throws Exception {
		// All tables share one body; only the name on the first line and the header line differ.
		return write(sName, "; " + sName + "\n" + sHead + "\n# St Dir\n7: 00 30\n8: 00\n");
	}

	@Test
	public void countdownInTheDayChangeHourFollowsTheStorageRule() throws Exception {
		String sTbl = write("a.tbl", "; a\n[MON]\n# St Dir\n3: 10\n");
		mTrain.setEnv("", sTbl, TrainData.DSP_MODE_HHMM, TrainData.DSP_WEEK_MON, 185);
		assertTrue(mTrain.LoadData());
		// A one-element array lets toString hand a value back to the caller; it is read after the
		// call.
		Long[] nSub = {0L};
		mTrain.toString(0, new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder(), nSub, new Integer[] {0});
		assertEquals(300L, nSub[0].longValue());
	}

	@Test
	public void eachDayShowsItsGroupTheDayChangeHourThePreviousDaysAndOtherDaysTheFallback() throws Exception {
		mTrain.setEnv("", write("w.tbl", "; w\n[THU]\n# St Thu\n3: 20\n[FRI]\n# St Fri\n7: 00\n"),
				TrainData.DSP_MODE_AUTO, TrainData.DSP_WEEK_AUTO, 0);
		assertTrue(mTrain.LoadData());
		Calendar cal = Calendar.getInstance();
		// A Friday at 10:00, so the [FRI] group is the one shown.
		cal.set(2026, Calendar.DECEMBER, 18, 10, 0, 0);
		mTrain.setDspDate(cal, true);
		assertEquals("Fri", mTrain.getTimeGrp().mNameDirection);
		// The same Friday at 03:00 still shows the previous day's [THU] group.
		cal.set(Calendar.HOUR_OF_DAY, 3);
		mTrain.setDspDate(cal, true);
		assertEquals("Thu", mTrain.getTimeGrp().mNameDirection);
		// Sunday has no group, and both groups name station St, so this checks only that one of
		// them is shown.
		cal.set(2026, Calendar.DECEMBER, 20, 10, 0, 0);
		mTrain.setDspDate(cal, true);
		assertEquals("St", mTrain.getTimeGrp().mNameStation);
	}

	@Test
	public void configFallbackSkipsTheStarEntry() throws Exception {
		tbl("a.tbl", "[MON]");
		CfgData cfg = new CfgData();
		assertTrue(cfg.LoadCfg(write("s.cfg", "*\nA>a.tbl\n"), true));
		Calendar cal = Calendar.getInstance();
		// A Tuesday, for which a.tbl has no group; the * entry is still passed over.
		cal.set(2026, Calendar.DECEMBER, 15, 15, 0, 0);
		assertEquals("a.tbl", cfg.getFileInfodefault(cal).mFile.toString());
	}

	@Test
	public void popEnvBringsBackTheTableShownByHand() throws Exception {
		String sA = tbl("a.tbl", "[SUN][MON][TUE][WED][THU][FRI][SAT][HOL]");
		String sB = tbl("b.tbl", "[SUN][MON][TUE][WED][THU][FRI][SAT][HOL]");
		tbl("c.tbl", "[SUN][MON][TUE][WED][THU][FRI][SAT][HOL]");
		mTrain.setEnv("", sA, TrainData.DSP_MODE_AUTO, TrainData.DSP_WEEK_AUTO, 0);
		assertTrue(mTrain.LoadData());
		mTrain.pushEnv();
		mTrain.setEnv("", sB, TrainData.DSP_MODE_HHMM, TrainData.DSP_WEEK_NONE, 450);
		assertTrue(mTrain.LoadData());
		assertTrue(mTrain.popEnv(false));
		assertTrue(mTrain.LoadData());
		assertEquals("a.tbl", mTrain.mTitleName);

		// b.tbl is picked by hand even though the config lists a.tbl first, so the pop must bring
		// back b.tbl.
		String sCfg = write("x.cfg", "a.tbl\nb.tbl\n");
		mTrain.setEnv(sCfg, sB, TrainData.DSP_MODE_AUTO, TrainData.DSP_WEEK_AUTO, 0);
		assertTrue(mTrain.LoadData());
		mTrain.pushEnv();
		mTrain.setEnv("", new File(tmp.getRoot(), "c.tbl").getPath(), TrainData.DSP_MODE_HHMM, TrainData.DSP_WEEK_NONE, 450);
		assertTrue(mTrain.LoadData());
		assertTrue(mTrain.popEnv(false));
		assertTrue(mTrain.LoadData());
		assertEquals("b.tbl", mTrain.mTitleName);
	}
}

package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.CfgData;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CfgEditorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File mDir;

	@Before
	public void setUp() throws Exception {
		DataSetting.mBasePath = null;
		ComUtil.setResource(RuntimeEnvironment.getApplication().getResources());
		DataSetting.InitDataPath(RuntimeEnvironment.getApplication());
		DataSetting.mEncode = "UTF-8";
		DataSetting.mFormatFilSel = 0;
		mDir = tmp.newFolder("data");
		write("a.tbl", "; LineA StaA DirA\n[MON]\n# StaA DirA\n7: 10\n");
		write("b.tbl", "; LineB StaB DirB\n[MON]\n# StaB DirB\n8: 20\n");
		write("x.cfg", "A>a.tbl ;AM\nb.tbl ;plain\n");
	}

	void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(new File(mDir, name));
		w.write(text);
		w.close();
	}

	CfgEditor mAct;

	CfgEditor open(String cfg) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CfgEditor.class);
		it.putExtra(CfgEditor.PARAM_CFG_FILE, new File(mDir, cfg).getPath());
		mAct = Robolectric.buildActivity(CfgEditor.class, it).setup().get();
		return mAct;
	}

	@Test
	public void opensConfigAndListsItsTables() {
		CfgEditor act = open("x.cfg");
		ListView list = (ListView) act.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View0 row = new View0(list, 0);
		assertEquals("AM>", row.text(R.id.txtPriority));
		assertEquals("a.tbl", row.text(R.id.txtFileName));
		assertEquals("LineA StaA DirA", row.text(R.id.txtStation));
	}

	void select(int nPos) {
		ListView list = (ListView) mAct.findViewById(android.R.id.list);
		list.performItemClick(null, nPos, nPos);
	}

	void add(String sName) {
		mAct.clickAdd(null);
		Intent req = shadowOf(mAct).getNextStartedActivityForResult().intent;
		assertTrue(req.getBooleanExtra(FileSelector.PARAM_TBL_ONLY, false));
		shadowOf(mAct).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("tblFile", new File(mDir, sName).getPath()));
	}

	void button(int nWhich) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(nWhich).performClick();
		ShadowLooper.idleMainLooper();
	}

	void back() {
		mAct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mAct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	String files() {
		StringBuilder sb = new StringBuilder();
		for (com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo info : mAct.mData.mListFile) sb.append(info.mType).append(info.mFile).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void editsAndSavesTheConfig() throws Exception {
		write("c.tbl", "; LineC\n");
		write("d.tbl", "; LineD\n");
		open("x.cfg");
		mAct.mAdapter.setCurSel(-1);
		add("c.tbl");
		assertEquals("6a.tbl 5b.tbl 5c.tbl", files());
		select(1);
		add("a.tbl");
		assertEquals(mAct.getString(R.string.MSG_FILE_DUPLICATE), ShadowToast.getTextOfLatestToast());
		add("d.tbl");
		assertEquals("6a.tbl 5d.tbl 5b.tbl 5c.tbl", files());

		mAct.clickUp(null);
		assertEquals("5d.tbl 6a.tbl 5b.tbl 5c.tbl", files());
		mAct.clickDown(null);
		mAct.clickDel(null);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("6a.tbl 5b.tbl 5c.tbl", files());

		select(2);
		mAct.clickOption(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("5a.tbl 5b.tbl 6c.tbl", files());
		select(0);
		mAct.clickOption(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("PM>", new View0((ListView) mAct.findViewById(android.R.id.list), 0).text(R.id.txtPriority));
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("5a.tbl 5b.tbl 6c.tbl", files());

		back();
		assertTrue(mAct.isFinishing());
		CfgData cfg = new CfgData();
		cfg.LoadCfg(new File(mDir, "x.cfg").getPath(), true);
		assertEquals("c.tbl", cfg.mListFile.get(2).mFile.toString());
		assertEquals(6, cfg.mListFile.get(2).mType);

		// a title keeps its colons, and a title-only row comes back as it was written
		write("t.cfg", "/Group\nb.tbl ;Rapid: 7:10\n");
		open("t.cfg");
		assertEquals("Rapid: 7:10", mAct.mData.mListFile.get(1).mTitle.toString());
		back();
		cfg.LoadCfg(new File(mDir, "t.cfg").getPath(), true);
		assertEquals("＞ Group", cfg.mListFile.get(0).mTitle.toString());
	}

	@Test
	public void aNewConfigStartsEmptyAndIsNotSavedEmpty() {
		open("new.cfg");
		assertEquals(mAct.getString(R.string.MSG_INFO_NEW_CFG_FILE), ShadowToast.getTextOfLatestToast());
		assertEquals("", files());
		back();
		assertFalse(mAct.isFinishing());
		assertEquals(mAct.getString(R.string.MSG_WERN_ADD_TBL_FILE), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(mDir, "new.cfg").exists());
	}

	/** One row of the list as the adapter builds it. */
	static class View0 {
		android.view.View v;
		View0(ListView list, int pos) { v = list.getAdapter().getView(pos, null, list); }
		String text(int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
	}
}

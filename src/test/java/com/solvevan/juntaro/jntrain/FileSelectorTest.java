package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.CfgData;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget3;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {
	String mDir;
	String mTop;
	FileSelector mAct;
	ActivityController<FileSelector> mCtl;

	@Before
	public void setUp() throws Exception {
		DataSetting.mBasePath = null;
		ComUtil.setResource(RuntimeEnvironment.getApplication().getResources());
		mDir = DataSetting.InitDataPath(RuntimeEnvironment.getApplication());
		DataSetting.mEncode = "UTF-8";
		DataSetting.mFormatFilSel = 0;
		mTop = mDir + "t";
		// callers pass folders with a trailing "/", as DataSetting.mBasePath has it
		new File(mTop, "sub").mkdirs();
		write("t/a.tbl", "; LineA StaB DirX\n");
		write("t/b.tbl", "; LineY StaA DirX\n");
		write("t/c.cfg", "a.tbl\n");
		write("t/sub/d.tbl", "; LineW StaC DirX\n");
	}

	void write(String sName, String sText) throws Exception {
		FileWriter w = new FileWriter(new File(mDir, sName));
		w.write(sText);
		w.close();
	}

	FileSelector open(String sStart, boolean bTblOnly) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), FileSelector.class);
		it.putExtra(FileSelector.PARAM_START_DIR, sStart);
		it.putExtra(FileSelector.PARAM_CUR_DIR, sStart);
		it.putExtra(FileSelector.PARAM_TBL_ONLY, bTblOnly);
		mCtl = Robolectric.buildActivity(FileSelector.class, it).setup();
		mAct = mCtl.get();
		return mAct;
	}

	ListView list() {
		return (ListView) mAct.findViewById(android.R.id.list);
	}

	List<String> names() {
		List<String> lst = new ArrayList<String>();
		ListView lv = list();
		for (int ii = 0; ii < lv.getAdapter().getCount(); ii++)
			lst.add(((TextView) lv.getAdapter().getView(ii, null, lv).findViewById(R.id.txtFileName)).getText().toString());
		return lst;
	}

	int pos(String sName) {
		return names().indexOf(sName);
	}

	void sort(int nPos) {
		((Spinner) mAct.findViewById(R.id.spnSort)).setSelection(nPos);
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses a row with a finger and picks the menu entry that starts with sLabel. */
	void menu(String sName, String sLabel) {
		int nPos = pos(sName);
		ListView lv = list();
		lv.setSelection(nPos);
		mCtl.windowFocusChanged(true);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		int nY = lv.getChildAt(nPos - lv.getFirstVisiblePosition()).getTop() + 5;
		long nTime = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(nTime, nTime, MotionEvent.ACTION_DOWN, 5, nY, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		lv.dispatchTouchEvent(MotionEvent.obtain(nTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, nY, 0));
		ShadowLooper.idleMainLooper();
		// the press opens the menu only; lifting the finger does not also pick the row
		assertFalse(mAct.isFinishing());
		ShadowAlertDialog dlg = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int ii = 0; ii < dlg.getItems().length; ii++) {
			if (dlg.getItems()[ii].toString().startsWith(sLabel)) {
				dlg.clickOnItem(ii);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(sLabel + " not in the menu");
	}

	void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsSortsEntersAndReturnsFiles() {
		open(mTop + "/", false);
		assertEquals("[sub, c.cfg, a.tbl, b.tbl]", names().toString());
		sort(2);
		assertEquals("[sub, c.cfg, b.tbl, a.tbl]", names().toString());
		sort(4);
		assertEquals("[sub, c.cfg, a.tbl, b.tbl]", names().toString());
		sort(1);
		assertEquals("[sub, c.cfg, b.tbl, a.tbl]", names().toString());
		mCtl.pause().stop();
		assertEquals(1, ((Spinner) open(mTop + "/", true).findViewById(R.id.spnSort)).getSelectedItemPosition());
		assertEquals("[sub, b.tbl, a.tbl]", names().toString());

		assertFalse(mAct.findViewById(R.id.btnUp).isEnabled());
		list().performItemClick(null, pos("sub"), 0);
		assertEquals("[d.tbl]", names().toString());
		mAct.findViewById(R.id.btnUp).performClick();
		assertEquals("[sub, b.tbl, a.tbl]", names().toString());
		assertFalse(mAct.findViewById(R.id.btnUp).isEnabled());

		list().performItemClick(null, pos("a.tbl"), 0);
		assertTrue(mAct.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mAct).getResultCode());
		assertEquals(mTop + "/a.tbl", shadowOf(mAct).getResultIntent().getStringExtra(FileSelector.PARAM_FILE));
	}

	@Test
	public void fileMenuMakesFoldersMovesDeletesAndColoursLines() throws Exception {
		write("x.cfg", "\\t/a.tbl\n\\t/b.tbl\n");
		write("only.cfg", "\\t/b.tbl\n");
		new File(mDir, ".widget").mkdir();
		int nID = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(JNT_Widget3.class, R.layout.widget);
		write(".widget/widget" + nID + ".cfg", "\\t/a.tbl\n\\t/b.tbl\n");
		open(mTop + "/", false);

		menu("a.tbl", "フォルダを作成");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("n1");
		ok();
		assertTrue(new File(mTop, "n1").isDirectory());
		menu("a.tbl", "LineA フォルダを作成");
		ok();
		assertTrue(new File(mTop, "LineA").isDirectory());

		menu("a.tbl", "フォルダ LineA へ移動");
		assertTrue(new File(mTop, "LineA/a.tbl").exists());
		CfgData cfg = new CfgData();
		cfg.LoadCfg(mDir + "x.cfg", true);
		assertEquals(mTop + "/LineA/a.tbl", cfg.mListFile.get(0).mFullPath.toString());

		menu("b.tbl", "b.tbl を削除");
		assertEquals(String.format(mAct.getString(R.string.ERR_MSG_DELETE_CFG), mDir + "only.cfg"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		new File(mDir, "only.cfg").delete();
		menu("b.tbl", "b.tbl を削除");
		ok();
		assertFalse(new File(mTop, "b.tbl").exists());
		cfg.LoadCfg(mDir + "x.cfg", true);
		assertEquals(1, cfg.mListFile.size());
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(nID, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(update.getBooleanExtra("UpdateInfo", false));

		list().performItemClick(null, pos("LineA"), 0);
		menu("a.tbl", "LineA の路線色");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dlg.findViewById(R.id.seekRed)).setProgress(255);
		((SeekBar) dlg.findViewById(R.id.seekGreen)).setProgress(0);
		((SeekBar) dlg.findViewById(R.id.seekBlue)).setProgress(0);
		ok();
		assertEquals(0xFFFF0000, jNTrain.mColorData4Line.getColor("LineA"));
		ListView lv = list();
		assertEquals(0xFFFF0000, ((ColorDrawable) lv.getAdapter().getView(pos("a.tbl"), null, lv)
				.findViewById(R.id.textColor).getBackground()).getColor());

		menu("a.tbl", "上のフォルダへ移動");
		assertTrue(new File(mTop, "a.tbl").exists());
		cfg.LoadCfg(mDir + "x.cfg", true);
		assertEquals(mTop + "/a.tbl", cfg.mListFile.get(0).mFullPath.toString());
	}
}

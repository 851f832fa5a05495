/*
 * Tests the home-screen widgets, their settings screen and the settings file selector under
 * Robolectric. add() creates a widget through the shadow AppWidgetManager, then runs the update
 * service the provider started, since Robolectric only records started services. visibleRows
 * counts the train rows a rendered view shows. Each widget keeps its settings in a shared
 * preferences file named Widget plus its id and its tables in a cfg file under .widget in the data
 * folder. rowsInANewProcess clears DataSetting's statics as a fresh process would find them before
 * running the service.
 */
package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.widget.JNT_Widget;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget2;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget2x2;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget3;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget3x2;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget4;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget4x2;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Context mApp = RuntimeEnvironment.getApplication();
	AppWidgetManager mAwm = AppWidgetManager.getInstance(mApp);
	/**
	 * Set by settings(); preview() and click() read it.
	 */
	SettingActivity4Widget mSet;

	@Before
	public void setUp() {
		// a fresh process on a device with its storage mounted, where the main activity never ran
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSetting.mUseSDcard = true;
		ComUtil.setResource(null);
		DataSetting.mBasePath = null;
	}

	/** Adds a widget as the host does and runs the service the provider starts. */
	int add(Class<? extends AppWidgetProvider> provider) {
		// The plain widget layout is used whatever provider size is passed.
		int nID = shadowOf(mAwm).createWidget(provider, R.layout.widget);
		runService();
		return nID;
	}

	void runService() {
		// The service the provider started is taken from the shadow application and must be an
		// update request.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(it.getBooleanExtra(JNT_Widget.PARAM_UPDATE, false));
		// Flags 0 and start id 1.
		Robolectric.buildService(JNT_Widget.WidgetService.class, it).create().startCommand(0, 1);
	}

	static int visibleRows(View v) {
		int nRows = 0;
		// The layout holds twelve row views; only visible ones count.
		for (int id : new int[] {R.id.textTrain1, R.id.textTrain2, R.id.textTrain3, R.id.textTrain4, R.id.textTrain5, R.id.textTrain6,
				R.id.textTrain7, R.id.textTrain8, R.id.textTrain9, R.id.textTrain10, R.id.textTrain11, R.id.textTrain12})
			if (v.findViewById(id).getVisibility() == View.VISIBLE) nRows++;
		return nRows;
	}

	@Test
	public void addedWidgetShowsItsTableOpensTheAppAndIsRemovedOnDelete() throws Exception {
		int nID = add(JNT_Widget3.class);
		String sDir = DataSetting.mBasePath;
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// The widget schedules a repeating update once a minute.
		assertEquals(60000, shadowOf(am).peekNextScheduledAlarm().interval);
		// the system restarts the killed service with no intent: nothing to do, the widget stays
		Robolectric.buildService(JNT_Widget.WidgetService.class).create().get().onStartCommand(null, 0, 2);
		View v = shadowOf(mAwm).getViewFor(nID);
		assertEquals("中央駅", ((TextView) v.findViewById(R.id.textStation)).getText().toString());
		assertEquals(3, visibleRows(v));
		File cfg = new File(sDir + ".widget/widget" + nID + ".cfg");
		// The cfg's first entry is smpl1.tbl behind a leading backslash.
		assertTrue(new String(Files.readAllBytes(cfg.toPath())).startsWith("\\smpl1.tbl"));

		// Tapping the widget opens the main screen on the widget's table.
		v.findViewById(R.id.txtClick).performClick();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(sDir + "smpl1.tbl", tap.getStringExtra(AlarmReceiver.PARAM_FILE));
		jNTrain act = Robolectric.buildActivity(jNTrain.class, tap).setup().get();
		assertEquals("中央駅", ((TextView) act.findViewById(R.id.textStation)).getText().toString());
		// The PopupMenu only supplies a Menu object to pass to onCreateOptionsMenu.
		android.view.Menu menu = new android.widget.PopupMenu(act, v).getMenu();
		act.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_widget_setting));

		// Deleting the widget cancels its alarm, removes its cfg file and empties its preferences.
		new JNT_Widget3().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nID));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertFalse(cfg.exists());
		assertTrue(mApp.getSharedPreferences("Widget" + nID, Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void eachSizeWritesItsDefaultsAndShowsItsRows() {
		// Each entry is provider, width and height in cells, then visible rows: one cell high
		// shows 3 rows, two high show 10.
		Object[][] sizes = {{JNT_Widget2.class, 2, 1, 3}, {JNT_Widget2x2.class, 2, 2, 10}, {JNT_Widget3.class, 3, 1, 3},
				{JNT_Widget3x2.class, 3, 2, 10}, {JNT_Widget4.class, 4, 1, 3}, {JNT_Widget4x2.class, 4, 2, 10}};
		for (Object[] size : sizes) {
			// The cast is unchecked because the array holds Objects.
			@SuppressWarnings("unchecked")
			int nID = add((Class<? extends AppWidgetProvider>) size[0]);
			SharedPreferences pref = mApp.getSharedPreferences("Widget" + nID, Context.MODE_PRIVATE);
			assertEquals(size[1], pref.getInt("PREF_KEY_WIDGET_WIDTH", 0));
			assertEquals(size[2], pref.getInt("PREF_KEY_WIDGET_HEIGHT", 0));
			assertEquals(size[3], visibleRows(shadowOf(mAwm).getViewFor(nID)));
		}
	}

	@Test
	public void withoutExternalStorageTheWidgetAndItsSettingsFilesWorkInAnyProcess() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		int nID = add(JNT_Widget3.class);
		assertEquals("中央駅", ((TextView) shadowOf(mAwm).getViewFor(nID).findViewById(R.id.textStation)).getText().toString());
		// a new process, where the data folder is read from the settings
		assertEquals(5, rowsInANewProcess(nID, "5"));
		Intent it = new Intent(mApp, FileSelector4WSet.class).putExtra(FileSelector4WSet.PARAM_START_DIR, DataSetting.mBasePath)
				.putExtra(FileSelector4WSet.PARAM_CUR_DIR, DataSetting.mBasePath);
		// The settings file selector starts in that folder without finishing at once.
		assertFalse(Robolectric.buildActivity(FileSelector4WSet.class, it).setup().get().isFinishing());

		// a data folder on the external storage that is not mounted: the widget is left as it is
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("PREF_KEY_DATA_PATH", Environment.getExternalStorageDirectory() + "/jNTrain/").commit();
		// The folder now named lies on unmounted storage, so the last view stays: 5 rows although
		// 7 lines are set.
		assertEquals(5, rowsInANewProcess(nID, "7"));
	}

	int rowsInANewProcess(int nID, String sLines) {
		// The data folder has to be found again from the settings, as in a new process.
		DataSetting.mBasePath = null;
		DataSetting.mUseSDcard = true;
		mApp.getSharedPreferences("Widget" + nID, Context.MODE_PRIVATE).edit().putString("PREF_KEY_WIDGET_LINES", sLines).commit();
		Intent it = new Intent(mApp, JNT_Widget.WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nID)
				.putExtra(JNT_Widget.PARAM_UPDATE, true);
		Robolectric.buildService(JNT_Widget.WidgetService.class, it).create().startCommand(0, 1);
		return visibleRows(shadowOf(mAwm).getViewFor(nID));
	}

	SettingActivity4Widget settings(int nID) {
		Intent it = new Intent(mApp, SettingActivity4Widget.class).putExtra(SettingActivity4Widget.PARAM_WIDGETID, nID);
		mSet = Robolectric.buildActivity(SettingActivity4Widget.class, it).setup().get();
		return mSet;
	}

	View preview() {
		return ((ViewGroup) mSet.findViewById(R.id.framePreview)).getChildAt(0);
	}

	void click(String sKey) {
		Preference pref = mSet.findPreference(sKey);
		// Runs the preference's click listener directly, as a tap would.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	@Test
	public void settingsRedrawThePreviewEditColoursTablesExportAndImport() throws Exception {
		int nID = add(JNT_Widget3.class);
		settings(nID);
		assertEquals(3, visibleRows(preview()));
		((ListPreference) mSet.findPreference("PREF_KEY_WIDGET_LINES")).setValue("5");
		assertEquals(5, visibleRows(preview()));

		click("PREF_KEY_WIDGET_TXT_COLOR");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dlg.findViewById(R.id.seekGreen)).setProgress(0);
		((SeekBar) dlg.findViewById(R.id.seekBlue)).setProgress(0);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xFFFF0000, ((TextView) preview().findViewById(R.id.textStation)).getCurrentTextColor());

		click("PREF_KEY_TBL_SELECT");
		// Table select opens the config editor on this widget's own cfg file, flagged as for a
		// widget.
		Intent edit = shadowOf(mSet).getNextStartedActivity();
		assertEquals(DataSetting.mBasePath + ".widget/widget" + nID + ".cfg", edit.getStringExtra(CfgEditor.PARAM_CFG_FILE));
		assertTrue(edit.getBooleanExtra(CfgEditor.PARAM_FOR_WIDGET, false));

		click("PREF_KEY_EXPORT_SETTING");
		Intent req = shadowOf(mSet).getNextStartedActivityForResult().intent;
		// Export asks the file selector for a file to write, not to read.
		assertFalse(req.getBooleanExtra(FileSelector4WSet.PARAM_READ_MODE, true));
		String sWst = DataSetting.mBasePath + "red.wst";
		shadowOf(mSet).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(FileSelector4WSet.PARAM_FILE, sWst));
		// The colour is stored as 16711680, which is 0xFF0000 without the alpha byte.
		assertTrue(new String(Files.readAllBytes(new File(sWst).toPath())).contains("\"PREF_KEY_WIDGET_TXT_COLOR\" value=\"16711680\""));
		// a name that is a folder cannot be written, and the user is told so
		String sDirWst = DataSetting.mBasePath + "dir.wst";
		new File(sDirWst).mkdir();
		shadowOf(mSet).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(FileSelector4WSet.PARAM_FILE, sDirWst));
		// The message template is filled with the path that failed.
		assertEquals(String.format(mSet.getString(R.string.ERR_MSG_EXPORT), sDirWst), ShadowToast.getTextOfLatestToast());

		click("PREF_KEY_IMPORT_SETTING");
		req = shadowOf(mSet).getNextStartedActivityForResult().intent;
		// A built-in theme is imported by raw resource id instead of a path; the white theme has
		// black text.
		shadowOf(mSet).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(FileSelector4WSet.PARAM_FILE_ID, R.raw.thema_white));
		assertEquals(0xFF000000, ((TextView) preview().findViewById(R.id.textStation)).getCurrentTextColor());
		// Importing the exported file brings the red text back.
		shadowOf(mSet).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(FileSelector4WSet.PARAM_FILE, sWst));
		assertEquals(0xFFFF0000, ((TextView) preview().findViewById(R.id.textStation)).getCurrentTextColor());

		// the main screen's widget menu: on return the widget takes the new settings
		jNTrain act = Robolectric.buildActivity(jNTrain.class, new Intent(mApp, jNTrain.class).putExtra("widget_id", nID)).setup().get();
		shadowOf(act).clickMenuItem(R.id.menu_widget_setting);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		runService();
		assertEquals(0xFFFF0000, ((TextView) shadowOf(mAwm).getViewFor(nID).findViewById(R.id.textStation)).getCurrentTextColor());
	}

	@Test
	public void settingsListBindsEveryRowWithTheTransparencyInItsSummary() {
		settings(add(JNT_Widget3.class));
		ListView lv = (ListView) mSet.findViewById(android.R.id.list);
		// Each row is bound once, so a preference whose binding fails throws here.
		for (int ii = 0; ii < lv.getAdapter().getCount(); ii++) lv.getAdapter().getView(ii, null, lv);
		assertEquals("50%", mSet.findPreference("PREF_KEY_WIDGET_ALPHA").getSummary().toString());
	}

	/**
	 * Native graphics mode gives real bitmap pixels to compare.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void backgroundFollowsGradationAndFrameSwitches() {
		settings(add(JNT_Widget3.class));
		Bitmap bmp = ((BitmapDrawable) ((ImageView) preview().findViewById(R.id.imageBG)).getDrawable()).getBitmap();
		// With gradation on, row 17 changes colour between columns 0 and 71.
		assertNotEquals(bmp.getPixel(0, 17), bmp.getPixel(71, 17));
		// The frame makes the top row differ between columns 0 and 36.
		assertNotEquals(bmp.getPixel(0, 0), bmp.getPixel(36, 0));

		((CheckBoxPreference) mSet.findPreference("PREF_KEY_USE_GRADATION")).setChecked(false);
		bmp = ((BitmapDrawable) ((ImageView) preview().findViewById(R.id.imageBG)).getDrawable()).getBitmap();
		// Without gradation row 17 is one colour from column 1 to 71.
		assertEquals(bmp.getPixel(1, 17), bmp.getPixel(71, 17));

		((ListPreference) mSet.findPreference("PREF_KEY_DISP_3D")).setValue("0");
		bmp = ((BitmapDrawable) ((ImageView) preview().findViewById(R.id.imageBG)).getDrawable()).getBitmap();
		// Frame style 0 leaves the top row one colour.
		assertEquals(bmp.getPixel(0, 0), bmp.getPixel(36, 0));
	}

	@Test
	public void settingFileSelectorListsFoldersSortedAndPreviewsOnlyFiles() throws Exception {
		// Unlike setUp's bare state, this test needs the resources and a data folder.
		ComUtil.setResource(mApp.getResources());
		String sDir = DataSetting.InitDataPath(mApp);
		new File(sDir, "sets").mkdir();
		// b.wst is written first so the listing's ordering by name shows.
		for (String sName : new String[] {"b.wst", "a.wst"}) {
			FileWriter w = new FileWriter(new File(sDir, sName));
			w.write("<map><int name=\"PREF_KEY_WIDGET_TXT_COLOR\" value=\"255\" />"
					+ (sName.equals("a.wst") ? "<string name=\"PREF_KEY_LINE_STATUS\">4</string>" : "") + "</map>");
			w.close();
		}
		Intent it = new Intent(mApp, FileSelector4WSet.class).putExtra(FileSelector4WSet.PARAM_READ_MODE, true)
				.putExtra(FileSelector4WSet.PARAM_START_DIR, sDir).putExtra(FileSelector4WSet.PARAM_CUR_DIR, sDir);
		FileSelector4WSet act = Robolectric.buildActivity(FileSelector4WSet.class, it).setup().get();
		ListView lv = (ListView) act.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		List<Boolean> firstLabels = new ArrayList<Boolean>();
		for (int ii = 0; ii < lv.getAdapter().getCount(); ii++) {
			View row = lv.getAdapter().getView(ii, null, lv);
			names.add(((TextView) row.findViewById(R.id.txtFileName)).getText().toString());
			// The folder row has no preview; every file row has one.
			assertEquals(ii == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.frmPreview).getVisibility());
			if (ii > 0) firstLabels.add(((TextView) row.findViewById(R.id.textTrain1)).getText().toString().startsWith("1st"));
		}
		// Folders first, then files by name, then the five built-in themes.
		assertEquals("[sets, a.wst, b.wst, [Thema Black], [Thema White], [Thema Red], [Thema Blue], [Thema Green]]", names.toString());
		// each preview shows its own file: only a.wst labels its rows in English
		assertEquals("[true, false, false, false, false, false, false]", firstLabels.toString());
		// At the start folder there is nothing to go up to.
		assertFalse(act.findViewById(R.id.btnUpDir).isEnabled());

		lv.performItemClick(null, 0, 0);
		// The new folder is empty, so only the five themes are listed.
		assertEquals(5, lv.getAdapter().getCount());
		assertTrue(act.findViewById(R.id.btnUpDir).isEnabled());
		act.findViewById(R.id.btnUpDir).performClick();
		assertFalse(act.findViewById(R.id.btnUpDir).isEnabled());

		// the long press is taken, so the row's tap does not also open the folder
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0));
		// The first dialog item, once confirmed, removes the folder.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(sDir, "sets").exists());
	}
}

/*
 * Edits the settings of one home-screen widget instance, which are stored in their own
 * SharedPreferences file named "Widget" plus the widget id. Each list preference shows its chosen
 * entry as its summary. While the screen is resumed, a change listener keeps those summaries
 * current and redraws a live preview after every change. The preview comes from a TrainData fed
 * with a bundled sample table and the current preferences, and its RemoteViews are applied into a
 * frame. The three color items open an RGB dialog and store the picked color. Export copies the
 * raw preferences XML to a file chosen in FileSelector4WSet, and import loads a chosen file or
 * built-in id back into the preferences, keeping this widget's size and line count.
 */
package com.solvevan.juntaro.jntrain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvevan.juntaro.jntrain.nexttrain.TrainData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SettingActivity4Widget extends PreferenceActivity {

	
	/**
	 * Intent extra that carries the widget id. A launch without it falls back to id 0, which means
	 * the file "Widget0".
	 */
	public static final String	PARAM_WIDGETID = "WidgetID";
	ListPreference	mLineStatus;
	ListPreference	mTrainTime;
	ListPreference	mCountDownFmt;
	ListPreference	mShortRem;
	ListPreference	mWidgetLines;
	ListPreference	mWidgetIcon;
	ListPreference	mFSizeStation;
	ListPreference	mFSizeTimes;
	ListPreference	mAlpha;
	
	ListPreference	mGradationDir;
	ListPreference	mDisp3D;
	ListPreference	mDisp3DTimes;

	/**
	 * Stays null until the first updatePreview call, which also scales the frame's layout size
	 * exactly once.
	 */
	FrameLayout		mPreview = null;
	
	PreferenceScreen	mRGBDialog;
	PreferenceScreen	mRGBDialogTxt;
	PreferenceScreen	mRGBDialogGR;
	PreferenceScreen	mExport;
	PreferenceScreen	mImport;
	PreferenceScreen	mTblSelect;
	
	SharedPreferences	mPref;
	int					mWidgetID;
	
	/**
	 * Registered only between onResume and onPause. Any key refreshes the preview, but only list
	 * keys get a summary branch. Color keys written by the RGB dialogs fall through straight to
	 * updatePreview.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mListener =
		new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				if(key.equals(getString(R.string.PREF_KEY_WIDGET_ALPHA)))
				{
					setSummary(mAlpha);
				}
				else if(key.equals(getString(R.string.PREF_KEY_LINE_STATUS)))
				{
					setSummary(mLineStatus);
				}
				else if(key.equals(getString(R.string.PREF_KEY_TRAIN_TIME)))
				{
					setSummary(mTrainTime);
				}
				else if(key.equals(getString(R.string.PREF_KEY_COUNTDOWN_FORMAT)))
				{
					setSummary(mCountDownFmt);
				}
				else if(key.equals(getString(R.string.PREF_KEY_SHORT_REM)))
				{
					setSummary(mShortRem);
				}
				else if(key.equals(getString(R.string.PREF_KEY_WIDGET_LINES)))
				{
					setSummary(mWidgetLines);
				}
				else if(key.equals(getString(R.string.PREF_KEY_WIDGET_ICON)))
				{
					setSummary(mWidgetIcon);
				}
				else if(key.equals(getString(R.string.PREF_KEY_GRADATION_DIRECTION)))
				{
					setSummary(mGradationDir);
				}
				else if(key.equals(getString(R.string.PREF_KEY_DISP_3D)))
				{
					setSummary(mDisp3D);
				}
				else if(key.equals(getString(R.string.PREF_KEY_DISP_3D_TIMES)))
				{
					setSummary(mDisp3DTimes);
				}
				else if(key.equals(getString(R.string.PREF_KEY_FSIZE_STATION)))
				{
					// Font sizes get the unit appended, so an entry "12" shows as "12sp". This
					// overload does not escape "%".
					setSummary(mFSizeStation, "sp");
				}
				else if(key.equals(getString(R.string.PREF_KEY_FSIZE_TIMES)))
				{
					setSummary(mFSizeTimes, "sp");
				}
				updatePreview();
			}
		};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView( R.layout.preference_with_preview);
		// The id picks the preferences file, so id 7 reads and writes "Widget7". The name must be
		// set before addPreferencesFromResource so the inflated preferences bind to that file and
		// not to the default one.
		mWidgetID = getIntent().getIntExtra(PARAM_WIDGETID, 0);
		getPreferenceManager().setSharedPreferencesName("Widget" + mWidgetID);
		mPref = getPreferenceManager().getSharedPreferences();
		addPreferencesFromResource( R.xml.setting_widget);
		// The result is set to OK up front, so the caller sees success however this screen is
		// closed.
		setResult(RESULT_OK, null);
		
		mTblSelect = (PreferenceScreen)findPreference(getString(R.string.PREF_KEY_TBL_SELECT));
		mTblSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent	cfgEdit = new Intent(SettingActivity4Widget.this, CfgEditor.class);				
				String	sBasePath = DataSetting.InitDataPath(null);
				// Per-widget config path under the data base path, for example base +
				// ".widget/widget7.cfg" for id 7.
				String	sFile = sBasePath+".widget/"+"widget"+mWidgetID+".cfg";
				cfgEdit.putExtra(CfgEditor.PARAM_CFG_FILE, sFile);
				cfgEdit.putExtra(CfgEditor.PARAM_FOR_WIDGET, true);				
				startActivity(cfgEdit);
				return(true);
			}
		});


		
		mLineStatus = (ListPreference)findPreference(getString(R.string.PREF_KEY_LINE_STATUS));
		setSummary(mLineStatus);
		mTrainTime = (ListPreference)findPreference(getString(R.string.PREF_KEY_TRAIN_TIME));
		setSummary(mTrainTime);
		mCountDownFmt = (ListPreference)findPreference(getString(R.string.PREF_KEY_COUNTDOWN_FORMAT));
		setSummary(mCountDownFmt);
		mShortRem = (ListPreference)findPreference(getString(R.string.PREF_KEY_SHORT_REM));
		setSummary(mShortRem);
		mWidgetLines = (ListPreference)findPreference(getString(R.string.PREF_KEY_WIDGET_LINES));
		setSummary(mWidgetLines);
		mWidgetIcon = (ListPreference)findPreference(getString(R.string.PREF_KEY_WIDGET_ICON));
		setSummary(mWidgetIcon);
		
		mRGBDialogTxt = (PreferenceScreen)findPreference(getString(R.string.PREF_KEY_WIDGET_TXT_COLOR));
		final Activity	widget = this;
		mRGBDialogTxt.setOnPreferenceClickListener(new ListPreference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// With no stored color, the dialog starts from 0xFFFFFF.
				int			colWidget = mPref.getInt(getString(R.string.PREF_KEY_WIDGET_TXT_COLOR), 0XFFFFFF);

				final DialogRGB	dialogRGB = new DialogRGB();
				dialogRGB.showDialog(widget, colWidget, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						int	nColor = dialogRGB.getColor() & 0xFFFFFF;	// 透過率はTrainDataが加える
						SharedPreferences.Editor	edt = mPref.edit();
						edt.putInt(getString(R.string.PREF_KEY_WIDGET_TXT_COLOR), nColor);
						// commit() notifies mListener, which redraws the preview with the new
						// color.
						edt.commit();
					}
				});
				return(true);
			}
		});
		
		mFSizeStation = (ListPreference)findPreference(getString(R.string.PREF_KEY_FSIZE_STATION));
		setSummary(mFSizeStation, "sp");
		mFSizeTimes = (ListPreference)findPreference(getString(R.string.PREF_KEY_FSIZE_TIMES));
		setSummary(mFSizeTimes, "sp");
		mAlpha = (ListPreference)findPreference(getString(R.string.PREF_KEY_WIDGET_ALPHA));
		setSummary(mAlpha);
		
		mRGBDialog = (PreferenceScreen)findPreference(getString(R.string.PREF_KEY_WIDGET_BG_COLOR));
		mRGBDialog.setOnPreferenceClickListener(new ListPreference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// Same flow as the text color, but for the background color key.
				int			colWidget = mPref.getInt(getString(R.string.PREF_KEY_WIDGET_BG_COLOR), 0XFFFFFF);

				final DialogRGB	dialogRGB = new DialogRGB();
				dialogRGB.showDialog(widget, colWidget, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						int	nColor = dialogRGB.getColor() & 0xFFFFFF;	// 透過率はTrainDataが加える
						SharedPreferences.Editor	edt = mPref.edit();
						edt.putInt(getString(R.string.PREF_KEY_WIDGET_BG_COLOR), nColor);
						edt.commit();
					}
				});
				return(true);
			}
		});
		
		mGradationDir = (ListPreference)findPreference(getString(R.string.PREF_KEY_GRADATION_DIRECTION));
		setSummary(mGradationDir);

		mRGBDialogGR = (PreferenceScreen)findPreference(getString(R.string.PREF_KEY_WIDGET_GR_COLOR));
		mRGBDialogGR.setOnPreferenceClickListener(new ListPreference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Same flow again, here for the gradation color used together with the gradation
				// direction.
				int			colWidget = mPref.getInt(getString(R.string.PREF_KEY_WIDGET_GR_COLOR), 0XFFFFFF);

				final DialogRGB	dialogRGB = new DialogRGB();
				dialogRGB.showDialog(widget, colWidget, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						int	nColor = dialogRGB.getColor() & 0xFFFFFF;	// 透過率はTrainDataが加える
						SharedPreferences.Editor	edt = mPref.edit();
						edt.putInt(getString(R.string.PREF_KEY_WIDGET_GR_COLOR), nColor);
						edt.commit();
					}
				});
				return(true);
			}
		});
		
		mDisp3D = (ListPreference)findPreference(getString(R.string.PREF_KEY_DISP_3D));
		setSummary(mDisp3D);
		mDisp3DTimes = (ListPreference)findPreference(getString(R.string.PREF_KEY_DISP_3D_TIMES));
		setSummary(mDisp3DTimes);

		// Export/Import
		mExport = (PreferenceScreen)findPreference(getString(R.string.PREF_KEY_EXPORT_SETTING));
		mExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Opens the selector in write mode at the data base path. The chosen path comes
				// back through onActivityResult under REQ_EXPORT.
				Intent	actExport = new Intent(SettingActivity4Widget.this, FileSelector4WSet.class);
				actExport.putExtra(FileSelector4WSet.PARAM_READ_MODE, false);
				actExport.putExtra(FileSelector4WSet.PARAM_START_DIR,DataSetting.mBasePath);
				actExport.putExtra(FileSelector4WSet.PARAM_CUR_DIR,DataSetting.mBasePath);
				startActivityForResult(actExport, REQ_EXPORT);
				return(true);
			}
		});

		mImport = (PreferenceScreen)findPreference(getString(R.string.PREF_KEY_IMPORT_SETTING));
		mImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent	actExport = new Intent(SettingActivity4Widget.this, FileSelector4WSet.class);
				// Read mode. The reply may carry a path or a file id, and importSetting handles
				// both.
				actExport.putExtra(FileSelector4WSet.PARAM_READ_MODE, true);
				actExport.putExtra(FileSelector4WSet.PARAM_START_DIR,DataSetting.mBasePath);
				actExport.putExtra(FileSelector4WSet.PARAM_CUR_DIR,DataSetting.mBasePath);
				startActivityForResult(actExport, REQ_IMPORT);
				return(true);
			}
		});
		
	}

	/**
	 * getEntry() is null when the stored value matches no entry, and the summary is then null.
	 * ListPreference passes its summary through String.format, so a "%" of an entry is doubled.
	 */
	void setSummary(ListPreference pref){
		if(pref != null)pref.setSummary(pref.getEntry() == null ? null : pref.getEntry().toString().replace("%", "%%"));
	}
	/**
	 * Appends the suffix to the entry text. A null suffix shows the entry alone.
	 */
	void setSummary(ListPreference pref, String sAdd){
		if(pref != null){
			if(sAdd != null)
			{	pref.setSummary(pref.getEntry() + sAdd);	}
			else
			{	pref.setSummary(pref.getEntry());	}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering stops summary and preview updates while the screen is not in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mListener);		
		// onActivityResult runs before onResume, while the listener is still unregistered. So an
		// import makes no listener calls, and this redraw is what shows the imported values.
		updatePreview();
	}

	TrainData	mTrain = null;

	void updatePreview(){
		
		// On first use, the frame's size from the layout is multiplied by the stored widget cells
		// (defaults 1 high, 4 wide). A 100x100 frame with height 2 and width 4 becomes 400 wide
		// and 200 high. The null guard keeps the scaling from compounding on later calls.
		if(mPreview == null){
			int	nHeight = mPref.getInt(getString(R.string.PREF_KEY_WIDGET_HEIGHT), 1);
			int	nWidth	= mPref.getInt(getString(R.string.PREF_KEY_WIDGET_WIDTH), 4);
			mPreview = ((FrameLayout)findViewById(R.id.framePreview));
			ViewGroup.LayoutParams	params = mPreview.getLayoutParams();
			params.height	*= nHeight;
			params.width	*= nWidth;
		}
		// The TrainData is built once, with the app-wide color, line-color and holiday data, and
		// the sample raw table as its content.
		if(mTrain == null){
			mTrain = new TrainData(100);
			mTrain.setColorData(jNTrain.mColorData);
			mTrain.setColorData4Line(jNTrain.mColorData4Line);
			mTrain.setHoliday(jNTrain.mHoliday);
			mTrain.setIsWedget(true);

			mTrain.LoadTblData(null, getResources(), R.raw.smpl1);
		}
		// Preferences are reloaded on every call so the preview reflects the latest values.
		mTrain.loadPrefVals(this, mPref);
		RemoteViews rvPreview = mTrain.getWidgetView(this, 0);
		// The RemoteViews are inflated against the frame, and the new view replaces whatever
		// preview was there before.
		View viewPreview = rvPreview.apply(this, mPreview);
		mPreview.removeAllViews();
		mPreview.addView(viewPreview);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled selector is ignored. The file id defaults to -1 when the reply carries none.
		if(resultCode != RESULT_OK){return;}
		String	sFile = data.getStringExtra(FileSelector4WSet.PARAM_FILE);
		int 	nFileID = data.getIntExtra(FileSelector4WSet.PARAM_FILE_ID, -1);
		switch(requestCode){
		case REQ_IMPORT:
			importSetting(sFile, nFileID);
			break;
		case REQ_EXPORT:
			exportSetting(sFile);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	private void exportSetting(String sDistFile){
		ApplicationInfo	appInfo = getApplicationInfo();
		// The export source is the app's own preferences XML for this widget, copied byte for
		// byte.
		String	sSrcFile = appInfo.dataDir+"/shared_prefs/Widget"+mWidgetID+".xml";
		if(!copyFile(sSrcFile, sDistFile))
			Toast.makeText(this, String.format(getString(R.string.ERR_MSG_EXPORT), sDistFile), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Creates the destination's parent directories, then copies the file through channels. Returns
	 * true only when transferTo finished without an exception. A missing source or an unwritable
	 * target gives false after printing the stack trace.
	 */
	boolean copyFile(String sSrc, String sDist){
		File iFile = new File(sSrc);
		File oDir  = new File(sDist);
		oDir.getParentFile().mkdirs();
		
		boolean	bRet = false;
		// The channels are closed on every path.
		try (FileChannel iChannel = new FileInputStream(iFile).getChannel();
			FileChannel oChannel = new FileOutputStream(oDir).getChannel())
		{
			iChannel.transferTo(0, iChannel.size(),oChannel);
			bRet = true;
		}catch (FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		return(bRet);
	}
	private void importSetting(String sFile, int nFileID){
		PreferenceManager	prefMng = getPreferenceManager();
		SharedPreferences	pref = prefMng.getSharedPreferences();
		
		SharedPreferences.Editor	edit = pref.edit();
		// These keys are skipped so that an imported file keeps this widget's own height, width
		// and line count.
		int[]	lstExclude ={R.string.PREF_KEY_WIDGET_HEIGHT, 
				R.string.PREF_KEY_WIDGET_WIDTH, R.string.PREF_KEY_WIDGET_LINES};
		// A file id other than -1 goes to the id overload. Otherwise the path chosen in the
		// selector is imported.
		if(nFileID != -1){
			DataSetting.importPref(this, nFileID, edit, lstExclude);			
		}else{
			DataSetting.importPref(this, sFile, edit, lstExclude);
		}
	}
	/**
	 * Request codes that tell the two selector launches apart in onActivityResult.
	 */
	static final int REQ_IMPORT = 1;
	static final int REQ_EXPORT = 2;
}

/*
 * Shows settings built from an XML preference resource and keeps each listed preference's summary
 * showing its current choice. onCreate looks each preference up by its key string and sets its
 * summary once. A change listener, registered in onResume and removed in onPause, refreshes the
 * summary of the preference whose key changed. Font-size lists get "sp" appended to their summary.
 */
package com.solvevan.juntaro.jntrain;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

// 環境設定画面
public class SettingActivity extends PreferenceActivity{

	/**
	 * Looked up in onCreate; each may be null if its key is not in the resource, which the summary
	 * code checks before use.
	 */
	EditTextPreference	mDataPath;
	ListPreference		mEncode;
	ListPreference		mThema;
	ListPreference		mLineStatus;
	ListPreference		mCountDownFmt;
	ListPreference		mCountDownStart;
	ListPreference		mShortRem;
	ListPreference		mTimesLines;
	ListPreference		mFontSizeTimes;
	ListPreference		mFontSizeTrans;
	ListPreference		mHoldAction;
	ListPreference		mFontSizeFSel;
	ListPreference		mFormatFilSel;
	ListPreference		mAlarmSec;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// 呼び出し元に指示を返す
		setResult(RESULT_OK,null);
		
		// 各設定画面を取得
		mDataPath = (EditTextPreference)findPreference(getString(R.string.PREF_KEY_DATA_PATH));
		if(mDataPath != null){
			// For the path preference the summary is the entered text itself.
			mDataPath.setSummary(mDataPath.getText());
		}
		mEncode = (ListPreference)findPreference(getString(R.string.PREF_KEY_ENCODE));
		setSummary(mEncode);
		mThema = (ListPreference)findPreference(getString(R.string.PREF_KEY_THEMA));
		setSummary(mThema);
		mLineStatus = (ListPreference)findPreference(getString(R.string.PREF_KEY_LINE_STATUS));
		setSummary(mLineStatus);
		mCountDownFmt = (ListPreference)findPreference(getString(R.string.PREF_KEY_COUNTDOWN_FORMAT));
		setSummary(mCountDownFmt);
		mCountDownStart = (ListPreference)findPreference(getString(R.string.PREF_KEY_COUNTDOWN_START));
		setSummary(mCountDownStart);
		mShortRem = (ListPreference)findPreference(getString(R.string.PREF_KEY_SHORT_REM));
		setSummary(mShortRem);
		mTimesLines = (ListPreference)findPreference(getString(R.string.PREF_KEY_TIMES_LINES));
		setSummary(mTimesLines);
		mFontSizeTimes = (ListPreference)findPreference(getString(R.string.PREF_KEY_FONTSIZE_TIMES));
		setSummary(mFontSizeTimes, "sp");
		mFontSizeTrans = (ListPreference)findPreference(getString(R.string.PREF_KEY_FONTSIZE_TRANS));
		setSummary(mFontSizeTrans, "sp");
		mHoldAction = (ListPreference)findPreference(getString(R.string.PREF_KEY_HOLD_ACTION));
		setSummary(mHoldAction);
		mFontSizeFSel = (ListPreference)findPreference(getString(R.string.PREF_KEY_FONTSIZE_FILSEL));
		setSummary(mFontSizeFSel, "sp");
		mFormatFilSel = (ListPreference)findPreference(getString(R.string.PREF_KEY_FORMAT_FILSEL));
		setSummary(mFormatFilSel);
	}
	
	// Entry内容をSummaryに設定
	void setSummary(ListPreference pref){
		if(pref != null){
			// getEntry is the displayed label of the selected value, not the stored value.
			pref.setSummary(pref.getEntry());
		}
	}
	
	// Entry内容をSummaryに設定
	void setSummary(ListPreference pref, String sAdd){
		if(pref != null){
			if(sAdd != null){
				// E.g. the entry "16" with "sp" gives the summary "16sp".
				pref.setSummary(pref.getEntry() + sAdd);
			}else{
				pref.setSummary(pref.getEntry());	
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();

		// リスナーを登録解除
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mListener);
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// リスナーを登録
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mListener);
	}
	
	// 環境設定設定変更時の処理
	private SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
			// Path文字列設定
			if(key.equals(getString(R.string.PREF_KEY_DATA_PATH))){
				if(mDataPath != null){
					mDataPath.setSummary(mDataPath.getText());
				}
			}else if(key.equals(getString(R.string.PREF_KEY_ENCODE))){
				setSummary(mEncode);
			}else if(key.equals(getString(R.string.PREF_KEY_THEMA))){
				setSummary(mThema);
			}else if(key.equals(getString(R.string.PREF_KEY_LINE_STATUS))){
				setSummary(mLineStatus);
			}else if(key.equals(getString(R.string.PREF_KEY_COUNTDOWN_FORMAT))){
				setSummary(mCountDownFmt);
			}else if(key.equals(getString(R.string.PREF_KEY_COUNTDOWN_START))){
				setSummary(mCountDownStart);
			}else if(key.equals(getString(R.string.PREF_KEY_SHORT_REM))){
				setSummary(mShortRem);
			}else if(key.equals(getString(R.string.PREF_KEY_TIMES_LINES))){
				setSummary(mTimesLines);
			}else if(key.equals(getString(R.string.PREF_KEY_FONTSIZE_TIMES))){
				setSummary(mFontSizeTimes, "sp");
			}else if(key.equals(getString(R.string.PREF_KEY_FONTSIZE_TRANS))){
				setSummary(mFontSizeTrans, "sp");
			}else if(key.equals(getString(R.string.PREF_KEY_HOLD_ACTION))){
				setSummary(mHoldAction);
			}else if(key.equals(getString(R.string.PREF_KEY_FONTSIZE_FILSEL))){
				setSummary(mFontSizeFSel, "sp");
			}else if(key.equals(getString(R.string.PREF_KEY_FORMAT_FILSEL))){
				setSummary(mFormatFilSel);
			}
		}
	};
}

/*
 * Resolves the directory that holds the app's data files and fills in default preference values
 * for the main screen and each widget size. InitDataPath caches the path in the static mBasePath
 * and writes the resolved path back to preferences. When it creates the directory, it copies
 * bundled raw samples into it. Each Init4 method builds parallel key and "type,value" arrays for
 * InitFunc, which fills only keys that have no stored value. Widget sizes store their own values
 * before delegating to a shared base set.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

public class PreferenceInitialize {

	// データファイル格納先
	public static String mBasePath = null;

	// SDカードにデータ格納するか
	public static boolean mUseSDcard = true;

	/**
	 * After the first call, the cached path is returned, so preferences and disk are touched once
	 * per process unless mBasePath is set back to null.
	 */
	public static String InitDataPath(Context context) {

		if (null != mBasePath) {
			return mBasePath;
		}

		// 各種設定取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// データファイル格納先
		mBasePath = pref.getString(context.getString(R.string.PREF_KEY_DATA_PATH), "");

		// An absent key yields the "" default, so a missing setting and a blank setting both fall
		// through to the storage check.
		if (mBasePath.length() == 0) {
			// データファイル格納先未設定の場合
			
			String sStat = Environment.getExternalStorageState();

			// MEDIA_MOUNTED means external storage is readable and writable; any other state picks
			// the internal path.
			if (Environment.MEDIA_MOUNTED.equals(sStat)) {
				// SDカードにデータ保存
				mBasePath = Environment.getExternalStorageDirectory() + "/jNTrain/";					
			}
			else {
				mBasePath = "/data/data/com.solvevan.juntaro.jntrain/files/";
			}
		}

		// File names are appended by plain concatenation, so a trailing separator is required; for
		// example, "/sdcard/x" becomes "/sdcard/x/", giving "/sdcard/x/next.cfg" below.
		if (false == mBasePath.endsWith("/")) {
			mBasePath += "/";
		}

		// 文字コード取得
		String sEncode = pref.getString(context.getString(R.string.PREF_KEY_ENCODE), "SHIFT_JIS");

		// 格納パス保存
		SharedPreferences.Editor edt = pref.edit();
		// Persisting the resolved path lets later launches read it directly instead of re-checking
		// storage state.
		edt.putString(context.getString(R.string.PREF_KEY_DATA_PATH), mBasePath);
		edt.commit();

		// 設定ディレクトリ作成
		File fBasePath = new File(mBasePath);
		// Samples are copied only when the directory is created here, so files in an existing
		// directory stay as they are.
		if (!fBasePath.exists()) {

			fBasePath.mkdir();

			// データをコピー
			try {
				// The stored encoding is used for the copies, defaulting to SHIFT_JIS when none
				// was chosen.
				ComUtil.copyRawTxtFile(R.raw.next, mBasePath+"next.cfg", sEncode);
				ComUtil.copyRawTxtFile(R.raw.smpl1, mBasePath+"smpl1.tbl", sEncode);
				ComUtil.copyRawTxtFile(R.raw.smpl2, mBasePath+"smpl2.tbl", sEncode);
			}
			catch (IOException e) {}
		}

		return mBasePath;
	}


	/**
	 * 各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Main(Context context, SharedPreferences pref) {

		// Entries pair by index with nVals, so both arrays must keep the same length and order.
		int[] nKeys = {
				R.string.PREF_KEY_ENCODE,
				R.string.PREF_KEY_THEMA,
				R.string.PREF_KEY_LINE_STATUS,
				R.string.PREF_KEY_TRAIN_TIME,
				R.string.PREF_KEY_COUNTDOWN_FORMAT,
				R.string.PREF_KEY_COUNTDOWN_START,
				R.string.PREF_KEY_SHORT_REM,
				R.string.PREF_KEY_TIMES_LINES,
				R.string.PREF_KEY_FONTSIZE_TIMES,
				R.string.PREF_KEY_FONTSIZE_TRANS,
				R.string.PREF_KEY_BTN_HIDE,
				R.string.PREF_KEY_NO_REM_FREE,
				R.string.PREF_KEY_HOLD_ACTION,
				R.string.PREF_KEY_USE_WIDGET_BG_COLOR,
				R.string.PREF_KEY_WIDGET_BG_COLOR,
		};

		String[] nVals = {
				"S,SHIFT_JIS",	/* PREF_KEY_ENCODE */
				"S,0",	/* PREF_KEY_THEMA */
				"S,1",	/* PREF_KEY_LINE_STATUS */
				"S,1",	/* PREF_KEY_TRAIN_TIME */
				"S,1",	/* PREF_KEY_COUNTDOWN_FORMAT */
				"S,3",	/* PREF_KEY_COUNTDOWN_START */
				"S,1",	/* PREF_KEY_SHORT_REM */
				"S,0",	/* PREF_KEY_TIMES_LINES */
				"S,18",	/* PREF_KEY_FONTSIZE_TIMES */
				"S,16",	/* PREF_KEY_FONTSIZE_TRANS */
				"B,true",/* PREF_KEY_BTN_HIDE */
				"B,false", /* PREF_KEY_NO_REM_FREE */
				"S,0",	/* PREF_KEY_HOLD_ACTION */
				"B,false",  /* PREF_KEY_USE_WIDGET_BG_COLOR */
				"I,2101344",  /* PREF_KEY_WIDGET_BG_COLOR */
		};

		InitFunc(context, pref, nKeys, nVals);
	}


	/**
	 * Widget2x1の各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Widget2x1(Context context, SharedPreferences pref) {

		int[] nKeys = {
				R.string.PREF_KEY_LINE_STATUS,
				R.string.PREF_KEY_SHORT_REM,
		};

		String[] nVals = {
				"S,2",	/* PREF_KEY_LINE_STATUS */
				"S,2",	/* PREF_KEY_SHORT_REM */
		};

		// These values are committed first, so the 3x1 pass finds "2" already stored and keeps it
		// instead of applying its own "1".
		InitFunc(context, pref, nKeys, nVals);		
		
		Init4Widget3x1(context, pref);
	}


	/**
	 * Widget3x1の各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Widget3x1(Context context, SharedPreferences pref) {

		int[] nKeys = {
				R.string.PREF_KEY_THEMA,
				R.string.PREF_KEY_WIDGET_ALPHA,
				R.string.PREF_WIDGET_ICON,
				R.string.PREF_KEY_LINE_STATUS,
				R.string.PREF_KEY_TRAIN_TIME,
				R.string.PREF_KEY_COUNTDOWN_FORMAT,
				R.string.PREF_KEY_COUNTDOWN_START,
				R.string.PREF_KEY_SHORT_REM,
				R.string.PREF_KEY_TIMES_LINES,
				R.string.PREF_KEY_FONTSIZE_TIMES,
				R.string.PREF_KEY_FONTSIZE_TRANS,
				R.string.PREF_KEY_NO_REM_FREE,
				R.string.PREF_KEY_WIDGET_LINES,
		};

		String[] nVals = {
				"S,0",	/* PREF_KEY_THEMA */
				"S,50",	/* PREF_KEY_WIDGET_ALPHA */
				"B,true",  /* PREF_WIDGET_ICON */
				"S,1",	/* PREF_KEY_LINE_STATUS */
				"S,1",	/* PREF_KEY_TRAIN_TIME */
				"S,3",	/* PREF_KEY_COUNTDOWN_FORMAT */
				"S,0",	/* PREF_KEY_COUNTDOWN_START */
				"S,1",	/* PREF_KEY_SHORT_REM */
				"S,0",	/* PREF_KEY_TIMES_LINES */
				"S,12",	/* PREF_KEY_FONTSIZE_TIMES */
				"S,12",	/* PREF_KEY_FONTSIZE_TRANS */
				"B,true", /* PREF_KEY_NO_REM_FREE */
				"S,3",	/* PREF_KEY_WIDGET_LINES */
		};

		InitFunc(context, pref, nKeys, nVals);
	}


	/**
	 * Widget4x1の各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Widget4x1(Context context, SharedPreferences pref) {

		// The 4x1 widget uses the 3x1 defaults unchanged.
		Init4Widget3x1(context, pref);
	}


	/**
	 * Widget2x2の各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Widget2x2(Context context, SharedPreferences pref) {

		int[] nKeys = {
				R.string.PREF_KEY_WIDGET_LINES,
		};

		String[] nVals = {
				"S,10",	/* PREF_KEY_WIDGET_LINES */
		};

		// Stored before the 2x1 and 3x1 passes run, so "10" lines wins over the 3x1 default of
		// "3".
		InitFunc(context, pref, nKeys, nVals);		
		
		Init4Widget2x1(context, pref);
	}


	/**
	 * Widget3x2の各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Widget3x2(Context context, SharedPreferences pref) {

		int[] nKeys = {
				R.string.PREF_KEY_WIDGET_LINES,
		};

		String[] nVals = {
				"S,10",	/* PREF_KEY_WIDGET_LINES */
		};

		// This uses the same layering as 2x2: "10" is stored before the 3x1 base set fills the
		// remaining keys.
		InitFunc(context, pref, nKeys, nVals);		
		
		Init4Widget3x1(context, pref);
	}


	/**
	 * Widget4x2の各種設定 Default値適用
	 * 
	 * @param context
	 * @param pref
	 */
	public static void Init4Widget4x2(Context context, SharedPreferences pref) {

		int[] nKeys = {
				R.string.PREF_KEY_WIDGET_LINES,
		};

		String[] nVals = {
				"S,10",	/* PREF_KEY_WIDGET_LINES */
		};

		InitFunc(context, pref, nKeys, nVals);		
		
		Init4Widget4x1(context, pref);
	}


	/**
	 * 指定の preference をデフォルト設定に変更する<br>
	 * 現在の設定がない場合に適用する
	 * 
	 * @param context コンテキスト
	 * @param pref プリファレンス
	 * @param nKeys プリファレンス キー値
	 * @param sVals プリファレンス デフォルト値 ("型,値")
	 */
	static void InitFunc(Context context, SharedPreferences pref, int[] nKeys, String[] sVals) {

		// 設定を変更
		SharedPreferences.Editor edt = pref.edit();

		// sVals is indexed alongside nKeys, so a shorter sVals throws
		// ArrayIndexOutOfBoundsException.
		for (int ii = 0; ii < nKeys.length; ii++) {

			// Default値読み込み
			String[] sValInit = sVals[ii].split(",");
			String sKey = context.getString(nKeys[ii]);

			// The tag before the first comma picks the getter; for example, "S,18" splits into
			// ["S","18"] and yields the stored string or "18". An unknown tag leaves the key
			// unwritten.
			if ("S".equals(sValInit[0])) {
				// String
				String sVal = pref.getString(sKey, sValInit[1]);
				edt.putString(sKey, sVal);
			}
			else if ("B".equals(sValInit[0])) {
				// Boolean
				boolean bVal = pref.getBoolean(sKey, Boolean.valueOf(sValInit[1]));
				edt.putBoolean(sKey, bVal);
			}
			else if ("I".equals(sValInit[0])) {
				// Integer
				int nVal = pref.getInt(sKey, Integer.valueOf(sValInit[1]));
				edt.putInt(sKey, nVal);
			}
		}

		// 確定
		edt.commit();
	}
}

package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Log2 {

	static boolean mLogOut = false;	/*!< ログ出力フラグ 							*/
	/**
	 * Used as the tag until setTag is called.
	 */
	static String  mTag    = "None";/*!< 使用するタグ 								*/

	/**
	 * @brief ログ出力の有無フラグを設定する。
	 *
	 * @param bLogOut
	 * @note
	 */
	public static void setLogOut(boolean bLogOut) {
		mLogOut = bLogOut;
	}

	/**
	 * @brief ログを出力する時に使用するタグを設定する。
	 *
	 * @param sTag 格納
	 * @note
	 */
	public static void setTag(String sTag) {
		mTag = sTag;
	}

	/**
	 * @brief デバッグログを出力する。(呼び出し元と引数をすべて渡せるようにする)
	 *
	 * @param clsThis	呼び出し元のthis
	 * @param sFormat	フォーマット文字列
	 * @param args		引数
	 * @note
	 */
	public static void d2(Object clsThis, String sFormat, Object ... args) {
		// With logging off, the format is never evaluated, so disabled calls cost only the varargs
		// array.
		if (mLogOut == true) {
			// The caller's simple class name prefixes each line, separated by "::".
			Log.d(mTag, clsThis.getClass().getSimpleName() + "::" + String.format(sFormat, args));
		}
	}

	/**
	 * @brief デバッグログを出力する。(引数をすべて渡せるようにする)
	 *
	 * @param sFormat	フォーマット文字列
	 * @param args		引数
	 * @note
	 */
	public static void d(String sFormat, Object ... args) {
		if (mLogOut == true) {
			Log.d(mTag, String.format(sFormat, args));
		}
	}

	/**
	 * @brief デバッグログを表示するかどうかを表示する。
	 *
	 * @param context 呼び出し元
	 * @note
	 */
	public static void setDebuggable(Context context) {

		// Logging ends up on only when the installed package is marked debuggable.
		mLogOut = false;

		PackageManager manager = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			/* nop */
		}
		if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			mLogOut = true;
		}
	}

}

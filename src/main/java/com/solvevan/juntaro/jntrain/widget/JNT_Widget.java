/*
 * Drives the home-screen timetable widgets. For each widget id, onUpdate sets a repeating alarm
 * that starts WidgetService at the next whole minute and every minute after, and also starts the
 * service once with PARAM_UPDATE. WidgetService keeps one TrainData per widget plus shared colour
 * and holiday data, and loads the widget's own cfg file, creating it from the last-used table
 * preference when absent. It then finds the current position and pushes RemoteViews built by
 * TrainData. onDeleted cancels that alarm and removes the widget's cfg file and private
 * preferences.
 */
package com.solvevan.juntaro.jntrain.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.solvevan.juntaro.jntrain.AlarmReceiver;
import com.solvevan.juntaro.jntrain.ComUtil;
import com.solvevan.juntaro.jntrain.DataSetting;
import com.solvevan.juntaro.jntrain.Log2;
import com.solvevan.juntaro.jntrain.R;
import com.solvevan.juntaro.jntrain.jNTrain;
import com.solvevan.juntaro.jntrain.nexttrain.CfgData;
import com.solvevan.juntaro.jntrain.nexttrain.ColorData;
import com.solvevan.juntaro.jntrain.nexttrain.Holiday;
import com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo;
import com.solvevan.juntaro.jntrain.nexttrain.TrainData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class JNT_Widget extends AppWidgetProvider {
	/**
	 * Boolean extra that makes WidgetService reload preferences, colours and the widget cfg.
	 */
	public static final String PARAM_UPDATE = "UpdateInfo";
	/**
	 * Each intent carries a per-widget data URI, so PendingIntents for different widgets compare
	 * unequal and are not merged, since extras are ignored in that comparison.
	 */
	public static final String URI_SCHEME = "jntrain_widget";

	/* Widgetのアップデートをリクエストする度に呼び出される */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log2.setLogOut(true);
		Log2.setTag("jNTrainW");
		Log2.d2(this, "onUpdate() Start");

		///ウィジェットIDごとにループで呼ぶ
		for (int appWidgetId : appWidgetIds) {
			Log2.d2(this, "+-- appWidgetIds [%d] ", appWidgetId);

			// Intentを生成する
			Intent intent4Alm = new Intent(context, WidgetService.class);

			// IntentにアプリウィジェットIDを指定する
			intent4Alm.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			// PendingIntentを生成する
			intent4Alm.setData(Uri.withAppendedPath(
					Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent sender = PendingIntent.getService(
					context, 0, intent4Alm, 0);

			// アラーム設定(1分ごと)
			AlarmManager alarmMng = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Clears any alarm previously set for this widget before setting it again.
			alarmMng.cancel(sender);
			Calendar calNow = Calendar.getInstance();
			// Seconds are zeroed and one minute added: at 10:15:42 the first tick is 10:16:00,
			// then every 60,000 ms.
			calNow.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DATE), calNow.get(Calendar.HOUR_OF_DAY), calNow.get(Calendar.MINUTE), 0);
			calNow.add(Calendar.MINUTE, 1);
			// An RTC alarm does not wake the device; ticks are delivered once it is awake.
			alarmMng.setRepeating(AlarmManager.RTC, calNow.getTimeInMillis(),
					1000L * 60, sender);

			// Runs an update immediately. Only this intent carries PARAM_UPDATE, which forces a
			// full reload.
			Intent intent2 = new Intent(context, WidgetService.class);
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent2.putExtra(PARAM_UPDATE, true);
			///ウィジットの設定時にサービスを起動する
			context.startService(intent2);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log2.d2(this, "onUpdate() End");
	}
	/* Widget削除時に呼び出される */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log2.d2(this, "onDeleted() Start");
		
		for (int appWidgetId : appWidgetIds) {
			// Intentを生成する
			Intent widgetUpdate = new Intent(context, WidgetService.class);

			// IntentにアプリウィジェットIDを指定する
			widgetUpdate.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			// PendingIntentを生成する
			widgetUpdate.setData(Uri.withAppendedPath(
									Uri.parse(URI_SCHEME + "://widget/id/"), 
									String.valueOf(appWidgetId)));
			// The URI and request code are identical to onUpdate's, so this matches the
			// PendingIntent of that alarm.
			PendingIntent newPending = PendingIntent.getService(
										context, 0, widgetUpdate, 0);

			// アラーム解除
			AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);

			// Cfgファイル削除
			String sBasePath = DataSetting.InitDataPath(context);
			// Same cfg path that WidgetService loads and creates for this widget id.
			String sFile = sBasePath + ".widget/" + "widget" + appWidgetId + ".cfg";
			File cfgFile = new File(sFile);
		    if (cfgFile.exists()){
		    	cfgFile.delete();
		    }

			// SharedPreferencesを削除する
			String sPrefName = "Widget" + appWidgetId;
			SharedPreferences pref = context.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = pref.edit();
			edt.clear();
			edt.commit();
		}
		super.onDeleted(context, appWidgetIds);
		
		Log2.d2(this, "onDeleted() End");
	}

	//JNT Widgetで動作しているすべてのウィジット番号の配列の取得
	public static ArrayList<Integer> getWidgetIDs(Context context){
		ArrayList<Integer> nIds = new ArrayList<Integer>();

        ComponentName thisWidget = new ComponentName(context, JNT_Widget2.class);
        int[] appWidgetIds;
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int nId : appWidgetIds) {
        	nIds.add(nId);
        }

        thisWidget = new ComponentName(context, JNT_Widget2x2.class);
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int nId : appWidgetIds) {
        	nIds.add(nId);
        }

        thisWidget = new ComponentName(context, JNT_Widget3.class);
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int nId : appWidgetIds) {
        	nIds.add(nId);
        }

        thisWidget = new ComponentName(context, JNT_Widget3x2.class);
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int nId : appWidgetIds) {
        	nIds.add(nId);
        }

        thisWidget = new ComponentName(context, JNT_Widget4.class);
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int nId : appWidgetIds) {
        	nIds.add(nId);
        }

        thisWidget = new ComponentName(context, JNT_Widget4x2.class);
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int nId : appWidgetIds) {
        	nIds.add(nId);
        }

        return nIds;
	}

	public static class WidgetService extends Service {
		/**
		 * Cached per widget id for the service's lifetime; a recreated service starts empty, which
		 * forces a refresh on the next tick.
		 */
		HashMap<Integer, TrainData> mTblTrainData = new HashMap<Integer, TrainData>();
		String				mBasePath = null;
		SharedPreferences	mPref = null;
		/**
		 * Colour and holiday data are created lazily and shared by every widget's TrainData.
		 */
		ColorData			mColorData = null;
		ColorData			mColorData4Line = null;
		Holiday				mHoliday = null;

		@Override
		public void onStart(Intent intent, int startId) {
	    	Log2.d2(this, "onStart() Start");

			super.onStart(intent, startId);

			// DataSetting初期化(メイン画面が動いていなくてもサンプルをコピーできるようにする)
			ComUtil.setResource(getResources());
			mBasePath = DataSetting.InitDataPath(this);

		    String  status = Environment.getExternalStorageState();
		    // If the data folder is on SD card storage that is not mounted, the tick is skipped and
		    // the widget is left as it is.
		    if ((status.equals(Environment.MEDIA_MOUNTED) == false) && DataSetting.mUseSDcard) {
		    	return;
		    }

			// A restart by the system after the service was killed brings no intent.
			int nWidgetID = (intent == null) ? -1 : intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		        
			// With no widget id, for example on a system restart, nothing is redrawn.
			if (nWidgetID != -1) {
				boolean bUpdate = intent.getBooleanExtra(PARAM_UPDATE, false);
				Log2.d2(this, "+-- nWidgetID:%d bUpdate:%b" , nWidgetID, bUpdate);

				// The reload flag starts from the explicit update request and also turns on
				// whenever a cached object had to be created on this tick.
				boolean	bRefresh = bUpdate;

				// デフォルトSharedPreferences
				if (mPref == null)	mPref = PreferenceManager.getDefaultSharedPreferences(this);

				// ColorData
				if (mColorData == null){
					mColorData = new ColorData();
					bRefresh = true;
				}
				if (mColorData4Line == null){
					mColorData4Line = new ColorData();
					bRefresh = true;
				}
				if (bRefresh == true){
					// 設定値読み込み
					DataSetting.loadPrefVals(this);
					String strColorIni = mBasePath + "/" + "Color.ini";
					mColorData.LoadColor(strColorIni);
					strColorIni = mBasePath + "/" + "Color4Line.ini";
					mColorData4Line.LoadColor(strColorIni);
				}

				// Holiday
				if (mHoliday == null){
					// HoliDayデータ読み込み
					mHoliday = new Holiday();
					mHoliday.Load(this);
					bRefresh = true;
				}

				// TrainData
				TrainData trainData;
				if (mTblTrainData.containsKey(nWidgetID) == false) {
					Log2.d2(this, "+-- new TrainData");
					trainData = new TrainData(nWidgetID + 1000);
					trainData.setColorData(mColorData);
					trainData.setColorData4Line(mColorData4Line);
					trainData.setHoliday(mHoliday);
					trainData.setIsWedget(true);
					mTblTrainData.put(nWidgetID, trainData);
					bRefresh = true;
				} else {
					trainData = mTblTrainData.get(nWidgetID);
				}
				// Per-widget settings are read from that widget's private preferences only on
				// refresh.
				if (bRefresh) {
					String sPrefName = "Widget" + nWidgetID;
					SharedPreferences pref = getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
					trainData.loadPrefVals(this, pref);
				}

				if (trainData != null) {
					// The cfg is rebuilt on refresh, or when this TrainData has none yet.
					if ((bRefresh == true) || (trainData.mCfgData == null)) {
						// CfgData
						String sWidgetPath = mBasePath + ".widget/";
						File dir = new File(sWidgetPath);
						if (!dir.exists()) {
							// mkdir creates only the last path level.
							dir.mkdir();
						}
						String sFile = sWidgetPath + "widget" + nWidgetID + ".cfg";
						Log2.d2(this, "+-- LoadCfg: %s", sFile);
						trainData.mCfgData = new CfgData();
						// When no cfg loads, it falls back to the last-used table file from
						// default preferences, or "\\smpl1.tbl". The leading backslash there
						// resolves to the data root, and the result is saved through saveCfg.
						if ((trainData.mCfgData.LoadCfg(sFile, false)) == false) {
							/* まだCfgファイルがない場合	*/
								String sTblFile = mPref.getString(TrainData.mPrefKeyLastTblFile, "\\smpl1.tbl");
								TblFileInfo info = new TblFileInfo(false, sTblFile, null);
								trainData.mCfgData.addFile(info);
								trainData.mCfgData.saveCfg();
						}
					}
					Calendar dspDate = Calendar.getInstance();
					// Picks the table file for today's date from the cfg; a missing file, a failed
					// load or a -1 position all leave bDisp false.
					TblFileInfo infoDsp = trainData.mCfgData.getFileInfodefault(dspDate);
					boolean bDisp = false;
					int nPos = 0;
					if (infoDsp != null){
						if (trainData.LoadTblData(infoDsp.mFullPath.toString(), null, 0) == true) {
							trainData.setNowDateNoSecond();		// 秒を切り捨てる
							nPos = trainData.setDspDate(dspDate, true);
							if (nPos != -1) {
								bDisp = true;
							}
						}
					}
					// 表示更新
					if (bDisp) {
						updateDisp(nWidgetID, trainData, nPos, infoDsp.mFullPath.toString());
					} else {
						// With null data, updateDisp returns without touching the widget, so the
						// previous view stays shown.
						updateDisp(nWidgetID, null, 0, null);
					}
				}
	
		    	Log2.d2(this, "onStart() END");
			}
		}

		/**
		 * Builds the view through TrainData, then attaches a click that opens the main activity. A
		 * NullPointerException, including one from null data, ends the call with no update.
		 */
		void updateDisp(int nWidgetID, TrainData data, int nPosition, String tblFile) {
	    	Log2.d2(this, "updateDisp() Start WID:%d tblFile:%s", nWidgetID, tblFile);

	    	RemoteViews remoteViews = null;
	    	try {
				remoteViews = data.getWidgetView(this, nPosition);
			} catch (NullPointerException e) {
				return;
			}

	    	// remoteViewのクリックイベント処理
			Intent itJNTrain = new Intent(this, jNTrain.class);
			if (tblFile != null)	itJNTrain.putExtra(AlarmReceiver.PARAM_FILE, tblFile);
			itJNTrain.putExtra("widget_id", nWidgetID);
			itJNTrain.setData(Uri.withAppendedPath(
					Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(nWidgetID)));
			// The widget id serves as request code and also sits in the data URI, keeping the
			// click intents distinct. FLAG_UPDATE_CURRENT replaces the extras, so the latest table
			// file is passed.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, nWidgetID, itJNTrain,
					PendingIntent.FLAG_UPDATE_CURRENT); 
			//画面遷移用のIntent発行部分
			remoteViews.setOnClickPendingIntent(R.id.txtClick, pendingIntent);

			// remoteViewのupdate
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(nWidgetID, remoteViews);

	    	Log2.d2(this, "updateDisp() End");
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}

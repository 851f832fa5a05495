/*
 * Wraps one candidate settings source, either a file on disk or a numeric file id, together with a
 * TrainData that previews it. initTrainData loads the sample table, imports the source into a
 * scratch preferences file and applies those values. It runs only once per instance. getThemaName
 * maps the built-in theme ids to display labels.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvevan.juntaro.jntrain.nexttrain.ColorData;
import com.solvevan.juntaro.jntrain.nexttrain.Holiday;
import com.solvevan.juntaro.jntrain.nexttrain.TrainData;

import java.io.File;


public class SettingFile {
	
	public File mFile = null;
	public int mFileID = 0;
	public TrainData	mTrain = null;
	boolean	mInitTrainData = false;
	
	public SettingFile(int nFileID){
		mFileID		= nFileID;
		mTrain = new TrainData(100);
	}
	/**
	 * A directory gets no TrainData, so initTrainData must not be called for one.
	 */
	public SettingFile(File file){
		mFile	= file;
		if(!mFile.isDirectory()){
			mTrain = new TrainData(100);
		}
	}
	public void initTrainData(Context context
			, ColorData colData, ColorData colDataLine, Holiday hol){
		// The flag makes later calls do nothing, so the preview is built once per instance.
		if(!mInitTrainData){
			mTrain.setColorData(colData);
			mTrain.setColorData4Line(colDataLine);
			mTrain.setHoliday(hol);
			mTrain.setIsWedget(true);
	
			mTrain.LoadTblData(null, context.getResources(), R.raw.smpl1);
		
			// Every instance imports into the same "WidgetTmp" file, emptied first so that each
			// preview shows its own file on the defaults. The values are read right after the
			// import, before another instance can overwrite them.
			SharedPreferences	pref = context.getSharedPreferences("WidgetTmp", Context.MODE_PRIVATE);
			pref.edit().clear().commit();
			// As in the widget screen, size and line-count keys are left out of the import.
			int[]	lstExclude ={ R.string.PREF_KEY_WIDGET_HEIGHT
							, R.string.PREF_KEY_WIDGET_WIDTH, R.string.PREF_KEY_WIDGET_LINES};
			if(mFile != null){
				DataSetting.importPref(context, mFile.getPath()
						, pref.edit(), lstExclude);
			}else{
				DataSetting.importPref(context, mFileID
							, pref.edit(), lstExclude);
			}
			mTrain.loadPrefVals(context, pref);
			mInitTrainData = true;
		}
	}
	public static String getThemaName(int nFileID){
		// Any id outside the five themes is labelled "------".
		String	sFileName = "------";
		switch(nFileID){
		case R.raw.thema_black:
			sFileName = "[Thema Black]";
			break;
		case R.raw.thema_blue:
			sFileName = "[Thema Blue]";
			break;
		case R.raw.thema_green:
			sFileName = "[Thema Green]";
			break;
		case R.raw.thema_red:
			sFileName = "[Thema Red]";
			break;
		case R.raw.thema_white:
			sFileName = "[Thema White]";
			break;
		}
		return(sFileName);
	}
}

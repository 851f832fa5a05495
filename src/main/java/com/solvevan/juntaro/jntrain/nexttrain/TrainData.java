/*
 * Loads a plain-text train timetable (title, train types, transfer stations, and time groups per
 * weekday or holiday) and works out which group and row to show for a display date. It also
 * formats those rows as text and as a home-screen widget. setEnv, loadPrefEnv and popEnv only
 * record pending config and table paths. LoadData later reads them, LoadTblData parses the file,
 * and setDspDate picks the group and the next-departure row. toString and getWidgetView then
 * render from that shared state. Display mode, weekday mode and display time persist in
 * SharedPreferences under keys that carry the instance number.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.solvevan.juntaro.jntrain.DataSetting;
import com.solvevan.juntaro.jntrain.Log2;
import com.solvevan.juntaro.jntrain.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * One instance holds one loaded timetable plus its display state; the widget settings further down
 * must be loaded by loadPrefVals before rows are formatted or rendered.
 */
public class TrainData {
	  ListView mListView;
	  public String mLineName;

	  // Shared Preferences
	 SharedPreferences mPref = null;

	  /**
	   * The five stacks are parallel: pushEnv pushes one entry onto each and popEnv pops one from
	   * each, so the same depth across them forms one saved environment.
	   */
	  Stack<String> mStackCfgFile = new Stack<String>();
	  Stack<String> mStackTblFile = new Stack<String>();
	  Stack<Integer> mStackDspMode = new Stack<Integer>();
	  Stack<Integer> mStackWeekMode = new Stack<Integer>();
	  Stack<Integer> mStackMinutes = new Stack<Integer>();
	  
	  /**
	   * Pending load request, set by setEnv or setLoadInfo and consumed and cleared by LoadData();
	   * TYPE_NONE means nothing is pending.
	   */
	  TblFileInfo mLoadInfo = new TblFileInfo();
	  TblFileInfo mLoadInfo4Tbl = new TblFileInfo();
	  /**
	   * mLoadedInfo is the config actually loaded; mLoadedInfo4Tbl is a table the user chose
	   * explicitly (empty when the config picked it), which is what savePrefEnv and pushEnv store.
	   */
	  TblFileInfo mLoadedInfo = new TblFileInfo();
	  TblFileInfo mLoadedInfo4Tbl = new TblFileInfo();
	  /**
	   * The table file actually parsed, whether chosen explicitly or picked by the config.
	   */
	  TblFileInfo mLoadedInfo4TblIdx = new TblFileInfo();
	  /**
	   * Path of the last parsed table; LoadTblData skips re-reading when asked for the same path,
	   * and savePrefEnv stores it under the shared last-table key.
	   */
	  StringBuilder mLoadedTblFile = new StringBuilder(256);
	  StringBuilder mLoadErrFile = new StringBuilder(256);
	  /**
	   * Scratch info for path parsing, so a path that setFileName rejects leaves the pending infos
	   * untouched.
	   */
	  TblFileInfo mWorkInfo = new TblFileInfo();
	  
	  public CfgData mCfgData = null;

	  public String mTitleName = "";
	  String mUpdateDate = "";
	  /**
	   * Train types keyed by their one-character mark, the character that prefixes minutes in
	   * timetable lines.
	   */
	  HashMap<Character, TypeTrain> mTypeTrain = new HashMap<Character, TypeTrain>();

	  
	  /**
	   * Eight slots indexed by DSP_WEEK_SUN (0) through DSP_WEEK_HOL (7); each holds the first
	   * group whose weekBit covers that day. mAryTimeGroup keeps every group in file order for
	   * SaveTblData.
	   */
	  TimeGroup[] mTblTimeGroup = new TimeGroup[8];
	  ArrayList<TimeGroup> mAryTimeGroup = new ArrayList<TimeGroup>();
	  
	  ArrayList<TransData> transDatas = new ArrayList<TransData>();
	  
	  ColorData mColorData4Line = null;
	  /**
	   * Hours at or before this value belong to the previous operating day (see LoadTimes_sub,
	   * setDspDate and CalcTime).
	   */
	  short mHourOfDaychg = 3;
	  /**
	   * mDspMode is the active mode; mPreDspMode records the mode last set through setEnv.
	   */
	  byte mDspMode = DSP_MODE_AUTO;
	  byte mPreDspMode = DSP_MODE_NONE;
	  Calendar mDspDate = Calendar.getInstance();
	  Calendar mNowDate = Calendar.getInstance();
	  /**
	   * Row index of the next departure in the shown group, computed by setDspDate.
	   */
	  int mCurrentLine = 0;
	  int mSelLine = 0;
	  /**
	   * mModeWeek is the user's choice (DSP_WEEK_AUTO or a fixed day); mDspWeek is the resolved
	   * slot index that getTimeGrp reads.
	   */
	  byte mModeWeek = DSP_WEEK_AUTO;
	  byte mDspWeek = DSP_WEEK_MON;
	  
	  boolean mIsNewTblLoad = false;
	  /**
	   * Train types by short name, built by setTblData to turn remark strings into marks;
	   * mLastMark is the highest mark assigned so far and the starting point for new marks.
	   */
	  HashMap<String, TypeTrain> mTblRems = null;
	  char mLastMark = 'a';
	  
	  TimeGroup mDspTimeGroup;
	  Holiday mHoliday;
	  ColorData mColorData;
	  
	  /**
	   * DSP_MODE_NONE passed to setEnv leaves the display mode and date unchanged.
	   */
	  final public static byte DSP_MODE_NONE = -1;
	  final public static byte DSP_MODE_AUTO = 0;
	  final public static byte DSP_MODE_FREE = 1;
	  final public static byte DSP_MODE_HOUR = 2;
	  final public static byte DSP_MODE_HHMM = 3;

	  /**
	   * DSP_WEEK_NONE passed to setEnv leaves the weekday mode unchanged; DSP_WEEK_AUTO lets
	   * setDspDate derive the day from the date and holidays.
	   */
	  final public static byte DSP_WEEK_NONE = -2;
	  final public static byte DSP_WEEK_AUTO = -1;
	  final public static byte DSP_WEEK_SUN = 0;
	  final public static byte DSP_WEEK_MON = 1;
	  final public static byte DSP_WEEK_TUE = 2;
	  final public static byte DSP_WEEK_WED = 3;
	  final public static byte DSP_WEEK_THU = 4;
	  final public static byte DSP_WEEK_FRI = 5;
	  final public static byte DSP_WEEK_SAT = 6;
	  final public static byte DSP_WEEK_HOL = 7;

	  public void setPref(SharedPreferences pref){
		  mPref = pref;
	  }

	  String mPrefKeyCurTblFile;
	  String mPrefKeyCurCfgFile;
	  String mPrefKeyDspMode;
	  String mPrefKeyModeWeek;
	  String mPrefKeyCurTime;
	  String mPrefKeyNowTime;
	  public static String mPrefKeyLastTblFile = "PREF_KEY_LAST_TBLFILE";
	  
	  /**
	   * Each key gets the instance number as a suffix, so separate instances keep separate
	   * settings; for example nNo 2 gives "PREF_KEY_DSP_MODE2". Only mPrefKeyLastTblFile is
	   * shared.
	   */
	  public TrainData(int nNo){
		  mPrefKeyCurTblFile = String.format("PREF_KEY_CUR_TBLFILE%d", nNo) ;
		  mPrefKeyCurCfgFile = String.format("PREF_KEY_CUR_CFGFILE%d", nNo);
		  mPrefKeyDspMode = String.format("PREF_KEY_DSP_MODE%d", nNo);
		  mPrefKeyModeWeek = String.format("PREF_KEY_MODE_WEEK%d", nNo);
		  mPrefKeyCurTime = String.format("PREF_KEY_CUR_DATETIME%d", nNo);
		  mPrefKeyNowTime = String.format("PREF_KEY_CUR_NOWDATE%d", nNo);
		  mIsWidget = false;
		  clear();
	  }
	  
	  /**
	   * Resets the load bookkeeping and modes. The parsed groups, train types, dates and
	   * mLoadErrFile are not touched.
	   */
	  public void clear(){
		  mLoadInfo.clear();
		  mLoadInfo4Tbl.clear();
		  mLoadedInfo.clear();
		  mLoadedInfo4Tbl.clear();
		  mLoadedInfo4TblIdx.clear();
		  mWorkInfo.clear();
		  mCfgData = null;
		  mLoadedTblFile.setLength(0);
		  mDspMode = DSP_MODE_AUTO;
		  mPreDspMode = DSP_MODE_NONE;
		  mModeWeek = DSP_WEEK_AUTO;
		  mIsNewTblLoad = false;
	  }
	  
	  /**
	   * Restores the saved environment only if it was saved in the same half of the same day;
	   * otherwise it falls back to auto mode at the current time. Settings are applied through
	   * setEnv, so the files are read only at the next LoadData().
	   */
	  public void loadPrefEnv(){
		  Log2.d2(this, "loadPrefEnv()");
		  if(mPref == null)	return;
		  
		  // Read each saved setting
		  String sCfgFile = mPref.getString(this.mPrefKeyCurCfgFile, "");
		  Log2.d2(this, "+-- mPrefKeyCurCfgFile:%s", sCfgFile);
		  // A saved path ending in "/" names a directory, not a file, and is treated as no file.
		  if(sCfgFile.length() > 0 && 
				  sCfgFile.substring(sCfgFile.length() -1 ).equals("/")) sCfgFile = "";
		  
		  String sTblFile = mPref.getString(mPrefKeyCurTblFile, "");
		  Log2.d2(this, "+-- mPrefKeyCurTblFile:%s", sTblFile);
		  if(sTblFile.length() > 0 && 
				  sTblFile.substring(sTblFile.length() -1 ).equals("/")) sTblFile = "";
		  
		  byte nDspMode = (byte)mPref.getInt(mPrefKeyDspMode, DSP_MODE_AUTO);
		  // Free mode is never restored; it becomes auto. Auto drops the saved table, so the
		  // config chooses one for the date; a table shown alone has no config and is kept.
		  if(nDspMode == DSP_MODE_FREE) nDspMode = DSP_MODE_AUTO;
		  if(nDspMode == DSP_MODE_AUTO && sCfgFile.length() > 0) sTblFile = "";
		  Log2.d2(this, "+-- mPrefKeyDspMode:%d", nDspMode);
		  
		  byte nModeWeek = (byte)mPref.getInt(mPrefKeyModeWeek, DSP_WEEK_AUTO);
		  Log2.d2(this, "+-- mPrefKeyDspWeek:%d", nModeWeek);

		  // Two saved times: the display time, and the wall-clock time when the environment was
		  // saved.
		  long nTimeInMillis = mPref.getLong(mPrefKeyCurTime, -1);
		  long nTimeInMillisNow = mPref.getLong(mPrefKeyNowTime, -1);
		  // mDspDate briefly holds the save time so it can be compared with now below.
		  if(nTimeInMillisNow == -1){
			  mDspDate.setTimeInMillis(System.currentTimeMillis());
		  }
		  else{
			  mDspDate.setTimeInMillis(nTimeInMillisNow);
		  }
		  Log2.d2(this, "+-- mPrefKeyCurTime: %d:%d AM/PM:%s DAY_OF_YEAR:%d", 
				  mDspDate.get(Calendar.HOUR_OF_DAY), mDspDate.get(Calendar.MINUTE),
				  mDspDate.get(Calendar.AM_PM), mDspDate.get(Calendar.DAY_OF_YEAR));

		  setNowDate();
		  // A save at 10:00 checked at 13:00 on the same day fails on AM/PM and falls back to
		  // auto.
		  if(mDspDate.get(Calendar.DAY_OF_YEAR) != mNowDate.get(Calendar.DAY_OF_YEAR) ||
				  mDspDate.get(Calendar.AM_PM) != mNowDate.get(Calendar.AM_PM) ){
			  // Saved date is no longer current: fall back to automatic display
			  nDspMode = TrainData.DSP_MODE_AUTO;
			  nTimeInMillis = -1;
			  sTblFile = "";
		  }
		  else{
			  Log2.d2(this, "+-- auto");
		  }
		  if(nTimeInMillis == -1){
			  mDspDate.setTimeInMillis(System.currentTimeMillis());
		  }
		  else{
			  mDspDate.setTimeInMillis(nTimeInMillis);
		  }
		  // Minutes of day, for example 14:25 gives 14*60+25 = 865.
		  int nMinutes = mDspDate.get(Calendar.HOUR_OF_DAY) * 60 + mDspDate.get(Calendar.MINUTE);
		  
		  // Apply the settings
		  setEnv(sCfgFile, sTblFile, nDspMode, nModeWeek, nMinutes);
		  
		  Log2.d2(this, "loadPrefEnv() END");
	  }
	  
	  /**
	   * commit() writes synchronously. The table key gets the hand-picked table only, so
	   * loadPrefEnv can tell a config-chosen table from an explicit one.
	   */
	  public void savePrefEnv(){
		  Log2.d2(this, "savePrefEnv() Start");
		  if(mPref == null)	return;
		  SharedPreferences.Editor edt = mPref.edit();
		  edt.putString(mPrefKeyCurTblFile, mLoadedInfo4Tbl.mFullPath.toString());
		  Log2.d2(this, "+-- mPrefKeyCurTblFile:%s", mLoadedInfo4Tbl.mFullPath.toString());
		  edt.putString(mPrefKeyCurCfgFile, mLoadedInfo.mFullPath.toString());
		  Log2.d2(this, "+-- mPrefKeyCurCfgFile:%s", mLoadedInfo.mFullPath.toString());
		  edt.putInt(mPrefKeyDspMode, mDspMode);
		  Log2.d2(this, "+-- mPrefKeyDspMode:%d", mDspMode);
		  edt.putInt(mPrefKeyModeWeek, mModeWeek);
		  Log2.d2(this, "+-- mPrefKeyDspWeek:%d", mModeWeek);
		  edt.putLong(mPrefKeyCurTime, mDspDate.getTimeInMillis());
		  // The wall-clock time is what loadPrefEnv compares against to decide whether the restore
		  // is still current.
		  edt.putLong(mPrefKeyNowTime, System.currentTimeMillis());
		  Log2.d2(this, "+-- mPrefKeyCurTime: %d:%d", mDspDate.get(Calendar.HOUR_OF_DAY), mDspDate.get(Calendar.MINUTE));
		  edt.putString(mPrefKeyLastTblFile, mLoadedTblFile.toString());
		  Log2.d2(this, "+-- mPrefKeyLastTblFile: %s", mLoadedTblFile.toString());
		  edt.commit();
		  Log2.d2(this, "savePrefEnv() End");
	  }

	  public void pushEnv(){
		  mStackCfgFile.push(mLoadedInfo.mFullPath.toString());
		  // The table shown is pushed as savePrefEnv saves it, so popEnv brings back a table that
		  // was chosen by hand; it is empty when the config picked the table.
		  mStackTblFile.push(mLoadedInfo4Tbl.mFullPath.toString());
		  mStackDspMode.push(new Integer(mDspMode));
		  mStackWeekMode.push(new Integer(mModeWeek));
		  int nMinutes = mDspDate.get(Calendar.HOUR_OF_DAY) * 60 + mDspDate.get(Calendar.MINUTE);
		  mStackMinutes.push(new Integer(nMinutes));
	  }
	  
	  /**
	   * With bBottom, every entry except the oldest is discarded first, so the very first pushed
	   * state is restored and the stacks end empty. Returns false when there is nothing to pop.
	   */
	  public boolean popEnv(boolean bBottom){
		  if(mStackCfgFile.size() == 0) return false;
		  
		  if(bBottom){
			  while(mStackCfgFile.size() > 1){
				  mStackCfgFile.pop();
				  mStackTblFile.pop();
				  mStackDspMode.pop();
				  mStackWeekMode.pop();
				  mStackMinutes.pop();
			  }
		  }
		  
		  String sCfgFile = mStackCfgFile.pop();
		  String sTblFile = mStackTblFile.pop();
		  byte byDspMode = (byte)mStackDspMode.pop().intValue();
		  byte byWeekMode = (byte)mStackWeekMode.pop().intValue();
		  int nMinutes = mStackMinutes.pop();
		  
		  setEnv(sCfgFile, sTblFile, byDspMode, byWeekMode, nMinutes);
		  return true;
	  }
	  
	  /**
	   * Records what should be loaded and how it should be shown; no file is read here. The caller
	   * must call LoadData() afterwards for the new paths to take effect.
	   */
	  public void setEnv(String sCfgFile, String sTblFile, 
			  byte nDspMode, byte nModeWeek, int nMinutes){
		  Log2.d2(this, "setEnv() Cfg:%s", sCfgFile);
		  Log2.d2(this, "setEnv() Tbl:%s", sTblFile);
		  Log2.d2(this, "setEnv() Dsp:%d Week:%d Hour:%d Min:%d", nDspMode, nModeWeek, nMinutes/60, nMinutes%60);
		  {
			  {
				  // setLoadInfo marks the pending table as TYPE_NONE, so the table must be set
				  // after it; a config path that fails to parse leaves the previous pending config
				  // in place.
				  setLoadInfo(sCfgFile);
				  if(sTblFile != null){
					  setLoadInfo4Tbl(sTblFile);
				  }
				  else{
					  mLoadInfo4Tbl.clear();
				  }
			  }

			  // Display mode
			  if(nDspMode != DSP_MODE_NONE){
				  // Refreshing mNowDate first is required because setDspDate(int) takes its year,
				  // month and day from mNowDate.
				  mDspMode = nDspMode;
				  mPreDspMode = nDspMode;
				  setNowDate();
				  switch(mDspMode){
				  case DSP_MODE_AUTO:
					  break;
				  case DSP_MODE_HOUR:
					  // Hour mode truncates to the hour: 865 (14:25) becomes 840 (14:00). Auto mode
					  // leaves mDspDate unchanged.
					  setDspDate((nMinutes/60) * 60);
					  break;
				  case DSP_MODE_FREE:
				  case DSP_MODE_HHMM:
					  setDspDate(nMinutes);
					  break;
				  }
			  }
			  // Setting both fields gives a fixed day immediately; with DSP_WEEK_AUTO, mDspWeek is
			  // recomputed on the next setDspDate(Calendar, true).
			  if(nModeWeek != DSP_WEEK_NONE){
				  mDspWeek = nModeWeek;
				  mModeWeek = nModeWeek;
			  }
		  }
		  Log2.d2(this, "setEnv() End");
	  }
	  
	  public TblFileInfo getLoadInfo(){return mLoadInfo;}
	  public TblFileInfo getLoadInfo4Tbl(){return mLoadInfo4Tbl;}
	  public TblFileInfo getLoadedInfo(){return mLoadedInfo;}
	  public TblFileInfo getLoadedTblInfo(){return mLoadedInfo4Tbl;}
	  public TblFileInfo getLoadedTblInfoIdx(){return mLoadedInfo4TblIdx;}
	  public String getLoadErrorFile(){return mLoadErrFile.toString();}
	  
	  public void setLoadInfo(TblFileInfo info){
		  mLoadInfo.copy(info);
	  }
	  /**
	   * Returns false, with mLoadInfo and mLoadInfo4Tbl unchanged, when setFileName rejects the
	   * path.
	   */
	  public boolean setLoadInfo(String sFile){
		  boolean bResult = false;
		  if(mWorkInfo.setFileName(sFile, null)){
			  mLoadInfo.copy(mWorkInfo);
			  // The table info is marked TYPE_NONE here. setEnv overwrites it when a valid table path
			  // follows.
			  mLoadInfo4Tbl.mType = TblFileInfo.TYPE_NONE;
			  bResult = true;
		  }
		  return bResult;
	  }
	  
	  public void setLoadInfo4Tbl(TblFileInfo info){
		  mLoadInfo4Tbl.copy(info);
	  }
	  /**
	   * Same as setLoadInfo(String), but only the pending table changes.
	   */
	  public boolean setLoadInfo4Tbl(String sFile){
		  boolean bResult = false;
		  if(mWorkInfo.setFileName(sFile, null)){
			  mLoadInfo4Tbl.copy(mWorkInfo);
			  bResult = true;
		  }
		  return bResult;
	  }
	  
	  /**
	   * Null before any table is loaded; after LoadTimes the fallback group fills every slot no
	   * other group claimed.
	   */
	  public TimeGroup getTimeGrp(){
		  return mTblTimeGroup[mDspWeek];
	  }
	  
	  public ArrayList<TransData> getTransDatas(){return transDatas;}
	  public void setHoliday(Holiday s){mHoliday = s;}
	  public ColorData getColorData(){return mColorData;}
	  public void setColorData(ColorData s){mColorData = s;}
	  public void setColorData4Line(ColorData s){mColorData4Line = s;}

	  public short getHourOfDaychg(){return mHourOfDaychg;}
	  public void setHourOfDaychg(short s){mHourOfDaychg = s;}
	  public byte getDispMode(){return mDspMode;}
	  public void setDispMode(byte s){
		  Log2.d2(this, "setDispMode(%d)", s);
		  mDspMode = s;
	  }
	  
	  public byte getPreDispMode(){return mPreDspMode;}
	  public void setPreDispMode(byte s){mPreDspMode = s;}
	  
	  public Calendar getDspDate(){return mDspDate;}
	  /**
	   * Places the given minutes of day on today's date from mNowDate with seconds zeroed. Values
	   * of 24 hours or more roll into the next day: 1530 (25:30) becomes 01:30 tomorrow.
	   */
	  public void setDspDate(int nMinutes){
		  int nHour = nMinutes / 60;
		  int nMin = nMinutes % 60;
		  if(nHour >= 24){
			  mDspDate.set(mNowDate.get(Calendar.YEAR), mNowDate.get(Calendar.MONTH), 
					  mNowDate.get(Calendar.DAY_OF_MONTH), nHour-24, nMin, 0);
			  mDspDate.add(Calendar.DAY_OF_MONTH, 1);
		  }
		  else{
			  mDspDate.set(mNowDate.get(Calendar.YEAR), mNowDate.get(Calendar.MONTH), 
					  mNowDate.get(Calendar.DAY_OF_MONTH), nHour, nMin, 0);
		  }
	  }
	  /**
	   * Copies the date, optionally re-resolves the weekday slot, selects that group, and returns
	   * the first row departing at or after the date. mHoliday must be set before an auto-weekday
	   * call.
	   */
	  public int setDspDate(Calendar date, boolean bWeek){
		  mDspDate.setTimeInMillis(date.getTimeInMillis());
		  // Change the operating day
		  if(bWeek){
			  if(mModeWeek == DSP_WEEK_AUTO){
				  Calendar calTmp = Calendar.getInstance();
				  calTmp.setTimeInMillis(mDspDate.getTimeInMillis());
				  int nHHMM = calTmp.get(Calendar.HOUR_OF_DAY) * 100 + calTmp.get(Calendar.MINUTE);
				  // Up to and including the hour mHourOfDaychg the weekday and holiday are taken
				  // from the previous date, as LoadTimes_sub stores those hours. With change hour
				  // 3, 03:10 on a Tuesday counts as Monday.
				  if(nHHMM < (mHourOfDaychg + 1) * 100) calTmp.add(Calendar.DATE, -1);
				  switch(calTmp.get(Calendar.DAY_OF_WEEK)){
				  case Calendar.SUNDAY:
					  mDspWeek = DSP_WEEK_SUN;
					  break;
				  case Calendar.MONDAY:
					  mDspWeek = DSP_WEEK_MON;
					  break;
				  case Calendar.TUESDAY:
					  mDspWeek = DSP_WEEK_TUE;
					  break;
				  case Calendar.WEDNESDAY:
					  mDspWeek = DSP_WEEK_WED;
					  break;
				  case Calendar.THURSDAY:
					  mDspWeek = DSP_WEEK_THU;
					  break;
				  case Calendar.FRIDAY:
					  mDspWeek = DSP_WEEK_FRI;
					  break;
				  case Calendar.SATURDAY:
					  mDspWeek = DSP_WEEK_SAT;
					  break;
				  default:
					  mDspWeek = DSP_WEEK_MON;
					  break;
				  }
				  // The holiday lookup uses a 1-based month and the shifted day, so early hours
				  // belong to the previous day's holiday status.
				  String strHoliday = mHoliday.getHoliday(calTmp.get(Calendar.MONTH) + 1, calTmp.get(Calendar.DATE));
				  
				  if(strHoliday != null)	mDspWeek = DSP_WEEK_HOL;

			  }
			  else{
				  mDspWeek = mModeWeek;
			  }
		  }
		  mDspTimeGroup = getTimeGrp();
		  // Find the current position (hour) in the timetable
		  int hour = mDspDate.get(Calendar.HOUR_OF_DAY);
		  // Hours up to the change hour are moved to 24 and above so they compare with rows on the
		  // operating-day scale.
		  if(hour <= getHourOfDaychg())
			  hour += 24;
		  mCurrentLine = 0;
		  
		  if(mDspTimeGroup == null)	return mCurrentLine;
		  
		  // Rows are searched in stored order, so they must be ascending for the first match to be
		  // the next departure. Example: at 14:25:10, hhmm is 51910 s and a 14:25 row is 51900 s,
		  // so that row is passed and a 14:26 row is chosen.
		  int nTimeDataNum = mDspTimeGroup.getTimeDataNum();
		  for(int jj = 0; jj < 2; jj++){
			  int hhmm = hour * 60 * 60 + mDspDate.get(Calendar.MINUTE) * 60 +
			  mDspDate.get(Calendar.SECOND);
			  int ii;
			  for(ii = 0; ii < nTimeDataNum; ii++ ){
				  TimeData data = mDspTimeGroup.getTimeData(ii);
				  if(hhmm <= data.time * 60) break;
			  }
			  // If nothing departs later and the hour was shifted past 24, the second pass retries
			  // with the unshifted hour, which lands on an early row. If no row is found at all,
			  // row 0 is kept.
			  if(ii < nTimeDataNum){
				  mCurrentLine = ii;
				  break;
			  }
			  if(hour < 24)	break;
			  hour -= 24;
		  }
		  
		  return mCurrentLine;
	  }

	  /**
	   * When true, toString skips the seconds-only countdown shown in the last minute.
	   */
	  boolean mIsWidget;
	  public void setIsWedget(boolean bFlg){
		  mIsWidget = bFlg;
	  }
	  
	  public Calendar getNowDate(){return mNowDate;}
	  public void setNowDate(){
		  mNowDate.setTimeInMillis(System.currentTimeMillis());
	  }
	  /**
	   * Truncates now to the whole minute: 90,500 ms becomes 60,000 ms.
	   */
	  public void setNowDateNoSecond(){
		  long nTime = (System.currentTimeMillis() / (1000 * 60)) * 60 *1000;
		  mNowDate.setTimeInMillis(nTime);
	  }
	  
	  public int getCurrentLine(){return mCurrentLine;}
	  public void setCurrentLine(int currentLine){mCurrentLine = currentLine;}
	  public int getSelLine(){return mSelLine;}
	  /**
	   * The list scrolls only when a ListView is attached and bMoveLine is set;
	   * setSelectionFromTop places the row 30 pixels below the top.
	   */
	  public void setSelLine(int n, boolean bMoveLine){
		  mSelLine = n;
		  if(mListView != null && bMoveLine){
			  mListView.setSelection(n);
			  mListView.setSelectionFromTop(n, 30);
		  }

	  }
	  
	  public void setmListView(ListView v){
		  mListView = v;
	  }
	  public ListView getListView(){
		  return mListView;
	  }
	  public byte getModeWeek(){return mModeWeek;}
	  public void setModeWeek(byte s){mModeWeek = s;}
	  
	  /**
	   * Moves the display to the nearest hour, forward or back, that has at least one departure,
	   * trying up to 25 hours. It returns that hour's first row and switches to hour mode, or
	   * returns -1. setDspDate must have run first so mDspTimeGroup is set.
	   */
	  public int move1Hour(boolean bPlus){
		  int bResult = -1;
	    
		  if(mDspTimeGroup.getTimeDataNum() == 0)	return bResult;

		  Calendar calWork = Calendar.getInstance();
		  calWork.set(mDspDate.get(Calendar.YEAR), mDspDate.get(Calendar.MONTH), 
				  mDspDate.get(Calendar.DAY_OF_MONTH), mDspDate.get(Calendar.HOUR_OF_DAY),
				  0, 0);
		  // Going back from a time that is not on the hour first tries the top of the current
		  // hour: at 14:25, minus shows 14:00, while at 14:00 it shows 13:00. Going forward always
		  // moves.
		  boolean bMove = true;
		  if(mDspDate.get(Calendar.MINUTE) != 0)	bMove = false;
		  if(bPlus)	bMove = true;
		  for(int ii = 0; ii < 25; ii++){
			  int nHour = calWork.get(Calendar.HOUR_OF_DAY);
			  if(bMove)	calWork.add(Calendar.HOUR_OF_DAY, bPlus ? 1 : -1);
			  bMove = true;
			  nHour = calWork.get(Calendar.HOUR_OF_DAY);
			  if(nHour <= mHourOfDaychg)	nHour += 24;

			  // Each try overwrites mDspDate with the candidate hour, so after a failed search
			  // mDspDate is left at the last hour tried.
			  int nRow = setDspDate(calWork, false);
			  if(nRow == -1)	continue;

			  TimeData timedata = mDspTimeGroup.getTimeData(nRow);
			  // The row found must start in the candidate hour; otherwise that hour has no trains
			  // and the search keeps stepping.
			  if(timedata.time / 60 == nHour){
				  Log2.d2(this, "move1Hour() %02d/%02d %02d:%02d.%02d nRow:%03d", 
						  calWork.get(Calendar.MONTH)+1, calWork.get(Calendar.DAY_OF_MONTH),
						  calWork.get(Calendar.HOUR_OF_DAY),
						  calWork.get(Calendar.MINUTE),
						  calWork.get(Calendar.SECOND), nRow);
				  mDspMode = DSP_MODE_HOUR;
				  bResult = nRow;
				  break;
			  }
		  }
		  return bResult;
	  }
	  
	  public boolean isNewTblLoad(){
		  return mIsNewTblLoad;
	  }
	  
	  public void setNewTblLoad(boolean bNewLoad){
		  mIsNewTblLoad = bNewLoad;
	  }
	  
	  /**
	   * Loads whatever setEnv or setLoadInfo left pending. If loading fails, the pending infos are
	   * kept.
	   */
	  public boolean LoadData(){
		  boolean bResult = false;
		  // TYPE_NONE on both infos means there is nothing pending. After a successful load both are
		  // cleared, so a repeat call does nothing.
		  if(mLoadInfo.mType != TblFileInfo.TYPE_NONE || mLoadInfo4Tbl.mType != TblFileInfo.TYPE_NONE){
			  if(LoadData(mLoadInfo, mLoadInfo4Tbl)){
				  bResult = true;
				  mLoadInfo.clear();
				  mLoadInfo4Tbl.clear();
			  }
		  }

		  return bResult;
	  }
	  
	  /**
	   * Loads a config (which picks a table for mDspDate) or a table on its own, then records
	   * which files are in use. A config that parses replaces mCfgData and mLoadedInfo even when
	   * no table can be picked for the date; in that case the table is not read and false is
	   * returned.
	   */
	  public boolean LoadData(TblFileInfo cfgInfo, TblFileInfo tblInfo){
		  Log2.d2(this, "LoadData() Cfg:%s tbl:%s", 
				  cfgInfo != null ? cfgInfo.mFile.toString() : "null",
				  tblInfo != null ? tblInfo.mFile.toString() : "null" );
		  boolean bResult = true;
		  String sFile = cfgInfo.mFullPath.toString();
		  CfgData tmpCfg;
		  TblFileInfo tblCfgAuto = null;
		  
		  // A TYPE_CFG config file picks the table for mDspDate. mCfgData is replaced only when the
		  // config parses.
		  if(cfgInfo.mType == TblFileInfo.TYPE_CFG){
			  tmpCfg = new CfgData();
			  Log2.d2(this, "+-- LoadCfg(%s)", sFile);
			  bResult = tmpCfg.LoadCfg(sFile, false);
			  if(bResult){
				  mCfgData = tmpCfg;
				  mLoadedInfo.copy(cfgInfo);
				  tblCfgAuto = mCfgData.getFileInfodefault(mDspDate, tblInfo);
				  if(tblCfgAuto == null){
					  bResult = false;
				  }
				  else{
					  // An explicit table of TYPE_TBL or above overrides the config's pick when the
					  // file names differ. Clearing tblCfgAuto then marks the table as chosen by
					  // hand for the bookkeeping below.
					  if(tblInfo.mType >= TblFileInfo.TYPE_TBL){
						  // Same name means the config would have chosen this table anyway, so it
						  // stays marked as config-picked.
						  if(tblCfgAuto.mFile.toString().contentEquals(tblInfo.mFile) == false){
							  Log2.d2(this, "+-- %s %s %s", tblCfgAuto.mFile, tblInfo.mFile, 
									  tblCfgAuto.mFile.toString().contentEquals(tblInfo.mFile));
							  tblCfgAuto = null;
							  sFile = tblInfo.mFullPath.toString();
						  }
						  else{
							  sFile = tblCfgAuto.mFullPath.toString();
						  }
					  }
					  else{
						  sFile = tblCfgAuto.mFullPath.toString();
					  }
				  }
			  }
			  else{
				  mLoadErrFile.setLength(0);
				  mLoadErrFile.append(sFile);
				  bResult = false;
			  }
		  }
		  else if(cfgInfo.mType == TblFileInfo.TYPE_NONE){
			  sFile = tblInfo.mFullPath.toString();
		  }
		  if(bResult){
			  // The res argument is null, so sFile must be a real path here.
			  bResult = LoadTblData(sFile, null, 0);
			  if(bResult){
				  mLoadedInfo4Tbl.clear();
				  mLoadedInfo4TblIdx.clear();
				  // tblCfgAuto is null when the table was chosen by hand or no config was
				  // involved.
				  if(tblCfgAuto == null){
					  if(tblInfo.mType >= TblFileInfo.TYPE_TBL){
						  mLoadedInfo4Tbl.copy(tblInfo);
						  mLoadedInfo4TblIdx.copy(tblInfo);
					  }
					  else{
						  // When a config is already loaded, the file just read is recorded as the
						  // shown table; otherwise it is recorded in the config slot.
						  if(mLoadedInfo.mType != TblFileInfo.TYPE_CFG){
							  mLoadedInfo.copy(cfgInfo);
						  }
						  else{
							  mLoadedInfo4Tbl.copy(cfgInfo);
						  }
						  mLoadedInfo4TblIdx.copy(cfgInfo);
					  }
				  }
				  else{
					  if(tblInfo.mType != TblFileInfo.TYPE_NONE){
						  mLoadedInfo4Tbl.copy(tblInfo);
					  }
					  mLoadedInfo4TblIdx.copy(tblCfgAuto);
				  }
			  }
		  }
		  Log2.d2(this, "LoadData() End");
		  return bResult;
	  }
	  
	  /**
	   * Parses the sections in file order: title, train types, transfers, then time groups. Each
	   * sub-parser receives the first line it has not consumed through the shared buffer and
	   * leaves the next one there. A null sFile reads the raw resource nFileID as UTF-8, so res
	   * must then be non-null.
	   */
	  public boolean LoadTblData(String sFile, Resources res, int nFileID){
		  Log2.d2(this, "LoadTblData() sFile:%s", sFile);
		  boolean bResult = true;
		  // A repeat request for the same path returns true without reading, and mIsNewTblLoad is
		  // left unchanged.
		  if(mLoadedTblFile.toString().equals(sFile)){
			  Log2.d2(this, "LoadTblData() End \u30ed\u30fc\u30c9\u6e08\u307f");
			  return bResult;
		  }

		  try {
			  StringBuilder buf = new StringBuilder(256);
			  String sEncode;
			  InputStream is;
			  if(sFile != null){
				  sEncode = DataSetting.mEncode;
				  is = new FileInputStream(sFile);
			  }
			  else{
				  sEncode = "UTF-8";
				  is = res.openRawResource(nFileID);
			  }
			  
			  BufferedReader bufReader = 
					  new BufferedReader(new InputStreamReader(is, sEncode));
			  String tmp = bufReader.readLine();
			  // Every line read has its leading tabs and spaces stripped, so section markers are
			  // matched at the true start of the text.
			  if(tmp != null) tmp = tmp.replaceAll("^[\\t ]*","");
			  buf.setLength(0);
			  buf.insert(0,tmp);
			  LoadTitle(bufReader, buf);
			  LoadTypeTrain(bufReader, buf);
			  LoadTrans(bufReader, buf);
			  
			  if(LoadTimes(bufReader, buf) == false){
				  bResult = false;
			  }
			  bufReader.close();
			  // The path is recorded once reading completes, even when LoadTimes reported no
			  // groups, so that file is not re-read by a later call.
			  mLoadedTblFile.setLength(0);
			  mLoadedTblFile.append(sFile);
		  }
		  catch (IOException e){
			  mLoadErrFile.setLength(0);
			  mLoadErrFile.append(sFile);
			  bResult = false;
		  }
		  // Set after both success and an IOException, telling the caller that the parsed data
		  // changed.
		  mIsNewTblLoad = true;
		    Log2.d2(this, "LoadTblData() End");
		    return bResult;
	  }
	  /**
	   * Reads the leading run of ";" lines. The first one gives the title, and the first
	   * space-separated word of the title becomes mLineName, which getWidgetView uses to look up
	   * the line color. The title stays "NoTitle" when the file does not start with a ";" line.
	   */
	  private boolean LoadTitle(BufferedReader bufReader, StringBuilder inBuf){
		  boolean result = true;
		  boolean isNotitle = true;
		  String buf = inBuf.toString();
		  inBuf.setLength(0);
		  mTitleName = "NoTitle";
		  try {
			  // Skip leading empty lines
			  while(buf != null){
				  // Skipping ends at the first non-empty line or at end of file.
				  if(buf.length() != 0) break;
				  buf = bufReader.readLine();
				  if(buf != null) 
					  buf = buf.replaceAll("^[\\t ]*","");
			  }
			  
			  while(buf != null) {
				  if(buf.length() == 0){
					  buf = bufReader.readLine();
					  if(buf != null) 
						  buf = buf.replaceAll("^[\\t ]*","");
					  continue;
				  }

				  // The first line that is not a comment ends the title block and is handed to the
				  // next section.
				  if(buf.startsWith(";") == false){
					  break;
				  }
				  if(isNotitle){
					  mTitleName = buf.substring(1).trim();	// text after ";"
					  isNotitle = false;
					  String[] sWork = mTitleName.split(" ");
					  if(sWork.length > 0)
						  mLineName = sWork[0];
					  else
						  mLineName = "";
				  }
				  buf = bufReader.readLine();
				  if(buf != null) 
					  buf = buf.replaceAll("^[\\t ]*","");
			  }
		  }
		  catch (IOException e){
			  result = false;
		  }
		  inBuf.setLength(0);
		  inBuf.insert(0,buf);
		  return result;
	  }
	  /**
	   * Reads train-type lines until a "$" or "[" line, skipping blank and ";" lines. Each line is
	   * split on ";" or ":" in the layout SaveTblData writes, mark:name;short; lines with fewer
	   * than three fields are ignored, and a repeated mark replaces the earlier entry.
	   */
	  private boolean LoadTypeTrain(BufferedReader bufReader, StringBuilder inBuf){
		  boolean result = true;
		  String buf = inBuf.toString();
		  inBuf.setLength(0);
		  mTypeTrain.clear();
		  
		  try {
			  while(buf != null) {
				  if(buf.length() == 0){
					  buf = bufReader.readLine();
					  if(buf != null) 
						  buf = buf.replaceAll("^[\\t ]*","");
					  continue;
				  }
				  
				  if(buf.startsWith(";")){
					  buf = bufReader.readLine();
					  if(buf != null) 
						  buf = buf.replaceAll("^[\\t ]*","");
					  continue;
				  }
				  if(buf.startsWith("$")){
					  break;
				  }
				  if(buf.startsWith("[")){
					  break;
				  }

				  // Store the train type
				  String[] strTmp = buf.split("[;:]");
				  if(strTmp.length >= 3){
					  // mNoRemFree comes from loadPrefVals, so that must run before the table is
					  // parsed for the two fixed words to be stripped from the name.
					  if(mNoRemFree){
						  strTmp[1] = strTmp[1].replace("\u6709\u6599", "");
						  strTmp[1] = strTmp[1].replace("\u7121\u6599", "");
					  }
					  TypeTrain data = new TypeTrain(
							  strTmp[0].charAt(0), strTmp[1], strTmp[2]);
					  mTypeTrain.put(data.mMark, data);
				  }
				  buf = bufReader.readLine();
				  if(buf != null) 
					  buf = buf.replaceAll("^[\\t ]*","");
			  }
		  }
		  catch (IOException e){
			  result = false;
		  }
		  inBuf.setLength(0);
		  inBuf.insert(0,buf);
		  return result;
	  }
	  
	  /**
	   * Reads transfer-station lines of the form "$name: tokens" until the first "[" line; other
	   * lines, and "$" lines without ":", are skipped.
	   */
	  private boolean LoadTrans(BufferedReader bufReader, StringBuilder inBuf){
		  boolean result = true;
	    
		  String buf = inBuf.toString();
		  inBuf.setLength(0);
		  transDatas.clear();
		  try {
			  while(buf != null) {
				  if(buf.length() == 0){
					  buf = bufReader.readLine();
					  if(buf != null) 
						  buf = buf.replaceAll("^[\\t ]*","");
					  continue;
				  }
				  
				  if(buf.startsWith(";")){
					  buf = bufReader.readLine();
					  if(buf != null) 
						  buf = buf.replaceAll("^[\\t ]*","");
					  continue;
				  }
				  
				  if(buf.startsWith("[")){
					  break;
				  }

				  // Transfer station line: $name: details
				  if(buf.startsWith("$")){
					  int nName = buf.indexOf(":", 1);
					  if(nName != -1){
						  String stationName = buf.substring(1, nName);
						  TransData transData = new TransData(stationName, "", (short)0);
						  // Tokens are space-separated: ">file" names a linked file, "+N" adds N
						  // to the transfer time, a letter followed by digits is a detail under
						  // that letter, and bare digits are a detail under "-". Example:
						  // "$Central: >c.tbl +2 a5 7" gives file c.tbl, add time 2 and details
						  // (5, a) and (7, -).
						  String[] strTmp = buf.substring(nName+1).split(" ");
						  for(String str: strTmp){
							  if(str.length() != 0){
								  TransDetail detail = null;
								  switch(str.charAt(0)){
								  case '>':	// linked file
									  transData.setFile(str.substring(1));
									  break;
								  case '+':	// additional time
									  if(isNumber(str.substring(1)))
										  transData.mAddTime = Short.valueOf(str.substring(1));
									  break;
								  default:
									  char ch = str.charAt(0);
									  if(('a'<=ch && ch <= 'z') || ('A'<=ch && ch <= 'Z')){
										  // A letter with no number, or a bare token that is not a
										  // number, becomes a detail with value 0.
										  if(isNumber(str.substring(1))){
											  detail = 
												  new TransDetail(Short.valueOf(str.substring(1)),
														  str.substring(0, 1));
										  }
										  else{
											  detail = new TransDetail((short)0, str.substring(0, 1));
										  }
									  }
									  else{
										  if(isNumber(str)){
											  detail = new TransDetail(Short.valueOf(str), "-");
										  }
										  else{
											  detail = new TransDetail((short)0, "-");
										  }
									  }
									  break;
								  }
								  if(detail != null) transData.setDetail(detail);
							  }
						  }
						  transDatas.add(transData);
					  }
				  }

				  buf = bufReader.readLine();
				  if(buf != null) 
					  buf = buf.replaceAll("^[\\t ]*","");
			  }
		  }
		  catch (IOException e){
			  result = false;
		  }
		  inBuf.setLength(0);
		  inBuf.insert(0,buf);
		  return result;

	  }
  
  /**
   * Reads time groups while the buffered line starts with "[" or "#", one group per LoadTimes_sub
   * call, then appends a fallback group. Returns true when at least one group was read.
   */
  private boolean LoadTimes(BufferedReader bufReader, StringBuilder inBuf){
	  boolean bResult = false;
	  clearTblTimeGroup();
	  TimeGroup timeGrp = null;
	  
	  while(inBuf.charAt(0) == '[' || inBuf.charAt(0) == '#'){
		  // A group whose read failed is cleared and reused rather than added.
		  if(timeGrp == null)
			  timeGrp = new TimeGroup();
		  else
			  timeGrp.clear("", "");
		  if(LoadTimes_sub(bufReader, inBuf, timeGrp)){
			  addTblTimeGroup(timeGrp);
			  timeGrp = new TimeGroup();
		  }
	  }
	  // Default group used for any day without a group
	  TimeGroup defGrp = new TimeGroup("No Data ", "No Data ");
	  // timeGrp is non-null only when the loop ran at least once.
	  if(timeGrp != null) {
		  // The station is the last added group's; timeGrp is the fresh group made after it.
		  if(mAryTimeGroup.size() > 0) defGrp.mNameStation = mAryTimeGroup.get(mAryTimeGroup.size() - 1).mNameStation;
		  bResult = true;
	  }
	  defGrp.setTimeData(new TimeData((short)0,(short)0,""));
	  // weekBit -1 sets all eight bits, and because this group is added last, it only fills slots
	  // no real group claimed.
	  defGrp.weekBit = -1;
	  addTblTimeGroup(defGrp);
	  
	  return bResult;
  }
  
  /**
   * All eight slots must be cleared first, since addTblTimeGroup only fills empty slots.
   */
  void clearTblTimeGroup(){
	  for(int ii = 0; ii < mTblTimeGroup.length; ii++)
		  mTblTimeGroup[ii] = null;
	  mAryTimeGroup.clear();
  }
  /**
   * The first group to claim a day keeps it. For example, weekBit 0b0111110 (MON to FRI) fills
   * slots 1 to 5.
   */
  void addTblTimeGroup(TimeGroup tGrp){
	  mAryTimeGroup.add(tGrp);
	  for(int ii = 0; ii < 8; ii++){
		  if(mTblTimeGroup[ii] == null){
			  if((tGrp.weekBit & (1 << ii)) != 0){
				  mTblTimeGroup[ii] = tGrp;
			  }
		  }
	  }
  }
  
  /**
   * Reads one group: a "[..]" tag line, a "#" name line and "H: minutes" lines, until a second tag
   * line or end of file. All of a group's day tags must be on one line, because a later "[" line
   * ends the group and stays buffered for the next call.
   */
  private boolean LoadTimes_sub(BufferedReader bufReader, StringBuilder inBuf, TimeGroup timeGrp){
	  boolean result = true;
	  
	  String buf = inBuf.toString();
	  inBuf.setLength(0);
	  try {
		  while(buf != null) {
			  if(buf.length() == 0){
				  buf = bufReader.readLine();
				  if(buf != null) 
					  buf = buf.replaceAll("^[\\t ]*","");
				  continue;
			  }
			  
			  if(buf.startsWith(";")){
				  buf = bufReader.readLine();
				  if(buf != null) 
					  buf = buf.replaceAll("^[\\t ]*","");
				  continue;
			  }
			  
			  if(buf.startsWith("[")){
				  if(timeGrp.weekBit != 0){
					  break;
				  }

				  // "[MON][TUE]" becomes "MON", "", "TUE" after dropping the first "["; unknown
				  // tags are ignored.
				  String[] wek = buf.substring(1).split("[\\[\\]]");
				  for(String str: wek){
					  if(str.equals("SUN"))
						  timeGrp.weekBit |= 1;
					  else if(str.equals("MON"))
						  timeGrp.weekBit |= (1<<1);
					  else if(str.equals("TUE"))
						  timeGrp.weekBit |= (1<<2);
					  else if(str.equals("WED"))
						  timeGrp.weekBit |= (1<<3);
					  else if(str.equals("THU"))
						  timeGrp.weekBit |= (1<<4);
					  else if(str.equals("FRI"))
						  timeGrp.weekBit |= (1<<5);
					  else if(str.equals("SAT"))
						  timeGrp.weekBit |= (1<<6);
					  else if(str.equals("HOL"))
						  timeGrp.weekBit |= 0xffffff80;
				  }
			  }
			  else if(buf.startsWith("#")){
				  // "# Station Dir" splits into "", "Station", "Dir", so the empty first piece is
				  // skipped to reach the names.
				  String[] name = buf.substring(1).split(" ");
				  int i = 0;
				  if(name.length >= 1 && name[0].length() == 0)	i=1;
				  if(name.length > i) timeGrp.mNameStation = name[i];
				  if(name.length > i+1) timeGrp.mNameDirection = name[i+1];
			  }
			  else{
				  int index = buf.indexOf(":");
				  // Read a line of times
				  if(index >= 0){
					  // Lines whose part before ":" is not a number are ignored.
					  short hour = 0;
					  String tmp = buf.substring(0,index);
					  if(isNumber(tmp)){
						  hour = Short.valueOf(tmp);
						  // Early-morning hours belong to the previous operating day: with change
						  // hour 3, "1: 5" is stored as hour 25.
						  if(hour <= mHourOfDaychg) hour += 24;
						  // indexHour records the index of the first row of each hour, used by
						  // toString in hour mode.
						  timeGrp.indexHour[hour] = timeGrp.getTimeDataNum();
						  String[] mins = buf.substring(index+1).split(" ");
						  for(String min: mins){
							  int jj;
							  // Leading non-digits of a token form its mark: "a12" gives mark "a"
							  // and minute 12, and a plain "30" has no mark. Tokens with no
							  // digits, or empty tokens from double spaces, produce no row.
							  for(jj = 0; jj < min.length(); jj++){
								  if('0' <= min.charAt(jj) && min.charAt(jj) <= '9') break;
							  }

							  String mk;
							  if(jj == 0) 
								  mk = "";
							  else if(jj > min.length())
								  mk = min;
							  else
								  mk = min.substring(0, jj);
							  
							  if(jj == 0) 
								  ;
							  else if(jj > min.length())
								  min = "";
							  else
								  min = min.substring(jj);
							  if(isNumber(min)){
								  TimeData tmdata = new TimeData(hour, Short.valueOf(min).shortValue(), mk);
								  timeGrp.setTimeData(tmdata);
							  }
						  }
					  }
				  }
			  }
			  
			  buf = bufReader.readLine();
			  if(buf != null) 
				  buf = buf.replaceAll("^[\\t ]*","");
		  }
	  }
	  catch (IOException e){
		  result = false;
	  }
	  inBuf.setLength(0);
	  inBuf.insert(0,buf);
	  return result;
  }
  
  private static boolean isNumber(String s){
	  boolean b = false;
	  try{
		  Integer.parseInt(s);
		  b = true;
	  }
	  catch(NumberFormatException e){}
	  return b;
  }
  
  /**
   * Returns an empty string when the mark has no train type.
   */
  public String getTypeTrain(char mk, boolean bShortRem){
	  TypeTrain data = mTypeTrain.get(mk);
	  return data != null ? 
			  (bShortRem ? data.getShortName() : data.getName() ): 
				  "";
  }

  /**
   * Fills the first two known train types of row nRow into key1/col1 and key2/col2, ignoring
   * unknown marks. A color is copied only when mColorData has one (not -1). Returns true once the
   * first type is found; mColorData must be set.
   */
  public boolean GetStringAndColor(int nRow, StrAndColor strAndCol){
	  boolean bResult = false;
	  TimeGroup timeGrp = getTimeGrp();
	  if(timeGrp == null) return bResult;
	  if(timeGrp.getTimeDataNum() <= nRow)	return bResult;

	  TimeData data = timeGrp.getTimeData(nRow);
	  if(data != null){
		  boolean bFirst = true;
		  for(int ii = 0; ii < data.mark.length(); ii++){
			  String sTmp = getTypeTrain(data.mark.charAt(ii), false);
			  if(sTmp.length() > 0){
				  if(bFirst){
					  strAndCol.sKey1 = sTmp;
				  }
				  else{
					  strAndCol.sKey2 = sTmp;
				  }
				  int colorTmp = mColorData.getColor(sTmp);
				  if(colorTmp != -1){
					  if(bFirst){
						  strAndCol.nCol1 = colorTmp;
					  }
					  else{
						  strAndCol.nCol2 = colorTmp;
					  }
				  }
				  if(bFirst == false) break;
				  bFirst = false;
				  bResult = true;
			  }
		  }
	  }
	  return bResult;
  }

  public void setTitleName(String sTitle){
	  mTitleName = sTitle;
  }

  public void setUpdateDate(String sDate){
	  mUpdateDate = sDate;
  }

  /**
   * Builds one time group from minute values and bracketed remark strings, mapping each remark to
   * a one-character mark. Train types are copied in only on the first call, while mTypeTrain is
   * still empty.
   */
  public void setTblData(byte byWeek, String sStation, String sDirection, String sWeek,
		  ArrayList<Integer> lstTimeMin, ArrayList<String> lstTimeRem,
		  HashMap<String, TypeTrain> tblRems, char mDefMark){
	  TimeGroup tGroup = new TimeGroup();
	  tGroup.weekBit = byWeek;
	  tGroup.mNameStation = sStation;
	  tGroup.mNameDirection = sDirection + "(" +sWeek + ")";
	  // Copy the train types
	  if(mTypeTrain.size() == 0){
		  if(mTblRems == null) mTblRems = new HashMap<String, TypeTrain>();
		  Set<Map.Entry<String, TypeTrain>> set = tblRems.entrySet();
		  Iterator<Map.Entry<String, TypeTrain>> it = set.iterator();
		  while(it.hasNext()){
			  Map.Entry<String, TypeTrain> entry = it.next();
			  TypeTrain ttrain = entry.getValue();
			  mTypeTrain.put(ttrain.mMark, ttrain);
			  mTblRems.put(ttrain.getShortName(), ttrain);
			  if(mLastMark < ttrain.mMark)
				  mLastMark = ttrain.mMark;
		  }
	  }
	  StringBuffer sbTmp = new StringBuffer(128);
	  for(int ii = 0; ii < lstTimeMin.size(); ii++){
		  sbTmp.setLength(0);
		  // "[Rapid][Last]" splits into "", "Rapid", "", "Last", and the empty pieces are skipped.
		  // A string with no brackets splits into one piece, so the default mark is added and that
		  // single piece is still looked up.
		  String[] rem = lstTimeRem.get(ii).split("[\\[\\]]");
		  if(rem.length == 1)
			  sbTmp.append(mDefMark);
		  for(int jj = 0; jj < rem.length; jj++){
			  if(rem[jj].length() == 0) continue;
			  TypeTrain ttrain = mTblRems.get(rem[jj]);
			  if(ttrain != null){
				  sbTmp.append(ttrain.mMark);
			  }
			  else{
				  ttrain = tblRems.get(rem[jj]);
				  if(ttrain != null){
					  // New marks continue after mLastMark; after 'Z' numbering restarts at 'a',
					  // and once 'z' is reached no more marks are given and that remark is
					  // dropped. The new mark is written into the TypeTrain object taken from
					  // tblRems.
					  if(mLastMark == 'Z') mLastMark = '`';
					  if(mLastMark < 'z'){
						  ++mLastMark;
						  ttrain.mMark = mLastMark;
						  mTypeTrain.put(ttrain.mMark, ttrain);
						  mTblRems.put(ttrain.getShortName(), ttrain);
						  sbTmp.append(ttrain.mMark);
					  }
				  }
			  }
		  }
		  tGroup.setTimeData(lstTimeMin.get(ii).shortValue(), sbTmp.toString());
	  }
	  // Add the time group
	  addTblTimeGroup(tGroup);
  }
  
  /**
   * Writes the loaded data in the layout LoadTblData reads. Returns false on an IOException, and
   * the file may then be partly written.
   */
  public boolean SaveTblData(String sFile){
	  boolean bResult = false;
	  StringBuffer sbTmp = new StringBuffer(256);
	  try {
		  FileOutputStream fos = new FileOutputStream(sFile);
		  // The header lines all start with ";", so on reload LoadTitle takes the first as the
		  // title and skips the rest.
		  BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, DataSetting.mEncode));
		  // Title
		  bw.write("; " + mTitleName + "\n");
		  bw.write("; \u3053\u306e\u30c7\u30fc\u30bf\u306f\u3010\u3048\u304d\u304b\u3089\u6642\u523b\u8868\u3011\u306e\u6642\u523b\u8868\u60c5\u5831\u3088\u308ajNTrain\u306b\u3066\u4f5c\u6210\u3055\u308c\u3066\u3044\u307e\u3059\n");
		  bw.write("; \u8ee2\u8f09\u30fb\u518d\u914d\u5e03\u306f\u884c\u308f\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002\n");
		  bw.write("; \u66f4\u65b0\u65e5:" + mUpdateDate+"\n\n");
		  // Train Types (marks a-z, then A-Z)
		  for(char jj = 0; jj < 52; jj++){
			  char cMark;
			  if(jj < 26) cMark = (char)(jj + 'a');
			  else cMark = (char)(jj + 'A' - 26);
			  // Types are written in mark order a to z, then A to Z; types under any other mark
			  // are not written.
			  TypeTrain ttrain = mTypeTrain.get(cMark);
			  if(ttrain == null) continue;
			  bw.write(ttrain.mMark + ":" + ttrain.getName() +
					  ";" +ttrain.getShortName()+"\n");
		  }
		  bw.write("\n");
		  // Write the time groups
		  for(int ii = 0; ii < mAryTimeGroup.size(); ii++){
			  // Groups are written in the order they were added, so the first-claim rule of
			  // addTblTimeGroup resolves the same way on reload.
			  TimeGroup tGroup = mAryTimeGroup.get(ii);
			  // The fallback group that LoadTimes adds is not saved; a group with all eight day tags is.
			  if(tGroup.weekBit == (byte)0xff && tGroup.mNameDirection.equals("No Data ")) continue;
			  
			  // The day tags go on one line, because LoadTimes_sub ends a group at a second "["
			  // line.
			  sbTmp.setLength(0);
			  if((tGroup.weekBit & (1<<1)) != 0) sbTmp.append("[MON]");
			  if((tGroup.weekBit & (1<<2)) != 0) sbTmp.append("[TUE]");
			  if((tGroup.weekBit & (1<<3)) != 0) sbTmp.append("[WED]");
			  if((tGroup.weekBit & (1<<4)) != 0) sbTmp.append("[THU]");
			  if((tGroup.weekBit & (1<<5)) != 0) sbTmp.append("[FRI]");
			  if((tGroup.weekBit & (1<<6)) != 0) sbTmp.append("[SAT]");
			  if((tGroup.weekBit & (1<<0)) != 0) sbTmp.append("[SUN]");
			  if((tGroup.weekBit & (1<<7)) != 0) sbTmp.append("[HOL]");
			  sbTmp.append("\n");
			  bw.write(sbTmp.toString());
			  bw.write("# " +tGroup.mNameStation + " " + tGroup.mNameDirection + "\n");
			  // One line per hour: rows 6:12 (mark a) and 6:30 give "6: a12 30". Hours are written
			  // as stored (25 for 01:xx), and LoadTimes_sub keeps values above the change hour
			  // unchanged on reload.
			  int nHour = -1;
			  sbTmp.setLength(0);
			  for(int jj = 0; jj < tGroup.mListTimes.size(); jj++){
				  TimeData timeDat = tGroup.mListTimes.get(jj);
				  int nCurHour = timeDat.time / 60;
				  if(nHour != nCurHour){
					  if(sbTmp.length() != 0){
						  sbTmp.append("\n");
						  bw.write(sbTmp.toString());
					  }
					  nHour = nCurHour;
					  sbTmp.setLength(0);
					  sbTmp.append(nHour);
					  sbTmp.append(":");
				  }
				  sbTmp.append(" ");
				  sbTmp.append(timeDat.mark);
				  sbTmp.append(timeDat.time%60);
			  }
			  if(sbTmp.length() != 0){
				  sbTmp.append("\n");
				  bw.write(sbTmp.toString());
			  }
			  bw.write("\n");
		  }
		  
		  bw.close();
		  bResult = true;
	  } catch (IOException e) {}
	  return bResult;
  }
	
  // widget settings
 	public byte getThema() {return mThema;}
	/**
	 * Widget and display options; they are all filled by loadPrefVals.
	 */
	public byte getLineStatus() {return mLineStatus;}
	public byte getStartTime() {return mStartTime;}
	public byte getCountDownFmt() {return mCountDownFmt;}
	public byte getShortRem() {return mShortRem;}
	public byte getTimeLines() {return mTimeLines;}
	public boolean getNoRemFree() {return mNoRemFree;}
	public byte getCountDownStart() {return mCountDownStart;}
	public void setWidgetLines(byte n) {mWidgetLines = n;}
	
	byte        mThema;
	byte        mLineStatus;
	byte        mStartTime;
	byte        mCountDownFmt;
	byte        mShortRem;
	byte        mTimeLines;
	byte        mCountDownStart;
	boolean     mNoRemFree;
	byte        mWidgetLines;
	byte        mWidgetIcon = 1;
	int         mWidgetTxtColor;
	boolean     mIsSetFontDetail;
	byte        mFSizeStation;
	byte        mFSizeTimes;
	byte        mShadow;
	int         mWidgetLayoutID;
	int         mAlpha = 50;
	int         mWidgetBGColor;
	boolean     mUseGradation;
	int         mGradationColor;
	byte        mGradationDir;
	byte        mDisp3D;
	byte        mDisp3DTimes;
	/**
	 * List preferences are stored as strings and parsed with Byte.valueOf, so a non-numeric value
	 * throws NumberFormatException. This must run before rows are formatted or rendered, and
	 * before a table is parsed when mNoRemFree matters.
	 */
	public void loadPrefVals(Context context, SharedPreferences pref){
		
	 	mThema = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_THEMA),  "0"));
	  mLineStatus = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_LINE_STATUS),    "0"));
	  mStartTime = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_TRAIN_TIME), "1"));
	  mCountDownFmt = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_COUNTDOWN_FORMAT), "0"));
	  mShortRem = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_SHORT_REM), "0"));
	  mTimeLines = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_TIMES_LINES), "0"));
	  mCountDownStart = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_COUNTDOWN_START), "3"));
	  mNoRemFree = pref.getBoolean(context.getString(R.string.PREF_KEY_NO_REM_FREE), false);
	  mWidgetLines = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_WIDGET_LINES),"3"));
	  mWidgetIcon = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_WIDGET_ICON),"1"));
	  mWidgetTxtColor = pref.getInt(context.getString(R.string.PREF_KEY_WIDGET_TXT_COLOR), 0xffffff);
	  mIsSetFontDetail = pref.getBoolean(context.getString(R.string.PREF_KEY_IS_SET_FONT_DETAIL), false);
	  mFSizeStation = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_FSIZE_STATION),"16"));
	  mFSizeTimes = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_FSIZE_TIMES),"12"));
	  mShadow = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_FONT_SHADOW),"0"));
	  mWidgetLayoutID = R.layout.widget;
	  // The shadow layouts are used only when detailed font settings are enabled.
	  if(mIsSetFontDetail){
		  switch(mShadow){
		  case 1:	// dark shadow
		    mWidgetLayoutID = R.layout.widget_with_shadow;
		    break;
		  case 2:	// light shadow
		    mWidgetLayoutID = R.layout.widget_with_shadow_w;
		    break;
		  default:
			  break;
		  }
		}
	  // Background Setting
	  mAlpha = Integer.valueOf( pref.getString(context.getString(R.string.PREF_KEY_WIDGET_ALPHA), "50"));
	  // The preference is a transparency percent turned into the top alpha byte: 50 gives 127 and
	  // then 0x7F000000, and 0 gives 255 and then 0xFF000000. The color preferences hold only RGB,
	  // so adding this value gives the full ARGB color, for example 0x201060 becomes 0x7F201060.
	  mAlpha = (100 - mAlpha) * 255 / 100;
	  mAlpha = mAlpha << 24;
	  mWidgetBGColor = pref.getInt(context.getString(R.string.PREF_KEY_WIDGET_BG_COLOR), 0x201060);
	  mUseGradation = pref.getBoolean(context.getString(R.string.PREF_KEY_USE_GRADATION), false);
	  mGradationColor = pref.getInt(context.getString(R.string.PREF_KEY_WIDGET_GR_COLOR), 0x6030ff);
	  mGradationDir = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_GRADATION_DIRECTION),"2"));
	  mDisp3D = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_DISP_3D),"0"));
	  mDisp3DTimes = Byte.valueOf( pref.getString(context.getString(R.string.PREF_KEY_DISP_3D_TIMES),"0"));
	}
	  

	/**
	 * Formats row nPosition of the current group into four builders: a prefix, the departure time,
	 * a countdown and the remarks. nSub[0] gets the seconds until departure (negative once past),
	 * and nColor[0] gets the color of the last mark that has one. Returns false when the row does
	 * not exist; a group must be loaded.
	 */
	public boolean toString(int nPosition, StringBuilder sFirst, StringBuilder sTime,
			StringBuilder sCountdown, StringBuilder sRem, Long[] nSub,
			Integer[] nColor){
		boolean bResult = true;
		TimeGroup tGrp = getTimeGrp();
		TimeData timeData = tGrp.getTimeData(nPosition);

		if(timeData == null) return false;
		
		byte dspMode = this.getDispMode();
		Calendar now = this.getNowDate();
		
		// In HHMM mode the countdown is measured from the chosen display time instead of the
		// clock.
		if(dspMode == DSP_MODE_HHMM){
			now = this.getDspDate();
		}

		int nCurLine = getCurrentLine();
		sFirst.setLength(0);
		switch(dspMode){
		case DSP_MODE_AUTO:
		case DSP_MODE_FREE:
			// Labels go on the current row and the two after it, per mLineStatus 1 to 4; any other
			// value leaves the prefix empty.
			switch(mLineStatus){
			case 1:
				if(getCurrentLine() == nPosition) sFirst.append("\u5148\u3000\u767a ");
				else if(nCurLine == nPosition -1)	sFirst.append("\u6b21\u3000\u767a ");
				else if(nCurLine == nPosition -2)	sFirst.append("\u6b21\u3005\u767a ");
				else sFirst.append("\u3000\u3000\u3000 ");
				break;
			case 2:
				if(getCurrentLine() == nPosition) sFirst.append("\u5148\u767a ");
				else if(nCurLine == nPosition -1)	sFirst.append("\u6b21\u767a ");
				else if(nCurLine == nPosition -2)	sFirst.append("\u6b21\u3005 ");
				else sFirst.append("\u3000\u3000 ");
				break;
			case 3:
				if(getCurrentLine() == nPosition) sFirst.append("\u3053\u3093\u3069 ");
				else if(nCurLine == nPosition -1)	sFirst.append("\u3064\u3000\u304e ");
				else if(nCurLine == nPosition -2)	sFirst.append("\u305d\u306e\u6b21 ");
				else sFirst.append("\u3000\u3000\u3000 ");
				break;
			case 4:	// English labels
				if(getCurrentLine() == nPosition) sFirst.append("1st ");
				else if(nCurLine == nPosition -1)	sFirst.append("2nd ");
				else if(nCurLine == nPosition -2)	sFirst.append("3rd ");
				else sFirst.append("    ");
				break;
			}
			break;
		case DSP_MODE_HOUR:
			// In hour mode the label goes on the row that starts an hour, found through indexHour.
			// Hours past 24 print as stored, for example 25.
			for(int ii = 0; ii < getTimeGrp().indexHour.length; ii++){
				if(getTimeGrp().indexHour[ii] == -1) continue;
				if(getTimeGrp().indexHour[ii] == nPosition ){
					sFirst.append(Dec2String2(ii));
					sFirst.append("\u6642\u53f0");
					break;
				}
			}
			if(sFirst.length() == 0){
				sFirst.append("  \u3000\u3000");
			}
			break;
		case DSP_MODE_HHMM:
			if(nCurLine == nPosition){
				sFirst.append(Dec2String2(mDspDate.get(Calendar.HOUR_OF_DAY)));
				sFirst.append(":");
				sFirst.append(Dec2String2(mDspDate.get(Calendar.MINUTE)));
				sFirst.append(">");
			}
			else{
				sFirst.append("      ");
			}
			break;
		}
		
		// Departure time
		sTime.setLength(0);
		// The departure time is shown only when mStartTime is 1.
		if(mStartTime == 1){
			sTime.append(Dec2String2(timeData.time/60));
			sTime.append(":");
			sTime.append(Dec2String2(timeData.time%60));
			sTime.append(" ");
		}
		// Time left until departure
		sCountdown.setLength(0);
		long sub = CalcTime(timeData.time, 0);
		
		long nNowTime = CalcTime((short)(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)),
				now.get(Calendar.SECOND));
		// A departure that sorts before now is measured against the previous day's clock, so it
		// counts down instead of going negative. With change hour 3, at 02:50 now is 26:50 = 96600
		// and a 04:10 departure is 15000; now becomes 10200, so sub = 4800 (80 minutes).
		if(sub < nNowTime && nNowTime > mHourOfDaychg * 60 * 60) {
			nNowTime -= 24*60*60;
		}
		sub = sub - nNowTime;

		// Absolute value of the difference, used for past departures and for the hours fallback.
		long nSub2 = sub * (sub<0 ? -1: 1);
		
		// Formats 1 and 2 differ only in labels. Format 2 with a 3-minute start gives sub 150 as
		// "02.30s", sub 45 (not a widget) as "00.45s", sub 1800 as "00:30 " and sub -90 as
		// "01.30s". Format 3 gives whole minutes padded to three characters, and 0 gives no
		// countdown.
		switch(mCountDownFmt){
		case 1:
		case 2:
			long nSec = mCountDownStart * 60;
			long nHour = 60*60;
			if(sub < 0){
				if(nSub2 < nSec){
					sCountdown.append(mCountDownFmt == 1 ? "\u3000\u3000" : "0");
					sCountdown.append(Dec2String((int)(nSub2/60), 1));
					sCountdown.append(mCountDownFmt == 1 ? "\u5206" : ".");
					sCountdown.append(Dec2String2((int)(nSub2%60)));
					sCountdown.append(mCountDownFmt == 1 ? "\u79d2 " : "s");
				}
				else if(nSub2 < nHour){
					sCountdown.append(mCountDownFmt == 1 ? "\u3000\u3000\u3000 " : "00:");
					sCountdown.append(Dec2String2((int)(nSub2/60)));
					sCountdown.append(mCountDownFmt == 1 ? "\u5206 " : " ");
				}
			}
			else{
				if(sub < 60 && mIsWidget == false){
					sCountdown.append(mCountDownFmt == 1 ? "\u3042\u3068\u3000 " : "00.");
					sCountdown.append(Dec2String2((int)(sub)));
					sCountdown.append(mCountDownFmt == 1 ? "\u79d2 " : "s");
				}
				else if(sub < nSec){
					sCountdown.append(mCountDownFmt == 1 ? "\u3042\u3068" : "0");
					sCountdown.append(Dec2String((int)(sub/60), 1));
					sCountdown.append(mCountDownFmt == 1 ? "\u5206" : ".");
					sCountdown.append(Dec2String2((int)(sub%60)));
					sCountdown.append(mCountDownFmt == 1 ? "\u79d2 " : "s");
				}
				else if(sub < nHour){
					sCountdown.append(mCountDownFmt == 1 ? "\u3042\u3068\u3000 " : "00:");
					sCountdown.append(Dec2String2((int)(sub/60)));
					sCountdown.append(mCountDownFmt == 1 ? "\u5206 " : " ");
				}
			}
			// The fallback covers an hour or more either way, and past departures older than the
			// start window but under an hour: format 2 shows 5400 s as "01:30 ".
			if(sCountdown.length() == 0){
				sCountdown.append(mCountDownFmt == 1 ? " " : "");
				sCountdown.append(Dec2String2((int)(nSub2/60/60)));
				sCountdown.append(mCountDownFmt == 1 ? "\u6642\u9593" : ":");
				sCountdown.append(Dec2String2((int)(nSub2/60%60)));
				sCountdown.append(mCountDownFmt == 1 ? "\u5206 " : " ");
			}
			break;
		case 3:
			if(sub < 0){
				sCountdown.append("\u3000\u3000");
			}
			else{
				sCountdown.append("\u3042\u3068");
			}
			sCountdown.append(Dec2StringS((int)(nSub2/60), 3));
			sCountdown.append("\u5206 ");
			break;
		}
		
		sRem.setLength(0);
		// mShortRem 1 shows full type names, 2 short names, and 0 none; the color is always looked
		// up by the full name.
		int nShortRem = mShortRem;
		if(nShortRem > 0){
			for(int ii = 0; ii < timeData.mark.length(); ii++){
				String strType = getTypeTrain(timeData.mark.charAt(ii), false);
				int colorTmp = mColorData.getColor(strType);
				if(colorTmp != -1){
					nColor[0] = colorTmp;
				}
				if(nShortRem == 2){
					strType = getTypeTrain(timeData.mark.charAt(ii), true);
				}
				sRem.append(strType);
				sRem.append(" ");
			}
		}
		nSub[0] = Long.valueOf(sub);
		
		return bResult;
	}

	/**
	 * Zero-pads and keeps the last nDigit characters: (7, 3) gives "007" and (12, 1) gives "2".
	 */
	public static final String Dec2String(int nVal, int nDigit){
		String sTmp = "00000" + nVal;
		return sTmp.substring(sTmp.length() - nDigit);
	}
	
	/**
	 * Always two digits: 5 gives "05" and 125 gives "25".
	 */
	public static final String Dec2String2(int nVal){
		String s;
		if(nVal < 10){
			s = "0" + nVal;
		}
		else if(nVal < 100){
			s = String.valueOf(nVal);
		}
		else{
			String sTmp = String.valueOf(nVal);
			s = sTmp.substring(sTmp.length() - 2);
		}
		
		return s;
	}

	/**
	 * Space-pads to nDigit characters: (7, 3) gives "  7"; longer numbers keep their last digits.
	 */
	public static final String Dec2StringS(int nVal, int nDigit){
		String sTmp = "     " + nVal;
		return sTmp.substring(sTmp.length() - nDigit);
	}

	/**
	 * Converts minutes of day plus seconds into seconds on the operating-day scale, where hours up
	 * to and including the day-change hour count as the next day, as LoadTimes_sub stores them.
	 * With mHourOfDaychg 3, 03:30 (210) gives (3+24)*3600 + 30*60 = 99000, the same value a stored
	 * 27:30 (1650) gives directly, and 04:00 (240) gives 14400.
	 */
	long CalcTime(short sHHmm, int nSecond){
		long lRet;
		if(sHHmm / 60 <= mHourOfDaychg){
			lRet = (sHHmm / 60 + 24) * 60 * 60;
			lRet += (sHHmm % 60) * 60;
			lRet += nSecond;
		}
		else{
			lRet = sHHmm * 60 + nSecond;
		}
		return lRet;
	}
	
	Bitmap mBmpLineColor = null;
	int nLineColorBackup = 0xFFFFFFFF;
	/**
	 * Reuses a single 1x1 bitmap and repaints its pixel only when the requested color differs from
	 * the last one.
	 */
	public Bitmap getBmpLineColor(int nColor){
		if(mBmpLineColor == null) {
			mBmpLineColor = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			nLineColorBackup = 0xFFFFFFFF;
		}
		
		if(nLineColorBackup != nColor){
			mBmpLineColor.setPixel(0, 0, nColor);
			nLineColorBackup = nColor;
		}
		
		return mBmpLineColor;
	}
	/**
	 * Dropping the bitmap makes the next getBmpLineColor call create a fresh one.
	 */
	public void clearBmpLineColor(){mBmpLineColor = null;}

	
	Bitmap mBmpBackGround = null;
	int mBackupColorBG = 0xFFFFFFFF;
	int mBackupColorGR = 0xFFFFFFFF;
	boolean mBackupUseGradation = false;
	byte mBackupDisp3D = -1;
	short mBackupGradationDir = -1;
	byte mBackupThema = -1;
	int mBackupAlpha = -1;
	/**
	 * Returns a cached 72x35 widget background, rebuilt only when a setting it depends on has
	 * changed since the last build; the backup fields hold those settings.
	 */
	public Bitmap getBmpBackGround(){
		int nAlpha = mAlpha;

		// A change of any value the drawing below uses triggers a rebuild.
		if(mBmpBackGround == null || this.mBackupColorBG != mWidgetBGColor ||
				this.mBackupColorGR != mGradationColor ||
				this.mBackupUseGradation != mUseGradation ||
				this.mBackupDisp3D != mDisp3D ||
				this.mBackupGradationDir != mGradationDir ||
				this.mBackupAlpha != mAlpha ||
				this.mBackupThema != mThema){
			int nColor = mWidgetBGColor + nAlpha;
			Log2.d2(this, "+-- BGColor:%x", nColor);
			mBmpBackGround = Bitmap.createBitmap(72, 35, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(mBmpBackGround);

			if(mUseGradation == false){
				Log2.d2(this, "getBmpBackGround \u518d\u69cb\u62101");
				Paint paintBG = new Paint();
				paintBG.setStyle(Paint.Style.FILL);
				paintBG.setColor(nColor);
				// mDisp3D other than 0 gives rounded corners of radius 2.
				if(mDisp3D == 0){
					canvas.drawRect(new RectF(0, 0, 72, 35), paintBG);
				}
				else{
					canvas.drawRoundRect(new RectF(0, 0, 72, 35), 2, 2, paintBG);
				}
				Log2.d2(this, "getBmpBackGround \u518d\u69cb\u62101end");
			}
			else{
				Log2.d2(this, "getBmpBackGround \u518d\u69cb\u62102");
				// Shape mask; the gradient is drawn into it with SRC_IN below
				if(mDisp3D == 0){
					canvas.drawRect(new RectF(0, 0, 72, 35), new Paint(Paint.ANTI_ALIAS_FLAG));
				}
				else{
					// The mask is drawn with the default opaque paint, so SRC_IN later keeps the
					// gradient only inside the shape, including the rounded corners.
					canvas.drawRoundRect(new RectF(0, 0, 72, 35), 2, 2, new Paint(Paint.ANTI_ALIAS_FLAG));
				}
				
				Bitmap grad = Bitmap.createBitmap(72, 35, Bitmap.Config.ARGB_8888);
				Canvas canvas2 = new Canvas(grad);
				int nColor2 = mGradationColor + nAlpha;
				GradientDrawable.Orientation orientation;
				// Values 1 to 7 pick a direction; any other value gives top to bottom, and the
				// default preference of 2 gives top-left to bottom-right.
				switch(this.mGradationDir){
				case 1:
					orientation = GradientDrawable.Orientation.LEFT_RIGHT;
					break;
				case 2:
					orientation = GradientDrawable.Orientation.TL_BR;
					break;
				case 3:
					orientation = GradientDrawable.Orientation.TR_BL;
					break;
				case 4:
					orientation = GradientDrawable.Orientation.BOTTOM_TOP;
					break;
				case 5:
					orientation = GradientDrawable.Orientation.RIGHT_LEFT;
					break;
				case 6:
					orientation = GradientDrawable.Orientation.BL_TR;
					break;
				case 7:
					orientation = GradientDrawable.Orientation.BR_TL;
					break;
				default:
					orientation = GradientDrawable.Orientation.TOP_BOTTOM;
					break;
				}
				GradientDrawable gradTmp = new GradientDrawable(orientation
			      , new int[] {nColor2, nColor});
				gradTmp.setBounds(new Rect(0, 0, 72, 35) );
				gradTmp.draw(canvas2);

		        Paint paint = new Paint();
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        canvas.drawBitmap(grad, new Rect(0, 0, 72, 35), 
		        		new Rect(0, 0, 72, 35), paint);
				Log2.d2(this, "getBmpBackGround \u518d\u69cb\u62102end");
			}
			
			// Recording the inputs after drawing lets later calls reuse this bitmap until
			// something changes.
			mBackupColorBG = this.mWidgetBGColor;
			mBackupColorGR = this.mGradationColor;
			mBackupUseGradation = this.mUseGradation;
			mBackupDisp3D = this.mDisp3D;
			mBackupGradationDir = this.mGradationDir;
			mBackupAlpha = this.mAlpha;
			mBackupThema = this.mThema;
		}
		return mBmpBackGround;
	}
	
	public void clearBmpBackGround(){mBmpBackGround = null;}
	
	/**
	 * The twelve row views; at most twelve rows can be shown whatever mWidgetLines says.
	 */
	final int[] mLstLineID = 
		  {R.id.textTrain1, R.id.textTrain2, R.id.textTrain3, R.id.textTrain4,
			  R.id.textTrain5, R.id.textTrain6, R.id.textTrain7, R.id.textTrain8,
			  R.id.textTrain9, R.id.textTrain10, R.id.textTrain11, R.id.textTrain12};
	
	/**
	 * Builds the widget view for rows starting at nPosition. With no group it shows placeholder
	 * rows; otherwise it sets the icon, background, frames, line color bar, names and rows.
	 * mColorData4Line and mColorData must be set and loadPrefVals must have run.
	 */
	public RemoteViews getWidgetView(Context context, int nPosition){
		RemoteViews remoteViews = 
				new RemoteViews(context.getPackageName(), mWidgetLayoutID);
		TimeGroup tGrp = this.getTimeGrp();
		final short nLines = mWidgetLines;
		
		if(tGrp == null){
			remoteViews.setTextViewText(R.id.textStation, "No Data");
			remoteViews.setTextViewText(R.id.textDirection, " ----- ");
			for(short ii = 0; ii < 12; ii++){
				if(ii < nLines){
					remoteViews.setViewVisibility(mLstLineID[ii], View.VISIBLE);
					remoteViews.setTextViewText(mLstLineID[ii], "-------------------------------");
				}
				else{
					remoteViews.setViewVisibility(mLstLineID[ii], View.GONE);
				}
			}
			return remoteViews;
		}
		
		// Text color preferences hold only RGB, so the alpha is forced to opaque: the default
		// 0xffffff becomes 0xFFFFFFFF.
		int nTxtColor = mWidgetTxtColor + 0xFF000000;
		boolean bIsSetFontDetail = mIsSetFontDetail;
		byte nFSizeStation = mFSizeStation;
		byte nFSizeTimes = mFSizeTimes;
		
		// Values other than 0 to 2 leave the icon as the layout defines it.
		switch(mWidgetIcon){
		case 0:		// none
			remoteViews.setViewVisibility(R.id.imageIcon, View.GONE);
			break;
		case 1:		// black
			remoteViews.setImageViewResource(R.id.imageIcon, R.drawable.wgt_icon_b);
			remoteViews.setViewVisibility(R.id.imageIcon, View.VISIBLE);
			break;
		case 2:		// white
			remoteViews.setImageViewResource(R.id.imageIcon, R.drawable.wgt_icon_w);
			remoteViews.setViewVisibility(R.id.imageIcon, View.VISIBLE);
			break;
		}
		
		int nFlameID = 0;
		Bitmap bmpBG = getBmpBackGround();
		remoteViews.setImageViewBitmap(R.id.imageBG, bmpBG);

		// Frame around the whole widget
		switch(mDisp3D){
		// Frame values other than 1 and 2 hide the frame.
		case 1:
			nFlameID = R.drawable.widget_bg;
			break;
		case 2:
			nFlameID = R.drawable.widget_bg2;
			break;
		}
		if(nFlameID == 0){
			remoteViews.setViewVisibility(R.id.ImageFlame, View.INVISIBLE);
		}
		else{
			remoteViews.setViewVisibility(R.id.ImageFlame, View.VISIBLE);
			remoteViews.setImageViewResource(R.id.ImageFlame, nFlameID);
		}

		// Frame around the times
		nFlameID = 0;
		switch(mDisp3DTimes){
		case 1:
			nFlameID = R.drawable.widget_bg;
			break;
		case 2:
			nFlameID = R.drawable.widget_bg2;
			break;
		}
		if(nFlameID == 0){
			remoteViews.setViewVisibility(R.id.imageFlameTimes, View.INVISIBLE);				
		}
		else{
			remoteViews.setViewVisibility(R.id.imageFlameTimes, View.VISIBLE);				
			remoteViews.setImageViewResource(R.id.imageFlameTimes, nFlameID);
		}

		
		// Line color
		int nLineColor = mColorData4Line.getColor(mLineName);
		// The line color keeps its RGB with a fixed 0xA0 alpha: 0x3366CC becomes 0xA03366CC.
		Bitmap bitmap = getBmpLineColor(nLineColor & 0xFFFFFF | 0xA0000000);
		
		remoteViews.setImageViewBitmap(R.id.imageColor, bitmap);
		remoteViews.setTextColor(R.id.textStation, nTxtColor);
		remoteViews.setTextColor(R.id.textDirection, nTxtColor);

		remoteViews.setTextViewText(R.id.textStation, tGrp.mNameStation);
		remoteViews.setTextViewText(R.id.textDirection, tGrp.mNameDirection);
		if(bIsSetFontDetail){
			remoteViews.setFloat(R.id.textStation,  "setTextSize", nFSizeStation);
			// The direction text is 80% of the station size: 16 gives 12.8.
			remoteViews.setFloat(R.id.textDirection,  "setTextSize", nFSizeStation * 0.8f);
		}

		StringBuilder sFirst = new StringBuilder();
		StringBuilder sTime = new StringBuilder();
		StringBuilder sCountdown = new StringBuilder();
		StringBuilder sRems = new StringBuilder();
		Long[] nSub = new Long[1];
		Integer[] nColor = new Integer[1];
		for(short ii = 0; ii < 12; ii++){
			int nID = mLstLineID[ii];
			if(ii < nLines){
				// The color is reset to the text color for each row, so a row whose marks have no
				// color does not inherit the previous row's color.
				nSub[0] = 0L;
				nColor[0] = nTxtColor;
				
				String tmp = "";
				// Rows past the end of the group stay visible but get empty text.
				if(toString(nPosition + ii, sFirst, sTime, sCountdown, sRems, nSub, nColor)){
					tmp = sFirst.toString() + sTime + sCountdown + sRems;
				}
				remoteViews.setTextColor(nID, nColor[0]);
				remoteViews.setTextViewText(nID, tmp);
				
				remoteViews.setViewVisibility(nID, View.VISIBLE);
				if(bIsSetFontDetail){
					remoteViews.setFloat(nID,  "setTextSize", nFSizeTimes);
				}
			}
			else{
				remoteViews.setViewVisibility(nID, View.GONE);
			}
		}

		return remoteViews;
	}

}

/*
 * Keeps a station/direction timetable as TimeData entries in insertion order. It also holds a
 * weekday bit field and a 32-slot per-hour index, which clear resets to -1. Entries are appended
 * with setTimeData and read back by position.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import java.util.ArrayList;

// 時刻表データグループ
public class TimeGroup {
	public byte				weekBit = 0;			// 曜日bit
	public String			mNameStation = "";		// 時刻表の駅名
	public String			mNameDirection = "";	// 時刻表の方向
	ArrayList<TimeData>		mListTimes = new ArrayList<TimeData>();
	public short[]			indexHour = new short[32];

	TimeGroup() {
		clear("", "");
	}
	TimeGroup(String stName, String dirName) {
		clear(stName, dirName);
	}
	public ArrayList<TimeData> getListTimes(){
		return mListTimes;
	}
	public void clear(String stName, String dirName) {
		weekBit = 0;
		mNameStation = stName;
		mNameDirection = dirName;
		mListTimes.clear();
		for(int ii = 0; ii < indexHour.length; ii++)	indexHour[ii] = -1;
	}
	/**
	 * Returns null past the end; a negative index makes get throw IndexOutOfBoundsException, which
	 * is caught here and also yields null.
	 */
	public TimeData getTimeData(int index) {
		TimeData ret = null;
		try {
			if (mListTimes != null && mListTimes.size() > index)
				ret = mListTimes.get(index);
		} catch (IndexOutOfBoundsException error) {
			ret = null;
		}
		return ret;
	}
	public void setTimeData(TimeData data) {
		mListTimes.add(data);
	}
	public void setTimeData(short nMin, String sMark) {
		mListTimes.add(new TimeData(nMin, sMark));
	}
	public short getTimeDataNum() {
		return (short) mListTimes.size();
	}
}

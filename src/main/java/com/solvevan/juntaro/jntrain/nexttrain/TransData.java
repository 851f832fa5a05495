/*
 * Describes a transfer to another station's file, with an added time and per-mark TransDetail
 * entries keyed by mark; mIsCfg records a case-insensitive ".CFG" suffix.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import java.util.HashMap;

// 乗換データ
public class TransData {
	public String	mStationName;
	public String	mFile;
	public short	mAddTime;
	public boolean	mIsCfg;
	public StringBuilder	mText = new StringBuilder();
	public int		mMinutes = 0;
	HashMap <String, TransDetail>	mTransDetail = new HashMap<String, TransDetail>();

	TransData(String stName, String fn, short addTm){
		mStationName = stName;
		mAddTime = addTm;
		mText.setLength(0);
		// This overrides the field initializer of 0; setFile needs a non-null name because it
		// calls toUpperCase.
		mMinutes = -1;
		setFile(fn);
		mTransDetail.clear();
	}
	public void setFile(String fn){
		mFile = fn;
		mIsCfg = fn.toUpperCase().endsWith(".CFG");
	}
	void setDetail(TransDetail detail){
		// A detail whose mark is already present replaces the earlier one.
		mTransDetail.put(detail.mark, detail);
	}
	public TransDetail getDetail(String mark){
		return mTransDetail.get(mark);
	}
}

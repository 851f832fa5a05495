/*
 * Resolves a timetable or config file name against a base directory or the data root. It
 * classifies the name by extension into a type code and splits the resolved path into a base
 * directory and a bare file name. loadTitleData then reads the file's first ';' line to fill the
 * display titles. makeFileName builds a full path into a caller's buffer using the same
 * leading-backslash rule.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import com.solvevan.juntaro.jntrain.DataSetting;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TblFileInfo {
	/**
	 * Type codes held in mType: clear sets TYPE_NONE, setFileName sets CFG, TBL or DIR, and this
	 * class assigns none of the others.
	 */
	public static final byte	TYPE_NONE = 1;
	public static final byte	TYPE_CFG = 2;
	public static final byte	TYPE_REM = 3;
	public static final byte	TYPE_DIR = 4;
	public static final byte	TYPE_TBL = 5;
	public static final byte	TYPE_TBL_AM = 6;
	public static final byte	TYPE_TBL_PM = 7;
	public static final byte	TYPE_TBL_DEF = 8;

	public int		mIndex;
	public boolean	mIsDir;
	public StringBuilder	mFile = new StringBuilder();
	public StringBuilder	mFullPath = new StringBuilder();
	public StringBuilder	mTitle = new StringBuilder();
	/**
	 * These three titles are filled only by loadTitleData; clear and copy leave them untouched.
	 */
	public String			mTitle4List = null;
	public String			mTitleLine = null;
	public String			mTitleStation = null;
	public StringBuilder	mBasePath = new StringBuilder();
	public byte				mType;

	public TblFileInfo(){
		clear();
	}
	/**
	 * If sFile is null, setFileName returns before calling clear, so mIndex and mType keep the
	 * Java default of 0 instead of -1 and TYPE_NONE.
	 */
	public TblFileInfo(boolean isDir, String sFile, String sBase){
		setFileName(isDir, sFile, sBase);
	}
	public void clear(){
		mIndex = -1;
		mIsDir = false;
		mFile.setLength(0);
		mFullPath.setLength(0);
		mTitle.setLength(0);
		mBasePath.setLength(0);
		mType = TYPE_NONE;
	}
	public void copy(TblFileInfo info){
		clear();
		if (info != null){
			mIndex = info.mIndex;
			mIsDir = info.mIsDir;
			mFile.append(info.mFile);
			mFullPath.append(info.mFullPath);
			mTitle.append(info.mTitle);
			mBasePath.append(info.mBasePath);
			mType = info.mType;
		}
	}
	/**
	 * A leading backslash replaces itself with the data root; otherwise the name joins sBase with
	 * exactly one slash. Example: "a.tbl" with base "/d/data" gives "/d/data/a.tbl", mFile "a.tbl"
	 * and mBasePath "/d/data/". Returns false for a null name, or when the resolved path has no
	 * '/'; in that case mFullPath and mType are still set.
	 */
	public boolean setFileName(String sFile, String sBase){
		boolean res = false;
		if (sFile == null){
			res = false;
		} else {
			String sFileTmp = sFile;
			if (sFile.startsWith("\\")){
				String sStartPath = DataSetting.InitDataPath(null);
				sFileTmp = sStartPath + sFile.substring(1);
			} else if (sBase != null){
				if (sBase.endsWith("/")){
					sFileTmp = sBase + sFile;
				} else {
					sFileTmp = sBase + "/" + sFile;
				}
			}
			clear();
			mFullPath.append(sFileTmp);
			// The type comes from sFile's suffix, case-insensitively, so ".Tbl" counts as TBL; any
			// other name, including one with no extension, becomes DIR.
			String sTmp = sFile.toUpperCase();
			if (sTmp.endsWith(".CFG")) {
				mType = TYPE_CFG;
			} else if (sTmp.endsWith(".TBL")) {
				mType = TYPE_TBL;
			} else {
				mType = TYPE_DIR;
			}
			// The split happens at the last '/', and the base path keeps that trailing slash.
			int sepPos = sFileTmp.lastIndexOf('/');
			if (sepPos != -1){
				mFile.append(sFileTmp.substring(sepPos + 1));
				mBasePath.append(sFileTmp.substring(0, sepPos + 1));
				res = true;
			} else {
				res = false;
			}
		}
		return res;
	}
	public boolean setFileName(boolean isDir, String sFile, String sBase){
		boolean res = false;
		if (setFileName(sFile, sBase) == true){
			// isDir can force DIR only after the path resolved successfully.
			if (isDir == true){
				mIsDir = isDir;
				mType = TYPE_DIR;
			}
			res = true;
		} else {
			res = false;
		}
		return res;
	}
	/**
	 * Titles are reset to "" first, so they stay empty when the file cannot be opened or has no
	 * ';' line. Example: "\t; L1 StA Up" gives list title "L1 StA Up", line "L1" and station "StA
	 * Up".
	 */
	public void loadTitleData(){
		FileInputStream fis = null;
		try {
			mTitleLine = "";
			mTitleStation = "";
			mTitle4List = "";

			// ファイル読込
    	    fis = new FileInputStream(mFullPath.toString());
    	    if (fis != null) {
    	    	BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis, DataSetting.mEncode));
    	    	while(true){
    	    		String tmp = bufReader.readLine();
    	    		if (tmp != null){
    	    			// 前にタブがないか調べる
    	    			tmp = tmp.replaceAll("^[\\t ]*", "");
    	    			if (tmp.startsWith(";")){
    	    				mTitle4List = tmp.substring(1).trim();
    	    				String[] sWork = mTitle4List.split(" ");
    	    				if (sWork.length > 0)	mTitleLine = sWork[0];
    	    				if (sWork.length >= 3)	mTitleStation = sWork[1] + " " + sWork[2];
    	    				break;
    	    			}
    	    		}
    	    		if (tmp == null)
    	    			break;
	    		}
    	    }
		} catch (IOException exc) {
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException exc) {}
		}
	}

	/**
	 * Clears and returns the same builder. A relative name is appended to sPath with no separator
	 * added, and a null or empty sPath falls back to the data root.
	 */
	public static StringBuilder makeFileName(StringBuilder sFullPathName, String sFile, String sPath){
		sFullPathName.setLength(0);
		if (sFile.startsWith("\\")){
			sFullPathName.append(DataSetting.InitDataPath(null));
			sFullPathName.append(sFile.substring(1));
		} else {
			if (sPath != null && sPath.length() != 0){
				sFullPathName.append(sPath);
			} else {
				sFullPathName.append(DataSetting.InitDataPath(null));
			}
			sFullPathName.append(sFile);
		}
		return sFullPathName;
	}
}

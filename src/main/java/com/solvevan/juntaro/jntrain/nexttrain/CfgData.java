/*
 * Reads a list file that names timetable files, one per line, into mListFile as TblFileInfo
 * entries, writes the list back, and picks which entry to show by default at a given time. LoadCfg
 * parses an optional type prefix, a file name and an optional title from each line. saveCfg writes
 * the prefix, path and title in the layout LoadCfg splits on. getFileInfodefault picks an entry
 * using mHourOfDaychg as the start of the morning. mFleName, set by LoadCfg, is saveCfg's target,
 * so LoadCfg has to run first. addFile, modFile and findFile edit and search the same list.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import com.solvevan.juntaro.jntrain.DataSetting;
import com.solvevan.juntaro.jntrain.Log2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * CSV一覧を保持
 */
public class CfgData {
    /**
     * Path of the last file read to the end; LoadCfg skips rereading when the same path is
     * requested without bReload. It is set only after the loop finishes, so a read that throws
     * leaves it unchanged.
     */
    StringBuilder mLoadedCfg = new StringBuilder(256);

    boolean mSetSpinner = false;
    /**
     * Hour at which the morning period begins; getFileInfodefault treats this hour up to 11:59 as
     * AM.
     */
    short mHourOfDaychg = 3;
    String mFleName = null;

    public boolean isSetSpinner() {
        return mSetSpinner;
    }

    public void setSetSpinner(boolean mSetSpinner) {
        this.mSetSpinner = mSetSpinner;
    }

    public short getHourOfDaychg() {return mHourOfDaychg;}

    public void setHourOfDaychg(short hourOfDaychg) {
        this.mHourOfDaychg = hourOfDaychg;
    }

    public ArrayList<TblFileInfo> mListFile = new ArrayList<>();

    /**
     * コンストラクタ
     */
    public CfgData() {
    }

    /**
     * When this file is already loaded and bReload is false, nothing is read and true is returned.
     * Otherwise the result is whether mListFile holds any entries after the attempt, whatever the
     * IOException branch set.
     */
    public boolean LoadCfg(String sFile, boolean bReload){
        Log2.d2(this, "LoadCfg() Start sFile: %s", sFile);

        // Recorded before reading, so saveCfg targets this path even when reading fails.
        mFleName = sFile;
        boolean bResult = true;

        if(bReload == false && mLoadedCfg.toString().equals(sFile)){
            Log2.d2(this, "LoadCfg() ロード済み");
        }else {
            // 変数・定数宣言
            mSetSpinner = false;
            String buf;

            int sepPos;
            int nPos;
            int nPos2;

            try {
                TblFileInfo infoWork = new TblFileInfo();
                StringBuilder work = new StringBuilder();

                FileInputStream fis = new FileInputStream(sFile);
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis, DataSetting.mEncode));

                // The list is cleared only after the file has opened.
                mListFile.clear();

                // ----- 相対パスなら絶対パスに変更
                sepPos = sFile.lastIndexOf('/');
                String sBasePath;
                if (sepPos != -1) {
                    sBasePath = sFile.substring(0, sepPos + 1);
                } else {
                    sBasePath = DataSetting.mBasePath;
                }

                StringBuffer sbTitle = new StringBuffer(64);
                StringBuffer sbFile = new StringBuffer(64);


                // 一覧の読込
                while ((buf = bufReader.readLine()) != null) {
                    if (buf != null)
                        buf = buf.replaceAll("^[\\t ]*", ""); // 先頭のタブとスペースを削る

                    // Blank lines and ';' comment lines are skipped. A line starting "[HOL]", in
                    // any case, ends the list, and nothing after it is read.
                    if (buf.length() == 0 || buf.startsWith(";"))
                        continue;

                    if(buf.startsWith("[") && buf.toUpperCase().startsWith("[HOL]"))
                        break; // 休日設定開始

                    // infoWork is cleared, filled, added and then replaced by a new object, so
                    // each list entry is a distinct instance.
                    infoWork.clear();

                    work.setLength(0);
                    work.insert(0, buf);

                    // Prefixes are checked in this order: "/" for title only, "A>" for AM and "P>"
                    // for PM (both in any case), then ">" for default. Any other line is normal.
                    // The matched prefix is removed from work.
                    byte nType = TblFileInfo.TYPE_TBL; // 通常
                    sbTitle.setLength(0);
                    sbFile.setLength(0);

                    // ----- 先頭が / で始まる行はタイトルのみ
                    if (buf.startsWith("/")) {
                        nType = TblFileInfo.TYPE_CFG; // タイトルのみ
                        work.delete(0, 1);
                        sbTitle.append("＞ ");
                    } else if(buf.toUpperCase().startsWith("A>") == true) {
                        nType = TblFileInfo.TYPE_TBL_AM; // 午前
                        work.delete(0, 2);
                    } else if(buf.toUpperCase().startsWith("P>") == true) {
                        nType = TblFileInfo.TYPE_TBL_PM; // 午後
                        work.delete(0, 2);
                    } else if(buf.startsWith(">") == true) {
                        nType = TblFileInfo.TYPE_TBL_DEF; // デフォルト
                        work.delete(0, 1);
                    }

                    // ----- 行末のコメントを分離しておく
                    nPos = Math.min(indexOf2(work.indexOf("\t")), Math.min(indexOf2(work.indexOf(":")), indexOf2(work.indexOf(";"))));

                        // The file name ends at the first tab, ':' or ';' present. For example,
                        // "a.csv\t\t;Home" gives the name "a.csv" and the title "Home". With no
                        // separator, the whole rest of the line is both name and title.
                        if(nPos == Integer.MAX_VALUE){
                            sbFile.append(work);
                            // A bare "*" line gets TYPE_REM and the title "◆*".
                            if(work.toString().equals("*")) {
                                sbTitle.append("◆" + work);// *は固定値なので特別設定
                                nType = TblFileInfo.TYPE_REM; // 特別
                            }else
                                sbTitle.append(work);
                        }else {
                            sbFile.append(work.substring(0, nPos).trim());
                            // The title is the text after the first ';' or ':' behind the file
                            // name, so it may hold both. A tab-only separator leaves the title empty.
                            nPos2 = Math.min(indexOf2(work.indexOf(";", nPos)), indexOf2(work.indexOf(":", nPos)));
                            if (nPos2 != Integer.MAX_VALUE)
                                sbTitle.append(work.substring(nPos2 + 1).trim());

                            // A "*" name followed by a separator gets TYPE_REM but keeps its title
                            // as written, without the "◆" mark.
                            if (sbFile.toString().equals("*")) {
                                nType = TblFileInfo.TYPE_REM; // 特別
                            }
                        }

                    // ----- リストに追加
                    infoWork.setFileName(sbFile.toString(), sBasePath);
                    // mIndex is the entry's position in the list when it was loaded.
                    infoWork.mIndex = mListFile.size();
                    infoWork.mType = nType;
                    infoWork.mTitle.append(sbTitle.toString());

                    mListFile.add(infoWork);
                    infoWork = new TblFileInfo();
                }
                bufReader.close();

                mLoadedCfg.setLength(0);
                mLoadedCfg.append(sFile);

            } catch (IOException e) {
                bResult = false;
            }

            Log2.d2(this, "LoadCfg() End");
            bResult = (mListFile.size()==0)?false:true;
        }

        return bResult;
    }

    /**
     * Turns "not found" (-1) into Integer.MAX_VALUE so Math.min picks the earliest separator that
     * is present.
     */
    private int indexOf2(int nVal){
        return (nVal==-1)?Integer.MAX_VALUE:nVal;
    }

    /**
     * Writes one line per entry and returns true only when every line is written. It returns false
     * at once if LoadCfg has never set a file name.
     */
    public boolean saveCfg(){
        boolean bResult = false;
        Log2.d2(this, "saveCfg()");

        if (mFleName == null){
            //ファイル名が未設定 → 何もしない
            return bResult;
        }


        BufferedWriter bw = null;
        try {
            // Fileオブジェクトの生成
            FileOutputStream fos = new FileOutputStream(mFleName);
            bw = new BufferedWriter(new OutputStreamWriter(fos, DataSetting.mEncode));

            String sBasePath = DataSetting.InitDataPath(null);

            for (TblFileInfo info : mListFile) {
                String sFlg = "";
                String sFile = info.mFullPath.toString();
                Log2.d2(this, "+-- %s(Base:%s)", sFile, sBasePath);
                // Paths starting with the string from DataSetting.InitDataPath(null) are written
                // as '\' plus the remainder.
                if (sFile.startsWith(sBasePath)) {
                    sFile = "\\" + sFile.substring(sBasePath.length());
                }
                String sRem = info.mTitle.toString();

                sFlg = "";
                // These prefixes are the ones LoadCfg recognises. TYPE_TBL, TYPE_REM and unknown types
                // get none.
                switch(info.mType){
                    case TblFileInfo.TYPE_CFG: // タイトルのみ
                    {
                        sFlg = "/";
                        // LoadCfg puts the mark in front again.
                        if (sRem.startsWith("＞ ")) sRem = sRem.substring(2);
                    }
                    break;
                    case TblFileInfo.TYPE_TBL: // 通常
                    case TblFileInfo.TYPE_REM: // 特別
                    {
                        sFlg = "";
                    }
                    break;
                    case TblFileInfo.TYPE_TBL_AM: // 午前
                    {
                        sFlg = "A>";
                    }
                    break;
                    case TblFileInfo.TYPE_TBL_PM: // 午後
                    {
                        sFlg = "P>";
                    }
                    break;
                    case TblFileInfo.TYPE_TBL_DEF: // デフォルト
                    {
                        sFlg = ">";
                    }
                    break;
                }

                Log2.d2(this, "+-- [%s][%s][%s]", sFlg, sFile, sRem);
                // For example, an AM entry with path "/d/a.csv" and title "Home", under base
                // "/d/", becomes "A>\a.csv\t\t\t\t;Home". The tabs and ';' put the title after a
                // separator LoadCfg splits on.
                bw.write(String.format("%s%s\t\t\t\t;%s\n", sFlg, sFile, sRem));
            }

            // 閉じる
            bw.close();

            bResult = true;

        } catch (IOException e) {
            // A failed write still releases the file.
            if (bw != null) try { bw.close(); } catch (IOException e2) {}
        }
        return bResult;
    }

    /**
     * 現在の日時から「デフォルトで表示するファイル」のデータを返す
     */
    public TblFileInfo getFileInfodefault(Calendar date){
        // A new TblFileInfo serves as the preferred file, so the time rules decide unless an
        // entry's full path equals that object's path.
        TblFileInfo infoDmy = new TblFileInfo();
        return getFileInfodefault(date, infoDmy);
    }

    /**
     * 日時を指定して「デフォルトで表示するファイル」のデータを返す
     * @param date  日付。nullならnullを返す
     * @param tblInfo 優先して選ぶファイル
     * @return 該当するファイル情報。なければnull
     */
    public TblFileInfo getFileInfodefault(Calendar date, TblFileInfo tblInfo){

        TblFileInfo infoResult = null;
        if(date == null)
            return infoResult;

        int nNowHour = date.get(Calendar.HOUR_OF_DAY);
        // For example, with mHourOfDaychg 3, 3:00 to 11:59 is AM, while 0:00 to 2:59 and 12:00
        // onward are PM.
        byte nNowFlg = (mHourOfDaychg<=nNowHour && nNowHour<12)
                ? TblFileInfo.TYPE_TBL_AM : TblFileInfo.TYPE_TBL_PM;

        // tblInfo is dereferenced here and in the loop, so it must not be null even though date
        // may be.
        Log2.d2(this, "getFileInfodefault() Hour:%d(%d), %s", nNowHour, nNowFlg, tblInfo.mFullPath);

        // 一覧の読込
        int nIdx = -1;
        int nDef = -1;

        // 指定されたファイルを検索
        for (int ii=0; ii < mListFile.size(); ii++) {
            TblFileInfo resultInfo = mListFile.get(ii);
            Log2.d2(this, "+-- %02d: %s : %d", ii, resultInfo.mFullPath, resultInfo.mType);

            if (resultInfo.mFullPath.toString().contentEquals(tblInfo.mFullPath)) {
                nIdx = ii;
                break;
            }else if(resultInfo.mType == TblFileInfo.TYPE_CFG
                    || resultInfo.mFile.toString().equals("*")){
                // *やタイトルのみは無条件にスキップ
            }else{
                switch(resultInfo.mType) {
                    case TblFileInfo.TYPE_TBL: {
                        // 通常：未設定の場合のみ
                        if (nIdx == -1)
                            nIdx = ii;
                    }
                    break;
                    case TblFileInfo.TYPE_TBL_AM: {
                        // 該当以前の時間
                        if (nNowFlg == TblFileInfo.TYPE_TBL_AM) {
                            nIdx = ii;
                            nNowFlg = 1; // 設定済み
                            Log2.d2(this, "+-- AM HIT");
                        }
                    }
                    break;
                    case TblFileInfo.TYPE_TBL_PM: {
                        // 該当以上の時間
                        if (nNowFlg == TblFileInfo.TYPE_TBL_PM) {
                            nIdx = ii;
                            nNowFlg = 1; // 設定済み
                            Log2.d2(this, "+-- PM HIT");
                        }
                    }
                    break;
                    case TblFileInfo.TYPE_TBL_DEF: {
                        // 記載なし
                        if (nNowFlg != 1) {
                            nIdx = ii;
                            Log2.d2(this, "+-- DEF HIT");
                        }
                    }
                    break;
                    default:{
                        // NONE
                    }
                    break;
                }


                if(nDef == -1)
                    nDef = ii; // 未設定の場合は一番最初のデータ(ただし、*の場合は除く)
            }

        }

        // With no rule match, the first entry that is not skipped is returned. null results only
        // when every entry is title-only or "*", or the list is empty.
        if(nIdx == -1)
            nIdx = nDef;

        Log2.d2(this, "getFileInfodefault() END Idx:%d", nIdx);
        infoResult = (nIdx==-1)?null:mListFile.get(nIdx);
        return infoResult;
    }

    public void addFile(TblFileInfo info) {
        mListFile.add(info);
    }

    /**
     * Rebuilds the entry's full path as nNewPath + "/" + its file name; for example, "/sd/t" and
     * "a.csv" give "/sd/t/a.csv". An index outside the list throws from get.
     */
    public void modFile(int nIdx, String nNewPath) {
        TblFileInfo info = mListFile.get(nIdx);
        if(info != null){
            info.mFullPath.setLength(0);
            info.mFullPath.append(nNewPath);
            info.mFullPath.append("/");
            info.mFullPath.append(info.mFile);
        }
    }

    public int findFile(TblFileInfo info){
        return findFile(info.mFullPath.toString());
    }
    /**
     * Compares full paths as exact strings and returns the first matching index, or -1.
     */
    public int findFile(String sFile){
        int nIdx = -1;
        for(int ii=0; ii < mListFile.size(); ii++){
            TblFileInfo work = mListFile.get(ii);
            if(work.mFullPath.toString().equals(sFile)){
                nIdx = ii;
                break;
            }
        }
        return nIdx;
    }
}

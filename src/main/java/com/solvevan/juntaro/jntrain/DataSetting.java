/*
 * Holds app-wide settings in static fields and fills the default SharedPreferences with starting
 * values. InitDataPath settles the data folder once per process, caches it in mBasePath, saves it
 * back to preferences and seeds a newly created folder with sample files. Each Init4* method
 * passes a table of {key resource, type code, default} rows to InitFunc, which writes back either
 * the stored value or the default. The widget variants chain down to the 3x1 table. Rows a size
 * method commits first survive that chain, because InitFunc rewrites stored values unchanged.
 * loadPrefVals copies several preferences into static fields, and the importPref overloads load
 * entries from preference XML.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class DataSetting
{
    /**
     * Type codes for the second column of an InitFunc row: SNUM stores the number as a string, STR
     * takes its default from a string resource, BOOL treats a nonzero default as true, and INT
     * stores a plain int.
     */
    static final int SNUM = 1;
    static final int STR = 2;
    static final int BOOL = 3;
    static final int INT = 4;

    /**
     * Cached data folder, which ends with '/' once set; it stays null until InitDataPath first
     * runs, and later calls return it without rereading preferences.
     */
    public static String mBasePath = null;
    /**
     * Starts true and is replaced by the first InitDataPath call that gets past the cache check.
     */
    public static boolean mUseSDcard = true;

    /**
     * Copies of preferences filled by loadPrefVals; until it runs they hold Java defaults (null,
     * 0, false).
     */
    public static String mEncode;
    public static short mHoldAction;
    public static short mFontSizeTimes;
    public static short mFontSizeTrans;
    public static short mFontSizeTblFile;
    public static byte mFormatFilSel;
    public static boolean mFileNameAddLine;

    /**
     * Returns the data folder path with a trailing '/'. It is computed only on the first call;
     * later calls return the cache even if the stored preference has changed since.
     */
    public static String InitDataPath(Context context)
    {
        if (DataSetting.mBasePath != null)
            return DataSetting.mBasePath;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        // データファイルのディレクトリ設定
        DataSetting.mBasePath = pref.getString(context.getString(R.string.PREF_KEY_DATA_PATH), "");
        // An empty stored path means none has been chosen yet. External storage is used when
        // mounted; otherwise the app's private files directory is used.
        if (DataSetting.mBasePath.length() == 0)
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                // sdカードを使う場合
                DataSetting.mBasePath = Environment.getExternalStorageDirectory() + "/jNTrain/";
            }
            else
            {
                // sdカードが使えない場合
                ApplicationInfo appInfo = context.getApplicationInfo();
                DataSetting.mBasePath
                        = appInfo.dataDir + "/files/";
            }
        }
        // mUseSDcard tells whether the folder, chosen now or stored, is on external storage: the
        // widget and the file screens skip while that is not mounted.
        DataSetting.mUseSDcard = DataSetting.mBasePath.startsWith(Environment.getExternalStorageDirectory().getPath());
        // Normalised so that file names can be appended directly, e.g. a stored "/x/data" becomes
        // "/x/data/" and is saved that way just below.
        if (!DataSetting.mBasePath.endsWith("/"))
        {
            DataSetting.mBasePath += "/";
        }
        // Read here because the sample files below are written in this encoding; SHIFT_JIS is used
        // when no encoding is stored.
        String sEncode = pref.getString(context.getString(R.string.PREF_KEY_ENCODE), "SHIFT_JIS");
        SharedPreferences.Editor edt = pref.edit();
        // Persisting the resolved path means later launches find a non-empty value and skip the
        // storage-state check above.
        edt.putString(context.getString(R.string.PREF_KEY_DATA_PATH), DataSetting.mBasePath);
        edt.commit();

        // 同名のディレクトリが存在しないことを確認
        File dir = new File(DataSetting.mBasePath);
        if (!dir.exists())
        {
            // 存在しない→初回起動とみなす。
            // ディレクトリを作成し、サンプルファイルをコピーする。
            dir.mkdir();
            // The three copies run in order; an IOException stops the remaining ones, is ignored,
            // and the path is still returned.
            try
            {
                ComUtil.copyRawTxtFile(R.raw.next, DataSetting.mBasePath + "next.cfg", sEncode);
                ComUtil.copyRawTxtFile(R.raw.smpl1, DataSetting.mBasePath + "smpl1.tbl", sEncode);
                ComUtil.copyRawTxtFile(R.raw.smpl2, DataSetting.mBasePath + "smpl2.tbl", sEncode);
            }
            catch (IOException e)
            {
                // エラーないと思う
            }
        }
        return DataSetting.mBasePath;
    }

    /**
     * 設定画面（メイン画面）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Main(Context context, SharedPreferences pref)
    {
        // Each row is {preference key resource, type code, default}; in the STR row the default is
        // itself a string resource ID, which InitFunc resolves with getString.
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_ENCODE, STR, R.string.PREF_ENCODE_SJIS}
                , {R.string.PREF_KEY_THEMA, SNUM, 0}
                , {R.string.PREF_KEY_LINE_STATUS, SNUM, 1}
                , {R.string.PREF_KEY_TRAIN_TIME, SNUM, 1}
                , {R.string.PREF_KEY_COUNTDOWN_FORMAT, SNUM, 1}
                , {R.string.PREF_KEY_COUNTDOWN_START, SNUM, 3}
                , {R.string.PREF_KEY_SHORT_REM, SNUM, 1}
                , {R.string.PREF_KEY_TIMES_LINES, SNUM, 0}
                , {R.string.PREF_KEY_FONTSIZE_TIMES, SNUM, 18}
                , {R.string.PREF_KEY_FONTSIZE_TRANS, SNUM, 16}
                , {R.string.PREF_KEY_BTN_HIDE, BOOL, 1}
                , {R.string.PREF_KEY_NO_REM_FREE, BOOL, 0}
                , {R.string.PREF_KEY_HOLD_ACTION, SNUM, 0}
                , {R.string.PREF_KEY_FONTSIZE_FILSEL, SNUM, 18}
                , {R.string.PREF_KEY_FORMAT_FILSEL, SNUM, 1}
                , {R.string.PREF_KEY_FILE_NAME_ADD_LINE, BOOL, 1}
        };

        InitFunc(context, pref, nKeyVals);
    }

    /**
     * 設定画面（ウィジェット 2x1）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Widget2x1(Context context, SharedPreferences pref)
    {
        // These rows are committed before the 3x1 table runs, so for a fresh 2x1 widget the width
        // stays 2, and line status and short rem stay 2, instead of the 3x1 defaults of 3, 1 and
        // 1.
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_WIDGET_WIDTH, INT, 2}
                , {R.string.PREF_KEY_LINE_STATUS, SNUM, 2}
                , {R.string.PREF_KEY_SHORT_REM, SNUM, 2}
        };

        InitFunc(context, pref, nKeyVals);

        Init4Widget3x1(context, pref);
    }

    /**
     * 設定画面（ウィジェット 3x1）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Widget3x1(Context context, SharedPreferences pref)
    {
        // Base table reached by every widget size method here, directly or through 2x1 or 4x1;
        // rows the calling size method already stored keep their values.
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_WIDGET_HEIGHT, INT, 1}
                , {R.string.PREF_KEY_WIDGET_WIDTH, INT, 3}
                , {R.string.PREF_KEY_LINE_STATUS, SNUM, 1}
                , {R.string.PREF_KEY_TRAIN_TIME, SNUM, 1}
                , {R.string.PREF_KEY_COUNTDOWN_FORMAT, SNUM, 3}
                , {R.string.PREF_KEY_COUNTDOWN_START, SNUM, 0}
                , {R.string.PREF_KEY_SHORT_REM, SNUM, 1}
                , {R.string.PREF_KEY_TIMES_LINES, SNUM, 0}
                , {R.string.PREF_KEY_NO_REM_FREE, BOOL, 1}
                , {R.string.PREF_KEY_WIDGET_LINES, SNUM, 3}
                , {R.string.PREF_KEY_WIDGET_ICON, SNUM, 1}
                , {R.string.PREF_KEY_WIDGET_TXT_COLOR, INT, 0x00ffffff}
                , {R.string.PREF_KEY_IS_SET_FONT_DETAIL, BOOL, 0}
                , {R.string.PREF_KEY_FSIZE_STATION, SNUM, 16}
                , {R.string.PREF_KEY_FSIZE_TIMES, SNUM, 12}
                , {R.string.PREF_KEY_FONT_SHADOW, SNUM, 0}
                , {R.string.PREF_KEY_WIDGET_ALPHA, SNUM, 50}
                , {R.string.PREF_KEY_WIDGET_BG_COLOR, INT, 0}
                , {R.string.PREF_KEY_USE_GRADATION, BOOL, 1}
                , {R.string.PREF_KEY_GRADATION_DIRECTION, SNUM, 5}
                , {R.string.PREF_KEY_WIDGET_GR_COLOR, INT, 0x00AAAAAA}
                , {R.string.PREF_KEY_DISP_3D, SNUM, 1}
                , {R.string.PREF_KEY_DISP_3D_TIMES, SNUM, 2}
        };

        InitFunc(context, pref, nKeyVals);
    }
    
    /**
     * 設定画面（ウィジェット 4x1）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Widget4x1(Context context, SharedPreferences pref)
    {
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_WIDGET_WIDTH, INT, 4}
        };

        // 4x1 sets only its width and takes everything else from the 3x1 table.
        InitFunc(context, pref, nKeyVals);

        Init4Widget3x1(context, pref);
    }

    /**
     * 設定画面（ウィジェット 2x2）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Widget2x2(Context context, SharedPreferences pref)
    {
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_WIDGET_HEIGHT, INT, 2}
                , {R.string.PREF_KEY_WIDGET_LINES, SNUM, 10}
        };

        InitFunc(context, pref, nKeyVals);

        Init4Widget2x1(context, pref);
    }

    /**
     * 設定画面（ウィジェット 3x2）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Widget3x2(Context context, SharedPreferences pref)
    {
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_WIDGET_HEIGHT, INT, 2}
                , {R.string.PREF_KEY_WIDGET_LINES, SNUM, 10}
        };

        // Same height and line count as 2x2, but it goes straight to 3x1, so the width becomes 3.
        InitFunc(context, pref, nKeyVals);

        Init4Widget3x1(context, pref);
    }
    
    /**
     * 設定画面（ウィジェット 4x2）の値を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     */
    public static void Init4Widget4x2(Context context, SharedPreferences pref)
    {
        int[][] nKeyVals = new int[][]
        {
                {R.string.PREF_KEY_WIDGET_HEIGHT, INT, 2}
                , {R.string.PREF_KEY_WIDGET_LINES, SNUM, 10}
        };

        InitFunc(context, pref, nKeyVals);

        Init4Widget4x1(context, pref);
    }
    
    /**
     * 設定のキー値から、設定情報を初期化する。
     * @param context コンテキスト
     * @param pref 設定管理オブジェクト
     * @param nKeyVals 初期化対象のデータ型の配列。{設定のキー,設定値データ型,デフォルト値}
     */
    static void InitFunc(Context context, SharedPreferences pref, int[][] nKeyVals)
    {
        // All rows go into one editor that is committed once after the loop, so an exception from
        // a resource lookup mid-loop leaves nothing written.
        SharedPreferences.Editor edt = pref.edit();

        String sKey;
        int ii;
        for (ii = 0; ii < nKeyVals.length; ii++)
        {
            sKey = context.getString(nKeyVals[ii][0]);
            // A type code outside the four constants matches no case, and that row is skipped.
            switch (nKeyVals[ii][1])
            {
            case SNUM:
                // Writing back the value just read makes every key present afterwards, e.g. an
                // unset FONTSIZE_TIMES in the main table ends up stored as the string "18".
                String sVal = pref.getString(sKey, String.valueOf(nKeyVals[ii][2]));
                edt.putString(sKey, sVal);
                break;
            case STR:
                String sVal1 = pref.getString(sKey, context.getString(nKeyVals[ii][2]));
                edt.putString(sKey, sVal1);
                break;
            case BOOL:
                // A default of 1 gives true and 0 gives false; a value already stored wins over
                // either.
                boolean bVal = pref.getBoolean(sKey, nKeyVals[ii][2] != 0);
                edt.putBoolean(sKey, bVal);
                break;
            case INT:
                int nVal = pref.getInt(sKey, nKeyVals[ii][2]);
                edt.putInt(sKey, nVal);
                break;
            }
        }
        edt.commit();
    }

    /**
     * 主要な設定値をメンバ変数へ保存する。
     * @param context コンテキスト
     */
    public static void loadPrefVals(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Numeric settings are parsed from strings because InitFunc stores SNUM keys as strings;
        // stored text that is not a number makes Short.valueOf or Byte.valueOf throw
        // NumberFormatException.
        DataSetting.mEncode
            = pref.getString(context.getString(R.string.PREF_KEY_ENCODE), "SHIFT_JIS");
        DataSetting.mHoldAction
            = Short.valueOf(pref.getString(context.getString(R.string.PREF_KEY_HOLD_ACTION), "0"));
        DataSetting.mFontSizeTimes
            = Short.valueOf(pref.getString(context.getString(R.string.PREF_KEY_FONTSIZE_TIMES), "18"));
        DataSetting.mFontSizeTrans 
            = Short.valueOf(pref.getString(context.getString(R.string.PREF_KEY_FONTSIZE_TRANS), "16"));
        DataSetting.mFontSizeTblFile
            = Short.valueOf(pref.getString(context.getString(R.string.PREF_KEY_FONTSIZE_FILSEL), "18"));
        DataSetting.mFormatFilSel
            = Byte.valueOf(pref.getString(context.getString(R.string.PREF_KEY_FORMAT_FILSEL), "0"));
        DataSetting.mFileNameAddLine
            = pref.getBoolean(context.getString(R.string.PREF_KEY_FILE_NAME_ADD_LINE), true);
    }

    /**
     * Opens the file and hands the stream to the stream overload, which closes it. If the file
     * cannot be opened, the failure is logged and false is returned.
     */
    public static boolean importPref(Context context, String sFile, SharedPreferences.Editor edit, int[] lstExclude)
    {
        boolean bResult = false;
        try
        {
            FileInputStream inputStream = new FileInputStream(sFile);
            bResult = importPref(context, inputStream, edit, lstExclude);
        }
        catch (Exception e)
        {
            Log2.d2(context, "Err", "PrefReader : getInt");
        }

        return bResult;
    }

    /**
     * Same as the file overload, but reads a raw resource identified by its ID.
     */
    public static boolean importPref(Context context, int nFileID, SharedPreferences.Editor edit, int[] lstExclude)
    {
        boolean bResult = false;
        try
        {
            InputStream inputStream = context.getResources().openRawResource(nFileID);
            bResult = importPref(context, inputStream, edit, lstExclude);
        }
        catch (Exception e)
        {
            Log2.d2(context, "Err", "PrefReader : getInt");
        }

        return bResult;
    }

    /**
     * Parses SharedPreferences-style XML. Each start tag with a name attribute becomes an int,
     * string or boolean entry in edit unless that name is excluded; other tag names are ignored.
     * Returns true only when the whole document is read, and the stream is closed in every case.
     */
    public static boolean importPref(Context context, InputStream inputStream, SharedPreferences.Editor edit, int[] lstExclude)
    {
        boolean bResult = false;
        
        String[] sKeys = null;
        
        // Exclusion keys are resolved from resource IDs once, before parsing; a null list means
        // every key is imported.
        if (lstExclude != null)
        {
            sKeys = new String[lstExclude.length];
            for (int ii = 0; ii < lstExclude.length; ii++)
            {
                sKeys[ii] = context.getString(lstExclude[ii]);
            }
        }
        
        try
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(inputStream, "UTF-8");
            for (int nType = xmlParser.getEventType();
                nType != XmlPullParser.END_DOCUMENT;
                nType = xmlParser.next())
            {
                if(nType == XmlPullParser.START_TAG)
                {
                    String sKey = xmlParser.getAttributeValue(null, "name");
                    // Tags with no name attribute, such as the document's root element, are passed
                    // over.
                    if (sKey == null)
                        continue;
                    boolean bIsImport = true;
                    if (sKeys != null)
                    {
                        for (String sExcKey: sKeys)
                        {
                            if (sKey.equals(sExcKey))
                            {
                                // 無視すべきキーなので、無視
                                bIsImport = false;
                                break;
                            }
                        }
                    }

                    if (bIsImport)
                    {
                        // 無視すべきでないキーの場合は、取り込み
                        if( xmlParser.getName().equals("int") )
                        {
                            // A missing or non-numeric value attribute throws here; the catch
                            // below then returns false without committing.
                            edit.putInt(sKey, Integer.parseInt(xmlParser.getAttributeValue(null, "value")));
                        }
                        else if (xmlParser.getName().equals("string"))
                        {
                            // nextText reads the element's body, so string values come from text
                            // content, while int and boolean values come from the value attribute.
                            edit.putString(sKey, xmlParser.nextText());
                        }
                        else if (xmlParser.getName().equals("boolean"))
                        {
                            edit.putBoolean(sKey, Boolean.parseBoolean(xmlParser.getAttributeValue(null, "value")));
                        }
                    }
                }
            }
            
            // Reached only after the whole document has been parsed, so a parse error means this
            // call commits nothing.
            edit.commit();
            
            bResult = true;
        }
        catch (Exception e)
        {
            Log2.d2(context, "Err", "PrefReader : getInt");
        }
        finally
        {
            try { inputStream.close(); } catch (IOException e) {}
        }

        return bResult;
    }
}

/*
 * Builds a table of the current year's holidays, keyed by month*100+day, and answers look-ups from
 * it. Load(Context) copies the bundled raw holiday file into the data folder when it is absent,
 * then reads that file through Load(String). Load(String) skips blank and ';' lines until a line
 * starting with [HOL], then hands the reader to the private Load. The private Load turns each
 * month/day:name line into a date through ConvHoliday, then adds substitute and in-between
 * holidays. getHoliday only reads the map, so it finds nothing until a load has filled it.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import android.content.Context;

import com.solvevan.juntaro.jntrain.ComUtil;
import com.solvevan.juntaro.jntrain.DataSetting;
import com.solvevan.juntaro.jntrain.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;

public class Holiday
{
    final String mFile = "Holiday.txt";
    String mFullPath;
    /**
     * Keys are month*100+day, e.g. May 3 is 503. An empty value marks a listed date with no name:
     * both later passes skip it, and a substitute holiday may replace it.
     */
    HashMap<Integer, String> mHoliday = new HashMap<Integer, String>();

    public
    Holiday()
    {
        // do nothing.
    }

    public
    String getHoliday(
            int nMonth,
            int nDay)
    {
        // Month is 1-based, so (1, 1) looks up key 101. A day with no entry gives null, and a
        // listed date with no name gives an empty string.
        return mHoliday.get(nMonth * 100 + nDay);
    }

    public
    boolean Load(
            Context context)
    {
        boolean bRet = false;

        // The data folder string has the file name appended directly; no separator is added here.
        mFullPath = DataSetting.InitDataPath(context) + mFile;
        File dataFile = new File(mFullPath);
        // The bundled resource is copied only when no file exists, so a file already on disk is
        // read as it is. A failed copy returns false without reading anything.
        if (dataFile.exists() == false)
        {
            try {
                ComUtil.copyRawTxtFile(R.raw.holiday, mFullPath, DataSetting.mEncode);
            }
            catch (IOException e)
            {
                return bRet;
            }
        }

        bRet = Load(mFullPath);

        return bRet;
    }

    public
    boolean Load(
            String sFileName)
    {
        boolean bRet = false;
        // Each load starts empty, so only the holidays of the year of this load are kept.
        mHoliday.clear();

        try {
            FileInputStream input = new FileInputStream(sFileName);
            BufferedReader bufReader =
                    new BufferedReader(new InputStreamReader(input, DataSetting.mEncode));
            StringBuffer sBuf = new StringBuffer(256);

            String sTmp;
            while ((sTmp = bufReader.readLine()) != null)
            {
                // Leading tabs and spaces are stripped so that indented comment and section lines
                // are still recognised.
                sTmp = sTmp.replaceAll("^[\\t ]*", "");
                if (sTmp.length() == 0 || sTmp.startsWith(";"))
                    continue;

                sBuf.setLength(0);
                // The buffer carries the stripped header line to the private Load, which examines
                // it as its first line.
                sBuf.insert(0, sTmp);

                // The marker is matched without regard to case. The private Load reads to the end
                // of the file, so this loop ends after the first [HOL] section.
                if (sTmp.toUpperCase().startsWith("[HOL]"))
                {
                    Load(bufReader, sBuf);
                }
            }
            bufReader.close();

            // True is returned even when no [HOL] line was found, which leaves the table empty.
            bRet = true;
        }
        catch (IOException e)
        {
            return bRet;
        }

        return bRet;
    }

    private
    boolean Load(
            BufferedReader bufReader,
            StringBuffer   inBuf)
    {
        boolean bRet = true;
        // The header line is examined first. A bare [HOL] splits into one part and is skipped
        // below.
        String  sBuf = inBuf.toString();
        inBuf.setLength(0);

        Calendar cal = Calendar.getInstance();
        // Dates resolve against the year at load time, so the table only holds that year's dates
        // until it is loaded again.
        int nYear = cal.get(Calendar.YEAR);

        try
        {
            while (sBuf != null && sBuf.length() == 0)
            {
                sBuf = bufReader.readLine();
                if (sBuf != null)
                {
                    sBuf = sBuf.replaceAll("^[\\t ]*", "");
                }
            }

            do
            {
                if (sBuf.length() != 0 && sBuf.startsWith(";") == false)
                {
                    // Splitting on both '/' and ':' turns '5/3:Name' into [5, 3, Name]. A line
                    // with only a month and a day gets an empty name.
                    String[] strTmp = sBuf.split("[/:]");
                    if (strTmp.length > 1)
                    {
                        try {
                            // A line whose month or day is not a number is dropped without notice.
                            int nMon = Integer.parseInt(strTmp[0].trim());
                            int nDay = Integer.parseInt(strTmp[1].trim());

                            String sHoliday;
                            if (strTmp.length > 2)
                                sHoliday = strTmp[2].trim();
                            else
                                sHoliday = "";

                            // A result of -1 means the line has no date this year, e.g. a fifth
                            // Monday the month lacks, and the line is skipped.
                            nDay = ConvHoliday(nYear, nMon, nDay);
                            if (nDay != -1)
                            {
                                // A later line with the same date replaces an earlier one.
                                mHoliday.put(nMon * 100 + nDay, sHoliday);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }

                sBuf = bufReader.readLine();
                if (sBuf != null)
                {
                    sBuf = sBuf.replaceAll("^[\\t ]*", "");
                }
            } while (sBuf != null);

        }
        catch (IOException e)
        {
            bRet = false;
        }

        // Keys are copied to an array first, because the loop below adds entries to the map while
        // iterating.
        int[] lstKey = new int[mHoliday.size()];
        int i = 0;
        for (int nKey : mHoliday.keySet())
        {
            lstKey[i++] = nKey;
        }

        // A named holiday on Sunday adds a substitute holiday on the next free non-Sunday
        for (int nKey : lstKey)
        {
            if (mHoliday.get(nKey).length() == 0)
                continue;
            // Calendar months are 0-based, hence the -1: key 503 sets May 3.
            cal.set(nYear, nKey / 100 - 1, (nKey % 100));
            if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                continue;
            do
            {
                // The walk moves forward one day at a time. It passes over Sundays and days that
                // already hold a named holiday, and stops at the first day with no entry or an
                // empty one. Example: a named Sunday May 3, with named 5/4 and 5/5, moves on to
                // 5/6.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                nKey = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
                if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                {
                    if (mHoliday.get(nKey) == null)
                    {
                        mHoliday.put(nKey, "振替休日");
                        break;
                    }
                    else if (mHoliday.get(nKey).length() == 0)
                    {
                        mHoliday.put(nKey, "振替休日");
                        break;
                    }
                }
            } while (true);
        }

        // The key list is rebuilt so that the substitutes just added take part in the next pass.
        lstKey = new int[mHoliday.size()];
        i = 0;
        for (int nKey : mHoliday.keySet())
        {
            lstKey[i++] = nKey;
        }

        // A non-Sunday day between two holidays becomes a national holiday
        for (int nKey : lstKey)
        {
            if (mHoliday.get(nKey).length() == 0)
                continue;

            cal.set(nYear, nKey / 100 - 1, (nKey % 100));

            // The day after a named holiday qualifies when it is not a Sunday, has no entry, and
            // the day after it has any entry, even an empty one.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                continue;
            int nHoliday = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);

            if (mHoliday.get(nHoliday) != null)
                continue;

            cal.add(Calendar.DAY_OF_MONTH, 1);

            int nKey2 = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
            // Example: with 9/21 and 9/23 named and a non-Sunday 9/22 free, 9/22 is marked.
            if (mHoliday.get(nKey2) != null)
                mHoliday.put(nHoliday, "国民の休日");
        }

        return bRet;
    }

    /**
     * Turns a line's day field into a day of the month for nYear. A 90 in March or September means
     * the equinox from the formula, any other day up to 90 is kept, and 90+N selects a weekday
     * count.
     */
    private
    int ConvHoliday(
            int nYear,
            int nMonth,
            int nDay)
    {
        int nDayRet = -1;

        double dVal1, dVal2;
        if (nMonth == 3 && nDay == 90)
        {
            // Vernal equinox day
            if (nYear <= 1979)
            {
                dVal1 = 20.8357; dVal2 = 0.242194;
            }
            else if (nYear <= 2099)
            {
                dVal1 = 20.8431; dVal2 = 0.242194;
            }
            else if (nYear <= 2150)
            {
                dVal1 = 21.851; dVal2 = 0.242194;
            }
            else
            {
                dVal1 = 21.851; dVal2 = 0.242194;
            }

            // For 2024: 20.8431 + 0.242194*44 = 31.4996, truncated to 31, minus 44/4 = 11 gives
            // March 20.
            nDayRet = (int)(dVal1 + dVal2 * (nYear - 1980)) - ((nYear - 1980) / 4);
        }
        else if (nMonth == 9 && nDay == 90)
        {
            // Autumnal equinox day
            if (nYear <= 1979)
            {
                dVal1 = 23.2588; dVal2 = 0.242194;
            }
            else if (nYear <= 2099)
            {
                dVal1 = 23.2488; dVal2 = 0.242194;
            }
            else if (nYear <= 2150)
            {
                dVal1 = 24.2488; dVal2 = 0.242194;
            }
            else
            {
                dVal1 = 24.2488; dVal2 = 0.242194;
            }

            // For 2024: 23.2488 + 10.6565 = 33.9053, truncated to 33, minus 11 gives September 22.
            nDayRet = (int)(dVal1 + dVal2 * (nYear - 1980)) - ((nYear - 1980) / 4);
        }
        else if (nDay <= 90)
        {
            // Fixed dates such as 11/3 are returned unchanged.
            nDayRet = nDay;
        }
        else
        {
            // A day of 90 + N means the N-th Monday of the month
            int nPos = nDay - 90;

            Calendar cal = Calendar.getInstance();
            // clear() drops the current time fields, so set() lands on the 1st at midnight.
            cal.clear();
            cal.set(nYear, nMonth-1, 1);
            do {
                // The walk stops on leaving the month and returns -1 when the month has fewer than
                // N Mondays. Example: day 92 in January 2024 counts Mondays on the 1st and the 8th
                // and returns 8.
                if (cal.get(Calendar.MONTH)+1 != nMonth)
                    break;
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                {
                    if (--nPos == 0)
                    {
                        nDayRet = cal.get(Calendar.DAY_OF_MONTH);
                        break;
                    }
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            while (true);
        }

        return nDayRet;
    }
}

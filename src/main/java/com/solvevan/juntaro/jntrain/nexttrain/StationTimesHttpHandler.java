/*
 * Reads a timetable page into several lists: names, departure times as minutes after midnight,
 * per-time remarks, legend entries and an update date. It moves through phases in order. In
 * PHASE_LINK it collects hrefs that start with down or up, plus the alt text of images inside
 * them. A td marked lowBg01 opens the times table: lowBg04 cells inside it give names, and lowBg06
 * cells give an hour whose following text supplies minutes and remarks. When that table cell
 * closes, the phase becomes PHASE_REM and later text is read as legend lines or the update date.
 * clear empties the lists and counters but leaves mPhase, mMark and mUpdateDate as they are.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StationTimesHttpHandler implements ContentHandler {
    public
    StationTimesHttpHandler()
    {
        clear();
    }

    public void clear()
    {
        mLevelTimes = -1;
        mIsTagTd = -1;
        mLevelTagTd = 0;
        mIsTagA = -1;
        mLevelTagA = 0;
        mHour = 0;
        mNames.clear();
        mTimeMin.clear();
        mTimeRem.clear();
        mTblRems.clear();
        mWeeks.clear();
        mLinks.clear();
    }

    /**
     * characters handles text only from PHASE_NAME upward, so these values must keep their order.
     */
    final byte PHASE_LINK = 1;
    final byte PHASE_NAME = 2;
    final byte PHASE_HOUR = 3;
    final byte PHASE_MIN = 4;
    final byte PHASE_REM = 5;
    byte mPhase = PHASE_LINK;
    /**
     * Holds the td depth of the lowBg01 table cell, or -1 when outside it.
     */
    int mLevelTimes = -1;
    /**
     * Holds the td depth of the open name or hour cell, or -1; only one such cell is tracked at a
     * time.
     */
    int mIsTagTd = -1;
    int mLevelTagTd = 0;
    int mIsTagA = -1;
    int mLevelTagA  =0;
    /**
     * The hour of the current row, applied to each minute read after it.
     */
    byte mHour = 0;
    /**
     * True while the parser delivers one text run in several calls and a name has been started
     * from it; every element start or end ends the run.
     */
    boolean mInName = false;

    public
    ArrayList<String>   mNames = new ArrayList<String>();

    /**
     * Minutes after midnight, e.g. hour 7 and minute 15 give 435. Index i pairs with mTimeRem
     * index i.
     */
    public
    ArrayList<Integer>  mTimeMin = new ArrayList<Integer>();

    public
    ArrayList<String>   mTimeRem = new ArrayList<String>();

    /**
     * The next mark letter to give a legend entry, running from A to Z and then on from a.
     */
    char mMark = 'A';

    /**
     * The mark of the legend entry whose short name 無 was replaced by the first character of its
     * name.
     */
    public char         mDefMark;
    /**
     * Legend entries keyed by short name; a later entry with the same short name replaces the
     * earlier one.
     */
    public
    HashMap<String, TypeTrain> mTblRems = new HashMap<String, TypeTrain>();

    public String       mUpdateDate;

    public ArrayList<String>    mWeeks = new ArrayList<String>();
    /**
     * mLinks pairs with mWeeks: if the two counts differ when a down/up link closes, the last link
     * is removed.
     */
    public ArrayList<String>    mLinks = new ArrayList<String>();

    public void startDocument() throws SAXException {
		// ignore
    }

    public void endDocument() throws SAXException {
        // ignore
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Any tag boundary ends the current text run, so the next name text starts a new entry.
        mInName = false;
        if (mPhase == PHASE_LINK)
        {
            if ("a".equalsIgnoreCase(localName))
            {
                mLevelTagA++;
                for( int ii = 0; ii < atts.getLength(); ii++)
                {
                    if ("href".equalsIgnoreCase(atts.getQName(ii)))
                    {
                        // Only hrefs starting with down or up count. mIsTagA then holds the link's
                        // depth, so img elements anywhere inside it are read.
                        if (atts.getValue(ii).startsWith("down") ||
                                atts.getValue(ii).startsWith("up"))
                        {
                            mLinks.add(atts.getValue(ii));
                            mIsTagA = mLevelTagA;
                            break;
                        }
                    }
                }
            }
            // Only the first alt attribute of each img is taken.
            if (mIsTagA != -1 && "img".equalsIgnoreCase(localName))
            {
                for( int ii = 0; ii < atts.getLength(); ii++)
                {
                    if ("alt".equalsIgnoreCase(atts.getQName(ii)))
                    {
                        mWeeks.add(atts.getValue(ii));
                        break;
                    }
                }
            }
        }

        if ("td".equalsIgnoreCase(localName))
        {
            mLevelTagTd++;
            // The table cell is looked for only outside PHASE_REM and while no table is open.
            // Finding it switches to PHASE_NAME, which ends link collection.
            if (mPhase != PHASE_REM && mLevelTimes == -1)
            {
                for( int ii = 0; ii < atts.getLength(); ii++)
                {
                    if ("lowBg01".equalsIgnoreCase(atts.getValue(ii)))
                    {
                        mLevelTimes = mLevelTagTd;
                        mPhase = PHASE_NAME;
                        break;
                    }
                }
            }
            else if (mLevelTimes != -1 && mLevelTimes < mLevelTagTd && mIsTagTd == -1)
            {
                for( int ii = 0; ii < atts.getLength(); ii++)
                {
                    if ("lowBg04".equalsIgnoreCase(atts.getValue(ii)))
                    {
                        System.out.println("Start td: Name");
                        mIsTagTd = mLevelTagTd;
                        mPhase = PHASE_NAME;
                        break;
                    }
                    else if ("lowBg06".equalsIgnoreCase(atts.getValue(ii)))
                    {
                        mIsTagTd = mLevelTagTd;
                        mPhase = PHASE_HOUR;
                    }
                }
            }
        }
    }

    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException {
        mInName = false;
        if (mPhase == PHASE_LINK && "a".equalsIgnoreCase(localName))
        {
            if (mIsTagA == mLevelTagA)
            {
                if (mLinks.size() != mWeeks.size())
                    mLinks.remove(mLinks.size() - 1);
                mIsTagA = -1;
            }
            mLevelTagA--;
        }
        else if ("td".equalsIgnoreCase(localName))
        {
            if (mLevelTagTd == mIsTagTd)
            {
                // Closing an hour cell moves to minutes, because the minute text follows the hour
                // cell. Closing a name cell leaves PHASE_NAME in place.
                if (mPhase == PHASE_HOUR)
                {
                    mPhase = PHASE_MIN;
                }
                mIsTagTd = -1;
            }
            else if (mLevelTagTd == mLevelTimes)
            {
                mLevelTimes = -1;
                mPhase = PHASE_REM;
            }
            mLevelTagTd--;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mPhase >= PHASE_NAME)
        {
            String strTmp = new String(ch, start, length).trim();
            // Spaces and tabs inside the text are removed too, not only at the ends.
            strTmp = strTmp.replaceAll("[ \t]", "");

            if (strTmp.length() == 0)
                return;

            // The first character is dropped when its first byte in the default charset is '?' or
            // 0xc2.
            byte[] byTmp = strTmp.substring(0,1).getBytes();
            if (byTmp.length > 0 && (byTmp[0] == '?' || byTmp[0] == (byte)0xc2))
                strTmp = strTmp.substring(1);

            switch (mPhase)
            {
                case PHASE_NAME:
                    // A run that arrives in several calls is one name.
                    if (mInName)
                        mNames.set(mNames.size() - 1, mNames.get(mNames.size() - 1) + strTmp);
                    else if (strTmp.length() > 0) {
                        mNames.add(strTmp);
                        mInName = true;
                    }
                    break;

                // Hour text that is not a number is ignored, and the previous hour stays in
                // effect.
                case PHASE_HOUR:
                    try {
                        Integer intTmp = Integer.parseInt(strTmp);
                        mHour = intTmp.byteValue();
                        break;
                    }
                    catch (NumberFormatException e)
                    {
                    }
                    break;

                // Non-numeric text here is held as the remark of the next minute. Example: text
                // 'X' then 15 gives remark 'X' for h*60+15, while a bare 20 gets an empty remark.
                case PHASE_MIN:
                    try {
                        Integer intTmp = Integer.parseInt(strTmp);
                        // Every minute entry gets a remark, empty by default
                        if (mTimeRem.size() == mTimeMin.size())
                            mTimeRem.add("");

                        mTimeMin.add(mHour * 60 + intTmp.byteValue());
                    }
                    catch (NumberFormatException e)
                    {
                        if (strTmp.length() > 0)
                        {
                            // Replace a pending remark with this text
                            if (mTimeRem.size() > mTimeMin.size())
                                mTimeRem.remove(mTimeRem.size() - 1);
                            mTimeRem.add(strTmp);
                        }
                    }
                    break;

                case PHASE_REM:
                    // A legend line is split on the ellipsis, and both parts, with square brackets
                    // removed, go to TypeTrain along with the current mark.
                    String[] splt = strTmp.split("…");
                    if (splt.length > 1)
                    {
                        TypeTrain ttrain = new TypeTrain(mMark, splt[1].replaceAll("[\\[\\]]",""), splt[0].replaceAll("[\\[\\]]", ""));
                        // A short name of 無 on an entry whose name does not start with 無 is
                        // replaced by the name's first character.
                        if (ttrain.getShortName().equals("無")
                         && !ttrain.getName().startsWith("無"))
                        {
                            ttrain.setShortName(ttrain.getName().substring(0,1));
                            mDefMark = ttrain.mMark;
                        }

                        mTblRems.put(ttrain.getShortName(), ttrain);
                        // The mark advances only when a legend entry is added.
                        if (mMark == 'Z')
                            mMark = 'a';
                        else
                            mMark++;
                    }
                    else if (strTmp.startsWith("更新日"))
                    {
                        // Skips the three-character marker and the one character that follows it.
                        mUpdateDate = strTmp.substring(4);
                    }
                    break;
            }
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
		// ignore
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
		// ignore
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
		// ignore
    }

    public void setDocumentLocator(Locator locator) {
		// ignore
    }

    public void skippedEntity(String name) throws SAXException {
		// ignore
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
		// ignore
    }
}

/*
 * Collects station links from a parsed HTML page into a list the caller supplies. The handler
 * tracks the nesting depth of td and a elements. A td with an attribute value of lowBg06 opens a
 * line cell, and the text of links in it becomes the current line name. A td with lowBg10 opens a
 * station cell, and each link in it becomes a ResultData holding the href, the link text and that
 * line name. clear resets the depth counters and the pending record and sets the target list, but
 * the line name is only reset by the next line cell.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import com.solvevan.juntaro.jntrain.ResultData;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StationDetailHttpHandler implements ContentHandler {
    /**
     * Results are appended to this list in document order; the handler never empties it.
     */
    ArrayList<ResultData> mLstResult;

    public StationDetailHttpHandler(
            ArrayList<ResultData> lstResult
    )
    {
        clear(lstResult);
    }

    public void clear(
            ArrayList<ResultData> lstResult
    )
    {
        // A value of -1 means the handler is not inside such a cell. Otherwise it holds the td
        // depth at which the cell opened, so only that cell's own end tag closes it.
        mIsTagTdLine = -1;
        mIsTagTdStation = -1;
        mLevelTagTd = 0;
        mIsTagA = -1;
        mLevelTagA = 0;

        mResultTmp = null;
        setResult(lstResult);
    }

    void setResult(ArrayList<ResultData> lstResult)
    {
        mLstResult = lstResult;
    }

    int mIsTagTdLine = -1;
    int mIsTagTdStation = -1;
    int mLevelTagTd = 0;
    int mIsTagA = -1;
    int mLevelTagA  =0;

    StringBuilder mLineName = new StringBuilder();

    ResultData mResultTmp = null;

    public void startDocument() throws SAXException {
		// ignore
	}

    public void endDocument() throws SAXException {
        // ignore
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if ("td".equalsIgnoreCase(localName))
        {
            mLevelTagTd++;
            // Every attribute value is tested, not only the class, and the first match decides the
            // cell kind.
            for( int ii = 0; ii < atts.getLength(); ii++)
            {
                if ("lowBg06".equalsIgnoreCase(atts.getValue(ii)))
                {
                    System.out.println("Start ｔｄ");
                    // Starting a new line cell empties the line name, so stations pick up only the
                    // latest line.
                    mIsTagTdLine = mLevelTagTd;
                    mLineName.setLength(0);
                    break;
                }
                else if ("lowBg10".equalsIgnoreCase(atts.getValue(ii)))
                {
                    mIsTagTdStation = mLevelTagTd;
                    break;
                }
            }
        }
        else if ("a".equals(localName)) {
            mLevelTagA++;
            // When a station cell and a line cell are both open, the link is treated as a station
            // link.
            if (mIsTagTdStation != -1)
            {
                mIsTagA = mLevelTagA;

                for (int ii = 0; ii < atts.getLength(); ii++) {
                    if ("href".equalsIgnoreCase(atts.getQName(ii))) {
                        System.out.println("href" + atts.getValue(ii));

                        // The record may already exist from text seen before the href. mNameSub
                        // takes the line name as it stands when the link opens.
                        if (mResultTmp == null)
                            mResultTmp = new ResultData();
                        mResultTmp.mHref = atts.getValue(ii);
                        mResultTmp.mNameSub = mLineName.toString();
                        break;
                    }
                }
            }
            else if (mIsTagTdLine != -1)
            {
                mIsTagA = mLevelTagA;
            }
        }
    }

    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException {
        if ("td".equalsIgnoreCase(localName))
        {
            // The station cell is checked first. A td that closes at any other depth only lowers
            // the depth counter.
            if (mIsTagTdStation == mLevelTagTd)
            {
                mIsTagTdStation = -1;
            }
            else if (mIsTagTdLine == mLevelTagTd)
            {
                mIsTagTdLine = -1;
            }
            mLevelTagTd--;
        }
        else if ("a".equals(localName))
        {
            if (mIsTagTdStation != -1)
            {
                if (mIsTagA == mLevelTagA) {
                    mIsTagA = -1;
                }

                // Each link that closes inside a station cell ends the pending record. The record
                // is kept only if it has a non-empty href; otherwise it is dropped along with its
                // text.
                if (mResultTmp != null)
                {
                    if (mResultTmp.mHref != null && mResultTmp.mHref.length() != 0)
                        mLstResult.add(mResultTmp);
                    mResultTmp = null;
                }
            }
            else if (mIsTagTdLine != -1)
            {
                if (mIsTagA == mLevelTagA)
                    mIsTagA = -1;
            }
            mLevelTagA--;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mIsTagA != -1)
        {
            if (mIsTagTdStation != -1) {
                if (mResultTmp == null)
                    mResultTmp = new ResultData();
                // Text can arrive in several calls, so it is appended rather than assigned.
                mResultTmp.mName += new String(ch, start, length);
            }
            else if (mIsTagTdLine != -1)
            {
                // The line name gathers the text of every link inside the line cell.
                mLineName.append(ch, start, length);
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

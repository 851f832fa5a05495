/*
 * Turns the result blocks of a parsed HTML page into ResultData entries in a list the caller
 * supplies. A div with an attribute value of rsltSet01 opens a block. Inside it, the href of a
 * link and that link's text form one pending record. The record is appended when the block's own
 * div closes, provided its href is not empty. Depth counters for div and a ensure only the end tag
 * at the matching depth closes a block or a link; clear resets them and the pending record and
 * sets the target list.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import com.solvevan.juntaro.jntrain.ResultData;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StationSearchHttpHandler implements ContentHandler {
    ArrayList<ResultData> mLstResult;

    public StationSearchHttpHandler(
            ArrayList<ResultData> lstResult
    )
    {
        clear(lstResult);
    }

    public void clear(
            ArrayList<ResultData> lstResult
    )
    {
        mIsTagDiv = -1;
        mLevelTagDiv = 0;
        mIsTagA = -1;
        mLevelTagA = 0;

        mResultTmp = null;
        setResult(lstResult);
    }

    void setResult(ArrayList<ResultData> lstResult)
    {
        mLstResult = lstResult;
    }

    int mIsTagDiv = -1;
    int mLevelTagDiv = 0;
    int mIsTagA = -1;
    int mLevelTagA  =0;

    ResultData mResultTmp = null;

    public void startDocument() throws SAXException {
		// ignore
	}

    public void endDocument() throws SAXException {
        // ignore
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if ("div".equalsIgnoreCase(localName))
        {
            mLevelTagDiv++;
            for( int ii = 0; ii < atts.getLength(); ii++)
            {
                if ("rsltSet01".equalsIgnoreCase(atts.getValue(ii)))
                {
                    System.out.println("Start Div");
                    // A matching div nested inside an open block moves the marker to the inner
                    // depth. The inner div's end then emits the record.
                    mIsTagDiv = mLevelTagDiv;
                    break;
                }
            }
        }
        else if ("a".equals(localName)) {
            mLevelTagA++;
            if (mIsTagDiv != -1)
            {
                mIsTagA = mLevelTagA;
                // A later link in the same block restarts the name, so each block yields one
                // record holding its last link's text and href.
                if (mResultTmp != null)
                    mResultTmp.mName = "";

                for (int ii = 0; ii < atts.getLength(); ii++) {
                    if ("href".equalsIgnoreCase(atts.getQName(ii))) {
                        System.out.println("href" + atts.getValue(ii));

                        if (mResultTmp == null)
                            mResultTmp = new ResultData();
                        mResultTmp.mHref = atts.getValue(ii);
                        break;
                    }
                }
            }
        }
    }

    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException {
        if ("div".equalsIgnoreCase(localName))
        {
            // Only the div that opened the block emits the record; inner divs just lower the depth
            // counter.
            if (mIsTagDiv == mLevelTagDiv)
            {
                mIsTagDiv = -1;
                if (mResultTmp != null)
                {
                    if (mResultTmp.mHref != null && mResultTmp.mHref.length() != 0)
                        mLstResult.add(mResultTmp);
                    mResultTmp = null;
                }
            }
            mLevelTagDiv--;
        }
        else if ("a".equals(localName))
        {
            if (mIsTagDiv != -1)
            {
                // Leaving the link stops text collection; outside a block, only the depth counter
                // changes.
                if (mIsTagA == mLevelTagA) {
                    mIsTagA = -1;
                }
            }
            mLevelTagA--;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mIsTagA != -1)
        {
            // Text seen before any href still creates the record, and text split across several
            // calls is appended.
            if (mResultTmp == null)
                mResultTmp = new ResultData();
            mResultTmp.mName += new String(ch, start, length);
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

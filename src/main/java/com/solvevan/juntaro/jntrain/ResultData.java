/*
 * Holds one result row's name, sub-name and link; the empty constructor sets all three to empty
 * strings.
 */
package com.solvevan.juntaro.jntrain;

/**
 * リストで返す情報構造体
 */

public class ResultData {

	public String mName;
	public String mHref;
	public String mNameSub;

	public ResultData(){
		this("", "", "");
	}
    ResultData(String sName, String sNameSub, String sHref){
    	mName = sName;
    	mHref = sHref;
    	mNameSub = sNameSub;
    }
}

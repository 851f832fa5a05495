/*
 * Describes a train type by a one-character mark, a full name and a short name; the mark has no
 * accessor and is read directly within the package.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

public class TypeTrain {
	char	mMark = ' ';
	private String	mName = "";
	private String	mShortName = "";

	public TypeTrain(char mk, String nm, String snm){
		mMark = mk;
		mName = nm;
		mShortName = snm;
	}
	public String getName(){
		return mName;
	}
	public void setName(String sName){
		mName = sName;
	}
	public String getShortName(){
		return mShortName;
	}
	public void setShortName(String sName){
		mShortName = sName;
	}
}

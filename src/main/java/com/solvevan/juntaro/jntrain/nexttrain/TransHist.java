/*
 * Plain record of a table file name, a time and a row number.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

// 乗換履歴
public class TransHist {
	public String	mTblFile;
	public int		mTime;
	public int		nRow;
}

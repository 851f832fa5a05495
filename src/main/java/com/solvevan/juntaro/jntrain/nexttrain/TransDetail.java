/*
 * Pairs a time with a mark, stored in TransData keyed by that mark.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

// 乗換詳細(マークごとの時間)
public class TransDetail {
	public short time;
	public String mark;

	TransDetail(short tm, String mk){
		time = tm;
		mark = mk;
	}
}

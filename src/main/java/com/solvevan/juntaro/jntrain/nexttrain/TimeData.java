/*
 * Holds one timetable entry as minutes from midnight plus a mark; for example, hour 7, minute 5
 * gives 425.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

public class TimeData {
	public short	time = 0;
	public String	mark = "";
	
	TimeData(short min, String mk){
		time = min;
		mark = mk;
	}
	TimeData(short hour, short min, String mk){
		this((short)(hour * 60 + min), mk);
	}
}

/*
 * Holds two strings, each with a colour; Clear resets them to empty strings and opaque black.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import android.graphics.Color;

public class StrAndColor
{
    public String sKey1;
    public String sKey2;
    public int  nCol1;
    public int  nCol2;

    public StrAndColor()
    {
        Clear();
    }

    public void Clear()
    {
        sKey1 = "";
        sKey2 = "";
        nCol1 = Color.rgb(0,0,0);
        nCol2 = Color.rgb(0,0,0);
    }
}

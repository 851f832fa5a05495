/*
 * Keeps named colours read from and written to a text file of "name=r,g,b" lines. LoadColor
 * refills the table and remembers the path that SaveColor writes back to, so SaveColor needs
 * LoadColor to have run first. Callers read and edit entries through getColor, AddColor and
 * removeColor between those two calls.
 */
package com.solvevan.juntaro.jntrain.nexttrain;

import android.graphics.Color;

import com.solvevan.juntaro.jntrain.DataSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

public class ColorData {
    String mColorFile;
    HashMap<String, Integer> mColorTable = new HashMap<String, Integer>();

    /**
     * コンストラクタ
     */
    public ColorData() {
    }
    /**
     * The table is cleared before reading. mColorFile is set even if opening fails, so SaveColor
     * writes to that path. Lines without '=', with fewer than three values or with non-numeric values
     * are skipped.
     */
    public boolean LoadColor(String colorFile){
        boolean bResult = false;
        String buf;
        this.mColorFile = colorFile;
        mColorTable.clear();

        try {
            FileInputStream fis = new FileInputStream(colorFile);
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis, DataSetting.mEncode));

            while((buf=bufReader.readLine()) != null){
                if(buf!=null) buf = buf.replaceAll("^[\\t ]*", ""); // 先頭のタブとスペースを削る

                if(buf.length()==0 || buf.startsWith(";"))
                    continue;

                // The key is the text before the first '=' and is not trimmed. So "a=1,2,3" stores
                // key "a" as Color.rgb(1,2,3), while "a = 1,2,3" fails parseInt on " 1" and is
                // skipped. Values after the third are ignored.
                String[] strTmp = buf.split("=");

                if(strTmp.length >= 2) {
                    String[] strRGB = strTmp[1].split(",");

                    try {
                        this.AddColor(strTmp[0],
                                (Color.rgb(Integer.parseInt(strRGB[0]),
                                        Integer.parseInt(strRGB[1]),
                                        Integer.parseInt(strRGB[2]))));

                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}
                }
            }
            bufReader.close();
            // True once the file has been read to the end, even if every line was skipped.
            bResult = true;
        }catch (IOException e) {
            bResult = false;
        }

        return bResult;
    }

    public boolean SaveColor() {
        boolean bResult = false;

        try {
            // Fileオブジェクトの生成
            FileOutputStream fos = new FileOutputStream(this.mColorFile);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, DataSetting.mEncode));

            // Lines come out in HashMap iteration order, not in the order they were read.
            Iterator<String> it = this.mColorTable.keySet().iterator();
            String key;
            while (it.hasNext()){
                key = it.next();
                System.out.println(key + " = " + this.mColorTable.get(key));
                // Only red, green and blue are written. Alpha is dropped, and LoadColor's
                // Color.rgb restores full opacity.
                bw.write(String.format("%s=%d,%d,%d\n", key,
                        Color.red(this.mColorTable.get(key)),
                        Color.green(this.mColorTable.get(key)),
                        Color.blue(this.mColorTable.get(key))));
            }
            // 閉じる
            bw.close();

            bResult = true;

        } catch (IOException e) {
        }

        return bResult;
    }

    public int getColor(String key){
        // A missing key returns -1, which is also the int value of opaque white.
        return (this.mColorTable.get(key)==null)?-1:this.mColorTable.get(key);
    }

    public void removeColor(String key){
        this.mColorTable.remove(key);
    }

    public void AddColor(String key, int color ){
        // An existing key is overwritten, so on load the last line for a key wins.
        this.mColorTable.put(key, new Integer(color));
    }
}

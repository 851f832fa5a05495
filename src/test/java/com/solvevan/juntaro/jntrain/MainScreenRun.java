/*
 * Builds the main activity from a launcher intent and prints its title, header texts and the rows
 * of its two lists. It then lays out and draws the window into a 480 by 800 bitmap and saves it as
 * PNG. print() renders each row through the list's adapter and joins the texts of whichever of
 * three text views that row layout has.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts jNTrain as a launcher does, on a fresh data folder, prints what
 * its main screen shows and writes a picture of it to target/main-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRun {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() brings the activity to a resumed, visible state, so the screen is filled as at
		// launch.
		jNTrain act = Robolectric.buildActivity(jNTrain.class, launch).setup().get();
		System.out.println("title:     " + act.getTitle());
		for (int id : new int[] {R.id.textDate, R.id.textStation, R.id.textDirection})
			System.out.println("           " + ((TextView) act.findViewById(id)).getText());
		print("times:", (ListView) act.findViewById(R.id.listTimes));
		print("transfers:", (ListView) act.findViewById(R.id.listTrans));

		View root = act.getWindow().getDecorView();
		// The window is measured and laid out by hand at exactly 480 by 800 pixels, since nothing
		// else does so before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		// PNG is lossless, so the quality argument has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture:   target/main-screen.png");
	}

	static void print(String label, ListView list) {
		System.out.println(label);
		// A list with no adapter prints only its label.
		for (int ii = 0; list.getAdapter() != null && ii < list.getAdapter().getCount(); ii++) {
			View row = list.getAdapter().getView(ii, null, list);
			StringBuilder sb = new StringBuilder("    ");
			for (int id : new int[] {R.id.textCountDown, R.id.textTrainType, android.R.id.text1}) {
				TextView txt = (TextView) row.findViewById(id);
				// Row layouts differ between the lists, so absent views are skipped.
				if (txt != null) sb.append(txt.getText()).append(' ');
			}
			System.out.println(sb);
		}
	}
}

package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {
	String mDir;

	@Before
	public void setUp() throws Exception {
		DataSetting.mBasePath = null;
		ComUtil.setResource(RuntimeEnvironment.getApplication().getResources());
		mDir = DataSetting.InitDataPath(RuntimeEnvironment.getApplication());
		DataSetting.mEncode = "UTF-8";
		new File(mDir, "sub").mkdir();
		FileWriter w = new FileWriter(new File(mDir, "sub/c.tbl"));
		w.write("; LineC StaC DirC\n");
		w.close();
	}

	FileSelector open(String dir) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), FileSelector.class);
		it.putExtra(FileSelector.PARAM_START_DIR, mDir);
		it.putExtra(FileSelector.PARAM_CUR_DIR, dir);
		return Robolectric.buildActivity(FileSelector.class, it).setup().get();
	}

	static String name(ListView list, int pos) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.txtFileName)).getText().toString();
	}

	@Test
	public void opensOnFolderAndListsFoldersFirst() {
		FileSelector act = open(mDir);
		ListView list = (ListView) act.findViewById(android.R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("sub", name(list, 0));
		assertEquals("next.cfg", name(list, 1));
		assertEquals("smpl1.tbl", name(list, 2));
	}
}

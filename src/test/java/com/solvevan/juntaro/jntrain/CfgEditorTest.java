package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CfgEditorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File mDir;

	@Before
	public void setUp() throws Exception {
		DataSetting.mBasePath = null;
		ComUtil.setResource(RuntimeEnvironment.getApplication().getResources());
		DataSetting.InitDataPath(RuntimeEnvironment.getApplication());
		DataSetting.mEncode = "UTF-8";
		mDir = tmp.newFolder("data");
		write("a.tbl", "; LineA StaA DirA\n[MON]\n# StaA DirA\n7: 10\n");
		write("b.tbl", "; LineB StaB DirB\n[MON]\n# StaB DirB\n8: 20\n");
		write("x.cfg", "A>a.tbl ;AM\nb.tbl ;plain\n");
	}

	void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(new File(mDir, name));
		w.write(text);
		w.close();
	}

	CfgEditor open(String cfg) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CfgEditor.class);
		it.putExtra(CfgEditor.PARAM_CFG_FILE, new File(mDir, cfg).getPath());
		return Robolectric.buildActivity(CfgEditor.class, it).setup().get();
	}

	@Test
	public void opensConfigAndListsItsTables() {
		CfgEditor act = open("x.cfg");
		ListView list = (ListView) act.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View0 row = new View0(list, 0);
		assertEquals("AM>", row.text(R.id.txtPriority));
		assertEquals("a.tbl", row.text(R.id.txtFileName));
		assertEquals("LineA StaA DirA", row.text(R.id.txtStation));
	}

	/** One row of the list as the adapter builds it. */
	static class View0 {
		android.view.View v;
		View0(ListView list, int pos) { v = list.getAdapter().getView(pos, null, list); }
		String text(int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
	}
}

/*
 * Writes a pid list to runtime/gdbpid under the app's data directory and runs
 * LaunchFinish.onReceive on it. It then checks through ShadowProcess which pids were killed, and
 * that the list file was removed.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import android.content.Context;
import android.content.Intent;

/**
 * The debug finish: the processes listed in runtime/gdbpid are ended, the list is deleted, and
 * the receiver's own process ends too.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFinishTest {

	@Test
	public void listedProcessesAndOwnProcessAreKilled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Fixing this process's pid at 77 lets the receiver's own kill be told apart from the
		// listed pids.
		ShadowProcess.setPid(77);
		File list = new File(context.getApplicationInfo().dataDir + "/runtime/gdbpid");
		list.getParentFile().mkdirs();
		FileWriter out = new FileWriter(list);
		// The 0 entry checks that a zero pid is passed over rather than killed.
		out.write("4242\n0\n4343\n");
		out.close();

		// The action is arbitrary: the receiver is expected to act whatever the intent carries.
		new LaunchFinish().onReceive(context, new Intent("any"));

		assertTrue(ShadowProcess.wasKilled(4242));
		assertTrue(ShadowProcess.wasKilled(4343));
		assertTrue(ShadowProcess.wasKilled(77));
		assertFalse(ShadowProcess.wasKilled(0));
		assertFalse(list.exists());
	}
}

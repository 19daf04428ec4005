/*
 * Copies each regular file of one game's lib folder into a file of the same name under the
 * bootstrap folder, then sets read access on each copy that succeeded. The four-argument form
 * keeps the copies owner-readable only.
 */
package com.galsanix.vividruntime.app;

import com.norratro.utils.FileUtils;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

/**
 * Copies the native libraries that an installed game carries in &lt;root&gt;/&lt;appId&gt;/lib
 * (shared storage, where no code may run) into the runtime's own folder,
 * &lt;bootstrap&gt;/&lt;appId&gt;/lib, from where the engine loads them.
 */
public final class LibraryInstaller {

	private LibraryInstaller() {
	}

	public static void installLibraries(String rootDir, String bootstrapDir, String apkPath, String appId) {
		installLibraries(rootDir, bootstrapDir, apkPath, appId, false);
	}

	/** With isPublic the copies are readable by every process, as a shared runtime needs. */
	public static void installLibraries(String rootDir, String bootstrapDir, String apkPath, String appId,
			boolean isPublic) {
		File[] libraries = new File(rootDir + "/" + appId + "/lib").listFiles();
		// listFiles() is null when the folder is missing or cannot be read; then no target folder
		// is created.
		if (libraries == null) {
			return;
		}
		File target = new File(bootstrapDir + "/" + appId + "/lib");
		target.mkdirs();
		for (File library : libraries) {
			File copy = new File(target, library.getName());
			if (library.isFile() && FileUtils.copyFile(library, copy)) {
				// The second argument means owner only: with isPublic false only the owner may
				// read the copy, with true every user may.
				copy.setReadable(true, !isPublic);
				RuntimeLog.logDebug("installLibraries " + copy);
			}
		}
	}
}

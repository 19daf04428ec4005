/*
 * Holds one int tag in a package-visible field, so package code and subclasses can read it
 * directly as well as through the final getter.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Base of the DownloadService queue entries: the value tells an entry's kind (0 install, 1
 * uninstall, 2 download, 3 licence-only install), so the service can pick the cast.
 */
public class ValueHolder {
	int value;

	public final void setValue(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}

/*
 * Holds one style id, copied from R.style, as a constant.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Theme ids, by the names the code applies them under.
 */
public final class ResourceIds {

	public static final int resourceId = R.style.resourceId;

	private ResourceIds() {
	}
}

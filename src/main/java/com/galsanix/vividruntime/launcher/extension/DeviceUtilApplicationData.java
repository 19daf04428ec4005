/*
 * A value object: all seven fields are final and set once by the constructor, and the getters
 * return them unchanged. Because the fields are final, a built instance can be handed to another
 * thread as is.
 */
package com.galsanix.vividruntime.launcher.extension;

/**
 * One download or uninstall request of MyDeviceUtil, handed to its handler's thread.
 */
final class DeviceUtilApplicationData {
	private final String url;
	private final String id;
	private final String buildNo;
	private final String title;
	private final String developer;
	private final int size;
	private final String arg1;

	/**
	 * No argument is checked; nulls are stored and returned as given.
	 */
	DeviceUtilApplicationData(String url, String id, String buildNo, String title, String developer, int size,
			String arg1) {
		this.url = url;
		this.id = id;
		this.buildNo = buildNo;
		this.title = title;
		this.developer = developer;
		this.size = size;
		this.arg1 = arg1;
	}

	String getUrl() {
		return url;
	}

	String getId() {
		return id;
	}

	String getBuildNo() {
		return buildNo;
	}

	String getTitle() {
		return title;
	}

	String getDeveloper() {
		return developer;
	}

	int getSize() {
		return size;
	}

	String getArg1() {
		return arg1;
	}
}

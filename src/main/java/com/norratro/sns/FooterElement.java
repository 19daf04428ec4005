/*
 * An immutable value read from the configuration. AppsDatabaseHelper builds image file names from
 * its position and index, sorts buttons by index, and sends "menu" entries to the menu list.
 */
package com.norratro.sns;

/**
 * One entry of the footer configuration: where the button goes ("footer" for the bar, "menu" for
 * the footer menu), its 1-based slot there, and the URL it opens.
 */
public final class FooterElement {
	private final String position;
	private final int index;
	private final String url;

	public FooterElement(final String position, final int index, final String url){
		this.position = position;
		this.index = index;
		this.url = url;
	}

	public final String getPosition(){
		return position;
	}

	public final int getIndex(){
		return index;
	}

	public final String getUrl(){
		return url;
	}
}

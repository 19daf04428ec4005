/*
 * Adapts a FooterElement to a FooterItem, passing index and URL reads straight through to the
 * wrapped element.
 */
package com.norratro.sns;

public final class FooterElementWrapper extends FooterItem{

	private final FooterElement element;
	
	public FooterElementWrapper(final FooterElement element){
		this.element = element;
	}
	
	public final int getIndex(){
		return element.getIndex();
	}
	
	public final String getUrl(){
		return element.getUrl();
	}
}

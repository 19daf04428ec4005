package com.norratro.sns;

/**
 * The slide and footer events of SNSView; the slide starts and the footer buttons carry a URL.
 */
public interface SlideListener{
	public void onSlideOutEnd();
	public void onSlideOutStart(String url);
	public void onSlideInEnd();
	public void onSlideInStart(String url);
	public void onFooterMenuOpened();
	public void onFooterMenuCloseStart();
	public void onFooterMenuClosed();
	public void onFooterButtonClick(String url);
	public void onFooterMenuButtonClick(String url);
	public void onTicketStartClick();
	public void onUpdateClick();
}

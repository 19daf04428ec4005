package com.norratro.sns;

/**
 * Some events come in two forms, a plain one and one carrying a URL.
 */
public interface SlideListener{
	public void onOpen();
	public void onOpenUrl(String url);
	public void onClose();
	public void onCloseUrl(String url);
	public void onReload();
	public void onReloadUrl(String url);
	public void onBack();
	public void onBackUrl(String url);
	public void onRefresh();
	public void onHome();
	public void onError();
}

/*
 * Collects the app's layout resource ids, plus one style id, as int constants under the launcher
 * package, each copied from its entry in the generated R class. A resource that is renamed or
 * removed breaks compilation here, because every field names its R entry. The class has no state
 * and no behaviour beyond these fields.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Layout ids (and the dialog style), by the names the code inflates them under.
 */
public final class LayoutIds {

	public static final int alarmDialog = R.layout.alarmDialog;
	public static final int billing = R.layout.billing;
	/**
	 * The chargeCoin ids form a set of three: a Landscape layout, a Portrait layout and a separate
	 * Loading layout. The chargeResult and purchaseResult ids below have only the two orientation
	 * forms.
	 */
	public static final int chargeCoinLandscape = R.layout.chargeCoinLandscape;
	public static final int chargeCoinLoading = R.layout.chargeCoinLoading;
	public static final int chargeCoinPortrait = R.layout.chargeCoinPortrait;
	public static final int chargeResultLandscape = R.layout.chargeResultLandscape;
	public static final int chargeResultPortrait = R.layout.chargeResultPortrait;
	/**
	 * dialogStyle is the only entry taken from R.style rather than R.layout. It must be passed
	 * where a style or theme id is expected, never to a layout inflater.
	 */
	public static final int dialogStyle = R.style.dialogStyle;
	public static final int errorDialog = R.layout.errorDialog;
	/**
	 * The footer family holds sixteen ids. footer, footer_menu, footer_menu_button and
	 * footer_menu_row each have an unsuffixed id plus _540, _720 and _1080 ids, and all of them
	 * are distinct resources that must all exist.
	 */
	public static final int footer = R.layout.footer;
	public static final int footer_1080 = R.layout.footer_1080;
	public static final int footer_540 = R.layout.footer_540;
	public static final int footer_720 = R.layout.footer_720;
	public static final int footer_menu = R.layout.footer_menu;
	public static final int footer_menu_1080 = R.layout.footer_menu_1080;
	public static final int footer_menu_540 = R.layout.footer_menu_540;
	public static final int footer_menu_720 = R.layout.footer_menu_720;
	public static final int footer_menu_button = R.layout.footer_menu_button;
	public static final int footer_menu_button_1080 = R.layout.footer_menu_button_1080;
	public static final int footer_menu_button_540 = R.layout.footer_menu_button_540;
	public static final int footer_menu_button_720 = R.layout.footer_menu_button_720;
	public static final int footer_menu_row = R.layout.footer_menu_row;
	public static final int footer_menu_row_1080 = R.layout.footer_menu_row_1080;
	public static final int footer_menu_row_540 = R.layout.footer_menu_row_540;
	public static final int footer_menu_row_720 = R.layout.footer_menu_row_720;
	public static final int helpDialog = R.layout.helpDialog;
	public static final int imagePickerDialog = R.layout.imagePickerDialog;
	public static final int item_row = R.layout.item_row;
	public static final int itemInfoLandscape = R.layout.itemInfoLandscape;
	public static final int itemInfoPortrait = R.layout.itemInfoPortrait;
	public static final int itemListLandscape = R.layout.itemListLandscape;
	public static final int itemListPortrait = R.layout.itemListPortrait;
	public static final int jacketBar = R.layout.jacketBar;
	public static final int jacketLayout = R.layout.jacketLayout;
	public static final int loaderLayout = R.layout.loaderLayout;
	public static final int loading = R.layout.loading;
	public static final int menuAlternate = R.layout.menuAlternate;
	public static final int menuStandard = R.layout.menuStandard;
	public static final int progress = R.layout.progress;
	public static final int progressSocial = R.layout.progressSocial;
	public static final int purchaseResultLandscape = R.layout.purchaseResultLandscape;
	public static final int purchaseResultPortrait = R.layout.purchaseResultPortrait;
	public static final int resourceOverlay = R.layout.resourceOverlay;
	public static final int resourceSettings = R.layout.resourceSettings;
	public static final int selectDialogItem = R.layout.selectDialogItem;
	public static final int terms = R.layout.terms;
	public static final int vibrationDialog = R.layout.vibrationDialog;
	public static final int volumeDialog = R.layout.volumeDialog;
	public static final int webPurchase = R.layout.webPurchase;

	/**
	 * Private so that no instance is ever made; the class only holds constants.
	 */
	private LayoutIds() {
	}
}

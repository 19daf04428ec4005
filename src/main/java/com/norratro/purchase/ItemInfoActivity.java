/*
 * Shows one item's name, image, coin price, description and the player's coin balance, and leads
 * into purchasing or charging coins. onCreate validates the intent extras, shows a progress layout
 * and starts GetItemInfoTask. initViews, updateViews and showPurchaseResult each rebuild the
 * screen for a portrait or landscape layout. Each of them loads the item image from package
 * assets, then SessionStore bytes, then a file. Every ImageView they fill goes into imageViews so
 * onDestroy can recycle its bitmap. Result codes from ChargeCoinActivity choose which layout comes
 * next, and coinListener, registered on the PurchaseManager singleton, keeps the balance text
 * current until onDestroy unregisters it.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.ResourceIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.api.ItemInfo;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * アイテム情報表示アクティビティ.
 *
 */
public class ItemInfoActivity extends PurchaseActivityBase implements View.OnClickListener {

    /**
     * translate and cacheString both skip the map while it is null, and translate then returns the
     * id unchanged.
     */
    private static HashMap stringCache = null;
    private Button closeButton;
    private Button chargeButton;
    private Button backButton;
    private TextView infoButton;
    /**
     * While this task is running, onKeyDown-style Back handling in dispatchKeyEvent swallows the
     * Back key.
     */
    PurchaseTask fetchTask;
    /**
     * Reset to false in onCreate; when true, a cancel result (code 0) from the charge screen
     * closes this screen and clears the flag.
     */
    boolean directCharge;
    String itemCode;
    /**
     * Every layout build that has an image path appends its ImageView here, so after several
     * rebuilds the list also holds views from replaced layouts; onDestroy walks all of them.
     */
    LinkedList imageViews = new LinkedList();
    /**
     * Kept as text and shown through coinBalanceFormat; it comes from the intent, from charge
     * results in onActivityResult, and from coinListener.
     */
    String coinBalance;
    /**
     * Set from a charge result; the value "8" makes updateViews show the settlement type label.
     */
    private String settlementType;
    ItemInfo itemInfo;
    Handler handler = new Handler();
    
    /**
     * Looks the id up in stringCache and falls back to the id itself, so translate("A1") with no
     * entry returns "A1". Any Throwable is logged and also yields the id.
     */
    public static final String translate(String id) {
        String trans = null;
        try {
            if(null != stringCache) {
                trans = (String)stringCache.get(id);
            }
        }
        catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        return null != trans ? trans : id;
    }
    
    /**
     * Stores the text under the id only when the cache exists; errors are logged, not thrown.
     */
    private static final void cacheString(String id, String text) {
        try {
            if(null != stringCache) {
                stringCache.put(id, text);
            }
        }
        catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }
    
    /**
     * Builds the charge-result screen after ChargeCoinActivity returns -1. itemInfo must already
     * be loaded, because the title is read from it.
     */
    final void updateViews() {
        if(isPortrait()) {
            // 縦
            setContentView(LayoutIds.chargeResultPortrait);
        }
        else {
            // 横
            setContentView(LayoutIds.chargeResultLandscape);
        }
        
        // アイテム表示
        final String path = resolveImagePath(itemCode);
        
        // A null or empty image path hides the image and shows the no-image text, so no decode is
        // attempted.
        if(null == path || path.length() == 0) {
            // 画像無し
            findViewById(ViewIds.itemImage).setVisibility(View.GONE);

            // 画像無しTextView表示
            findViewById(ViewIds.noImageText).setVisibility(View.VISIBLE);
        }
        else {
            // The view is recorded before decoding so onDestroy later recycles whatever bitmap
            // ends up on it.
            imageViews.add((ImageView)findViewById(ViewIds.itemImage));
            // ドロイド再々デコーダー
            Bitmap bitmap = null;

            // Android Assets からの読み込みトライ
            String assetPath = null;
            // First source: the package assets, used only when getAssetPath maps the path to an
            // asset; an IOException is printed and the next source is tried.
            if(null != (assetPath = PackageUtils.getAssetPath(path))) {
                AssetManager assetManager = getResources().getAssets();
                InputStream is = null;
                try
                {
                   is = assetManager.open(assetPath);
                   bitmap = BitmapFactory.decodeStream(is);
                }
                catch(IOException e)
                {
                   e.printStackTrace();
                }
            }
            
            // インメモリからの読み込みトライ
            if(null == bitmap) {
                // Second source: bytes that SessionStore holds under the same path, decoded in
                // full from offset 0.
                final byte[] fileData = SessionStore.getBytes(path);
                if(null != fileData) {
                    bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                }
            }

            // ファイルからの読み込みトライ
            if(null == bitmap) {
                // Last source: the path as a file; decodeFile gives null if it cannot be read or
                // decoded.
                bitmap = BitmapFactory.decodeFile(path);
            }
            // When all three sources fail, the image view is hidden and the no-image text is shown
            // instead.
            if(null != bitmap) {
                ((ImageView)imageViews.getLast()).setImageBitmap(bitmap);

                // 画像無しTextView非表示
                findViewById(ViewIds.noImageText).setVisibility(View.GONE);
            }
            else {
                ((ImageView)imageViews.getLast()).setVisibility(View.GONE);

                // 画像無しTextView表示
                findViewById(ViewIds.noImageText).setVisibility(View.VISIBLE);
            }
        }
        
        // アイテムタイトル
        ((TextView)findViewById(ViewIds.itemTitle)).setText(itemInfo.getItemName());
        
        // titlebar back button
        backButton = (Button)findViewById(ViewIds.titleBackButton);
        backButton.setOnClickListener(this);
        
        // コイン残高
        final TextView tvRemain = (TextView)findViewById(ViewIds.coinBalanceText);
        // A null or empty balance hides the balance line instead of formatting nothing into it.
        if(null != coinBalance && 0 != coinBalance.length()) {
            tvRemain.setText(String.format(getString(StringIds.coinBalanceFormat), 
                                           coinBalance));
        }
        else {
            tvRemain.setVisibility(View.GONE);
        }

        // 決済種別 "8" の表示
        if("8".equals(settlementType)) {
            // This label is only ever made visible here; other settlement types leave it as the
            // layout inflates it.
            findViewById(ViewIds.settlementTypeLabel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each view is null-checked because the close, charge and terms buttons exist only after
     * initViews, and the back button only after updateViews.
     */
    private void setButtonsEnabled(boolean visible) {
        RuntimeLog.logDebug("clickableViewsSetEnabled() enabled:" + visible);
        
        if(null != closeButton) closeButton.setEnabled(visible);
        if(null != chargeButton) chargeButton.setEnabled(visible);
        if(null != backButton) backButton.setEnabled(visible);
        if(null != infoButton) infoButton.setEnabled(visible);
    }

    /**
     * Builds the purchase-result screen using the same three-source image load as initViews. It
     * also caches the item name under its code and formats the price from the coin quantity.
     */
    private void showPurchaseResult() {
        if(isPortrait()) {
            // 縦
            setContentView(LayoutIds.purchaseResultPortrait);
        }
        else {
            // 横
            setContentView(LayoutIds.purchaseResultLandscape);
        }
        
        // アイテム表示
        final String path = resolveImagePath(itemCode);
        
        if(null == path || path.length() == 0) {
            // 画像無し
            findViewById(ViewIds.itemImage).setVisibility(View.GONE);

            // 画像無しTextView表示
            findViewById(ViewIds.noImageText).setVisibility(View.VISIBLE);
        }
        else {
            imageViews.add((ImageView)findViewById(ViewIds.itemImage));
            Bitmap bitmap = null;

            // Android Assets からの読み込みトライ
            String assetPath = null;
            // Same asset-then-memory-then-file order as the other layout builders.
            if(null != (assetPath = PackageUtils.getAssetPath(path))) {
                AssetManager assetManager = getResources().getAssets();
                try
                {
                   bitmap = BitmapFactory.decodeStream(assetManager.open(assetPath));
                }
                catch(IOException e)
                {
                   e.printStackTrace();
                }
            }
            
            // インメモリからの読み込みトライ
            if(null == bitmap) {
                final byte[] fileData = SessionStore.getBytes(path);
                if(null != fileData) {
                    bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                }
            }

            // ファイルからの読み込みトライ
            if(null == bitmap) {
                bitmap = BitmapFactory.decodeFile(path);
            }
            if(null != bitmap) {
                ((ImageView)imageViews.getLast()).setImageBitmap(bitmap);

                // 画像無しTextView非表示
                findViewById(ViewIds.noImageText).setVisibility(View.GONE);
            }
            else {
                ((ImageView)imageViews.getLast()).setVisibility(View.GONE);

                // 画像無しTextView表示
                findViewById(ViewIds.noImageText).setVisibility(View.VISIBLE);
            }
        }
        
        // アイテムタイトル
        ((TextView)findViewById(ViewIds.itemTitle)).setText(itemInfo.getItemName());
        
        // デ－タキャッシュ
        cacheString(itemInfo.getItemCode(), itemInfo.getItemName());
        
        // 価格
        ((TextView)findViewById(ViewIds.itemPrice)).setText(
                                        String.format(getString(StringIds.itemPriceFormat),
                                                      itemInfo.getCoinQuantity()));
    }

    /**
     * Animates the info window out and then opens the coin charge screen for a result with request
     * code 0. The item details and current balance are passed along, and the screen's answer
     * arrives in onActivityResult. overridePendingTransition(0, 0) turns off the default
     * transition.
     */
    final void startChargeCoin() {
        // --- ポップアップアニメ ---
        animateOut(findViewById(ViewIds.infoWindow));
        
        // コインチャージ画面起動
        final Intent intent = new Intent(getApplicationContext(), ChargeCoinActivity.class);
        intent.putExtra("itemCode", itemInfo.getItemCode());
        intent.putExtra("itemName", itemInfo.getItemName());
        intent.putExtra("appId", getProductName());
        intent.putExtra("itemCoinQuantity", itemInfo.getCoinQuantity());
        intent.putExtra("isOrientationPortrait", isPortrait());
        intent.putExtra("itemId", itemInfo.getItemId());
        intent.putExtra("itemDetail", itemInfo.getItemDetail());
        intent.putExtra("coinBalance", coinBalance);
        startActivityForResult(intent, 0);
        overridePendingTransition(0, 0);
    }
    
    /**
     * Shows the progress screen while a purchase is sent.
     */
    final void showIndicator() {
        setContentView(LayoutIds.progress);
    }

    /**
     * Builds the main item screen and wires the close, charge and terms controls to onClick;
     * itemInfo must be non-null.
     */
    protected final void initViews() {
        if(isPortrait()) {
            // 縦
            setContentView(LayoutIds.itemInfoPortrait);
        }
        else {
            // 横
            setContentView(LayoutIds.itemInfoLandscape);
        }
        
        // アイテムタイトル
        ((TextView)findViewById(ViewIds.itemTitle)).setText(itemInfo.getItemName());
        
        // デ－タキャッシュ
        cacheString(itemInfo.getItemCode(), itemInfo.getItemName());
        
        // アイテム表示
        final String path = resolveImagePath(itemCode);
        
        if(null == path || path.length() == 0) {
            // 画像無し
            (findViewById(ViewIds.itemImage)).setVisibility(View.GONE);

            // 画像無しTextView表示
            findViewById(ViewIds.noImageText).setVisibility(View.VISIBLE);
        }
        else {
            imageViews.add((ImageView)findViewById(ViewIds.itemImage));
            // ドロイド再々デコーダー
            Bitmap bitmap = null;

            // Android Assets からの読み込みトライ
            String assetPath = null;
            if(null != (assetPath = PackageUtils.getAssetPath(path))) {
                AssetManager assetManager = getResources().getAssets();
                InputStream is = null;
                try
                {
                   is = assetManager.open(assetPath);
                   bitmap = BitmapFactory.decodeStream(is);
                }
                catch(IOException e)
                {
                   e.printStackTrace();
                }
            }
            
            // インメモリからの読み込みトライ
            if(null == bitmap) {
                final byte[] fileData = SessionStore.getBytes(path);
                if(null != fileData) {
                    bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                }
            }

            // ファイルからの読み込みトライ
            if(null == bitmap) {
                bitmap = BitmapFactory.decodeFile(path);
            }
            if(null != bitmap) {
                ((ImageView)imageViews.getLast()).setImageBitmap(bitmap);

                // 画像無しTextView非表示
                findViewById(ViewIds.noImageText).setVisibility(View.GONE);
            }
            else {
                ((ImageView)imageViews.getLast()).setVisibility(View.GONE);

                // 画像無しTextView表示
                findViewById(ViewIds.noImageText).setVisibility(View.VISIBLE);
            }
        }
        
        // 価格
        ((TextView)findViewById(ViewIds.itemPrice)).setText(
                                        String.format(getString(StringIds.itemPriceFormat),
                                                      itemInfo.getCoinQuantity()));
        
        // 説明
        ((TextView)findViewById(ViewIds.itemDetail)).setText(
                                        itemInfo.getItemDetail());
        
        // コイン残高
        ((TextView)findViewById(ViewIds.coinBalanceText)).setText(
                                        String.format(getString(StringIds.coinBalanceFormat),
                                                      coinBalance));
        
        
        // Close button
        closeButton = (Button)findViewById(ViewIds.closeButton);
        // All three controls share this activity as listener, and onClick tells them apart by
        // reference.
        closeButton.setOnClickListener(this);
        
        // チャージボタン
        chargeButton = (Button)findViewById(ViewIds.chargeButton);
        chargeButton.setOnClickListener(this);
        
        // 購入同意ボタン
        infoButton = (TextView)findViewById(ViewIds.termsButton);
        infoButton.setOnClickListener(this);
    }
    
    
    /* (非 Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the Back key is handled. It is swallowed while fetchTask is running.
        // Once backButton exists, which happens only after updateViews, Back closes the screen
        // with -1 the same way the title back button does. Otherwise the event goes to the default
        // handling.
        switch(event.getAction()) {
            case KeyEvent.ACTION_UP: {
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // Progressが出ていたらBackキー無効
                        if(null != fetchTask && AsyncTask.Status.RUNNING == fetchTask.getStatus()) {
                            return true;
                        }
                        
                        if(null != backButton) {
                            finishWithResultCode(-1);
                            return true;
                        }
                        // Falls through to the default handling, so Back behaves normally on the
                        // plain item screen.
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public String getPageName() {
        return "purchase/iteminfo";
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles codes returned by the coin charge screen: -1 means charged, with a new balance;
        // 0 means cancelled; 1 ends the flow; 2 shows dialog 1206. Any other code rebuilds the
        // item screen.
        switch(resultCode) {
            // The extras are read without a null check, so a -1 result must carry an intent.
            case -1: {
                // 残高情報の更新
                settlementType = data.getStringExtra("settlementType");
                coinBalance = data.getStringExtra("coinBalance");
                updateViews();
                break;
            }
            // A cancel closes the screen when it came from a direct charge. The item screen is
            // rebuilt unless the result flags isLimit, and a missing intent counts as not limited.
            case 0: {
                try {
                    if(directCharge) {
                        directCharge = false;
                        finish();
                    }
                }
                catch(Exception e) {
                    RuntimeLog.logError("mDirectCoinCharge error");
                }
                // 購入限度額内か否かの判定
                if(null == data || !data.getBooleanExtra("isLimit", false)) {
                    // 残高情報の更新
                    initViews();
                }
                break;
            }
            // A screen launched from the item list passes code 1 back to it; a closable one
            // animates the info window in and finishes itself.
            case 1: {
                if(!isClosable()) {
                    finishWithResultCode(1);
                }
                else {
                    final View infoWindow = findViewById(ViewIds.infoWindow);
                    animateIn(infoWindow);

                    finish();
                }
                break;
            }
            case 2: {
                showDialog(1206);
                break;
            }
            default: {
                initViews();
                break;
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // All buttons are disabled first so a double tap cannot start two actions, for example two
        // purchase tasks.
        setButtonsEnabled(false);
        if(v == closeButton) {
            finish();
        }
        else if(v == chargeButton) {
            // アイテム購入
            PurchaseManager.setItemCode(itemCode);
            (fetchTask = new PurchaseTask(this, (byte) 0)).executeTask(new Void[0]);
        }
        else if(v == backButton) {
            finishWithResultCode(-1);
        }
        else if(v == infoButton) {
            // --- ポップアップアニメ ---
            final View infoWindow = findViewById(ViewIds.infoWindow);
            animateOut(infoWindow);
            
            // 購入同意
            openTerms(false);
        }
        
        // The thread only posts a delayed runnable to handler, so the buttons are re-enabled on
        // the main thread 1500 ms later, whichever button was pressed.
        final Thread thread = new Thread(new Runnable() {

            @Override
            public final void run() {
                final Handler h = handler;
                h.postDelayed(new Runnable() {

                    @Override
                    public final void run() {
                        setButtonsEnabled(true);
                    }
                }, 1500L);
            }
        });
        thread.start();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Startup rules: directCharge is reset, the launch must pass isValidLaunch, and the screen
        // must have been started for a result. It is closable unless ItemListActivity started it.
        super.onCreate(savedInstanceState);
        RuntimeLog.logDebug("onCreate()");
        
        // 直接チャージ判定値初期化
        directCharge = false;
        
        // アイテムリストアクティブ検出
        if(ItemListActivity.isActive) {
            // The theme is switched before any setContentView, so it applies to every layout this
            // screen inflates.
            setTheme(ResourceIds.resourceId);
        }

        // 起動チェック
        if(!isValidLaunch(savedInstanceState)) {
            RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
        }
        else {
            // 直接起動か否かの判断
            final ComponentName callingActivity = getCallingActivity();
            RuntimeLog.logDebug("onCreate() getCallingActivity():" + callingActivity);
            if(null != callingActivity) {
                setClosable(!ItemListActivity.class.getName().equals(callingActivity.getClassName()));
                RuntimeLog.logDebug("onCreate() isDirectStarted():" + isClosable());
                if(isClosable()) {
                    ErrorHelper.clear();
                }
                // Intent から iconDir, accessToken, serviceId 等を取得
                final Intent intent = getIntent();
                // If the extras are bad, a screen launched from the item list reports EXTRA_INVALD
                // and returns code 2 to it; a closable screen reports ARGUMENT_ERROR and just
                // finishes.
                if(null == intent || !extractDataNative(intent)) {
                    if(!isClosable()) {
                        final int code = ErrorHelper.create(ErrorType.EXTRA_INVALD);
                        ErrorHelper.report(code);
                        finishWithResultCode(2);
                    } 
                    else {
                        final int code = ErrorHelper.create(ArgumentErrorType.ARGUMENT_ERROR);
                        ErrorHelper.report(code);
                        finish();                      
                    }
                }
                else {
                    // The progress layout stays up until GetItemInfoTask delivers the item data.
                    setContentView(LayoutIds.progress);
                    (new GetItemInfoTask(this, (byte) 0)).executeTask(new Void[0]);
                }
                
                // The listener is registered even when extraction failed; onDestroy always clears
                // it again.
                PurchaseManager.getInstance().setListener(coinListener);
            }
            else {
                RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
                finish();
            }
        }
    }

    /**
     * Purchase completion may arrive off the main thread, so the balance update is posted to
     * handler. The current layout may have no balance view, and a null one is skipped.
     */
    private PurchaseListener coinListener =
        new PurchaseListener() {
            
            @Override
            public final void onPurchaseCompleted(final String coins) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        coinBalance = coins;
                        
                        final TextView tvRemain = (TextView)findViewById(ViewIds.coinBalanceText);
                        // 残高情報表示
                        if(null != tvRemain && null != coinBalance) {
                            tvRemain.setText(String.format(getString(StringIds.coinBalanceFormat), coinBalance));
                        }            
                    }
                }); 
            }
            
    };

    /**
     * Returns false at the first missing value. A closable launch additionally needs a non-empty
     * "accessToken" and "iconDir" and a "serviceId" other than the default -1. Every launch needs
     * a non-empty "itemCode" and "appId", which are kept in itemCode and the product name.
     */
    private boolean extractDataNative(Intent intent) {
        // 直接起動時は iconDir, accessToken, serviceId が必須
        if(isClosable()) {
            setItemId(intent.getStringExtra("accessToken"));
            setFilePathBase(intent.getStringExtra("iconDir"));
            setErrorType(intent.getIntExtra("serviceId", -1));
            if(null == getItemId() || 0 == getItemId().length()
                    || null == getFilePathBase() || 0 == getFilePathBase().length()
                    || -1 == getErrorType()) {
                RuntimeLog.logError("Some extracted data is empty.");
                return false;
            }
        }
        
        itemCode = intent.getStringExtra("itemCode");
        if(null == itemCode || 0 == itemCode.length()) {
            RuntimeLog.logError("Extracted item code is empty.");
            return false;
        }
        
        setProductName(intent.getStringExtra("appId"));
        if(null == getProductName() || 0 == getProductName().length()) {
            RuntimeLog.logError("Extracted app id is empty.");
            return false;
        }
        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The listener is removed so completed purchases no longer update this finished screen.
        super.onDestroy();
        
        PurchaseManager.getInstance().setListener(null);
        
        for(Iterator iter = imageViews.iterator(); iter.hasNext();) {
            ImageView imageView = (ImageView)iter.next();
            if(null != imageView) {
                // 画像
                BitmapDrawable bitDraw = (BitmapDrawable)imageView.getDrawable();
                Bitmap bitmap = null != bitDraw ? bitDraw.getBitmap() : null;
                if(null != bitmap) {
                    // Recycling frees the bitmap memory now instead of waiting for the garbage
                    // collector.
                    bitmap.recycle();
                }
                // The drawable is cleared so the view can never draw the recycled bitmap.
                imageView.setImageDrawable(null);
            }
        }
    }
    
}

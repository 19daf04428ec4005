/*
 * Runs the item list screen of a purchase flow. onCreate checks the launch and the calling
 * activity, stores four intent extras, and starts one of two tasks: one fetches the list, the
 * other parses JSON handed in by the caller. If anything is missing it reports an argument error
 * and finishes. setupViews builds the list from items once they are set. Tapping a row opens
 * ItemInfoActivity for a result, and onActivityResult either finishes, shows a dialog or animates
 * the list back in. A listener registered with PurchaseManager updates the shown user name until
 * onDestroy clears it.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.api.ItemInfo;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;

/**
 * アイテムの購入画面(一覧)を表示するアクティビティ
 */
public class ItemListActivity extends PurchaseActivityBase implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    // 購入画面がアクティブ状態かを示すフラグ
    static boolean isActive = false;

    /**
     * Raw list whose elements are cast to ItemInfo in setupViews; it must be non-null before
     * setupViews runs, or the for loop throws.
     */
    ArrayList items;

    // ボタン一覧
    private Button backButton;
    private TextView retryText;

    /**
     * Last name delivered through titleListener; setupViews formats it as is, so before any
     * callback it is null and String.format prints "null".
     */
    String userName;

    /**
     * Created during field initialisation on the main thread, so every Runnable posted through it
     * runs on the UI thread.
     */
    Handler handler = new Handler();

    // マネージャからのコールバックを受け取るリスナ
    private PurchaseListener titleListener = new PurchaseListener() {
        @Override
        public final void onPurchaseCompleted(final String userName) {
            // The callback may arrive off the UI thread, so the field and TextView are updated
            // inside a posted Runnable.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    ItemListActivity.this.userName = userName;
                    final TextView userNameView = (TextView) findViewById(ViewIds.userName);
                    // The user name view exists only after setupViews has inflated a list layout;
                    // while the loading layout is shown the lookup returns null.
                    if (userNameView != null) {
                        userNameView.setText(String.format(getString(StringIds.userNameFormat), ItemListActivity.this.userName));
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        isActive = true;
        super.onCreate(savedInstanceState);

        if (!isValidLaunch(savedInstanceState)) {
            RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        final ComponentName component = getCallingActivity();
        RuntimeLog.logDebug("onCreate() getCallingActivity():" + component);

        if (component == null) {
            RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        // The loading layout stays until setupViews replaces it with a list layout.
        setContentView(LayoutIds.loading);

        ErrorHelper.clear();

        boolean isLaunchSucceeded = false;

        // app_idなどのデータ受け渡し
        final Intent intent = getIntent();
        if (intent == null) {
            RuntimeLog.logError("getIntent() is null");
        } else {
            // アクセストークン保持
            final String ggeeAccessToken = intent.getStringExtra("accessToken");
            // The access token is stored through setItemId and read back with getItemId in the
            // check below.
            setItemId(ggeeAccessToken);

            // 画像ファイルの保存先保持
            final String iconDir = intent.getStringExtra("iconDir");
            setFilePathBase(iconDir);

            // サービスID保持
            final int ggeeServiceId = intent.getIntExtra("serviceId", -1);
            // A missing serviceId extra yields the default -1, which the check below treats as
            // missing.
            setErrorType(ggeeServiceId);

            final String appId = intent.getStringExtra("appId");
            setProductName(appId);

            // トークン、保存先、サービスID、アプリIDのどれかが取得できない場合はエラー
            if (getItemId() == null || getItemId().length() == 0 ||
                    getFilePathBase() == null || getFilePathBase().length() == 0 ||
                    -1 == getErrorType() ||
                    getProductName() == null || getProductName().length() == 0) {
                RuntimeLog.logError("Some extracted data is empty.");
            } else {
                // itemListJsonが渡されていなければ一覧を取得し、渡されていればそれを解析する
                if (!intent.hasExtra("itemListJson")) {
                    // With no itemListJson extra the list is fetched; otherwise the passed JSON is
                    // parsed locally.
                    new GetItemListTask(this, (byte) 0).executeTask(new Void[]{});
                    isLaunchSucceeded = true;
                } else {
                    final String purchaseJson = intent.getStringExtra("itemListJson");
                    if (purchaseJson == null || purchaseJson.length() == 0) {
                        RuntimeLog.logError("Extracted itemListJson is empty.");
                    } else {
                        new GetItemListLocalTask(this, (byte) 0).executeTask(new String[] {purchaseJson});
                        isLaunchSucceeded = true;
                    }
                }
            }
        }

        // finish() does not return here, so the listener below is still registered on this path.
        if (!isLaunchSucceeded) {
            ErrorHelper.report(ErrorHelper.create(ArgumentErrorType.ARGUMENT_ERROR));
            finish();
        }

        // ユーザー名の変更を受け取るリスナを登録
        PurchaseManager.getInstance().setListener(titleListener);
    }

    protected final void setupViews() {
        // The orientation picks the layout; both must define the views looked up below.
        if (isPortrait()) {
            setContentView(LayoutIds.itemListPortrait);
        } else {
            setContentView(LayoutIds.itemListLandscape);
        }

        // Image paths are added in the same order as items, so index i of both lists refers to the
        // same item.
        ArrayList filePathArray = new ArrayList();
        for (Object item : this.items) {
            filePathArray.add(resolveImagePath(((ItemInfo) item).getItemCode()));
        }
        ListView list = (ListView) findViewById(ViewIds.itemList);
        list.setAdapter(new ItemListAdapter(this, this.items, filePathArray));
        list.setOnItemClickListener(this);
        final TextView userNameView = (TextView) findViewById(ViewIds.userName);
        userNameView.setText(String.format(getString(StringIds.userNameFormat), userName));

        // 戻るボタンをセット
        this.backButton = (Button) findViewById(ViewIds.backButton);
        this.backButton.setOnClickListener(this);

        this.retryText = (TextView) findViewById(ViewIds.retry);
        this.retryText.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // RESULT_OK and result code 1 both finish the list, 2 shows dialog 1206, and any other
        // code, including RESULT_CANCELED, animates the content back in to undo the animateOut
        // done before the child screen started.
        switch(resultCode) {
            case RESULT_OK:
                this.finish();
                break;
            case 1:
                this.finish();
                break;
            case 2:
                this.showDialog(1206);
                break;
            default:
                animateIn(this.findViewById(ViewIds.content));
                break;
        }
    }

    /**
     * タイトルへ戻ったり、利用規約を開いたりのイベントまとめ
     */
    @Override
    public void onClick(final View v) {
        // Both clickable views stay off for 1500 ms to stop a second tap during the transition;
        // the plain thread only schedules the re-enable on the handler.
        setClickableViewsEnabled(false);
        if (v == this.backButton) {
            finish();
        } else if (v == this.retryText) {
            animateOut(findViewById(ViewIds.content));
            openTerms(false);
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        setClickableViewsEnabled(true);
                    }
                }, 1500);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        RuntimeLog.logDebug("onDestroy()");
        super.onDestroy();
        // Clearing the listener stops callbacks from posting updates to this destroyed screen.
        PurchaseManager.getInstance().setListener(null);
        isActive = false;

    }

    @Override
    public void onItemClick(final AdapterView adapter, final View view, final int position, final long id) {
        // 画面遷移のタイミングをカバーするためリスト項目は無効化
        setClickableViewsEnabled(false);
        // The list itself is also disabled so a second row cannot start another ItemInfoActivity,
        // and it is re-enabled with the buttons after 1500 ms.
        final ListView listView = (ListView) adapter;
        listView.setEnabled(false);
        ItemInfo item = (ItemInfo) listView.getItemAtPosition(position);
        String itemCode = item.getItemCode();
        animateOut(findViewById(ViewIds.content));
        Intent intent = new Intent(getApplicationContext(), ItemInfoActivity.class);
        intent.putExtra("itemCode", itemCode);
        intent.putExtra("appId", getProductName());
        intent.putExtra("isOrientationPortrait", isPortrait());
        // Request code 0 is not checked in onActivityResult; only the result code matters.
        startActivityForResult(intent, 0);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        setClickableViewsEnabled(true);
                        listView.setEnabled(true);
                    }
                }, 1500);

            }
        }).start();
    }

    @Override
    public String getPageName() {
        // Fixed page identifier returned for this screen.
        return "purchase/itemlist";
    }

    /**
     * クリック可能なViewの有効/無効をまとめて切り替える
     */
    private void setClickableViewsEnabled(final boolean isClickable) {
        RuntimeLog.logDebug("clickableViewsSetEnabled() enabled:" + isClickable);
        // The button and retry text are assigned only in setupViews, so both can still be null
        // when this runs earlier.
        if (this.backButton != null) {
            this.backButton.setEnabled(isClickable);
        }

        if (this.retryText != null) {
            this.retryText.setEnabled(isClickable);
        }
    }
}

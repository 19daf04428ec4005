/*
 * Provides the shared base for the purchase screens. It keeps purchase state in static fields
 * (item id, image path prefix, error type, orientation, product name, request id), so every screen
 * built on it reads and writes the same values. It also passes purchase results and payment ids on
 * to PurchaseManager and suppresses the camera and search keys. Error handling runs through a help
 * id: handleWebApiError stores it, and onCreateDialog reads it to build an error dialog for ids of
 * 1000 and above. It saves the process id in onSaveInstanceState so that isValidLaunch can later
 * tell whether a restored state came from the current process.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.AnimIds;
import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.api.ResultCode;
import com.norratro.api.WebApiRequestType;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionStore;
import com.norratro.utils.service.TrackerFacade;

import java.io.File;
import java.io.InputStream;

/**
 * <P>
 * Description: 課金画面のアクティビティ基底クラス<br>
 */
public abstract class PurchaseActivityBase extends ActivityBase {

    /** アイテムID */
    private static String itemId = "";

    /** ファイルパスのベース */
    private static String filePathBase = "";

    /** エラーダイアログの種別 */
    private static int errorType = -1;

    /** 画面向きがPortraitか否か */
    private static boolean isPortrait = false;
    
    /**
     * Id of the error dialog now showing, or -1 if none. A value above 0 makes onCreateDialog
     * refuse to build another dialog, so each path that closes the error dialog must set it back
     * to -1.
     */
    protected int mCurrentDialogId = -1;

    /** アプリケーション名 */
    private static String productName = "";

    /** requestId */
    static String requestId = "";

    /* カメラキー・検索キーを無効にするダイアログ用キーリスナー */
    protected DialogInterface.OnKeyListener dialogKeyListener = new android.content.DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            // Used by both error dialog variants in onCreateDialog, so the camera and search keys
            // are swallowed while the dialog has focus. All other keys return false and keep their
            // normal handling, including back, which does nothing because the dialogs are not
            // cancelable.
            switch(keyCode) {
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_SEARCH:
                    // エラーダイアログ表示中はキーイベントを消費する
                    return true;

                default:
                    return false;
            }
        }
    };

    /**
     * Viewグループ以下の子Viewに対してVisibilityを設定
     *
     * @param group:Group
     * @param visibilityId:Visibility
     * @return なし
     */
    private void setVisibilityRecursive(ViewGroup group, int visibilityId) {
        // Recurses depth-first. Nested groups get their children set before the group itself, and
        // plain views are set directly, so the whole subtree ends up with the same visibility.
        int viewCount = group.getChildCount();
        for(int i = 0; i < viewCount; i++) {
            View child = group.getChildAt(i);
            if(child instanceof ViewGroup) {
                setVisibilityRecursive((ViewGroup) child, visibilityId);
            } else {
                child.setVisibility(visibilityId);
            }
        }
        group.setVisibility(visibilityId);
    }

    /**
     * 引数pathのassetsのファイルが存在するかを確認する．<br>
     *
     * @param pathName:ファイルパス
     * @return 存在するか否か
     */
    private static boolean fileExistsInAssets(AssetManager mgr, String pathName) {
        // Any failure from open, such as a missing asset, is caught and reported as false. Only a
        // successful open counts as existing.
        boolean isExists = false;
        try {
            InputStream is = mgr.open(pathName);
            if(is != null) isExists = true;
        } catch(Exception e) {
        }
        return isExists;
    }

    /**
     * 保存されたPIDと現在のPIDを比較し、起動が有効かを判定する<br>
     *
     * @param savedInstanceState 保存された状態
     * @return PIDが一致するか、保存された状態がなければ true
     */
    protected static boolean isValidLaunch(Bundle savedInstanceState) {
        // Returns true when there is no saved state, as on a fresh launch. With saved state, it
        // compares the stored pid against the running one. For example, if 1234 was saved and the
        // current process is 5678, it returns false. A bundle without the "pid" key yields -1,
        // which never matches a real process id.
        boolean ret = true;
        if(savedInstanceState != null) {
            int savedPid = savedInstanceState.getInt("pid", -1);
            RuntimeLog.logVerbose("isValidateLaunch() savedPid:" + savedPid);
            int currentPid = Process.myPid();
            RuntimeLog.logVerbose("isValidateLaunch() currentPid:" + currentPid);
            if(savedPid != currentPid) ret = false;
        }
        RuntimeLog.logVerbose("isValidateLaunch() ret:" + ret);
        return ret;
    }

    /**
     * <P>
     * エラーダイアログの種別を設定する。
     * </P>
     *
     * @param type
     */
    protected static void setErrorType(final int type) {
        // The value is static and shared by every screen. onCreateDialog checks it for 11 or 3 to
        // choose the transparent dialog over the normal AlertDialog.
        errorType = type;
    }

    /**
     * <P>
     * 決済APIのリクエストIDをセットする。
     * </P>
     *
     * @param requestId
     */
    protected static void setRequestId(final String requestId) {
        // Stores the id where the support mail body reads it, then reports the purchase as
        // succeeded to PurchaseManager with that id. Each call therefore both records the id and
        // signals success.
        PurchaseActivityBase.requestId = requestId;

        PurchaseManager.onPurchaseSucceeded(requestId);
    }

    /**
     * <P>
     * アイテムIDを取得する。
     * </P>
     *
     * @return String 設定したアイテムIDが返ります。
     */
    protected static String getItemId() {
        // Static, so the value set by one purchase screen is visible to every other one until it
        // is overwritten.
        return itemId;
    }

    /**
     * <P>
     * アイテムIDを設定する。
     * </P>
     *
     * @param id アイテムID。
     */
    protected static void setItemId(final String id) {
        itemId = id;
    }

    /**
     * <P>
     * パスの接頭辞を取得する。
     * </P>
     *
     * @return String
     */
    protected static String getFilePathBase() {
        // Prefix that resolveImagePath puts in front of each extension-less file name before it
        // probes for images.
        return filePathBase;
    }

    /**
     * <P>
     * パスの接頭辞を設定する。
     * </P>
     */
    protected static void setFilePathBase(final String base) {
        // No separator is added when joining. The base must end with the path separator if names
        // are given without a leading one.
        filePathBase = base;
    }

    /**
     * <P>
     * エラーダイアログの種別を取得する。
     * </P>
     *
     * @return 設定したエラーダイアログの種別が返ります。
     */
    protected static int getErrorType() {
        return errorType;
    }

    /**
     * <P>
     * 製品名(アプリケーション名)称をセットする。
     * </P>
     *
     * @param name
     */
    protected static void setProductName(final String name) {
        // Used as part of the tracking label in onCreateDialog and as the subject of the support
        // mail.
        productName = name;
    }

    /**
     * <P>
     * 画面の向きがPortraitか否か。
     * </P>
     *
     * @return Portraitの場合 true を返す<br>
     *         Landscapeの場合 false を返す<br>
     */
    protected static boolean isPortrait() {
        // Written only in onCreate, and only when the launching intent carries the orientation
        // extra. Otherwise it keeps the last value set by any screen, starting from false.
        return isPortrait;
    }

    /**
     * <P>
     * 製品名(アプリケーション名)称を取得する。
     * </P>
     *
     * @return String
     */
    protected static String getProductName() {
        return productName;
    }

    /**
     * <P>
     * 購入結果を不明に設定する。
     * </P>
     */
    protected static void resetState() {
        // Delegates to PurchaseManager. This class keeps no result state of its own.
        PurchaseManager.setResultUnknown();
    }

    /**
     * <P>
     * アイテムコードを設定する。
     * </P>
     */
    protected static void notifyState(String akiCode) {
        // Passes the code straight to PurchaseManager as the item code. Despite the method name,
        // no state here changes.
        PurchaseManager.setItemCode(akiCode);
    }

    /**
     * <P>
     * 購入結果をキャンセルに設定する。
     * </P>
     */
    protected static void clearSession() {
        // Only the purchase result is marked as canceled in PurchaseManager; no other stored value
        // is touched.
        PurchaseManager.setResultCanceled();
    }

    /**
     * <P>
     * 指定された結果コードを返して、自画面を終了する。
     * </P>
     *
     * @param resultCode 結果コード
     */
    protected void finishWithResultCode(final int resultCode) {
        // The result is set before finish so the calling activity receives the code in its
        // onActivityResult.
        setResult(resultCode);
        finish();
    }

    /**
     * <P>
     * 指定された情報を返して、自画面を終了する。
     * </P>
     *
     * @param resultCode 結果コード
     * @param data 戻り値に保持させるデータ
     */
    protected void finishWithResult(final int resultCode, final Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * <P>
     * 指定された情報を返して、自画面を終了する。
     * </P>
     *
     * @param data 戻り値に保持させるデータ
     * @param paymentId 決済ID
     */
    protected final void finishWithRequestId(final Intent data, final String paymentId) {
        // The order matters. The id is stored and success is reported through setRequestId, then
        // AppsDatabaseHelper.flush runs, and only then does the screen finish with RESULT_OK. The
        // caller therefore sees OK only after the id has been handed on.
        PurchaseActivityBase.requestId = paymentId;
        setRequestId(paymentId);

        AppsDatabaseHelper.flush();

        // RESULT_OKを返して終了
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * <p>
     * 画面入場時のアニメーションを行う。
     * </p>
     *
     * @param target アニメーション対象オブジェクト
     */
    protected final void animateIn(final View target) {
        // A null target is ignored, so callers may pass a view that might not exist in the current
        // layout.
        if (target != null) {
            target.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    AnimIds.enter));
        }
    }

    /**
     *
     * <p>
     * 画面退場時のアニメーションを行う。
     * </p>
     *
     * @param target アニメーション対象オブジェクト
     */
    protected final void animateOut(final View target) {
        if (target != null) {
            target.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    AnimIds.exit));
        }
    }

    /**
     * <P>
     * リクエストタイプと結果コードに基づいて、共通のエラー処理を行う。
     * </P>
     *
     * @param requestType リクエストタイプ
     * @param resultCode リクエスト結果コード
     */
    protected final void handleWebApiError(final WebApiRequestType requestType, final ResultCode resultCode) {
        // The help id is worked out and stored before any dialog is requested, because
        // onCreateDialog reads it for the message, the tracking label and the mail body.
        // PARAMETER_ERROR, JSON_ERROR_OTHERS and OTHER_ERROR show 1206, which finishes with code
        // 1. ACCESS_TOKEN_ERROR shows 1202, and NETWORK_NOT_CONNECTED shows 1001, which finishes
        // with code 0. Any other code stores the help id but shows nothing.
        RuntimeLog.logVerbose("webApiCommonErrorHandling() requestType:" + requestType + " resultCode:" + resultCode);
        int helpId = AppsDatabaseHelper.toHelpId(requestType, resultCode);
        // ヘルプIDを設定
        AppsDatabaseHelper.setHelpId(helpId);
        switch (resultCode) {
        case PARAMETER_ERROR:
        case JSON_ERROR_OTHERS:
            this.showDialog(1206);
            break;
        case ACCESS_TOKEN_ERROR:
            this.showDialog(1202);
            break;
        case NETWORK_NOT_CONNECTED:
            this.showDialog(1001);
            break;
        case OTHER_ERROR:
            this.showDialog(1206);
            break;
        default:
            break;
        }
    }

    /**
     * <p>利用規約ページを開く</p>
     * @param isNoAgreement trueの場合 isLimit を付けて開く
     */
    protected final void openTerms(boolean isNoAgreement) {
        // The current orientation is passed to TermsActivity, which can lock its own orientation
        // the same way onCreate does here. The result comes back with request code 0.
        Intent intent = new Intent(getApplicationContext(), TermsActivity.class);

        intent.putExtra("isOrientationPortrait", isPortrait);
        if(isNoAgreement) intent.putExtra("isLimit", true);
        startActivityForResult(intent, 0);
    }

    /**
     *
     * <p>
     * Activityが終了処理中か否かを返す。
     * </P>
     *
     * @return 終了処理中の場合 true
     */
    protected final boolean isActivityFinished2() {
        // Logs the state each time it is asked, then returns isFinishing unchanged.
        boolean isFinished = isFinishing();
        RuntimeLog.logDebug(this.getClass().getSimpleName() + " isActivityFinished() isFinished:" + isFinished);
        return isFinished;
    }

    /**
     * A per-instance flag, unlike the static fields above. Within this class it is only read and
     * written through the two accessors below.
     */
    private boolean closable = true;

    protected final void setClosable(boolean closable) {
        this.closable = closable;
    }
    protected final boolean isClosable() {
        return closable;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Action 1 is ACTION_UP and 0 is ACTION_DOWN. Both halves of a camera or search press are
        // consumed, so neither reaches the activity, while other actions and keys go on to the
        // default dispatch.
        if(1 == event.getAction() || event.getAction() == 0) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_SEARCH:
                    /*
                     * カメラキー・検索キーのイベントを抑制する
                     */
                    return true;

                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * <P>
     * 指定されたIDのイメージのパスを解決する。<br>
     * 拡張子を自動で解決するので、呼び出し元では拡張子なしのファイルパスを渡すだけ良い。<br>
     * 拡張子は png, PNG, jpeg, JPEG, jpg, JPGで判断する。
     * </P>
     *
     * @param filename 拡張子を除いたパス
     */
    protected final String resolveImagePath(String filename) {
        // Stays empty if no candidate is found anywhere, so callers get "" rather than null when
        // no image exists.
        String fullpath = "";

        String pathtmp = filePathBase + filename;
        RuntimeLog.logDebug("filePathBase:" + pathtmp);

        // filePathBase のパスを asset に変更し assets内のファイル存在確認用のパスを取得する
        String assetPath = PackageUtils.getAssetPath(pathtmp);

        // assetPathが取得できればassetsのファイルに対する検索となる
        if(assetPath != null) {
            assetPath = PackageUtils.getAssetPath(pathtmp);

            // AssetManager取得
            AssetManager mgr = getResources().getAssets();
            // The first match wins, checked in the order png, PNG, jpg, JPG, jpeg, JPEG. The
            // returned path is built from the prefixed name, not the asset path. For example, if
            // base is "img/" and name is "icon" and the asset "icon.jpg" exists, it returns
            // "img/icon.jpg".
            if(fileExistsInAssets(mgr, assetPath + ".png")) return pathtmp + ".png";
            else if(fileExistsInAssets(mgr, assetPath + ".PNG"))
                return pathtmp + ".PNG";
            else if(fileExistsInAssets(mgr, assetPath + ".jpg")) return pathtmp + ".jpg"; else if(fileExistsInAssets(mgr, assetPath + ".JPG"))
                return pathtmp + ".JPG";
            else if(fileExistsInAssets(mgr, assetPath + ".jpeg"))
                return pathtmp + ".jpeg";
            else if(fileExistsInAssets(mgr, assetPath + ".JPEG"))
                return pathtmp + ".JPEG";
        }

        // Reached when the path has no asset form or when no asset candidate exists. It probes the
        // file system using the same extension order.
        if(new File(pathtmp + ".png").exists()) fullpath = pathtmp + ".png";
        else if(new File(pathtmp + ".PNG").exists()) fullpath = pathtmp + ".PNG";
        else if(new File(pathtmp + ".jpg").exists()) fullpath = pathtmp + ".jpg";
        else if(new File(pathtmp + ".JPG").exists()) fullpath = pathtmp + ".JPG";
        else if(new File(pathtmp + ".jpeg").exists()) fullpath = pathtmp + ".jpeg";
        else if(new File(pathtmp + ".JPEG").exists()) fullpath = pathtmp + ".JPEG";

        // Last fallback: if neither assets nor files matched, SessionStore is asked about the same
        // six candidate paths in the same order.
        if(fullpath.length() == 0)
        {
            if(SessionStore.hasData(new File(pathtmp + ".png").getPath()))
                fullpath = pathtmp + ".png";
            else if(SessionStore.hasData(new File(pathtmp + ".PNG").getPath()))
                fullpath = pathtmp + ".PNG";
            else if(SessionStore.hasData(new File(pathtmp + ".jpg").getPath()))
                fullpath = pathtmp + ".jpg";
            else if(SessionStore.hasData(new File(pathtmp + ".JPG").getPath()))
                fullpath = pathtmp + ".JPG";
            else if(SessionStore.hasData(new File(pathtmp + ".jpeg").getPath()))
                fullpath = pathtmp + ".jpeg";
            else if(SessionStore.hasData(new File(pathtmp + ".JPEG").getPath()))
                fullpath = pathtmp + ".JPEG";
        }

        return fullpath;
    }

    /**
     *
     * <P>
     * 決済IDを設定し、保存する
     *
     *
     */
    protected final void launchWithRequestId(final String paymentId) {

        // Unlike finishWithRequestId, this stores and persists the payment id through
        // PurchaseManager without reporting success and without finishing the screen.
        PurchaseActivityBase.requestId = paymentId;

        PurchaseManager.savePaymentId(this.getApplicationContext(), paymentId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds nothing to the default handling; it only forwards to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面ONの保持
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The shared purchase background is applied only while ItemListActivity is not active.
        // onDestroy clears and recycles it.
        if(!ItemListActivity.isActive){
            getWindow().setBackgroundDrawable(PurchaseManager.getPurchaseActivityBg2());
        }

        Intent intent = getIntent();
        // Without the extra, orientation is not locked at all, and isPortrait keeps whatever value
        // an earlier screen left.
        if(!intent.hasExtra("isOrientationPortrait")) return;
        isPortrait = intent.getBooleanExtra("isOrientationPortrait", true);
        RuntimeLog.logVerbose("setScreenOrientation() isPortrait:" + isPortrait);
        // ManifestでSCREEN_ORIENTATION_BEHINDの場合のみ画面固定
        try {
            // If the lookup throws, the exception is ignored and the code goes on to lock the
            // orientation. A missing manifest entry therefore acts like SCREEN_ORIENTATION_BEHIND.
            PackageManager pckMgr = getPackageManager();
            ActivityInfo actInfo = pckMgr.getActivityInfo(getComponentName(), 0);
            if(actInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
                RuntimeLog.logVerbose("not SCREEN_ORIENTATION_BEHIND return");
                return;
            }
        } catch(Exception e) { /* 何もしない */}

        // The orientation is locked to the one the caller passed in. The extra defaults to
        // portrait only when it exists but is not a boolean.
        if(isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null when the activity is finishing, when an error dialog is already up, or when
        // an error ends the screen instead of showing a dialog.
        Dialog dialog = null;
        // 終了処理中、または既にエラーダイアログ表示中の場合は作成しない
        if(isFinishing() || mCurrentDialogId > 0) {
            RuntimeLog.logVerbose("onCreateDialog() return null");
            return dialog;
        }
        // Ids below 1000 are left to the superclass. Ids of 1000 and above are treated as error
        // dialogs and claim mCurrentDialogId right away.
        if(id < 1000) {
            RuntimeLog.logVerbose("onCreateDialog() not error");
            dialog = super.onCreateDialog(id);
        } else {
            // エラーダイアログを表示する
            mCurrentDialogId = id;
            RuntimeLog.logVerbose("onCreateDialog() mCurrentDialogId:" + mCurrentDialogId);
            // ヘルプID取得
            int aih = AppsDatabaseHelper.getHelpId();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root passed to inflate is looked up in the activity's own layout and may be
            // null, in which case the view is inflated with no parent.
            View detailErrorView = (View) inflater.inflate(LayoutIds.errorDialog, (ViewGroup) findViewById(ViewIds.errorDialogRoot));
            TextView messageTV = (TextView) detailErrorView.findViewById(ViewIds.errorMessage);
            Spanned spanned = null;
            String shortMessage = "";
            boolean terms = false;
            boolean support = false;
            // Builds the tracking label as market name, "/", an optional environment prefix,
            // product name, "/0x" and the help id in hex. For example, region 2, product "Foo" and
            // help id 255 give "<market>/stg_Foo/0xff". Region 1 adds "sb_", and any other region
            // adds nothing.
            StringBuffer sb = new StringBuffer();
            sb.append(ServiceFacade.getInstance().getMarketName());
            // 環境に応じて接頭辞を付ける
            RegionUrls ru = RegionUrls.getInstance();
            int region = ru.getRegionId();
            sb.append("/");
            if (region == 2) {
                sb.append("stg_");
            } else if (region == 1) {
                sb.append("sb_");
            }
            sb.append(productName);
            sb.append("/0x").append(
                    Integer.toHexString(AppsDatabaseHelper.getHelpId()));
            TrackerFacade.trackEvent("purchase:error",sb.toString());
            // Payment errors replace the short message with HTML built around the payment error
            // URL. The link movement method makes links in that text clickable, and the support
            // button is offered.
            if(ErrorHelper.isPaymentError(aih)) {
                messageTV.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
                messageTV.setMovementMethod(LinkMovementMethod.getInstance());
                String paymentErrorUrl = RegionUrls.getInstance().getPaymentErrorUrl();
                RuntimeLog.logDebug("createErrorDialog() PaymentErrorUrl:" + paymentErrorUrl);
                spanned = Html.fromHtml(getString(StringIds.paymentErrorHtml, paymentErrorUrl));
                shortMessage = "";
                support = true;
            } else if((aih == 2141192193) || (aih == 2141192194) || (aih == 2141192197)
                    || (aih == 2141192199) || (aih == 2141192200) || (aih == 2141192201)) {
                // For these help ids no dialog is shown. The screen finishes with code 1, and
                // mCurrentDialogId, which was claimed above, is released so a later error dialog
                // can still be created.
                RuntimeLog.logDebug("createErrorDialog() : Amazon PurchaseRequestStatus FAILED");
                // Amazon で FAILED が通知された場合は、結果コード1を返して終了する
                finishWithResultCode(1);
                removeDialog(mCurrentDialogId);
                mCurrentDialogId = -1;
                return null;
            } else {
                // エラーメッセージ設定
                switch(id) {
                    // The last digit of the id picks the message. The hundreds digit (10xx, 11xx,
                    // 12xx) picks the OK button behavior further down, so 1001, 1101 and 1201
                    // share the network message but end differently.
                    case 1000:
                    case 1100:
                    case 1200:
                        shortMessage = getString(StringIds.generalErrorMessage);
                        support = true;
                        break;
                    case 1001:
                    case 1101:
                    case 1201:
                        shortMessage = getString(StringIds.networkErrorMessage);
                        support = false;
                        break;
                    case 1002:
                    case 1102:
                    case 1202:
                        shortMessage = getString(StringIds.sessionErrorMessage, getString(StringIds.serviceName));
                        support = true;
                        break;
                    case 1003:
                    case 1103:
                    case 1203:
                        shortMessage = getString(StringIds.accessErrorMessage);
                            support = true;
                        break;
                    case 1004:
                    case 1104:
                    case 1204:
                        shortMessage = getString(StringIds.akiErrorMessage);
                        support = true;
                        break;
                    case 1005:
                    case 1105:
                    case 1205:
                        shortMessage = getString(StringIds.termsErrorMessage);
                        support = false;
                        terms = true;
                        break;
                    case 1006:
                    case 1106:
                    case 1206:
                        shortMessage = getString(StringIds.otherErrorMessage, getString(StringIds.serviceName));
                            support = true;
                        break;

                    // Rejection has no match in the 10xx or 11xx groups. It shows neither a
                    // support nor a terms button and also skips the help id line.
                    case 1207:
                        shortMessage = getString(StringIds.rejectedErrorMessage);
                        support = false;
                        terms = false;
                        break;

                    // Unknown ids of 1000 or more get an empty message but still offer support, so
                    // the help id can still be sent.
                    default:
                        shortMessage = "";
                        support = true;
                        break;
                }
            }

            // short error message
            TextView tv = (TextView) detailErrorView.findViewById(ViewIds.errorMessage);
            // Payment errors show the HTML text; every other case shows the plain short message.
            if(spanned != null) tv.setText(spanned); else tv.setText(shortMessage);
            if(spanned != null) messageTV.setText(spanned); else messageTV.setText(shortMessage);

            // Helpid set
            if((id != 1207) && (aih != 2141192197)) {
                // Filled for every id except 1207 and one specific help id. Otherwise the help id
                // line keeps whatever the layout defines.
                tv = (TextView) detailErrorView.findViewById(ViewIds.helpIdText);
                tv.setText(String.format(getString(StringIds.helpIdFormat), Integer.toHexString(AppsDatabaseHelper.getHelpId())));
            }
            Button okBtn = (Button) detailErrorView.findViewById(ViewIds.okButton);
            // Ids 1000–1006 finish the screen with result 0, ids 1100–1106 only close the dialog
            // and leave the screen open, and ids 1200–1207 finish with result 1. For example, 1101
            // dismisses and stays, while 1201 returns 1. Other ids get no click handler, so OK
            // does nothing and the dialog stays because it is not cancelable.
            switch(id) {
                case 1000:
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                    // Each handler puts mCurrentDialogId back to -1 after dismissing. Without
                    // that, onCreateDialog would refuse every later error dialog.
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            finishWithResultCode(0);
                            dismissDialog(mCurrentDialogId);
                            mCurrentDialogId = -1;
                        }
                    });
                    break;
                case 1100:
                case 1101:
                case 1102:
                case 1103:
                case 1104:
                case 1105:
                case 1106:
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dismissDialog(mCurrentDialogId);
                            mCurrentDialogId = -1;
                        }
                    });
                    break;
                case 1200:
                case 1201:
                case 1202:
                case 1203:
                case 1204:
                case 1205:
                case 1206:
                case 1207:
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            finishWithResultCode(1);
                            dismissDialog(mCurrentDialogId);
                            mCurrentDialogId = -1;
                        }
                    });
                    break;
                default:
                    break;
            }

            // set support or terms button
            if(support) {
                // Support takes priority over terms because the two branches share the same button
                // view. The mail body opens with blank lines for the user's text, followed by the
                // request id and the hex help id as they are at the moment of the click.
                Button supportBtn = (Button) detailErrorView.findViewById(ViewIds.supportButton);
                supportBtn.setVisibility(View.VISIBLE);
                supportBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // 問い合わせメール本文
                        String csBody = "\n\n\n";
                        csBody += getString(StringIds.mailBodyHeader);
                        csBody += "\n";
                        // Reads the static requestId when clicked, so it shows the latest id set
                        // by setRequestId, finishWithRequestId or launchWithRequestId.
                        csBody += getString(StringIds.mailRequestIdFormat, requestId);
                        csBody += "\n";
                        csBody += getString(StringIds.mailHelpIdFormat, Integer.toHexString(AppsDatabaseHelper.getHelpId()));

                        // mailto
                        String mailto = "mailto:" + RegionUrls.getInstance().getSupportEmailAddress();
                        Uri uri = Uri.parse(mailto);
                        Intent supportIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        supportIntent.putExtra(Intent.EXTRA_SUBJECT, getProductName());
                        supportIntent.putExtra(Intent.EXTRA_TEXT, csBody);
                        // If no app can handle the mailto intent, the exception from startActivity
                        // is swallowed and the click does nothing visible.
                        supportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(supportIntent);
                        } catch(Exception e) {
                            // 何もしない
                        }
                    }
                });
            } else if(terms) {
                // The same button that support uses is relabeled and opens the terms page in
                // restricted mode through openTerms(true).
                Button termsBtn = (Button) detailErrorView.findViewById(ViewIds.supportButton);
                termsBtn.setVisibility(View.VISIBLE);
                termsBtn.setText(getString(StringIds.termsButtonLabel));
                termsBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openTerms(true);
                    }
                });
            }

            // for Amazon
            if((PurchaseActivityBase.errorType == 11)
                    || (PurchaseActivityBase.errorType == 3)) {

                // Waiting ProgressBar が表示されている場合は隠す
                ViewGroup progressLayout = (ViewGroup) findViewById(ViewIds.waitingProgressLayout);
                // A waiting progress layout that is still visible is hidden together with all its
                // descendants, so it does not show through the transparent dialog.
                if(progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
                    setVisibilityRecursive(progressLayout, View.GONE);
                    RuntimeLog.logVerbose("createErrorDialog() : GONE Waiting ProgressBar");
                }

                // create a transparent dialog
                messageTV.setTextColor(getResources().getColor(android.R.color.black));
                TextView errorText = (TextView) detailErrorView.findViewById(ViewIds.helpIdText);
                errorText.setTextColor(getResources().getColor(android.R.color.black));

                RuntimeLog.logDebug("create a transparent error dialog for amazon.");
                // Error types 11 and 3 use a plain Dialog with a transparent window and black
                // text, so the text stays readable over the activity behind it. Like the normal
                // variant, it is not cancelable and blocks the camera and search keys.
                dialog = new Dialog(this);
                dialog.setCancelable(false);
                dialog.setContentView(detailErrorView);
                dialog.setOnKeyListener(dialogKeyListener);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } else {
                // create a normal dialog
                RuntimeLog.logDebug("create a normal error dialog.");
                // All other error types use an AlertDialog around the same inflated view, also not
                // cancelable and with the same key listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(detailErrorView);
                builder.setCancelable(false);
                builder.setOnKeyListener(dialogKeyListener);
                dialog = builder.create();
            }
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // The window callback and background are cleared before the shared background is recycled
        // through PurchaseManager, so this window no longer points at a bitmap that is being
        // released.
        super.onDestroy();
        RuntimeLog.logVerbose("onDestroy()");

        // 背景とコールバックを破棄する
        getWindow().setCallback(null);
        getWindow().setBackgroundDrawable(null);
        PurchaseManager.recyclePurchaseActivityBg2();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyLongPress(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses of the camera and search keys are reported as handled, just as
        // dispatchKeyEvent does for short presses. Other keys go to the default handling.
        boolean ret;
        switch(event.getKeyCode()) {

            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
                ret = true;
                break;

            default:
                ret = super.onKeyLongPress(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current process id, which isValidLaunch compares on restore to spot state that
        // was saved by an earlier process.
        int pid = Process.myPid();
        RuntimeLog.logDebug("onSaveInstanceState() pid:" + pid);
        outState.putInt("pid", pid);
    }

}

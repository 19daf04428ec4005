/*
 * Runs a sliding ticket panel with a start/restart button and an update button, plus a bottom
 * footer of buttons and a grid menu that the fifth footer button toggles. init() picks
 * size-specific resources, inflates the menu into this view, wires the ticket bar and registers a
 * data-ready listener. Its UI-thread callback then adds stored URL patterns, builds the footer and
 * the menu, and opens the footer. Touches are mapped to buttons by dividing coordinates by sizes
 * that getFooterViewSize() measures once, on the first window focus or the first footerOpen(),
 * whichever comes first. Clicks, slides and menu changes are reported to the SlideListener, and
 * clickable views are re-enabled 500 ms later by delayed posts to mUIHandler.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galsanix.vividruntime.launcher.AnimIds;
import com.galsanix.vividruntime.launcher.Icons;
import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * SNS用チケットタブのView
 */
public class SNSView extends RelativeLayout
    implements View.OnClickListener, noProguardInterface {

    /** activity */
    Activity mActivity;

    /** イベントリスナ */
    SlideListener mEventListener;

    /** 初回 */
    private boolean mIsFirst = false;

    /** チケット開始ボタンが押下されたか */
    boolean isTicketStarted = false;

    /** UIスレッドへのpost用ハンドラ */
    Handler mUIHandler = new Handler();

    /** 一度でも初期化ずみか */
    private boolean mIsInitialized = false;

    /** フッターレイアウト */
    private int mResLayoutFooter = LayoutIds.footer;

    /** フッターメニューレイアウト */
    private int mResLayoutFooterMenu = LayoutIds.footer_menu;

    /** フッターメニュー1行レイアウト */
    private int mResLayoutFooterMenuRow = LayoutIds.footer_menu_row;

    /** フッターメニューボタンレイアウト */
    private int mResLayoutFooterMenuButton = LayoutIds.footer_menu_button;

    /** チケットスタートボタン画像 */
    private int mResDrawableTicketStartButton = Icons.ticket_start_button;

    /** チケットリスタートボタン画像 */
    int mResDrawableTicketRestartButton = Icons.ticket_restart_button;

    /** アップデートボタン画像 */
    private int mResDrawableTicketUpdateButton = Icons.ticket_update_button;

    /** チケットバー背景画像 */
    private int mResDrawableTicketBg = Icons.ticket_bg;

    /** フッタメニューの列数 */
    private static final int FOOTER_MENU_COLUMN_NUM = 4;

    /** フッタを表示するURLの既定パターン */
    private static final String[] FOOTER_VISIBLE_URL_DEFAULT = { 
            RegionUrls.getInstance().getJacketUrl( 1 ),
            RegionUrls.getInstance().getJacketUrl( 2 ) };

    /** フッタ5番目(メニュー)ボタンのリソースID */
    static final int FOOTER_BUTTON05_RES_ID = ViewIds.footer_button05;

    /** フッタのView */
    LinearLayout mFooter;

    /** フッタのボタン領域 */
    LinearLayout mFooterButtonArea;

    /** フッタのメニュー領域 */
    LinearLayout mFooterMenuLayout;

    /** フッタのメニューにする画像ボタンの2次元配列 */
    FooterButton[][] mFooterMenuButtonArray;

    /** 半透明フタ */
    View mFooterMenuDimBg;

    /** チケットバーのボタン */
    Button mTicketStartButton;

    /** アップデートボタン */
    private Button mUpdateButton;

    /** 次にLoad画面で読み込むURL */
    String mWillLoadUrl;

    /** フッタボタンの資源情報リスト */
    private ArrayList mFooterResItemList;

    /** 直前に選択されたフッタボタンの情報 */
    FooterButton mLastSelectedFooterButton;

    /** フッタボタンの入れ物となるリスト */
    List mFooterButtonList;

    /** フッタ領域を表示するURLの表現 */
    ArrayList mFooterVisibleUrlPatterns;

    /** 直前にタッチされたフッタボタン */
    FooterButton mLastPressedFooterButton;

    /** 直前にタッチされたフッタメニューボタン */
    FooterButton mLastPressedFooterMenuButton;

    /** チケットタイトル */
    View mTicketTitle;

    /** フッタ画像サイズ */
    int mFooterButtonWidth; // getFooterViewSize()で取得

    /** フッタメニュー画像サイズ */
    int mFooterMenuButtonWidth; // getFooterViewSize()で取得

    /** フッタメニュー1行の高さ */
    int mFooterMenuRowHeight; // getFooterViewSize()で取得

    /** フッターとフッターメニューのアニメーション */
    private Animation mAnimFooterOpen, mAnimFooterClose, mAnimFooterMeunOpen, mAnimFooterMeunClose;

    /** チケットタブビューのアニメーション */
    private Animation mAnimViewSlideIn, mAnimViewSlideOut;

    /**
     * コストラクタ
     */
    public SNSView( final Context context, final AttributeSet attrs ) {

        // The constructor only delegates to the superclass. Every lookup and listener is set up in
        // init(), so view fields stay null until then, and the public open and close methods check
        // for null before use.
        super( context, attrs );

        return;

    } // constructor()


    /**
     * タッチイベント制限用
     */
    final void clickableViewsSetEnabled( final boolean enabled ) {
        // onClick() calls this with false before it handles a click, and again with true after 500
        // ms. Each view is checked for null because the ticket buttons appear only after
        // prepareTicketBar(), and the dim background only after prepareFooterMenu().
        RuntimeLog.logDebug( "clickableViewsSetEnabled() enabled:" + enabled );
        if (mTicketStartButton != null) {
            mTicketStartButton.setEnabled( enabled );
        }
        if (mUpdateButton != null) {
            mUpdateButton.setEnabled( enabled );
        }
        if (mFooterMenuDimBg != null) {
            mFooterMenuDimBg.setEnabled( enabled );
        }
        return;
    } // clickableViewsSetEnabled()


    /**
     * フッタ画像サイズなどの値を取得
     */
    private void getFooterViewSize() {

        RuntimeLog.logDebug( "getFooterViewSize()" );

        try {

            // The first footer button's width is used as the width of every slot in the footer
            // touch listener, which computes a button index as x divided by this width. Widths are
            // 0 until layout has run, which is why this is called only after window focus or at
            // the first open.
            FooterButton footerButton = (FooterButton)findViewById( ViewIds.footer_button01 );
            mFooterButtonWidth = footerButton.getWidth();
            RuntimeLog.logDebug( "mFooterButtonWidth:" + mFooterButtonWidth );

            // footer_menu_size_button is only measured: its height becomes the menu row height and
            // its width becomes the menu column width, which the menu touch listener uses to turn
            // a touch point into a grid cell. It is then hidden.
            footerButton = (FooterButton)findViewById( ViewIds.footer_menu_size_button );
            mFooterMenuRowHeight = footerButton.getHeight();
            RuntimeLog.logDebug( "mFooterMenuRowHeight:" + mFooterMenuRowHeight );
            mFooterMenuButtonWidth = footerButton.getWidth();
            RuntimeLog.logDebug( "mFooterMenuButtonWidth:" + mFooterMenuButtonWidth );

            // 初回表示の瞬間だけVisibleでないと、サイズチェックしたくてもできないため、見えなくする。
            footerButton.setVisibility( View.GONE );
            // Hiding the footer here makes mFooter.isShown() false, so the check in footerOpen()
            // passes and the open animation can run.
            mFooter.setVisibility( View.GONE );
            mFooterMenuLayout.setVisibility( View.GONE );

        } catch (Exception e) {
            // On any failure, for example a view that is missing or not yet built, the error is
            // only logged and the size fields keep their earlier values, which are zero the first
            // time.
            RuntimeLog.logError( "getFooterViewSize() e:" + e.toString() );
        }

        return;

    } // getFooterViewSize()


    /**
     * フッタとフッタメニューのレイアウトを追加
     */
    private void inflateLayout() {

        RuntimeLog.logDebug( "inflateLayout()" );

        try {

            // //////////////////////////////////////////////////
            // フッタ用レイアウトをインフレートして追加
            // //////////////////////////////////////////////////

            mFooter = (LinearLayout)mActivity.findViewById( ViewIds.footer );

            // mFooter is looked up in the activity's view tree, not in this view's subtree, so
            // this depends on the activity layout already being set. The footer layout chosen by
            // setResourceByResolution() is added to mFooter as a child.
            LayoutInflater inflater = LayoutInflater.from( mActivity.getApplicationContext() );
            View inflated = inflater.inflate( mResLayoutFooter, null );
            mFooter.addView( inflated );

            // //////////////////////////////////////////////////
            // フッタメニュー用レイアウトをインフレートして追加
            // //////////////////////////////////////////////////

            LayoutParams footerMenuLayoutParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // These rules pin the menu to the bottom centre of this layout.
            footerMenuLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            footerMenuLayoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );

            // The menu is inserted at the footer's index in the footer's own parent. When that
            // parent is this view, the menu comes before the footer in child order, so the footer
            // is drawn on top of it.
            ViewGroup parentLayout = (ViewGroup)mFooter.getParent();
            int nowPos = parentLayout.indexOfChild( mFooter );

            mFooterMenuLayout = (LinearLayout)inflater.inflate( mResLayoutFooterMenu, null );
            addView( mFooterMenuLayout, nowPos, footerMenuLayoutParams );

        } catch (Exception e) {
            RuntimeLog.logError( "inflateLayout() e:" + e.toString() );
        }

        return;

    } // inflateLayout()


    /**
     * フッタボタンとフッタのアニメーションを準備
     */
    final void prepareFooter() {

        RuntimeLog.logDebug( "prepareFooter()" );

        try {

            // Runs on the UI thread from the data-ready callback in init(). It needs mFooter from
            // inflateLayout() and the measured footer to already belong to this view's subtree.
            mFooterButtonArea = (LinearLayout)findViewById( ViewIds.footer_button_area );

            AppsDatabaseHelper dbHelper = AppsDatabaseHelper.getInstance( mActivity
                    .getApplicationContext() );

            mFooterResItemList = dbHelper.getFooterResItems();
            mFooterButtonList = new ArrayList();

            // 画像資源の割り振り
            FooterButton tmpFooterButton = (FooterButton)findViewById( ViewIds.footer_button01 );
            mFooterButtonList.add( tmpFooterButton );

            tmpFooterButton = (FooterButton)findViewById( ViewIds.footer_button02 );
            mFooterButtonList.add( tmpFooterButton );

            tmpFooterButton = (FooterButton)findViewById( ViewIds.footer_button03 );
            mFooterButtonList.add( tmpFooterButton );

            tmpFooterButton = (FooterButton)findViewById( ViewIds.footer_button04 );
            mFooterButtonList.add( tmpFooterButton );

            FooterButton fb;
            // Button i takes the resource item at list index i, so the item list must hold at
            // least four entries. With fewer, get() throws, the catch below logs it, and the
            // animations after that point are never created, so footerOpen() and footerClose()
            // then do nothing.
            for (int i = 0; i < mFooterButtonList.size(); i++) {
                fb = (FooterButton)mFooterButtonList.get( i );
                fb.setUrl( ((FooterResItem)mFooterResItemList.get( i )).getUrl() );
                fb.setImgReleased( ((FooterResItem)mFooterResItemList.get( i )).getImgReleased() );
                fb.setImgPressed( ((FooterResItem)mFooterResItemList.get( i )).getImgPressed() );
                fb.setImgHighlight( ((FooterResItem)mFooterResItemList.get( i )).getImgHighlight() );
                fb.changeImgReleased();
            }

            // url.lengthの逆順(降順)にmFooterResItemListをソート
            Collections.sort( mFooterResItemList, new Comparator() {
                public final int compare( Object o1, Object o2 ) {
                    FooterResItem resItem1 = (FooterResItem)o1;
                    FooterResItem resItem2 = (FooterResItem)o2;
                    int i1 = resItem1.getUrl().length();
                    int i2 = resItem2.getUrl().length();
                    return -(i1 - i2);
                }

            } );

            // 5番目(メニュー)ボタン
            TicketResources tmpTicketResouces = dbHelper.getTicketResources();
            FooterButton restartButton = (FooterButton)findViewById( ViewIds.footer_button05 );
            restartButton.setImgReleased( tmpTicketResouces.getImgReleased() );
            restartButton.setImgPressed( tmpTicketResouces.getImgPressed() );
            restartButton.setImgHighlight( tmpTicketResouces.getImgHighlight() );
            restartButton.setImgOpenedPressed( tmpTicketResouces.getImgOpenedPressed() );

            restartButton.changeImgReleased();

            mFooterButtonList.add( restartButton );

            ////////////////////////////////////////////////////////////////////////

            mFooterButtonArea = (LinearLayout)mFooter.findViewById( ViewIds.footer_button_area );
            mFooterButtonArea.setOnTouchListener( mFooterTouchListener );

            mFooter.findViewById( ViewIds.footer_bg ).setBackgroundDrawable( dbHelper.getFooterBackground() );

            ////////////////////////////////////////////////////////////////////////

            mAnimFooterOpen = AnimationUtils.loadAnimation( mActivity.getApplicationContext(),
                    AnimIds.footer_open );
            // The open animation lasts 500 ms, and fillAfter keeps the footer at its end position.
            // The footer and button area are made VISIBLE only when the animation ends.
            mAnimFooterOpen.setDuration( 500 );
            mAnimFooterOpen.setFillAfter( true );
            Animation.AnimationListener animListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationRepeat( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    mFooter.setVisibility( View.VISIBLE );
                    mFooterButtonArea.setVisibility( View.VISIBLE );
                    return;
                }
            };
            mAnimFooterOpen.setAnimationListener( animListener );

            mAnimFooterClose = AnimationUtils.loadAnimation( mActivity.getApplicationContext(),
                    AnimIds.footer_close );
            mAnimFooterClose.setDuration( 500 );
            mAnimFooterClose.setFillAfter( true );
            // Unlike opening, closing hides the footer and the button area as soon as the
            // animation starts. isShown() turns false at once, so further footerClose() calls do
            // nothing while the animation runs.
            animListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( final Animation animation ) {
                    mFooter.setVisibility( View.GONE );
                    mFooterButtonArea.setVisibility( View.GONE );
                    return;
                }

                @Override
                public void onAnimationRepeat( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    return;
                }
            };
            mAnimFooterClose.setAnimationListener( animListener );

        } catch (Exception e) {
            RuntimeLog.logError( "prepareFooter() e:" + e.toString() );
        }

        return;

    } // prepareFooter()


    /**
     * フッタメニューのボタンとアニメーションを準備
     */
    final void prepareFooterMenu() {

        RuntimeLog.logDebug( "prepareFooterMenu()" );

        try {

            AppsDatabaseHelper dbHelper = AppsDatabaseHelper.getInstance( mActivity
                    .getApplicationContext() );
            // Builds the menu grid from the stored menu items. It must run after prepareFooter(),
            // because the close animation's end handler reads index 4 of mFooterButtonList.
            ArrayList menuItems = dbHelper.getFooterMenuItems();

            // フッタメニュー背景
            findViewById( ViewIds.footer_menu_bg ).setBackgroundDrawable( dbHelper.getFooterMenuBackground() );
            // フッタメニュー区切り画像
            ((ImageView)findViewById( ViewIds.footer_menu_separator )).setImageDrawable( dbHelper.getFooterMenuSeparator() ); // 区切り画像

            // columnSize is really the item count, and the row count is its ceiling over four
            // columns. Example: 10 items give ceil(2.5) = 3 rows and a 3x4 array. The last row
            // fills columns 0 and 1 (items 8 and 9), and cells [2][2] and [2][3] stay null. With
            // no items there are 0 rows, so any menu touch throws an index error that the listener
            // catches.
            final int columnSize = menuItems.size();
            final int rowSize = (int)Math.ceil( (double)columnSize / FOOTER_MENU_COLUMN_NUM );
            final int rowNum = rowSize;
            final int columnNum = FOOTER_MENU_COLUMN_NUM;

            // Array.newInstance with two lengths creates FooterButton[rowNum][columnNum], with
            // every cell starting as null.
            mFooterMenuButtonArray = (FooterButton[][])Array.newInstance( FooterButton.class,
                    rowNum, columnNum );
            int colIndex = 0;

            LinearLayout fbLayout;
            LayoutInflater inflater = LayoutInflater.from( mActivity );
            FooterMenuItem menuItem;
            View child;
            for (int rowIndex = 0; rowIndex < rowNum; rowIndex++) {
                fbLayout = (LinearLayout)inflater.inflate( mResLayoutFooterMenuRow, null );
                // The inner loop stops at four columns or when the linear index
                // rowIndex*4+colIndex reaches the item count, so only the last row can be partly
                // filled.
                for (colIndex = 0; colIndex < columnNum && rowIndex * columnNum + colIndex != columnSize; colIndex++) {
                    menuItem = (FooterMenuItem)menuItems.get( rowIndex * columnNum + colIndex );
                    child = inflater.inflate( mResLayoutFooterMenuButton, null );

                    FooterButton fbButton = (FooterButton)child.findViewById( ViewIds.footer_menu_button );
                    fbButton.setImgReleased( menuItem.getImgReleased() );
                    fbButton.setImgPressed( menuItem.getImgPressed() );
                    fbButton.setUrl( menuItem.getUrl() );
                    fbButton.changeImgReleased();
                    // Menu buttons get only released and pressed images and no highlight image, so
                    // a tapped menu button goes back to released.
                    fbButton.setVisibility( View.VISIBLE );
                    mFooterMenuButtonArray[rowIndex][colIndex] = fbButton;

                    fbLayout.addView( child );
                }

                // Rows are appended in order, so row index r is the r-th child. The touch listener
                // relies on this when it computes y divided by the row height.
                mFooterMenuLayout.addView( fbLayout );
            }

            ////////////////////////////////////////////////////////////////////////

            mFooterMenuLayout.setOnTouchListener( mFooterMenuTouchListener );

            // The dim background covers the area behind the menu. A click on it is routed through
            // onClick(), which closes the menu.
            mFooterMenuDimBg = findViewById( ViewIds.footer_menu_dim_bg );
            mFooterMenuDimBg.setOnClickListener( this );

            ////////////////////////////////////////////////////////////////////////

            mAnimFooterMeunOpen = AnimationUtils.loadAnimation( mActivity.getApplicationContext(),
                    AnimIds.footer_menu_open );
            // The menu opens over 200 ms without fillAfter. The layout becomes VISIBLE at the
            // start, so footerMenuOpen() ignores repeated calls while the animation runs. The dim
            // background appears only once the menu has finished opening.
            mAnimFooterMeunOpen.setDuration( 200 );
            Animation.AnimationListener animeListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( final Animation animation ) {
                    // isShown()参照するためにView.VISIBLEに変える
                    mFooterMenuLayout.setVisibility( View.VISIBLE );
                    return;
                }

                @Override
                public void onAnimationRepeat( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    // クリックイベントの後片付け
                    mFooterMenuDimBg.setVisibility( View.VISIBLE );
                    mEventListener.onFooterMenuOpened();
                    return;
                }
            };
            mAnimFooterMeunOpen.setAnimationListener( animeListener );

            mAnimFooterMeunClose = AnimationUtils.loadAnimation( mActivity.getApplicationContext(),
                    AnimIds.footer_menu_close );
            mAnimFooterMeunClose.setDuration( 200 );
            // During closing, the layout stays visible until the end, when the layout and the dim
            // background are hidden. The menu button (list index 4) and the last pressed menu
            // button are then returned to their released images.
            animeListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( final Animation animation ) {
                    // クリックイベントの下ごしらえ
                    mEventListener.onFooterMenuCloseStart();
                    return;
                }

                @Override
                public void onAnimationRepeat( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    // isShown()参照するためにView.GONEにする
                    mFooterMenuLayout.setVisibility( View.GONE );

                    mFooterMenuDimBg.setVisibility( View.GONE );
                    mEventListener.onFooterMenuClosed();

                    // フッターボタンをリリース画像へ
                    FooterButton fb = (FooterButton)mFooterButtonList.get( 4 );
                    fb.changeImgReleased();

                    if (mLastPressedFooterMenuButton != null) {
                        mLastPressedFooterMenuButton.changeImgReleased();
                    }
                    return;
                }
            };
            mAnimFooterMeunClose.setAnimationListener( animeListener );

        } catch (Exception e) {
            RuntimeLog.logError( "prepareFooterMenu() e:" + e.toString() );
        }

        return;

    } // prepareFooterMenu()


    /**
     * チケットバーのボタンとスライドアニメーションを準備
     */
    private void prepareTicketBar() {

        RuntimeLog.logDebug( "prepareTicketBar()" );

        try {

            // The drawables were chosen by setResourceByResolution(), so this must run after it,
            // as init() ensures.
            View ticketBar = findViewById( ViewIds.ticket_bar );
            ticketBar.setBackgroundResource( mResDrawableTicketBg );

            mTicketStartButton = (Button)findViewById( ViewIds.ticket_start_button );
            mTicketStartButton.setBackgroundResource( mResDrawableTicketStartButton );
            mTicketStartButton.setOnClickListener( this );

            mUpdateButton = (Button)findViewById( ViewIds.ticket_update_button );
            mUpdateButton.setBackgroundResource( mResDrawableTicketUpdateButton );
            mUpdateButton.setOnClickListener( this );

            ////////////////////////////////////////////////////////////////////////

            mAnimViewSlideIn = AnimationUtils.loadAnimation( mActivity.getApplicationContext(),
                    AnimIds.slide_in );
            // The slide-in lasts 500 ms. The start handler passes mWillLoadUrl to the listener:
            // the URL given to viewSlideIn(url), or whatever is left from before when called
            // without one ("" after any finished slide, null before the first). The end handler
            // resets it to "".
            mAnimViewSlideIn.setDuration( 500 );
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( final Animation animation ) {
                    mEventListener.onSlideInStart( mWillLoadUrl );
                    return;
                }

                @Override
                public void onAnimationRepeat( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    mEventListener.onSlideInEnd();
                    mWillLoadUrl = "";
                    return;
                }
            };
            mAnimViewSlideIn.setAnimationListener( animationListener );

            mAnimViewSlideOut = AnimationUtils.loadAnimation( mActivity, AnimIds.slide_out );
            mAnimViewSlideOut.setDuration( 500 );
            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( final Animation animation ) {
                    mEventListener.onSlideOutStart( mWillLoadUrl );
                    return;
                }

                @Override
                public void onAnimationRepeat( final Animation animation ) {
                    return;
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    // The first slide-out that finishes swaps the start button to the restart
                    // image. isTicketStarted then stays true, so the swap happens only once.
                    if (mTicketStartButton != null && ! isTicketStarted) {
                        isTicketStarted = true;
                        mTicketStartButton.setBackgroundResource( mResDrawableTicketRestartButton );
                    }
                    // The view is hidden only when the slide-out ends. isShown() stays true during
                    // it, so switchView() called mid-slide goes to viewSlideOut() again.
                    setVisibility( GONE );
                    mEventListener.onSlideOutEnd();
                    mWillLoadUrl = "";
                    return;
                }
            };
            mAnimViewSlideOut.setAnimationListener( animationListener );

        } catch (Exception e) {
            RuntimeLog.logError( "prepareTicketBar() e:" + e.toString() );
        }

        return;

    } // prepareTicketBar()


    /**
     * 画面幅に応じてレイアウトと画像のリソースを選択
     */
    private void setResourceByResolution() {

        // Reads the default display's width in pixels. Examples: 1080 or more selects the 1080
        // layouts with the 720 drawables, 800 selects the 720 set, 600 selects the 540 set, and
        // below 540 the field defaults stay. It must run before inflateLayout(),
        // prepareTicketBar() and prepareFooterMenu(), which read these fields.
        WindowManager wm = (WindowManager)mActivity.getSystemService( Context.WINDOW_SERVICE );
        Display d = wm.getDefaultDisplay();
        final int width = d.getWidth();

        RuntimeLog.logInfo( "setResourceByResolution() width:" + width );
        if (1080 <= width) {

            mResLayoutFooter = LayoutIds.footer_1080;
            mResLayoutFooterMenu = LayoutIds.footer_menu_1080;
            mResLayoutFooterMenuRow = LayoutIds.footer_menu_row_1080;
            mResLayoutFooterMenuButton = LayoutIds.footer_menu_button_1080;
            mResDrawableTicketStartButton = Icons.ticket_start_button_720;
            mResDrawableTicketRestartButton = Icons.ticket_restart_button_720;
            mResDrawableTicketUpdateButton = Icons.ticket_update_button_720;
            mResDrawableTicketBg = Icons.ticket_bg_720;

        } else if (720 <= width) {

            mResLayoutFooter = LayoutIds.footer_720;
            mResLayoutFooterMenu = LayoutIds.footer_menu_720;
            mResLayoutFooterMenuRow = LayoutIds.footer_menu_row_720;
            mResLayoutFooterMenuButton = LayoutIds.footer_menu_button_720;
            mResDrawableTicketStartButton = Icons.ticket_start_button_720;
            mResDrawableTicketRestartButton = Icons.ticket_restart_button_720;
            mResDrawableTicketUpdateButton = Icons.ticket_update_button_720;
            mResDrawableTicketBg = Icons.ticket_bg_720;

        } else if (540 <= width) {

            mResLayoutFooter = LayoutIds.footer_540;
            mResLayoutFooterMenu = LayoutIds.footer_menu_540;
            mResLayoutFooterMenuRow = LayoutIds.footer_menu_row_540;
            mResLayoutFooterMenuButton = LayoutIds.footer_menu_button_540;
            mResDrawableTicketStartButton = Icons.ticket_start_button_540;
            mResDrawableTicketRestartButton = Icons.ticket_restart_button_540;
            mResDrawableTicketUpdateButton = Icons.ticket_update_button_540;
            mResDrawableTicketBg = Icons.ticket_bg_540;
        }

        return;

    } // setResourceByResolution()


    /**
     * URLに一致するフッタボタンをハイライト画像にします<br>
     * 一致しない場合は直前に選択されたボタンをリリース画像に戻します
     * 
     * @param url String 押状態にするURL
     */
    public void changeFooterImgHighlight( String url ) {

        RuntimeLog.logDebug( "changeFooterImgHighlight() url:" + url );

        // Matching is exact, not by prefix. getPosition() is 1-based, so an item at position 3
        // highlights list index 2. mFooterResItemList must already have been filled by
        // prepareFooter().
        if (url != null && url.length() != 0) {
            FooterResItem fri;
            for (Iterator iterator = mFooterResItemList.iterator(); iterator.hasNext();) {
                fri = (FooterResItem)iterator.next();
                if (url.equals( fri.getUrl() )) {
                    FooterButton fb = (FooterButton)mFooterButtonList.get( fri.getPosition() - 1 );
                    fb.changeImgHighlight();
                    // Only the previously selected button is released. The other buttons keep
                    // their current images.
                    if (mLastSelectedFooterButton != null && mLastSelectedFooterButton != fb) {
                        mLastSelectedFooterButton.changeImgReleased();
                    }
                    mLastSelectedFooterButton = fb;
                    return;
                }
            }
        }

        // When the URL is null, empty or unmatched, the old selection is released but still kept
        // in mLastSelectedFooterButton, so a later matching URL for another button releases it
        // again without harm.
        if (mLastSelectedFooterButton != null) {
            mLastSelectedFooterButton.changeImgReleased();
        }

        return;

    } // changeFooterImgHighlight()


    /**
     * メニューボタン以外をすべてリリース画像にします
     */
    public void changeFooterImgReleasedAll() {

        RuntimeLog.logDebug( "changeFooterImgReleasedAll()" );

        FooterButton fButton;

        for (Iterator iter = mFooterButtonList.iterator(); iter.hasNext();) {
            fButton = (FooterButton)iter.next();
            // The menu button is skipped, so its highlight or opened state survives this reset.
            if (fButton.getId() != FOOTER_BUTTON05_RES_ID) {
                fButton.changeImgReleased();
            }
        }

        return;

    } // changeFooterImgReleasedAll()


    /**
     * URLがパターンに前方一致すればフッタを開き、しなければ閉じる
     */
    public void checkFooterVisibleUrlPatterns( String url ) {

        RuntimeLog.logDebug( "checkFooterVisibleUrlPatterns() url:" + url );

        // A null or empty URL returns before either branch, leaving the footer open or closed as
        // it was.
        if (url == null || url.length() == 0) {
            return;

        } else {
            String elem;
            // The patterns are the two defaults followed by the stored patterns added after data
            // is ready. The first pattern that the URL starts with opens the footer. If none
            // match, the footer closes.
            for (Iterator iterator = mFooterVisibleUrlPatterns.iterator(); iterator.hasNext();) {
                elem = (String)iterator.next();
                if (url.startsWith( elem )) {
                    footerOpen();
                    return;
                }
            }
        }

        footerClose();
        return;

    } // checkFooterVisibleUrlPatterns()


    /**
     * フッタメニュー表示中のBACKキーでメニューを閉じる
     */
    @Override
    public boolean dispatchKeyEvent( final KeyEvent event ) {

        boolean ret = true;

        // Only the key-up of BACK is intercepted, and only while the menu is shown. That event is
        // consumed by returning true without calling super, and the menu closes. Every other
        // event, including the matching key-down, goes to super.
        if (KeyEvent.ACTION_UP == event.getAction()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (mFooterMenuLayout.isShown()) {
                        footerMenuClose();
                        return ret;
                    }
                    break;

                default:
                    break;
            }
        }

        ret = super.dispatchKeyEvent( event );
        return ret;

    } // dispatchKeyEvent()


    /**
     * footerを閉じる<br>
     */
    public void footerClose() {
        // The footer closes only if it exists, is shown, and prepareFooter() has created the
        // animation.
        if (mFooter != null && mFooter.isShown() && mAnimFooterClose != null) {
            RuntimeLog.logDebug( "footerClose()" );
            mFooter.startAnimation( mAnimFooterClose );
        }
        return;

    } // footerClose()


    /**
     * フッターメニューを閉じる
     */
    public void footerMenuClose() {
        // The menu closes only if it exists, is shown, and prepareFooterMenu() has created the
        // animation.
        if (mFooterMenuLayout != null && mFooterMenuLayout.isShown() && mAnimFooterMeunClose != null) {
            RuntimeLog.logDebug( "footerMenuClose()" );
            mFooterMenuLayout.startAnimation( mAnimFooterMeunClose );
        }
        return;

    } // footerMenuClose()


    /**
     * フッターメニューを開く
     */
    public void footerMenuOpen() {
        // The menu opens only if it exists, is hidden, and prepareFooterMenu() has created the
        // animation.
        if (mFooterMenuLayout != null && ! mFooterMenuLayout.isShown() && mAnimFooterMeunOpen != null) {
            RuntimeLog.logDebug( "footerMenuOpen()" );
            mFooterMenuLayout.startAnimation( mAnimFooterMeunOpen );
        }
        return;

    } // footerMenuOpen()


    /**
     * footerを開く<br>
     */
    public void footerOpen() {
        // A footer built after the window got its focus is measured before it first opens.
        if (mIsFirst && mAnimFooterOpen != null) {
            // Clearing mIsFirst here and in onWindowFocusChanged() means the footer is measured
            // exactly once, by whichever runs first after init().
            mIsFirst = false;
            getFooterViewSize();
        }
        // getFooterViewSize() has just hidden the footer, so on the first call this check passes
        // and the open animation starts.
        if (mFooter != null && ! mFooter.isShown() && mAnimFooterOpen != null) {
            RuntimeLog.logDebug( "footerOpen()" );
            mFooter.startAnimation( mAnimFooterOpen );
        }
        return;

    } // footerOpen()


    /**
     * 初期化
     * 
     * @param activity
     * @param eventListener
     * @param progressBar
     * @param webView
     */
    public void init( final Activity activity, final SlideListener eventListener,
            final ProgressBar progressBar, final WebView webView ) {

        // Each instance initialises only once. The flag is set before any work, so an exception
        // later in init() does not cause it to run again.
        RuntimeLog.logDebug( "init() mIsInitialized:" + mIsInitialized );

        // Activity1回あたり1回でいい
        if (mIsInitialized == true) {
            return;
        }
        mIsInitialized = true;

        mActivity = activity;
        mEventListener = eventListener;
        mIsFirst = true;

        // The order matters: resources are chosen before they are inflated or applied.
        // inflateLayout() also needs mActivity, which is set just above.
        setResourceByResolution();
        inflateLayout();
        prepareTicketBar();

        // urlパターンリスト初期化
        mFooterVisibleUrlPatterns = new ArrayList();
        int i = 0;
        for (; i < FOOTER_VISIBLE_URL_DEFAULT.length; i++) {
            mFooterVisibleUrlPatterns.add( FOOTER_VISIBLE_URL_DEFAULT[i] );
            RuntimeLog.logDebug( "init() mFooterVisibleUrlPatterns.add() url:"
                    + FOOTER_VISIBLE_URL_DEFAULT[i] );
        }

        // WebViewをレイアウトの最背面に追加
        RelativeLayout rl = (RelativeLayout)mActivity.findViewById( ViewIds.webview_container );
        // Index 0 places the WebView first in the container's child order, so it is drawn beneath
        // the container's other children and fills the container.
        rl.addView( webView, 0, new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT ) );

        mTicketTitle = findViewById( ViewIds.ticket_title );
        mTicketTitle.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( final View v ) {
                mTicketTitle.requestFocus();
                return;
            }
        } );
        mTicketTitle.requestFocus();

        // データ準備完了後にUIスレッドでURLパターンを追加し、フッタとフッタメニューを準備する
        DataReadyListener drl = new DataReadyListener() {
            @Override
            public void onDataReady() {

                if (mActivity.isFinishing()) {
                    return;
                }

                // The worker thread only posts to mUIHandler, which is bound to the looper of the
                // thread that created this view. All the view work below therefore runs on that
                // thread.
                Thread dbReadyHandleThread = new Thread( new Runnable() {
                    public void run() {
                        mUIHandler.post( new Runnable() {
                            public void run() {

                                ArrayList footerVisibleUrlPatterns = AppsDatabaseHelper
                                        .getInstance( mActivity.getApplicationContext() ).getFooterVisibleUrlPatterns();

                                // A null or empty stored list adds nothing, and null or empty
                                // strings inside it are skipped.
                                if (footerVisibleUrlPatterns != null &&
                                        footerVisibleUrlPatterns.size() != 0) {

                                    String elem;
                                    for (Iterator iterator = footerVisibleUrlPatterns.iterator(); iterator
                                            .hasNext();) {

                                        elem = (String)iterator.next();
                                        if (elem == null || elem.length() == 0) {
                                            continue;
                                        }

                                        mFooterVisibleUrlPatterns.add( elem );
                                    }
                                }

                                // The footer must be built before the menu because the menu's
                                // close handler reads the footer's fifth button. If the window has
                                // not had focus yet, footerOpen() measures the footer here.
                                prepareFooter();
                                prepareFooterMenu();

                                footerOpen();  // フッタ
                            }
                        } );
                    }
                } );

                dbReadyHandleThread.start();

                return;
            }
        };

        AppsDatabaseHelper.getInstance( mActivity.getApplicationContext() ).setDataReadyListener( drl );

        return;

    } // init()


    /**
     * 初回のみフッタのサイズを取得する
     */
    @Override
    public void onWindowFocusChanged( final boolean hasWindowFocus ) {
        // This can fire on focus gain or loss. Only the first call after init() measures, and only
        // if footerOpen() has not measured already.
        super.onWindowFocusChanged( hasWindowFocus );

        RuntimeLog.logDebug( "onWindowFocusChanged() hasWindowFocus:" + hasWindowFocus );

        if (mIsFirst) {
            mIsFirst = false;
            getFooterViewSize();
        }

        return;

    } // onWindowFocusChanged()


    @Override
    public void onClick( final View view ) {
        // All three clickable views are disabled before dispatch, so further taps are ignored
        // until the delayed post re-enables them 500 ms later. Any click disables all three, even
        // a click on the dim background, which only closes the menu.
        clickableViewsSetEnabled( false );
        if (view == mTicketStartButton) {
            RuntimeLog.logDebug( "onClick() mTicketStartButton" );
            mEventListener.onTicketStartClick();

        } else if (view == mUpdateButton) {
            RuntimeLog.logDebug( "onClick() mUpdateButton" );
            mEventListener.onUpdateClick();

        } else if (view == mFooterMenuDimBg) {
            RuntimeLog.logDebug( "onClick() mFooterMenuDimBg" );
            footerMenuClose();
        }
        Thread clickableEnableingThread = new Thread( new Runnable() {
            public void run() {
                mUIHandler.postDelayed( new Runnable() {
                    public void run() {
                        clickableViewsSetEnabled( true );
                    }
                }, 500 );
            }
        } );
        clickableEnableingThread.start();
        return;
    }


    /**
     * 表示中ならスライドアウト、非表示ならスライドインする
     */
    public void switchView() {
        RuntimeLog.logDebug( "switchView()" );
        // isShown() is also false when an ancestor is hidden, and in that case the panel slides
        // in.
        if (isShown()) {
            viewSlideOut();
        } else {
            viewSlideIn();
        }
        return;
    }


    /**
     * チケットタブ登場アニメーション開始
     */
    public void viewSlideIn() {
        if (mAnimViewSlideIn != null) {
            RuntimeLog.logDebug( "viewSlideIn()" );
            // The view is made VISIBLE before the animation starts so that it is drawn while
            // sliding. Nothing happens before prepareTicketBar() has created the animation.
            setVisibility( View.VISIBLE );
            startAnimation( mAnimViewSlideIn );
        }
        return;
    }


    /**
     * チケットタブ登場アニメーション開始
     */
    public void viewSlideIn( final String url ) {
        if (mAnimViewSlideIn != null) {
            RuntimeLog.logDebug( "viewSlideIn() url:" + url );
            // The URL is stored so that the slide-in start handler can pass it on. The end handler
            // resets it to "".
            mWillLoadUrl = url;
            setVisibility( View.VISIBLE );
            startAnimation( mAnimViewSlideIn );
        }
        return;
    }


    /**
     * チケットタブ終焉アニメーション開始
     */
    public void viewSlideOut() {
        if (mAnimViewSlideOut != null) {
            RuntimeLog.logDebug( "viewSlideOut()" );
            // Visibility is left as it is here. The slide-out end handler sets GONE.
            startAnimation( mAnimViewSlideOut );
        }
        return;
    }


    /**
     * チケットタブ終焉アニメーション開始
     */
    public void viewSlideOut( final String url ) {
        if (mAnimViewSlideOut != null) {
            RuntimeLog.logDebug( "viewSlideOut() url:" + url );
            mWillLoadUrl = url;
            startAnimation( mAnimViewSlideOut );
        }
        return;
    }


    /** Footer用のtouch listener */
    private View.OnTouchListener mFooterTouchListener = new View.OnTouchListener() {

        // フッタボタンのタッチイベント処理
        @Override
        public final boolean onTouch( final View view, final MotionEvent event ) {

            // Coordinates are relative to the button area. A touch that leaves it restores the
            // last pressed button to its highlight or released image and forgets it. Every event
            // is consumed so that MOVE and UP keep arriving.
            if (event.getX() < 0 || event.getX() > mFooterButtonArea.getWidth() ||
                    event.getY() < 0 || event.getY() > mFooterButtonArea.getHeight()) {
                if (mLastPressedFooterButton != null) {
                    if (mLastPressedFooterButton.isStateHighlight()) {
                        mLastPressedFooterButton.changeImgHighlight();
                    } else {
                        mLastPressedFooterButton.changeImgReleased();
                    }
                    mLastPressedFooterButton = null;
                }

                return true;
            }

            // Example: with a slot width of 180, x = 400 gives 2, the third button. An index
            // beyond the list throws, and the catch ignores it.
            int index = (int)((float)event.getX() / mFooterButtonWidth);

            try {

                FooterButton fb = (FooterButton)mFooterButtonList.get( index );

                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:
                        // Disabling the area stops its touch listener from receiving events until
                        // the delayed post re-enables it 500 ms later. This drops repeated taps.
                        mFooterButtonArea.setEnabled( false );
                        fb.changeImgHighlight();
                        mEventListener.onFooterButtonClick( fb.getUrl() );
                        // The menu button toggles the menu and is not recorded as the selection.
                        // Any other button closes the menu, becomes the new selection and releases
                        // the previous one.
                        if (fb.getId() == FOOTER_BUTTON05_RES_ID) {
                            RuntimeLog.logDebug( "fb.getId() == FOOTER_BUTTON05_RES_ID " + fb.getId() );

                            RuntimeLog.logDebug( "mFooterMenuArea.isShown():"
                                    + mFooterMenuLayout.isShown() );
                            if (! mFooterMenuLayout.isShown()) {
                                footerMenuOpen();
                            } else {
                                footerMenuClose();
                            }

                        } else {
                            footerMenuClose();

                            if (mLastSelectedFooterButton != null &&
                                    mLastSelectedFooterButton != fb) {
                                mLastSelectedFooterButton.changeImgReleased();
                            }

                            mLastSelectedFooterButton = fb;
                        }

                        Thread buttonIgnorePressThread = new Thread( new Runnable() {
                            public void run() {
                                mUIHandler.postDelayed( new Runnable() {
                                    public void run() {
                                        mFooterButtonArea.setEnabled( true );
                                    }
                                }, 500 );
                            }
                        } );

                        buttonIgnorePressThread.start();

                        break;

                    default:
                        // This covers DOWN, MOVE and the other non-UP actions. A MOVE within the
                        // same button returns early so the image is not reset on every move. A
                        // highlighted menu button shows its opened-pressed image. Other buttons
                        // show pressed, unless already pressed without a highlight.
                        if (MotionEvent.ACTION_MOVE == event.getAction() &&
                                mLastPressedFooterButton != null &&
                                mLastPressedFooterButton == fb) {
                            return true;
                        }

                        if ( !fb.isStatePressed() || fb.isStateHighlight()) {
                            if (fb.getId() == FOOTER_BUTTON05_RES_ID &&
                                    fb.isStateHighlight()) {
                                fb.changeImgOpendPressed();

                            } else {
                                fb.changeImgPressed();
                            }
                        }

                        break;

                }

                if (mLastPressedFooterButton == null) {

                } else {
                    // When the finger slides onto another button, the previous one is restored. A
                    // highlighted button goes back to highlight. The menu button goes back to
                    // highlight while the menu is shown. Anything else is released.
                    if (mLastPressedFooterButton != fb) {
                        if (mLastPressedFooterButton.isStatePressed()) {
                            if (mLastPressedFooterButton.isStateHighlight()) {
                                mLastPressedFooterButton.changeImgHighlight();

                            } else {
                                if (mLastPressedFooterButton.isStatePressed()) {
                                    if (mLastPressedFooterButton.getId() == FOOTER_BUTTON05_RES_ID &&
                                            mFooterMenuLayout.isShown()) {
                                        mLastPressedFooterButton.changeImgHighlight();
                                    } else {
                                        mLastPressedFooterButton.changeImgReleased();
                                    }
                                }
                            }
                        }
                    }
                }

                mLastPressedFooterButton = fb;

            } catch (IndexOutOfBoundsException e) {
                // ボタンのない位置へのタッチは無視
            }

            return true;
        }
        // フッタタッチ処理イベント
    };

    // ////////////////////////////////////////////////////////////////////////////////

    /** Footer Menu用のtouch listener */
    private View.OnTouchListener mFooterMenuTouchListener = new View.OnTouchListener() {

        @Override
        public final boolean onTouch( final View view, final MotionEvent event ) {

            // Leaving the menu area releases the last pressed menu button and forgets it, but only
            // when that button is still in the pressed state.
            if (event.getX() < 0 || event.getX() > mFooterMenuLayout.getWidth() ||
                    event.getY() < 0 || event.getY() > mFooterMenuLayout.getHeight()) {
                if (mLastPressedFooterMenuButton != null) {

                    if (mLastPressedFooterMenuButton.isStatePressed()) {
                        mLastPressedFooterMenuButton.changeImgReleased();
                        mLastPressedFooterMenuButton = null;
                    }
                }

                return true;
            }

            // Example: with a column width of 160 and a row height of 150, a touch at (350, 320)
            // gives cell [2][2]. Empty cells of a partly filled last row are null and simply
            // consumed.
            int x = (int)((float)event.getX() / mFooterMenuButtonWidth);

            int y = (int)((float)event.getY() / mFooterMenuRowHeight);

            try {

                FooterButton fb = mFooterMenuButtonArray[y][x];
                if (fb == null) {
                    return true;
                }

                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:

                        // On release, the tapped button returns to its released image. Only a
                        // non-empty URL is reported, and only then does the menu close. A button
                        // with no URL leaves the menu open. The menu also ignores touches for 500
                        // ms.
                        mFooterMenuLayout.setEnabled( false );
                        fb.changeImgReleased();
                        if (fb.getUrl() != null && fb.getUrl().length() != 0) {
                            mEventListener.onFooterMenuButtonClick( fb.getUrl() );
                            footerMenuClose();
                        }
                        Thread buttonIgnorePressThread = new Thread( new Runnable() {
                            public void run() {
                                mUIHandler.postDelayed( new Runnable() {
                                    public void run() {
                                        mFooterMenuLayout.setEnabled( true );
                                    }
                                }, 500 );
                            }
                        } );

                        buttonIgnorePressThread.start();

                        break;

                    default:
                        if (mLastPressedFooterMenuButton != null) {
                        }

                        // Every non-UP event inside a filled cell shows that cell's pressed image.
                        fb.changeImgPressed();

                        break;

                }

                if (mLastPressedFooterMenuButton == null) {

                } else {

                    // Sliding to a different cell releases the previously pressed button, so at
                    // most one menu button looks pressed.
                    if (mLastPressedFooterMenuButton != fb) {
                        if (mLastPressedFooterMenuButton.isStatePressed()) {
                            mLastPressedFooterMenuButton.changeImgReleased();
                        }
                    }
                }

                mLastPressedFooterMenuButton = fb;

            } catch (ArrayIndexOutOfBoundsException e) {
                // ボタンのない位置へのタッチは無視
            }

            return true;
        }
        // フッタメニュータッチ処理イベント
    };

} // class

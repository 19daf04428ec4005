/*
 * Shows a DialogController on the UI thread and can make the calling thread wait on a LoginWaiter
 * for the dialog's result. start shows the indicator with the listener field, then creates and
 * awaits a new waiter. The listener signals that waiter with the result, and stop dismisses the
 * indicator and signals false. show only displays the indicator, with no callback, and returns
 * this for chaining.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;

import com.norratro.utils.android.LoginWaiter;

/**
 * ダイアログ表示と完了待ちを管理するコントローラ
 */
public final class LoadingController {

    private Activity activity;
    DialogController indicator;

    /**
     * コンストラクタ
     */
    LoadingController(Activity activity, DialogController indicator) {
        this.activity = activity;
        this.indicator = indicator;
    }

    /**
     * ダイアログを表示して完了待ちを開始する
     */
    final void start() {
        // The dialog is built on the UI thread while the waiter is created here, so the callback
        // may run before the waiter exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Runs later on the UI thread, so it passes the listener field, and the listener
                // reaches the waiter through a field as well.
                indicator.show(listener);
            }
        });
        waiter = new LoginWaiter();
        waiter.await();
    }

    /**
     * ローディングを開始する
     */
    final LoadingController show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // No callback is given, which suits an indicator such as LoadingDialogManager that
                // ignores it.
                indicator.show(null);
            }
        });
        return this;
    }

    /**
     * ローディングを終止する
     */
    final void stop() {
        if (indicator != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    indicator.dismiss();
                }
            });
        }
        // A null waiter means start has not run, so there is nothing to signal.
        if (waiter != null) {
            waiter.signal(false);
        }
    }

    ////

    /** 完了待ちオブジェクト */
    LoginWaiter waiter = null;
    /** ダイアログ完了コールバック */
    DialogCallback listener = new DialogCallback() {
        @Override
        final void onResult(boolean succeeded) {
            // If the waiter still does not exist after the 500 ms wait, the result is dropped. An
            // interrupt or any other exception is swallowed.
            try {
                if (waiter == null) {
                    // 完了待ちオブジェクトの生成前に呼ばれた場合は少し待つ
                    Thread.sleep(500);
                }
                if (waiter != null) {
                    waiter.signal(succeeded);
                }
            } catch (Exception e) {
            }
        }
    };
}

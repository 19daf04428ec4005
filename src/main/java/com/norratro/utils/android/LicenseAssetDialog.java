/*
 * Reads licenses.txt from the app assets into a string when constructed, then shows it in a
 * scrollable dialog that reveals the text in 5000-character pages. show appends the first page and
 * adds a button that appends one more page per tap. The offset field, shared between show and the
 * button's listener, tracks how much has been appended, and the button hides once the whole text
 * is shown. If reading fails or the text is empty, show does nothing.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.StringIds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ライセンス表示処理を行うクラスです.
 */
public final class LicenseAssetDialog {
    /** コンテキスト. */
    private Context context;
    /** ライセンステキスト. */
    String licenseText;
    /** ページサイズ. */
    private final int pageSize = 5000;
    /** 追加オフセット. */
    int offset = 0;
    /** 「さらに」ボタン. */
    Button moreButton;
    /** ライセンステキスト表示用の{@link TextView}. */
    private TextView textView;

    /**
     * コンストラクタ.
     * @param context {@link Context}
     */
    public LicenseAssetDialog(Context context) {
        // Kept for show; a null context makes show return without doing anything.
        this.context = context;

        // byte配列の作成
        final byte[] buff = new byte[256];
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // ライセンスファイルを開く
        try {
            is = context.getAssets().open("licenses.txt");
            int readedSize = 0;
            // The asset is copied in 256-byte chunks until read returns -1 at end of stream.
            while ((readedSize = is.read(buff, 0, buff.length)) != -1) {
                baos.write(buff, 0, readedSize);
            }
            // The bytes are decoded only after the whole file is read, so a UTF-8 character that
            // spans two chunks stays intact.
            licenseText = baos.toString("utf-8");
        } catch (Exception e) {
        } finally {
            try {
                // Both streams are closed; an IOException while closing is ignored.
                baos.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 文字列を追加します.
     * @param str 追加対象文字列
     * @param offset オフセット(+長さ＜文字列施行の場合は異なる長さを返します)
     * @param length 長さ
     * @return 実際に追加したサイズ
     */
    final int appendPage(String str, int offset, int length) {
        // The length is clamped to what remains; for example, with a 12000-character text, offset
        // 10000 and length 5000, length becomes 2000 and characters 10000 to 12000 are appended.
        if (offset + length >= str.length()) {
            length = str.length() - offset;
        }
        // append takes an end index rather than a length, hence offset + length.
        textView.append(str, offset, offset + length);
        return length;
    }

    /**
     * ライセンス情報ダイアログの表示.
     */
    public final void show() {
        // Returns silently, so the caller gets no dialog and no error.
        if (context == null || licenseText == null || licenseText.length() == 0) {
            return;
        }

        // ゲーム独自のTextViewのみの構造(ライセンスのみ)
        textView = new TextView(context);
        // The returned count, not pageSize, advances offset, so offset never passes the text
        // length.
        offset += appendPage(licenseText, offset, pageSize);

        // more button 表示バージョン用設定(last page以外)
        moreButton = new Button(context);
        moreButton.setText(StringIds.moreLabel);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap appends the next page after the current offset.
                offset += appendPage(licenseText, offset, pageSize);
                if (offset >= licenseText.length()) {
                    moreButton.setVisibility(View.GONE);
                }
            }
        });

        // 初期表示時 追加する文字列がempty(cursorが最後にきている場合)
        if (offset >= licenseText.length()) {
            moreButton.setVisibility(View.GONE);
        }

        // 作成
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(textView);
        linearLayout.addView(moreButton);

        // The ScrollView lets the growing text and the button scroll inside the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(linearLayout);

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(scrollView);
        ad.setNegativeButton(context.getString(StringIds.closeLabel), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Back or a tap outside closes the dialog, just as the close button does.
        ad.setCancelable(true);
        ad.show();
    }
}

/*
 * Reads a license text file from a given path when constructed, then shows it in a scrollable
 * dialog that reveals the text in 5000-character pages. show appends the first page and adds a
 * button that appends one more page per tap. The offset field, shared between show and the button
 * listener, records how far the text has been appended, and the button is hidden once the end is
 * reached. A read failure is logged and leaves the text null, which makes show do nothing.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ライセンス表示用ダイアログクラスです.
 */
public final class LicenseFileDialog {
    /** Context. */
    private Context context;
    /** ライセンステキスト. */
    String licenseText = null;
    /** ページ単位のサイズ. */
    private final int pageSize = 5000;
    /** 現在のオフセット. */
    int offset = 0;
    /** さらにボタン. */
    Button moreButton;
    /**  ライセンステキスト表示用.{@link TextView}. */
    private TextView textView;
    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param licensePath ライセンスファイルのパス
     */
    public LicenseFileDialog(Context context, String licensePath) {
        // A null context makes show return without showing a dialog.
        this.context = context;

        // byte配列の作成
        final byte[] buff = new byte[256];
        FileInputStream fis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // ライセンスファイルを開く
        try {
            // licensePath is read as a file-system path; a missing file throws, and the catch
            // below logs it.
            File fd = new File(licensePath);
            fis = new FileInputStream(fd);
            int readedSize = 0;
            // Copies the file in 256-byte chunks until read returns -1 at end of file.
            while ((readedSize = fis.read(buff, 0, buff.length)) != -1) {
                baos.write(buff, 0, readedSize);
            }
            // The bytes are decoded as UTF-8 only after the whole file is read, so multibyte
            // characters split across chunks come out whole.
            licenseText = baos.toString("utf-8");
        } catch (Exception e) {
            // On failure licenseText stays null, and show then returns without a dialog.
            RuntimeLog.logDebug("LicensesDialogGame error:" + e);
        } finally {
            try {
                // Both streams are closed; an IOException while closing is ignored.
                baos.close();
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * ざっくり文字列を追加します(必ずサイズ分追加はしませんので、戻り値を受け取りoffset加算を必ず行ってください).
     * @param str 追加対象文字列
     * @param offset オフセット(+長さ＜文字列施行の場合は異なる長さを返します)
     * @param length 長さ
     * @return 実際に追加したサイズ
     */
    final int appendPage(String str, int offset, int length) {
        // Clamps to the remaining text; for example, with length 7000, offset 5000 and page 5000,
        // 10000 >= 7000, so only 2000 characters are appended and returned.
        if (offset + length >= str.length()) {
            length = str.length() - offset;
        }
        // The third argument of append is an end index, not a count.
        textView.append(str, offset, offset + length);
        return length;
    }

    /**
     * ライセンス情報ダイアログの表示.
     */
    public final void show() {
        // Missing context or empty text ends the call quietly, with no dialog shown.
        if (context == null || licenseText == null || licenseText.length() == 0) {
            return;
        }

        // ゲーム独自のTextViewのみの構造(ライセンスのみ)
        textView = new TextView(context);
        // offset advances by the count actually appended, so it stops at the text length.
        offset += appendPage(licenseText, offset, pageSize);

        // more button 表示バージョン用設定(last page以外)
        moreButton = new Button(context);
        moreButton.setText(StringIds.moreLabel);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap appends the next page, starting from the current offset.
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

        // The ScrollView wraps the layout so long text stays scrollable inside the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(linearLayout);

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(scrollView);
        ad.setNegativeButton(context.getString(StringIds.closeLabel), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The back key or a tap outside also dismisses the dialog.
        ad.setCancelable(true);
        ad.show();
    }
}

package jp.co.dorvavio.dtalkercameratalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;

public class DTCA2_SslAlertDialog {
    private SslErrorHandler handler = null;
    private AlertDialog dialog = null;

    public DTCA2_SslAlertDialog(SslErrorHandler _handler, Activity _activity) {
        if (_handler==null || _activity==null)
            return;
        handler = _handler;
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        // "メッセージ" を設定
        builder.setMessage("ssl証明書が正しくありません。ページを開きますか？");

        // "YES" ボタン
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        // "No" ボタン
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}

/*
 * Builds a one-button alert for an SSL certificate error whose OK cancels the given
 * SslErrorHandler, so the page load does not go on. If either constructor argument is null, the
 * constructor returns early and dialog stays null, so show must only be called on an object built
 * with both.
 */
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
        builder.setMessage("ssl証明書が正しくありません。ページを開けません。");

        // "OK" ボタン: 証明書が正しくないページは開かない
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The handler saved by the constructor is cancelled.
                handler.cancel();
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}

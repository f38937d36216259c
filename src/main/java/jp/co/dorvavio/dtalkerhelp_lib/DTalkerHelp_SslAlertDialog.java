/*
 * Builds a dialog for a WebView SSL error whose OK button calls cancel on the given
 * SslErrorHandler, so the page is not loaded. If either argument is null, the constructor returns
 * early and leaves dialog null, so show() needs both arguments to have been non-null.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public class DTalkerHelp_SslAlertDialog {
    private SslErrorHandler handler = null;
    private AlertDialog dialog = null;
    
    public DTalkerHelp_SslAlertDialog(SslErrorHandler handlerA,Activity activityA){
        super();
        
        if(handlerA==null || activityA==null) return;
        
        handler = handlerA;
        AlertDialog.Builder builder = new AlertDialog.Builder(activityA);
        builder.setMessage("ssl証明書が正しくありません。ページを開けません。"); 
        
        //証明書が正しくないページは開かない
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                handler.cancel(); 
            }
        });
        
        dialog = builder.create();
    
    }
    public void show(){
        dialog.show();
    }
}

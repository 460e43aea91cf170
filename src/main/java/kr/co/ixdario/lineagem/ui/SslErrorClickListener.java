/*
 * Answers a WebView SSL error dialog: the positive button lets the load proceed, and any other
 * button cancels it. The handler reference is then dropped and the dialog dismissed.
 */
package kr.co.ixdario.lineagem.ui;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public class SslErrorClickListener implements DialogInterface.OnClickListener {

    private SslErrorHandler handler;

    public SslErrorClickListener(SslErrorHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            handler.proceed();
        } else {
            handler.cancel();
        }

        handler = null;

        dialog.dismiss();
    }
}

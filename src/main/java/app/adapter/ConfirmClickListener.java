/*
 * Runs when the OK button of the return confirmation is tapped. It dismisses the dialog, then
 * passes the loan id and position stored in the ReturnClickListener to the bookshelf adapter's
 * ReturnListener.
 */
package app.adapter;

import android.view.View;

import app.dialog.CustomAlertDialog;

public class ConfirmClickListener implements View.OnClickListener {

    public final CustomAlertDialog dialog;
    public final ReturnClickListener returnClickListener;

    public ConfirmClickListener(ReturnClickListener returnClickListener, CustomAlertDialog dialog) {
        this.returnClickListener = returnClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dialog.dismiss();
        returnClickListener.adapter.listener.onReturn(returnClickListener.loanId, returnClickListener.position);
    }
}

/*
 * Handles a bookshelf row's return button by building a new CustomAlertDialog on each tap that
 * asks the user to confirm. The dialog's OK button gets a ConfirmClickListener that holds this
 * object and reads its adapter, loanId and position.
 */
package app.adapter;

import android.view.View;

import app.dialog.CustomAlertDialog;

import id.weldelin.istkalbis.R;

public class ReturnClickListener implements View.OnClickListener {

    public final BookshelfAdapter adapter;
    public final String loanId;
    public final int position;

    public ReturnClickListener(BookshelfAdapter adapter, String loanId, int position) {
        this.adapter = adapter;
        this.loanId = loanId;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        CustomAlertDialog dialog = new CustomAlertDialog(adapter.context);

        dialog.setTitleText(adapter.context.getString(R.string.confirm));
        dialog.showMessage(adapter.context.getString(R.string.confirm_book_return));

        dialog.okButton.setOnClickListener(new ConfirmClickListener(this, dialog));

        dialog.create().show();
    }
}

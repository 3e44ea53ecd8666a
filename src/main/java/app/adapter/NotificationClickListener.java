/*
 * Shows one notification in a CustomAlertDialog when its row is tapped, using the values fixed
 * when the row was bound. Its public fields are read by ReadClickListener, which handles the
 * dialog's OK button.
 */
package app.adapter;

import android.view.View;

import app.dialog.CustomAlertDialog;

import java.util.HashMap;

public class NotificationClickListener implements View.OnClickListener {

    public final NotificationAdapter adapter;
    public final String title;
    public final String message;
    public final String read;
    public final String id;
    public final HashMap item;
    public final int position;

    public NotificationClickListener(NotificationAdapter adapter, String title, String message, String read, String id, HashMap item, int position) {
        this.adapter = adapter;
        this.title = title;
        this.message = message;
        this.read = read;
        this.id = id;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        CustomAlertDialog dialog = new CustomAlertDialog(this.adapter.context);

        dialog.setTitleText(this.title);
        dialog.showMessage(this.message);
        // Only an OK button is shown, so dismissing through OK is what runs the read handling.
        dialog.cancelButton.setVisibility(View.GONE);
        dialog.okButton.setOnClickListener( new ReadClickListener(this, dialog) );
        dialog.create().show();
    }
}

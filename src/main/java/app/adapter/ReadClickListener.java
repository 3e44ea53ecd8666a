/*
 * Handles OK in a notification dialog: an unread notification is stored as read, its row refreshed
 * and a local broadcast sent; the dialog is then dismissed in every case.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.CustomAlertDialog;

public class ReadClickListener implements View.OnClickListener {

    public final NotificationClickListener clickListener;
    public final CustomAlertDialog dialog;

    public ReadClickListener(NotificationClickListener clickListener, CustomAlertDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // Uses the read value captured at bind time, so tapping OK on an already read notification
        // only closes the dialog.
        if (this.clickListener.read.equals("0")) {

            this.clickListener.adapter.parser.markNotificationRead(clickListener.id);
            this.clickListener.item.put("read", "1");
            // The map is the same object the adapter bound, so the "1" written above is already in
            // the list; the full refresh then redraws the row white.
            this.clickListener.adapter.items.set(clickListener.position, clickListener.item);
            this.clickListener.adapter.notifyDataSetChanged();

            // Sent in this process only, with no extras, for any receiver registered for this
            // action.
            Intent i = new Intent("BROADCAST_NOTIFICATION");
            LocalBroadcastManager.getInstance( this.clickListener.adapter.context ).sendBroadcast(i);
        }
        this.dialog.dialog.dismiss();
    }
}

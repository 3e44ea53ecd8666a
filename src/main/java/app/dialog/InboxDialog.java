/*
 * Shows one inbox message's title, send date and body in a dialog with a transparent window.
 * Callers set the text with setDetails, before or after create(). No cancel flag is set, so the
 * builder's default lets back presses or outside taps close it.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

public class InboxDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;

    private TextView titleView;
    private TextView dateView;
    private TextView messageView;

    public InboxDialog(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.inbox_dialog, null);
        setView(view);

        // ambil id title
        titleView = view.findViewById(R.id.title);

        // ambil id tanggal kirim inbox
        dateView = view.findViewById(R.id.date);

        // ambil id tulisan
        messageView = view.findViewById(R.id.message);
    }

    /**
     * Writes straight to the inflated views, so calling it after the dialog is shown updates the
     * visible text.
     */
    public void setDetails(String title, String date, String message) {

        // pengaturan title
        titleView.setText(title);

        // pengaturan tanggal inbox
        dateView.setText(date);

        // pengaturan isi pesan
        messageView.setText(message);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        // Clears the default frame so only the inflated layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}

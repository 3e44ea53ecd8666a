/*
 * Shows a non-cancelable progress dialog with a changeable status line. The caller creates and
 * shows it and updates the text through setProgressText. It must be closed through the AlertDialog
 * returned by create(), since this builder has no close method of its own.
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

public class LoadingDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;
    private TextView progressText;

    public LoadingDialog(@NonNull Context context) {
        super(context);

        // ambil view
        view = LayoutInflater.from(context).inflate(R.layout.loading_alert_dialog, null);

        // ambil id teks progress
        progressText = view.findViewById(R.id.progressText);

        // pindahkan view ke dialog builder
        setView(view);
        setCancelable(false);
    }

    /**
     * Updates the inflated TextView directly, so it works both before create() and while the
     * dialog is showing.
     */
    public void setProgressText(String progressText) {

        // set text progress
        this.progressText.setText(progressText);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        // The transparent window lets only the layout's own background show around the progress
        // view.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}

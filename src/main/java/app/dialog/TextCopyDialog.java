/*
 * Offers a text passage for copying and shows a totalAllowed string next to it. setCopyContent
 * fills both labels and keeps the passage, and create() builds the AlertDialog with a transparent
 * window and wires the buttons. Copy dismisses and hands the stored passage to the
 * OnTextCopyListener, while cancel only dismisses. Any clipboard work is left to the listener.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

public class TextCopyDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;

    private TextView allowedView;
    private TextView textView;
    private Button copyButton;
    private Button cancelButton;

    private OnTextCopyListener listener;
    /**
     * Holds the exact string passed to setCopyContent, or null if that method was never called.
     */
    private String copiedText;

    public TextCopyDialog(@NonNull Context context, OnTextCopyListener listener) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.text_copy_dialog, null);
        setView(view);
        // No cancel flag is set, so the builder's default lets back presses or outside taps close
        // the dialog without calling the listener.
        this.listener = listener;

        // ambil id total diizinkan
        allowedView = view.findViewById(R.id.totalAllowed);

        // ambil id text
        textView = view.findViewById(R.id.textToCopy);

        // ambil id tombol
        copyButton = view.findViewById(R.id.btnCopy);
        cancelButton = view.findViewById(R.id.btnCancel);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then passes copiedText as it stands at the moment of the tap.
                dialog.dismiss();
                listener.onTextCopy(copiedText);
            }
        });
        return dialog;
    }

    /**
     * Can be called before or after create(), since it writes to views kept from the constructor
     * and the copy handler reads copiedText only when tapped.
     */
    public void setCopyContent(String totalAllowed, String copiedText) {

        // set text total diizinkan
        allowedView.setText(totalAllowed);

        // set text yang dibisa di copy
        this.textView.setText(copiedText);

        // simpan text untuk di copy
        this.copiedText = copiedText;
    }

    public interface OnTextCopyListener {
        void onTextCopy(String copiedText);
    }
}

/*
 * Offers speech and copy actions for a piece of selected text. The constructor inflates the
 * layout, finds the three buttons and keeps the text and the TextActionListener. create() clears
 * the window background and wires the buttons: speech and copy pass the stored text to the
 * listener, and close only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

public class AnnotationSelectDialog extends AlertDialog.Builder {

    public AlertDialog dialog;

    public View view;
    /**
     * The same string goes unchanged to both onTextCopy and onTextToSpeech.
     */
    public String text;
    public TextView speechButton, copyButton;
    public ImageButton closeButton;
    public TextActionListener listener;

    public  AnnotationSelectDialog(@NonNull Context context, String text, TextActionListener listener) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.annotation_select_dialog, null);
        setView(view);

        speechButton = view.findViewById(R.id.btnSpeech);
        copyButton = view.findViewById(R.id.btnCopy);
        closeButton = view.findViewById(R.id.btnClose);
        this.text = text;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal is requested before the listener runs, so the callback is called while
                // the dialog is already closing; copy and speech both follow this order.
                dialog.dismiss();
                listener.onTextCopy(text);
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onTextToSpeech(text);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface TextActionListener
    {
        void onTextToSpeech(String text);
        void onTextCopy(String text);
    }
}

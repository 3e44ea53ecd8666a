/*
 * Shows delete and share actions for one BaseAnnot and hands that same annotation back to
 * AnnotationActionListener. The constructor inflates the layout, finds the two labels and the
 * close button, and stores the listener and the annotation. create() builds the dialog, clears its
 * window background and attaches the click handlers, so it must run before any tap works.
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

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;

import id.weldelin.istkalbis.R;

public class AnnotationDialog extends AlertDialog.Builder {

    public AlertDialog dialog;

    public View view;
    public BaseAnnot annot;
    public TextView deleteLabel, shareLabel;
    public ImageButton closeButton;
    public AnnotationActionListener listener;

    public interface AnnotationActionListener
    {
        void onDelete(BaseAnnot annot);
        void onShare(BaseAnnot annot);
    }

    public AnnotationDialog(@NonNull Context context, AnnotationActionListener listener, BaseAnnot annot) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.annotation_dialog, null);
        setView(view);
        // With cancelling turned off, the back key and taps outside leave the dialog open; it
        // closes only through the close button, delete or share.
        setCancelable(false);

        deleteLabel = view.findViewById(R.id.annotationDelete);
        shareLabel = view.findViewById(R.id.annotationShare);
        closeButton = view.findViewById(R.id.btnClose);

        this.listener = listener;
        this.annot = annot;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing calls no listener method, so the caller is not told when the user leaves
                // this way.
                dialog.dismiss();
            }
        });

        deleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(annot);
                dialog.dismiss();
            }
        });

        shareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShare(annot);
                dialog.dismiss();
            }
        });

        return dialog;
    }
}

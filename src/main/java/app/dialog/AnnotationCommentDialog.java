/*
 * Builds a note editor dialog with title and text fields and save and delete buttons. The
 * constructor inflates the layout and stores the index. setNote can fill both fields before the
 * dialog is shown, because the views exist from construction. create() makes save pass the current
 * field text to CommentListener.onSave and delete pass the stored index to onDelete, and each then
 * dismisses.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

public class AnnotationCommentDialog extends AlertDialog.Builder {

    public AlertDialog dialog;

    public View view;
    public ImageButton saveButton, deleteButton;
    public EditText titleInput, textInput;
    /**
     * The dialog does nothing else with this value; it is only handed back through onDelete so the
     * caller knows which note to remove.
     */
    public int index;
    public CommentListener listener;

    public interface CommentListener
    {
        void onSave(String title, String comment);
        void onDelete(int index);
    }

    public AnnotationCommentDialog(@NonNull Context context, int index, CommentListener listener) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.annotation_comment_dialog, null);
        setView(view);

        saveButton = view.findViewById(R.id.btnSave);
        deleteButton = view.findViewById(R.id.btnDelete);
        titleInput = view.findViewById(R.id.noteTitle);
        textInput = view.findViewById(R.id.noteText);

        this.index = index;
        this.listener = listener;
    }

    public void setNote(String title, String comment)
    {
        titleInput.setText(title);
        textInput.setText(comment);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(index);
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time, so edits made after setNote are what get
                // saved, and empty fields give empty strings.
                listener.onSave(titleInput.getText().toString(), textInput.getText().toString());
                dialog.dismiss();
            }
        });

        return dialog;
    }
}

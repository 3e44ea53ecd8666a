/*
 * Collects the text of a reading invitation in a non-cancelable dialog. create() builds the
 * AlertDialog and wires both buttons: cancel just dismisses, while send checks that the message is
 * not blank. If the check passes, send hands the text to the OnInvitationSendListener and only
 * then closes. A failed check leaves the dialog open with the validation error shown on the field.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import id.weldelin.istkalbis.R;

public class InvitationDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;

    private EditText messageInput;
    private Button cancelButton;
    private Button sendButton;
    /**
     * Kept so the validation error string can be loaded when send is tapped.
     */
    private Context context;

    private OnInvitationSendListener listener;

    public InvitationDialog(@NonNull Context context, OnInvitationSendListener listener) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.reader_invitation_dialog, null);
        setView(view);
        setCancelable(false);

        // ambil id tulisan undangan
        messageInput = view.findViewById(R.id.message);

        // ambil id tombol
        cancelButton = view.findViewById(R.id.btnCancel);
        sendButton = view.findViewById(R.id.btnSend);

        this.context = context;
        this.listener = listener;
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

        // A new validator is built on each tap, so rules do not pile up across presses. The
        // pattern accepts any text holding at least one non-whitespace character: "  hi" passes,
        // while a message of only spaces or line breaks fails and shows
        // validate_invitation_message.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // objek validator
                AwesomeValidation validator = new AwesomeValidation(ValidationStyle.BASIC);

                // validasi tulisan undangan
                validator.addValidation(messageInput,
                        "(?m)^\\s*\\S+[\\s\\S]*$",
                        context.getString(R.string.validate_invitation_message));

                // validasi sukses!!!
                if(validator.validate()) {

                    // kirimkan isi pesan
                    listener.onSend(messageInput.getText().toString());

                    // tutup dialog
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    /**
     * Receives the message exactly as typed, including any leading or trailing whitespace.
     */
    public interface OnInvitationSendListener {
        void onSend(String invitationMessage);
    }
}

/*
 * Asks the user to accept or decline a reader's request, showing a title, full name, message and
 * circular profile photo. The user name is fixed at construction, the setters fill the views, and
 * create() builds the non-cancelable AlertDialog and wires the buttons. Decline only dismisses
 * without any callback. Accept dismisses and passes that user name to the OnAcceptListener.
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

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.istkalbis.R;

public class ReaderPermissionDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;

    private TextView titleView;
    private TextView nameView;
    private TextView messageView;
    private CircleImageView profileImage;

    private Button acceptButton;
    private Button declineButton;

    private OnAcceptListener listener;
    /**
     * Set once in the constructor and returned unchanged on accept. It is separate from the full
     * name shown on screen, which setFullName controls.
     */
    private String userName;
    private Context context;

    public ReaderPermissionDialog(@NonNull Context context, String userName, OnAcceptListener listener) {
        super(context);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.reader_permission_dialog, null);
        setView(view);
        // Back presses and outside taps are ignored, so the user must pick one of the two buttons.
        setCancelable(false);

        // ambil id title
        titleView = view.findViewById(R.id.title);

        // ambil id tulisan nama user
        nameView = view.findViewById(R.id.fullname);

        // ambil id tulisan pesan
        messageView = view.findViewById(R.id.message);

        // ambil id foto profile
        profileImage = view.findViewById(R.id.imageProfile);

        // ambil id tombol
        acceptButton = view.findViewById(R.id.btnAccept);
        declineButton = view.findViewById(R.id.btnDecline);

        this.listener = listener;
        this.userName = userName;
    }

    public void setTitleText(String title) {

        // set text title
        titleView.setText(title);
    }

    public void setFullName(String fullName) {

        // set text nama asli
        nameView.setText(fullName);
    }

    /**
     * fit() waits until the view is measured, and centerCrop then fills it. The launcher icon is
     * shown during the load and stays if the load fails.
     */
    public void loadProfileImage(String imageUrl) {

        // load foto profil
        RequestCreator request = Picasso.get().load(imageUrl);
        request.fit();
        request.centerCrop();
        request.placeholder(R.mipmap.ic_launcher);
        request.error(R.mipmap.ic_launcher);
        request.into(profileImage);
    }

    public void setMessage(String message) {

        // set text pesan
        messageView.setText(message);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // The button handlers close this exact instance, so they are attached only after it is
        // created.
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Declining reports nothing to the caller; only acceptance triggers the listener.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // kirimkan username
                listener.onAccept(userName);
            }
        });
        return dialog;
    }

    /**
     * Receives the user name given to the constructor, not any value read from the views.
     */
    public interface OnAcceptListener {
        void onAccept(String userName);
    }
}

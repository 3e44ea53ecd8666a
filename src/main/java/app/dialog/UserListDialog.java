/*
 * Shows a caller-supplied DonationUserAdapter in a two-column grid with an OK button. The
 * constructor inflates the layout, sets up the grid and its spacing, and stores the user id.
 * create() builds the AlertDialog and binds OK to dismiss it and pass that id to the
 * OnSelectListener. Unlike the other dialogs here, it keeps the default window background and
 * remains cancelable.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DonationUserAdapter;
import app.adapter.GridSpacingItemDecoration;

import id.weldelin.istkalbis.R;

public class UserListDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private Button okButton;
    private OnSelectListener listener;
    /**
     * Fixed at construction. OK returns this value, not anything read from the grid.
     */
    private String userId;

    public UserListDialog(@NonNull Context context, DonationUserAdapter adapter, String userId, OnSelectListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.donation_user_dialog, null);
        setView(view);

        // ambil id recycler
        recyclerView = view.findViewById(R.id.recyclerView);

        // pengaturan grid
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        // pasang adapter
        recyclerView.setAdapter(adapter);

        // atur jarak antar item
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(8, context));

        // ambil id tombol
        okButton = view.findViewById(R.id.btnOK);

        this.listener = listener;
        this.userId = userId;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // The OK handler dismisses this instance, so it is bound only after the dialog exists.
        dialog = super.create();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onSelect(userId);
            }
        });
        return dialog;
    }

    /**
     * Receives the user id given to the constructor.
     */
    public interface OnSelectListener {
        void onSelect(String userId);
    }
}

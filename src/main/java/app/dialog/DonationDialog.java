/*
 * Builds a non-cancelable book donation dialog that shows a book's title, author, publisher and
 * rounded cover image. Callers fill the views through the setters, set the book id, then call
 * create(). create() makes the AlertDialog, clears its window background and wires the buttons.
 * The close button only dismisses, while the cart button dismisses and passes the stored book id
 * to the OnCartListener given at construction.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

import app.storage.RoundedCornersTransform;

import id.weldelin.istkalbis.R;

public class DonationDialog extends AlertDialog.Builder {

    /**
     * Assigned only in create(). The button handlers dismiss this instance, so they are bound
     * there and not in the constructor.
     */
    private AlertDialog dialog;
    private View view;

    private TextView titleView;
    private TextView authorView;
    private TextView publisherView;
    private ImageView coverView;

    private Button cartButton;
    private ImageButton closeButton;

    private OnCartListener listener;
    /**
     * Read when the cart button is tapped, not when create() runs, so setBookId may be called any
     * time before the tap. If it is never set, the listener receives null.
     */
    private String bookId;

    public DonationDialog(@NonNull Context context, OnCartListener listener) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.donation_dialog, null);
        setView(view);
        // With cancel disabled, back presses and outside taps do nothing, so the close and cart
        // buttons are the only ways out.
        setCancelable(false);

        // ambil id judul buku
        titleView = view.findViewById(R.id.bookTitle);

        // ambil id penulis
        authorView = view.findViewById(R.id.bookAuthor);

        // ambil id penerbit
        publisherView = view.findViewById(R.id.bookPublisher);

        // ambil id foto cover buku
        coverView = view.findViewById(R.id.bookCover);

        // ambil id tombol
        cartButton = view.findViewById(R.id.btnCart);
        closeButton = view.findViewById(R.id.btnClose);

        this.listener = listener;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void loadCover(String coverUrl) {

        // load foto cover
        RequestCreator request = Picasso.get().load(coverUrl);
        // fit() sizes the image to the ImageView's measured bounds, and centerCrop fills those
        // bounds by cropping the overflow.
        request.fit();
        request.centerCrop();
        request.transform(new RoundedCornersTransform(22,0));
        request.into(coverView);
    }

    public void setTitleText(String title) {

        // set judul buku
        titleView.setText(title);
    }

    public void setAuthor(String author) {

        // set penulis
        authorView.setText(author);
    }

    public void setPublisher(String publisher) {

        // set penerbit
        publisherView.setText(publisher);
    }

    @NonNull
    @Override
    public AlertDialog create() {

        dialog = super.create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Dismisses first and then notifies, so the listener runs with the dialog already closing.
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onCart(bookId);
            }
        });
        return dialog;
    }

    /**
     * Receives the book id stored through setBookId when the cart button is tapped.
     */
    public interface OnCartListener {
        void onCart(String bookId);
    }
}

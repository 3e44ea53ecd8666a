/*
 * Shows borrowed books in a RecyclerView and lets the user read or return each one.
 * onBindViewHolder copies a row's string map into two JSON objects, result and bookInfo, which the
 * reader screen receives as string extras. Tapping the row first asks the server through
 * AppDataStore whether the loan is still valid, with a shared loading dialog shown during the
 * call. The return button goes through ReturnClickListener and then ConfirmClickListener, which
 * finally call the owner's ReturnListener with the row's loan id and position.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.LoadingDialog;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Picasso;

import id.weldelin.istkalbis.R;
import id.weldelin.istkalbis.Reader;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;
    public AppDataStore api;

    public LoadingDialog dialogBuilder;
    /**
     * Built once in the constructor from dialogBuilder and reused by every row's tap, so only one
     * loading dialog exists per adapter.
     */
    public AlertDialog loadingDialog;
    public ReturnListener listener;

    public class BookshelfViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView author;
        public ImageButton returnButton;
        public RelativeLayout container;

        public BookshelfViewHolder(@NonNull View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.bookCover);
            title = itemView.findViewById(R.id.bookTitle);
            author = itemView.findViewById(R.id.bookAuthor);
            returnButton = itemView.findViewById(R.id.btnReturn);
            container = itemView.findViewById(R.id.container);
        }
    }

    /**
     * Implemented by the owner to carry out the return. The adapter itself only collects the loan
     * id ("id_pinjam") and the position bound at that time.
     */
    public interface ReturnListener {
        void onReturn(String id, int position);
    }

    public BookshelfAdapter(ArrayList<HashMap<String, String>> items, Context context, ReturnListener listener) {
        this.context = context;
        this.items = items;

        // Obtained once and shared by every row's click handler for the loan check.
        api = AppDataStore.getInstance(context);
        this.listener = listener;

        dialogBuilder = new LoadingDialog(context);

        loadingDialog = dialogBuilder.create();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final HashMap<String, String> item = items.get(position);

        final String id = item.get("id");
        String title = item.get("judul_buku");
        String author = item.get("nama_penulis");
        final String loanId = item.get("id_pinjam");

        // If building either JSON object throws, the rest of the binding is skipped, including the
        // title, cover and both click listeners; the exception is only printed.
        try {

            // Keys missing from the map yield null, and org.json's put with a null value removes
            // the key, so the resulting JSON simply omits those fields.
            final JSONObject result = new JSONObject();

            result.put("file_anotasi", item.get("url_anotasi"));
            result.put("nama_anotasi", item.get("anotasi"));

            // The reader is always opened at page index 0 from this screen.
            result.put("page_index", 0);

            result.put("copyDaftarPustaka", item.get("copyDaftarPustaka"));
            result.put("copyTextInfo", item.get("copyTextInfo"));

            result.put("bacakan", item.get("bacakan"));
            result.put("bahasa", item.get("bahasa"));

            // Carries the book's descriptive data under the reader's key names, for example
            // "judul_buku" stored as "judul" and "cover" stored as "cover_file", plus the six
            // citation-style strings.
            JSONObject bookInfo = new JSONObject();

            bookInfo.put("halaman_romawi", item.get("halaman_romawi"));
            bookInfo.put("penulis", item.get("nama_penulis"));
            bookInfo.put("penerbit", item.get("nama_penerbit"));
            bookInfo.put("isbn", item.get("isbn"));
            bookInfo.put("cover_file", item.get("cover"));
            bookInfo.put("id", item.get("id"));
            bookInfo.put("judul", item.get("judul_buku"));
            bookInfo.put("nama_android_file", item.get("filename"));

            bookInfo.put("tahun_terbit", item.get("tahun_terbit"));

            bookInfo.put("mla_style", item.get("mla_style"));
            bookInfo.put("chicago_style", item.get("chicago_style"));
            bookInfo.put("turabian_style", item.get("turabian_style"));
            bookInfo.put("apa_style", item.get("apa_style"));
            bookInfo.put("harvard_style", item.get("harvard_style"));
            bookInfo.put("ieee_style", item.get("ieee_style"));


            final BookshelfViewHolder itemHolder = (BookshelfViewHolder) holder;

            itemHolder.title.setText(title);
            itemHolder.author.setText(author);

            // fit and centerCrop fill the cover view edge to edge, cropping the overflow before
            // the rounded-corner transform is applied.
            RequestCreator loader = Picasso.get().load(item.get("cover"));

            loader.fit();
            loader.centerCrop();

            loader.transform(new RoundedCornersTransform(
                    22, 0
            ));

            loader.into(itemHolder.cover);

            // A new listener is made on each bind and captures this bind's loan id and position,
            // replacing any listener left on a recycled holder.
            itemHolder.returnButton.setOnClickListener(new ReturnClickListener(this, loanId, position));

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown before the request is sent, and the same dialog instance is passed to
                    // api.post as its last argument.
                    loadingDialog.show();

                    FormBody.Builder builder = new FormBody.Builder();

                    builder.add("id_konten", id);

                    FormBody payload = builder.build();

                    // Check that the loan is still valid before opening the reader
                    api.post("https://ebooks.example/api/wl/checkPinjam", payload, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            try {
                                int code = response.getInt("code");

                                // Only code 200 leads to the validity check. Any other code shows
                                // the server's "msg" and keeps the row.
                                if (code == 200) {
                                    int isValid = response.getInt("valid");

                                    // A positive "valid" opens Reader with read_mode false and
                                    // both JSON strings. Zero or less means the loan has ended, so
                                    // the row is dropped from the list.
                                    if (isValid > 0) {
                                        Intent reader = new Intent(context, Reader.class);

                                        reader.putExtra("read_mode", false);
                                        reader.putExtra("data", bookInfo.toString());
                                        reader.putExtra("result", result.toString());
                                        context.startActivity(reader);
                                    } else {
                                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();

                                        // Removes by the position captured at bind time.
                                        // notifyItemRangeChanged then rebinds the rows from that
                                        // index onward, so their listeners capture their new,
                                        // shifted positions.
                                        items.remove(position);
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, getItemCount());
                                    }
                                } else {
                                    Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject response) {
                            // Authentication failures skip the response handling above and go
                            // straight to api.handleAuthError.
                            api.handleAuthError();
                        }
                    }, loadingDialog);
                }
            });

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row keeps its layout params and
        // RecyclerView adds it to the list itself.
        View view = LayoutInflater.from(context).inflate(R.layout.bookshelf_item, parent, false);
        return new BookshelfViewHolder(view);
    }
}

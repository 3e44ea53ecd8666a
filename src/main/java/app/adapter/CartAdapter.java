/*
 * Shows cart rows from string maps, and each row's delete button removes that item. The delete
 * button posts the row's "id_konten" as a form through AppDataStore.postForm while a shared
 * loading dialog is shown. On a 200 code the item is removed, the list is redrawn and a
 * "BROADCAST_CART" local broadcast is sent. The hosting DonationCart then either resets its total
 * from the response or shows its empty state, and other codes show the server's "msg". The context
 * must therefore be a DonationCart, and the dialog and data store are created once per adapter and
 * shared by every row.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import app.dialog.LoadingDialog;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;
import id.weldelin.istkalbis.DonationCart;
import id.weldelin.istkalbis.R;
import okhttp3.FormBody;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * Built once in the constructor; the dialog created from it is shown on each delete and passed
     * to postForm.
     */
    public LoadingDialog dialogBuilder;
    public AlertDialog dialog;
    public AppDataStore api;

    public CartAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        this.dialogBuilder  = new LoadingDialog(this.context);
        this.dialog = this.dialogBuilder.create();
        this.api = AppDataStore.getInstance(this.context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final HashMap<String, String> data = items.get(position);
        final String contentId = data.get("id_konten");
        String title = data.get("judul");
        String author = data.get("penulis");
        String publisher = data.get("penerbit");
        String price = data.get("harga_desimal");
        String qty = data.get("qty");
        String image = data.get("img_file");

        final CartHolder cHolder = (CartHolder) holder;
        cHolder.title.setText(title);
        cHolder.author.setText(author);
        cHolder.publisher.setText(publisher);
        // For example, "qty" "2" gives "<quantity string> : 2"; the price is shown exactly as
        // "harga_desimal" holds it.
        String sQty = this.context.getString(R.string.quantity) + " : " + qty;
        cHolder.quantity.setText(sQty);
        cHolder.price.setText(price);

        // The image is loaded from "img_file" without checking the key first, unlike
        // BookListAdapter.
        RequestCreator request = Picasso.get().load(image);
        request.fit();
        request.centerCrop();
        request.transform(new RoundedCornersTransform(22,0));
        request.into(cHolder.coverImage);

        cHolder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The dialog is shown before the request starts and is given to postForm as its
                // last argument.
                dialog.show();

                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_konten",contentId);

                FormBody body = builder.build();
                api.postForm("https://books.example/api/wl/deleteTroli", body, new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject d) {
                        api.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject result) {
                        try {
                            Log.d("BOOKSHELF", result.toString());
                            int code = result.getInt("code");
                            if(code == 200){
                                // notifyDataSetChanged rebinds every row, so each delete listener
                                // is set again with its row's new position after the shift.
                                items.remove(position);
                                notifyDataSetChanged();

                                //update cart count
                                Intent intent = new Intent("BROADCAST_CART");
                                // Sent in-process through LocalBroadcastManager, so only receivers
                                // registered in this app for "BROADCAST_CART" get it.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                // The cast needs the context to be a DonationCart. While items
                                // remain, its totals are reset from the response's "total"; when
                                // the list is empty, its empty-cart view is shown.
                                if(items.size() > 0){
                                  ((DonationCart)context).resetTotals(result.getInt("total"));
                                }else{
                                    ((DonationCart)context).showEmptyCart();
                                }

                            }else{
                                // Any code other than 200 keeps the item and shows the response's
                                // "msg" text.
                                Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A response missing "code" or "msg" ends here with only a stack
                            // trace. If "total" is missing, the item has already been removed and
                            // the broadcast sent.
                            e.printStackTrace();
                        }
                    }
                }, dialog);

            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.cart_item, parent, false);
        return new CartHolder(view);
    }

    public class CartHolder extends RecyclerView.ViewHolder{
        public ImageView coverImage;
        public TextView title;
        public TextView author;
        public TextView publisher;
        public TextView price;
        public TextView quantity;
        public ImageButton deleteButton;

        public CartHolder(@NonNull android.view.View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.bookCover);
            title = itemView.findViewById(R.id.bookTitle);
            author = itemView.findViewById(R.id.bookAuthor);
            publisher = itemView.findViewById(R.id.bookPublisher);
            price = itemView.findViewById(R.id.bookPrice);
            ConstraintLayout container  = itemView.findViewById(R.id.container);

            quantity  = itemView.findViewById(R.id.quantity);
            deleteButton = itemView.findViewById(R.id.btnDelete);

        }
    }
}

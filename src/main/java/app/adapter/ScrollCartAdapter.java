/*
 * Reuses BookScrollAdapter's row layout, holder and data store, but binds rows as donation items.
 * The stock line shows "harga_desimal", and a tap opens a DonationDialog filled with the row's id,
 * text and cover. When the dialog reports a cart action through OnCartListener, a form with the
 * content id and qty "1" is posted through the inherited AppDataStore under a new loading dialog.
 * On a 200 code a toast appears, the row's stock line shows the added-to-cart text and
 * "BROADCAST_CART" is sent locally; other codes show the server's "msg".
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import app.dialog.DonationDialog;
import app.dialog.LoadingDialog;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;
import id.weldelin.istkalbis.R;
import okhttp3.FormBody;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrollCartAdapter extends BookScrollAdapter {

    public ScrollCartAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        super(items, context);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HashMap<String,String> data = items.get(position);
        final ScrollBookHolder sBookHolder = (ScrollBookHolder) holder;
        final String title = data.get("judul");
        final String author = data.get("penulis");
        final String publisher = data.get("penerbit");
        String imgFile = data.get("img_file");
        // The id is read from the "id" key here, not "id_konten" as in the parent class.
        final String contentId = data.get("id");

        sBookHolder.title.setText(title);
        sBookHolder.author.setText(author);
        sBookHolder.publisher.setText(publisher);

        // Only URLs containing "https" are loaded, with no "cover_file" fallback; otherwise the
        // recycled row's image is left as it was.
        if (imgFile.contains("https")){
            RequestCreator request = Picasso.get().load(imgFile);
            request.fit();
            request.centerCrop();
            request.transform(new RoundedCornersTransform(22,0));
            request.into(sBookHolder.coverImage);
        }

        // The stock line carries the price and is set again on every bind, so a rebind drops any
        // added-to-cart text shown earlier.
        sBookHolder.stock.setText(data.get("harga_desimal"));

        sBookHolder.container.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                // The listener receives whatever id the dialog supplies in onCart; the dialog is
                // given contentId through setBookId below.
                DonationDialog dialog =  new DonationDialog(context, new DonationDialog.OnCartListener() {
                    @Override
                    public void onCart(String idKonten) {
                        AlertDialog dialog;
                        // A new loading dialog is made for each cart action, shown now and passed
                        // to postForm as its last argument.
                        LoadingDialog dialogBuilder  = new LoadingDialog(context);
                        dialog = dialogBuilder.create();
                        dialog.show();

                        FormBody.Builder builder = new FormBody.Builder();

                        builder.add("id_konten",idKonten);
                        // The quantity is fixed at one per cart action.
                        builder.add("qty","1");

                        FormBody body = builder.build();
                        api.postForm("https://books.example/api/wl/setTroli2", body, new AppDataStore.ResponseCallback() {
                            @Override
                            public void onAuthError(JSONObject d) {
                                api.sendLogoutBroadcast();
                            }

                            @Override
                            public void onCompleted(JSONObject result) {
                                try {
                                    int code = result.getInt("code");
                                    if(code == 200){
                                        Toast.makeText(context, context.getString(R.string.added_to_cart), Toast.LENGTH_SHORT).show();
                                        // Only the bound row's text changes and the list data is
                                        // untouched, so the next bind of this row restores the
                                        // price.
                                        sBookHolder.stock.setText(context.getString(R.string.added_to_cart));

                                        //update cart count
                                        Intent intent = new Intent("BROADCAST_CART");
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                    }else{
                                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    // A response missing "code" or "msg" ends here with only a
                                    // stack trace and no toast.
                                    e.printStackTrace();
                                }
                            }
                        }, dialog);
                    }
                });

                dialog.setBookId(contentId);
                dialog.setTitleText(title);
                dialog.setAuthor(author);
                dialog.setPublisher(publisher);
                // The cover is handed over from "img_file" whatever its scheme, and all setters
                // run before create().show() builds and displays the dialog.
                dialog.loadCover(imgFile);
                dialog.create().show();
            }
        });

    }
}

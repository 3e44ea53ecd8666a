/*
 * Reuses the row layout of ReadingPartnerAdapter to list friends, filling each row from a string
 * map and making the whole row selectable. Tapping a row hands that row's "id_friend" value to the
 * OnChooseListener given at construction, which the reading partner dialog uses to pick a
 * recipient.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

import app.adapter.ReadingPartnerAdapter;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendListAdapter extends ReadingPartnerAdapter {

    private OnChooseListener listener;

    public FriendListAdapter(ArrayList<HashMap<String, String>> items, Context context, OnChooseListener listener) {
        super(items, context);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        // ambil item
        HashMap<String, String> item = items.get(position);
        // A key absent from the map yields null, and setText shows null as empty text.
        final String qr = item.get("qr");
        String name = item.get("nama");
        String gender = item.get("gender");
        String avatarUrl = item.get("url");
        String library = item.get("aplikasi");
        final String friendId = item.get("id_friend");

        // ubah tipe holder
        final PartnerViewHolder viewHolder = (PartnerViewHolder)holder;

        // nama
        viewHolder.username.setText(name);

        // nama perpustakaan
        viewHolder.libraryName.setText(library);

        // set foto user
        RequestCreator request = Picasso.get().load(avatarUrl);
        // The launcher icon shows while the avatar loads and stays there if loading fails.
        request.fit();
        request.centerCrop();
        request.placeholder(R.mipmap.ic_launcher);
        request.error(R.mipmap.ic_launcher);
        request.into(viewHolder.userImage);

        // jika container di klik
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // friendId is captured at each bind, so a recycled row always reports the id of
                // the item it currently shows.
                listener.onChoose(friendId);
            }
        });
    }

    public interface OnChooseListener {
        void onChoose(String friendId);
    }
}

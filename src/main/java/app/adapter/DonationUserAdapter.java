/*
 * Shows a list of donors from string maps: a name, a copy count followed by the "eksemplar"
 * string, and a photo loaded from "url_photo". Rows come from donation_user_item wrapped in
 * DonationUserHolder. Binding reads only the map at the given position and keeps no other state.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DonationUserAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public DonationUserAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        final HashMap<String, String> data = items.get(i);
        final String nama = data.get("nama");
        String qty = data.get("qty");
        String photo = data.get("photo");
        String urlPhoto = data.get("url_photo");
        DonationUserHolder udHolder = (DonationUserHolder) holder;
        udHolder.name.setText(nama);
        // For example, "qty" "3" gives "3 <eksemplar string>".
        String qt = qty + " " + context.getString(R.string.eksemplar);
        udHolder.copies.setText(qt);

        // A "photo" value of exactly "0" means no photo, so any pending load into this recycled
        // view is cancelled and the image cleared. This stops a late load for the row's earlier
        // donor from landing here; other values load "url_photo".
        if(!photo.equals("0")){
            RequestCreator request = Picasso.get().load(urlPhoto);
            request.fit();
            request.centerCrop();
            request.into(udHolder.userImage);
        } else {
            Picasso.get().cancelRequest(udHolder.userImage);
            udHolder.userImage.setImageDrawable(null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        android.view.View view = LayoutInflater.from(this.context).inflate(R.layout.donation_user_item, viewGroup, false);
        return new DonationUserHolder(view);
    }

    public class DonationUserHolder extends RecyclerView.ViewHolder{

        public ImageView userImage;
        public TextView name;
        public TextView copies;

        public DonationUserHolder(@NonNull android.view.View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.userImage);
            name = itemView.findViewById(R.id.fullname);
            copies = itemView.findViewById(R.id.eksemplar);
        }
    }
}

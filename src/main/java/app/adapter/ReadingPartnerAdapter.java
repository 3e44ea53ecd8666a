/*
 * Lists reading partners with name, app or library name and photo, and opens the friend's profile
 * when a row is tapped. Only the "id_friend" field goes on to the next screen; the other fields
 * are only displayed.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.istkalbis.FriendProfile;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadingPartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;

    public ReadingPartnerAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        HashMap<String, String> map = items.get(position);

        String qrid = map.get("qr");
        String username = map.get("nama");
        String gender = map.get("gender");
        String urlImage = map.get("url");
        String library = map.get("aplikasi");
        final String idFriend = map.get("id_friend");

        PartnerViewHolder partnerViewHolder = (PartnerViewHolder) holder;

        partnerViewHolder.username.setText(username);
        partnerViewHolder.libraryName.setText(library);

        // The photo is fitted and center-cropped, with the launcher icon shown while it loads and
        // when loading fails.
        RequestCreator requestCreator = Picasso.get().load(urlImage);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.placeholder(R.mipmap.ic_launcher);
        requestCreator.error(R.mipmap.ic_launcher);
        requestCreator.into(partnerViewHolder.userImage);

        partnerViewHolder.container.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Passes the id captured at bind time as the "id_friend" extra of the
                // FriendProfile intent.
                Intent intent = new Intent(context,  FriendProfile.class);
                intent.putExtra("id_friend", idFriend);
                context.startActivity(intent);
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.reading_partner_item, parent, false);

        return new PartnerViewHolder(v);
    }

    /**
     * Finds the name, library, photo and clickable container views once per inflated row.
     */
    public class PartnerViewHolder extends RecyclerView.ViewHolder{

        public TextView username, libraryName;
        public CircleImageView userImage;
        public RelativeLayout container;

        public PartnerViewHolder(@NonNull View itemView) {
            super(itemView);

            username = itemView.findViewById(R.id.username);
            libraryName = itemView.findViewById(R.id.libraryName);
            userImage = itemView.findViewById(R.id.userImage);
            container = itemView.findViewById(R.id.container);

        }
    }
}

/*
 * Lists readers with name, profile photo and a checkbox each, and records the checked state as "1"
 * or "0" in each row's "selected" field. The listener writes into the same maps the caller passed
 * in, so the caller can read who was picked from its own list once the user is done.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ReaderChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public ReaderChooserAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final HashMap<String, String> map = items.get(position);

        final String idUser = map.get("id_user");
        String url = map.get("url");
        String photo = map.get("photo");
        String token = map.get("token");
        String fullname = map.get("nama");
        String selected = map.get("selected");
        String username = map.get("username");

        ReaderViewHolder readerViewHolder = (ReaderViewHolder) holder;

        readerViewHolder.fullName.setText(fullname);

        // A url of "-" skips Picasso; for any other url the launcher icon shows while the photo
        // loads and when loading fails.
        if(!url.equals("-")){
            RequestCreator requestCreator = Picasso.get().load(url);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.placeholder(R.mipmap.ic_launcher);
            requestCreator.error(R.mipmap.ic_launcher);
            requestCreator.into(readerViewHolder.profileImage);
        }

        // "0" means unchecked. Any other value, for example "1", shows as checked. The listener of
        // the row this view showed before is removed first, so setting the box does not fire it.
        readerViewHolder.checkBox.setOnCheckedChangeListener(null);
        if(selected.equals("0")){
            readerViewHolder.checkBox.setChecked(false);
        }else{
            readerViewHolder.checkBox.setChecked(true);
        }

        // The map and position are captured for this bind. The map is the same object held in
        // items, so put already updates the list and set stores it back at the same index.
        readerViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    map.put("selected", "1");
                    items.set(position, map);
                }else{
                    map.put("selected", "0");
                    items.set(position, map);
                }
                // Rebinding every row reruns the detach-then-set steps above, so each redrawn box
                // matches its stored value.
                notifyDataSetChanged();
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.reader_chooser_item, parent, false);

        return new ReaderViewHolder(v);
    }

    public class ReaderViewHolder extends RecyclerView.ViewHolder{

        public CircleImageView profileImage;
        public TextView fullName;
        public CheckBox checkBox;

        public ReaderViewHolder(@NonNull View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.imageProfile);
            fullName = itemView.findViewById(R.id.fullname);
            // The checkbox id comes from the appcompat library's resources, not the app's own R,
            // so the row layout must use that id.
            checkBox = itemView.findViewById(androidx.appcompat.R.id.checkbox);
        }
    }
}

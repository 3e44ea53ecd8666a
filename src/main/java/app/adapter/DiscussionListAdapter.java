/*
 * Lists discussion sessions from string maps, each with a name, member count, avatar and unread
 * badge. A tap hands the row's "id_session" back to the caller through DiscussionClickListener, so
 * navigation is left to the listener given at construction. The unread count comes from
 * AppDataStore.countUnread, queried with the session id, "0" and the current user id from the same
 * store. That lookup runs every time a row is bound.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import app.storage.AppDataStore;
import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscussionListAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * Called with the session id of a tapped row without a null check, so it must be supplied at
     * construction.
     */
    public DiscussionClickListener listener;
    public AppDataStore api;

    public DiscussionListAdapter(ArrayList<HashMap<String, String>> items, Context context, DiscussionClickListener l) {
        this.items = items;
        this.context = context;
        this.listener = l;
        this.api = AppDataStore.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HashMap<String,String> data = items.get(position);
        final String sessionId = data.get("id_session");
        final String nama = data.get("nama");
        final String imageUrl = data.get("image_url");
        final String totalMember = data.get("member");

        final DiscussionHolder dHolder = (DiscussionHolder) holder;
        dHolder.name.setText(nama);
        // For example, "member" "12" gives "<members> : 12".
        dHolder.memberCount.setText(context.getString(R.string.members) + " : " + totalMember);

        RequestCreator request = Picasso.get().load(imageUrl);
        request.fit();
        request.centerCrop();
        // Both the placeholder shown while loading and the error image on failure are the launcher
        // icon, so a failed load still leaves a picture.
        request.placeholder(R.mipmap.ic_launcher);
        request.error(R.mipmap.ic_launcher);
        request.into(dHolder.avatar);

        // The arguments are, in order, the session id, the string "0" and the user id; their
        // meaning is set by countUnread.
        String[] param = {sessionId,"0", api.getUserId()};
        final int totalUnread = api.countUnread(param);

        // With a count of zero or less the badge is set to GONE so it takes no space. VISIBLE is
        // set explicitly because a recycled row may have hidden it.
        if(totalUnread > 0) {
            dHolder.unreadBadge.setText(String.valueOf(totalUnread));
            dHolder.unreadBadge.setVisibility(View.VISIBLE);
        }else{
            dHolder.unreadBadge.setVisibility(View.GONE);
        }

        dHolder.container.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                listener.openDiscussion(sessionId);
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        android.view.View view = LayoutInflater.from(this.context).inflate(R.layout.discussion_list_item, parent, false);
        return new DiscussionHolder(view);
    }

    public class DiscussionHolder extends RecyclerView.ViewHolder{
        public CircleImageView avatar;
        public TextView name;
        public TextView memberCount;
        public TextView unreadBadge;
        public RelativeLayout container;
        public DiscussionHolder(@NonNull android.view.View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imageProfile);
            name = itemView.findViewById(R.id.fullname);
            memberCount = itemView.findViewById(R.id.totalMember);
            unreadBadge = itemView.findViewById(R.id.unreadTotal);
            container = itemView.findViewById(R.id.container);
        }
    }

    /**
     * Implemented by the screen hosting the list; its one method receives the tapped row's session
     * id.
     */
    public interface DiscussionClickListener{
        public void openDiscussion(String sessionId);
    }
}

/*
 * Shows inbox messages in a list, marking unread ones with a tag, and opens an InboxDialog with
 * the full message when a row is tapped. Each row is a string map read by fixed keys.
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

import app.dialog.InboxDialog;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;


    public InboxAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HashMap<String, String> item  = items.get(position);

        final InboxViewHolder inboxHolder = (InboxViewHolder) holder;
        // Keys are read as they stand: "judul" for the title, "pesan" for the body, "tgl" and
        // "jam" for the two parts of the timestamp, "sts" for the read flag.
        final String title = item.get("judul");
        final String message = item.get("pesan");
        String date = item.get("tgl");
        String time = item.get("jam");
        // String concatenation joins the two parts with a space, and a missing part shows as the
        // text "null".
        final String dateTime = date + " " + time;
        String readState  = item.get("sts");

        inboxHolder.title.setText(title);
        inboxHolder.date.setText(dateTime);
        // Only "0" shows the tag; any other value hides it, and both branches set visibility so a
        // recycled row does not keep the old state. A missing "sts" throws NullPointerException
        // here.
        if ( readState.equals("0") ) {
            inboxHolder.tagUnread.setVisibility(View.VISIBLE);
        } else {
            inboxHolder.tagUnread.setVisibility(View.GONE);
        }

        // Opening the dialog does not change "sts", so the unread tag stays until the data is
        // reloaded.
        inboxHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InboxDialog dialog = new InboxDialog(context);
                dialog.setDetails(title, dateTime, message);
                dialog.create().show();
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.inbox_item, parent, false);
        return new InboxAdapter.InboxViewHolder(view);
    }

    public class InboxViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container;
        public TextView title;
        public TextView date;
        public TextView tagUnread;

        public InboxViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            tagUnread = itemView.findViewById(R.id.tagUnread);
            container = itemView.findViewById(R.id.container);
        }
    }

}

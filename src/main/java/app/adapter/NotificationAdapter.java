/*
 * Lists notifications as string maps keyed "id", "title", "message", "date" and "read", tinting
 * unread ones with a light background. A tap goes to a NotificationClickListener built with this
 * adapter and the row's values; that listener shows a dialog whose OK button goes to a
 * ReadClickListener. That listener reads this adapter's public items, parser and context to mark
 * the row read and refresh the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * Not used in this class; ReadClickListener reaches it through the adapter to store the read
     * state.
     */
    public AppDataStore parser;


    public NotificationAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        this.parser = AppDataStore.getInstance(this.context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final HashMap<String, String> item  = items.get(position);
        final String id = item.get("id");
        final String title = item.get("title");
        final String message = item.get("message");
        String date = item.get("date");
        String read = item.get("read");

        final NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
        notificationHolder.title.setText(title);
        notificationHolder.message.setText(message);
        notificationHolder.date.setText(date);

        // "0" means unread; setting a color in both branches keeps a recycled row from keeping the
        // previous row's tint. A missing "read" throws NullPointerException.
        if (read.equals("0")) {
            notificationHolder.container.setBackgroundColor( ContextCompat.getColor(this.context, R.color.colorLiteSilver) );
        } else {
            notificationHolder.container.setBackgroundColor( ContextCompat.getColor(this.context, android.R.color.white) );
        }

        // A new listener is made on each bind, so after a refresh it holds the updated read value
        // and the current position.
        notificationHolder.container.setOnClickListener( new NotificationClickListener(this, title, message, read, id, item, position));

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container;
        public TextView title;
        public TextView message;
        public TextView date;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            title = itemView.findViewById(R.id.title);
            message = itemView.findViewById(R.id.message);
            date = itemView.findViewById(R.id.date);
        }

    }

}

/*
 * Shows a discussion thread in a RecyclerView with three kinds of row, chosen by each entry's
 * "message_type": outgoing messages, incoming messages and member-joined notices. getItemViewType
 * parses that string, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the holder by the same number and fills it from the map's "message", "name", "date" and "time"
 * values.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public class OutgoingViewHolder extends RecyclerView.ViewHolder {
        public TextView message;
        public TextView date;
        public TextView time;

        public OutgoingViewHolder(@NonNull View itemView) {
            super(itemView);

            message = itemView.findViewById(R.id.outgoing_text);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
        }
    }

    /**
     * Differs from the outgoing holder only by the sender's name field.
     */
    public class IncomingViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView message;
        public TextView date;
        public TextView time;

        public IncomingViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            message = itemView.findViewById(R.id.incoming_text);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
        }
    }

    /**
     * A notice row with a single text line and no sender, date or time.
     */
    public class JoinedMemberViewHolder extends RecyclerView.ViewHolder {
        public TextView message;

        public JoinedMemberViewHolder(@NonNull View itemView) {
            super(itemView);

            message = itemView.findViewById(R.id.message);

        }
    }

    public MessageAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 0 = outgoing message, 1 = incoming message, anything else = member joined notice
    @Override
    public int getItemViewType(int position) {
        // Parses the string on every call. A missing or non-numeric "message_type" makes
        // Integer.valueOf throw NumberFormatException. For example, "1" gives 1, which selects the
        // incoming layout, and "2" gives a joined notice.
        return Integer.valueOf(items.get(position).get("message_type"));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);

        // Uses the holder's own type rather than rereading the map, so the cast always matches the
        // layout that was inflated for it.
        int messageType = holder.getItemViewType();

        switch (messageType) {
            case 0:
                OutgoingViewHolder outgoingViewHolder = (OutgoingViewHolder) holder;

                outgoingViewHolder.message.setText(item.get("message"));
                outgoingViewHolder.date.setText(item.get("date"));
                outgoingViewHolder.time.setText(item.get("time"));
                break;
            case 1:
                IncomingViewHolder incomingViewHolder = (IncomingViewHolder) holder;

                incomingViewHolder.message.setText(item.get("message"));
                incomingViewHolder.name.setText(item.get("name"));
                incomingViewHolder.date.setText(item.get("date"));
                incomingViewHolder.time.setText(item.get("time"));
                break;
            // Every type other than 0 and 1, such as 2 or -1, ends up here, matching the else
            // branch in onCreateViewHolder.
            default:
                JoinedMemberViewHolder joinedViewHolder = (JoinedMemberViewHolder) holder;

                String message = item.get("message");

                joinedViewHolder.message.setText(message);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These branches must mirror the switch in onBindViewHolder, or the casts there will fail.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.discussion_chat_outgoing, parent, false);
            return new OutgoingViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.discussion_chat_incoming, parent, false);
            return new IncomingViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.discussion_joined_member, parent, false);
            return new JoinedMemberViewHolder(view);
        }
    }
}

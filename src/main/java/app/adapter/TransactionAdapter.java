/*
 * Lists payment transactions in a RecyclerView, formats the amounts as "Rp." strings and labels
 * each row by its numeric "sts" status. Unpaid (0) and paid (2) rows open a detail screen through
 * an ACTION_VIEW intent on a custom-scheme URI carrying the row's "id". Any other status shows an
 * expired label and clears the row's click listener.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppDataStore;
import id.weldelin.istkalbis.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public class TransactionViewHolder extends RecyclerView.ViewHolder {

        public TextView poNumber;
        public TextView date;
        public TextView total;
        public TextView discount;
        public TextView grandTotal;
        public TextView fee;
        public TextView status;
        public TextView transactionType;
        public RelativeLayout container;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);

            poNumber = itemView.findViewById(R.id.po);
            date = itemView.findViewById(R.id.date);
            total = itemView.findViewById(R.id.total);
            discount = itemView.findViewById(R.id.discount);
            fee = itemView.findViewById(R.id.fee);
            grandTotal = itemView.findViewById(R.id.grandTotal);
            status = itemView.findViewById(R.id.status);
            transactionType = itemView.findViewById(R.id.transactionType);
            container = itemView.findViewById(R.id.container);
        }
    }

    public TransactionAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;

        AppDataStore.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);

        final String id = item.get("id");
        final String poNumber = item.get("nomor_po");
        // Each amount and the status are parsed with Integer.valueOf. A missing, decimal or
        // out-of-int-range value throws NumberFormatException and stops the bind.
        final int total = Integer.valueOf(item.get("total_harga"));
        final int discount = Integer.valueOf(item.get("diskon_rupiah"));
        final int grandTotal = Integer.valueOf(item.get("grand_total"));
        int status = Integer.valueOf(item.get("sts"));
        final int fee = Integer.valueOf(item.get("kode_unik"));
        final String date = item.get("tgl_input");
        // Underscores in "jenis" become spaces for display, so "x_y_z" shows as "x y z". A missing
        // "jenis" throws here.
        final String transactionType = item.get("jenis").replace("_", " ");

        final TransactionViewHolder itemHolder = (TransactionViewHolder) holder;

        itemHolder.poNumber.setText(poNumber);

        // The pattern groups digits in threes using the default locale's separator and shows no
        // decimals. For example, 1500000 prints as "1,500,000" in an English locale, and 0 prints
        // as "0".
        DecimalFormat df = new DecimalFormat("#,###,###");

        itemHolder.total.setText("Rp. ".concat(df.format(total)));
        itemHolder.discount.setText("Rp. ".concat(df.format(discount)));
        itemHolder.grandTotal.setText("Rp. ".concat(df.format(grandTotal)));
        itemHolder.fee.setText("Rp. ".concat(df.format(fee)));

        itemHolder.date.setText(date);
        itemHolder.transactionType.setText(transactionType);

        // Built on every bind so it captures this row's id. It is shared by both clickable status
        // branches.
        View.OnClickListener showDetail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "weldelin://po_detail?id=" + id;
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(open);
            }
        };

        // Only unpaid and paid transactions open the detail screen; others are shown as expired
        if (status == 0) {
            itemHolder.status.setText(context.getString(R.string.unpaid));
            itemHolder.status.setBackground(context.getDrawable(R.drawable.text_warning));
            itemHolder.container.setOnClickListener(showDetail);
        } else if (status == 2) {
            itemHolder.status.setText(context.getString(R.string.paid));
            itemHolder.status.setBackground(context.getDrawable(R.drawable.text_highlighted));
            itemHolder.container.setOnClickListener(showDetail);
        } else {
            // Status 1, negative values and anything above 2 all reach this branch.
            itemHolder.status.setBackground(context.getDrawable(R.drawable.text_warning));
            itemHolder.status.setText(context.getString(R.string.transaction_expired));
            // Setting null removes a listener that a recycled holder may still carry from an
            // earlier paid or unpaid row.
            itemHolder.container.setOnClickListener(null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so RecyclerView adds the row and keeps
        // its layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.transaction_item, parent, false);
        return new TransactionViewHolder(view);
    }
}

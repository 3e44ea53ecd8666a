/*
 * Shows a list of payment methods, one map of string fields per row, with each method's name,
 * description, fee label, logo and a choose button, and lets at most one method be marked chosen.
 * The "choose" field of every map holds the selection state. A click rewrites those fields across
 * the shared list, reports the chosen fee, or a cleared one, to the hosting PaymentMethods
 * activity, then redraws all rows so each button icon matches. The context passed in must be that
 * activity, because the click handler casts it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.istkalbis.PaymentMethods;
import id.weldelin.istkalbis.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same list object the caller passed in; selection changes are written into its maps, so
     * the caller sees them.
     */
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public PaymentMethodAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> map = items.get(position);

        final String id = map.get("id");
        String logo = map.get("logo");
        String nama = map.get("nama");
        String deskripsi = map.get("deskripsi");
        String type = map.get("type");
        // Parsed at bind time, so a missing or non-numeric "fee" or "persen" makes binding throw.
        final int fee = Integer.valueOf(map.get("fee"));
        final Double persen = Double.valueOf(map.get("persen"));
        String provider = map.get("provider");
        // "0" means not chosen and any other value, as set below "1", means chosen; the click
        // handler captures this bound value.
        final int choose = Integer.valueOf(map.get("choose"));

        PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;

        paymentViewHolder.paymentDescription.setText(deskripsi);
        paymentViewHolder.paymentName.setText(nama);
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        // A percent of zero shows the flat fee, e.g. fee 15000 gives "+Rp. 15,000" with the
        // default locale's grouping. Otherwise the rounded percent is shown, e.g. 2.5 gives "+ 3%
        // " plus the localized suffix, and the flat fee is not shown.
        if(persen == 0.0) {
            paymentViewHolder.paymentFee.setText("+Rp. " + formatter.format(fee));
        }else{
            paymentViewHolder.paymentFee.setText("+ " + String.valueOf(Math.round(persen)) + "% " + context.getString(R.string.from_total_transaction));
        }

        RequestCreator requestCreator = Picasso.get().load(logo);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(paymentViewHolder.paymentLogo);

        if(choose == 0){
            paymentViewHolder.chooseButton.setImageResource(R.drawable.ic_check_primary);
        }else{
            paymentViewHolder.chooseButton.setImageResource(R.drawable.ic_check_secondary);
        }

        paymentViewHolder.chooseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(choose == 0){
                    // Choosing sets "1" only on the map whose id matches and "0" on every other
                    // map, so at most one stays chosen; this row's fee, percent, type, id and
                    // provider are then sent to the activity.
                    for (int i = 0; i < getItemCount(); i++) {
                        HashMap<String, String> i_map = items.get(i);
                        if(!i_map.get("id").equals(id)){
                            i_map.put("choose", "0");
                        }else{
                            i_map.put("choose", "1");
                        }
                        items.set(i, i_map);
                    }
                    ((PaymentMethods) context).applyFee(fee, persen, type, id, provider);
                    // notifyDataSetChanged rebinds every row, which refreshes the icons and the
                    // choose values the new listeners capture.
                    notifyDataSetChanged();
                }else{
                    // Tapping a chosen row clears only its own flag and sends a zero fee, zero
                    // percent and "-" for type, id and provider, leaving no method chosen.
                    map.put("choose", "0");
                    items.set(position, map);
                    ((PaymentMethods) context).applyFee(0, 0.0, "-", "-", "-");
                    notifyDataSetChanged();
                }
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.payment_method_item, parent, false);

        return new PaymentViewHolder(v);
    }

    public class PaymentViewHolder extends RecyclerView.ViewHolder{

        public CircleImageView paymentLogo;
        public TextView paymentName, paymentDescription, paymentFee;
        public ImageButton chooseButton;

        public PaymentViewHolder(@NonNull View itemView) {
            super(itemView);

            paymentLogo = itemView.findViewById(R.id.paymentLogo);
            paymentName = itemView.findViewById(R.id.paymentName);
            paymentDescription = itemView.findViewById(R.id.paymentDescription);
            paymentFee = itemView.findViewById(R.id.paymentFee);
            chooseButton = itemView.findViewById(R.id.btnChoose);

        }
    }
}

/*
 * Shows donation amounts from the fragment's "data" argument as radio buttons and, once one is
 * chosen, opens the payment screen with that amount. Checking a button stores its amount in
 * selectedPoint, and the payment button's click handler reads that field. A local broadcast
 * receiver is registered in onCreate and removed in onDestroy. While registered, it shows a
 * confirm-titled dialog with each broadcast's message.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.PaymentMethods;
import id.weldelin.istkalbis.R;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationPointFragment extends Fragment {
  public Context context;
  public RadioGroup pointGroup;
  /**
   * Stays 0 until a button is checked, and the click handler treats any value of 0 or below as no
   * choice.
   */
  public int selectedPoint = 0;
  public Button paymentButton;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getContext();
    AppDataStore.getInstance(context);

    // Registering here rather than with the view ties the receiver to the fragment's whole
    // lifetime, and the matching unregister is in onDestroy.
    LocalBroadcastManager.getInstance(context).registerReceiver(
      newPointReceiver,
      new IntentFilter("BROADCAST_NEW_POINT_DONATION")
    );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.donation_point, container, false);
    return v;
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(newPointReceiver);
    super.onDestroy();
  }

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    paymentButton = v.findViewById(R.id.btnPaymentMethod);
    pointGroup = v.findViewById(R.id.pointContainer);
    // Clears any existing children so the buttons built below are the only options, including when
    // the view is recreated.
    pointGroup.removeAllViews();

    try {
      JSONArray dataArr = new JSONArray(getArguments().getString("data"));
      RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
        RadioGroup.LayoutParams.WRAP_CONTENT,
        RadioGroup.LayoutParams.WRAP_CONTENT
      );

      // Buttons at indexes 0 to 3 all share this one params object, so a change to it moves every
      // one of them.
      layoutParams.leftMargin = 16;
      for (int x = 0; x < dataArr.length(); x++) {
        JSONObject row = dataArr.getJSONObject(x);
        final int point = row.getInt("poin");

        RadioButton rb = new RadioButton(context);
        // The fifth option on get their own params with a bottom margin
        if (x == 4) {
          // The copy replaces layoutParams for the rest of the loop, so every button from index 4
          // onward gets the bottom margin, not just the fifth.
          layoutParams = new RadioGroup.LayoutParams(layoutParams);
          layoutParams.bottomMargin = 16;
        }

        rb.setLayoutParams(layoutParams);
        // A poin of 50000, for example, shows as Rp. 50,000, using the default locale's grouping
        // separator.
        rb.setText("Rp. " + new DecimalFormat("#,###,###").format(row.getInt("poin")));
        pointGroup.addView(rb);

        // RadioGroup unchecks the previously checked button, and that uncheck callback is ignored,
        // so selectedPoint always holds the latest checked amount.
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
              selectedPoint = point;
            }
          }
        });
      }

      // This listener is attached only if the whole array parsed; a JSONException in the loop
      // skips it.
      paymentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (selectedPoint > 0) {
            try {
              JSONObject data = new JSONObject();
              // total and sub_total both carry the chosen amount, diskon is fixed at 0, and type 1
              // is passed as a separate extra.
              data.put("total", selectedPoint);
              data.put("sub_total", selectedPoint);
              data.put("diskon", 0);

              Intent payment = new Intent(context, PaymentMethods.class);
              payment.putExtra("data", data.toString());
              payment.putExtra("type", 1);
              startActivity(payment);
            }
            catch(JSONException e) {
              e.printStackTrace();
            }
          }else {
            Toast.makeText(context,
              getString(R.string.validate_choose_point), Toast.LENGTH_SHORT).show();
          }
        }
      });

    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public BroadcastReceiver newPointReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Uses the fragment's stored context rather than the receiver's argument. The cancel button
      // is hidden, so OK, which only dismisses the dialog, is the single action.
      CustomAlertDialog alertDialog = new CustomAlertDialog(DonationPointFragment.this.context);
      alertDialog.setTitleText(DonationPointFragment.this.context.getString(R.string.confirm));
      alertDialog.showMessage(intent.getStringExtra("message"));
      alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          alertDialog.dialog.dismiss();
        }
      });
      alertDialog.cancelButton.setVisibility(View.GONE);

      alertDialog.create().show();
    }
  };
}

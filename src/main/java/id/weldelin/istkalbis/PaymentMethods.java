/*
 * Shows the payment methods for an order, lets the user pick one, adds its fee to the total and
 * submits the checkout. onCreate parses the order summary from the intent, then loadPaymentMethods
 * fetches the method list. Only a successful, non-empty reply configures the Midtrans SDK and
 * attaches the checkout click handler. The selection and the fee live in public fields
 * (selectedPaymentType, selectedPaymentId, selectedProvider, fee, total); applyFee writes them,
 * and the checkout handler and CheckoutCallback read them. Submission goes through submitCheckout
 * to CheckoutCallback, and the SDK's finish callback broadcasts a refresh and closes the activity.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PaymentMethodAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.PaymentMethod;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.midtrans.sdk.uikit.SdkUIFlowBuilder;

import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.MediaType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethods extends AppCompatActivity {
    public PaymentMethodAdapter paymentMethodAdapter;
    public LinearLayoutManager layoutManager;

    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public View loadingLayout, connectionErrorLayout;
    public TextView progressText, errorText, subTotalText, discountText, totalText, paymentFeeText;
    public Button checkoutButton;

    public ArrayList<HashMap<String, String>> paymentMethodItems = new ArrayList<>();

    public JSONObject checkoutData;

    public AppDataStore apiClient;

    public PaymentMethod selectedPaymentMethod;

    /**
     * originalTotal keeps the total from the intent, and every applyFee call computes the fee from
     * it. Choosing another method therefore replaces the previous fee rather than adding to it.
     */
    public int checkoutType, total, subTotal, discount, fee, originalTotal;
    /**
     * "-" marks that nothing is selected, and the checkout handler refuses to submit while
     * selectedPaymentId is "-".
     */
    public String orderId, selectedPaymentType = "-", selectedPaymentId = "-", selectedProvider = "-";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.payment_methods);

        apiClient = AppDataStore.getInstance(context);

        try {
            bindViews();

            // A missing "type" extra defaults to 3, and every value other than 0 follows the
            // point-donation paths in bindCheckoutButton and in the SDK finish callback.
            checkoutType = getIntent().getIntExtra("type", 3);
            // The "data" extra must be a JSON object with integer total, sub_total and diskon
            // fields. A parse failure goes to the catch, which shows a toast and closes the
            // screen.
            checkoutData = new JSONObject(getIntent().getStringExtra("data"));
            // Groups thousands with the default locale's separator, e.g. 1250000 becomes 1,250,000
            // in an English locale, shown after the "Rp. " prefix.
            DecimalFormat numberFormat = new DecimalFormat("#,###,###");

            total = checkoutData.getInt("total");
            subTotal = checkoutData.getInt("sub_total");
            discount = checkoutData.getInt("diskon");
            originalTotal = total;

            subTotalText.setText("Rp. " + numberFormat.format(subTotal));
            discountText.setText("Rp. " + numberFormat.format(discount));
            totalText.setText("Rp. " + numberFormat.format(total));

            paymentMethodAdapter = new PaymentMethodAdapter(paymentMethodItems, context);

            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(paymentMethodAdapter);
            recyclerView.addItemDecoration(new SpacingItemDecoration(2, 0));
            // The fetch starts only after the adapter is attached, so notifyDataSetChanged in the
            // reply updates a list that is already bound.
            loadPaymentMethods();
        } catch (JSONException e) {
            Toast.makeText(context, getString(R.string.error_cant_fetch_items), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Must run before any other step of onCreate touches a view field. It also installs the
     * layout's toolbar as the action bar, with an empty title and an up arrow that
     * onOptionsItemSelected handles.
     */
    public final void bindViews() {
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        loadingLayout = findViewById(R.id.loadingLayout);
        progressText = loadingLayout.findViewById(R.id.progressText);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        errorText = connectionErrorLayout.findViewById(R.id.errorText);
        recyclerView = findViewById(R.id.recyclerView);
        subTotalText = findViewById(R.id.subTotal);
        discountText = findViewById(R.id.discount);
        totalText = findViewById(R.id.total);
        paymentFeeText = findViewById(R.id.paymentFee);
        checkoutButton = findViewById(R.id.btnCheckout);
    }

    /**
     * Shows the loading overlay and fetches the method list asynchronously. The reply then fills
     * the list, shows an empty-data toast, or shows the retry layout.
     */
    public final void loadPaymentMethods() {
        loadingLayout.setVisibility(View.VISIBLE);

        apiClient.getWithCallback("https://library-app.example/api/wl/getPaymentType", new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        loadingLayout.setVisibility(View.GONE);
                        // With zero methods nothing else is set up, so the checkout button never
                        // gets a click handler.
                        if (response.getInt("total") > 0) {
                            apiClient.copyJsonArrayToList(paymentMethodItems, response.getJSONArray("data"));
                            paymentMethodAdapter.notifyDataSetChanged();
                            // The SDK is built here, before the checkout button is bound, so it is
                            // ready when CheckoutCallback later calls startPaymentUiFlow.
                            startSdkFlow();
                            bindCheckoutButton();
                        } else {
                            Toast.makeText(context, getString(R.string.empty_data), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        if (errorText != null) errorText.setText(getString(R.string.error_fetch_payment_method));
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Hides the error view before reloading, so the loading overlay
                                // shown by loadPaymentMethods is the only state on screen.
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadPaymentMethods();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {
                // An auth failure sends the app-wide logout broadcast instead of showing any error
                // UI here.
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    /**
     * Maps selectedPaymentType to the Midtrans enum by comparing it with each constant's name,
     * e.g. "GO_PAY" gives PaymentMethod.GO_PAY. Any type outside this list, including "-", gives
     * null. The result is also stored in selectedPaymentMethod.
     */
    public final PaymentMethod resolvePaymentMethod() {
        if (selectedPaymentType.equals(PaymentMethod.BANK_TRANSFER.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER;
        } else if (selectedPaymentType.equals(PaymentMethod.BANK_TRANSFER_BNI.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_BNI;
        } else if (selectedPaymentType.equals(PaymentMethod.BANK_TRANSFER_BCA.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_BCA;
        } else if (selectedPaymentType.equals(PaymentMethod.BANK_TRANSFER_MANDIRI.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_MANDIRI;
        } else if (selectedPaymentType.equals(PaymentMethod.BANK_TRANSFER_PERMATA.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_PERMATA;
        } else if (selectedPaymentType.equals(PaymentMethod.ALFAMART.name())) {
            selectedPaymentMethod = PaymentMethod.ALFAMART;
        } else if (selectedPaymentType.equals(PaymentMethod.GO_PAY.name())) {
            selectedPaymentMethod = PaymentMethod.GO_PAY;
        } else {
            selectedPaymentMethod = null;
        }

        return selectedPaymentMethod;
    }

    public final void startSdkFlow() {
        // Masking with 0x00ffffff drops the alpha byte, so %06x gives a six-digit RGB string, e.g.
        // 0xFF3F51B5 becomes #3f51b5.
        int midtransColorPrimary = ContextCompat.getColor(context, R.color.colorPrimary) & 0x00ffffff, midtransColorPrimaryDark = ContextCompat.getColor(context, R.color.colorPrimaryDark) & 0x00ffffff, midtransColorAccent = ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff;
        String midtransPrimaryColorHex = String.format("#%06x", midtransColorPrimary), midtransPrimaryDarkColorHex = String.format("#%06x", midtransColorPrimaryDark), midtransAccentColorHex = String.format("#%06x", midtransColorAccent);

        CustomColorTheme customColorTheme = new CustomColorTheme(midtransPrimaryColorHex, midtransPrimaryDarkColorHex, midtransAccentColorHex);
        UIKitCustomSetting customSetting = new UIKitCustomSetting();
        customSetting.setSkipCustomerDetailsPages(true);

        // Configures the SDK singleton with the app's theme colours and a finish callback.
        // CheckoutCallback later passes only the snap token and the payment method to this
        // configured instance.
        SdkUIFlowBuilder.init().setContext(context).setClientKey("YOUR_MIDTRANS_CLIENT_KEY").setMerchantBaseUrl("https://library-app.example/").setTransactionFinishedCallback(new TransactionFinishedCallback() {
            @Override
            public void onTransactionFinished(TransactionResult result) {
                // A null response leaves the screen open. Otherwise a local broadcast is sent
                // (BROADCAST_CART for type 0, BROADCAST_NEW_POINT_DONATION with a
                // check-your-transaction message for any other type), and the activity closes
                // whatever the status.
                if (result.getResponse() != null) {
                    if (checkoutType == 0) {
                        Intent intent = new Intent("BROADCAST_CART");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("BROADCAST_NEW_POINT_DONATION");
                        intent.putExtra("message", getString(R.string.please_check_your_transaction));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    String transactionStatus = result.getStatus();
                    switch (transactionStatus) {
                        case "success":
                            break;
                        case "pending":
                            break;
                        case "failed":
                            break;
                    }

                    finish();
                }
            }
        }).setUIkitCustomSetting(customSetting).setColorTheme(customColorTheme).buildSDK();
    }

    public final void bindCheckoutButton() {
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no method has been chosen, an alert is shown instead of submitting.
                if (!selectedPaymentId.equals("-")) {
                    try {
                        RequestBody postRequest;
                        String url;

                        // Type 0 posts the whole intent JSON as the body, with the selection, the
                        // fee and the total including the fee written into it. put overwrites
                        // these keys in checkoutData itself, so a repeat click sends the latest
                        // values. Other types post a form with the payment id, provider and fee.
                        if (checkoutType == 0) {
                            checkoutData.put("id_payment", selectedPaymentId);
                            checkoutData.put("provider", selectedProvider);
                            checkoutData.put("fee", String.valueOf(fee));
                            checkoutData.put("total", String.valueOf(total));
                            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
                            postRequest = RequestBody.create(checkoutData.toString(), mediaType);
                            url = "https://library-app.example/api/wl/checkOutToken";
                        } else {
                            FormBody.Builder formBody = new FormBody.Builder();
                            // Only the type 0 branch overwrites "total", so this reads the amount
                            // from the intent, before any fee.
                            formBody.add("nilai", checkoutData.getString("total"));
                            formBody.add("id_payment", selectedPaymentId);
                            formBody.add("provider", selectedProvider);
                            formBody.add("fee", String.valueOf(fee));
                            postRequest = formBody.build();
                            url = "https://library-app.example/api/wl/checkOutTokenDonasiPoin";
                        }

                        submitCheckout(postRequest, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The cancel button is hidden, so OK, which only dismisses the dialog, is the
                    // single action.
                    final CustomAlertDialog dialog = new CustomAlertDialog(context);
                    dialog.setTitleText(getString(R.string.attention));
                    dialog.showMessage(getString(R.string.warning_payment_methods));
                    dialog.cancelButton.setVisibility(View.GONE);
                    dialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        });
    }

    // Applies the chosen payment method's fee, given as a fixed amount (none for a free method), as a percentage of the total, or as both added together.
    public void applyFee(int nominal, double persen, String paymentType, String paymentId, String provider) {
        DecimalFormat numberFormat = new DecimalFormat("#,###,###");
        // E.g. nominal 4000 on an originalTotal of 100000 gives fee 4000 and total 104000.
        if (persen == 0 && !paymentId.equals("-")) {
            fee = nominal;
            total = originalTotal + fee;
            selectedPaymentType = paymentType;
            selectedPaymentId = paymentId;
            selectedProvider = provider;
            paymentFeeText.setText("Rp. " + numberFormat.format((nominal)));
            totalText.setText("Rp. " + numberFormat.format((total)));
        } else if (nominal > 0 && persen > 0) {
            // The percentage part is rounded to a whole unit before the fixed part is added, e.g.
            // 2.5% of 100000 plus 4000 gives fee 6500 and total 106500.
            fee = (int) (nominal + Math.round((persen / 100) * originalTotal));
            total = originalTotal + fee;
            selectedPaymentType = paymentType;
            selectedPaymentId = paymentId;
            selectedProvider = provider;
            paymentFeeText.setText("Rp. " + numberFormat.format((fee)));
            totalText.setText("Rp. " + numberFormat.format((total)));
        } else if (nominal == 0 && persen > 0) {
            // E.g. 1.5% of an originalTotal of 50000 gives a fee of 750 and a total of 50750.
            double roundedTotal = ((persen / 100) * originalTotal);
            total = (int) (originalTotal + (Math.round((persen / 100) * originalTotal)));
            selectedPaymentType = paymentType;
            selectedPaymentId = paymentId;
            selectedProvider = provider;
            paymentFeeText.setText("Rp. " + numberFormat.format((roundedTotal)));
            totalText.setText("Rp. " + numberFormat.format((total)));
            fee = (int) (Math.round((persen / 100) * originalTotal));
        } else {
            // Any other combination, such as a zero percentage with id "-", clears the selection,
            // which blocks checkout, and puts the total back to originalTotal.
            total = originalTotal;
            selectedPaymentType = "-";
            selectedPaymentId = "-";
            selectedProvider = "-";
            paymentFeeText.setText("Rp. " + numberFormat.format((nominal)));
            totalText.setText("Rp. " + numberFormat.format((originalTotal)));
        }
    }

    /**
     * Used for both the first submit and retries. It hides a visible error layout, shows the
     * processing overlay and posts the body to url, with a CheckoutCallback that keeps both for a
     * resend.
     */
    public final void submitCheckout(RequestBody postRequest, String url) {
        if (connectionErrorLayout.getVisibility() == View.VISIBLE) connectionErrorLayout.setVisibility(View.GONE);
        progressText.setText(getString(R.string.processing_your_request));
        loadingLayout.setVisibility(View.VISIBLE);

        apiClient.postJsonWithCallback(url, postRequest, new CheckoutCallback(this, postRequest, url), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and returning true reports every item as handled.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    /**
     * Set along with the other field initialisers before onCreate runs, so the methods above can
     * use it even though it is declared last.
     */
    public Context context = this;
}

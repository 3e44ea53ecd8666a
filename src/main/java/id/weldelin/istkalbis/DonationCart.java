/*
 * Shows the user's donation cart from the server, lets them apply a voucher code, and hands the
 * totals and items to the payment screen. onCreate binds the views in initViews and then calls
 * loadCart. A non-empty load fills cartItems, shows the totals and wires the payment and redeem
 * buttons. The fields totalPrice, subTotal, discountAmount, voucherCode and discountApplied are
 * shared state. loadCart, the redeem callback, its undo button and resetTotals write them, and the
 * payment click reads them when it builds the checkout JSON. initViews must run before loadCart or
 * any setup method, because those dereference the view fields.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.adapter.CartAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialog;
import app.storage.AppDataStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationCart extends AppCompatActivity {
    /**
     * Holds the activity itself so anonymous listeners and callbacks, where this would mean the
     * listener, can pass the activity as a Context.
     */
    public Context activityContext = this;
    public AppDataStore api;
    public Toolbar toolbar;
    public View emptyLayout;
    public RecyclerView recyclerView;
    public Button paymentButton, catalogButton, redeemButton;
    public ImageButton repeatButton;
    public EditText couponCodeInput;
    public RelativeLayout discountInputLayout, redeemResultLayout;
    public LoadingDialog dialogBuilder;
    public AlertDialog dialog;
    public View loadingLayout, connectionErrorLayout;
    public NestedScrollView contentContainer;
    public TextView subTotalView, discountView, totalView;
    /**
     * Cart rows as string maps, shared by reference with CartAdapter and the payment step; each
     * row's id_konten, qty and harga keys are what checkout sends.
     */
    public ArrayList<HashMap<String, String>> cartItems = new ArrayList<>();
    public LinearLayoutManager layoutManager;
    public CartAdapter cartAdapter;
    /**
     * True only while a redeemed voucher's figures are on screen; resetTotals uses it to decide
     * whether to restore the code input and warn the user.
     */
    public boolean discountApplied = false;
    /**
     * Amounts sent to the payment screen; without a voucher, totalPrice and subTotal both equal
     * the cart total and discountAmount is 0.
     */
    public int totalPrice, subTotal, discountAmount;
    /**
     * "-" marks that no voucher is applied and is sent as kode_voucher in that case.
     */
    public String voucherCode = "-";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_cart);

        // The data store is fetched before initViews and loadCart because the request and every
        // later callback use it.
        api = AppDataStore.getInstance(activityContext);
        initViews();
        loadCart();
    }

    /**
     * The handler reads totals, voucher and cart rows at click time, so changes made later by
     * redeem, undo or resetTotals are picked up without rebinding. The payload looks like
     * {"total":…, "sub_total":…, "diskon":…, "kode_voucher":"-", "data":[{"id_konten":…, "qty":…,
     * "harga":…}]}.
     */
    public final void setupPaymentButton() {
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject checkoutData = new JSONObject();
                    checkoutData.put("total", totalPrice);
                    checkoutData.put("sub_total", subTotal);
                    checkoutData.put("diskon", discountAmount);
                    checkoutData.put("kode_voucher", voucherCode);
                    JSONArray contents = new JSONArray();

                    // Each cart row contributes one object holding only id_konten, qty and harga;
                    // any other keys in the row map are not sent.
                    for (int i = 0; i < cartItems.size(); i++) {
                        HashMap<String, String> cartItem = cartItems.get(i);

                        JSONObject data = new JSONObject();
                        data.put("id_konten", cartItem.get("id_konten"));
                        data.put("qty", cartItem.get("qty"));
                        data.put("harga", cartItem.get("harga"));
                        contents.put(data);
                    }
                    checkoutData.put("data", contents);

                    Intent intent = new Intent(activityContext, PaymentMethods.class);
                    // The checkout travels as a JSON string extra, together with type 0, for
                    // PaymentMethods to read.
                    intent.putExtra("data", checkoutData.toString());
                    intent.putExtra("type", 0);

                    startActivity(intent);
                    // The cart closes once the payment screen starts, so going back from payment
                    // does not land here.
                    finish();
                } catch (JSONException e) {
                    // On a JSON error nothing is started and the cart stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The catalog button ends the activity with RESULT_OK, while back and home report
     * RESULT_CANCELED, so the caller can tell the two exits apart.
     */
    public void showEmptyCart() {
        emptyLayout.setVisibility(View.VISIBLE);
        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public final void setupRedeemButton() {
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation validator = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern needs at least one non-whitespace character: "" or "   " fail with
                // the validate_redeem_code message, while " AB12 " passes with its spaces kept.
                validator.addValidation(couponCodeInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_redeem_code));

                if (validator.validate()) {
                    api.hideKeyboard(couponCodeInput);
                    // The button stays disabled until the response arrives, so repeated taps
                    // cannot send overlapping checks.
                    redeemButton.setEnabled(false);
                    dialog.show();
                    // The code is captured in a final local before the field is cleared, because
                    // the callback later stores exactly this code as voucherCode.
                    final String voucher = couponCodeInput.getText().toString();
                    couponCodeInput.setText("");

                    String url = "https://library.example/api/wl/cekKodeVoucher2";
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("kode_voucher", voucher);
                    FormBody formBody = formBuilder.build();

                    // The loading dialog is passed along with the request, and completion
                    // re-enables the button whatever the result.
                    api.postJsonWithCallback(url, formBody, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject result) {
                            redeemButton.setEnabled(true);
                            try {
                                int code = result.getInt("code");
                                if (code == 200) {
                                    // A 200 reply with diskon of 0 or less counts as an unusable
                                    // code and only shows redeem_code_invalid.
                                    if (result.getInt("diskon") > 0) {
                                        voucherCode = voucher;
                                        final DecimalFormat format = new DecimalFormat("#,###,###");
                                        // The server's figures replace the local ones. Example:
                                        // total 150000, total_diskon 15000 and grand_total 135000
                                        // show as "Rp. 150,000", "Rp. 15,000" and "Rp. 135,000"
                                        // under a comma-grouping locale.
                                        final int subtotal = result.getInt("total");
                                        final int discount = result.getInt("total_diskon");
                                        final int total = result.getInt("grand_total");

                                        totalPrice = total;
                                        subTotal = subtotal;
                                        discountAmount = discount;

                                        subTotalView.setText("Rp. " + format.format(subtotal));
                                        discountView.setText("Rp. " + format.format(discount));
                                        totalView.setText("Rp. " + format.format(total));

                                        // Swaps the code entry for the result panel that holds the
                                        // undo button.
                                        discountInputLayout.setVisibility(View.GONE);
                                        redeemResultLayout.setVisibility(View.VISIBLE);
                                        discountApplied = true;

                                        // Undo restores the subtotal captured from this response,
                                        // so payment falls back to the undiscounted amount with
                                        // voucher "-" and discount 0. Each successful redeem
                                        // replaces this listener with one holding its own
                                        // subtotal.
                                        repeatButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                subTotalView.setText("Rp. " + format.format(subtotal));
                                                discountView.setText("Rp. 0");
                                                totalView.setText("Rp. " + format.format(subtotal));

                                                discountInputLayout.setVisibility(View.VISIBLE);
                                                redeemResultLayout.setVisibility(View.GONE);
                                                discountApplied = false;

                                                voucherCode = "-";
                                                totalPrice = subtotal;
                                                subTotal = subtotal;
                                                discountAmount = 0;
                                            }
                                        });
                                    } else {
                                        Toast.makeText(activityContext, getString(R.string.redeem_code_invalid), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Any non-200 code shows the server's msg text instead.
                                    Toast.makeText(activityContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject jsonObject) {
                            // An auth failure becomes a logout broadcast for the rest of the app
                            // to handle.
                            api.sendLogoutBroadcast();
                        }
                    }, dialog);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_item = item.getItemId();

        // The toolbar's up arrow acts like back; every item is reported as handled because true is
        // always returned.
        if (id_item == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }

        return true;
    }

    /**
     * Sets the stored and displayed totals to a new plain total and drops any voucher. If a
     * voucher was active, its panel is replaced by the input again and an OK-only dialog warns
     * that the code was reset. Example: resetTotals(90000) shows Rp. 90,000 as both subtotal and
     * total, with a discount of Rp. 0.
     */
    public void resetTotals(int total) {
        DecimalFormat format = new DecimalFormat("#,###,###");
        subTotalView.setText("Rp. " + format.format(total));
        discountView.setText("Rp. 0");
        totalView.setText("Rp. " + format.format(total));

        totalPrice = total;
        subTotal = total;
        discountAmount = 0;
        voucherCode = "-";

        if (discountApplied) {
            discountApplied = false;
            redeemResultLayout.setVisibility(View.GONE);
            discountInputLayout.setVisibility(View.VISIBLE);

            final CustomAlertDialog alert = new CustomAlertDialog(activityContext);
            alert.setTitleText(getString(R.string.attention));
            alert.showMessage(getString(R.string.warning_discount_code_reset));
            alert.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dialog.dismiss();
                }
            });
            alert.cancelButton.setVisibility(View.GONE);
            alert.create().show();
        }

        // Re-registers the payment handler after the totals change.
        setupPaymentButton();
    }

    public final void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blanked and the up arrow enabled; onOptionsItemSelected handles that arrow
        // as android.R.id.home.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(activityContext);
        redeemButton = findViewById(R.id.btnRedeem);
        paymentButton = findViewById(R.id.btnPayment);
        subTotalView = findViewById(R.id.subTotal);
        discountView = findViewById(R.id.discount);
        totalView = findViewById(R.id.total);
        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        contentContainer = findViewById(R.id.container);
        discountInputLayout = findViewById(R.id.discountInputContainer);
        redeemResultLayout = findViewById(R.id.redeemResultContainer);
        emptyLayout = findViewById(R.id.emptyLayout);
        // The catalog button is looked up inside the empty layout rather than in the whole screen.
        catalogButton = emptyLayout.findViewById(R.id.btnCatalog);
        couponCodeInput = findViewById(R.id.couponCode);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        repeatButton = findViewById(R.id.btnRepeat);

        dialogBuilder = new LoadingDialog(activityContext);
        // One loading dialog is created here and reused by every redeem request.
        dialog = dialogBuilder.create();
    }

    /**
     * Requests page 1 of the cart with a limit of 100 and shows the loading layout until the
     * reply. Total above 0 fills the list, totals and buttons; total 0 shows the empty cart; code
     * 401 shows the error layout, whose retry calls loadCart again.
     */
    public final void loadCart() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        String url = "https://library.example/api/wl/listTroli";
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", "1");
        formBuilder.add("limit", "100");
        FormBody formBody = formBuilder.build();

        api.postJsonWithCallback(url, formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);

                try {
                    int code = result.getInt("code");

                    if (code == 200) {
                        int total = result.getInt("total");
                        // check jika keranjang ada isinya atau kosong
                        if (total > 0) {
                            DecimalFormat format = new DecimalFormat("#,###,###");
                            // The cart total seeds both totalPrice and subTotal, with no discount.
                            totalPrice = total;
                            subTotal = total;
                            discountAmount = 0;
                            JSONArray data = result.getJSONArray("data");
                            subTotalView.setText("Rp. " + format.format(total));
                            totalView.setText("Rp. " + format.format(total));

                            // Rows are appended to cartItems before the adapter is created over
                            // that same list.
                            api.copyJsonArrayToList(cartItems, data);
                            recyclerView.setLayoutManager(layoutManager);
                            cartAdapter = new CartAdapter(cartItems, activityContext);
                            recyclerView.setAdapter(cartAdapter);
                            recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0)); // add spacing
                            // The payment and redeem buttons are wired only when the cart is not
                            // empty.
                            setupPaymentButton();
                            setupRedeemButton();
                        } else {
                            showEmptyCart();
                        }
                    } else if (code == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        Button retryButton = connectionErrorLayout.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadCart();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject jsonObject) {
                api.sendLogoutBroadcast();
            }
        }, null);
    }
}

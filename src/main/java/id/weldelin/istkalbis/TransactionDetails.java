/*
 * Shows one purchase order. onCreate reads the order id from the query of the launching intent's
 * data URI. loadPODetails then posts that id to the listPODetail endpoint and fills the header
 * views, the payment logo and the status button from the response's payment object. When the order
 * type is DONASI_BELI, the response's data array goes into the items list and is shown through
 * DetailItemAdapter. For an order awaiting payment, the instruction button opens WebActivity on
 * the redirect_url held in the stored Midtrans result. A non-200 code shows the error layout,
 * whose retry runs the whole load again.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.CartAdapter;
import app.adapter.SpacingItemDecoration;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;

import okhttp3.FormBody;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetails extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * The field initializer runs while the activity is built, so this holds the activity itself.
     * It serves as the Context for the adapter, the data store and intents.
     */
    private Context context = this;
    private AppDataStore api;
    private TextView poNumberView, dateView, methodView, subTotalView, discountView, feeView, grandTotalView;
    private CircleImageView paymentLogoView;
    private RecyclerView itemList;
    private DetailItemAdapter adapter;
    /**
     * The same list object is filled from the response and then handed to DetailItemAdapter, so
     * the adapter reads these rows directly.
     */
    private ArrayList<HashMap<String, String>> items = new  ArrayList<>();
    private LinearLayoutManager layoutManager;
    /**
     * provider and midtransResult are copied from the payment object during the load. The
     * instruction button's click handler reads them later.
     */
    private String poId, provider, midtransResult;
    private Button instructionButton;
    private View loadingLayout, errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details);
        api = AppDataStore.getInstance(context);

        // Views must be bound before loadPODetails, because its callback writes into these fields.
        initViews();

        // Expects a data URI with an id query parameter. For example, a URI ending in ?id=15 gives
        // poId "15".
        poId = getIntent().getData().getQueryParameter("id");
        loadPODetails();
    }

    private void loadPODetails() {
        // The loader stays visible until onCompleted hides it, whatever response code arrives.
        loadingLayout.setVisibility(View.VISIBLE);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id_po", poId);
        formBuilder.add("page", "1");
        FormBody formBody = formBuilder.build();

        // An auth error broadcasts a logout instead of showing the error layout.
        api.postJsonWithCallback("https://api.library.example/api/wl/listPODetail", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject response) {
                loadingLayout.setVisibility(View.GONE);

                try {
                    int responseCode = response.getInt("code");
                    if (responseCode == 200) {
                        // When show is 0 or less, nothing is filled and the views keep their
                        // layout defaults.
                        if (response.getInt("show") > 0) {
                            String formatedPrice;
                            // The pattern groups digits in threes and drops any fraction, using
                            // the default locale's separator. For example, 1500000 becomes
                            // "1,500,000" in a locale that groups with commas.
                            DecimalFormat formatter = new DecimalFormat("#,###,###");

                            String jenis = response.getString("jenis");

                            JSONObject payment = response.getJSONObject("payment");
                            poNumberView.setText(payment.getString("nomor_po"));

                            // getInt throws JSONException on a missing or non-numeric field. The
                            // catch below then skips every later field, so the views set before it
                            // keep their new values.
                            formatedPrice =  formatter.format(payment.getInt("total_harga"));
                            subTotalView.setText("Rp. " + formatedPrice);

                            formatedPrice = formatter.format(payment.getInt("diskon_rupiah"));
                            discountView.setText("Rp. " + formatedPrice);

                            formatedPrice =  formatter.format(payment.getInt("grand_total"));
                            grandTotalView.setText("Rp. " + formatedPrice);

                            formatedPrice =  formatter.format(payment.getInt("fee"));
                            feeView.setText("Rp. " + formatedPrice);

                            dateView.setText( payment.getString("date"));
                            provider = payment.getString("provider");
                            // The Midtrans result is kept as raw JSON text and is parsed only when
                            // the instruction button is clicked.
                            midtransResult = payment.getString("result_midtrans");
                            methodView.setText(payment.getString("name"));

                            RequestCreator imgRequest = Picasso.get().load(payment.getString("logo"));
                            // fit() waits until the view is measured and resizes to it.
                            // centerCrop() then fills the circle without distortion.
                            imgRequest.fit();
                            imgRequest.centerCrop();
                            imgRequest.into(paymentLogoView);

                            // 0: awaiting payment, 2: paid, 9: expired
                            switch (payment.getInt("status")) {
                                // Any other status leaves the button's layout text in place and
                                // attaches no click listener.
                                case 2:
                                    instructionButton.setText(getString(R.string.paid));
                                    break;
                                case 0:
                                    instructionButton.setText(getString(R.string.button_instruction));
                                    // Only an order awaiting payment gets a clickable instruction
                                    // button.
                                    setInstructionClickListener();
                                    break;
                                case 9:
                                    instructionButton.setText(getString(R.string.payment_expired));
                                    break;
                            }

                            // Other order types show the payment summary with an empty item list.
                            if (jenis.equals("DONASI_BELI")) {
                                JSONArray data = response.getJSONArray("data");
                                api.copyJsonArrayToList(items, data);
                                adapter = new DetailItemAdapter(items, context);
                                itemList.setAdapter(adapter);
                                itemList.addItemDecoration(new SpacingItemDecoration(2, 0));
                            }
                        }
                    } else {
                        // The retry hides this layout and calls loadPODetails again, which shows
                        // the loader again.
                        errorLayout.setVisibility(View.VISIBLE);

                        Button retryBtn = errorLayout.findViewById(R.id.btnRetry);
                        retryBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorLayout.setVisibility(View.GONE);
                                loadPODetails();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged. The screen keeps whatever was filled before
                    // the failing field.
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * The click opens a page only for the MIDTRANS provider. For any other provider the click does
     * nothing.
     */
    private void setInstructionClickListener() {
        instructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (provider.equals("MIDTRANS")) {
                    try {
                        // The stored text must parse as JSON and contain redirect_url. Otherwise
                        // the exception is logged and no page opens.
                        JSONObject result = new JSONObject(midtransResult);
                        String url = result.getString("redirect_url");
                        Intent myIntent = new Intent(context, WebActivity.class);
                        myIntent.putExtra("url", url);
                        startActivity(myIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared so the toolbar shows only the up arrow.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        poNumberView = findViewById(R.id.po);
        dateView = findViewById(R.id.date);
        methodView = findViewById(R.id.method);
        subTotalView = findViewById(R.id.subTotal);
        discountView = findViewById(R.id.discount);
        feeView = findViewById(R.id.fee);
        grandTotalView = findViewById(R.id.grandTotal);
        paymentLogoView = findViewById(R.id.paymentLogo);
        itemList = findViewById(R.id.recyclerView);
        instructionButton = findViewById(R.id.btnInstructions);
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.connectionErrorLayout);

        // LinearLayoutManager built with just a context lays items out in a vertical list.
        layoutManager = new LinearLayoutManager(context);
        itemList.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up arrow acts. The method returns true for every item, marking each one as
        // handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Reuses CartAdapter's list, context and CartHolder views to show order lines read-only.
     */
    private static class DetailItemAdapter extends CartAdapter {

        public DetailItemAdapter(ArrayList<HashMap<String, String>> items, Context context) {
            super(items, context);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HashMap<String, String> item = items.get(position);
            DecimalFormat formatter = new DecimalFormat("#,###,###");

            // The cast relies on the parent adapter creating CartHolder instances.
            CartHolder itemHolder = (CartHolder) holder;
            // Order lines cannot be removed, so the delete button is hidden.
            itemHolder.deleteButton.setVisibility(View.GONE);
            itemHolder.title.setText(item.get("judul"));
            itemHolder.author.setText(item.get("penulis"));
            itemHolder.publisher.setText(item.get("penerbit"));
            itemHolder.quantity.setText(context.getString(R.string.qty) + " : " + item.get("qty"));
            // harga_satuan must be an integer string, or Integer.valueOf throws
            // NumberFormatException. For example, "25000" shows as "Rp. 25,000".
            itemHolder.price.setText("Rp. " + formatter.format(Integer.valueOf(item.get("harga_satuan"))));

            RequestCreator imgRequest = Picasso.get().load(item.get("img_file"));
            imgRequest.fit();
            imgRequest.centerCrop();
            // The rounded-corner transform runs after the fit and center crop.
            imgRequest.transform(new RoundedCornersTransform(22, 0));
            imgRequest.into(itemHolder.coverImage);
        }

    }
}

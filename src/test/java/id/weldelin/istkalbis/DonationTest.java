/*
 * Robolectric tests cover the donation and payment flows against a local BackendServer signed in
 * as user "1". They page, search and sort the catalogue, fill the cart and apply vouchers, and
 * check payment fees and checkout. They also donate a point amount, list transactions and show
 * their details. Assertions read the server's stored cart and recorded calls as well as the
 * rendered text. Amounts are compared as formatted strings such as "Rp. 75,000", and they depend
 * on the test user's cart holding one item worth that sum at the start. Two adapter checks rebind
 * a single holder to prove that recycled rows drop the state of the row before.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.DonationUserAdapter;
import app.adapter.TransactionAdapter;
import app.home.DonationCatalogFragment;
import app.home.DonationPointFragment;
import app.home.PurchaseOrderFragment;
import app.storage.AppDataStore;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {

    /**
     * Each test gets a new server, and tests use it to read a user's cart and the calls it
     * received.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        AppRun.signIn(server, "1");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps a test's changed server address out of the tests that
        // follow.
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
    }

    @Test
    public void theCatalogueTabPagesSearchesSortsAndAddsToTheCart() throws Exception {
        // Opening Main on the donation navigation item shows the donation tabs, with the catalogue
        // first.
        Main main = AppRun.startMain(R.id.navigation_donation);
        DonationCatalogFragment catalogue = AppRun.fragment(main.getSupportFragmentManager().getFragments(), DonationCatalogFragment.class);
        View page = catalogue.getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The catalogue pages 100 then 12 items, for 112, and a further scroll to the end asks for
        // no third page.
        assertEquals(100, list.getAdapter().getItemCount());
        AppRun.scrollToEnd(list);
        assertEquals(112, list.getAdapter().getItemCount());
        AppRun.scrollToEnd(list);
        assertEquals("no page past the end", List.of("1", "2"), AppRun.pagesAsked(server, "kontenNonKoleksi"));

        ((EditText) page.findViewById(R.id.searchKeyword)).setText("atlas");
        // A keyword search replaces the list with its single match.
        page.findViewById(R.id.btnSearch).performClick();
        AppRun.settle(1.5);
        assertEquals(1, list.getAdapter().getItemCount());

        ((EditText) page.findViewById(R.id.searchKeyword)).setText("");
        // Searching with an empty keyword drops the filter before sorting, so the sort covers the
        // whole catalogue.
        page.findViewById(R.id.btnSearch).performClick();
        AppRun.settle(1.5);
        // The sort dialog's price high-to-low choice reloads the list, and the most expensive item
        // comes first.
        page.findViewById(R.id.btnSort).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.priceHighLow).performClick();
        AppRun.settle(1.5);
        assertEquals("Belajar Coding Sejak Dini", AppRun.text(AppRun.row(list, 0).itemView, R.id.bookTitle));
        AppRun.scrollToEnd(list);
        // After a sort, paging starts over from page 1 and again reaches 112.
        assertEquals("a sorted list pages again from page 1", 112, list.getAdapter().getItemCount());

        // Tapping a row opens an item dialog whose cart button adds the item on the server. The
        // user already had one item, so the cart holds 2 and the badge follows that count.
        AppRun.row(list, 0).itemView.findViewById(R.id.container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCart).performClick();
        AppRun.settle(1.5);
        assertEquals(2, server.userById("1").getJSONArray("cart").length());
        assertEquals("2", main.cartBadge.getText().toString());
    }

    private DonationCart openCart() throws InterruptedException {
        // Each call builds a new cart activity, which loads the cart from the server.
        return AppRun.start(DonationCart.class, new Intent());
    }

    @Test
    public void theCartListsItsTotalsAndADeleteEmptiesIt() throws Exception {
        DonationCart cart = openCart();
        // The signed-in user starts with one cart item totalling 75,000.
        assertEquals(1, cart.recyclerView.getAdapter().getItemCount());
        assertEquals("Rp. 75,000", cart.totalView.getText().toString());
        // Deleting the only item empties the cart on the server and shows the empty layout.
        cart.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        AppRun.settle(1.5);
        assertEquals(0, server.userById("1").getJSONArray("cart").length());
        assertEquals(View.VISIBLE, cart.emptyLayout.getVisibility());
        // The catalogue button ends the cart with RESULT_OK for the screen that opened it.
        cart.catalogButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
    }

    /**
     * Types a code, presses redeem and waits for the server's answer.
     */
    private void redeem(DonationCart cart, String code) throws InterruptedException {
        cart.couponCodeInput.setText(code);
        cart.redeemButton.performClick();
        AppRun.settle(1.5);
    }

    @Test
    public void aVoucherTakesTheServersDiscountAndIsResetWhenTheCartChanges() throws Exception {
        // Item 102 is added on the server before the cart opens, so the total becomes 173,000,
        // which puts item 102 at 98,000.
        server.userById("1").getJSONArray("cart").put(new JSONObject().put("id_konten", "102").put("qty", 1));
        DonationCart cart = openCart();
        assertEquals("Rp. 173,000", cart.totalView.getText().toString());
        // An unknown code leaves the totals alone and shows the server's message as a toast.
        redeem(cart, "SALAH");
        assertEquals("Kode voucher tidak berlaku", ShadowToast.getTextOfLatestToast());
        // The discount is the amount the server returns: 17,300, a tenth of 173,000, which leaves
        // 155,700.
        redeem(cart, "hemat10");
        assertEquals("Rp. 17,300", cart.discountView.getText().toString());
        assertEquals("Rp. 155,700", cart.totalView.getText().toString());
        // The repeat button drops the voucher, and the total returns to 173,000.
        cart.repeatButton.performClick();
        assertEquals("Rp. 173,000", cart.totalView.getText().toString());

        // This code takes a flat 5,000 off: 173,000 minus 5,000 is 168,000.
        redeem(cart, "POTONG5RB");
        assertEquals("Rp. 168,000", cart.totalView.getText().toString());
        // Deleting item 102 changes the cart, so the voucher is cleared with a warning dialog and
        // the totals fall back to 75,000 with no discount.
        cart.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        AppRun.settle(1.5);
        assertEquals(cart.getString(R.string.warning_discount_code_reset), AppRun.dialogText(R.id.message));
        assertEquals("Rp. 75,000", cart.totalView.getText().toString());
        assertEquals("Rp. 0", cart.discountView.getText().toString());
    }

    private PaymentMethods payForTheCart() throws InterruptedException {
        // The cart total of 75,000 is the base that every fee below is added to.
        DonationCart cart = openCart();
        cart.paymentButton.performClick();
        return AppRun.start(PaymentMethods.class, shadowOf(cart).getNextStartedActivity());
    }

    private static void choose(PaymentMethods payment, int row) throws InterruptedException {
        // Presses the choose button on the given method row and waits for the fee and total to
        // update.
        AppRun.row(payment.recyclerView, row).itemView.findViewById(R.id.btnChoose).performClick();
        AppRun.settle(0.3);
    }

    @Test
    public void theFeeFollowsAFlatAPercentAndAFreeMethod() throws Exception {
        PaymentMethods payment = payForTheCart();
        // The test data offers four payment methods.
        assertEquals(4, payment.recyclerView.getAdapter().getItemCount());
        // Method 0 charges a flat 4,000, giving 79,000, and method 1 charges 1,500, giving 76,500.
        choose(payment, 0);
        assertEquals("Rp. 4,000", payment.paymentFeeText.getText().toString());
        assertEquals("Rp. 79,000", payment.totalText.getText().toString());
        choose(payment, 1);
        assertEquals("Rp. 1,500", payment.paymentFeeText.getText().toString());
        assertEquals("Rp. 76,500", payment.totalText.getText().toString());
        // Method 3 charges 3,250 in all, a flat part and a percentage of 75,000 added together,
        // giving 78,250.
        choose(payment, 3);
        assertEquals("a flat fee and a percent add up", "Rp. 3,250", payment.paymentFeeText.getText().toString());
        assertEquals("Rp. 78,250", payment.totalText.getText().toString());
        // Method 2 charges nothing, and checking out with it still sends exactly one checkout
        // request.
        choose(payment, 2);
        assertEquals("Rp. 0", payment.paymentFeeText.getText().toString());
        payment.checkoutButton.performClick();
        AppRun.settle(1.5);
        assertEquals("a free method can be chosen", 1, AppRun.pagesAsked(server, "checkOutToken").size());
    }

    @Test
    public void checkingOutCreatesAnUnpaidOrderAndClearsTheCart() throws Exception {
        PaymentMethods payment = payForTheCart();
        // Checking out before choosing a method shows a warning dialog, and the dialog is
        // dismissed before the flow goes on.
        payment.checkoutButton.performClick();
        AppRun.settle(0.5);
        assertTrue(AppRun.screenTexts(payment).contains(payment.getString(R.string.warning_payment_methods)));
        ShadowDialog.getLatestDialog().dismiss();

        // With method 0 chosen, checkout finishes the screen and empties the cart on the server.
        choose(payment, 0);
        payment.checkoutButton.performClick();
        AppRun.settle(1.5);
        assertTrue(payment.isFinishing());
        assertEquals(0, server.userById("1").getJSONArray("cart").length());

        // The new order shows on the unpaid tab at 79,000, which is the 75,000 cart plus method
        // 0's 4,000 fee.
        TransactionList transactions = AppRun.start(TransactionList.class, new Intent());
        PurchaseOrderFragment unpaid = AppRun.fragment(transactions.getSupportFragmentManager().getFragments(), PurchaseOrderFragment.class);
        View row = unpaid.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("the payment stand-in leaves it unpaid", transactions.getString(R.string.unpaid), AppRun.text(row, R.id.status));
        assertEquals("Rp. 79,000", AppRun.text(row, R.id.grandTotal));
    }

    @Test
    public void leavingBeforeTheAmountsArriveClosesCleanly() throws Exception {
        // The controller is built without setup, so that setup can run inside the synchronized
        // block.
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class);
        // Creates the screen while this thread holds the server object's monitor, and only then
        // lets the looper run.
        synchronized (server) {
            screen.setup();
        }
        // One task at a time, so that the screen closes before the answer with the amounts can run.
        for (int i = 0; i < 10000 && !server.calls.contains("kontenNonKoleksi 1"); i++) {
            // Runs main-looper tasks one at a time until the server has recorded the catalogue's
            // first page, or after 10,000 tries. Idle tries sleep 2 ms each, so idle waiting is
            // capped at about 20 seconds.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The screen is destroyed while the amounts answer may still be pending.
        screen.pause().stop().destroy();
        // The settle lets any late answers reach the destroyed screen. The test passes only if
        // nothing fails and the amounts were requested once.
        AppRun.settle(2);
        assertEquals("the amounts were asked for", 1, AppRun.pagesAsked(server, "mitra").size());
    }

    @Test
    public void anAmountIsDonatedThroughAPaymentMethod() throws Exception {
        Main main = AppRun.startMain(R.id.navigation_donation);
        ((ViewPager) main.donationFragment.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        AppRun.settle(0.5);
        DonationPointFragment points = AppRun.fragment(main.getSupportFragmentManager().getFragments(), DonationPointFragment.class);
        RadioGroup amounts = points.getView().findViewById(R.id.pointContainer);
        // The server supplies five amounts, shown as radio buttons, and the second one is picked.
        assertEquals(5, amounts.getChildCount());
        amounts.getChildAt(1).performClick();
        points.getView().findViewById(R.id.btnPaymentMethod).performClick();
        PaymentMethods payment = AppRun.start(PaymentMethods.class, shadowOf(main).getNextStartedActivity());
        // Payment row 2 is chosen, and checkout sends one point-donation checkout call without a
        // page number, so its recorded page is empty.
        choose(payment, 2);
        payment.checkoutButton.performClick();
        AppRun.settle(1.5);
        // After checkout, Main shows the prompt to check the transaction.
        assertTrue(AppRun.screenTexts(main).contains(main.getString(R.string.please_check_your_transaction)));
        assertEquals(List.of(""), AppRun.pagesAsked(server, "checkOutTokenDonasiPoin"));
    }

    @Test
    public void recycledRowsKeepNeitherTheLinkNorThePhotoOfTheRowBefore() throws Exception {
        TransactionList transactions = AppRun.start(TransactionList.class, new Intent());
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Two orders with statuses "2" and "3" are bound in turn to one holder, so the click
        // behaviour must come from the last bind alone.
        for (String status : new String[] {"2", "3"}) {
            rows.add(new HashMap<>(Map.of("id", "7" + status, "nomor_po", "PO-7", "total_harga", "100", "diskon_rupiah", "0",
                    "grand_total", "100", "sts", status, "kode_unik", "0", "tgl_input", "2026-11-01", "jenis", "DONASI_POIN")));
        }
        TransactionAdapter orders = new TransactionAdapter(rows, transactions);
        TransactionAdapter.TransactionViewHolder order = (TransactionAdapter.TransactionViewHolder) orders.onCreateViewHolder(new FrameLayout(transactions), 0);
        orders.onBindViewHolder(order, 0);
        orders.onBindViewHolder(order, 1);
        order.container.performClick();
        assertNull("an expired order opens nothing", shadowOf(transactions).getNextStartedActivity());

        rows.clear();
        // Donor Ana has a photo and donor Budi has none.
        rows.add(new HashMap<>(Map.of("nama", "Ana", "qty", "1", "photo", "1", "url_photo", server.url() + "/ana.png")));
        rows.add(new HashMap<>(Map.of("nama", "Budi", "qty", "2", "photo", "0", "url_photo", "")));
        DonationUserAdapter donors = new DonationUserAdapter(rows, transactions);
        DonationUserAdapter.DonationUserHolder donor = (DonationUserAdapter.DonationUserHolder) donors.onCreateViewHolder(new FrameLayout(transactions), 0);
        donors.onBindViewHolder(donor, 0);
        // A drawable is set by hand to stand for a loaded photo, which the bind of the photo-less
        // row must clear.
        donor.userImage.setImageResource(R.mipmap.ic_launcher);
        donors.onBindViewHolder(donor, 1);
        assertNull("a donor without a photo shows none", donor.userImage.getDrawable());
    }

    @Test
    public void transactionsPageByStatusAndADetailOpensItsInstructions() throws Exception {
        TransactionList transactions = AppRun.start(TransactionList.class, new Intent());
        ((ViewPager) transactions.findViewById(R.id.viewPager)).setCurrentItem(1);
        AppRun.settle(0.5);
        List<PurchaseOrderFragment> tabs = new ArrayList<>();
        for (Fragment fragment : transactions.getSupportFragmentManager().getFragments()) {
            tabs.add((PurchaseOrderFragment) fragment);
        }
        RecyclerView paid = tabs.get(1).recyclerView;
        // The paid tab pages 100 then 1. The recorded requests are two page-1 loads and one page
        // 2, and a further scroll asks for nothing more.
        assertEquals(100, paid.getAdapter().getItemCount());
        AppRun.scrollToEnd(paid);
        assertEquals(101, paid.getAdapter().getItemCount());
        AppRun.scrollToEnd(paid);
        assertEquals("no page past the end", List.of("1", "1", "2"), AppRun.pagesAsked(server, "listPO"));

        // Posts straight to the server as user "1" to create a point donation order of 25,000 with
        // a 4,000 fee, and expects HTTP 200.
        assertEquals(200, AppRun.post(server, "1", "checkOutTokenDonasiPoin", "nilai=25000&id_payment=1&provider=MIDTRANS&fee=4000"));
        // The details screen is opened from a view intent whose data carries order id 1001, as a
        // deep link would.
        TransactionDetails details = AppRun.start(TransactionDetails.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("weldelin://po_detail?id=1001")));
        // The screen texts are passed as the failure message, so a failed check shows what was on
        // screen.
        assertTrue(AppRun.screenTexts(details).toString(), AppRun.screenTexts(details).contains("PO-1001"));
        // The instructions button opens a web screen at the payment provider's instructions page.
        details.findViewById(R.id.btnInstructions).performClick();
        Intent web = shadowOf(details).getNextStartedActivity();
        assertTrue(web.getStringExtra("url").startsWith("https://app.midtrans.example/snap/v2/vtweb/"));
    }
}

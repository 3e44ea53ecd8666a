/*
 * Exercises the book screens as seeded user "1": detail, borrowing, shelf, reading with its donor
 * list, read history, the profile prompt and quotes. Each test starts a new backend server, and
 * AppRun.signIn stores a server token for the user with the donation feature switched on.
 * Assertions read views, started intents, visible texts and the server's own records after
 * AppRun.settle has let the answers arrive.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Random;

import app.storage.AppDataStore;
import app.subcategory.ProfileCompletionDialog;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    private BackendServer server;
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        store = AppRun.signIn(server, "1");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later code from using the stopped server's address.
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
    }

    private static ContentDetail detail(String id) throws InterruptedException {
        return AppRun.start(ContentDetail.class, new Intent().putExtra("id", id));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins every visible window, dialog and toast text with "|" so that one contains check covers
     * them all, and the same string serves as the failure message.
     */
    private static String dialogTexts(Activity activity) {
        return String.join("|", AppRun.screenTexts(activity));
    }

    @Test
    public void aBookShowsItsDataSynopsisAndRelatedBooksFromAListOrALink() throws Exception {
        ContentDetail book = detail("1001");
        assertEquals("Ensiklopedia Alam Jilid 1001", text(book, R.id.bookTitle));
        assertEquals("Tim Ensiklopedia", text(book, R.id.bookAuthor));
        assertEquals("2021", text(book, R.id.year));
        assertEquals(book.getString(R.string.available) + " 1 / 1", text(book, R.id.bookStock));
        assertEquals("Flora dan fauna Nusantara, jilid 1001.", book.synopsisView.getText().toString().trim());
        assertEquals(10, book.relatedBooksView.getAdapter().getItemCount());

        // A deep link with id=3 in its query opens the same screen for book 3.
        ContentDetail linked = AppRun.start(ContentDetail.class, new Intent(Intent.ACTION_VIEW, Uri.parse("weldelin://content_detail?id=3")));
        assertEquals("Fisika Sehari-hari", text(linked, R.id.bookTitle));
    }

    /**
     * Reopening detail("3") reads the favourite back from the server. After server.stop, a share
     * request fails, and the retry view is then attached to the layout.
     */
    @Test
    public void shareSendsALandingLinkAndFavouriteSwitchesTheIcon() throws Exception {
        ContentDetail book = detail("3");
        book.onOptionsItemSelected(new RoboMenuItem(R.id.nav_share));
        AppRun.settle(1);
        Intent chooser = shadowOf(book).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://books.example/landing-page.php?t="));

        book.onOptionsItemSelected(new RoboMenuItem(R.id.nav_favorite));
        AppRun.settle(1);
        assertTrue(book.isFavorite);
        assertEquals("1", server.userById("1").getJSONArray("favorites").length() + "");
        assertEquals("1", detail("3").isFavorite ? "1" : "0");

        server.stop();
        book.shareBook();
        AppRun.settle(1);
        assertNotNull("a failed share offers a retry", book.errorView.getParent());
    }

    @Test
    public void borrowStoresTheLoanAndTheShelfShowsIt() throws Exception {
        ContentDetail book = detail("3");
        book.borrowButton.performClick();
        AppRun.settle(1);
        assertTrue(dialogTexts(book), dialogTexts(book).contains(book.getString(R.string.successfully_borrow)));

        // User 1 starts with one loan, so the shelf holds two and the new book is at position 1.
        Main main = AppRun.startMain(R.id.navigation_shelf);
        RecyclerView shelf = main.shelfFragment.getView().findViewById(R.id.recyclerView);
        assertEquals(2, shelf.getAdapter().getItemCount());
        assertEquals("Fisika Sehari-hari", ((TextView) AppRun.row(shelf, 1).itemView.findViewById(R.id.bookTitle)).getText().toString());
    }

    /**
     * Book 2 has no stock. User 1 already holds one loan, so after 1001 and 1002 they hold three
     * and 1003 is refused by the limit of three.
     */
    @Test
    public void aBookOutOfStockOrPastTheLoanLimitIsRefused() throws Exception {
        ContentDetail empty = detail("2");
        empty.borrowButton.performClick();
        AppRun.settle(1);
        assertTrue(dialogTexts(empty).contains("Stok buku ini sedang habis"));

        detail("1001").borrowButton.performClick();
        AppRun.settle(1);
        detail("1002").borrowButton.performClick();
        AppRun.settle(1);
        ContentDetail third = detail("1003");
        third.borrowButton.performClick();
        AppRun.settle(1);
        assertTrue(dialogTexts(third), dialogTexts(third).contains("batas pinjam 3 buku"));
    }

    /**
     * The profile is marked complete so no prompt comes up. Cancelling the donor list enables Read
     * again, and OK starts the Reader with the book and a reading result, then finishes the
     * detail. History shows 100 rows, then 109 after scrolling. A refresh followed by another
     * scroll still gives 109, so a refresh pages again from the start without duplicating rows.
     */
    @Test
    public void readNowPassesTheDonorsAndStartsTheReaderWhichTheHistoryRecords() throws Exception {
        store.setProfileComplete(true);
        ContentDetail book = detail("3");
        book.readButton.performClick();
        AppRun.settle(0.5);
        ShadowDialog.getLatestDialog().cancel();
        AppRun.settle(0.2);
        assertTrue("a dismissed donor list gives Read back", book.readButton.isEnabled());

        book.readButton.performClick();
        AppRun.settle(0.5);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(1.5);
        Intent reader = shadowOf(book).getNextStartedActivity();
        assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
        assertEquals("3", new JSONObject(reader.getStringExtra("data")).getString("id"));
        JSONObject result = new JSONObject(reader.getStringExtra("result"));
        assertEquals("0", result.getString("nama_anotasi"));
        assertTrue(result.has("id_baca"));
        assertTrue(book.isFinishing());

        UserReadHistory history = AppRun.start(UserReadHistory.class, new Intent());
        assertEquals("Fisika Sehari-hari", ((TextView) AppRun.row(history.recyclerView, 0).itemView.findViewById(R.id.bookTitle)).getText().toString());
        assertEquals(100, history.recyclerView.getAdapter().getItemCount());
        AppRun.scrollToEnd(history.recyclerView);
        assertEquals(109, history.recyclerView.getAdapter().getItemCount());
        AppRun.pullToRefresh(history.swipeRefreshLayout);
        AppRun.scrollToEnd(history.recyclerView);
        assertEquals("a refreshed history pages again", 109, history.recyclerView.getAdapter().getItemCount());
    }

    /**
     * Signs in as the given user and replaces the store's Random with one whose nextBoolean always
     * returns true, so any coin toss the store makes that way comes out true. Read on book 1 then
     * shows the prompt as the screen's first fragment.
     */
    private ProfileCompletionDialog profilePrompt(String userId) throws Exception {
        AppRun.signIn(server, userId);
        Field random = AppDataStore.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(store, new Random() {
            @Override
            public boolean nextBoolean() {
                return true;
            }
        });
        ContentDetail book = detail("1");
        book.readButton.performClick();
        AppRun.settle(1.5);
        return (ProfileCompletionDialog) book.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * User 2 lacks education, so the prompt asks for it first. Picking S1 and pressing OK saves it
     * on the server and dismisses the prompt.
     */
    @Test
    public void theProfileCheckAsksForTheMissingFieldAndSavesIt() throws Exception {
        ProfileCompletionDialog prompt = profilePrompt("2");
        View sheet = prompt.getView();
        assertEquals(prompt.getString(R.string.education), ((TextView) sheet.findViewById(R.id.alertMessage)).getText().toString());
        sheet.findViewById(R.id.inputData).performClick();
        AppRun.pick("S1");
        sheet.findViewById(R.id.btnOK).performClick();
        AppRun.settle(1);
        assertEquals("S1", server.userById("2").getString("pendidikan"));
        assertFalse(prompt.isAdded());
    }

    /**
     * Only the phone is left empty, so the prompt asks for it. An empty OK keeps the prompt with
     * an error, and the spaced number is saved verbatim and marks the profile complete. Read then
     * goes straight to the Reader.
     */
    @Test
    public void theProfileDialogRefusesAnEmptyPhone() throws Exception {
        server.userById("2").put("pendidikan", "S1").put("pekerjaan", "Guru").put("tgl", "1990-01-02").put("no_telepon", "");
        DialogFragment prompt = profilePrompt("2");
        ContentDetail book = (ContentDetail) prompt.getActivity();
        View sheet = prompt.getView();
        assertEquals(prompt.getString(R.string.phone), ((TextView) sheet.findViewById(R.id.alertMessage)).getText().toString());
        sheet.findViewById(R.id.btnOK).performClick();
        AppRun.settle(1);
        assertTrue(prompt.isAdded());
        assertEquals(prompt.getString(R.string.validate_phone), ((EditText) sheet.findViewById(R.id.inputData)).getError());

        ((EditText) sheet.findViewById(R.id.inputData)).setText("0812 555 7788");
        sheet.findViewById(R.id.btnOK).performClick();
        AppRun.settle(1);
        assertEquals("0812 555 7788", server.userById("2").getString("no_telepon"));
        assertEquals("1", server.userById("2").getString("profile_complete"));
        book.readButton.performClick();
        AppRun.settle(1.5);
        assertEquals("with nothing missing the book opens", Reader.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The seeded loan opens with read_mode false at page index 0. Returning it through the
     * confirmation empties the shelf, and the book's stock is back to 3 / 3.
     */
    @Test
    public void theShelfOpensABorrowedBookAndReturnsIt() throws Exception {
        Main main = AppRun.startMain(R.id.navigation_shelf);
        RecyclerView shelf = main.shelfFragment.getView().findViewById(R.id.recyclerView);
        assertEquals(1, shelf.getAdapter().getItemCount());
        AppRun.row(shelf, 0).itemView.findViewById(R.id.container).performClick();
        AppRun.settle(1);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertFalse(reader.getBooleanExtra("read_mode", true));
        assertEquals("Laut Bercerita", new JSONObject(reader.getStringExtra("data")).getString("judul"));
        assertEquals(0, new JSONObject(reader.getStringExtra("result")).getInt("page_index"));

        AppRun.row(shelf, 0).itemView.findViewById(R.id.btnReturn).performClick();
        AppRun.settle(0.3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(1.5);
        assertEquals(0, shelf.getAdapter().getItemCount());
        assertEquals("the copy is back", main.getString(R.string.available) + " 3 / 3", detail("1").stockView.getText().toString());
    }

    /**
     * The loan is first returned by a direct post, as from another device, so the app's own return
     * meets a loan already closed. The server's text shows and the row stays.
     */
    @Test
    public void returningALoanThatIsAlreadyReturnedShowsTheServersMessage() throws Exception {
        Main main = AppRun.startMain(R.id.navigation_shelf);
        RecyclerView shelf = main.shelfFragment.getView().findViewById(R.id.recyclerView);
        assertEquals(200, AppRun.post(server, "1", "returnPinjam", "id_pinjam=1"));
        AppRun.row(shelf, 0).itemView.findViewById(R.id.btnReturn).performClick();
        AppRun.settle(0.3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(1.5);
        assertTrue(dialogTexts(main), dialogTexts(main).contains("Pinjaman ini sudah dikembalikan"));
        assertEquals(1, shelf.getAdapter().getItemCount());
    }

    /**
     * Two books have quotes, and the first has two. Copy puts the quote and the book title on the
     * clipboard. A resolver entry for ACTION_SEND text/plain is registered so that sharing has a
     * target, and the shared text carries the quote and a landing link.
     */
    @Test
    public void myQuotesListsTheBooksAndAQuoteIsCopiedAndShared() throws Exception {
        UserQuotes quotes = AppRun.start(UserQuotes.class, new Intent());
        assertEquals(2, quotes.recyclerView.getAdapter().getItemCount());
        assertEquals("2 " + quotes.getString(R.string.quotes), ((TextView) AppRun.row(quotes.recyclerView, 0).itemView.findViewById(R.id.bookStock)).getText().toString());
        AppRun.row(quotes.recyclerView, 0).itemView.findViewById(R.id.container).performClick();
        Quotes book = AppRun.start(Quotes.class, shadowOf(quotes).getNextStartedActivity());
        RecyclerView list = book.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        AppRun.row(list, 0).itemView.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) book.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Pagi itu perahu kembali tanpa suara.") && copied.contains("Laut Bercerita"));

        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        AppRun.row(list, 0).itemView.findViewById(R.id.btnShare).performClick();
        AppRun.settle(1);
        Intent chooser = shadowOf(book).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Pagi itu perahu") && shared.contains("landing-page.php?t="));
    }
}

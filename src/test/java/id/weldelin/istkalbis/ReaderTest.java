/*
 * Robolectric tests that drive the Reader activity against a local BackendServer, which records
 * each endpoint call it answers. setUp starts a fresh server and signs in user "1". Each test
 * opens a book through AppRun, then acts through drawer items, dialogs, menu items and synthetic
 * touches. It checks the reader's views, the annotations the reader exports as XFDF, the
 * clipboard, toasts and how often each endpoint was called. tearDown resets the global state the
 * tests touch: the server, the server-address system property and the library's static night-mode
 * flag.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.storage.AppDataStore;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private BackendServer server;
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        // Gives every media source a duration of 800 ms and no preparation delay, so the page-flip
        // sound can be prepared and played under Robolectric's MediaPlayer shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // A new server per test, so the call counts checked below only cover this test's requests.
        server = AppRun.startServer();
        store = AppRun.signIn(server, "1");
        store.setProfileComplete(true);
    }

    @After
    public void tearDown() {
        // Stopping here and starting in setUp keeps one server per test.
        server.stop();
        // SocialTest points this property at another address, so it is cleared to keep one test's
        // target from leaking into the next.
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
        // Night mode is static library state set by the night-mode switch test; without this
        // reset, later tests would see white page text.
        PropertyManager.setEnableNightMode(false);
    }

    /** One entry for each call of this endpoint. */
    private List<String> calls(String name) {
        // Counts are cumulative from the server's start, or from the last server.calls.clear()
        // where a test resets them.
        return AppRun.pagesAsked(server, name);
    }

    /** A finger on the page: down at one point, up at another after this many milliseconds. */
    private static void touch(View view, float x1, float y1, float x2, float y2, long millis) {
        // All three events share one down time, so the view sees a single gesture whose length is
        // set by millis; 900 acts as a long press and 50 as a tap in these tests.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // The single move lands halfway in both space and time. For example touch(v, 50, 200, 150,
        // 260, 200) moves at (100, 230) after 100 ms and lifts at (150, 260) after 200 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void drawer(Reader reader, int item) throws InterruptedException {
        // Flags 0 runs the item's handler as if it were picked from the drawer; the short settle
        // lets work the handler posts finish before the caller asserts.
        reader.navigationView.getMenu().performIdentifierAction(item, 0);
        AppRun.settle(0.3);
    }

    private static String clipboard(Context context) {
        // Reads the first item of the primary clip as text, so it assumes the test has just copied
        // something.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String pageText(Reader reader) {
        // Reads the reader view's first child as the shown page's text.
        return ((TextView) reader.readerView.getChildAt(0)).getText().toString();
    }

    @Test
    public void aBookOpensAtItsFirstPageAfterItsDownload() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Once the download has finished, the loading overlay is gone and all three pages are
        // known.
        assertEquals(View.GONE, reader.loadingLayout.getVisibility());
        assertEquals(3, reader.readerView.getPageCount());
        assertEquals("Laut Bercerita", pageText(reader));
        // The label is the 1-based page over the page count.
        assertEquals("1 / 3", reader.pageNumberText.getText().toString());
        assertEquals(1, calls("requestKonten").size());
    }

    @Test
    public void aFailedDownloadReportsTheErrorAndCloses() throws Exception {
        // Book 1001 is used here so this test's read session belongs to it alone.
        Intent intent = new Intent().putExtra("id", "1001");
        ContentDetail detail = AppRun.start(ContentDetail.class, intent);
        detail.readButton.performClick();
        AppRun.settle(1.5);
        Intent toReader = shadowOf(detail).getNextStartedActivity();
        // The read screen's intent carries a JSON "result" whose id_baca names the read session.
        String readId = new JSONObject(toReader.getStringExtra("result")).getString("id_baca");
        // Returns the session on the server before the reader starts, which is what makes the
        // reader's download fail in this test.
        assertEquals(200, AppRun.post(server, "1", "bookReturnError", "id_baca=" + readId));
        // Clears the record so the single bookReturnError counted below is the reader's own call,
        // not the test's post.
        server.calls.clear();
        Reader reader = AppRun.start(Reader.class, toReader);
        assertEquals(reader.getString(R.string.error_book_stream), ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls("bookReturnError").size());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theSavedAnnotationsComeBackWhenTheBookOpensAgain() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Adds the note straight on page 0's view, bypassing the tool UI.
        reader.readerView.getPlugPDFDisplay().getPageView(0).addNoteAnnot(new PointF(40, 40), "Catatan", "Baca ulang");
        reader.onBackPressed();
        // Leaving goes through a confirmation dialog; OK starts the annotation upload and the
        // close.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // The upload runs in the background, so the test waits before counting it.
        AppRun.settle(2);
        assertTrue(reader.isFinishing());
        assertEquals(1, calls("saveAnotasiUpload").size());

        Reader again = AppRun.openBook("1");
        // The note text survives the round trip through the server's stored file and shows up in
        // the reopened reader's export.
        assertTrue(xfdf(again).contains(">Baca ulang</text>"));
        assertEquals(1, calls("fileAnotasi").size());
    }

    @Test
    public void aLostAnnotationFileStillOpensTheBook() throws Exception {
        // Registers an annotation file name for book 1 on the server's record of user 1.
        server.userById("1").put("annotations", new JSONObject().put("1", "1_1_lost.xfdf"));
        Reader reader = AppRun.openBook("1");
        // The reader still asks for the file once, and the failure leaves the book open with
        // nothing on page 0.
        assertEquals(1, calls("fileAnotasi").size());
        assertEquals(View.GONE, reader.loadingLayout.getVisibility());
        assertEquals(0, reader.readerView.getDocument().getAnnotCount(0));
    }

    @Test
    public void theSeekBarTheLayoutsNightModeAndTheFlipSound() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Progress is a 0-based page index, so 2 is the third page; the label follows the bar
        // while it is being dragged.
        reader.pageSeekBar.setProgress(2);
        assertEquals("3 / 3", reader.pageNumberText.getText().toString());
        // The page only changes when the drag ends, so the test calls the listener's stop callback
        // by hand.
        shadowOf(reader.pageSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(reader.pageSeekBar);
        AppRun.settle(0.1);
        assertEquals(2, reader.readerView.getPageIdx());
        assertEquals("3 / 3", reader.pageNumberText.getText().toString());

        // Switching layouts keeps the current page, index 2, for the flip check below.
        drawer(reader, R.id.nav_layout_horizontal);
        assertEquals(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL, reader.readerView.getPageDisplayMode());
        drawer(reader, R.id.nav_layout_thumbnail);
        assertEquals(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL, reader.readerView.getPageDisplayMode());
        drawer(reader, R.id.nav_layout_flip);
        assertEquals(BasePlugPDFDisplay.PageDisplayMode.REALISTIC, reader.readerView.getPageDisplayMode());
        // In flip mode, a left-to-right drag across the page from index 2 turns back to index 1,
        // and the turn starts the flip sound.
        touch(reader.readerView, 60, 300, 300, 300, 200);
        AppRun.settle(0.2);
        assertEquals(1, reader.readerView.getPageIdx());
        assertTrue("the page turns with its sound", reader.pageFlipPlayer.isPlaying());
        drawer(reader, R.id.nav_layout_vertical);
        assertEquals(BasePlugPDFDisplay.PageDisplayMode.VERTICAL, reader.readerView.getPageDisplayMode());

        ((Switch) reader.navigationView.getMenu().findItem(R.id.nav_night_mode).getActionView()).setChecked(true);
        assertTrue(PropertyManager.isEnableNightMode());
        // In night mode the page text is drawn in opaque white.
        assertEquals(0xFFFFFFFF, ((TextView) reader.readerView.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void searchGoesToTheNextAndPreviousHit() throws Exception {
        Reader reader = AppRun.openBook("1");
        // The search menu item only reveals the bar; nothing is searched until a next or previous
        // button is pressed.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.navigation_search));
        assertEquals(View.VISIBLE, reader.searchBar.getVisibility());
        reader.searchKeyword.setText("bab");
        // From page 0, "next" finds the first hit after it, on page 1; "next" again reaches page 2
        // and "previous" returns to page 1.
        reader.searchNextButton.performClick();
        assertEquals(1, reader.readerView.getPageIdx());
        reader.searchNextButton.performClick();
        assertEquals(2, reader.readerView.getPageIdx());
        reader.searchPrevButton.performClick();
        assertEquals(1, reader.readerView.getPageIdx());
    }

    /** The annotations as the reader exports them. */
    private static String xfdf(Reader reader) throws Exception {
        // A new temp file per call, so each export reflects the reader's current annotations.
        File file = File.createTempFile("annots", ".xfdf");
        reader.readerView.exportAnnotToXFDF(file.getPath());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String hex(Context context, int color) {
        // getColor gives an ARGB int and toHexString writes it in lower case. For example
        // 0xFF00C853 becomes "ff00c853", the form the XFDF color attribute is compared against.
        return Integer.toHexString(ContextCompat.getColor(context, color));
    }

    @Test
    public void markupInkAndNotesTakeTheirToolsAndColoursAndALongPressDeletes() throws Exception {
        Reader reader = AppRun.openBook("1");
        drawer(reader, R.id.nav_text_underline);
        // The underline's coordinates are exactly the drag's corners, (40,40) to (200,60).
        touch(reader.readerView, 40, 40, 200, 60, 200);
        // The first argument is the failure message, so a failing run prints the whole export.
        assertTrue(xfdf(reader), xfdf(reader).contains("<underline page=\"0\" color=\"#" + hex(reader, R.color.colorUnderline) + "\" coords=\"40.0,40.0,200.0,60.0;\""));

        drawer(reader, R.id.nav_annotation_settings);
        // Tapping the highlight entry in the settings dialog opens a ColorPickerDialog fragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsHighlight).performClick();
        AppRun.settle(0.3);
        assertTrue(reader.getSupportFragmentManager().getFragments().get(0) instanceof ColorPickerDialog);
        ((ColorPickerDialogListener) reader).onColorSelected(R.id.settingsHighlight, 0xFF00C853);
        drawer(reader, R.id.nav_text_highlight);
        touch(reader.readerView, 40, 80, 200, 100, 200);
        // The highlight now uses the colour just picked rather than a resource colour.
        assertTrue(xfdf(reader).contains("<highlight page=\"0\" color=\"#ff00c853\""));

        drawer(reader, R.id.nav_text_strike);
        touch(reader.readerView, 40, 120, 200, 130, 200);
        drawer(reader, R.id.nav_text_ink);
        touch(reader.readerView, 50, 200, 150, 260, 200);
        assertTrue(xfdf(reader).contains("<strikeout page=\"0\" color=\"#" + hex(reader, R.color.colorStrike)));
        // The ink gesture records the touch helper's three points: down (50,200), the midpoint
        // move (100,230) and up (150,260).
        assertTrue(xfdf(reader).contains("<ink page=\"0\" color=\"#" + hex(reader, R.color.colorInk) + "\"><gesture>50.0,200.0;100.0,230.0;150.0,260.0;"));

        drawer(reader, R.id.nav_text_comment);
        // The same point and 50 ms make a tap, which with the comment tool opens the note dialog.
        touch(reader.readerView, 100, 300, 100, 300, 50);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.noteTitle)).setText("Penting");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.noteText)).setText("Kutip di esai");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        assertTrue(xfdf(reader).contains("title=\"Penting\">Kutip di esai</text>"));
        // Five on page 0: underline, highlight, strikeout, ink and note.
        assertEquals(5, reader.readerView.getDocument().getAnnotCount(0));

        // 900 ms at (120,50) is a long press inside the underline's rectangle (40..200, 40..60),
        // so the dialog that opens acts on the underline.
        touch(reader.readerView, 120, 50, 120, 50, 900);
        AppRun.settle(0.2);
        ShadowDialog.getLatestDialog().findViewById(R.id.annotationDelete).performClick();
        assertEquals("a long press deletes the annotation under it", 4, reader.readerView.getDocument().getAnnotCount(0));
        assertFalse(xfdf(reader).contains("<underline"));
    }

    @Test
    public void theSixCitationsAreShownAndCopied() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Tapping the citation text opens a dialog with one view per citation style.
        reader.citationsText.performClick();
        AppRun.settle(0.3);
        for (int style : new int[]{R.id.citeMLA, R.id.citeAPA, R.id.citeCHG, R.id.citeHRV, R.id.citeTRB, R.id.citeIEE}) {
            assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(style).getVisibility());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.citeAPA).performClick();
        // The dialog shows the citation as plain text.
        assertEquals("Sari Wulandari (2017). Laut Bercerita. Pustaka Nusantara.", AppRun.dialogText(R.id.citationText));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopy).performClick();
        // The copied form keeps the title wrapped in <i> tags, unlike the text shown in the
        // dialog.
        assertEquals("Sari Wulandari (2017). <i>Laut Bercerita</i>. Pustaka Nusantara.", clipboard(reader));
    }

    private void selectAndCopy(Reader reader, int page) throws InterruptedException {
        // Opens the page, then taps (40,40) with the select tool to bring up the selection dialog
        // and presses its copy button.
        reader.readerView.goToPage(page);
        drawer(reader, R.id.nav_text_select);
        touch(reader.readerView, 40, 40, 40, 40, 100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopy).performClick();
        // Copying first checks the quota with the server, so the wait lets the quota dialog or
        // refusal toast appear.
        AppRun.settle(1);
    }

    @Test
    public void copiedTextIsSavedAsAQuoteWithItsPageUntilTheQuotaRunsOut() throws Exception {
        Reader reader = AppRun.openBook("1");
        selectAndCopy(reader, 0);
        // The quota dialog's text is stripped to its digits; 1 copy remains for this book.
        assertEquals("1", AppRun.dialogText(R.id.totalAllowed).replaceAll("\\D", ""));
        // Confirming in the quota dialog is what puts the quote on the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopy).performClick();
        AppRun.settle(1);
        // The copied quote starts with the book title and a blank line.
        assertTrue(clipboard(reader), clipboard(reader).startsWith("Laut Bercerita\n\n"));
        // Page index 0 is front matter, so its label is the roman "i".
        assertTrue("a front-matter page is a roman numeral", clipboard(reader).contains(reader.getString(R.string.book_page) + "i\n"));

        selectAndCopy(reader, 1);
        // The quota of 1 is used up, so a second copy from page 1 is refused with a toast.
        assertEquals("Batas salin teks untuk buku ini sudah habis", ShadowToast.getTextOfLatestToast());

        UserQuotes quotes = AppRun.start(UserQuotes.class, new Intent());
        RecyclerView books = quotes.recyclerView;
        // The first row of the user's quote list reports 3 quotes.
        assertEquals("3 " + quotes.getString(R.string.quotes), ((TextView) books.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bookStock)).getText().toString());
    }

    @Test
    public void theFirstBodyPageCarriesTheNumberOne() throws Exception {
        Reader reader = AppRun.openBook("3");
        // In book 3, page index 2 is the first body page.
        selectAndCopy(reader, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopy).performClick();
        AppRun.settle(1);
        // Body pages restart the count at arabic 1, while the pages before them are labelled in
        // roman numerals.
        assertTrue(clipboard(reader), clipboard(reader).contains(reader.getString(R.string.book_page) + "1\n"));
        // toRomanNumeral writes lower case, e.g. 14 gives "xiv" (10 + 4).
        assertEquals("i", AppDataStore.toRomanNumeral(1));
        assertEquals("xiv", AppDataStore.toRomanNumeral(14));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics, so that a drag selects what lies under it
    public void selectedTextIsReadAloudInIndonesian() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Lets layout finish, so the width and height used for the drag below are real.
        AppRun.settle(0.5);
        reader.readerView.goToPage(1);
        drawer(reader, R.id.nav_text_select);
        // Drags from near the top-left corner to the last pixel of the view, selecting all the
        // text on page index 1.
        touch(reader.readerView, 34, 34, reader.readerView.getWidth() - 1, reader.readerView.getHeight() - 1, 200);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSpeech).performClick();
        AppRun.settle(0.2);
        ShadowTextToSpeech speech = shadowOf(reader.tts);
        // The shadowed TextToSpeech never reports its start-up, so the test fires the init
        // listener with SUCCESS. The reader speaks only after that callback.
        speech.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("Bab 1. Pagi itu perahu kembali tanpa suara.", speech.getLastSpokenText());
        assertEquals(new Locale("in", "ID"), speech.getCurrentLanguage());
    }

    @Test
    public void theHeartbeatRunsEveryMinuteAndTheIdleEndClosesTheSession() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Advancing 61 s crosses the one-minute heartbeat once, giving exactly one
        // updateReadStatus call.
        AppRun.settle(61);
        assertEquals(1, calls("updateReadStatus").size());
        assertEquals(541, server.userById("1").getInt("read_minutes"));
        reader.readerView.getPlugPDFDisplay().getPageView(0).addNoteAnnot(new PointF(40, 40), "Catatan", "Sebelum tertidur");
        // Runs the main looper's clock 30 minutes ahead, firing the reader's idle timeout along
        // with any other delayed task due in that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
        AppRun.settle(3);
        assertTrue(reader.isFinishing());
        // The idle end returns the book with one bookReturnError call, and still uploads the note
        // added just before.
        assertEquals(1, calls("bookReturnError").size());
        assertEquals("the idle end keeps the annotations", 1, calls("saveAnotasiUpload").size());
    }

    @Test
    public void closingReturnsThePageAndDropsTheSavedAnnotationsWhenNoneAreLeft() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Closes on the last page so the reopened book can be checked for that page.
        reader.readerView.goToPage(2);
        reader.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(2);
        // With no annotations left, closing deletes the stored annotation file instead of
        // uploading one.
        assertEquals(1, calls("userAnotasiDelete").size());
        assertTrue(reader.isFinishing());

        Reader again = AppRun.openBook("1");
        assertEquals("the book opens where it was closed", 2, again.readerView.getPageIdx());
        assertEquals("3 / 3", again.pageNumberText.getText().toString());
    }

    @Test
    public void closingWhileTheBookIsStillLoadingEndsTheSession() throws Exception {
        ContentDetail detail = AppRun.start(ContentDetail.class, new Intent().putExtra("id", "1"));
        detail.readButton.performClick();
        AppRun.settle(1.5);
        Reader reader;
        synchronized (server) { // the server answers nothing meanwhile, so the book cannot load before the close
            // The reader is built and closed while the lock is held. Settle then lets its queued
            // requests run, and exactly one bookReturnError must record the ended session.
            reader = org.robolectric.Robolectric.buildActivity(Reader.class, shadowOf(detail).getNextStartedActivity()).setup().get();
            reader.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        }
        AppRun.settle(2);
        assertTrue(reader.isFinishing());
        // The message argument prints every recorded call if the count is wrong.
        assertEquals(server.calls.toString(), 1, calls("bookReturnError").size());
    }

    @Test
    public void aSentenceHitOpensTheReaderAtItsPageInSearchMode() throws Exception {
        Search search = AppRun.start(Search.class, new Intent());
        EditText input = search.findViewById(R.id.searchKeyword);
        input.setText("ombak");
        // Sends the IME search action, as the keyboard's search key would.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle(2);
        androidx.viewpager.widget.ViewPager pager = search.findViewById(R.id.viewPager);
        // Tab index 1 holds the sentence hits; its fragment is at index 1 in the fragment manager
        // too.
        pager.setCurrentItem(1);
        AppRun.settle(0.5);
        RecyclerView hits = search.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recyclerView);
        // The first hit's read button starts the Reader with the hit's page and keyword.
        hits.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnRead).performClick();
        AppRun.settle(2);
        Reader reader = AppRun.start(Reader.class, shadowOf(search).getNextStartedActivity());
        AppRun.settle(1);
        // The hit is on page index 2, and the reader opens there with the search bar showing the
        // keyword.
        assertEquals(2, reader.readerView.getPageIdx());
        assertEquals(View.VISIBLE, reader.searchBar.getVisibility());
        assertEquals("ombak", reader.searchKeyword.getText().toString());
    }

    /** Long-presses the annotation at this point and shares it: the reader writes it as JSON. */
    private static String shareAt(Reader reader, float x, float y, int objId) throws Exception {
        // A 900 ms press at one point is a long press, opening the annotation's action dialog.
        touch(reader.readerView, x, y, x, y, 900);
        ShadowDialog.getLatestDialog().findViewById(R.id.annotationShare).performClick();
        AppRun.settle(0.5);
        // The shared JSON is written to the app's files directory as "1" followed by objId, e.g.
        // objId 3 gives "13.json". objId must match the id the reader gave the annotation.
        return new String(Files.readAllBytes(new File(reader.getFilesDir(), "1" + objId + ".json").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aSharedAnnotationImportsOntoItsPageWithTheLocalColours() throws Exception {
        Reader reader = AppRun.openBook("1");
        // Custom colours are used so the import below can show they are replaced by the app's own
        // ones.
        reader.readerView.getPlugPDFDisplay().getPageView(0).addInkAnnot(0xFF123456, 1, new ArrayList<>(List.of(
                new ArrayList<>(List.of(new PointF(100, 100), new PointF(120, 120))))));
        reader.readerView.getPlugPDFDisplay().getPageView(0).addTextMarkupAnnot(new RectF[]{new RectF(200, 200, 260, 220)},
                BaseAnnotTool.AnnotToolType.STRIKEOUT, 0xFF654321);
        reader.readerView.getPlugPDFDisplay().getPageView(0).addNoteAnnot(new PointF(300, 300), "Judul", "Isi");
        // The three annotations were added in order, so they take object ids 1, 2 and 3.
        List<String> shared = List.of(shareAt(reader, 110, 110, 1), shareAt(reader, 230, 210, 2), shareAt(reader, 300, 300, 3));

        // Moves to page 1 to show that an import goes to the page stored in the JSON, not the page
        // on screen.
        reader.readerView.goToPage(1);
        for (String json : shared) {
            reader.importAnnotationJson(json);
        }
        // Page 0 ends with six annotations: the three originals plus one imported copy of each.
        assertEquals(6, reader.readerView.getDocument().getAnnotCount(0));
        String annots = xfdf(reader);
        // With limit -1 the split keeps trailing empty pieces, so pieces minus one equals the
        // number of matches, here two copies of the note.
        assertEquals(2, annots.split("title=\"Judul\">Isi</text>", -1).length - 1);
        // The imported strikeout and ink use the local colorStrike and colorInk, not the custom
        // colours their originals had.
        assertTrue(annots, annots.contains("<strikeout page=\"0\" color=\"#" + hex(reader, R.color.colorStrike) + "\" coords=\"200.0,200.0,260.0,220.0;\"/>"));
        assertTrue(annots.contains("<ink page=\"0\" color=\"#" + hex(reader, R.color.colorInk) + "\"><gesture>100.0,100.0;120.0,120.0;</gesture></ink>"));
    }
}

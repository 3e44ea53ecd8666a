/*
 * Robolectric tests drive the discovery screens against a local BackendServer: the home list with
 * its banners and sections, the category screens, the news tab and search. Before each test the
 * server starts and user "1" signs in. Each test then opens a screen through AppRun helpers and
 * waits with AppRun.settle for network answers and UI work. It checks adapter counts, row texts
 * and the intents that were started. Paging checks read AppRun.pagesAsked, the page numbers the
 * server was asked for, so counts like 100 then 120 show a full first page followed by a shorter
 * second one.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapter.BookListAdapter;
import app.adapter.HomeAdapter;
import app.home.HomeFragment;
import app.home.SearchResultFragment;
import app.storage.AppDataStore;
import server.BackendServer;

/**
 * Robolectric simulates activities, fragments and the main looper on the JVM, so every test builds
 * its screens fresh against the server made in setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * A new server is made for each test, and tests read it to inspect recorded calls and stored
     * users.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The app is pointed at this server before any activity is built, so the first loads of
        // each screen go to it.
        server = AppRun.startServer();
        AppRun.signIn(server, "1");
    }

    @After
    public void tearDown() {
        server.stop();
        // A test can point the data store at another address, as the home reload test does, so
        // clearing the property keeps that setting from leaking into the next test.
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
    }

    /** The home entry of this view type, scrolled into view. */
    private static RecyclerView.ViewHolder homeEntry(Main main, int type) throws InterruptedException {
        // Walks adapter positions in order and stops at the first one whose view type matches.
        // Scrolling and settling first lets RecyclerView bind that position, because
        // findViewHolderForAdapterPosition only returns holders that are laid out.
        RecyclerView home = main.libraryFragment.recyclerView;
        for (int i = 0; i < home.getAdapter().getItemCount(); i++) {
            if (home.getAdapter().getItemViewType(i) == type) {
                home.scrollToPosition(i);
                AppRun.settle(0.3);
                return home.findViewHolderForAdapterPosition(i);
            }
        }
        // Null means no entry of that view type is left in the adapter, which the banner test
        // relies on to prove a section was removed.
        return null;
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * Expects the position to be bound already; otherwise findViewHolderForAdapterPosition returns
     * null and the cast chain throws.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void bannersAdvanceWithTheirDotsOpenTheirLinkAndTopReadersCanBeRemoved() throws Exception {
        // setup() runs create, start and resume, and the five-second settle gives the home data
        // time to arrive and bind.
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        AppRun.settle(5);
        Main main = screen.get();
        RecyclerView home = main.libraryFragment.recyclerView;
        // Rebinding the banner and then measuring and laying out at the list's current size
        // applies the rebind at once, so the holder at position 0 reflects that bind before any
        // timing check.
        home.getAdapter().notifyItemChanged(0);
        home.measure(View.MeasureSpec.makeMeasureSpec(home.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(home.getHeight(), View.MeasureSpec.EXACTLY));
        home.layout(home.getLeft(), home.getTop(), home.getRight(), home.getBottom());
        HomeAdapter.BannerViewHolder banner = (HomeAdapter.BannerViewHolder) home.findViewHolderForAdapterPosition(0);
        // The dots are TextViews, and the active one is the one coloured with colorPrimary.
        int active = ContextCompat.getColor(main, R.color.colorPrimary);
        assertEquals(0, banner.viewPager.getCurrentItem());
        assertEquals("the first dot marks the first banner", active, ((TextView) banner.dotsLayout.getChildAt(0)).getCurrentTextColor());

        // A short wait is already enough for the pager to reach banner 1 and move the highlight to
        // dot 1.
        AppRun.settle(0.1);
        assertEquals(1, banner.viewPager.getCurrentItem());
        assertEquals(active, ((TextView) banner.dotsLayout.getChildAt(1)).getCurrentTextColor());
        AppRun.settle(5);
        assertEquals("one timer moves the banner after a rebind", 0, banner.viewPager.getCurrentItem());

        // Page 1 is selected and settled first, so the ViewPager's child at index 1 is that
        // banner's laid-out page when its image is clicked.
        banner.viewPager.setCurrentItem(1);
        AppRun.settle(0.2);
        banner.viewPager.getChildAt(1).findViewById(R.id.bannerImage).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://library.example/acara/pekan-literasi", web.getStringExtra("url"));

        // Opens the top readers section through the helper so its nested list is bound before row
        // 0 is read.
        HomeAdapter.SectionViewHolder readers = (HomeAdapter.SectionViewHolder) homeEntry(main, HomeAdapter.TYPE_TOP_READERS);
        assertEquals("Ana Lestari", rowText(readers.list, 0, R.id.fullname));
        // On this section the more button removes the entry from the home list, which the null
        // check then confirms.
        readers.moreButton.performClick();
        AppRun.settle(0.3);
        assertNull(homeEntry(main, HomeAdapter.TYPE_TOP_READERS));

        // The shown page is recorded before destroy, and the six-second wait after it is longer
        // than the five seconds that moved the banner earlier, so any surviving timer would change
        // the page.
        int shown = banner.viewPager.getCurrentItem();
        screen.pause().stop().destroy();
        AppRun.settle(6);
        assertEquals("the banner stops with the screen", shown, banner.viewPager.getCurrentItem());
    }

    @Test
    public void aFailedHomeReloadOffersRetryWhichShowsTheHomeOnce() throws Exception {
        HomeFragment home = AppRun.startMain(0).libraryFragment;
        // The entry count from the first load lets the retry check below show that the list is
        // rebuilt rather than appended to.
        int entries = home.recyclerView.getAdapter().getItemCount();
        // Points the data store at an address where the reload fails, so the connection error
        // layout appears.
        System.setProperty(AppDataStore.SERVER_PROPERTY, "http://127.0.0.1:9");
        HomeFragment.reload(home);
        AppRun.settle(1);
        assertEquals(View.VISIBLE, home.connectionErrorLayout.getVisibility());

        // Restores the real server before pressing retry, so the retry's request succeeds.
        System.setProperty(AppDataStore.SERVER_PROPERTY, server.url());
        home.connectionErrorLayout.findViewById(R.id.btnRetry).performClick();
        AppRun.settle(1.5);
        assertEquals(View.GONE, home.connectionErrorLayout.getVisibility());
        // An equal count means the retry showed the home entries once and did not add a second
        // copy next to the old ones.
        assertEquals(entries, home.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void randomCategoriesOpenTheCategoryAndItsHeaderOpensAllCategories() throws Exception {
        Main main = AppRun.startMain(0);
        HomeAdapter.SectionViewHolder categories = (HomeAdapter.SectionViewHolder) homeEntry(main, HomeAdapter.TYPE_RANDOM_CATEGORIES);
        // The random categories section shows six categories.
        assertEquals(6, count(categories.list));
        // The category name is read before the click, so the check can match it against the extra
        // the detail screen receives.
        String name = rowText(categories.list, 0, R.id.categoryName);
        categories.list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(name, detail.getStringExtra("nama_kategori"));

        // The section header's more button opens the full Category screen rather than one
        // category.
        categories.moreButton.performClick();
        assertEquals(Category.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSectionOpensItsBooksAndSeeMorePagesToTheEnd() throws Exception {
        Main main = AppRun.startMain(0);
        RecyclerView home = main.libraryFragment.recyclerView;
        HomeAdapter.SectionViewHolder section = null;
        // The home list mixes view types, so each position is scrolled into view to bind it, and
        // only a SectionViewHolder with the wanted title is kept.
        for (int i = 0; i < count(home); i++) {
            home.scrollToPosition(i);
            AppRun.settle(0.2);
            RecyclerView.ViewHolder holder = home.findViewHolderForAdapterPosition(i);
            if (holder instanceof HomeAdapter.SectionViewHolder && ((HomeAdapter.SectionViewHolder) holder).title.getText().toString().equals("Seri Ensiklopedia")) {
                section = (HomeAdapter.SectionViewHolder) holder;
            }
        }
        assertEquals("Ensiklopedia Alam Jilid 1001", rowText(section.list, 0, R.id.bookTitle));
        section.list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        // Tapping a book passes its id, here "1001", in the "id" extra.
        assertEquals("1001", shadowOf(main).getNextStartedActivity().getStringExtra("id"));

        section.moreButton.performClick();
        // The SectionDetail screen is built from the intent that the more button launched, so it
        // gets the section's extras.
        SectionDetail detail = AppRun.start(SectionDetail.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Seri Ensiklopedia", detail.toolbarTitle.getText().toString());
        // The first page holds 100 books and the second adds 20, making 120. The second scroll to
        // the end asks for no third page, leaving the requests at "1" and "2".
        assertEquals(100, count(detail.recyclerView));
        AppRun.scrollToEnd(detail.recyclerView);
        assertEquals(120, count(detail.recyclerView));
        AppRun.scrollToEnd(detail.recyclerView);
        assertEquals("no page past the end", List.of("1", "2"), AppRun.pagesAsked(server, "listHomepageDetail"));

        // Pull to refresh drops back to the first page's 100 rows, and paging restarts from page
        // 1.
        AppRun.pullToRefresh(detail.swipeRefreshLayout);
        assertEquals(100, count(detail.recyclerView));
        AppRun.scrollToEnd(detail.recyclerView);
        assertEquals("a reload pages again from page 1", 120, count(detail.recyclerView));
    }

    @Test
    public void aRecycledInStockRowLosesTheOutOfStockColour() throws Exception {
        Main main = AppRun.startMain(0);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Rows are built through the same JSON-to-map copy the data store offers, with book A out
        // of stock ("0") and book B in stock ("2").
        AppDataStore.getInstance(main).copyJsonArrayToList(rows, new JSONArray()
                .put(new JSONObject().put("judul", "A").put("stok", "0").put("qty", "1"))
                .put(new JSONObject().put("judul", "B").put("stok", "2").put("qty", "3")));
        BookListAdapter adapter = new BookListAdapter(rows, main);
        // One holder is created and then bound to both rows in turn, as a recycled row would be;
        // the home list is only the parent used to inflate it.
        BookListAdapter.BookHolder row = (BookListAdapter.BookHolder) adapter.onCreateViewHolder(main.libraryFragment.recyclerView, 0);
        // The colour before any bind is the normal colour that an in-stock row must return to.
        int normal = row.stock.getCurrentTextColor();
        adapter.onBindViewHolder(row, 0);
        assertEquals(ContextCompat.getColor(main, R.color.colorWarning), row.stock.getCurrentTextColor());
        adapter.onBindViewHolder(row, 1);
        assertEquals(normal, row.stock.getCurrentTextColor());
    }

    @Test
    public void categoryShowsOneTabPerDepartmentWithItsCategories() throws Exception {
        // Category needs no extras, and it loads its departments from the server.
        Category category = AppRun.start(Category.class, new Intent());
        assertEquals("Kategori", ((TextView) category.findViewById(R.id.toolbarTitle)).getText().toString());
        TabLayout tabs = category.findViewById(R.id.tabLayout);
        // The test data has a single department, so there is exactly one tab, named "Umum".
        assertEquals(1, tabs.getTabCount());
        assertEquals("Umum", tabs.getTabAt(0).getText().toString());
        // The grid of that only tab is the first fragment in the manager.
        Category.CategoryListFragment grid = (Category.CategoryListFragment) category.getSupportFragmentManager().getFragments().get(0);
        assertEquals(3, count(grid.recyclerView));
        assertEquals("Sains", rowText(grid.recyclerView, 1, R.id.categoryName));
        // Tapping category row 1 ("Sains") opens its detail screen with id "2" and its
        // sub-category list as JSON text in "data".
        grid.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        Intent detail = shadowOf(category).getNextStartedActivity();
        assertEquals("2", detail.getStringExtra("id_kategori"));
        assertTrue(detail.getStringExtra("data").contains("Fisika"));
    }

    @Test
    public void categoryDetailPagesFiltersBySubCategoryAndReloads() throws Exception {
        // The extras mirror what Category sends: the name, id "2", and a JSON list of two
        // sub-categories with ids 21 and 22.
        Intent intent = new Intent().putExtra("nama_kategori", "Sains").putExtra("id_kategori", "2")
                .putExtra("data", "[{\"id_sub_kategori\":\"21\",\"nama_sub_kategori\":\"Fisika\"},{\"id_sub_kategori\":\"22\",\"nama_sub_kategori\":\"Biologi\"}]");
        CategoryDetail detail = AppRun.start(CategoryDetail.class, intent);
        // Page 1 holds 100 books and page 2 adds 21, making 121.
        assertEquals(100, count(detail.recyclerView));
        AppRun.scrollToEnd(detail.recyclerView);
        assertEquals(121, count(detail.recyclerView));

        // The menu item is handed straight to onOptionsItemSelected to open the sub-category sheet
        // without inflating a menu.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.navigation_sub_category));
        AppRun.settle(0.5);
        RecyclerView sheet = detail.subCategoryDialog.getView().findViewById(R.id.recyclerView);
        // Row 0 of the sheet is the "Semua Konten" entry placed ahead of the two sub-categories,
        // so row 1 is Fisika.
        assertEquals("Semua Konten", rowText(sheet, 0, R.id.categoryName));
        sheet.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        AppRun.settle(1.5);
        // Filtering by Fisika leaves a single book.
        assertEquals(1, count(detail.recyclerView));
        assertEquals("Fisika Sehari-hari", rowText(detail.recyclerView, 0, R.id.bookTitle));
        // A refresh while filtered asks for sub-category page 1 again and keeps the filter, so the
        // page list reads "1", "1".
        AppRun.pullToRefresh(detail.swipeRefreshLayout);
        assertEquals(List.of("1", "1"), AppRun.pagesAsked(server, "listContentSubCategory"));
        assertEquals(1, count(detail.recyclerView));

        // Calling the sheet's listener with id "0" switches back to all content without tapping a
        // row.
        detail.subCategoryDialog.listener.onSubCategoryClick("0", "Semua Konten");
        AppRun.settle(1.5);
        AppRun.scrollToEnd(detail.recyclerView);
        // Paging the full category again reaches 121, and the category requests show two full runs
        // of pages 1 and 2.
        assertEquals("all content pages again after a filter", 121, count(detail.recyclerView));
        assertEquals(List.of("1", "2", "1", "2"), AppRun.pagesAsked(server, "listContentCategory"));
    }

    @Test
    public void newsTabPagesRefreshesAndOpensAnItem() throws Exception {
        Main main = AppRun.startMain(0);
        // Selecting the bottom navigation item switches Main to its news fragment, which loads on
        // its own.
        main.bottomNavigation.setSelectedItemId(R.id.navigation_news);
        AppRun.settle(0.5);
        RecyclerView news = main.newsFragment.recyclerView;
        // News pages in steps of 100 and then 5, and a refresh resets the list to 100 before
        // paging again reaches 105.
        assertEquals(100, count(news));
        AppRun.scrollToEnd(news);
        assertEquals(105, count(news));
        AppRun.pullToRefresh(main.newsFragment.swipeRefreshLayout);
        assertEquals(100, count(news));
        AppRun.scrollToEnd(news);
        assertEquals(105, count(news));

        // Tapping row 0's cover launches NewsDetail, which is then built from that intent to check
        // the title and trimmed content.
        AppRun.row(news, 0).itemView.findViewById(R.id.newsCover).performClick();
        NewsDetail detail = AppRun.start(NewsDetail.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Pekan Literasi Kota", ((TextView) detail.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("Ikuti lomba membaca dan menulis selama sepekan.", ((TextView) detail.findViewById(R.id.newsContent)).getText().toString().trim());
    }

    /**
     * Assumes the fragment manager lists the result fragments in tab order, books first and
     * sentences second.
     */
    private static SearchResultFragment tab(Search search, int index) {
        List<Fragment> fragments = search.getSupportFragmentManager().getFragments();
        return (SearchResultFragment) fragments.get(index);
    }

    /**
     * Fires the IME search action as the keyboard would, then waits two seconds for the answers.
     */
    private static void search(Search search, String keyword) throws InterruptedException {
        EditText input = search.findViewById(R.id.searchKeyword);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle(2);
    }

    @Test
    public void searchFindsBooksAndSentencesAndPagesBothTabs() throws Exception {
        Search search = AppRun.start(Search.class, new Intent());
        // The three-letter keyword "Hut" is refused with a toast. The prefix check over all
        // recorded calls proves that neither search request was sent.
        search(search, "Hut");
        assertEquals(search.getString(R.string.warning_keyword_length), ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls.stream().noneMatch(call -> call.startsWith("searching")));

        search(search, "ensiklopedia");
        TabLayout tabs = search.findViewById(R.id.tabLayout);
        // A valid keyword gives two tabs, one for book hits and one for sentence hits.
        assertEquals(2, tabs.getTabCount());
        RecyclerView books = tab(search, 0).recyclerView;
        assertEquals(100, count(books));
        assertEquals("Ensiklopedia Alam Jilid 1001", rowText(books, 0, R.id.bookTitle));
        AppRun.scrollToEnd(books);
        // Book results page from 100 to 120 across two pages.
        assertEquals(120, count(books));

        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The wait after switching the pager lets the sentence tab's fragment load its first page.
        AppRun.settle(0.5);
        RecyclerView sentences = tab(search, 1).recyclerView;
        assertEquals(100, count(sentences));
        AppRun.scrollToEnd(sentences);
        assertEquals(120, count(sentences));
        // Sentence results page 1 and 2 on their own call, "searchingKalimat".
        assertEquals(List.of("1", "2"), AppRun.pagesAsked(server, "searchingKalimat"));

        // Refreshing the book tab and scrolling again repeats pages 1 and 2 of the book search.
        AppRun.pullToRefresh(tab(search, 0).swipeRefreshLayout);
        AppRun.scrollToEnd(books);
        assertEquals("a reload pages again from page 1", List.of("1", "2", "1", "2"), AppRun.pagesAsked(server, "searching"));
    }

    @Test
    public void aSentenceHitShowsItsPageAndAnEmptyBookTabRefreshes() throws Exception {
        Search search = AppRun.start(Search.class, new Intent());
        // This keyword matches no book but matches one sentence.
        search(search, "Trowulan");
        SearchResultFragment books = tab(search, 0);
        assertEquals(0, count(books.recyclerView));
        RecyclerView sentences = tab(search, 1).recyclerView;
        assertEquals(1, count(sentences));
        // A sentence row uses its author field for the page label, here page 2.
        assertEquals(search.getString(R.string.page) + " : 2", rowText(sentences, 0, R.id.bookAuthor));

        // Refreshing the empty book tab must finish its load: no rows, its content container
        // visible and the loading flag cleared.
        AppRun.pullToRefresh(books.swipeRefreshLayout);
        assertEquals(0, count(books.recyclerView));
        assertEquals(View.VISIBLE, books.contentContainer.getVisibility());
        assertFalse(books.loading);
    }
}

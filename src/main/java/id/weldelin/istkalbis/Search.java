/*
 * Runs a two-part keyword search and shows the results in two tabs. An editor search action with a
 * keyword longer than three characters starts reloadWordResults, which posts page, limit and
 * keyword to the word-search endpoint. Only when that returns code 200 does it chain to
 * reloadSentenceResults, which posts the same fields to the sentence-search endpoint. Both
 * responses are kept as fields. Once the second succeeds, setupResultTabs hands each one, as JSON
 * text, to its own SearchResultFragment in a ViewPager. Failures offer a retry of the step that
 * failed.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.adapter.HomePagerAdapter;
import app.home.SearchResultFragment;
import app.storage.AppDataStore;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppCompatActivity {

    /**
     * The activity itself is the context used for the API client, toasts and string lookups.
     */
    private Context context = this;
    private AppDataStore apiClient;
    private ImageButton backButton;
    ConstraintLayout rootLayout;
    private EditText keywordInput;
    private View loadingLayout, errorLayout;
    private ConstraintLayout resultContainer, placeholderLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private SearchResultFragment wordFragment, sentenceFragment;
    /**
     * Full response objects of the last successful requests. setupResultTabs serialises both, so
     * both must be set before it runs.
     */
    private JSONObject wordResults, sentenceResults;
    private String keyword;
    /**
     * page stays 1 and limit stays 100 in this class, so each search requests a single page with
     * limit 100.
     */
    private int page = 1, limit = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        bindViews();

        setupListeners();
    }

    private void setupListeners() {
        // Only the IME search action is consumed; other actions return false so their default
        // handling applies.
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchKey = keywordInput.getText().toString();
                    // Keywords need at least four characters of raw text, spaces included. For
                    // example, "book" is searched while "abc" shows the length warning.
                    if (searchKey.length() > 3) {
                        apiClient.hideKeyboard(keywordInput);
                        // keyword is stored before the request because both requests and the
                        // result tabs read this field.
                        keyword = searchKey;
                        reloadWordResults();
                        if (pagerAdapter != null) {
                            // Drops the previous search's fragments while the new request runs; on
                            // the first search the adapter is still null.
                            pagerAdapter.removeAllFragments();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.warning_keyword_length), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds the views and gets the API client from AppDataStore.getInstance. onCreate calls this
     * before setupListeners because the listeners use these fields.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.constraintLayout);
        apiClient = AppDataStore.getInstance(context);
        backButton = findViewById(R.id.btnBack);
        keywordInput = findViewById(R.id.searchKeyword);
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.connectionErrorLayout);
        resultContainer = findViewById(R.id.searchResultContainer);
        placeholderLayout = findViewById(R.id.searchPlaceholder);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Linked once here, while the pager only gets its adapter after results arrive.
        tabLayout.setupWithViewPager(viewPager);
        keywordInput.requestFocus();
    }

    /**
     * First step of a search: it hides everything but the loading layout and posts the keyword to
     * the word-search endpoint.
     */
    private void reloadWordResults() {
        placeholderLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);

        FormBody.Builder postBuilder = new FormBody.Builder();
        postBuilder.add("page", String.valueOf(page));
        postBuilder.add("limit", String.valueOf(limit));
        postBuilder.add("keyword", keyword);
        FormBody postData = postBuilder.build();

        apiClient.postJsonWithCallback("https://books.example/api/wl/searching", postData,
                new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject response) {
                        apiClient.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject response) {
                        try {
                            int getResponseCode = response.getInt("code");

                            //Checking response
                            if (getResponseCode == 200) {
                                // The word response is only stored here. The sentence request is
                                // sent next, and the tabs appear only after both requests succeed.
                                wordResults = response;
                                reloadSentenceResults();
                            } else if (getResponseCode == 401) {
                                loadingLayout.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                                errorLayout.findViewById(R.id.btnRetry)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                reloadWordResults();
                                            }
                                        });
                            } else {
                                // Other codes hide the loading layout and show the server's msg in
                                // a snackbar whose action repeats the word search.
                                loadingLayout.setVisibility(View.GONE);
                                Snackbar.make(rootLayout, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                reloadWordResults();
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            // If code is missing, the exception is only logged and the loading
                            // layout stays in view.
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    /**
     * Static wrapper that calls the instance method; the retry listeners call it with Search.this.
     */
    private static void reloadSentenceResults(Search searchActivity) {
        searchActivity.reloadSentenceResults();
    }

    /**
     * Second step, run after the word results are stored. It shows the loading layout again and
     * posts the same page, limit and keyword to the sentence endpoint.
     */
    private void reloadSentenceResults() {
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        placeholderLayout.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);

        FormBody.Builder postBuilder = new FormBody.Builder();
        postBuilder.add("page", String.valueOf(page));
        postBuilder.add("limit", String.valueOf(limit));
        postBuilder.add("keyword", keyword);
        FormBody postData = postBuilder.build();

        apiClient.postJsonWithCallback("https://books.example/api/wl/searchingKalimat", postData,
                new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject response) {
                        apiClient.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject response) {
                        // The loading layout is hidden for any response, before parsing.
                        if (loadingLayout.getVisibility() == View.VISIBLE) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        try {
                            int getResponseCode = response.getInt("code");

                            //Checking response
                            if (getResponseCode == 200) {
                                sentenceResults = response;
                                // Both results are set by now, so the tabs can be built.
                                showResults(Search.this);
                            } else if (getResponseCode == 401) {
                                loadingLayout.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                                errorLayout.findViewById(R.id.btnRetry)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The retry repeats only the sentence search and
                                                // reuses the stored word results.
                                                reloadSentenceResults(Search.this);
                                            }
                                        });
                            } else {
                                Snackbar.make(rootLayout, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                reloadSentenceResults(Search.this);
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    /**
     * Static wrapper around setupResultTabs, called from the sentence callback.
     */
    private static void showResults(Search searchActivity) {
        searchActivity.setupResultTabs();
    }

    /**
     * Builds a new adapter with two new fragments on each successful search. Each fragment
     * receives its response as the data string, a type constant and the keyword in its arguments.
     */
    private void setupResultTabs() {
        final Bundle wordBundle = new Bundle();
        final Bundle sentenceBundle = new Bundle();
        wordBundle.putString("data", wordResults.toString());
        wordBundle.putInt("type", SearchResultFragment.TYPE_SEARCH_BOOK);
        wordBundle.putString("keyword", keyword);

        sentenceBundle.putString("data", sentenceResults.toString());
        sentenceBundle.putInt("type", SearchResultFragment.TYPE_SEARCH_SENTENCE);
        sentenceBundle.putString("keyword", keyword);

        wordFragment = new SearchResultFragment();
        sentenceFragment = new SearchResultFragment();

        wordFragment.setArguments(wordBundle);
        sentenceFragment.setArguments(sentenceBundle);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the fragment of the selected tab is
        // moved to the resumed state.
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(wordFragment, getString(R.string.search_result));
        pagerAdapter.addFragment(sentenceFragment, getString(R.string.search_sentence_result));

        viewPager.setAdapter(pagerAdapter);
        // The results become visible only after the adapter is set.
        resultContainer.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows the details of one content item fetched by id and lets the user borrow, share, favorite or
 * read it. onCreate takes the id from a deep-link query parameter or an intent extra, builds the
 * views, and loadDetail posts that id. On success it binds the book fields and the related-books
 * list, then wires the read and borrow buttons. Reading passes through an optional donor picker,
 * then verifyReadAccess and its profile check, then openReader, which starts Reader and closes
 * this screen. contentId goes into the form body of loadDetail, requestBorrow, toggleFavorite,
 * openReader and shareBook, and loadingView and errorView are shared overlays added to and removed
 * from containerLayout.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.RequestCreator;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;

import app.subcategory.ProfileCompletionDialog;
import app.adapter.BookListAdapter;
import app.adapter.DonationUserAdapter;
import app.adapter.ListSpacingDecoration;
import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialog;
import app.dialog.UserListDialog;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;

import okhttp3.FormBody;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetail extends AppCompatActivity {
    public TextView titleView, authorView, publisherView, yearView, stockView, sectionNameView;
    public ImageView coverView;
    public String contentId;
    /**
     * Holds the activity itself, set at construction, so anonymous listeners and callbacks can
     * pass a Context where `this` would mean the listener.
     */
    public Context context = this;
    public Toolbar toolbar;
    /**
     * Built once in initViews as an OK-only dialog and reused by loadDetail and shareBook for
     * errors; requestBorrow and openReader build their own local dialogs with the same setup
     * instead.
     */
    public CustomAlertDialog attentionDialog;
    public AppDataStore apiClient;
    public Button readButton, borrowButton;
    public CoordinatorLayout containerLayout;
    public View loadingView, errorView;
    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * A single MATCH_PARENT params object is shared by loadingView and errorView, so whichever
     * overlay is added covers the whole coordinator.
     */
    public CoordinatorLayout.LayoutParams fullSizeParams;
    public ImageButton moreButton;
    public RecyclerView relatedBooksView;
    public LoadingDialog loadingDialog;
    /**
     * Set from the "favorite" field in bindBookDetail, flipped by toggleFavorite, and read by
     * onCreateOptionsMenu to choose the heart icon.
     */
    public boolean isFavorite = false;
    public ExpandableTextView synopsisView;
    public MenuItem favoriteMenuItem;
    /**
     * Filled only when the detail response lists more than one donor; donorAdapter wraps this same
     * list for the UserListDialog shown by the read button.
     */
    public ArrayList<HashMap<String, String>> donorList = new ArrayList<HashMap<String, String>>();
    public DonationUserAdapter donorAdapter;
    /**
     * Once set by loadDetail it stays true for the rest of the activity's life, making every read
     * tap open the donor picker first.
     */
    public boolean donorMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail);
        apiClient = AppDataStore.getInstance(context);
        // A launch through a URI takes precedence: its "id" query parameter is used, and the "id"
        // string extra is only read when there is no data URI.
        Uri uri = getIntent().getData();
        if (uri != null) {
            contentId = uri.getQueryParameter("id");
        } else {
            contentId = getIntent().getStringExtra("id");
        }
        // initViews must run before loadDetail, because loadDetail immediately adds loadingView to
        // containerLayout and both are assigned in initViews.
        initViews();
        loadDetail();
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Looks up the views and sets up the toolbar, overlays, attention dialog and related-books
     * header; it does no network work and sets no click listeners on the read or borrow buttons.
     */
    public final void initViews() {
        titleView = findViewById(R.id.bookTitle);
        coverView = findViewById(R.id.bookCover);
        authorView = findViewById(R.id.bookAuthor);
        publisherView = findViewById(R.id.publisher);
        yearView = findViewById(R.id.year);
        stockView = findViewById(R.id.bookStock);
        readButton = findViewById(R.id.btnRead);
        borrowButton = findViewById(R.id.btnBorrow);
        synopsisView = findViewById(R.id.expandableText);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is left blank; the book title reaches the screen through
        // collapsingToolbar once bindBookDetail runs.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        containerLayout = findViewById(R.id.container);

        // Both overlays are inflated with no parent so they can be attached to containerLayout and
        // detached again as loads start, fail and finish.
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);
        attentionDialog = new CustomAlertDialog(context);
        attentionDialog.cancelButton.setVisibility(View.GONE);
        attentionDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attentionDialog.dialog.dismiss();
            }
        });
        fullSizeParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(fullSizeParams);
        errorView.setLayoutParams(fullSizeParams);

        sectionNameView = findViewById(R.id.sectionName);
        moreButton = findViewById(R.id.btnMore);
        // The related-books section hides its "more" button and labels its header with the
        // related_books string.
        moreButton.setVisibility(View.GONE);
        sectionNameView.setText(getString(R.string.related_books));
        relatedBooksView = findViewById(R.id.recyclerView);
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorCloud));
        // A transparent expanded title means the book title is visible only when the toolbar is
        // collapsed, in the colorCloud color.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Shows the loading overlay and posts id_konten. A 200 response binds everything; a body code
     * of 401 swaps in the retry overlay; any other code shows the fixed error_section_detail
     * message. Authentication failures reported through onAuthError trigger apiClient's logout
     * broadcast, as in every request of this class.
     */
    public final void loadDetail() {
        containerLayout.addView(loadingView);
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("id_konten", contentId);
        FormBody postBody = bodyBuilder.build();
        apiClient.postJsonWithCallback("https://books.example/api/wl/detailKonten", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        JSONObject data = response.getJSONObject("data");
                        // The 200 branch needs the data, related_book and donatur keys; if one is
                        // missing, JSONException jumps to the catch before removeView runs, so the
                        // loading overlay stays on screen.
                        JSONArray relatedBooks = response.getJSONArray("related_book");
                        JSONArray donor = response.getJSONArray("donatur");
                        // The donor picker is only used when more than one donor is listed
                        if (donor.length() > 1) {
                            // With two donors, for example, donorMode turns on; with zero or one
                            // it stays false and the read button goes straight to
                            // verifyReadAccess.
                            donorMode = true;
                            apiClient.copyJsonArrayToList(donorList, donor);
                            donorAdapter = new DonationUserAdapter(donorList, context);
                        }
                        bindBookDetail(data);
                        bindRelatedBooks(relatedBooks);
                        containerLayout.removeView(loadingView);
                        // The book object is serialized once here and carried unchanged through
                        // verifyReadAccess to openReader, where it becomes the Reader intent's
                        // "data" extra.
                        final String bookJson = data.toString();
                        // This class sets button listeners only after a 200 response, so taps
                        // before the detail has loaded run no handler from here.
                        borrowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestBorrow();
                            }
                        });
                        readButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button stays disabled until the donor picker is cancelled or
                                // the checkProfile or requestBaca callback completes, which blocks
                                // repeated taps while a dialog or request is pending.
                                readButton.setEnabled(false);
                                if (donorMode) {
                                    // The selection message is not used; any donor selection
                                    // continues to verifyReadAccess with the same book JSON.
                                    UserListDialog listDialog = new UserListDialog(context, donorAdapter, contentId, new UserListDialog.OnSelectListener() {
                                        @Override
                                        public void onSelect(String message) {
                                            verifyReadAccess(bookJson);
                                        }
                                    });
                                    listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            readButton.setEnabled(true);
                                        }
                                    });
                                    listDialog.create().show();
                                } else {
                                    verifyReadAccess(bookJson);
                                }
                            }
                        });
                    } else {
                        // The overlay is removed before the error code is examined, so both error
                        // paths start from a bare container.
                        containerLayout.removeView(loadingView);
                        if (code == 401) {
                            // The retry button removes this overlay and calls loadDetail again,
                            // which adds the loading overlay and repeats the whole request.
                            containerLayout.addView(errorView);
                            Button retryButton = errorView.findViewById(R.id.btnRetry);
                            retryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    containerLayout.removeView(errorView);
                                    loadDetail();
                                }
                            });
                        } else {
                            attentionDialog.setTitleText(getString(R.string.attention));
                            attentionDialog.showMessage(getString(R.string.error_section_detail));
                            attentionDialog.create().show();
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; the screen keeps whatever overlay was
                    // showing when the exception was thrown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject data) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    /**
     * Every key read here must be present; getString throws on the first missing one, so a missing
     * "sinopsis", for example, leaves the cover, toolbar title and favorite state unbound.
     */
    public final void bindBookDetail(JSONObject bookData) throws JSONException {
        titleView.setText(bookData.getString("judul"));
        authorView.setText(bookData.getString("penulis"));
        publisherView.setText(bookData.getString("penerbit"));
        yearView.setText(bookData.getString("tahun_terbit"));
        // With stok "3" and qty "10" this shows the available string followed by " 3 / 10".
        stockView.setText(getString(R.string.available) + " " + bookData.getString("stok") + " / " + bookData.getString("qty"));
        // The synopsis arrives as HTML markup and is rendered through Html.fromHtml before going
        // into the expandable text view.
        synopsisView.setText(Html.fromHtml(bookData.getString("sinopsis")));
        // Picasso loads the cover URL from the response; fit and centerCrop scale it to the
        // ImageView's measured bounds before the rounded-corners transform is applied.
        RequestCreator coverRequest = Picasso.get().load(bookData.getString("cover_file"));
        coverRequest.fit();
        coverRequest.centerCrop();
        coverRequest.transform(new RoundedCornersTransform(22, 0));
        coverRequest.into(coverView);
        collapsingToolbar.setTitle(bookData.getString("judul"));
        Typeface typeface = ResourcesCompat.getFont(context, R.font.font_regular);
        collapsingToolbar.setCollapsedTitleTypeface(typeface);
        // Only the exact string "1" counts as a favorite; invalidateOptionsMenu makes the menu be
        // rebuilt so onCreateOptionsMenu picks the matching icon.
        isFavorite = bookData.getString("favorite").equals("1");
        invalidateOptionsMenu();
    }

    public final void bindRelatedBooks(JSONArray relatedBooks) throws JSONException {
        ArrayList<HashMap<String, String>> relatedList = new ArrayList<HashMap<String, String>>();
        apiClient.copyJsonArrayToList(relatedList, relatedBooks);
        BookListAdapter adapter = new BookListAdapter(relatedList, context);
        // The related books scroll horizontally in a list backed by a fresh adapter built from the
        // copied response list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        relatedBooksView.setLayoutManager(layoutManager);
        relatedBooksView.setAdapter(adapter);
        int spanPixel = 16;
        // bindRelatedBooks runs only in the success branch of loadDetail, so a single spacing
        // decoration of 16 is added to the list.
        relatedBooksView.addItemDecoration(new ListSpacingDecoration(spanPixel));
    }

    /**
     * Posts one "params" field whose value is "id_konten=" plus the id, so id 42 is sent as
     * params=id_konten=42. A new LoadingDialog is shown and passed as the last argument of the
     * request.
     */
    public final void shareBook() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("params", "id_konten=" + contentId);
        FormBody postBody = bodyBuilder.build();

        AlertDialog dialogLoading = new LoadingDialog(context).create();
        dialogLoading.show();

        apiClient.postJsonWithCallback("https://books.example/api/wl/createLink", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The subject is built from the title already bound to titleView and the
                        // app_name string, so it reflects whatever bindBookDetail last set.
                        String subject = "Baca \"" + titleView.getText().toString() + "\" secara gratis melalui aplikasi \"" + getResources().getString(R.string.app_name) + "\"";
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        // The shared text is a landing-page link ending in the token returned by
                        // the server; the chooser lets the user choose the receiving app.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://books.example/landing-page.php?t=" + response.getString("token"));
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.shared_using)));
                    } else if (code == 401) {
                        // Same retry pattern as loadDetail, except the retry button restarts
                        // shareBook instead.
                        containerLayout.addView(errorView);
                        Button retryButton = errorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                containerLayout.removeView(errorView);
                                shareBook();
                            }
                        });
                    } else {
                        attentionDialog.setTitleText(getString(R.string.attention));
                        // For other codes the server's own "msg" is shown in the shared attention
                        // dialog.
                        attentionDialog.showMessage(response.getString("msg"));
                        attentionDialog.create().show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAuthError(JSONObject data) {
                apiClient.sendLogoutBroadcast();
            }
        }, dialogLoading);
    }

    /**
     * Covers the screen with the loading overlay and posts id_konten. On 200 it notifies the
     * shelf, stores the borrow locally through insertBook and shows a success dialog; 401 offers a
     * retry; other codes show the server message.
     */
    public final void requestBorrow() {
        containerLayout.addView(loadingView);
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("id_konten", contentId);
        FormBody postBody = bodyBuilder.build();
        apiClient.postJsonWithCallback("https://books.example/api/wl/requestPinjam", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                // The overlay is removed before parsing, so it is gone for every response that
                // reaches onCompleted, including ones that fail to parse.
                containerLayout.removeView(loadingView);
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        // A local "BROADCAST_SHELF" broadcast with no extras tells receivers in
                        // this app process that a borrow succeeded.
                        Intent toShelf = new Intent("BROADCAST_SHELF");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(toShelf);
                        // The response object itself is modified so insertBook receives the
                        // content id under "id_content" alongside the server's fields.
                        response.put("id_content", contentId);
                        apiClient.insertBook(response);
                        final CustomAlertDialog borrowSuccessDialog = new CustomAlertDialog(context, R.layout.success_dialog, getString(R.string.successfully_borrow));
                        borrowSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                                // Dismissing the success dialog closes this screen, returning the
                                // user to the previous one.
                                finish();
                            }
                        });
                        borrowSuccessDialog.create().show();
                    } else if (code == 401) {
                        containerLayout.addView(errorView);
                        Button retryButton = errorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                containerLayout.removeView(errorView);
                                requestBorrow();
                            }
                        });
                    } else {
                        // This local dialog hides the attentionDialog field within this branch and
                        // is set up the same way, OK only, showing the server's "msg".
                        final CustomAlertDialog attentionDialog = new CustomAlertDialog(context);
                        attentionDialog.setTitleText(getString(R.string.attention));
                        attentionDialog.showMessage(response.getString("msg"));
                        attentionDialog.cancelButton.setVisibility(View.GONE);
                        attentionDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                attentionDialog.dialog.dismiss();
                            }
                        });
                        attentionDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject data) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content_detail, menu);
        favoriteMenuItem = menu.findItem(R.id.nav_favorite);
        if (favoriteMenuItem != null) {
            if (isFavorite)
                favoriteMenuItem.setIcon(R.drawable.ic_favorite_red);
            else
                favoriteMenuItem.setIcon(R.drawable.ic_favorite_white);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; true is returned for every item, including ones not
        // handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.nav_share) {
            shareBook();
        } else if (item.getItemId() == R.id.nav_favorite) {
            toggleFavorite();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Flips isFavorite locally before the request and sends only id_konten, with no target state.
     * When any response completes the menu is rebuilt, and the icon follows the new local value
     * whatever the response says.
     */
    public final void toggleFavorite() {
        if (isFavorite) {
            isFavorite = false;
        } else {
            isFavorite = true;
        }
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("id_konten", contentId);
        FormBody postBody = bodyBuilder.build();
        apiClient.postJsonWithCallback("https://books.example/api/wl/submitFavorite", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                invalidateOptionsMenu();
            }

            @Override
            public void onAuthError(JSONObject data) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    /**
     * If the profile is already complete, or the randomBoolean call returns false, it goes
     * straight to openReader. Otherwise it requests checkProfile: 200 opens
     * ProfileCompletionDialog with the returned "key" and "data", 204 marks the profile complete
     * and opens the reader, and other codes only re-enable the read button.
     */
    public final void verifyReadAccess(final String bookJson) {
        if (!apiClient.isProfileComplete()) {
            // The form dialog is created up front but shown only when checkProfile answers 200,
            // receiving the field name and the data object as JSON text.
            final ProfileCompletionDialog formDialog = new ProfileCompletionDialog();
            if (apiClient.randomBoolean()) {
                apiClient.getWithCallback("https://books.example/api/wl/checkProfile", new AppDataStore.ResponseCallback() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        readButton.setEnabled(true);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                Bundle bundle = new Bundle();
                                bundle.putString("field", response.getString("key"));
                                bundle.putString("data", response.getJSONObject("data").toString());
                                formDialog.setArguments(bundle);
                                formDialog.show(getSupportFragmentManager(), formDialog.getTag());
                            } else if (code == 204) {
                                // Recording the profile as complete means later calls skip the
                                // check and go straight to openReader.
                                apiClient.setProfileComplete(true);
                                openReader(bookJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAuthError(JSONObject data) {
                        apiClient.sendLogoutBroadcast();
                    }
                }, null);
            } else {
                openReader(bookJson);
            }
        } else {
            openReader(bookJson);
        }
    }

    /**
     * Posts id_konten with the loading overlay shown. On 200 it starts Reader with the full
     * response as "result" and the book JSON as "data" and finishes this activity, leaving the
     * overlay in place; other codes remove it and show the server's "msg".
     */
    public final void openReader(final String bookJson) {
        containerLayout.addView(loadingView);
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("id_konten", contentId);
        FormBody postBody = bodyBuilder.build();
        apiClient.postJsonWithCallback("https://books.example/api/wl/requestBaca", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                readButton.setEnabled(true);
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        Intent toReader = new Intent(context, Reader.class);
                        toReader.putExtra("result", response.toString());
                        toReader.putExtra("data", bookJson);
                        startActivity(toReader);
                        finish();
                    } else {
                        containerLayout.removeView(loadingView);
                        final CustomAlertDialog attentionDialog = new CustomAlertDialog(context);
                        attentionDialog.setTitleText(getString(R.string.attention));
                        attentionDialog.showMessage(response.getString("msg"));
                        attentionDialog.cancelButton.setVisibility(View.GONE);
                        attentionDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                attentionDialog.dialog.dismiss();
                            }
                        });
                        attentionDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject data) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }
}

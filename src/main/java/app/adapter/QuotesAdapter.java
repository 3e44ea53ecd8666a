/*
 * Shows the quotes of one book, each with its page number and text, and offers copy and share for
 * each quote. Book details come from one bookInfo map shared by all rows, while page, text and id
 * come from each row's own map. Copy builds a labelled text block and puts it on the clipboard.
 * Share first asks the server to create a link for the quote id, then on success builds one
 * ACTION_SEND intent per app that takes plain text and offers them in a chooser; auth errors from
 * the server trigger the app's logout broadcast.
 */
package app.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppDataStore;
import app.dialog.LoadingDialog;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class QuotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * Holds the book's title, author, publisher, isbn and year, read by key on every bind.
     */
    public HashMap<String, String> bookInfo;
    public AppDataStore apiClient;

    public QuotesAdapter(ArrayList<HashMap<String, String>> items, Context context, HashMap<String, String> bookInfo) {
        this.items = items;
        this.context = context;
        this.bookInfo = bookInfo;
        // Shared client from AppDataStore, used for the share-link request.
        apiClient = AppDataStore.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> map = items.get(position);

        // The leading space separates the page number from the label it is appended to, e.g. "12"
        // becomes " 12" both on screen and after the page label.
        final String pageNumber = " " + map.get("nomor_halaman");
        final String quoteText = map.get("catatan");
        final String author = bookInfo.get("author");
        final String publisher = bookInfo.get("publisher");
        final String isbn = bookInfo.get("isbn");
        final String year = bookInfo.get("year");
        final String title = bookInfo.get("title");
        final  String quoteId = map.get("id");

        // Logs the raw row map under the app's marker tag on each bind.
        Log.d(AppDataStore.WL_MARKER, map.toString());

        QuoteViewHolder quoteViewHolder = (QuoteViewHolder) holder;

        quoteViewHolder.pageNumber.setText(pageNumber);
        quoteViewHolder.quotesText.setText(quoteText);

        quoteViewHolder.copyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Each field follows a blank line and its localized label. Only the title gets an
                // explicit space, because pageNumber already starts with one and the other values
                // are joined directly to their labels.
                String copyData = quoteText +
                        "\n\n" + context.getString(R.string.book_title) + " " + title +
                        "\n\n" + context.getString(R.string.book_page) + pageNumber +
                        "\n\n" + context.getString(R.string.book_author) + author +
                        "\n\n" + context.getString(R.string.book_publisher) + publisher +
                        "\n\n" + context.getString(R.string.book_year) + year +
                        "\n\n" + context.getString(R.string.book_isbn) + isbn;


                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // "Bookshelf" is only the clip's label; the clipboard text is copyData alone.
                ClipData clipData = ClipData.newPlainText("Bookshelf", copyData);
                clipboardManager.setPrimaryClip(clipData);

                Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            }
        });

        quoteViewHolder.shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The same block as the copy text plus two trailing newlines, so the link added
                // later starts on its own paragraph.
                String shareData = quoteText +
                        "\n\n" + context.getString(R.string.book_title) + " " + title +
                        "\n\n" + context.getString(R.string.book_page) + pageNumber +
                        "\n\n" + context.getString(R.string.book_author) + author +
                        "\n\n" + context.getString(R.string.book_publisher) + publisher +
                        "\n\n" + context.getString(R.string.book_year) + year +
                        "\n\n" + context.getString(R.string.book_isbn) + isbn +
                        "\n\n" ;

                // A new loading dialog is made for each tap, shown before the request and handed
                // to postJsonWithCallback along with the callback.
                final AlertDialog dialog = new LoadingDialog(context).create();

                String parameters, api_url;

                // The server gets one form field, "params", whose value is the text id_quotes=
                // followed by the quote id, e.g. id_quotes=42.
                parameters = "id_quotes=" + quoteId;

                okhttp3.FormBody.Builder formBodyBuilder = new okhttp3.FormBody.Builder();
                formBodyBuilder.add("params", parameters);
                okhttp3.FormBody formBody = formBodyBuilder.build();

                api_url = "https://books.example/api/wl/createLink";

                dialog.show();

                apiClient.postJsonWithCallback(api_url, formBody, new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject response) {
                        // On an auth error no share sheet opens; the app is told to log out
                        // instead.
                        apiClient.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject response) {
                        try {
                            String msg;
                            int code = response.getInt("code");

                            // A body code of 200 means the response carries a token; any other
                            // code shows the server's msg as a toast.
                            if(code == 200){

                                Intent intent = null;
                                // The link is the landing page URL with the returned token as its
                                // t parameter.
                                String link = "https://books.example/landing-page.php?t=" + response.getString("token");

                                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                // Lists every activity that accepts a plain-text ACTION_SEND,
                                // which decides which apps get a targeted intent below.
                                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);

                                String subject = context.getString(R.string.app_name);

                                // One share intent per app; Facebook gets only the link
                                for (ResolveInfo resolveInfo : resInfo) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");

                                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                    if(TextUtils.equals(packageName, "com.facebook.katana")){
                                        intent.putExtra(Intent.EXTRA_TEXT, link);
                                    }else{
                                        intent.putExtra(Intent.EXTRA_TEXT, shareData + link);
                                    }

                                    // Pinning each intent to its package makes the chooser offer
                                    // exactly these apps, each with its own text.
                                    intent.setPackage(packageName);

                                    targetedShareIntents.add(intent);
                                }

                                // The first targeted intent becomes the chooser's main target and
                                // the rest go into EXTRA_INITIAL_INTENTS. remove(0) needs at least
                                // one resolved app, and any exception thrown here is only printed
                                // by the catch below.
                                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.shared_using));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                                context.startActivity(chooserIntent);


                            }else{
                                msg = response.getString("msg");
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }

                        }catch (Exception e) {
                            // JSON errors, such as a missing code, token or msg, end here with a
                            // printed trace and no message to the user.
                            e.printStackTrace();
                        }
                    }
                }, dialog);



            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.quotes_item, parent, false);

        return new QuoteViewHolder(v);
    }

    /**
     * Holds the row's views, found once when the row layout is inflated.
     */
    public class QuoteViewHolder extends RecyclerView.ViewHolder{
        public TextView pageNumber, quotesText;
        public ImageButton shareButton, copyButton;

        public QuoteViewHolder(@NonNull View itemView) {
            super(itemView);

            pageNumber = itemView.findViewById(R.id.pageNumber);
            quotesText = itemView.findViewById(R.id.quotesText);
            shareButton = itemView.findViewById(R.id.btnShare);
            copyButton = itemView.findViewById(R.id.btnCopy);
        }
    }
}

/*
 * Shows full-text search hits, each with book title, page, matching text and cover, and opens the
 * reader at the hit's page. Reading takes two requests in order: detailKonten fetches the content
 * details for the row's id, and on success openReader sends requestBaca for the same id. It then
 * starts the Reader with both responses, search mode on, the search keyword and the page index.
 * One loading dialog, made in the constructor, is shared by every row and by both requests.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;
import app.dialog.LoadingDialog;

import id.weldelin.istkalbis.R;
import id.weldelin.istkalbis.Reader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SentenceSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<HashMap<String, String>> items;
    public Context context;
    public AppDataStore apiClient;
    /**
     * The search term, forwarded to the Reader along with search mode.
     */
    public String keyword;
    public LoadingDialog dialogBuilder;
    /**
     * One dialog for the whole adapter, shown before each request and passed to each call.
     */
    public AlertDialog dialog;

    public SentenceSearchAdapter(ArrayList<HashMap<String, String>> items, Context context, String keyword) {
        this.items = items;
        this.context = context;
        apiClient = AppDataStore.getInstance(context);
        this.keyword = keyword;
        dialogBuilder = new LoadingDialog(context);
        dialog = dialogBuilder.create();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> map = items.get(position);

        final SentenceViewHolder sentenceHolder = (SentenceViewHolder) holder;
        sentenceHolder.titleText.setText(map.get("judul"));
        // The second line shows the page label, e.g. "<page> : 12" for a halaman of "12".
        sentenceHolder.authorText.setText(context.getString(R.string.page) + " : " +  map.get("halaman"));
        sentenceHolder.contentText.setText(map.get("hal_txt"));

        RequestCreator requestCreator = Picasso.get().load(map.get("cover"));
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.transform(new RoundedCornersTransform(22, 0));
        requestCreator.into(sentenceHolder.bookCover);

        final String contentId = map.get("id");
        // Parsed during binding, so a missing or non-numeric hal_idx throws before the row is
        // shown; the value is later sent as page_idx.
        final int pageIdx = Integer.valueOf(map.get("hal_idx"));

        sentenceHolder.readButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Disabling the button stops this row from sending a second detailKonten request
                // while one is pending; onCompleted enables it again.
                sentenceHolder.readButton.setEnabled(false);
                dialog.show();

                okhttp3.FormBody.Builder formBodyBuilder = new okhttp3.FormBody.Builder();
                formBodyBuilder.add("id_konten", contentId);
                okhttp3.FormBody formBody = formBodyBuilder.build();

                apiClient.postJsonWithCallback("https://books.example/api/wl/detailKonten", formBody, new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject response) {
                        apiClient.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject response) {
                        // Re-enabled before parsing, so the button works again whatever code the
                        // response carries.
                        sentenceHolder.readButton.setEnabled(true);
                        try {
                            String msg;
                            int code = response.getInt("code");

                            // On 200 the "data" object is passed as a JSON string to openReader. A
                            // body code of 401 shows the generic network error instead of the
                            // server's message, and other codes show msg.
                            if(code == 200){
                                JSONObject dataArray = response.getJSONObject("data");
                                String data = dataArray.toString();
                                openReader(data, contentId, pageIdx);
                            }else if(code == 401){
                                Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                            } else{
                                msg = response.getString("msg");
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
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
        View v = inflater.inflate(R.layout.sentence_search_item, parent, false);
        return new SentenceViewHolder(v);
    }

    public class SentenceViewHolder extends RecyclerView.ViewHolder{
        public TextView contentText, authorText, titleText;
        public ImageView bookCover;
        public Button readButton;

        public SentenceViewHolder(@NonNull View itemView) {
            super(itemView);

            contentText = itemView.findViewById(R.id.bookContent);
            bookCover = itemView.findViewById(R.id.bookCover);
            authorText = itemView.findViewById(R.id.bookAuthor);
            titleText = itemView.findViewById(R.id.bookTitle);
            readButton = itemView.findViewById(R.id.btnRead);
        }
    }

    /**
     * Second step of opening a hit: posts the content id to requestBaca and, on a 200 code, starts
     * the Reader with the whole response as "result", the detailKonten data as "data", search_mode
     * true, the keyword and the page index. Other codes only show a toast, and the Reader does not
     * start.
     */
    public final void openReader(String data, final String content_id, final int page_index){
        dialog.show();

        okhttp3.FormBody.Builder formBodyBuilder = new okhttp3.FormBody.Builder();
        formBodyBuilder.add("id_konten", content_id);
        okhttp3.FormBody formBody = formBodyBuilder.build();

        final String finalData = data;
        apiClient.postJsonWithCallback("https://books.example/api/wl/requestBaca", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                apiClient.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject response) {
                try {
                    String msg;
                    int code = response.getInt("code");

                    if(code == 200){
                        String jsonReturn = response.toString();
                        Intent intent = new Intent(context, Reader.class);
                        intent.putExtra("result", jsonReturn);
                        intent.putExtra("data", finalData);
                        intent.putExtra("search_mode", true);
                        intent.putExtra("keyword", keyword);
                        intent.putExtra("page_idx", page_index);
                        context.startActivity(intent);
                    }else if(code == 401){
                        Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    } else{
                        msg = response.getString("msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    // A missing code or msg field ends here with a printed trace, with no toast
                    // and no Reader.
                    e.printStackTrace();
                }
            }
        }, dialog);
    }
}

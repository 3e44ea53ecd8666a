/*
 * A screen where a reader fills in the title, author and publisher of a wanted book and sends them
 * as a form to the backend. The title is required, while author and publisher may be empty. The
 * submit button stays disabled while the request runs, and the screen closes only when the server
 * answers code 200.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.storage.AppDataStore;

import okhttp3.FormBody;

import org.json.JSONObject;

// A reader asks the library for a title it does not hold yet.
public class ContentRequest extends AppCompatActivity {

    public Context context = this;
    public AppDataStore api;
    public EditText titleInput, authorInput, publisherInput;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_request);
        api = AppDataStore.getInstance(context);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleInput = findViewById(R.id.title);
        authorInput = findViewById(R.id.bookAuthor);
        publisherInput = findViewById(R.id.publisher);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace alone counts as empty. The error is shown on the field and nothing is
                // sent.
                if (titleInput.getText().toString().trim().isEmpty()) {
                    titleInput.setError(getString(R.string.validate_title));
                    return;
                }
                sendRequest();
            }
        });
    }

    public final void sendRequest() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("judul", titleInput.getText().toString());
        builder.add("penulis", authorInput.getText().toString());
        builder.add("penerbit", publisherInput.getText().toString());
        // Disabled so a second tap cannot send a duplicate request before this one returns.
        submitButton.setEnabled(false);
        api.postJsonWithCallback("https://library.example/api/wl/usulKonten", builder.build(), new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                // Connection errors also arrive here, with code 401, so the button comes back and
                // the toast shows the error text.
                submitButton.setEnabled(true);
                Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                if (response.optInt("code") == 200) {
                    finish();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {
                // An HTTP 401 ends the session through the logout broadcast.
                api.sendLogoutBroadcast();
            }
        }, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}

/*
 * Sends a password-reset request for a typed username and shows the server's reply. The submit
 * click validates the field, swaps the form for a loading layout and posts the username. The
 * callback restores the form and shows msg in an OK-only dialog, and OK closes the screen.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {
    public Context activityContext = this;
    public AppDataStore api;
    public EditText usernameInput;
    public Button submitButton;
    public ConstraintLayout loginLayout;
    public View loadingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        api = AppDataStore.getInstance(activityContext);
        submitButton = findViewById(R.id.btnSubmit);
        usernameInput = findViewById(R.id.username);
        loginLayout = findViewById(R.id.loginLayout);
        loadingLayout = findViewById(R.id.loadingLayout);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation validator = new AwesomeValidation(ValidationStyle.BASIC);
                // Only non-blank input is required: whitespace-only input fails with
                // validate_email, and no email format is checked.
                validator.addValidation(usernameInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_email));

                if (validator.validate()) {
                    String username = usernameInput.getText().toString();
                    String url = "https://library.example/api/wl/forgotPassword";
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("username", username);
                    FormBody formBody = formBuilder.build();
                    // Hiding the form while the request runs also keeps it from being submitted
                    // twice.
                    loginLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);

                    api.postJsonWithCallback(url, formBody, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject result) {
                            loadingLayout.setVisibility(View.GONE);
                            loginLayout.setVisibility(View.VISIBLE);

                            try {
                                // The reply's msg is shown whatever its code. If msg is missing,
                                // the JSONException is printed and no dialog appears, leaving the
                                // form visible.
                                String message = result.getString("msg");

                                final CustomAlertDialog dialog = new CustomAlertDialog(activityContext);
                                dialog.showMessage(message);
                                dialog.setTitleText(getString(R.string.attention));
                                dialog.cancelButton.setVisibility(View.GONE);
                                dialog.okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // OK dismisses the dialog and then finishes the activity,
                                        // returning to the previous screen.
                                        dialog.dialog.dismiss();
                                        finish();
                                    }
                                });
                                dialog.create().show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject jsonObject) {

                        }
                    }, null);
                }
            }
        });
    }
}

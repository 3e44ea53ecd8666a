/*
 * Runs the sign-in screen. It validates an email and password, posts them as a form to the login
 * endpoint through the shared AppDataStore, and on a success code saves the returned user fields
 * as the session. After login it fetches partner settings and routes to either the intro page or
 * the main page, finishing this activity. The loading view and the login form are swapped in and
 * out of visibility around each request, so only one of them shows at a time. onCreate must obtain
 * the AppDataStore and bind views before the click listeners are attached, since the listeners
 * read those fields.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous listeners and callbacks can build intents and
     * dialogs without writing SignIn.this.
     */
    public Context context = this;
    /**
     * Set in onCreate; every request in this class goes through it, so nothing here may use it
     * before onCreate runs.
     */
    public AppDataStore api;
    public Button registerButton, loginButton;
    public EditText usernameInput, passwordInput;
    public ConstraintLayout loginLayout;
    public View loadingLayout;
    public TextView forgotPasswordLink;
    public ImageButton passwordVisibleButton;
    /**
     * Tracks whether the password is shown as plain text; it starts false to match the masked
     * field and flips on each tap of the eye button.
     */
    public boolean passwordVisible = false;

    /**
     * Must run after bindViews, because it dereferences registerButton and loginButton, which stay
     * null until findViewById fills them.
     */
    public final void bindClickListeners(){
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration screen on top of this one; SignIn is not finished, so
                // Back returns here.
                Intent signInIntent = new Intent(context, SignUp.class);
                startActivity(signInIntent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh validator is built on every tap, so the rules are not added twice to the
                // same fields across repeated clicks.
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                awesomeValidation.addValidation(usernameInput, Patterns.EMAIL_ADDRESS, getString(R.string.validate_email));
                // The password rule comes from AppDataStore, so sign-in and sign-up apply the same
                // pattern.
                awesomeValidation.addValidation(passwordInput, AppDataStore.PASSWORD_PATTERN, getString(R.string.validate_password));

                // When validate() fails it marks the failing fields with the given messages,
                // nothing is sent, and the fields keep their text.
                if(awesomeValidation.validate()){
                    // Get the email and password
                    String userEmail = usernameInput.getText().toString();
                    String userPassword = passwordInput.getText().toString();

                    // Clear the fields
                    usernameInput.setText("");
                    // Both fields are cleared before the request is sent, so after a failed login
                    // the user must type both values again.
                    passwordInput.setText("");

                    // Send the login request
                    login(userEmail, userPassword);
                }
            }
        });
    }

    /**
     * Looks up every view, then wires the eye toggle and the forgot-password link; it must be
     * called after setContentView, otherwise findViewById returns null and the setOnClickListener
     * calls throw.
     */
    public final void bindViews(){
        registerButton = findViewById(R.id.btnRegister);
        loginButton = findViewById(R.id.btnLogin);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginLayout = findViewById(R.id.loginLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        forgotPasswordLink = findViewById(R.id.forgotPassword);
        passwordVisibleButton = findViewById(R.id.btnPassVisible);

        passwordVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!passwordVisible){
                    // A null transformation shows the raw characters; the icon then switches to
                    // the invisible image so the next tap offers hiding again.
                    passwordInput.setTransformationMethod(null);
                    passwordVisibleButton.setImageResource(R.drawable.ic_password_invisible);
                    passwordVisible = true;
                }else{
                    // A new PasswordTransformationMethod masks the text again; both branches keep
                    // passwordVisible and the icon in step.
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    passwordVisibleButton.setImageResource(R.drawable.ic_password_visible);
                    passwordVisible = false;
                }
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgotPasswordIntent = new Intent(context, ForgotPassword.class);
                startActivity(forgotPasswordIntent);
            }
        });
    }

    /**
     * Called only after a successful login has saved the session. It hides the form behind the
     * loading view and asks the partner settings endpoint which screen comes next.
     */
    public final void checkIntroPage(){
        // Display loading screen
        loadingLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);

        // Fetch the partner settings
        String apiLink = "https://library-app.example/api/wl/mitra";
        api.getWithCallback(apiLink, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject responseObject) {
                // This path does not restore the form; it only sends the logout broadcast through
                // AppDataStore.
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject responseObject) {
                loadingLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                try{
                    // Any code other than 200 leaves the user on the now visible login form with
                    // no message.
                    if(responseObject.getInt("code") == 200){
                        // Read the partner data
                        JSONObject respData = responseObject.getJSONObject("data");
                        String introPhotoUrl = respData.getString("foto_intro");
                        // The value "#" sends the user straight to Main, while any other value,
                        // such as a photo address, opens IntroPage. Both branches call finish so
                        // Back cannot return to the sign-in screen.
                        if (!introPhotoUrl.equals("#")){
                            // Display the intro picture
                            Intent introIntent = new Intent(context, IntroPage.class);
                            startActivity(introIntent);
                            finish();
                        }else{
                            // Go straight through the main page
                            Intent mainIntent = new Intent(context, Main.class);
                            startActivity(mainIntent);
                            finish();
                        }
                    }
                }catch (JSONException e){
                    // A missing key or wrong type in the response is only logged; the form stays
                    // visible.
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Shows the loading view, sends user and pass as a URL-encoded form, and handles the reply in
     * a callback whose every path makes the form visible again.
     */
    public final void login(String email, String password){
        loadingLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);

        // Build the request
        FormBody.Builder params = new FormBody.Builder();
        params.add("user", email);
        params.add("pass", password);
        FormBody requestBody = params.build();

        // Send the login request
        String apiUrl = "https://library-app.example/api/wl/executeLogin";
        api.postJsonWithCallback(apiUrl, requestBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject responseObject) {
                loadingLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                try{
                    // A code of 200 means success; any other code shows the server's msg text in a
                    // warning dialog.
                    if(responseObject.getInt("code") == 200){
                        // Read the user data
                        JSONObject userData = responseObject.getJSONObject("data");
                        String id_user = userData.getString("id_user");
                        String username = userData.getString("username");
                        String nama = userData.getString("nama");
                        String level = userData.getString("level");
                        String url_foto = userData.getString("url_foto");
                        String tanggal_berakhir = userData.getString("tgl_berakhir");
                        // getString throws JSONException if any of these keys is absent, so a
                        // partial user object saves no session and falls through to the catch.
                        String token = userData.getString("token");
                        // Create the HashMap data
                        HashMap<String, String> userSession = new HashMap<>();
                        userSession.put("nama", nama);
                        userSession.put("token", token);
                        userSession.put("id_user", id_user);
                        userSession.put("username", username);
                        userSession.put("level", level);
                        userSession.put("url_foto", url_foto);
                        // Save the user session
                        api.saveUserSession(userSession);

                        // Check the intro page before going on
                        checkIntroPage();
                    }else{
                        CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                        alertDialog.setTitleColor(ContextCompat.getColor(context, R.color.colorWarning));
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(responseObject.getString("msg"));
                        // The OK button only dismisses the dialog, leaving the user on the form to
                        // try again.
                        alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                    }
                }catch (JSONException e){
                    // A malformed body is only logged; the form was already made visible at the
                    // top of this callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject responseObject) {
                // Re-enable the login button
                loginButton.setEnabled(true);
                // Show the login form again
                loadingLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                // Create the alert dialog
                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setTitleColor(ContextCompat.getColor(context, R.color.colorWarning));
                alertDialog.setTitleText(getString(R.string.attention));
                alertDialog.showMessage(getString(R.string.warning_cannot_connect));
                alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }, null);
    }

    /**
     * Order matters: the layout must be set before bindViews, and api must exist before any click
     * can start a request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        // Initialize the api
        api = AppDataStore.getInstance(context);

        // Find all view here
        bindViews();
        // Apply listener here
        bindClickListeners();
    }
}

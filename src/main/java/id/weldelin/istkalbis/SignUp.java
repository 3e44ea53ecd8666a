/*
 * Runs the registration screen. It collects name, email, phone, password, a repeated password and
 * a gender, validates them, and then either posts a simple registration form or forwards the data
 * to the SignUpEx screen. Which path is taken depends on needsAdditionalData, which
 * updateRegisterButtonLabel derives from the type reported by AppDataStore and also shows in the
 * button label. The gender field is shared state written by the two radio listeners and read when
 * the form is sent. onCreate must set api before bindViews, because bindViews calls
 * updateRegisterButtonLabel, which reads api.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class SignUp extends AppCompatActivity {
    public Context context = this;
    public EditText fullnameInput, emailInput, phoneInput, passwordInput, retypePasswordInput;
    public ImageButton passwordVisibleButton, retypeVisibleButton;
    public RadioButton maleRadio, femaleRadio;
    public boolean passwordVisible = false, retypePasswordVisible = false;
    /**
     * gender starts as "L", the same value the male radio writes, so a form sent without touching
     * the radios carries "L". The other strings are filled only after validation passes.
     */
    public String gender = "L", email, password, phone, fullname;
    public Button registerButton;
    public AppDataStore api;
    public View loadingLayout;
    public ConstraintLayout container;
    /**
     * Set only by updateRegisterButtonLabel; when true, a valid form goes to SignUpEx instead of
     * being posted from here.
     */
    public boolean needsAdditionalData = false;

    /**
     * Must run after setContentView and after api is assigned.
     */
    public final void bindViews(){
        fullnameInput = findViewById(R.id.fullname);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.phone);
        passwordInput = findViewById(R.id.password);
        retypePasswordInput = findViewById(R.id.retypePassword);
        passwordVisibleButton = findViewById(R.id.btnPassVisible);
        retypeVisibleButton = findViewById(R.id.btnRetypeVisible);
        registerButton = findViewById(R.id.btnRegister);
        // Check the proper button label
        updateRegisterButtonLabel();
        maleRadio = findViewById(R.id.genderMale);
        femaleRadio = findViewById(R.id.genderFemale);
        loadingLayout = findViewById(R.id.loadingLayout);
        container = findViewById(R.id.container);

        // Each password field has its own visibility flag, so the two eye buttons toggle
        // independently.
        passwordVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!passwordVisible){
                    passwordInput.setTransformationMethod(null);
                    passwordVisibleButton.setImageResource(R.drawable.ic_password_invisible);
                    passwordVisible = true;
                }else{
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    passwordVisibleButton.setImageResource(R.drawable.ic_password_visible);
                    passwordVisible = false;
                }
            }
        });

        retypeVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!retypePasswordVisible){
                    retypePasswordInput.setTransformationMethod(null);
                    retypeVisibleButton.setImageResource(R.drawable.ic_password_invisible);
                    retypePasswordVisible = true;
                }else{
                    retypePasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                    retypeVisibleButton.setImageResource(R.drawable.ic_password_visible);
                    retypePasswordVisible = false;
                }
            }
        });

        maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked event writes gender; the unchecked event on the other radio is
                // ignored, so the last checked radio wins.
                if(isChecked){
                    gender = "L";
                }
            }
        });

        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gender = "P";
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate the form
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // Requires at least one non-space character: for example "  Ana" passes and a
                // field of only spaces fails.
                awesomeValidation.addValidation(fullnameInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_fullname));
                awesomeValidation.addValidation(emailInput, Patterns.EMAIL_ADDRESS, getString(R.string.validate_email));
                // Allows an optional leading plus sign with digits, then digits, spaces,
                // parentheses and hyphens; for example "+62 (21) 555-01" fits, with "+62" taken by
                // the first group.
                awesomeValidation.addValidation(phoneInput, "(^\\+\\d+)?[0-9\\s()-]*", getString(R.string.validate_phone));
                awesomeValidation.addValidation(passwordInput, AppDataStore.PASSWORD_PATTERN, getString(R.string.validate_password));
                // Pattern.quote turns the typed password into a literal regex, so characters such
                // as "." or "*" in the password match only themselves rather than acting as
                // wildcards.
                awesomeValidation.addValidation(retypePasswordInput, Pattern.quote(passwordInput.getText().toString()), getString(R.string.validate_retype_password));

                if(awesomeValidation.validate()){
                    email = emailInput.getText().toString();
                    phone = phoneInput.getText().toString();
                    fullname = fullnameInput.getText().toString();
                    password = passwordInput.getText().toString();
                    // Simple path: with needsAdditionalData false, the server registration is done
                    // from this screen.
                    if (!needsAdditionalData) {
                        // Create a request body
                        FormBody.Builder params = new FormBody.Builder();
                        params.add("email", email);
                        params.add("password", password);
                        params.add("fullname", fullname);
                        params.add("gender", gender);
                        params.add("phone", phone);
                        FormBody requestBody = params.build();

                        // Display loading screen
                        loadingLayout.setVisibility(View.VISIBLE);
                        // The form container is hidden while the request runs, so the button
                        // cannot be tapped again until the callback restores it.
                        container.setVisibility(View.GONE);

                        // Send sign up request to server
                        String apiUrl = "https://library-app.example/api/wl/simpleRegistration";
                        api.postJsonWithCallback(apiUrl, requestBody, new AppDataStore.ResponseCallback() {
                            @Override
                            public void onCompleted(JSONObject responseObject) {
                                // Clear the form
                                fullnameInput.setText("");
                                emailInput.setText("");
                                phoneInput.setText("");
                                passwordInput.setText("");
                                // The form is cleared on every reply, success or not, before the
                                // message is shown.
                                retypePasswordInput.setText("");
                                // Hide the loading layout view
                                container.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);

                                try {
                                    CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                                    alertDialog.setTitleText(getString(R.string.attention));
                                    // Whatever the outcome, the dialog shows the server's msg; a
                                    // reply without msg is only logged and no dialog appears.
                                    alertDialog.showMessage(responseObject.getString("msg"));
                                    // Hiding cancel leaves OK as the only way to close the dialog.
                                    alertDialog.cancelButton.setVisibility(View.GONE);
                                    alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dialog.dismiss();
                                        }
                                    });
                                    alertDialog.create().show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onAuthError(JSONObject responseObject) {
                                // Auth errors get the same handling as a normal reply: a cleared
                                // form and the msg dialog.
                                onCompleted(responseObject);
                            }
                        }, null);
                    } else {
                        // Proceed to extended registration
                        Intent extendedSignUpIntent = new Intent(context, SignUpEx.class);
                        extendedSignUpIntent.putExtra("email", email);
                        extendedSignUpIntent.putExtra("phone", phone);
                        extendedSignUpIntent.putExtra("fullname", fullname);
                        extendedSignUpIntent.putExtra("password", password);
                        extendedSignUpIntent.putExtra("gender", gender);
                        // Go to additional data
                        startActivity(extendedSignUpIntent);
                        // Finish the activity after the intent fired
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Maps the numeric type from AppDataStore to needsAdditionalData: the fourteen listed values
     * select the extended form, any other number the simple one. For example, type 3 sets true and
     * the label becomes the additional-data text, while type 4 sets false and shows the plain
     * register text. Integer.valueOf throws NumberFormatException unless getType returns a decimal
     * integer string.
     */
    public final void updateRegisterButtonLabel(){
        // Check getType from AppDataStore to decide if we should use complete registration form
        // or simple registration form, default will be simple registration
        switch (Integer.valueOf(api.getType())) {
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 21:
                needsAdditionalData = true;
                break;
            default:
                needsAdditionalData = false;
                break;
        }
        if(needsAdditionalData){
            registerButton.setText(getString(R.string.button_additional_data));
        }else{
            registerButton.setText(getString(R.string.button_register));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);

        // Must come before bindViews, which reads api through updateRegisterButtonLabel.
        api = AppDataStore.getInstance(context);

        bindViews();
    }
}

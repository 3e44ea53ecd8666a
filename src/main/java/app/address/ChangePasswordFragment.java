/*
 * Lets a signed-in user change their password from a three-field form and sends the change to the
 * server through the shared AppDataStore session. onCreate caches the context and session.
 * onViewCreated then binds the views and attaches the listeners, and bindView must run first
 * because the listeners use the widgets it looks up. Each eye button switches its field between
 * masked and plain text. The save button validates all three fields before submitPasswordChange
 * posts the old and new passwords. The server reply leads to one of four outcomes: a cleared form
 * with a success dialog, an overlay with a retry button, a retry snackbar, or a logout broadcast.
 */
package app.address;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.CustomAlertDialog;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.regex.Pattern;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ChangePasswordFragment extends Fragment {

    /**
     * Set in onCreate. bindView uses it to inflate the error overlay, which works because onCreate
     * always runs before onViewCreated.
     */
    public Context context;
    public AppDataStore session;

    /**
     * Host view that receives the connection-error overlay on a 401 reply; the overlay is removed
     * again when the user retries.
     */
    public FrameLayout container;
    public View connectionErrorView, rootView;
    public EditText oldPasswordField, newPasswordField, retypePasswordField;
    public ImageButton oldPassToggle, newPassToggle, retypePassToggle;
    public Button saveButton;
    /**
     * One flag per field records whether that field currently shows plain text. Each toggle click
     * reads its flag and flips it.
     */
    public boolean oldPassShown = false, newPassShown = false, retypePassShown = false;

    public GifImageView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.edit_password, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getContext is non-null here because the fragment is already attached when onCreate runs.
        this.context = getContext();
        this.session = AppDataStore.getInstance(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
        setupListeners();
    }

    public final void bindView(View view) {
        rootView = view;
        oldPasswordField = view.findViewById(R.id.oldPass);
        newPasswordField = view.findViewById(R.id.newPass);
        retypePasswordField = view.findViewById(R.id.retypePass);
        saveButton = view.findViewById(R.id.btnSave);
        loadingView = view.findViewById(R.id.loadMore);
        oldPassToggle = view.findViewById(R.id.oldPassVisible);
        newPassToggle = view.findViewById(R.id.newPassVisible);
        retypePassToggle = view.findViewById(R.id.retypePassVisible);
        container = view.findViewById(R.id.container);
        // Inflated with no parent so it can later be added to the container. The explicit
        // MATCH_PARENT params make it cover the whole container.
        connectionErrorView = View.inflate(context, R.layout.connection_error_layout, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        connectionErrorView.setLayoutParams(params);
    }

    public final void setupListeners() {
        oldPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When shown, the field's transformation is cleared and the toggle gets the other
                // icon. Hiding restores a fresh PasswordTransformationMethod and the original
                // icon.
                if (!oldPassShown) {
                    oldPasswordField.setTransformationMethod(null); // show password
                    oldPassToggle.setImageResource(R.drawable.ic_password_invisible);
                    oldPassShown = true;
                } else {
                    oldPasswordField.setTransformationMethod(new PasswordTransformationMethod()); // hide password
                    oldPassToggle.setImageResource(R.drawable.ic_password_visible);
                    oldPassShown = false;
                }
            }
        });

        // Same show/hide switching as above, for the new-password field and its own flag.
        newPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!newPassShown) {
                    newPasswordField.setTransformationMethod(null); // show password
                    newPassToggle.setImageResource(R.drawable.ic_password_invisible);
                    newPassShown = true;
                } else {
                    newPasswordField.setTransformationMethod(new PasswordTransformationMethod()); // hide password
                    newPassToggle.setImageResource(R.drawable.ic_password_visible);
                    newPassShown = false;
                }
            }
        });

        // Same show/hide switching, for the retype field.
        retypePassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!retypePassShown) {
                    retypePasswordField.setTransformationMethod(null); // show password
                    retypePassToggle.setImageResource(R.drawable.ic_password_invisible);
                    retypePassShown = true;
                } else {
                    retypePasswordField.setTransformationMethod(new PasswordTransformationMethod()); // hide password
                    retypePassToggle.setImageResource(R.drawable.ic_password_visible);
                    retypePassShown = false;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new validator is built on each click, so the retype rule below uses the
                // new-password text as it is at that moment.
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

                // The pattern accepts any text that contains at least one non-whitespace
                // character, so empty or blank input fails.
                awesomeValidation.addValidation(oldPasswordField, "(?m)^\\s*\\S+[\\s\\S]*$", context.getString(R.string.validate_old_password));
                // The new password must match the shared password rule kept on AppDataStore.
                awesomeValidation.addValidation(newPasswordField, AppDataStore.PASSWORD_PATTERN, context.getString(R.string.validate_new_password));
                // retyped password must equal the new password literally
                awesomeValidation.addValidation(retypePasswordField, Pattern.quote(newPasswordField.getText().toString()), context.getString(R.string.validate_retype_new_password));

                // The request is sent only when all three rules pass; otherwise the style marks
                // the failing fields with their messages.
                if (awesomeValidation.validate()) {
                    submitPasswordChange();
                }
            }
        });
    }

    /**
     * Posts old_pass and new_pass as a form body and handles the JSON reply in the callback. Both
     * retry actions call this method again, and it reads the fields afresh each time, so edits
     * made in between are sent.
     */
    public final void submitPasswordChange() {
        // hide save button and show loading gif
        saveButton.setVisibility(View.GONE);
        // While the button is gone it cannot be tapped, so a second request cannot start from it
        // until onCompleted shows it again.
        loadingView.setVisibility(View.VISIBLE);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("old_pass", oldPasswordField.getText().toString());
        builder.add("new_pass", newPasswordField.getText().toString());
        FormBody body = builder.build();

        String api_url = "https://bookshop.example/api/wl/updatePassword";

        session.postJsonWithCallback(api_url, body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                // show save button and hide loading gif
                loadingView.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);

                try {
                    // A reply without a numeric code throws JSONException. That exception is only
                    // printed, so the form stays as it is with the button already restored.
                    int code = result.getInt("code");
                    if (code == 200) {
                        // clear input
                        oldPasswordField.setText("");
                        newPasswordField.setText("");
                        retypePasswordField.setText("");
                        CustomAlertDialog dialog = new CustomAlertDialog(context, R.layout.success_dialog);
                        dialog.create().show();
                    } else if (code == 401) {
                        // A 401 reply covers the form with the error overlay instead of showing a
                        // message. Its retry button removes the overlay before resubmitting, so
                        // the overlay can be added again if the next reply is also 401.
                        container.addView(connectionErrorView);
                        Button retryBtn = connectionErrorView.findViewById(R.id.btnRetry);
                        retryBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                container.removeView(connectionErrorView);
                                submitPasswordChange();
                            }
                        });
                    } else {
                        // Any other code shows the server's msg text in a long snackbar whose
                        // action resubmits. A reply lacking msg throws and is caught below.
                        Snackbar snackbar = Snackbar.make(rootView, result.getString("msg"), Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        submitPasswordChange();
                                    }
                                });
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject result) {
                // trigger broadcast logout
                session.sendLogoutBroadcast();
            }
        }, null);
    }
}

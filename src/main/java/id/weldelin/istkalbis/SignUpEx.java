/*
 * Second step of sign-up: it takes the account details passed in the launching Intent, has the
 * user pick education, occupation and ID card type from list dialogs, type a card number and
 * choose an ID card photo from the gallery, then posts everything as one multipart form. A picked
 * photo goes through onActivityResult, which rescales it and saves it under
 * AppDataStore.ID_CARD_IMAGE_NAME. Registration then rebuilds the upload file from the files
 * directory and that same name, so photoPath is only tested for being non-empty. The saved file is
 * deleted in both onCreate and onDestroy, so a photo left from an earlier visit is never sent.
 * While the request runs the form is swapped for a loading view; a failed reply swaps it back.
 */
package id.weldelin.istkalbis;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpEx extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners below can reach the activity, where a bare this
     * would mean the listener.
     */
    public Context context = this;
    public AppDataStore dataStore;
    /**
     * Filled from Intent extras in onCreate and sent unchanged as form parts; each is null if the
     * launching Intent lacked that extra.
     */
    public String email, fullName, phone, password, gender;

    /**
     * Copied from the input fields only after validation passes, just before the form is built.
     */
    public String educationValue, occupationValue;
    public String cardTypeValue, cardNumberValue;

    public EditText educationField, occupationField;
    public EditText idCardTypeField, idCardNumberField;
    public ImageView idCardImage;
    public Button registerButton;

    public View loadingLayout;
    public ConstraintLayout mainLayout;
    /**
     * Stays empty until a picked image has been saved; the register click refuses to upload while
     * it is empty.
     */
    public String photoPath="";

    /**
     * Reads dataStore when a list field is clicked, so dataStore must be set before the user can
     * tap; onCreate assigns it before calling this.
     */
    public final void bindViews(){
        mainLayout = findViewById(R.id.mainLayout);
        loadingLayout = findViewById(R.id.loadingLayout);

        educationField = findViewById(R.id.education);
        occupationField = findViewById(R.id.occupation);
        idCardTypeField = findViewById(R.id.idCardType);
        idCardImage = findViewById(R.id.idcard);
        TextView captionIdCardNumber = findViewById(R.id.captionIdCardNumber);
        idCardNumberField = findViewById(R.id.idcardNumber);
        registerButton = findViewById(R.id.btnRegister);

        // TYPE_NULL keeps the soft keyboard away, so these three fields get their text only
        // through the list dialogs.
        educationField.setInputType(InputType.TYPE_NULL);
        occupationField.setInputType(InputType.TYPE_NULL);
        idCardTypeField.setInputType(InputType.TYPE_NULL);

        educationField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Education choices come from a string-array resource, while occupations and
                // identities come from dataStore, where Splash stores the lists from the server's
                // version reply.
                ArrayList<String> content = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.educations)));
                new CustomAlertDialog(context, content, educationField).create().show();
            }
        });

        // Gaining focus triggers the same click, so moving focus into the field opens the list
        // just like a tap.
        educationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean aBoolean) {
                if(aBoolean){
                    educationField.performClick();
                }
            }
        });

        occupationField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomAlertDialog(context, dataStore.getOccupations(), occupationField).create().show();
            }
        });

        occupationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean aBoolean) {
                if(aBoolean){
                    occupationField.performClick();
                }
            }
        });

        idCardTypeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomAlertDialog(context, dataStore.getIdentities(), idCardTypeField).create().show();
            }
        });

        idCardTypeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean aBoolean) {
                if(aBoolean){
                    idCardTypeField.performClick();
                }
            }
        });

        // On API 23 and later, storage read permission is asked at runtime when the check returns
        // -1; older versions open the picker straight away.
        idCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == -1){
                        // Request code 2001 is matched in onRequestPermissionsResult, which opens
                        // the picker once the permission is granted.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
                    } else {
                        startImagePicker();
                    }
                } else {
                    startImagePicker();
                }
            }
        });
    }

    public final void startImagePicker(){
        // ACTION_PICK over external image content; request code 1002 is what onActivityResult
        // looks for.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , 1002);
    }

    public final void setupRegisterClick(){
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new validator on each click, so rules are not added twice to one instance; the
                // pattern needs at least one non-whitespace character, so "" and "   " fail while
                // " SMA" passes.
                AwesomeValidation mAwesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                mAwesomeValidation.addValidation(educationField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.warning_education));
                mAwesomeValidation.addValidation(occupationField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.warning_occupation));
                mAwesomeValidation.addValidation(idCardTypeField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.warning_id_cardtype));
                mAwesomeValidation.addValidation(idCardNumberField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.warning_card_number));
                if(mAwesomeValidation.validate()){

                    // Checked after the field validation, so field warnings show before the
                    // missing-photo toast.
                    if(!photoPath.equals("")){
                        educationValue = educationField.getText().toString();
                        occupationValue = occupationField.getText().toString();
                        cardTypeValue = idCardTypeField.getText().toString();
                        cardNumberValue = idCardNumberField.getText().toString();

                        // The file is rebuilt from the files directory and the fixed name rather
                        // than from photoPath; it must match what saveBitmapAsPath was given.
                        File photoReference = new File(context.getFilesDir(), AppDataStore.ID_CARD_IMAGE_NAME);
                        // Always labelled image/jpeg; the file's bytes are read when OkHttp writes
                        // the body.
                        RequestBody photo = RequestBody.create(photoReference, MediaType.get("image/jpeg"));

                        MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
                        multiPartBuilder.setType(MultipartBody.FORM);
                        multiPartBuilder.addFormDataPart("email", email);
                        multiPartBuilder.addFormDataPart("password", password);
                        multiPartBuilder.addFormDataPart("fullname", fullName);
                        multiPartBuilder.addFormDataPart("phone", phone);
                        multiPartBuilder.addFormDataPart("gender", gender);
                        multiPartBuilder.addFormDataPart("education", educationValue);
                        multiPartBuilder.addFormDataPart("occupation", occupationValue);
                        multiPartBuilder.addFormDataPart("card_type", cardTypeValue);
                        multiPartBuilder.addFormDataPart("card_number", cardNumberValue);
                        // The file part is named id_card and carries the file's own name as its
                        // filename.
                        multiPartBuilder.addFormDataPart("id_card", photoReference.getName(), photo);

                        MultipartBody multipartRequest = multiPartBuilder.build();
                        uploadRegistration(multipartRequest);

                    } else {
                        Toast.makeText(context, getString(R.string.warning_id_card), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the picker with data is handled; a cancelled pick leaves
        // photoPath and the preview as they were.
        if(requestCode == 1002 && resultCode == RESULT_OK && null != data){
            Uri selectedImage = data.getData();
            Bitmap mBitmap;
            try {
                mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                // The scaled bitmap is both the one saved and the one previewed, so the preview
                // shows what will be uploaded.
                mBitmap = dataStore.scaleBitmap(mBitmap, 640);
                photoPath = dataStore.saveBitmapAsPath(mBitmap, AppDataStore.ID_CARD_IMAGE_NAME);
                idCardImage.setImageBitmap(mBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_ex);

        // Must be set before bindViews, whose listeners use it.
        dataStore = AppDataStore.getInstance(context);

        email = getIntent().getStringExtra("email");
        fullName = getIntent().getStringExtra("fullname");
        phone = getIntent().getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        gender = getIntent().getStringExtra("gender");

        // Clears any photo left by an earlier visit so only an image picked in this visit can be
        // uploaded.
        File photoReference = new File(context.getFilesDir(), AppDataStore.ID_CARD_IMAGE_NAME);
        if(photoReference.exists()){
            photoReference.delete();
        }

        bindViews();
        setupRegisterClick();
    }

    @Override
    public void onDestroy() {
        // Removes the saved photo before the activity goes away.
        File photoReference = new File(context.getFilesDir(), AppDataStore.ID_CARD_IMAGE_NAME);
        if(photoReference.exists()){
            photoReference.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so only the first grant result is checked; a denial
        // does nothing and a later tap asks again.
        if(requestCode == 2001
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startImagePicker();
        }
    }

    public final void uploadRegistration(RequestBody requestBody){
        // The form is hidden while the request runs, so the register button cannot be tapped
        // again; each failure path below shows it again.
        mainLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        dataStore.postJsonWithCallback("https://library.example/api/wl/simpleRegistration", requestBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    // On code 200 the form stays hidden and the server's msg is shown in a dialog
                    // whose only button dismisses it and closes the activity.
                    if(code == 200){
                        CustomAlertDialog alert = new CustomAlertDialog(context);
                        alert.setTitleText(getString(R.string.attention));
                        alert.showMessage(jsonObject.getString("msg"));
                        alert.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alert.dialog.dismiss();
                                finish();
                            }
                        });
                        alert.cancelButton.setVisibility(View.GONE);
                        alert.create().show();
                    } else {
                        // Any other code brings the form back and shows the server's msg as a
                        // toast, so the user can edit and retry.
                        mainLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject jsonObject) {
                // An auth error also restores the form before showing the reply's msg.
                mainLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                try {
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}

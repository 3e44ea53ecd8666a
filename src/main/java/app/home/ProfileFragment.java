/*
 * Shows the user's profile screen: name, username, photo, and book and quote counts, all read from
 * a JSON string passed in the fragment arguments under "data", plus entries that open other
 * screens. onCreate builds the loading dialog and registers two local broadcast receivers, which
 * onDestroy unregisters. onViewCreated binds the views, wires the click handlers and fills the
 * views from the arguments. Tapping the photo checks the storage permission, opens the gallery
 * and, in onActivityResult, scales, saves and uploads the chosen image before reloading it. The
 * logout and QR actions call the server through AppDataStore callbacks, and an auth error sends
 * its logout broadcast.
 */
package app.home;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialog;
import app.dialog.QrCodeDialog;

import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;

import id.weldelin.istkalbis.About;
import id.weldelin.istkalbis.AccountEdit;
import id.weldelin.istkalbis.ContentRequest;
import id.weldelin.istkalbis.Inbox;
import id.weldelin.istkalbis.Main;
import id.weldelin.istkalbis.R;
import id.weldelin.istkalbis.ReadingPartnerList;
import id.weldelin.istkalbis.TransactionList;
import id.weldelin.istkalbis.UserQuotes;
import id.weldelin.istkalbis.UserReadHistory;

import java.io.File;
import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Captured in onCreate and used for intents, dialogs and toasts, and to register and later
     * unregister both receivers with the same LocalBroadcastManager.
     */
    public Context context;
    public AppDataStore apiHelper;

    public TextView fullName;
    public TextView username;
    public TextView btnAccountEdit, btnReadingPartner;
    public TextView btnTransactions, btnInbox, btnRequest, btnAbout, btnLogout;
    public TextView totalBooks, totalQuotes;
    public CircleImageView profileImage;
    /**
     * The outer object holds the counts "books_read" and "books_quote", and the nested "data"
     * object holds the profile fields such as "nama" and "photo". It is rewritten by
     * biodataReceiver and serialized for AccountEdit when that button is tapped.
     */
    public JSONObject data;
    public RelativeLayout bookAmount;
    public RelativeLayout quotesAmount;

    public LoadingDialog loadingDialog;
    /**
     * Created once in onCreate from loadingDialog and reused for every QR request: it is shown
     * before the request and passed to getWithCallback as its last argument.
     */
    public AlertDialog qrProgressDialog;
    public ImageButton btnQrCode;
    /**
     * Seeded from "books_quote" in onViewCreated, then raised by one per quote broadcast. For
     * example, it starts at 5, two broadcasts arrive, and the label shows 7.
     */
    public int quoteCount;

    /**
     * Listens for "BROADCAST_BIODATA", merges the seven string extras into the nested profile
     * object, and updates the name label.
     */
    public BroadcastReceiver biodataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String nama = intent.getStringExtra("nama");
                String no_telepon = intent.getStringExtra("no_telepon");
                String pekerjaan = intent.getStringExtra("pekerjaan");
                String pendidikan = intent.getStringExtra("pendidikan");
                String gender = intent.getStringExtra("gender");
                String tgl_lahir = intent.getStringExtra("tgl_lahir");
                String tgl = intent.getStringExtra("tgl");
                // Parses the argument JSON again instead of reusing the current data field. The
                // result is the arguments plus this broadcast's values.
                data = new JSONObject(getArguments().getString("data"));
                JSONObject dataProfile = data.getJSONObject("data");
                // A missing extra comes back as null. JSONObject.put with a null value removes
                // that key instead of storing null.
                dataProfile.put("nama",nama);
                dataProfile.put("no_telepon",no_telepon);
                dataProfile.put("pekerjaan",pekerjaan);
                dataProfile.put("pendidikan",pendidikan);
                dataProfile.put("gender",gender);
                dataProfile.put("tgl_lahir",tgl_lahir);
                dataProfile.put("tgl",tgl);
                data.put("data",dataProfile);
                fullName.setText(nama);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Listens for "BROADCAST_QUOTE" and counts quote additions locally, without asking the server
     * for a new total.
     */
    public BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            quoteCount++;
            totalQuotes.setText(String.valueOf(quoteCount));
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onDestroy needs the same context to reach the
        // LocalBroadcastManager the receivers were registered with.
        context = getContext();
        apiHelper = AppDataStore.getInstance(context);

        //Init Loading
        loadingDialog = new LoadingDialog(context);
        qrProgressDialog = loadingDialog.create();

        // Registered here, not in onCreateView, so both receivers span the fragment's whole life
        // across view recreation. The action strings must match the ones senders use.
        LocalBroadcastManager.getInstance(context).registerReceiver(biodataReceiver,
                new IntentFilter("BROADCAST_BIODATA"));

        LocalBroadcastManager.getInstance(context).registerReceiver(quoteReceiver,
                new IntentFilter("BROADCAST_QUOTE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.profile, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver objects that were registered in onCreate, so no callbacks
        // reach this fragment after it is destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(biodataReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(quoteReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fullName = view.findViewById(R.id.fullname);
        username = view.findViewById(R.id.username);
        btnAccountEdit = view.findViewById(R.id.btnAccountEdit);
        btnReadingPartner = view.findViewById(R.id.btnReadingPartner);
        btnTransactions = view.findViewById(R.id.btnTransactions);
        btnInbox = view.findViewById(R.id.btnInbox);
        btnRequest = view.findViewById(R.id.btnRequest);
        btnAbout = view.findViewById(R.id.btnAbout);
        totalBooks = view.findViewById(R.id.totalBooks);
        totalQuotes = view.findViewById(R.id.totalQuotes);
        profileImage = view.findViewById(R.id.imageProfile);
        btnQrCode = view.findViewById(R.id.btnQRCode);
        btnLogout = view.findViewById(R.id.btnLogout);
        bookAmount = view.findViewById(R.id.bookAmount);
        quotesAmount = view.findViewById(R.id.quotesAmount);

        // When AppDataStore reports enabled as false, the transactions entry is hidden. Its click
        // listener is still attached below but cannot be reached while the view is GONE.
        if (!apiHelper.enabled) {
            //menu belanjaan
            btnTransactions.setVisibility(View.GONE);

        }

        bookAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,UserReadHistory.class);
                startActivity(intent);
            }
        });
        btnInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,Inbox.class);
                startActivity(intent);
            }
        });
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ContentRequest.class);
                startActivity(intent);
            }
        });
        btnTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,TransactionList.class);
                startActivity(intent);
            }
        });
        // Asks for confirmation first. Only the dialog's OK button dismisses it and posts the
        // logout request.
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CustomAlertDialog dialog = new CustomAlertDialog(context);

                dialog.setTitleText(context.getString(R.string.confirm));
                dialog.showMessage(context.getString(R.string.confirm_logout));

                dialog.okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dialog.dismiss();
                        FormBody.Builder body = new FormBody.Builder();

                        body.add("dummy", "1");

                        // No progress dialog is passed here, only null. An auth error sends the
                        // logout broadcast instead of calling Main.logout.
                        apiHelper.postJsonWithCallback("https://ebook.example/api/wl/executeLogout", body.build(), new AppDataStore.ResponseCallback() {

                            @Override
                            public void onAuthError(JSONObject response) {
                                apiHelper.sendLogoutBroadcast();
                            }

                            // Casts the host activity to Main, so this fragment must be hosted by
                            // Main or the cast throws.
                            public void onCompleted(JSONObject response) {
                                ((Main) getActivity()).logout();
                            }
                        }, null);
                    }
                });

                // The dialog is built and shown only after the OK listener is attached, so the
                // first tap already has a handler.
                dialog.create().show();
            }
        });
        quotesAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,UserQuotes.class);
                startActivity(intent);
            }
        });
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,About.class);
                startActivity(intent);
            }
        });
        btnReadingPartner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ReadingPartnerList.class);
                startActivity(intent);
            }
        });
        btnQrCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabling the button blocks repeated QR requests while one is in flight.
                // onCompleted enables it again, but onAuthError only sends the logout broadcast.
                qrProgressDialog.show();
                btnQrCode.setEnabled(false);

                apiHelper.getWithCallback("https://ebook.example/api/wl/generateQR", new AppDataStore.ResponseCallback() {

                    @Override
                    public void onAuthError(JSONObject response) {
                        apiHelper.sendLogoutBroadcast();
                    }

                    public void onCompleted(JSONObject response) {
                        btnQrCode.setEnabled(true);

                        try {
                            int code = response.getInt("code");

                            // On code 200 the "qr" string is handed to a new QrCodeDialog. On any
                            // other code the server's "msg" is shown as a toast.
                            if (code == 200) {
                                String url = response.getString("qr");

                                final QrCodeDialog qrDialog = new QrCodeDialog(context);

                                qrDialog.showQrCode(url);

                                qrDialog.create().show();

                            } else {
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, qrProgressDialog);
            }
        });



        // Everything below sits inside one try. A missing or mistyped key throws JSONException,
        // which skips the remaining setup, including the photo picker and the account edit button.
        try {
            data = new JSONObject(getArguments().getString("data"));
            JSONObject dataProfile = data.getJSONObject("data");
            // The label shows "books_quote" as a string, while quoteCount reads the same key as an
            // int, so the two start equal. For example, "5" becomes 5.
            totalBooks.setText(data.getString("books_read"));
            totalQuotes.setText(data.getString("books_quote"));
            quoteCount = data.getInt("books_quote");
            fullName.setText(dataProfile.getString("nama"));
            username.setText(apiHelper.getUsername());

            //profile image
            String profileUrl = "https://ebook.example/prod/img/profil/" + dataProfile.getString("photo");

            RequestCreator request = Picasso.get()
                    .load(profileUrl);

            // fit makes Picasso wait for the view to be measured and resize to it; centerCrop then
            // fills the circle view, cropping the overflow.
            request.fit()
                    .centerCrop();

            request.into(profileImage);

            // These two handlers are wired only after all the JSON lookups above succeed.
            setupImagePicker();
            setupAccountEditButton();

        } catch ( JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the data field at click time, not at setup time, so values merged by
     * biodataReceiver are what AccountEdit receives.
     */
    public final void setupAccountEditButton() {
        btnAccountEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AccountEdit.class);
                intent.putExtra("data", data.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * On Android 6.0 (M) and later, READ_EXTERNAL_STORAGE is a runtime permission. If it is
     * denied, requestPermissions asks for it with code 2001 and the answer arrives in
     * onRequestPermissionsResult. If it is already granted, or the device is older, the gallery
     * opens at once.
     */
    public final void setupImagePicker() {
        profileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
                    } else {
                        requestGallery(ProfileFragment.this);
                    }
                } else {
                    requestGallery(ProfileFragment.this);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 2001 with a non-empty result array is handled. Only one permission is
        // requested, so index 0 is its result. A refusal does nothing, and the user can tap the
        // photo again.
        if (requestCode == 2001 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openGallery();
            }
        }
    }

    /**
     * Static helper that calls openGallery on the given fragment.
     */
    public static void requestGallery(ProfileFragment fragment) {
        fragment.openGallery();
    }

    /**
     * Starts an ACTION_PICK over external image media with request code 1002. The result comes
     * back in onActivityResult, which checks for that same code.
     */
    public final void openGallery() {

        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, 1002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only a successful pick with code 1002 is handled; a cancel or any other code is ignored.
        // The parameter named data hides the data field for the rest of this method.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {

            if (data != null) {

                Uri uri = data.getData();
                Bitmap bitmap = null;

                try {
                    // Decodes the full image through the content resolver. A failure throws
                    // IOException, is caught at the end, and leaves the photo unchanged.
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);

                    bitmap = apiHelper.scaleBitmap(bitmap, 640);

                    // The file is named after the user id plus ".jpg". A null file skips the
                    // upload without any message.
                    File file = apiHelper.saveBitmapAsFile(bitmap, apiHelper.getUserId() + ".jpg");

                    if (file != null) {

                        // Builds a multipart form with a single "photo" part that carries the file
                        // name and the JPEG content type.
                        MediaType contentType = MediaType.get("image/jpeg");

                        RequestBody roomBody = RequestBody.create(file, contentType);

                        MultipartBody.Builder builder = new MultipartBody.Builder();

                        builder.setType(MultipartBody.FORM);

                        builder.addFormDataPart("photo", file.getName(), roomBody);

                        MultipartBody formBody = builder.build();

                        apiHelper.postJsonWithCallback("https://ebook.example/api/wl/updatePhotoProfile", formBody, new AppDataStore.ResponseCallback() {
                            @Override
                            public void onAuthError(JSONObject response) {
                                apiHelper.sendLogoutBroadcast();
                            }

                            // On code 200 the returned "url" is stored through setProfileUrl and
                            // loaded into the photo view. On any other code the server's "msg" is
                            // toasted.
                            public void onCompleted(JSONObject response) {
                                try {
                                    int code = response.getInt("code");

                                    if (code == 200) {
                                        String url = response.getString("url");

                                        apiHelper.setProfileUrl(url);

                                        RequestCreator request = Picasso.get()
                                                .load(url);
                                        request.fit()
                                                .centerCrop();

                                        // NO_CACHE makes Picasso skip its memory cache for this
                                        // load, so the new image is fetched even if the URL
                                        // matches an earlier one.
                                        request.memoryPolicy(MemoryPolicy.NO_CACHE);

                                        request.transform(new RoundedCornersTransform(30, 0))
                                                .into(profileImage);
                                    } else {
                                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

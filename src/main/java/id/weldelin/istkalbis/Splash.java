/*
 * Startup screen: it shows a progress bar while asking the server whether this build is current,
 * stores configuration from the reply in AppDataStore, checks a saved login if there is one, then
 * after a short delay initialises PlugPDF on a worker thread and opens SignIn or Main. Control
 * runs onCreate → checkAppVersion, then on code 200 either verifyLogin or redirectTimer directly,
 * on 300 startUpdateFlow, and on other codes a dialog that closes the screen. redirectTimer is the
 * one hand-off to navigation, and isLoggedIn, written by verifyLogin, decides its target. For
 * updates, the Play in-app update manager is created only on code 300; a flexible update registers
 * installStateListener, which offers a restart once the download is done, and onResume checks
 * again.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.CustomAlertDialog;
import app.transition.TransitionHelper;
import app.storage.AppDataStore;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * Kept as a field so anonymous classes and the lambda can refer to the activity.
     */
    public Context context = this;
    public TextView versionText;
    public ProgressBar progressBar;
    public AppDataStore dataStore;

    /**
     * Sent to the server as the os, kode and versi form fields in checkAppVersion.
     */
    public String appCode, appVersionCode, osName;
    /**
     * Reset to false in onCreate and set true only by a 200 reply to verifyLogin, so without a
     * saved token navigation always goes to SignIn.
     */
    public boolean isLoggedIn;

    public AppUpdateManager appUpdateManager;
    public InstallStateUpdatedListener installStateListener;

    /**
     * redirectTimer delays navigation by two seconds; progressTimer only advances the bar while
     * the version check is pending.
     */
    public CountDownTimer redirectTimer;
    public CountDownTimer progressTimer;

    /**
     * The snackbar stays until acted on; its action calls completeUpdate, and the listener is
     * removed because the download has finished.
     */
    public final void showUpdateDownloaded() {
        View rootView = findViewById(android.R.id.content).getRootView();
        Snackbar snackbar = Snackbar.make(rootView, getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.restart, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.aquamarine_primary));
        snackbar.show();
        unregisterUpdateListener();
    }

    /**
     * Both may still be null when the server never asked for an update, which onDestroy and
     * onActivityResult can hit.
     */
    public final void unregisterUpdateListener() {
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 530 is the request code given to startUpdateFlowForResult; any result other than OK
        // stops listening for install progress.
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                unregisterUpdateListener();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        progressBar = findViewById(R.id.progressBar);
        versionText = findViewById(R.id.versionInfo);
        versionText.setText(getString(R.string.build_version) + " 4.0.0");

        isLoggedIn = false;
        dataStore = AppDataStore.getInstance(context);

        appCode = dataStore.buildPrefsName();
        appVersionCode = String.valueOf(32);

        osName = "ANDROID";

        // Two seconds with one-second ticks that do nothing; only onFinish matters.
        redirectTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                initPdfAndNavigate();
            }
        };

        // One tick per second for ten seconds adds one step each time, matching the max of 10 set
        // in checkAppVersion, so the bar fills over about ten seconds unless a reply comes first.
        progressTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
                progressBar.setProgress(progressBar.getProgress() + 1);
            }

            @Override
            public void onFinish() {
            }
        };

        checkAppVersion();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending redirect or tick from running after the activity is gone.
        redirectTimer.cancel();
        progressTimer.cancel();
        unregisterUpdateListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // appUpdateManager exists only after startUpdateFlow, so this check runs only once the
        // server has reported code 300.
        if (appUpdateManager != null) {
            resumeUpdateCheck();
        }
    }

    public final void startUpdateFlow() {
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Built for every update check but registered only on the flexible path, which is the only
        // one that reports download progress here.
        installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                // install status 11: update downloaded
                if (installState.installStatus() == 11) {
                    showUpdateDownloaded();
                }
            }
        };

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // availability 2: update available; type 0 is flexible, 1 is immediate
                if (appUpdateInfo.updateAvailability() == 2) {
                    // Flexible is tried first and immediate is the fallback; if neither is allowed
                    // nothing happens and no navigation starts from this path.
                    if (appUpdateInfo.isUpdateTypeAllowed(0)) {
                        appUpdateManager.registerListener(installStateListener);
                        startFlexibleUpdate(appUpdateInfo);
                    } else if (appUpdateInfo.isUpdateTypeAllowed(1)) {
                        startImmediateUpdate(appUpdateInfo);
                    }
                }
            }
        });
    }

    public final void resumeUpdateCheck() {
        // On return to the foreground, a finished flexible download gets the restart prompt again,
        // and an update already in progress is resumed as an immediate flow.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.installStatus() == 11) {
                showUpdateDownloaded();
            }
            // availability 3: an update started earlier is still in progress
            if (appUpdateInfo.updateAvailability() == 3) {
                startImmediateUpdate(appUpdateInfo);
            }
        });
    }

    public final void verifyLogin() {

        FormBody.Builder builder = new FormBody.Builder();
        // Posts only the stored user id; on code 200 the returned token is saved and
        // profile_complete "0" becomes false while any other value becomes true.
        builder.add("id_user", dataStore.getUserId());
        FormBody formBody = builder.build();

        dataStore.postJsonWithCallback("https://library.example/api/wl/checkLoginCredentials", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    if(code == 200){

                        JSONObject rows = jsonObject.getJSONObject("data");
                        String token = rows.getString("token");

                        if(rows.getString("profile_complete").equals("0")){
                            dataStore.setProfileComplete(false);
                        } else {
                            dataStore.setProfileComplete(true);
                        }

                        dataStore.setToken(token);
                        isLoggedIn = true;

                    } else {
                        // A non-200 code means the saved session is not accepted, so navigation
                        // goes to SignIn.
                        isLoggedIn = false;
                    }
                    // Started for both outcomes, so navigation waits for this reply.
                    redirectTimer.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject jsonObject) {

            }
        }, null);

    }

    /**
     * PlugPDF.init runs off the main thread; its outcome is posted back with runOnUiThread before
     * starting activities or showing a toast.
     */
    public final void initPdfAndNavigate(){
        // init plugPDF token
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlugPDF.init(context, "YOUR_PLUGPDF_LICENSE_KEY");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Without a confirmed login, SignIn opens with a left-to-right
                            // transition; with one, Main opens with no transition, and the splash
                            // finishes either way.
                            if(!isLoggedIn){
                                if(dataStore.isFirstRun()){
                                    Intent intent = new Intent(context, SignIn.class);
                                    startActivity(intent);
                                    TransitionHelper.applyTransition(context, "left-to-right");
                                    finish();
                                } else {
                                    Intent intent = new Intent(context, SignIn.class);
                                    startActivity(intent);
                                    TransitionHelper.applyTransition(context, "left-to-right");
                                    finish();
                                }
                            } else {
                                Intent intent = new Intent(context, Main.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } catch (PlugPDFException.InvalidLicense invalidLicense) {
                    invalidLicense.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    public final void checkAppVersion(){

        // Max 10 matches progressTimer's ten one-second ticks.
        progressBar.setProgress(0);
        progressBar.setMax(10);
        progressTimer.start();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("os", osName);
        builder.add("kode", appCode);
        builder.add("versi", appVersionCode);
        FormBody formBody = builder.build();

        dataStore.postJsonWithCallback("https://library.example/api/wl/checkAppVersion", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject) {
                // Any completed reply stops the ticking and fills the bar.
                progressTimer.cancel();
                progressBar.setProgress(10);

                CustomAlertDialog alert;
                try {
                    int code = jsonObject.getInt("code");
                    alert = new CustomAlertDialog(context);

                    if(code == 200){
                        // Values kept for later screens: day and content limits, the occupation
                        // and identity lists SignUpEx offers, the donation flag (1 means enabled),
                        // the type, and the whole reply as cachedProfile.
                        dataStore.setMaxDay(jsonObject.getString("max_hari"));
                        dataStore.setMaxContent(jsonObject.getString("max_konten"));

                        dataStore.setOccupations(jsonObject.getString("daftar_pekerjaan"));
                        dataStore.setIdentities(jsonObject.getString("daftar_identitas"));
                        dataStore.enabled = (jsonObject.getInt("fitur_donasi") == 1);
                        dataStore.setType(jsonObject.getString("id_tipe"));
                        dataStore.cachedProfile = jsonObject;

                        // A stored token of "-" means there is no saved session, so the login
                        // check is skipped and the redirect starts at once.
                        if(!dataStore.getToken().equals("-")){
                            verifyLogin();
                        } else {
                            redirectTimer.start();
                        }
                        return;

                    } else if(code == 300){
                        // Code 300 hands control to the update flow; nothing here starts
                        // navigation, so the screen waits on the update.
                        startUpdateFlow();
                        return;
                    }
                } catch (JSONException e) {
                    // A reply missing an expected key is logged and no dialog is shown.
                    e.printStackTrace();
                    return;
                }

                try {
                    // any other code: tell the user the server cannot be reached
                    alert.setTitleText(getString(R.string.attention));
                    alert.setTitleColor(ContextCompat.getColor(context, R.color.colorWarning));
                    alert.showMessage(getString(R.string.warning_cannot_connect));
                    alert.cancelButton.setVisibility(View.GONE);
                    alert.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dialog.dismiss();
                            finish();
                        }
                    });
                    alert.create().show();
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.warning_connection_error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onAuthError(JSONObject jsonObject) {

            }
        }, null);
    }

    public final void startImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            Log.d("READERAPP", "UPDATE IMMEDIATELY");
            // Per the comment above, type 1 is the immediate flow; its result comes back to
            // onActivityResult under code 530.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    1,
                    this,
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public final void startFlexibleUpdate(AppUpdateInfo appUpdateInfo) {
        Log.d("READERAPP", "UPDATE FLEXIBLE");
        try {
            // Type 0 is the flexible flow; if it cannot be launched, the listener registered just
            // before is removed again.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, this, 530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            unregisterUpdateListener();
        }
    }

}

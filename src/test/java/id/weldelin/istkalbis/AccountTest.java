/*
 * Drives the sign-in, sign-up, forgot-password, intro and about screens against a backend server
 * started for each test. Every test builds an activity with Robolectric, types into its fields and
 * clicks, then lets the main looper run for some seconds with AppRun.settle so network answers
 * arrive before the assertions. Results are read from the app's store, the next started intent,
 * the latest dialog or toast, and the server's own records.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.storage.AppDataStore;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private BackendServer server;
    private Application app;
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        // startServer points the app at the new server and clears the store's instance.
        // getInstance must come after it, so every test begins with an empty session.
        server = AppRun.startServer();
        app = RuntimeEnvironment.getApplication();
        store = AppDataStore.getInstance(app);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so each one is stopped here.
        server.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks Login and waits two seconds for the answer. It returns the screen so that callers can
     * inspect the intent it started or the errors it shows.
     */
    private SignIn signIn(String email, String password) throws InterruptedException {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signIn, R.id.username, email);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.btnLogin).performClick();
        AppRun.settle(2);
        return signIn;
    }

    @Test
    public void signInSavesTheSessionAndOpensTheIntroPage() throws Exception {
        SignIn signIn = signIn("ana@example.com", "rahasia123");

        assertEquals("1", store.getUserId());
        assertEquals("Ana Lestari", store.getFullName());
        // "-" is what the store reports when no token is saved, as the wrong-password test shows.
        assertNotEquals("-", store.getToken());
        assertEquals(IntroPage.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInGoesToMainWhenThePartnerHasNoIntro() throws Exception {
        // With the partner's intro photo set to "#", sign-in skips IntroPage and opens Main
        // directly.
        server.tenant.getJSONObject("mitra").put("foto_intro", "#");
        SignIn signIn = signIn("budi@example.com", "budi2026");

        assertEquals(Main.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A refused sign-in saves no token and starts no screen; only the server's text appears in the
     * dialog.
     */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        SignIn signIn = signIn("ana@example.com", "salah123");

        assertEquals("Email atau kata sandi salah", AppRun.dialogText(R.id.message));
        assertEquals("-", store.getToken());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    /**
     * "ana@" fails the email check and the empty password fails the password check, and both
     * errors show at once. No dialog and a still-visible login layout mean no request was made.
     */
    @Test
    public void emptyOrMalformedFieldsShowValidationErrorsAndSendNothing() throws Exception {
        SignIn signIn = signIn("ana@", "");

        assertEquals(app.getString(R.string.validate_email), ((EditText) signIn.findViewById(R.id.username)).getError().toString());
        assertEquals(app.getString(R.string.validate_password), ((EditText) signIn.findViewById(R.id.password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.loginLayout).getVisibility());
    }

    /**
     * IntroPage needs no sign-in here: it loads the welcome endpoint and sends client id "1" as a
     * CLIENTID header; Close opens Main and finishes.
     */
    @Test
    public void introPageLoadsTheWelcomeWithTheClientIdAndCloseOpensMain() {
        IntroPage intro = Robolectric.buildActivity(IntroPage.class).setup().get();

        WebView web = intro.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/api/wl/kataSambutan"));
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("CLIENTID"));
        intro.findViewById(R.id.btnClose).performClick();
        assertEquals(Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /**
     * Fills every sign-up field with the same name and phone and clicks Register without waiting,
     * so callers decide whether to settle.
     */
    private SignUp fillSignUp(String email, String password, String retype) {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        type(signUp, R.id.fullname, "Rani Wijaya");
        type(signUp, R.id.email, email);
        type(signUp, R.id.phone, "0811223344");
        type(signUp, R.id.password, password);
        type(signUp, R.id.retypePassword, retype);
        signUp.findViewById(R.id.btnRegister).performClick();
        return signUp;
    }

    /**
     * Signing in afterwards with the same password proves the server stored it unchanged.
     */
    @Test
    public void quickRegistrationCreatesAUserWhoCanThenSignIn() throws Exception {
        // a password with regex characters: the retype must still match it
        fillSignUp("rani@example.com", "kopi+teh(1)", "kopi+teh(1)");
        AppRun.settle(2);

        assertEquals("Pendaftaran berhasil, silakan masuk dengan email Anda", AppRun.dialogText(R.id.message));
        signIn("rani@example.com", "kopi+teh(1)");
        assertEquals("Rani Wijaya", store.getFullName());
    }

    /**
     * The seeded email is already taken, so the server's refusal text is shown as is.
     */
    @Test
    public void registrationWithATakenEmailShowsTheServersMessage() throws Exception {
        fillSignUp("ana@example.com", "rahasia123", "rahasia123");
        AppRun.settle(2);

        assertEquals("Email sudah terdaftar", AppRun.dialogText(R.id.message));
    }

    /**
     * The retypes differ by one character. The error lands on the retype field and no dialog
     * opens, so nothing was sent.
     */
    @Test
    public void aDifferentRetypeIsRefusedBeforeSending() {
        SignUp signUp = fillSignUp("dodi@example.com", "rahasia123", "rahasia124");

        assertEquals(app.getString(R.string.validate_retype_password), ((EditText) signUp.findViewById(R.id.retypePassword)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Type "2" switches SignUp to the extended path: the button reads additional data and the
     * click starts SignUpEx instead of posting. The store is first seeded with the tenant's
     * occupation and identity lists. Result 1002 with RESULT_OK hands the form an 800x500 PNG
     * registered with the content resolver, as if picked from the gallery.
     */
    private SignUpEx openExtendedForm(String email) throws Exception {
        store.setType("2");
        store.setOccupations(server.tenant.getJSONArray("daftar_pekerjaan").toString());
        store.setIdentities(server.tenant.getJSONArray("daftar_identitas").toString());
        SignUp signUp = fillSignUp(email, "rahasia123", "rahasia123");
        assertEquals(app.getString(R.string.button_additional_data), ((android.widget.Button) signUp.findViewById(R.id.btnRegister)).getText().toString());
        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertEquals(SignUpEx.class.getName(), next.getComponent().getClassName());

        SignUpEx form = Robolectric.buildActivity(SignUpEx.class, next).setup().get();
        form.findViewById(R.id.education).performClick();
        AppRun.pick("S1");
        form.findViewById(R.id.occupation).performClick();
        AppRun.pick("Guru");
        form.findViewById(R.id.idCardType).performClick();
        AppRun.pick("KTP");
        type(form, R.id.idcardNumber, "3171234567890001");

        // the gallery hands back a photo
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        form.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(photo));
        form.findViewById(R.id.btnRegister).performClick();
        AppRun.settle(2);
        return form;
    }

    /**
     * Checks the server's record: the picker choices, the phone carried over from the first screen
     * and an uploaded ID card. OK then closes the form.
     */
    @Test
    public void extendedRegistrationSendsTheChoicesAndTheIdCard() throws Exception {
        SignUpEx form = openExtendedForm("eka@example.com");

        assertEquals("Pendaftaran berhasil, silakan masuk dengan email Anda", AppRun.dialogText(R.id.message));
        JSONObject user = server.userByEmail("eka@example.com");
        assertEquals("S1", user.getString("pendidikan"));
        assertEquals("Guru", user.getString("pekerjaan"));
        assertEquals("KTP", user.getString("card_type"));
        assertEquals("0811223344", user.getString("no_telepon"));
        assertTrue(server.hasIdCard(user.getString("id_user")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(form.isFinishing());
    }

    /**
     * A refused extended registration shows the server's text as a toast, brings the form back
     * from the loading view and leaves the screen open.
     */
    @Test
    public void anExtendedRegistrationErrorBringsTheFormBack() throws Exception {
        SignUpEx form = openExtendedForm("ana@example.com");

        assertEquals("Email sudah terdaftar", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.loadingLayout).getVisibility());
        assertFalse(form.isFinishing());
    }

    /**
     * Exactly one mail is queued for the address, and OK finishes the screen.
     */
    @Test
    public void forgotPasswordShowsTheServersMessageAndOkCloses() throws Exception {
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        type(screen, R.id.username, "budi@example.com");
        screen.findViewById(R.id.btnSubmit).performClick();
        AppRun.settle(2);

        assertTrue(AppRun.dialogText(R.id.message).startsWith("Jika akun terdaftar"));
        assertEquals(1, server.mailOutbox.size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * The version line joins the label string and the version with one space.
     */
    @Test
    public void aboutShowsTheVersionAndOkCloses() {
        About about = Robolectric.buildActivity(About.class).setup().get();

        assertEquals(app.getString(R.string.build_version) + " 4.0.0", ((android.widget.TextView) about.findViewById(R.id.versionInfo)).getText().toString());
        about.findViewById(R.id.btnOK).performClick();
        assertTrue(about.isFinishing());
    }
}

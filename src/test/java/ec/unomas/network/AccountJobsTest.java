/*
 * Robolectric tests that walk each start and account flow through the real screens: launch
 * routing, invite links, log-in with device confirmation, sign-up, joining by invite, password
 * reset and the legal pages. Every test starts from data restored by reseed and a fixed
 * ANDROID_ID, so the device check sees the same device on every run. Server replies arrive
 * asynchronously, so assertions go through waitFor, settle and next, which wait until the expected
 * activity, dialog or view state appears. Codes a user would receive, such as the device and reset
 * codes, are read from the backend record.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import ec.unomas.network.dialogs.ContractFragment;
import ec.unomas.network.dialogs.DatePickerFragment;
import ec.unomas.network.utils.SessionManager;

/** The start and account jobs, each from its start as a user does it, against the backend stand-in. */
public class AccountJobsTest extends AppTest {
    /**
     * The log-in test expects this id to become the first entry of the user's devices after
     * confirmation.
     */
    static final String DEVICE = "movil-prueba-1";

    @Before
    public void seedDataAndDevice() throws Exception {
        // Reseeding before every test keeps tests independent: a sign-up or password change made
        // in one would otherwise carry into the next.
        reseed();
        // Set after reseed, so every screen started in the test reads this value as the device id.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @Test
    public void launchOpensOnlyLoginSignedOutAndOnlyMainSignedIn() throws Exception {
        // Signed out, the splash starts exactly one activity, the log-in screen; the null check
        // proves no second one follows.
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // After signIn the same launch must lead to the main screen, and the splash must finish
        // itself.
        signIn("patrocinador");
        splash = start(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void inviteLinkOpensJoinWithSponsorAndSideOrMainWhenSignedIn() throws Exception {
        // The path's first segment is the sponsor code and the second the side; with "B" the right
        // radio is checked and the left one disabled.
        JoinActivity join = (JoinActivity) Launcher.follow(invite("ANA001/B"));
        assertEquals("ANA001", join.getIntent().getStringExtra("sponsor"));
        // The sponsor's name comes from an asynchronous lookup, so it is polled rather than read
        // once.
        assertTrue(waitFor(() -> text(join, R.id.sponsor_name).equals("Ana Torres")));
        assertEquals("ANA001", text(join, R.id.sponsor_code));
        assertTrue(((RadioButton) join.findViewById(R.id.accion_right)).isChecked());
        assertFalse(join.findViewById(R.id.accion_left).isEnabled());

        signIn("patrocinador");
        // Signed in, the same link leads to the main screen instead, and a toast says the session
        // must be closed before signing up.
        SplashActivity splash = start(SplashActivity.class, invite("ANA001/B"));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(splash.getString(R.string.should_close_session_to_signup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInOnANewDeviceConfirmsItsCodeThenTheKnownDeviceGoesStraightToMain() throws Exception {
        // Correct credentials on an unknown device lead to NewDeviceActivity; the session is
        // filled in but not yet marked logged in.
        Intent next = logIn(start(LoginActivity.class), "patrocinador", "secreto1");
        assertEquals(NewDeviceActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = new SessionManager(context());
        assertFalse(session.isLoggedIn());
        HashMap<String, String> user = session.getUserDetails();
        // The token and the province, city and profession names are stored at this step, before
        // the device is confirmed.
        assertEquals(backend.find("users", "id", "1").getString("auth_token"), user.get("auth_token"));
        assertEquals("Guayas", user.get("province_name"));
        assertEquals("Guayaquil", user.get("city_name"));
        assertEquals("Ingeniero", user.get("profession_name"));
        assertEquals("NORMAL", user.get("style"));

        NewDeviceActivity device = (NewDeviceActivity) Robolectric.buildActivity(NewDeviceActivity.class, next).setup().get();
        // The device code is read from the backend record, as the user would have received it.
        type(device, R.id.code, backend.find("users", "id", "1").getString("device_code"));
        device.findViewById(R.id.new_device_button).performClick();
        assertEquals(MainActivity.class.getName(), next(device).getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        // Confirming adds DEVICE to the user's devices, which is why the second log-in below skips
        // NewDeviceActivity.
        assertEquals(DEVICE, backend.find("users", "id", "1").getJSONArray("devices").getString(0));

        next = logIn(start(LoginActivity.class), "patrocinador", "secreto1");
        // The same credentials on the now-known device go straight to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signUpCreatesAUserWhoCanThenLogIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.link_signup).performClick();
        SingupActivity s = (SingupActivity) Launcher.follow(shadowOf(login).getNextStartedActivity());
        // Every field but the username is filled, city included, so the only blocking error below
        // comes from the username.
        fillSignUp(s, "Quito");

        // A taken username is marked by the live check and stops the sign-up before the sponsor step.
        EditText username = s.findViewById(R.id.username);
        // An existing username triggers the live availability check, whose error appears
        // asynchronously.
        type(s, R.id.username, "patrocinador");
        assertTrue(waitFor(() -> username.getError() != null));
        // Keeping the latest dialog lets the test prove that submitting opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        s.findViewById(R.id.sign_up_button).performClick();
        settle();
        assertSame(before, ShadowDialog.getLatestDialog());
        // The taken-username message must be among the texts visible in the window.
        assertTrue(Launcher.visibleTexts(s.getWindow().getDecorView()).contains(s.getString(R.string.usuario_repetido)));
        // A free username removes the block; settle lets its check finish.
        type(s, R.id.username, "luisvera");
        settle();

        s.findViewById(R.id.sign_up_button).performClick();
        // Submitting first asks to confirm the sponsor in a MaterialDialog titled confirm_sponsor,
        // whose description must be the sponsor's name.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                .equals(s.getString(R.string.confirm_sponsor))));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ana Torres", ((TextView) confirm.findViewById(R.id.description)).getText().toString());
        // Accepting the sponsor opens the dialog tagged contract.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        View contract = dialog(s, "contract").getView();
        String url = shadowOf((WebView) contract.findViewById(R.id.webview)).getLastLoadedUrl();
        // The contract URL's last path segment is the typed address, so the page is built from the
        // form data.
        assertEquals("Calle 5 #12-34", Uri.parse(url).getLastPathSegment());
        // The served page is fetched to check that the chosen civil status is rendered into the
        // contract.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>Casado/a</p>"));
        }
        contract.findViewById(R.id.action_accept).performClick();
        // Accepting the contract completes sign-up and opens the log-in screen.
        Intent toLogin = next(s);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        JSONObject u = backend.find("users", "username", "luisvera");
        // The stored user has sponsor id 1 and side L from the left radio, and carries the picked
        // birth date and the civil status in upper case.
        assertEquals("1", u.getString("sponsor_id"));
        assertEquals("L", u.getString("lado"));
        assertEquals("1992-07-15", u.getString("date_of_birth"));
        assertEquals("CASADO/A", u.getString("estado_civil"));

        login = (LoginActivity) Launcher.follow(toLogin);
        // The log-in screen opens prefilled with the new username.
        assertEquals("luisvera", text(login, R.id.username));
        // The new account's first log-in goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), logIn(login, "luisvera", "clave123").getComponent().getClassName());
    }

    @Test
    public void joinByInviteRegistersUnderTheSponsorCancelDeletesAcceptGoesToLogin() throws Exception {
        // The invite sets side A and the sponsor; the helper fills the rest of the form through
        // its dialogs.
        JoinActivity join = filledJoin("ANA001/A", "martaruiz");
        join.findViewById(R.id.registrar_btn).performClick();
        // Unlike sign-up, the user record exists as soon as the contract dialog shows, so the
        // checks below run before any acceptance.
        DialogFragment contract = dialog(join, "contract");
        JSONObject u = backend.find("users", "username", "martaruiz");
        assertEquals("1", u.getString("sponsor_id"));
        // Side A is stored as L, the city id comes from the city pick, and the stored profession
        // text is not the label that was tapped in the list.
        assertEquals("L", u.getString("lado"));
        assertEquals("2", u.getString("city_id"));
        assertEquals("1990-01-20", u.getString("date_of_birth"));
        assertEquals("Ingeniero", u.getString("profession"));

        // Cancelling deletes the new user, re-enables the register button and shows the canceled
        // toast.
        contract.getView().findViewById(R.id.cancel_action).performClick();
        assertTrue(waitFor(() -> join.findViewById(R.id.registrar_btn).isEnabled()));
        assertNull(backend.find("users", "username", "martaruiz"));
        assertEquals(join.getString(R.string.canceled), ShadowToast.getTextOfLatestToast());

        // A second attempt registers again; accepting keeps the user and opens log-in with the
        // username extra.
        join.findViewById(R.id.registrar_btn).performClick();
        assertTrue(waitFor(() -> join.getSupportFragmentManager().findFragmentByTag("contract") != null));
        dialog(join, "contract").getView().findViewById(R.id.action_accept).performClick();
        Intent toLogin = next(join);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("martaruiz", toLogin.getStringExtra("username"));
        assertNotNull(backend.find("users", "username", "martaruiz"));
    }

    @Test
    public void resetPasswordWithTheIssuedCodeThenLogInWithTheNewOne() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.username, "patrocinador");
        // Forgot password with a typed username passes that user's email to the reset screen,
        // which then hides its own email field.
        login.findViewById(R.id.link_forgot_password).performClick();
        Intent toReset = next(login);
        assertEquals("patrocinador@correo.example", toReset.getStringExtra("email"));
        ResetPasswordActivity reset = (ResetPasswordActivity) Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
        assertEquals(View.GONE, reset.findViewById(R.id.email_wrapper).getVisibility());
        // The reset code is read from the backend record, as the user would receive it.
        type(reset, R.id.security_code, backend.find("users", "id", "1").getString("reset_code"));
        type(reset, R.id.password, "nueva123");
        type(reset, R.id.confirm_password, "nueva123");
        reset.findViewById(R.id.reset_password_button).performClick();
        Intent toLogin = next(reset);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // A successful reset returns to log-in with the enter_now toast.
        assertEquals(reset.getString(R.string.enter_now), ShadowToast.getTextOfLatestToast());

        // The new password works; since reseed left this device unconfirmed for the user, log-in
        // stops at NewDeviceActivity.
        assertEquals(NewDeviceActivity.class.getName(),
                logIn((LoginActivity) Launcher.follow(toLogin), "patrocinador", "nueva123").getComponent().getClassName());
    }

    @Test
    public void termsAndPrivacyShowTheirPagesBySlug() throws Exception {
        // Each link opens a dialog tagged with its slug, whose WebView is checked by assertPage.
        SingupActivity s = start(SingupActivity.class);
        s.findViewById(R.id.link_terms_of_use).performClick();
        assertPage(s, "terms_of_use", "Términos de uso");
        s.findViewById(R.id.link_privacy_policy).performClick();
        assertPage(s, "privacy_policy", "Política de privacidad");
    }

    // ---- helpers ----

    static Intent invite(String path) {
        // Builds the VIEW intent an invite link delivers, aimed explicitly at SplashActivity, with
        // path appended after join/.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.app.example/join/" + path), context(), SplashActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly; the field's text watchers still fire, so live checks such as the
     * username one run.
     */
    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Opens an invite link and fills JoinActivity's form as a user does, through its dialogs. */
    static JoinActivity filledJoin(String path, String username) throws Exception {
        JoinActivity join = (JoinActivity) Launcher.follow(invite(path));
        assertTrue(waitFor(() -> text(join, R.id.sponsor_name).equals("Ana Torres")));
        // Lets pending replies land, then advances the main looper two seconds so the delayed work
        // has run before typing starts.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the spoken sponsor note
        type(join, R.id.identification, "0934567890");
        type(join, R.id.first_name, "Marta");
        type(join, R.id.last_name, "Ruiz");
        type(join, R.id.email, "marta@correo.example");
        type(join, R.id.username, username);
        type(join, R.id.password, "clave123");
        type(join, R.id.address, "Calle 9");
        type(join, R.id.phone, "0971112223");
        // Choice dialogs are driven the way a user drives them: open with the button, then pick
        // from the latest dialog.
        join.findViewById(R.id.genero_btn).performClick();
        pickItem(join.getString(R.string.femenino));
        join.findViewById(R.id.profession_btn).performClick();
        // The profession dialog shows a ListView; its first row is built from the adapter and
        // clicked directly.
        ListView professions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_professions);
        View first = professions.getAdapter().getView(0, null, professions);
        assertEquals("Ingeniera", ((TextView) first.findViewById(R.id.name)).getText().toString());
        first.performClick();
        assertEquals("Ingeniera", text(join, R.id.profession_btn));
        join.findViewById(R.id.country_btn).performClick();
        // Country, province and city are picked in order, and each later list loads only after the
        // earlier pick.
        pickRow(dialog(join, "select_country"), "Ecuador");
        join.findViewById(R.id.province_btn).performClick();
        pickRow(dialog(join, "select_province"), "Guayas");
        join.findViewById(R.id.city_btn).performClick();
        pickRow(dialog(join, "select_city"), "Durán");
        join.findViewById(R.id.date_of_birth).performClick();
        ((DatePickerFragment) dialog(join, "datePicker")).onDateSet(null, 1990, 0, 20);
        return join;
    }

    /** Fills SingupActivity's form (all but the username) as a user does, through its dialogs; no city when null. */
    static void fillSignUp(SingupActivity s, String city) throws Exception {
        // The sponsor code is typed here rather than coming from an invite.
        type(s, R.id.patrocinador, "ANA001");
        type(s, R.id.first_name, "Luis");
        type(s, R.id.last_name, "Vera");
        type(s, R.id.email, "luis@correo.example");
        type(s, R.id.whatsapp, "0987654321");
        type(s, R.id.password, "clave123");
        type(s, R.id.identification, "0923456789");
        type(s, R.id.address, "Calle 5 #12-34");
        ((RadioButton) s.findViewById(R.id.accion_left)).setChecked(true);
        s.findViewById(R.id.genero_btn).performClick();
        pickItem(s.getString(R.string.masculino));
        s.findViewById(R.id.estado_civil_btn).performClick();
        pickItem(s.getString(R.string.casado));
        s.findViewById(R.id.date_of_birth).performClick();
        ((DatePickerFragment) dialog(s, "datePicker")).onDateSet(null, 1992, 6, 15);
        s.findViewById(R.id.province_btn).performClick();
        pickRow(dialog(s, "select_province"), "Pichincha");
        // A null city stops before the city dialog and leaves the form without a city.
        if (city == null) return;
        s.findViewById(R.id.city_btn).performClick();
        pickRow(dialog(s, "select_city"), city);
    }

    /** Fills the log-in form and taps the button; returns the screen it opens. */
    static Intent logIn(LoginActivity login, String username, String password) throws Exception {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        // Waits for whatever activity the tap starts, which depends on the server reply.
        return next(login);
    }

    /** The next activity a started, once the pending replies have arrived. */
    static Intent next(Activity a) throws Exception {
        // The one-element array lets the lambda pass the Intent out; getNextStartedActivity
        // consumes what it returns, so it is polled only until non-null.
        Intent[] i = new Intent[1];
        assertTrue(waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null));
        return i[0];
    }

    static DialogFragment dialog(FragmentActivity a, String tag) throws Exception {
        // The tag doubles as the assertion message, so a missing dialog names itself in the
        // failure.
        assertTrue(tag, waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks an item of the list dialog shown last. */
    static void pickItem(String label) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's item callback directly with the label's index; a label not in the
        // list gives index -1.
        d.onItemSelected(d, new View(context()), d.getItems().indexOf(label), label, false);
    }

    /** Taps the row named name in a country, province or city dialog, once its list has loaded. */
    static void pickRow(DialogFragment f, String name) throws Exception {
        View[] row = new View[1];
        // Polls because the list fills from a reply; settling after the click lets the next
        // dialog's data load.
        assertTrue(name, waitFor(() -> (row[0] = row(f, name)) != null));
        row[0].performClick();
        settle();
    }

    private static View row(DialogFragment f, String name) {
        // Null until the dialog's view exists, which keeps the poll going.
        if (f.getView() == null) return null;
        // All three location dialogs use the list_cities ListView; rows are inflated from its
        // adapter and matched on the exact text of their name view.
        ListView list = f.getView().findViewById(R.id.list_cities);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private static void assertPage(FragmentActivity a, String slug, String title) throws Exception {
        WebView web = dialog(a, slug).getView().findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must be web_url followed by the slug and the _es suffix.
        assertEquals(a.getString(R.string.web_url) + slug + "_es", url);
        // The page is fetched to confirm that its h1 carries the expected title.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + title + "</h1>"));
        }
    }
}

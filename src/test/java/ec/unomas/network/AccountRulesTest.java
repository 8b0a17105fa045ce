/*
 * Drives the account screens through their input checks with Robolectric, against the backend that
 * AppTest starts once per class. Before each test the backend's tables are reset from seed data
 * and the device id is set to the one AccountJobsTest uses, so every flow sees the same users and
 * device. Each test clicks a screen's button, then reads field errors, toasts, the started
 * activity or backend rows to check that nothing went further than the rule allows. Form-filling
 * helpers come from AccountJobsTest, and waitFor and settle let replies handled on the main looper
 * arrive.
 */
package ec.unomas.network;

import static ec.unomas.network.AccountJobsTest.dialog;
import static ec.unomas.network.AccountJobsTest.fillSignUp;
import static ec.unomas.network.AccountJobsTest.filledJoin;
import static ec.unomas.network.AccountJobsTest.invite;
import static ec.unomas.network.AccountJobsTest.next;
import static ec.unomas.network.AccountJobsTest.pickItem;
import static ec.unomas.network.AccountJobsTest.pickRow;
import static ec.unomas.network.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import backend.Backend;

/** The checks the account jobs rest on: required fields, formats, wrong password, token, code length, side lock. */
public class AccountRulesTest extends AppTest {

    @Before
    public void seedDataAndDevice() throws Exception {
        // Resetting the tables here keeps tokens, passwords or users changed by earlier tests out
        // of this one.
        reseed();
        // Fixes ANDROID_ID to AccountJobsTest.DEVICE so the screens run as that same device.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, AccountJobsTest.DEVICE);
    }

    @Test
    public void logInNeedsBothFieldsAndTheRightPassword() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // One click with both fields empty must flag both as required, not just the first.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.username));
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));

        type(login, R.id.username, "patrocinador");
        type(login, R.id.password, "otra");
        login.findViewById(R.id.login_button).performClick();
        // The toast appears only once the reply is handled on the main looper, so waitFor pumps it
        // for up to 10 seconds.
        assertTrue(waitFor(() -> "usuario o contraseña incorrectos".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // A failed log-in starts no activity, and user 1's token must be unchanged, so the wrong
        // password did not issue one.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", backend.find("users", "id", "1").getString("auth_token"));
    }

    @Test
    public void signUpRejectsAnInvalidEmailAndUsernamesWithSpacesOrOtherSigns() throws Exception {
        SingupActivity s = start(SingupActivity.class);
        // Both fields are wrong at once, and one click must flag each with its own error.
        type(s, R.id.email, "luis@correo");
        type(s, R.id.username, "luis vera");
        s.findViewById(R.id.sign_up_button).performClick();
        assertEquals(s.getString(R.string.error_invalid_email), error(s, R.id.email));
        assertEquals(s.getString(R.string.error_no_white_space), error(s, R.id.username));
        // A hyphen passes the no-space check but fails the letters, digits and underscore rule,
        // which has its own message.
        type(s, R.id.username, "luis-vera");
        settle();
        s.findViewById(R.id.sign_up_button).performClick();
        assertEquals(s.getString(R.string.only_letters_numbers_and_underscore_allow), error(s, R.id.username));
    }

    @Test
    public void signUpCallsOnlyATakenUsernameRepeatedAndNeedsACity() throws Exception {
        SingupActivity s = start(SingupActivity.class);
        // With the rest of the form valid, a spaced username must show only the whitespace error
        // and never the taken-username text.
        fillSignUp(s, "Quito");
        type(s, R.id.username, "luis vera");
        settle();
        s.findViewById(R.id.sign_up_button).performClick();
        settle();
        assertEquals(s.getString(R.string.error_no_white_space), error(s, R.id.username));
        assertFalse(Launcher.visibleTexts(s.getWindow().getDecorView()).contains(s.getString(R.string.usuario_repetido)));

        // After choosing Guayas as province with no city picked, the click must not call
        // network/sponsor.
        s.findViewById(R.id.province_btn).performClick();
        pickRow(dialog(s, "select_province"), "Guayas");
        type(s, R.id.username, "luisvera");
        settle();
        // Counted before the click; getOrDefault gives 0 if that path was never called, and the
        // count must be the same afterwards.
        int asked = backend.calls.getOrDefault("network/sponsor", 0);
        s.findViewById(R.id.sign_up_button).performClick();
        settle();
        assertEquals(asked, (int) backend.calls.getOrDefault("network/sponsor", 0));
    }

    @Test
    public void cityDialogFiltersAtOnceAndMayCloseBeforeAFailedLoad() throws Exception {
        SingupActivity s = start(SingupActivity.class);
        s.findViewById(R.id.province_btn).performClick();
        pickRow(dialog(s, "select_province"), "Guayas");
        s.findViewById(R.id.city_btn).performClick();
        DialogFragment cities = dialog(s, "select_city");
        ListView list = cities.getView().findViewById(R.id.list_cities);
        // The cities load asynchronously; wait until the adapter holds Guayas's two rows.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Measuring and laying out at 1080 by 1920 makes the list create child views, so
        // getChildCount shows what the filter left.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ((EditText) cities.getView().findViewById(R.id.search)).setText("dur");
        list.layout(0, 0, 1080, 1800); // a layout pass right after the keystroke
        // No looper idle runs between the keystroke and this check, so the filter must have
        // narrowed the list to one row synchronously.
        assertEquals(1, list.getChildCount());
        cities.dismiss();
        settle();

        // The next load fails on the server only once its dialog has gone; on a device a crash on
        // any thread ends the app.
        backend.db.put("cities", new JSONArray() {
            // Any read of the cities table's length throws, so the next city load fails inside the
            // server.
            @Override
            public int length() {
                throw new IllegalStateException("base de datos caída");
            }
        });
        // A one-element array lets the handler lambda record an exception thrown on any thread.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler own = Thread.getDefaultUncaughtExceptionHandler();
        // Capturing uncaught exceptions turns a crash on a background thread into a test failure
        // instead of ending the run; finally restores the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The click and the dialog's removal run under backend's monitor, which reseed also
            // takes, so server work that locks the same object waits until the dialog has gone.
            synchronized (backend) {
                s.findViewById(R.id.city_btn).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                FragmentManager fm = s.getSupportFragmentManager();
                fm.beginTransaction().remove(fm.findFragmentByTag("select_city")).commitNow();
            }
            // The sleep gives the failed load time to return, and settle then runs its reply on
            // the main looper after the dialog's removal.
            Thread.sleep(1000);
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(own);
        }
        // Passes only if no thread ended with an uncaught exception.
        assertNull(crash[0]);
    }

    @Test
    public void newDeviceNeedsASixCharacterCodeAndTheServerATokenForIt() throws Exception {
        NewDeviceActivity device = start(NewDeviceActivity.class);
        // Five characters gets the invalid-code error; six passes the local check and reaches the
        // server, whose reply shows the token-required toast.
        type(device, R.id.code, "12345");
        device.findViewById(R.id.new_device_button).performClick();
        assertEquals(device.getString(R.string.error_invalid_code), error(device, R.id.code));

        type(device, R.id.code, "123456");
        device.findViewById(R.id.new_device_button).performClick();
        assertTrue(waitFor(() -> "token requerido".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertNull(shadowOf(device).getNextStartedActivity());
    }

    @Test
    public void resetNeedsEveryFieldAndMatchingPasswords() throws Exception {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        reset.findViewById(R.id.reset_password_button).performClick();
        // All four fields must show the required error from a single click.
        for (int id : new int[]{R.id.email, R.id.security_code, R.id.password, R.id.confirm_password}) {
            assertEquals(reset.getString(R.string.error_field_required), error(reset, id));
        }
        type(reset, R.id.email, "patrocinador@correo.example");
        type(reset, R.id.security_code, "123456");
        type(reset, R.id.password, "nueva123");
        // The passwords differ in their last character, so the mismatch error on the confirm field
        // is expected.
        type(reset, R.id.confirm_password, "nueva124");
        reset.findViewById(R.id.reset_password_button).performClick();
        assertEquals(reset.getString(R.string.error_password_not_match), error(reset, R.id.confirm_password));
        // settle lets any pending work run; no activity may start and user 1's stored password
        // must keep its seed value.
        settle();
        assertNull(shadowOf(reset).getNextStartedActivity());
        assertEquals("secreto1", backend.find("users", "id", "1").getString("password"));
    }

    @Test
    public void resetShowsTheServersErrorWhenItsReplyHasNoStatus() throws Exception {
        // route swaps in a reset handler whose reply has an error but no status key and returns
        // the earlier handler, which finally puts back with backend.on so later tests get the
        // normal route.
        Backend.Handler own = route("reset", c -> new JSONObject().put("error", "código vencido"));
        try {
            ResetPasswordActivity reset = start(ResetPasswordActivity.class);
            type(reset, R.id.email, "patrocinador@correo.example");
            type(reset, R.id.security_code, "123456");
            type(reset, R.id.password, "nueva123");
            type(reset, R.id.confirm_password, "nueva123");
            reset.findViewById(R.id.reset_password_button).performClick();
            // The error text from the reply must appear among the screen's visible texts.
            assertTrue(waitFor(() -> Launcher.visibleTexts(reset.getWindow().getDecorView()).contains("código vencido")));
        } finally {
            backend.on("reset", own);
        }
    }

    @Test
    public void joinKeepsTheInviteSideLockAcrossALanguageChange() throws Exception {
        // Launcher.follow starts JoinActivity from the invite intent; then the language is
        // switched to English.
        JoinActivity join = (JoinActivity) Launcher.follow(invite("ANA001/B"));
        join.findViewById(R.id.lang_btn).performClick();
        pickItem(join.getString(R.string.str_en));
        // next(join) is the intent join started for the language change; the rebuilt JoinActivity
        // must still have the right side checked and the left one disabled.
        JoinActivity again = (JoinActivity) Launcher.follow(next(join));
        assertTrue(((RadioButton) again.findViewById(R.id.accion_right)).isChecked());
        assertFalse(again.findViewById(R.id.accion_left).isEnabled());
    }

    @Test
    public void joinContractStaysOnBackSinceTheAccountAlreadyExists() throws Exception {
        JoinActivity join = filledJoin("ANA001/A", "martaruiz");
        // filledJoin fills the form; registering opens the contract dialog.
        join.findViewById(R.id.registrar_btn).performClick();
        DialogFragment contract = dialog(join, "contract");
        // Back on the dialog must leave it showing, while the user martaruiz is already in the
        // backend.
        contract.getDialog().onBackPressed();
        settle();
        assertTrue(contract.getDialog().isShowing());
        assertNotNull(backend.find("users", "username", "martaruiz"));
    }

    /**
     * Returns a field's error text, or null when it has none, so assertEquals can compare it with
     * a string resource.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }
}

/*
 * Checks the refusals behind the profile jobs: blank or mismatched input must put an error on the
 * field and leave the backend rows unchanged, and late replies must not break the screen. Screens
 * are reached through ProfileJobsTest's signedInMain and open, and backend tables are compared by
 * length or value before and after each action. Seed rows changed for a case are restored in
 * finally.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ec.unomas.network.fragments.ProfileFragment;
import ec.unomas.network.support.CreateTicketActivity;

/** The checks the profile jobs rest on: empty fields, password mismatch, ticket without department, badges. */
public class ProfileRulesTest extends AppTest {

    @Test
    public void feedbackWithBlankTextIsRefused() throws Exception {
        MainActivity main = ProfileJobsTest.signedInMain();
        View view = ProfileJobsTest.open(main, R.id.nav_feedback).getView();
        // The table length before the click is the baseline; a refused send must add no row, and
        // text of spaces only counts as empty.
        int stored = backend.table("feedback").length();
        EditText text = view.findViewById(R.id.feedback);
        text.setText("   ");
        view.findViewById(R.id.send_feedback_button).performClick();
        settle();
        assertEquals(main.getString(R.string.error_field_required), text.getError().toString());
        assertEquals(stored, backend.table("feedback").length());
    }

    @Test
    public void changePasswordRefusesEmptyFieldsAndAMismatchedConfirmation() throws Exception {
        MainActivity main = ProfileJobsTest.signedInMain();
        View view = ProfileJobsTest.open(main, R.id.nav_change_password).getView();
        Button change = view.findViewById(R.id.change_password_button);
        // Clicking with all three fields empty marks each with the required error.
        change.performClick();
        String required = main.getString(R.string.error_field_required);
        for (int id : new int[]{R.id.current_password, R.id.new_password, R.id.confirm_password}) {
            assertEquals(required, ((EditText) view.findViewById(id)).getError().toString());
        }

        // The confirmation differs by one character, so only confirm_password carries the mismatch
        // error, new_password has none, and the stored password keeps its seed value.
        ProfileJobsTest.fill(view, R.id.current_password, "secreto1", R.id.new_password, "nueva456",
                R.id.confirm_password, "nueva457");
        change.performClick();
        settle();
        assertEquals(main.getString(R.string.error_password_not_match),
                ((EditText) view.findViewById(R.id.confirm_password)).getError().toString());
        assertNull(((EditText) view.findViewById(R.id.new_password)).getError());
        assertEquals("secreto1", backend.find("users", "id", "1").getString("password"));
    }

    @Test
    public void reloadingTheTicketListStartsNoNewRequestThreads() throws Exception {
        MainActivity main = ProfileJobsTest.signedInMain();
        RecyclerView tickets = ProfileJobsTest.open(main, R.id.nav_support).getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> tickets.getAdapter() != null && tickets.getAdapter().getItemCount() > 0));
        // A started Volley request queue runs NetworkDispatcher threads, so the count must be the
        // same before and after three reloads of the list.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        for (int i = 0; i < 3; i++) {
            ((NETWORK) main.getApplication()).ticketsFragment.reload();
            settle();
        }
        assertTrue(tickets.getAdapter().getItemCount() > 0);
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    /** The ticket list's reply, come after the user left the screen, is dropped instead of crashing. */
    @Test
    public void ticketListReplyAfterLeavingTheScreenIsDropped() throws Exception {
        MainActivity main = ProfileJobsTest.signedInMain();
        Fragment support = ProfileJobsTest.open(main, R.id.nav_support);
        RecyclerView tickets = support.getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> tickets.getAdapter() != null && tickets.getAdapter().getItemCount() > 0));
        backend.find("users", "id", "1").put("auth_token", "caducado"); // the session expired meanwhile
        ((NETWORK) main.getApplication()).ticketsFragment.reload();
        // The reload's reply, which the changed token makes fail, arrives after the support
        // fragment is removed; the container must end empty without a crash.
        leaveBeforeTheReply(support);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void ticketWithoutDepartmentOrTextIsRefusedAndWithoutPhotoIsStoredOnce() throws Exception {
        ProfileJobsTest.signedInMain();
        // start opens the ticket screen on its own; the empty form is refused with errors on
        // subject and message while the department prompt still shows.
        CreateTicketActivity create = start(CreateTicketActivity.class);
        int before = backend.table("supports").length();
        Button save = create.findViewById(R.id.save_btn);
        save.performClick();
        settle();
        String required = create.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) create.findViewById(R.id.subject)).getError().toString());
        assertEquals(required, ((EditText) create.findViewById(R.id.message_txt)).getError().toString());
        assertTrue(Launcher.visibleTexts(create.getWindow().getDecorView())
                .contains(create.getString(R.string.select_department)));

        ProfileJobsTest.fill(create.getWindow().getDecorView(), R.id.subject, "clave", R.id.message_txt, "Olvidé mi clave.");
        // With text but no department, save sends nothing, so the table length stays at before.
        save.performClick();
        settle();
        assertEquals(before, backend.table("supports").length());

        create.findViewById(R.id.department_btn).performClick();
        ProfileJobsTest.pickRow(create, "select_department", R.id.list_departments, "Soporte técnico");
        // The new row sits at index before, with an empty attachment because no photo was picked
        // and department id "1" for Soporte técnico.
        save.performClick();
        assertFalse("off while sending, so a second tap cannot send again", save.isEnabled());
        assertTrue(waitFor(create::isFinishing));
        assertEquals(before + 1, backend.table("supports").length());
        JSONObject made = backend.table("supports").getJSONObject(before);
        assertEquals("", made.getString("attachment"));
        assertEquals("1", made.getString("support_department_id"));
    }

    @Test
    public void verifiedUserGetsTheBadgeAndARejectedOneSeesTheReason() throws Exception {
        JSONObject user = backend.find("users", "id", "1");
        // Set before sign-in so the first profile reply shows the verified badge and hides the
        // verify button.
        user.put("verified", "VERIFICADO");
        try {
            MainActivity main = ProfileJobsTest.signedInMain();
            ProfileFragment profile = (ProfileFragment) ProfileJobsTest.open(main, R.id.nav_profile);
            View view = profile.getView();
            assertTrue(waitFor(() -> view.findViewById(R.id.verification_crt).getVisibility() == View.VISIBLE));
            Button verify = view.findViewById(R.id.verificar_btn);
            assertEquals(View.GONE, verify.getVisibility());

            // Changing the live row and calling loadList rereads it: a rejected user sees
            // verificacion_fallida on the button, and tapping it shows the motivo text in a
            // dialog.
            user.put("verified", "RECHAZADO").put("motivo", "La foto del documento no se lee.");
            profile.loadList();
            String failed = main.getString(R.string.verificacion_fallida);
            assertTrue(waitFor(() -> verify.getText().toString().equals(failed)));
            verify.performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("La foto del documento no se lee.", dialog.getContentView().getText().toString());
        } finally {
            // Restores NUEVO and an empty motivo for later tests, even when an assertion fails.
            user.put("verified", "NUEVO").put("motivo", "");
        }
    }
}

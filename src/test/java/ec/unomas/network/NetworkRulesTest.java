/*
 * Drives the app's screens under Robolectric against a backend whose records each test edits
 * first, then checks labels, toasts, dialogs, restarts and the stored records that result. Every
 * test signs in as the same sponsor account, launches the app and reaches a screen through the
 * drawer or by starting an activity directly. Because replies arrive asynchronously, assertions
 * that depend on a reply poll with waitFor, while purely local checks such as input validation
 * assert at once. Tests that swap a route put the original handler back so later tests see the
 * usual replies.
 */
package ec.unomas.network;

import static ec.unomas.network.NetworkJobsTest.chooseItem;
import static ec.unomas.network.NetworkJobsTest.child;
import static ec.unomas.network.NetworkJobsTest.count;
import static ec.unomas.network.NetworkJobsTest.dialog;
import static ec.unomas.network.NetworkJobsTest.drawer;
import static ec.unomas.network.NetworkJobsTest.node;
import static ec.unomas.network.NetworkJobsTest.optionsMenu;
import static ec.unomas.network.NetworkJobsTest.row;
import static ec.unomas.network.NetworkJobsTest.str;
import static ec.unomas.network.NetworkJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import backend.Backend;
import ec.unomas.network.activar.SuscribirPatrocinadosFragment;
import ec.unomas.network.fragments.CodigosFragment;
import ec.unomas.network.fragments.FrontalesFragment;
import ec.unomas.network.fragments.NetworkTreeActivity;
import ec.unomas.network.frontales.LadoAFragment;
import ec.unomas.network.frontales.LadoBFragment;
import ec.unomas.network.puntos.PuntosActivity;
import ec.unomas.network.puntos.PuntosFragment;
import ec.unomas.network.utils.SessionManager;

/** The rules and branches the backoffice and network jobs rest on. */
public class NetworkRulesTest extends AppTest {

    /**
     * Runs before every test, since the tests below overwrite user fields and route handlers and
     * must not see another test's edits.
     */
    @Before
    public void resetServer() throws Exception {
        reseed();
    }

    @Test
    public void estadoLabelsFollowTheActiveFlag() throws Exception {
        // The flag is set to the string "0", so the inactive label must come from this record, not
        // from a default.
        backend.find("users", "id", "1").put("is_active", "0");
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        View v = drawer(main, R.id.nav_backoffice).getView();
        // Waiting for the code field to fill shows the backoffice reply has been bound before the
        // status label is read.
        assertTrue(waitFor(() -> text(v, R.id.codigo).equals("ANA001")));
        assertEquals(str(R.string.inactive), text(v, R.id.estado));
        // Checks the label's background by the resource id the drawable was created from, which
        // Robolectric's shadow records.
        assertEquals(R.drawable.label_dark, shadowOf(v.findViewById(R.id.estado).getBackground()).getCreatedFromResId());

        FrontalesFragment host = (FrontalesFragment) drawer(main, R.id.nav_frontales);
        LadoAFragment a = child(host, LadoAFragment.class);
        assertTrue(waitFor(() -> count(a) == 2));
        // Active rows show the active string upper-cased, while inactive rows show the inactive
        // string unchanged, so the two labels use different text sources.
        assertEquals(str(R.string.activo).toUpperCase(), text(row(a, "LUIS PÉREZ"), R.id.estado));
        assertEquals(str(R.string.inactive), text(row(a, "JORGE VERA"), R.id.estado));
    }

    @Test
    public void removedUserGetsTheNewGroupAndARestart() throws Exception {
        // Marks the signed-in user removed and moves them to group 1, which the session should
        // then report by that group's name.
        backend.find("users", "id", "1").put("removed", "1").put("group_id", "1");
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        drawer(main, R.id.nav_backoffice);
        assertTrue(waitFor(() -> str(R.string.you_are_not_a_winner).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Administrador", new SessionManager(context()).getUserDetails().get("group_name"));
        // The restart is a new MainActivity plus the current one finishing; both must hold, or the
        // old screen would stay under the new one.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void transferNeedsThePasswordAndTheServerChecksIt() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        CodigosFragment list = (CodigosFragment) drawer(main, R.id.nav_codigos);
        assertTrue(waitFor(() -> count(list) == 3));
        row(list, "A1B2C3D4").findViewById(R.id.transfer).performClick();
        // The first dialog is the one with a text input, which asks for the receiver's phone or
        // username.
        MaterialDialog ask = dialog(d -> d.getInputEditText() != null);
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // An empty receiver is refused locally with a toast and no request, which is why this
        // assertion needs no waiting.
        assertEquals(str(R.string.input_phone_or_username), ShadowToast.getTextOfLatestToast());
        ask.getInputEditText().setText("0991110062");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // The confirmation dialog has a password field and shows the name the server found for the
        // entered receiver.
        MaterialDialog confirm = dialog(d -> d.findViewById(R.id.password) != null);
        assertEquals("María Gómez", text(confirm.getCustomView(), R.id.name));

        ((EditText) confirm.findViewById(R.id.password)).setText("   ");
        // A password of only spaces counts as empty, so it is refused locally before any call to
        // the server.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(str(R.string.input_password), ShadowToast.getTextOfLatestToast());
        ((EditText) confirm.findViewById(R.id.password)).setText("otra");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // A wrong password is rejected by the server, whose message is shown verbatim in the
        // toast.
        assertTrue(waitFor(() -> "contraseña incorrecta".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(confirm.isShowing());
        // The code still belongs to user 1, proving the rejected transfer changed nothing on the
        // server.
        assertEquals("1", backend.find("network_codigos", "code", "A1B2C3D4").getString("user_id"));
    }

    @Test
    public void insufficientBalanceIsRefusedAndNothingChanges() throws Exception {
        // A balance of 20.0 is set so that paying for the first plan from the wallet is expected
        // to be refused.
        backend.find("users", "id", "1").put("saldo", 20.0);
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        SuscribirPatrocinadosFragment list = child(drawer(main, R.id.nav_activar_frontales), SuscribirPatrocinadosFragment.class);
        assertTrue(waitFor(() -> count(list) == 1));
        row(list, "JORGE VERA").findViewById(R.id.item).performClick();
        android.widget.ListView planes = (android.widget.ListView) dialog(d -> d.findViewById(R.id.list_planes) != null)
                .findViewById(R.id.list_planes);
        // Builds the first plan's row from the adapter and clicks it, so plan index 0 is the one
        // being bought.
        planes.getAdapter().getView(0, null, planes).performClick();
        chooseItem(str(R.string.saldo_del_monedero_fiat));
        MaterialDialog pay = dialog(d -> d.getInputEditText() != null);
        pay.getInputEditText().setText("secreto1");
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        // The refusal comes from the server, and the payment dialog stays open so the user can
        // retry.
        assertTrue(waitFor(() -> "saldo insuficiente".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(pay.isShowing());
        assertEquals(1, count(list));
        // Member 63 stays inactive and the sponsor's balance stays at 20.0, compared within 0.001
        // because it is a double.
        assertEquals("0", backend.find("users", "id", "63").getString("is_active"));
        assertEquals(20.0, backend.find("users", "id", "1").getDouble("saldo"), 0.001);
    }

    @Test
    public void changeSideIsOfferedOnlyForUnregisteredFrontalesWithoutDirects() throws Exception {
        // Makes user 61 unregistered, yet that user's row still hides the button below, so being
        // unregistered alone does not make it appear.
        backend.find("users", "id", "61").put("is_registered", "0");
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        FrontalesFragment host = (FrontalesFragment) drawer(main, R.id.nav_frontales);
        LadoAFragment a = child(host, LadoAFragment.class);
        LadoBFragment b = child(host, LadoBFragment.class);
        assertTrue(waitFor(() -> count(a) == 2 && count(b) == 2));
        // Among the four rows loaded, only this side-A row offers the change; the other side-A row
        // and a side-B row hide it.
        assertEquals(View.VISIBLE, row(a, "JORGE VERA").findViewById(R.id.changeSide).getVisibility());
        assertEquals(View.GONE, row(a, "LUIS PÉREZ").findViewById(R.id.changeSide).getVisibility());
        assertEquals(View.GONE, row(b, "MARÍA GÓMEZ").findViewById(R.id.changeSide).getVisibility());
    }

    /** The side change's reply, come after the user left the screen, is dropped instead of crashing. */
    @Test
    public void changeSideReplyAfterLeavingTheScreenIsDropped() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        LadoAFragment a = child(drawer(main, R.id.nav_frontales), LadoAFragment.class);
        assertTrue(waitFor(() -> count(a) == 2));
        row(a, "JORGE VERA").findViewById(R.id.changeSide).performClick();
        dialog(d -> str(R.string.change_side).equals(d.getTitleView().getText().toString()))
                .getActionButton(DialogAction.POSITIVE).performClick();
        // The fragment leaves after the request is sent but before its reply is handled; the test
        // passes only if nothing throws.
        leaveBeforeTheReply(a.getParentFragment());
        // The server still applied the change, so only the screen's handling of the reply is
        // dropped.
        assertEquals("R", backend.find("users", "id", "63").getString("lado"));
    }

    /** A list reply that is not JSON (say, a proxy's error page) ends the refresh indicator. */
    @Test
    public void aRefreshReplyThatIsNotJsonStopsTheIndicator() throws Exception {
        // The handler that route hands back is kept and restored in the finally block, even if an
        // assertion fails.
        Backend.Handler real = route("network/frontales/a", c -> "<html>502 Bad Gateway</html>");
        try {
            signIn("patrocinador");
            MainActivity main = (MainActivity) Launcher.launchApp();
            LadoAFragment a = child(drawer(main, R.id.nav_frontales), LadoAFragment.class);
            assertTrue(waitFor(() -> str(R.string.error_conexion).equals(ShadowToast.getTextOfLatestToast())));
            // The error toast alone is not enough; the swipe indicator must also have stopped or
            // it would spin forever.
            assertFalse(a.getRecyclerRefreshLayout().isRefreshing());
        } finally {
            backend.on("network/frontales/a", real);
        }
    }

    @Test
    public void searchFiltersFrontalesByNameAndPointsByTheSuggestedPerson() throws Exception {
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        FrontalesFragment host = (FrontalesFragment) drawer(main, R.id.nav_frontales);
        LadoAFragment a = child(host, LadoAFragment.class);
        LadoBFragment b = child(host, LadoBFragment.class);
        assertTrue(waitFor(() -> count(a) == 2 && count(b) == 2));
        Menu menu = optionsMenu(main);
        menu.performIdentifierAction(R.id.action_search, 0);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("GÓM", true);
        assertEquals(0, count(a));
        assertEquals(1, count(b));
        // A broader search brings back whom the narrower one hid.
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("R", true);
        assertEquals(2, count(a));
        assertEquals(2, count(b));
        // Collapsing the search view clears the filter, and both sides return to two rows.
        menu.findItem(R.id.action_search).collapseActionView();
        assertTrue(waitFor(() -> count(a) == 2 && count(b) == 2));

        PuntosActivity screen = start(PuntosActivity.class, new Intent(context(), PuntosActivity.class).putExtra("lado", "L"));
        PuntosFragment points = (PuntosFragment) screen.getSupportFragmentManager().findFragmentById(R.id.puntos_fragment);
        assertTrue(waitFor(() -> count(points) == 2));
        Menu pm = optionsMenu(screen);
        pm.performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) pm.findItem(R.id.action_search).getActionView();
        // The query is typed without submitting, so only the suggestion list is filled and the
        // points list is not yet filtered.
        search.setQuery("luis", false);
        assertTrue(waitFor(() -> search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 1));
        // SearchView offers no public way to fire a suggestion click, so the test reads its
        // private listener field and calls it to run the screen's own handler.
        java.lang.reflect.Field f = SearchView.class.getDeclaredField("mOnSuggestionListener");
        f.setAccessible(true);
        ((SearchView.OnSuggestionListener) f.get(search)).onSuggestionClick(0);
        // Choosing the suggestion stores the member's id, not the typed text, as the points
        // search.
        assertEquals("61", points._search);
        assertTrue(waitFor(() -> count(points) == 1));
        assertNotNull(row(points, "Luis Pérez"));
    }

    @Test
    public void treeOfAMemberWithoutDownlineShowsThatMember() throws Exception {
        signIn("patrocinador");
        NetworkTreeActivity tree = start(NetworkTreeActivity.class,
                new Intent(context(), NetworkTreeActivity.class).putExtra("user_id", "65"));
        // A member with no downline still produces a tree holding one node, found here by that
        // member's code.
        assertTrue(waitFor(() -> node(tree, "PED065") != null));
    }
}

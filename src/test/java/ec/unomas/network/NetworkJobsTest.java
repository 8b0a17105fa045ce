/*
 * Exercises the backoffice and network sections reached from the drawer: the status summary, join
 * links, points per side, the presentation download, sponsor and bonus dialogs, spouse records,
 * deleted points, reports, codes, the network tree, frontales, activations, renewals and
 * commissions. Each test signs in and opens a section through drawer(navId), which keeps the
 * launched MainActivity in main so the intents it starts can be read later. It then waits for the
 * asynchronous load with waitFor before reading views and backend rows. The row, child, count and
 * dialog helpers let assertions query RecyclerFragment lists, child fragments and MaterialDialogs,
 * and failedLoadsEnd reroutes one backend path to test failed loads.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import backend.Backend;

import ec.unomas.network.activar.RenovarPatrocinadosFragment;
import ec.unomas.network.activar.SuscribirPatrocinadosFragment;
import ec.unomas.network.backoffice.ConyugeActivity;
import ec.unomas.network.backoffice.DeletedPointsActivity;
import ec.unomas.network.backoffice.DeletedPointsFragment;
import ec.unomas.network.backoffice.EditConyugeActivity;
import ec.unomas.network.backoffice.ReportesActivity;
import ec.unomas.network.fragments.CodigosFragment;
import ec.unomas.network.fragments.FrontalesFragment;
import ec.unomas.network.fragments.NetworkListFragment;
import ec.unomas.network.fragments.NetworkTreeActivity;
import ec.unomas.network.frontales.LadoAFragment;
import ec.unomas.network.frontales.LadoBFragment;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.PuntosGrid;
import ec.unomas.network.pagos.ComisionesFragment;
import ec.unomas.network.puntos.PuntosActivity;
import ec.unomas.network.puntos.PuntosFragment;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;

/** The backoffice and network jobs, each from the drawer or the screen that starts it, against the stand-in. */
public class NetworkJobsTest extends AppTest {
    /**
     * Set by drawer(navId); tests read the intents it started from its shadow, so it has to be
     * assigned before those reads.
     */
    protected MainActivity main;

    /** Each test starts from the seed data (the backend runs once per class). */
    @Before
    public void resetServer() throws Exception {
        reseed();
    }

    @Test
    public void backofficeShowsStatusOnOpen() throws Exception {
        signIn("patrocinador");
        View v = drawer(R.id.nav_backoffice).getView();
        // The status arrives asynchronously; once the user code shows, the reply has been applied,
        // so the other fields can be read right away.
        assertTrue(waitFor(() -> text(v, R.id.codigo).equals("ANA001")));
        assertEquals(str(R.string.active), text(v, R.id.estado));
        assertEquals("Plata", text(v, R.id.rango));
        assertEquals("Combo Oro", text(v, R.id.combo));
        assertEquals("1", text(v, R.id.nuevos));
        assertEquals("3 personas", text(v, R.id.personas_izq));
        assertEquals("150.00 PTS", text(v, R.id.puntos_izq));
        assertEquals("100.00 PTS", text(v, R.id.puntos_der));
        // Each side has its own join link, /B for the right side here and /A for the left in the
        // next test.
        assertEquals("https://network.example/join/ANA001/B", text(v, R.id.link_right_txt));
        assertEquals(str(R.string.fecha_registro) + ": 2025-01-10 10:00:00", text(v, R.id.fecha_registro));
        // An active user has no deactivation date, so that line stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.fecha_desactivacion).getVisibility());
        assertEquals(str(R.string.next_rango) + ": Oro", text(v, R.id.next_rango));
        assertEquals("25%", text(v, R.id.porcentaje));
        assertEquals(View.VISIBLE, v.findViewById(R.id.pts_bonos).getVisibility());
        ListView bonos = v.findViewById(R.id.list_bonos);
        assertEquals(2, bonos.getAdapter().getCount());
        Info first = (Info) bonos.getAdapter().getItem(0);
        // Bonus lines are Info items whose name and value read as "name: value".
        assertEquals("Bono de inicio rápido: 15.00 USD", first.getName() + ": " + first.getValue());
    }

    @Test
    public void joinLinksAreSharedAndCopied() throws Exception {
        signIn("patrocinador");
        View v = drawer(R.id.nav_backoffice).getView();
        assertTrue(waitFor(() -> text(v, R.id.codigo).equals("ANA001")));
        v.findViewById(R.id.link_left_txt).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Tapping the left link starts a chooser; the real send intent is the chooser's
        // EXTRA_INTENT, which carries the link as its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://network.example/join/ANA001/A", send.getStringExtra(Intent.EXTRA_TEXT));
        // A long press copies the link instead of sharing it, and confirms with the copied toast.
        v.findViewById(R.id.link_right_txt).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://network.example/join/ANA001/B", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointsOfOneSideWithSearchAndSuggestions() throws Exception {
        signIn("patrocinador");
        View v = drawer(R.id.nav_backoffice).getView();
        assertTrue(waitFor(() -> text(v, R.id.codigo).equals("ANA001")));
        // Tapping the left-side points total opens PuntosActivity for that side.
        v.findViewById(R.id.puntos_izq).performClick();
        PuntosActivity screen = (PuntosActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(() -> text(screen, R.id.points).equals("150.00 PTS")));
        assertEquals(str(R.string.lado_a), text(screen, R.id.lado));
        PuntosFragment list = (PuntosFragment) screen.getSupportFragmentManager().findFragmentById(R.id.puntos_fragment);
        // count returns -1 until the list's view exists, so waiting for 2 also waits for the view.
        assertTrue(waitFor(() -> count(list) == 2));
        assertTrue(texts(row(list, "Luis Pérez")).contains("100.00 PTS"));

        Menu menu = optionsMenu(screen);
        // performIdentifierAction expands the search item so its action view is attached before a
        // query is set.
        menu.performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Typing without submitting asks for suggestions, and one match is expected for this
        // partial name.
        search.setQuery("ped", false);
        assertTrue(waitFor(() -> search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 1));
        // Submitting the query filters the list down to the single matching member.
        search.setQuery("Pedro", true);
        assertTrue(waitFor(() -> count(list) == 1));
        assertTrue(texts(row(list, "Pedro Castro")).contains("50.00 PTS"));
    }

    @Test
    public void pointsListEndsALoadItCannotReadAndDropsAFailureAfterLeaving() throws Exception {
        signIn("patrocinador");
        // The list is opened by starting PuntosActivity for side L directly, and the failure route
        // answers every request with the handler's null result.
        failedLoadsEnd("network/puntos/lista", c -> null, () -> (PuntosFragment) start(PuntosActivity.class,
                new Intent(context(), PuntosActivity.class).putExtra("lado", "L")).getSupportFragmentManager()
                .findFragmentById(R.id.puntos_fragment));
    }

    @Test
    public void presentationPdfIsDownloaded() throws Exception {
        signIn("patrocinador");
        View v = drawer(R.id.nav_backoffice).getView();
        v.findViewById(R.id.download_presentacion).performClick();
        // The toast appears as soon as the download is queued, and exactly one request is
        // expected.
        assertEquals(str(R.string.downloading), ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        String url = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
        assertEquals(str(R.string.s3) + "/files/PresentacionMasNetwork.pdf", url);
        // The file is fetched for real and has to start with the PDF header; ISO-8859-1 maps each
        // byte to one char, so the prefix check compares bytes exactly.
        assertTrue(new String(download(url), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    public void presentationDownloadsShareOneReceiverThatLeavesWithTheScreen() throws Exception {
        signIn("patrocinador");
        View v = drawer(R.id.nav_backoffice).getView();
        v.findViewById(R.id.download_presentacion).performClick();
        v.findViewById(R.id.download_presentacion).performClick();
        // Two taps must still leave a single download-complete receiver, so the second download
        // reuses the first registration.
        assertEquals(1, downloadReceivers());
        // Switching to another section removes the backoffice fragment, and its receiver has to go
        // with it.
        drawer(main, R.id.nav_profile);
        assertEquals(0, downloadReceivers());
    }

    private static long downloadReceivers() {
        // Counts the application's registered receivers whose filter includes the
        // download-complete action.
        return shadowOf((Application) context()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    @Test
    public void sponsorIsShown() throws Exception {
        // A user who has a sponsor is signed in, so there is a sponsor to show.
        signIn("luisperez");
        View v = drawer(R.id.nav_backoffice).getView();
        assertTrue(waitFor(() -> text(v, R.id.codigo).equals("LUI061")));
        v.findViewById(R.id.patrocinador).performClick();
        // The null check comes first because text casts whatever findViewById returns and would
        // throw on a dialog without a description view.
        dialog(d -> d.findViewById(R.id.description) != null && text(d.getCustomView(), R.id.description).equals("Ana Torres"));
    }

    @Test
    public void bonusPointsGridIsShown() throws Exception {
        signIn("patrocinador");
        View v = drawer(R.id.nav_backoffice).getView();
        // The bonus grid button only becomes visible once the status reply includes bonus points.
        assertTrue(waitFor(() -> v.findViewById(R.id.pts_bonos).getVisibility() == View.VISIBLE));
        v.findViewById(R.id.pts_bonos).performClick();
        ListView grid = (ListView) dialog(d -> d.findViewById(R.id.list_grid) != null).findViewById(R.id.list_grid);
        assertEquals(5, grid.getAdapter().getCount());
        // Row 0 is a header whose bono text is the bonos label upper-cased, so 5 items means a
        // header and four data rows.
        assertEquals(str(R.string.bonos).toUpperCase(), ((PuntosGrid) grid.getAdapter().getItem(0)).getBono());
        PuntosGrid oro = (PuntosGrid) grid.getAdapter().getItem(3);
        // Row 3 reads as its rank followed by the left and right point amounts.
        assertEquals("Oro 600.00 PTS 300.00 PTS", oro.getBono() + " " + oro.getPtsIzq() + " " + oro.getPtsDer());
    }

    @Test
    public void spouseIsShownAndEdited() throws Exception {
        signIn("luisperez");
        // The marital status is set in the session before the backoffice opens, so the screen is
        // set up for a married user.
        new SessionManager(context()).setValue("estado_civil", "CASADO/A");
        drawer(R.id.nav_backoffice);
        shadowOf(main).clickMenuItem(R.id.action_conyuge);
        ConyugeActivity screen = (ConyugeActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        ListView data = screen.findViewById(R.id.list_data);
        // Six Info rows describe the spouse; row 1 holds the first name, and row 4 the phone that
        // the edit changes below.
        assertTrue(waitFor(() -> data.getAdapter() != null && data.getAdapter().getCount() == 6));
        assertEquals("Lucía", ((Info) data.getAdapter().getItem(1)).getName());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        EditConyugeActivity edit = (EditConyugeActivity) Launcher.follow(shadowOf(screen).getNextStartedActivity());
        assertTrue(waitFor(() -> text(edit, R.id.first_name).equals("Lucía")));
        ((EditText) edit.findViewById(R.id.phone)).setText("0993330061");
        // Saving sends the edited phone, and the form finishes once it is accepted, so the backend
        // and the list are checked after that.
        edit.findViewById(R.id.save).performClick();
        assertTrue(waitFor(edit::isFinishing));
        assertEquals("0993330061", backend.find("network_conyuges", "user_id", "61").getString("phone"));
        assertTrue(waitFor(() -> "0993330061".equals(((Info) data.getAdapter().getItem(4)).getName())));
    }

    @Test
    public void noSpouseOnRecordOpensTheEditorThatCreatesIt() throws Exception {
        signIn("patrocinador");
        ConyugeActivity screen = start(ConyugeActivity.class);
        // With no spouse stored, the screen starts the editor by itself, so the test waits for a
        // started intent instead of clicking anything.
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        EditConyugeActivity edit = (EditConyugeActivity) Launcher.follow(shadowOf(screen).getNextStartedActivity());
        settle();
        // For a new record the editor opens with empty fields.
        assertEquals("", text(edit, R.id.first_name));
        ((EditText) edit.findViewById(R.id.first_name)).setText("Roberto");
        ((EditText) edit.findViewById(R.id.last_name)).setText("Salas");
        edit.findViewById(R.id.save).performClick();
        assertTrue(waitFor(edit::isFinishing));
        assertEquals("Roberto", backend.find("network_conyuges", "user_id", "1").getString("first_name"));
        ListView data = screen.findViewById(R.id.list_data);
        // After the save the first screen reloads and shows the six rows of the new record.
        assertTrue(waitFor(() -> data.getAdapter() != null && data.getAdapter().getCount() == 6));
    }

    @Test
    public void spouseScreenClosedBeforeItsReplyTakesItsProgressAlong() throws Exception {
        signIn("luisperez");
        // Holding the backend's monitor keeps the request pending while the screen goes through
        // pause, stop and destroy inside the block.
        synchronized (backend) { // the stand-in answers once the screen has gone
            ActivityController<ConyugeActivity> screen = Robolectric.buildActivity(ConyugeActivity.class).setup();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            screen.pause().stop().destroy();
            // Destroying the screen has to dismiss its progress dialog, even though no reply has
            // arrived yet.
            assertFalse(progress.isShowing());
        }
        // settle lets the late reply run against the destroyed screen; the test passes only if
        // that throws nothing.
        settle();
    }

    @Test
    public void deletedPointsTotalAndList() throws Exception {
        signIn("patrocinador");
        drawer(R.id.nav_backoffice);
        shadowOf(main).clickMenuItem(R.id.action_deleted_points);
        DeletedPointsActivity screen = (DeletedPointsActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        // The total is shown with two decimals and a PTS suffix.
        assertTrue(waitFor(() -> text(screen, R.id.points).equals("85.00 PTS")));
        DeletedPointsFragment list = (DeletedPointsFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.deleted_points_fragment);
        assertTrue(waitFor(() -> count(list) == 3));
        // The row is found by its description, and it has to show the renewal type.
        assertTrue(texts(row(list, "Cierre febrero 2025")).contains("RENOVACIÓN"));
    }

    @Test
    public void reportsFromTheBackofficeMenu() throws Exception {
        signIn("patrocinador");
        drawer(R.id.nav_backoffice);
        shadowOf(main).clickMenuItem(R.id.action_reportes);
        ReportesActivity screen = (ReportesActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        ListView rows = screen.findViewById(R.id.list_reportes);
        assertTrue(waitFor(() -> rows.getAdapter() != null));
        Info puntosA = (Info) rows.getAdapter().getItem(3);
        // In this list the value holds the label and the name holds the amount, so they are joined
        // in that order.
        assertEquals("Puntos lado A = 150.00 PTS", puntosA.getValue() + " = " + puntosA.getName());
        // The empty view stays hidden once rows exist.
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void codesListShowsQrAndValidationNumber() throws Exception {
        signIn("patrocinador");
        CodigosFragment list = (CodigosFragment) drawer(R.id.nav_codigos);
        assertTrue(waitFor(() -> count(list) == 3));
        row(list, "E5F6G7H8").findViewById(R.id.item).performClick();
        // An already used code gives a toast instead of the QR dialog.
        assertEquals(str(R.string.already_used), ShadowToast.getTextOfLatestToast());
        row(list, "A1B2C3D4").findViewById(R.id.item).performClick();
        // An unused code opens a dialog whose hash view shows the code itself.
        assertEquals("A1B2C3D4", text(dialog(d -> d.findViewById(R.id.hash) != null).getCustomView(), R.id.hash));
        // The key icon shows the validation number, even for a used code.
        row(list, "E5F6G7H8").findViewById(R.id.key).performClick();
        assertEquals("112233", text(dialog(d -> d.findViewById(R.id.nro) != null).getCustomView(), R.id.nro));
    }

    @Test
    public void codeIsTransferredToAnotherUser() throws Exception {
        signIn("patrocinador");
        CodigosFragment list = (CodigosFragment) drawer(R.id.nav_codigos);
        assertTrue(waitFor(() -> count(list) == 3));
        row(list, "A1B2C3D4").findViewById(R.id.transfer).performClick();
        MaterialDialog ask = dialog(d -> d.getInputEditText() != null);
        ask.getInputEditText().setText("luisperez");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // After the username is entered, a confirmation shows the recipient's name and asks for
        // the sender's password.
        MaterialDialog confirm = dialog(d -> d.findViewById(R.id.password) != null);
        assertEquals("Luis Pérez", text(confirm.getCustomView(), R.id.name));
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> count(list) == 2));
        assertEquals(str(R.string.sended), ShadowToast.getTextOfLatestToast());
        // On success the code leaves the list, going from 3 rows to 2, and its owner in the
        // backend becomes user 61.
        assertEquals("61", backend.find("network_codigos", "code", "A1B2C3D4").getString("user_id"));
    }

    @Test
    public void networkTreeShowsMemberDetailsAndDrillsDown() throws Exception {
        signIn("patrocinador");
        drawer(R.id.nav_network_tree);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The tree opens for the signed-in user, id 1.
        assertEquals("1", open.getStringExtra("user_id"));
        NetworkTreeActivity tree = (NetworkTreeActivity) Launcher.follow(open);
        assertTrue(waitFor(() -> node(tree, "LUI061") != null));
        // node matches a card whose joined texts start with the member code.
        assertTrue(texts(node(tree, "LUI061")).contains("80.00 PTS"));
        assertNotNull(node(tree, "PED065"));
        node(tree, "LUI061").findViewById(R.id.card_view).performClick();
        settle();
        // Tapping a card shows the member in the DialogFragment tagged view_networker.
        assertEquals("Luis Pérez", text(shownDialog(tree).getDialog().getWindow().getDecorView(), R.id.name));
        node(tree, "LUI061").findViewById(R.id.see_more).performClick();
        NetworkTreeActivity sub = (NetworkTreeActivity) Launcher.follow(shadowOf(tree).getNextStartedActivity());
        assertTrue(waitFor(() -> node(sub, "PED065") != null));
        // See more opens a tree rooted at that member, so a member outside that branch must not
        // appear.
        assertEquals(null, node(sub, "MAR062"));
    }

    @Test
    public void frontalesListDetailsAndChangeOfSide() throws Exception {
        signIn("patrocinador");
        FrontalesFragment host = (FrontalesFragment) drawer(R.id.nav_frontales);
        LadoAFragment a = child(host, LadoAFragment.class);
        LadoBFragment b = child(host, LadoBFragment.class);
        // Both side tabs are child fragments of the host, and each has to have loaded its 2 rows
        // before the test acts.
        assertTrue(waitFor(() -> count(a) == 2 && count(b) == 2));
        // Rows here show names in upper case, while the detail dialog shows the stored form.
        row(a, "LUIS PÉREZ").findViewById(R.id.item).performClick();
        settle();
        assertEquals("Luis Pérez", text(shownDialog(main).getDialog().getWindow().getDecorView(), R.id.name));
        shownDialog(main).dismiss();
        settle();

        // Changing side first asks for confirmation in a dialog titled with the change_side text.
        row(a, "JORGE VERA").findViewById(R.id.changeSide).performClick();
        dialog(d -> str(R.string.change_side).equals(d.getTitleView().getText().toString()))
                .getActionButton(DialogAction.POSITIVE).performClick();
        // The member leaves side A, going from 2 rows to 1, and user 63's lado becomes R.
        assertTrue(waitFor(() -> count(a) == 1));
        assertEquals(str(R.string.changed), ShadowToast.getTextOfLatestToast());
        assertEquals("R", backend.find("users", "id", "63").getString("lado"));
        // Side B only picks the member up after the host reloads, going from 2 rows to 3.
        host.reload();
        assertTrue(waitFor(() -> count(b) == 3));
    }

    @Test
    public void newDirectIsActivatedFromTheFiatWallet() throws Exception {
        signIn("patrocinador");
        Fragment host = drawer(R.id.nav_activar_frontales);
        SuscribirPatrocinadosFragment list = child(host, SuscribirPatrocinadosFragment.class);
        assertTrue(waitFor(() -> count(list) == 1));
        row(list, "JORGE VERA").findViewById(R.id.item).performClick();
        ListView planes = (ListView) dialog(d -> d.findViewById(R.id.list_planes) != null).findViewById(R.id.list_planes);
        // Plan row 0 is built with getView outside any layout and then clicked, to pick the first
        // plan.
        planes.getAdapter().getView(0, null, planes).performClick();
        chooseItem(str(R.string.saldo_del_monedero_fiat));
        MaterialDialog pay = dialog(d -> d.getInputEditText() != null);
        pay.getInputEditText().setText("secreto1");
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        // Once the activation is accepted, the member drops off the pending list.
        assertTrue(waitFor(() -> count(list) == 0));
        assertEquals(str(R.string.activated), ShadowToast.getTextOfLatestToast());
        JSONObject jorge = backend.find("users", "id", "63");
        assertEquals("1 1", jorge.getString("is_active") + " " + jorge.getString("plan_id"));
        // The activation costs 50 from the fiat wallet, which leaves the sponsor 200, and a -50
        // movement is recorded with the activated code as its source.
        assertEquals(200.0, backend.find("users", "id", "1").getDouble("saldo"), 0.001);
        assertEquals(-50.0, backend.find("wallet_movimientos", "source", "activación JOR063").getDouble("amount"), 0.001);
    }

    @Test
    public void oldDirectIsRenewedFromTheUsdtWallet() throws Exception {
        signIn("patrocinador");
        Fragment host = drawer(R.id.nav_activar_frontales);
        RenovarPatrocinadosFragment list = child(host, RenovarPatrocinadosFragment.class);
        assertTrue(waitFor(() -> count(list) == 3));
        row(list, "SOFÍA RÍOS").findViewById(R.id.item).performClick();
        chooseItem(str(R.string.pay_from_usdt_wallet));
        MaterialDialog pay = dialog(d -> d.findViewById(R.id.saldo) != null);
        // The USDT balance arrives on its own, so it is polled; 120 less the 5.00 fee gives the
        // 115 checked below.
        assertTrue(waitFor(() -> text(pay.getCustomView(), R.id.saldo).equals("120.00 USDT")));
        assertEquals("5.00 USDT", text(pay.getCustomView(), R.id.valor));
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        // The renewal reply is asynchronous, so the toast is polled instead of read once.
        assertTrue(waitFor(() -> str(R.string.activated).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", backend.find("users", "id", "64").getString("is_active"));
        assertEquals(115.0, backend.find("users", "id", "1").getDouble("usdt"), 0.001);
    }

    @Test
    public void commissionsListAndMemberDetails() throws Exception {
        signIn("patrocinador");
        ComisionesFragment list = child(drawer(R.id.nav_pagos), ComisionesFragment.class);
        assertTrue(waitFor(() -> count(list) == 3));
        View luis = row(list, "Luis Pérez");
        assertTrue(texts(luis).contains("10.00 USD"));
        luis.findViewById(R.id.item).performClick();
        settle();
        // The commission dialog's details include the member's code.
        assertTrue(text(shownDialog(main).getDialog().getWindow().getDecorView(), R.id.details).contains("LUI061"));
    }

    @Test
    public void commissionsListEndsALoadItCannotReadAndDropsAFailureAfterLeaving() throws Exception {
        signIn("patrocinador");
        // Each call opens the pagos section through the drawer and takes its commissions child.
        failedLoadsEnd("network/pagos/comisiones", c -> null, () -> child(drawer(R.id.nav_pagos), ComisionesFragment.class));
    }

    @Test
    public void networkListOpensMemberDetailsAndTree() throws Exception {
        signIn("patrocinador");
        NetworkListFragment list = (NetworkListFragment) drawer(R.id.nav_network);
        // Six members are expected in the flat network list.
        assertTrue(waitFor(() -> count(list) == 6));
        row(list, "PEDRO CASTRO").findViewById(R.id.item).performClick();
        settle();
        MaterialDialog details = (MaterialDialog) shownDialog(main).getDialog();
        assertEquals("@pedrocastro", text(details.getCustomView(), R.id.username));
        details.getActionButton(DialogAction.POSITIVE).performClick();
        // The member dialog's positive button starts that member's tree, user 65.
        assertEquals("65", shadowOf(main).getNextStartedActivity().getStringExtra("user_id"));
    }

    // ---- helpers ----

    /** Signed in, launches the app and opens a drawer section; returns the shown fragment. */
    protected Fragment drawer(int navId) throws Exception {
        // Launches the app again on every call, so calling this twice in one test replaces main.
        main = (MainActivity) Launcher.launchApp();
        return drawer(main, navId);
    }

    static Fragment drawer(MainActivity main, int navId) throws Exception {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(navId));
        // Navigation commits a fragment transaction on the looper, so settle runs before the
        // container is read.
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected static <F extends Fragment> F child(Fragment host, Class<F> cls) throws Exception {
        // Child fragments attach after the host's view is created, so this waits for one that has
        // a view.
        assertTrue(waitFor(() -> find(host, cls) != null));
        return (F) find(host, cls);
    }

    private static Fragment find(Fragment host, Class<?> cls) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            // Only a child with a view counts, since its rows are read from that view.
            if (cls.isInstance(f) && f.getView() != null) return f;
        }
        return null;
    }

    protected static int count(RecyclerFragment<?> list) {
        // -1 while no view exists, so a wait for a count of 0 cannot pass before the list is even
        // shown.
        return list.getView() == null ? -1 : list.getOriginAdapter().getItemCount();
    }

    /** The shown row of a list whose texts include text (the list is laid out tall enough for all rows). */
    protected static View row(RecyclerFragment<?> list, String text) {
        RecyclerView rv = list.getRecyclerView();
        // Measuring at exactly 1080 by 8000 pixels makes the RecyclerView lay out every row as a
        // child; at a normal height only the rows on screen would be found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        // The message gives the number of laid-out children, to help when the wanted row is
        // missing.
        throw new AssertionError("no row with " + text + " in " + rv.getChildCount() + " rows");
    }

    /**
     * While path answers a page that is no JSON, the list that open shows ends its load as a connection error; then,
     * with path answering failure, the list's reload whose reply comes after the list has gone is dropped.
     */
    static void failedLoadsEnd(String path, Backend.Handler failure, Callable<RecyclerFragment<?>> open) throws Exception {
        // route returns the handler that was serving path, and finally puts it back so later tests
        // see the normal answer.
        Backend.Handler served = route(path, c -> "<html>Mantenimiento</html>");
        try {
            RecyclerFragment<?> list = open.call();
            // An unreadable page must still stop the refresh indicator and show the connection
            // error toast.
            assertTrue(waitFor(() -> !list.getRecyclerRefreshLayout().isRefreshing()));
            assertEquals(str(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
            route(path, failure);
            // The call count is taken before reload, so the wait below knows the reload's request
            // reached the backend.
            int calls = backend.calls.getOrDefault(path, 0);
            // Called by reflection on the concrete class, which therefore needs a public reload
            // method.
            list.getClass().getMethod("reload").invoke(list);
            // commitNow removes the list at once, so the failure reply arrives after it has gone.
            list.getParentFragmentManager().beginTransaction().remove(list).commitNow();
            assertTrue(waitFor(() -> backend.calls.getOrDefault(path, 0) > calls));
            // settle runs the late reply's main-thread work, and any crash there fails the test.
            settle();
        } finally {
            route(path, served);
        }
    }

    protected static View node(Activity tree, String code) {
        List<View> cards = new ArrayList<>();
        // Member cards are the CardViews found anywhere under the graph view.
        collect(tree.findViewById(R.id.graph), androidx.cardview.widget.CardView.class, cards);
        for (View v : cards) {
            if (texts(v).startsWith(code)) return v;
        }
        return null;
    }

    protected static DialogFragment shownDialog(FragmentActivity activity) {
        // Member detail dialogs are shown under this tag; the assertion fails at once when none is
        // showing.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("view_networker");
        assertNotNull(f);
        return f;
    }

    /** Taps an item of the shown list dialog that offers it. */
    protected static void chooseItem(String item) throws InterruptedException {
        MaterialDialog d = dialog(m -> m.getItems() != null && m.getItems().contains(item));
        // Calls the dialog's item callback directly with a new View, the item's index and its
        // text, as a tap on that row would.
        d.onItemSelected(d, new View(d.getContext()), d.getItems().indexOf(item), item, false);
    }

    /** The last shown dialog that is still showing and matches (waits for it). */
    protected static MaterialDialog dialog(Predicate<MaterialDialog> match) throws InterruptedException {
        MaterialDialog[] found = new MaterialDialog[1];
        assertTrue(waitFor(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            // Scans newest first so a newer matching dialog wins over older ones still showing;
            // unlike MainJobsTest.dialog, this asserts that one appears.
            for (int i = all.size() - 1; i >= 0; i--) {
                Dialog d = all.get(i);
                if (d instanceof MaterialDialog && d.isShowing() && match.test((MaterialDialog) d)) {
                    found[0] = (MaterialDialog) d;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** The menu of the activity's action bar. */
    protected static Menu optionsMenu(Activity activity) {
        List<View> bars = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, bars);
        for (View bar : bars) {
            Menu menu = ((androidx.appcompat.widget.Toolbar) bar).getMenu();
            // The first Toolbar that has items is used, and empty bars are skipped.
            if (menu.size() > 0) return menu;
        }
        throw new AssertionError("no action bar menu");
    }

    private static void collect(View v, Class<?> cls, List<View> out) {
        if (cls.isInstance(v)) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), cls, out);
        }
    }

    protected static String texts(View v) {
        // The texts are joined with | so startsWith and contains can match a single text or the
        // start of the row.
        return String.join("|", Launcher.visibleTexts(v));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String str(int id) {
        return context().getString(id);
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole response is read into memory; InputStream.transferTo needs Java 9 or
            // later.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}

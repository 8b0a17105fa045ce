/*
 * Drives the profile, password, feedback, course, catalogue and support-ticket screens through
 * Robolectric against a local HTTP backend, then checks both the widgets and the rows the backend
 * stored. Almost every test starts from signedInMain, which seeds the session and launches
 * MainActivity; open then swaps a drawer section into the container and settles it. Backend rows
 * outlive a single test, so tests that change seed rows write the original values back, several
 * inside finally blocks. The static helpers pickRow, pickPhoto, fill, listTexts, row and post are
 * reused by ProfileRulesTest.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import ec.unomas.network.chat.ChatActivity;
import ec.unomas.network.chat.InboxActivity;
import ec.unomas.network.cursos.CursoActivity;
import ec.unomas.network.cursos.MisCursosActivity;
import ec.unomas.network.fragments.CursosFragment;
import ec.unomas.network.fragments.ProfileFragment;
import ec.unomas.network.profile.EditProfileActivity;
import ec.unomas.network.profile.UserVerificationActivity;
import ec.unomas.network.support.CreateTicketActivity;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.video.FullscreenActivity;

/** The profile jobs: profile, password, feedback, courses, support tickets and chat, against the stand-in. */
public class ProfileJobsTest extends AppTest {

    @Test
    public void profileShowsDataAndBadgesIsEditedAndAsksForVerification() throws Exception {
        MainActivity main = signedInMain();
        ProfileFragment profile = (ProfileFragment) open(main, R.id.nav_profile);
        View view = profile.getView();
        // socio_crt becomes visible only once the profile reply has been applied, so waiting on it
        // marks the loaded profile; for the seeded NUEVO state the verify button is shown and
        // verification_crt is hidden.
        assertTrue(waitFor(() -> view.findViewById(R.id.socio_crt).getVisibility() == View.VISIBLE));
        Button verify = view.findViewById(R.id.verificar_btn);
        assertEquals(View.VISIBLE, verify.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.verification_crt).getVisibility());
        // listTexts flattens the visible texts of every row, so contains checks the values
        // whatever row holds them; the list itself is the assertion message, so a failure prints
        // what was shown.
        List<String> rows = listTexts(view.findViewById(R.id.list_data));
        assertTrue(rows.toString(), rows.contains("Guayaquil") && rows.contains("Ana") && rows.contains("0912345678"));

        // The edit screen is reached from the options menu, not the drawer; Launcher.follow
        // returns the activity the recorded start intent opens.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        EditProfileActivity edit = (EditProfileActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.first_name)).setText("Ana María");
        edit.findViewById(R.id.city_btn).performClick();
        // pickRow waits for the select_city dialog fragment's list, taps the row reading Durán,
        // and the city button then shows the chosen name.
        pickRow(edit, "select_city", R.id.list_cities, "Durán");
        assertEquals("Durán", ((Button) edit.findViewById(R.id.city_btn)).getText().toString());
        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(waitFor(edit::isFinishing));
        // The saved users row holds the new first name and city_id "2", the id the seed gives
        // Durán; the profile list already on screen reloads to show both without reopening the
        // section.
        JSONObject user = backend.find("users", "id", "1");
        assertEquals("Ana María", user.getString("first_name"));
        assertEquals("2", user.getString("city_id"));
        rows = listTexts(view.findViewById(R.id.list_data));
        assertTrue(rows.toString(), rows.contains("Ana María") && rows.contains("Durán"));

        // verify is the same button read before editing, so the later text and enabled checks see
        // the profile refresh that follows the verification request.
        verify.performClick();
        UserVerificationActivity verification =
                (UserVerificationActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        pickPhoto(verification, R.id.add_photo_btn);
        verification.findViewById(R.id.send_btn).performClick();
        assertTrue(waitFor(verification::isFinishing));
        // user is the live backend row, so after sending it reads PENDIENTE and names the uploaded
        // photo, which the backend keeps under photos/ in its file map.
        assertEquals("PENDIENTE", user.getString("verified"));
        assertTrue(backend.files.containsKey("photos/" + user.getString("verification_photo")));
        String pending = main.getString(R.string.verificacion_pendiente);
        // Once the verification is pending, the button shows verificacion_pendiente and is
        // disabled.
        assertTrue(waitFor(() -> verify.getText().toString().equals(pending)));
        assertFalse(verify.isEnabled());
    }

    @Test
    public void leavingTheProfileOrCoursesBeforeTheirRepliesIsQuiet() throws Exception {
        // Both seed rows are changed before sign-in so the first replies already carry them: a
        // PENDIENTE verification and a videos field holding a plain string; the originals go back
        // in finally because later tests read these rows.
        JSONObject user = backend.find("users", "id", "1");
        JSONObject course = backend.find("courses", "id", "1");
        Object videos = course.get("videos");
        user.put("verified", "PENDIENTE");
        course.put("videos", "ninguno");
        try {
            MainActivity main = signedInMain();
            ProfileFragment profile = (ProfileFragment) open(main, R.id.nav_profile);
            // loadList and loadMyCourses each start a request explicitly, and leaveBeforeTheReply
            // removes the fragment while that request is in flight; the late replies must arrive
            // without throwing and both fragments must end detached.
            profile.loadList();
            leaveBeforeTheReply(profile);

            CursosFragment courses = (CursosFragment) open(main, R.id.nav_cursos);
            courses.loadMyCourses();
            leaveBeforeTheReply(courses);
            assertFalse(profile.isAdded() || courses.isAdded());
        } finally {
            user.put("verified", "NUEVO");
            course.put("videos", videos);
        }
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOneThenTheNewOneLogsIn() throws Exception {
        // A wrong current password must produce the server-side refusal toast and leave the stored
        // password at its seed value.
        MainActivity main = signedInMain();
        View view = open(main, R.id.nav_change_password).getView();
        fill(view, R.id.current_password, "equivocada", R.id.new_password, "nueva456", R.id.confirm_password, "nueva456");
        view.findViewById(R.id.change_password_button).performClick();
        assertTrue(waitFor(() -> "La contraseña actual no es correcta".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("secreto1", backend.find("users", "id", "1").getString("password"));

        ((EditText) view.findViewById(R.id.current_password)).setText("secreto1");
        // Only current_password was changed; the new and confirm fields still hold the earlier
        // values, so this click sends the correct pair.
        view.findViewById(R.id.change_password_button).performClick();
        String changed = main.getString(R.string.password_changed);
        assertTrue(waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast())));
        // A successful change clears the form, and the login endpoint, called directly as another
        // client would, then accepts only the new password.
        assertEquals("", ((EditText) view.findViewById(R.id.new_password)).getText().toString());
        assertEquals("OK", post("login", "username=patrocinador&password=nueva456&device_id=x").getString("status"));
        assertEquals("error", post("login", "username=patrocinador&password=secreto1&device_id=x").getString("status"));
        // The seed password is written back because other tests sign in with it.
        backend.find("users", "id", "1").put("password", "secreto1");
    }

    @Test
    public void feedbackIsSentAndStored() throws Exception {
        MainActivity main = signedInMain();
        View view = open(main, R.id.nav_feedback).getView();
        EditText text = view.findViewById(R.id.feedback);
        // The surrounding spaces check trimming: the stored message has none, and the field is
        // emptied after the success toast.
        text.setText("  Me gusta la app, pero quisiera un modo oscuro.  ");
        view.findViewById(R.id.send_feedback_button).performClick();
        String sent = main.getString(R.string.message_sent);
        assertTrue(waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", text.getText().toString());
        // The newest feedback is the table's last element, tied to user id "1", the account
        // signedInMain signs in.
        JSONArray stored = backend.table("feedback");
        JSONObject last = stored.getJSONObject(stored.length() - 1);
        assertEquals("1", last.getString("user_id"));
        assertEquals("Me gusta la app, pero quisiera un modo oscuro.", last.getString("message"));
    }

    @Test
    public void myCoursesOpensACourseAndPlaysAVideo() throws Exception {
        MainActivity main = signedInMain();
        View view = open(main, R.id.nav_cursos).getView();
        // card_view_courses shows only when the user owns courses; this user owns exactly one.
        assertTrue(waitFor(() -> view.findViewById(R.id.card_view_courses).getVisibility() == View.VISIBLE));
        RecyclerView mine = view.findViewById(R.id.my_courses_recycler_view);
        assertEquals(1, mine.getAdapter().getItemCount());
        View card = row(mine, 0);
        assertEquals("Ventas en red", ((TextView) card.findViewById(R.id.title)).getText().toString());

        card.findViewById(R.id.photo).performClick();
        // The intent is read before follow so its curso_id extra can be checked; follow then runs
        // it as CursoActivity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("curso_id"));
        CursoActivity course = (CursoActivity) Launcher.follow(open);
        ListView videos = course.findViewById(R.id.list_videos);
        assertTrue(waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 2));
        assertEquals("Ventas en red", ((TextView) course.findViewById(R.id.name)).getText().toString());

        // getView builds a fresh row outside any layout, and performClick runs whatever listener
        // getView attached, as a user tap would.
        videos.getAdapter().getView(0, null, videos).performClick();
        FullscreenActivity player = (FullscreenActivity) Launcher.follow(shadowOf(course).getNextStartedActivity());
        String uri = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
        // The player's URI is the s3 base string plus /videos/bienvenida.mp4, and opening it over
        // HTTP shows the backend serves a non-empty file there.
        assertEquals(player.getString(R.string.s3) + "/videos/bienvenida.mp4", uri);
        try (InputStream in = new URL(uri).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void theCatalogueOpensFromTheCoursesSectionPageByPage() throws Exception {
        // This account owns no courses, so the section hides the owned-courses card and shows only
        // the ver_courses link into the catalogue.
        signIn("luisperez");
        JSONArray courses = backend.table("courses");
        int seeded = courses.length();
        // Twenty extra rows make the catalogue longer than its first page: the first load stops at
        // 20 rows and the rest arrive only after scrolling.
        for (int i = 1; i <= 20; i++) {
            backend.insert("courses", new JSONObject().put("name", "Curso de prueba " + i).put("description", "")
                    .put("image", "").put("amount", 0).put("puntos", 0).put("videos", new JSONArray()));
        }
        // The finally trims the table back to its seeded length by removing from the end, so later
        // tests see the original catalogue even when an assertion fails.
        try {
            // The app is launched after the inserts, so the first catalogue request already sees
            // all rows.
            MainActivity main = (MainActivity) Launcher.launchApp();
            View section = open(main, R.id.nav_cursos).getView();
            assertEquals(View.GONE, section.findViewById(R.id.card_view_courses).getVisibility());
            assertTrue(section.findViewById(R.id.ver_courses).isShown());
            section.findViewById(R.id.ver_courses).performClick();
            MisCursosActivity screen = (MisCursosActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20));
            View free = row(list, 0);
            // Row 0 is the seeded free course, whose price shows the gratis string upper-cased;
            // row 1 shows its amount followed by USD.
            assertEquals("Ventas en red", ((TextView) free.findViewById(R.id.name)).getText().toString());
            assertEquals(screen.getString(R.string.gratis).toUpperCase(),
                    ((TextView) free.findViewById(R.id.precio)).getText().toString());
            assertEquals("25.0 USD", ((TextView) row(list, 1).findViewById(R.id.precio)).getText().toString());

            // Scrolling to position 19, the last loaded row, triggers the next page and brings the
            // count to seeded + 20; row 0 still opens course 1.
            list.scrollToPosition(19);
            assertTrue(waitFor(() -> list.getAdapter().getItemCount() == seeded + 20));
            row(list, 0).findViewById(R.id.item).performClick();
            assertEquals("1", shadowOf(screen).getNextStartedActivity().getStringExtra("curso_id"));
        } finally {
            while (courses.length() > seeded) courses.remove(courses.length() - 1);
        }
    }

    @Test
    public void aCataloguePageThatCannotBeReadEndsItsLoadSoScrollingAsksForItAgain() throws Exception {
        signIn("luisperez");
        JSONArray courses = backend.table("courses");
        int seeded = courses.length();
        // The same first-course object is added twenty times, again making the table longer than
        // one page.
        for (int i = 0; i < 20; i++) courses.put(courses.getJSONObject(0));
        // readable switches the courses route between the normal reply and an HTML page the app
        // cannot parse; it is an array so the lambdas can change it.
        boolean[] readable = {true};
        Backend.Handler[] served = new Backend.Handler[1];
        try {
            // The shared failedLoadsEnd from NetworkJobsTest first runs its checks on the courses
            // route with a maintenance page, building the fragment through a fresh
            // MisCursosActivity.
            NetworkJobsTest.failedLoadsEnd("courses", c -> "<html>Mantenimiento</html>", () -> (ec.unomas.network.cursos.CursosFragment)
                    start(MisCursosActivity.class).getSupportFragmentManager().findFragmentById(R.id.cursos_fragment));
            // served[0] keeps what route returns; the new handler forwards to it while readable
            // and serves the HTML page otherwise, and the finally reinstalls it.
            served[0] = route("courses", c -> readable[0] ? served[0].handle(c) : "<html>Mantenimiento</html>");
            RecyclerView list = start(MisCursosActivity.class).findViewById(R.id.recycler_view);
            assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 20));
            // With the next page unreadable, scrolling to 19 must end that load with a toast
            // instead of leaving it pending; after scrolling back to 0 and settling, a second
            // scroll to 19 asks again and now gets the remaining rows.
            readable[0] = false;
            int toasts = ShadowToast.shownToastCount();
            list.scrollToPosition(19);
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
            readable[0] = true;
            list.scrollToPosition(0);
            settle();
            list.scrollToPosition(19);
            assertTrue(waitFor(() -> list.getAdapter().getItemCount() == seeded + 20));
        } finally {
            // served[0] stays null only when failedLoadsEnd throws before route is reached.
            if (served[0] != null) route("courses", served[0]);
            while (courses.length() > seeded) courses.remove(courses.length() - 1);
        }
    }

    @Test
    public void supportTicketsOpenTheirChatSendAMessageAndShowInTheInbox() throws Exception {
        MainActivity main = signedInMain();
        Fragment support = open(main, R.id.nav_support);
        RecyclerView tickets = support.getView().findViewById(R.id.recycler_view);
        // The ticket list fills asynchronously, so its adapter is awaited before rows are built.
        assertTrue(waitFor(() -> tickets.getAdapter() != null && tickets.getAdapter().getItemCount() > 0));
        // New tickets are listed first (the next test finds its ticket at row 0), so the last row
        // is the oldest seeded ticket, still open.
        View ticket = row(tickets, tickets.getAdapter().getItemCount() - 1);
        assertEquals("NO VEO MIS PUNTOS", ((TextView) ticket.findViewById(R.id.subject)).getText().toString());
        assertEquals(main.getString(R.string.abierto), ((TextView) ticket.findViewById(R.id.estado)).getText().toString());

        ticket.findViewById(R.id.item).performClick();
        ChatActivity chat = (ChatActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        ListView messages = chat.findViewById(R.id.list_messages);
        // Opening the chat loads the two seeded messages and marks message 2 read on the server.
        assertTrue(waitFor(() -> messages.getAdapter().getCount() == 2));
        assertEquals("1", backend.find("chat_messages", "id", "2").getString("read"));
        ((EditText) chat.findViewById(R.id.message_input)).setText("Gracias, quedo atento.");
        chat.findViewById(R.id.send_btn).performClick();
        assertTrue(waitFor(() -> messages.getAdapter().getCount() == 3));
        // listTexts returns the texts of all rows flattened, so index 4 counts texts, not rows.
        assertEquals("Gracias, quedo atento.", listTexts(messages).get(4));
        // The reply is addressed to "800", the same value the inbox later passes as usuario_id,
        // and the unread count for this user's token is zero once the chat was read.
        JSONObject sent = backend.find("chat_messages", "message", "Gracias, quedo atento.");
        assertEquals("800", sent.getString("to_id"));
        assertEquals(0, post("chat/count", "token=" + token()).getInt("count"));

        // The inbox lists one conversation whose texts are the ticket subject and the last
        // message; tapping it starts the chat again with the ticket id as ref_id.
        shadowOf(main).clickMenuItem(R.id.action_chat);
        InboxActivity inbox = (InboxActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        ListView chats = inbox.findViewById(R.id.list_chats);
        assertTrue(waitFor(() -> chats.getAdapter().getCount() == 1));
        assertEquals(List.of("NO VEO MIS PUNTOS", "Gracias, quedo atento."), listTexts(chats));
        chats.getAdapter().getView(0, null, chats).performClick();
        Intent again = shadowOf(inbox).getNextStartedActivity();
        assertEquals("1", again.getStringExtra("ref_id"));
        assertEquals("800", again.getStringExtra("usuario_id"));
    }

    @Test
    public void newTicketWithDepartmentAndPhotoIsSavedOnce() throws Exception {
        MainActivity main = signedInMain();
        Fragment support = open(main, R.id.nav_support);
        RecyclerView tickets = support.getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> tickets.getAdapter() != null && tickets.getAdapter().getItemCount() > 0));
        // before is read once the list has loaded, so it counts the existing tickets only.
        int before = backend.table("supports").length();

        support.getView().findViewById(R.id.new_ticket_btn).performClick();
        CreateTicketActivity create = (CreateTicketActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
        create.findViewById(R.id.department_btn).performClick();
        pickRow(create, "select_department", R.id.list_departments, "Pagos y facturación");
        assertEquals("Pagos y facturación", ((Button) create.findViewById(R.id.department_btn)).getText().toString());
        // The subject is given in lower case with spaces; the stored subject is trimmed and
        // upper-cased.
        fill(create.getWindow().getDecorView(), R.id.subject, " cobro repetido ", R.id.message_txt, "Me cobraron dos veces la cuota.");
        pickPhoto(create, R.id.add_photo_btn);

        Button save = create.findViewById(R.id.save_btn);
        // isEnabled is read straight after the click, before any reply can be handled.
        save.performClick();
        assertFalse("off while sending, so a second tap cannot send again", save.isEnabled());
        assertTrue(waitFor(create::isFinishing));
        assertEquals(create.getString(R.string.sended), ShadowToast.getTextOfLatestToast());
        JSONArray all = backend.table("supports");
        assertEquals(before + 1, all.length());
        JSONObject made = all.getJSONObject(all.length() - 1);
        assertEquals("COBRO REPETIDO", made.getString("subject"));
        // "2" is the id the seed gives Pagos y facturación; the attachment names a file the
        // backend stored under photos/.
        assertEquals("2", made.getString("support_department_id"));
        assertEquals("ABIERTO", made.getString("estado"));
        assertTrue(backend.files.containsKey("photos/" + made.getString("attachment")));
        // The support list reloads after the screen finishes and puts the new ticket at row 0.
        assertTrue(waitFor(() -> tickets.getAdapter().getItemCount() == before + 1));
        assertEquals("COBRO REPETIDO", ((TextView) row(tickets, 0).findViewById(R.id.subject)).getText().toString());
    }

    // ---- helpers ----

    /** Signs in and adds the profile keys the log-in reply may not carry yet; the app then opens MainActivity. */
    static MainActivity signedInMain() throws Exception {
        // The session values are written after signIn and before launchApp, so MainActivity and
        // its fragments read them when they start.
        signIn("patrocinador");
        SessionManager session = new SessionManager(context());
        session.setValue("province_id", "1");
        session.setValue("province_name", "Guayas");
        session.setValue("city_id", "1");
        session.setValue("city_name", "Guayaquil");
        session.setValue("cedula", "0912345678");
        return (MainActivity) Launcher.launchApp();
    }

    /**
     * Calls onNavigationItemSelected directly with the menu item instead of tapping the drawer,
     * then settles so the fragment transaction and its first requests run before the container's
     * fragment is read; fails the test if nothing is shown.
     */
    static Fragment open(MainActivity main, int navId) throws Exception {
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId);
        main.onNavigationItemSelected(item);
        settle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(shown);
        return shown;
    }

    /**
     * Takes id, text pairs; a trailing id without a text is skipped because the loop needs i + 1
     * in range, so four arguments fill the ids at 0 and 2.
     */
    static void fill(View root, Object... idsAndTexts) {
        for (int i = 0; i + 1 < idsAndTexts.length; i += 2) {
            ((EditText) root.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** The texts of every row of a list, in order. */
    static List<String> listTexts(ListView list) {
        // Each row is built fresh through getView with no recycled view, so the texts are the ones
        // the adapter binds now.
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.addAll(Launcher.visibleTexts(adapter.getView(i, null, list)));
        return out;
    }

    /** Row position of a RecyclerView, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        // Creates and binds a new holder for the position instead of reading an attached child, so
        // rows off the screen can be checked; the view is detached, but listeners bound to it
        // still run on click.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Waits for the list of the dialog fragment shown with tag, then taps the row showing text. */
    static void pickRow(androidx.fragment.app.FragmentActivity host, String tag, int listId, String text) throws Exception {
        // Idling first runs the pending commit that shows the dialog fragment, so
        // findFragmentByTag finds it; the later idle runs the pick's own work before returning.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = dialog.getView().findViewById(listId);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Launcher.visibleTexts(row).contains(text)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only if no row shows the text; the message lists every row's texts.
        throw new AssertionError(text + " not in " + listTexts(list));
    }

    /** Taps the add-photo button, chooses the gallery and answers the picker with a small PNG. */
    static void pickPhoto(Activity activity, int buttonId) throws Exception {
        // The photo button opens a MaterialDialog with a gallery choice; the gallery starts an
        // activity for result, which the shadow records instead of running.
        activity.findViewById(buttonId).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getCustomView().findViewById(R.id.gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        File photo = new File(context().getCacheDir(), "documento.png");
        // A PNG from the backend's image folder is copied into the app's cache, replacing any copy
        // from an earlier call, and handed back to the activity as the picker's data URI.
        Files.copy(Paths.get("stubs/server/backend/s3/images/curso_ventas.png"), photo.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String token() throws Exception {
        // Reads the token from the live users row, so it matches whatever the server issued at
        // sign-in.
        return backend.find("users", "id", "1").getString("auth_token");
    }

    /** A form POST to the stand-in, as another client would make it. */
    static JSONObject post(String path, String form) throws Exception {
        // Fixed local address of the test backend; getInputStream throws on an HTTP error status,
        // so only successful replies reach the JSON parse.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:8088/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}

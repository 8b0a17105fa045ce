/*
 * Checks the rules behind the tracking screens under Robolectric: how long ago a tracker reported,
 * distances over a history range, which commands a tracker or state allows, and the checks on
 * place and device forms. Setup and teardown are passed to a held TrackingJobsTest instance, and
 * its static helpers open the Tracking fragment, reach module screens through the admin activity
 * and drive maps, rows and dialogs. Each test first changes the backend from AppTest so the screen
 * loads a chosen state. It then asserts on view text, map annotations, toasts, or rows the backend
 * recorded in tables such as tracker_commands. Most checks go through until, because the screens
 * finish much of their work asynchronously.
 */
package ec.unomas.network;

import static ec.unomas.network.TrackingJobsTest.admin;
import static ec.unomas.network.TrackingJobsTest.dialog;
import static ec.unomas.network.TrackingJobsTest.gpsFix;
import static ec.unomas.network.TrackingJobsTest.infoWindow;
import static ec.unomas.network.TrackingJobsTest.map;
import static ec.unomas.network.TrackingJobsTest.marker;
import static ec.unomas.network.TrackingJobsTest.module;
import static ec.unomas.network.TrackingJobsTest.openTracking;
import static ec.unomas.network.TrackingJobsTest.pickDate;
import static ec.unomas.network.TrackingJobsTest.positive;
import static ec.unomas.network.TrackingJobsTest.row;
import static ec.unomas.network.TrackingJobsTest.rowNamed;
import static ec.unomas.network.TrackingJobsTest.switchRow;
import static ec.unomas.network.TrackingJobsTest.tap;
import static ec.unomas.network.TrackingJobsTest.text;
import static ec.unomas.network.TrackingJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.apptik.widget.MultiSlider;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ec.unomas.network.tracking.TrackingDeviceActivity;
import ec.unomas.network.tracking.tracker.EditTrackerActivity;

/** The rules the tracking jobs rest on: time ago and distance, history range, command availability, place and form checks. */
public class TrackingRulesTest extends AppTest {
    /**
     * Used only to run TrackingJobsTest's seeding and socket teardown around this class's tests;
     * its UI helpers are reached through static imports instead.
     */
    private final TrackingJobsTest jobs = new TrackingJobsTest();

    /**
     * Seeds the trackers before each test; ids 1 to 3 and the tracker name asserted in the toolbar
     * checks come from this seed.
     */
    @Before
    public void seedTracking() throws Exception {
        jobs.seedTracking();
    }

    /**
     * Runs after each test so the socket from one test is not still open in the next.
     */
    @After
    public void disconnectSocket() {
        jobs.disconnectSocket();
    }

    /**
     * Spanish resources are forced so the info window text matches the es strings asserted below.
     */
    @Test
    @Config(qualifiers = "es")
    public void infoWindowTellsHowLongAgoTheTrackerReportedAndItsSpeed() throws Exception {
        // The report time is 5 min 10 s back (310 000 ms), written in the same pattern as
        // tracked_at and with Locale.US so the digits stay ASCII; the extra 10 s keeps the elapsed
        // time at 5 whole minutes rather than 4 if the clock ticks, and below 6 unless the test
        // takes 50 s.
        String fiveMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 5 * 60_000 - 10_000));
        // Tracker 1 is changed in the backend before the fragment opens, so the map loads it with
        // this time and a speed of 3.5.
        backend.find("trackers", "id", "1").put("tracked_at", fiveMinutesAgo).put("speed", 3.5);
        Fragment tf = openTracking("");
        MapView mapView = tf.getView().findViewById(R.id.mapview);
        MapboxMap map = map(mapView);
        map.selectMarker(marker(map, "1"));
        // Both parts come from the seeded values: 310 s rounds down to "5 minutos", and the speed
        // is shown as stored with km/h.
        assertEquals("Hace 5 minutos a 3.5 km/h", text(infoWindow(mapView), R.id.description));
    }

    @Test
    public void mapScreensSetUpWhenLocationIsGrantedAtThePrompt() throws Exception {
        // Both permissions are denied and granted together, so grantAtThePrompt answers with
        // exactly two GRANTED results to match.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        Fragment tf = openTracking("");
        Intent directions = directionsTo(tf, "3");
        // Location is denied before the screen launches, so the screen has to request it instead
        // of finding it already granted.
        shadowOf((Application) context()).denyPermissions(location);
        grantAtThePrompt(Launcher.follow(directions), location);
        Activity adm = admin(tf);
        for (String code : new String[]{"historial", "restringir_area", "rutas"}) {
            // Denied again for each module because the previous pass left both permissions granted
            // on the Application shadow.
            shadowOf((Application) context()).denyPermissions(location);
            grantAtThePrompt(module(adm, code), location);
        }
    }

    /** Taps directions in the info window of that tracker on the Tracking map; returns what it starts. */
    private static Intent directionsTo(Fragment tf, String id) throws Exception {
        // Opening the info window of one marker and clicking its directions button is the only way
        // this test reaches the directions intent.
        MapView mapView = tf.getView().findViewById(R.id.mapview);
        MapboxMap map = map(mapView);
        map.selectMarker(marker(map, id));
        infoWindow(mapView).findViewById(R.id.directions).performClick();
        // getNextStartedActivity is null when the click started nothing, which fails later where
        // the intent is used.
        return shadowOf(tf.getActivity()).getNextStartedActivity();
    }

    /** Opens the device list from the screen's toolbar and picks the tracker in that row. */
    private static void pickDevice(Activity screen, int position) throws Exception {
        ((AppCompatActivity) screen).getSupportActionBar().getCustomView().performClick();
        // Waits for a MaterialDialog that actually contains list_devices, since another dialog
        // could still be the latest one.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && dialog().findViewById(R.id.list_devices) != null));
        // Positions count from 0, so 1 is the second tracker in the list.
        row((ListView) dialog().findViewById(R.id.list_devices), position).performClick();
    }

    /** The screen asked for location; the user grants it and the screen shows its tracker's toolbar. */
    private static void grantAtThePrompt(Activity screen, String[] location) throws Exception {
        // Null when the screen never asked for a permission; the assertion then fails with the
        // screen's class name.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(screen.getClass().getSimpleName(), asked);
        // Granted on the Application shadow before the callback runs, so any permission check made
        // inside onRequestPermissionsResult already sees the grant.
        shadowOf((Application) context()).grantPermissions(location);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Success means the screen finished its setup far enough to put the tracker's name in its
        // toolbar title; the class name labels whichever screen failed.
        assertTrue(screen.getClass().getSimpleName(), until(() -> {
            View bar = ((AppCompatActivity) screen).getSupportActionBar().getCustomView();
            return bar != null && "CAMIONETA ROJA".equals(text(bar, R.id.toolbar_title));
        }));
    }

    @Test
    public void deviceScreenRoutesToThePickedTrackerKeepsItsFixAfterABreakAndLetsGoWhenClosed() throws Exception {
        // The device fix is set before the screen opens, so the first route has a starting point.
        gpsFix(-0.2, -78.5);
        Intent intent = directionsTo(openTracking(""), "3");
        Socket socket = ((NETWORK) context()).getSocket();
        // The reconnect listener count is taken before the screen exists, so the final check shows
        // that the screen removes every listener it added.
        int reconnectListeners = socket.listeners("reconnect").size();
        // setup() takes the activity through create, start and resume with the directions intent
        // for tracker 3.
        ActivityController<TrackingDeviceActivity> controller = Robolectric.buildActivity(TrackingDeviceActivity.class, intent).setup();
        TrackingDeviceActivity tda = controller.get();
        MapboxMap tmap = map(tda.findViewById(R.id.mapView));
        assertTrue(until(() -> TrackingJobsTest.route(tmap) != null));

        // Stop followed by restart stands in for the user leaving the screen and coming back.
        controller.pause().stop();
        controller.restart().start().resume();
        gpsFix(-0.3, -78.6);
        // performClick is true only when a click listener ran, so the loop waits for the button to
        // be wired and for the camera to reach the new fix; it shows location updates resumed
        // after the restart.
        assertTrue(until(() -> tda.findViewById(R.id.mov2Current).performClick()
                && new LatLng(-0.3, -78.6).equals(tmap.getCameraPosition().target)));

        pickDevice(tda, 1);
        // The route must end within 0.001 of latitude -0.21, the position of the tracker in row 1,
        // which shows the route was redrawn for the tracker just picked.
        assertTrue(until(() -> TrackingJobsTest.route(tmap) != null
                && Math.abs(TrackingJobsTest.route(tmap).get(TrackingJobsTest.route(tmap).size() - 1).latitude() - -0.21) < 0.001));

        controller.pause().stop().destroy();
        // An equal count after destroy means no reconnect listener outlives the screen.
        assertEquals(reconnectListeners, socket.listeners("reconnect").size());
    }

    @Test
    public void restrictedAreaKeepsATrackerMarkerWhenTheDeviceListIsClosedOrUsed() throws Exception {
        Activity area = module(admin(openTracking("")), "restringir_area");
        MapboxMap map = map(area.findViewById(R.id.mapView));
        assertTrue(until(() -> marker(map, "3") != null));
        View bar = ((AppCompatActivity) area).getSupportActionBar().getCustomView();
        bar.performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && dialog().isShowing()));
        // Dismissing without a pick must leave the current tracker's marker on the map.
        dialog().dismiss();
        // Lets any work posted by the dismissal run before the marker is checked.
        settle();
        assertNotNull(marker(map, "3"));

        bar.performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && dialog().isShowing()));
        row((ListView) dialog().findViewById(R.id.list_devices), 1).performClick();
        // Picking row 1 swaps the markers: tracker 2 appears and tracker 3 is removed, so the
        // screen shows one tracker at a time.
        assertTrue(until(() -> marker(map, "2") != null));
        assertNull(marker(map, "3"));
    }

    @Test
    public void historyRangeRedrawsTheRouteBetweenTheThumbs() throws Exception {
        Activity his = module(admin(openTracking("")), "historial");
        MapboxMap map = map(his.findViewById(R.id.mapView));
        pickDate(his.findViewById(R.id.fecha), 2025, 3, 10);
        // One polyline means the day's history loaded before the thumbs are moved.
        assertTrue(until(() -> map.getPolylines().size() == 1));
        MultiSlider slider = his.findViewById(R.id.seekBar);
        // The end thumb is moved before the start thumb, as the later range checks do too.
        slider.getThumb(1).setValue(4);
        slider.getThumb(0).setValue(1);
        // Entries 1 to 3; entry 2 has no fix (0, 0), so the distance runs from entry 1 to entry 3.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // Distance is shown with two decimals, the duration split into hours and minutes, and the
        // top speed of the range.
        assertEquals("1.24 km en 0H 20 min | Max Speed: 52.0 km/h", text(his, R.id.distance));
        // Index 1 is the end marker; its snippet gives the time and speed of the last entry in
        // range.
        Marker end = map.getMarkers().get(1);
        assertEquals("08:40:00 a 47 km/h", end.getSnippet());

        // With both thumbs on 6 the range is empty, so distance, time and top speed all read zero
        // instead of failing.
        slider.getThumb(1).setValue(6);
        slider.getThumb(0).setValue(6);
        assertEquals("0.00 km en 0H 0 min | Max Speed: 0.0 km/h", text(his, R.id.distance));

        // A day with one point has an end marker too, which the end thumb moves.
        pickDate(his.findViewById(R.id.fecha), 2025, 3, 11);
        // A single point still makes one polyline with one point before the thumb is moved.
        assertTrue(until(() -> map.getPolylines().get(0).getPoints().size() == 1));
        slider.getThumb(1).setValue(0);
        // The start and end markers both stay when the range holds one entry.
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(-0.15, -78.47), map.getMarkers().get(1).getPosition());
    }

    @Test
    public void lessGprsTrafficIsOfferedOnlyWhileTheCarIsOnline() throws Exception {
        // Tracker 3 is marked offline before the config screen loads its list.
        backend.find("trackers", "id", "3").put("online", false);
        Activity cfg = module(admin(openTracking("")), "config");
        ListView list = cfg.findViewById(R.id.list_configs);
        // Nine rows for the offline car; the loop checks that none of them is the less GPRS
        // traffic option.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9));
        for (int i = 0; i < 9; i++) {
            assertTrue(!cfg.getString(R.string.set_less_gprs_traffic).equals(text(row(list, i), R.id.name)));
        }
    }

    @Test
    public void aTrackerPickedInConfigIsAskedWhetherItIsOnline() throws Exception {
        Activity cfg = module(admin(openTracking("")), "config");
        ListView list = cfg.findViewById(R.id.list_configs);
        // At least nine rows, because tracker 3 is online here and its list can hold more.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 9));
        TrackingJobsTest.socketAnswered(cfg);
        pickDevice(cfg, 1);
        // Picking row 1 switches to tracker 2, whose config list has three rows.
        assertTrue(until(() -> list.getAdapter().getCount() == 3));
        switchRow(list, R.string.commands_5).performClick();
        assertTrue(until(() -> backend.find("tracker_commands", "tracker_id", "2") != null));
        // The command saved for tracker 2 went by sms, the result of asking whether the picked
        // tracker is online.
        assertEquals("sms", backend.find("tracker_commands", "tracker_id", "2").getString("via"));
    }

    @Test
    public void anOfflineCarGetsCommandsBySmsAndASpeedOnlyWithAValue() throws Exception {
        // Marked offline before the commands screen opens, so every command it sends should go by
        // sms.
        backend.find("trackers", "id", "3").put("online", false);
        Activity cmd = module(admin(openTracking("")), "commands");
        ListView list = cmd.findViewById(R.id.list_commands);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8));
        rowNamed(list, R.string.commands_3).performClick();
        positive(dialog());
        // Waits for the J command row, recorded after the confirm dialog's positive button.
        assertTrue(until(() -> backend.find("tracker_commands", "command", "J") != null));
        JSONObject off = backend.find("tracker_commands", "command", "J");
        assertEquals("sms", off.getString("via"));
        // J takes no argument, so it is stored as an empty string rather than left out.
        assertEquals("", off.getString("arg"));

        rowNamed(list, R.string.set_overspeed_alarm).performClick();
        MaterialDialog speed = dialog();
        // An empty value must be refused for the overspeed alarm.
        speed.getInputEditText().setText("");
        positive(speed);
        // Refused with the input_value toast while the dialog stays open for another try.
        assertEquals(cmd.getString(R.string.input_value), ShadowToast.getTextOfLatestToast());
        assertTrue(speed.isShowing());
        // Lets any pending send run, so the missing H row shows that nothing was sent rather than
        // that it was slow.
        settle();
        assertNull(backend.find("tracker_commands", "command", "H"));
    }

    @Test
    public void watchGetsOnlySosAndReportInterval() throws Exception {
        Activity cmd = module(admin(openTracking("")), "commands");
        ListView list = cmd.findViewById(R.id.list_commands);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8));
        ((AppCompatActivity) cmd).getSupportActionBar().getCustomView().performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && dialog().findViewById(R.id.list_devices) != null));
        // Row 0 is the watch; its commands list drops from eight rows to two.
        row((ListView) dialog().findViewById(R.id.list_devices), 0).performClick();
        assertTrue(until(() -> list.getAdapter().getCount() == 2));
        // The two rows left, in order, are commands_1 then commands_2.
        assertEquals(cmd.getString(R.string.commands_1), text(row(list, 0), R.id.name));
        assertEquals(cmd.getString(R.string.commands_2), text(row(list, 1), R.id.name));
    }

    @Test
    public void reportIntervalIsOfferedInTheFormItIsSentAndAPickedOfflineTrackerGetsItBySms() throws Exception {
        Activity cmd = module(admin(openTracking("")), "commands");
        ListView list = cmd.findViewById(R.id.list_commands);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8));
        TrackingJobsTest.socketAnswered(cmd);
        rowNamed(list, R.string.commands_2).performClick();
        MaterialDialog time = dialog();
        // The dialog opens with "30s" in the same form the command sends, and its field stays
        // editable.
        assertEquals("30s", time.getInputEditText().getText().toString());
        assertNotEquals(InputType.TYPE_NULL, time.getInputEditText().getInputType());
        positive(time);
        assertTrue(until(() -> backend.find("tracker_commands", "command", "C") != null));
        // The arg is stored exactly as typed, unit included.
        assertEquals("30s", backend.find("tracker_commands", "command", "C").getString("arg"));

        pickDevice(cmd, 1);
        // Tracker 2's list also has just two commands, so commands_2 is still found by name.
        assertTrue(until(() -> list.getAdapter().getCount() == 2));
        rowNamed(list, R.string.commands_2).performClick();
        MaterialDialog moto = dialog();
        moto.getInputEditText().setText("1m");
        positive(moto);
        assertTrue(until(() -> backend.find("tracker_commands", "tracker_id", "2") != null));
        JSONObject sms = backend.find("tracker_commands", "tracker_id", "2");
        // Tracker 2 is offline in the seed as far as this check goes: its command goes by sms with
        // the typed "1m".
        assertEquals("sms", sms.getString("via"));
        assertEquals("1m", sms.getString("arg"));
    }

    @Test
    public void notificationsWithoutAPlaceAndALeftListDoNotCrash() throws Exception {
        // A panic notification with JSON nulls for lat and lng, to check that a notification with
        // no place can be listed.
        backend.table("tracker_notifications").put(new JSONObject().put("id", "9").put("tracker_id", "3")
                .put("command", "panic").put("args", "").put("lat", JSONObject.NULL).put("lng", JSONObject.NULL)
                .put("created_at", "2025-03-01 07:00:00"));
        Activity tna = module(admin(openTracking("")), "notifications");
        RecyclerView rv = tna.findViewById(R.id.recycler_view);
        // Four items: the one added here plus the seeded notifications.
        assertTrue(until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4));

        // The tracker leaves this account; the list asks again and the user leaves before the reply.
        backend.find("trackers", "id", "3").put("user_id", "61");
        Fragment list = ((AppCompatActivity) tna).getSupportFragmentManager().findFragmentById(R.id.tracking_notifications_fragment);
        ((NETWORK) context()).trackingNotificationsFragment.reload();
        leaveBeforeTheReply(list);
        settle();
        // The fragment is gone and the pending reply did not crash it when it arrived.
        assertTrue(!list.isAdded());
    }

    @Test
    public void placeNeedsANameAndARadius() throws Exception {
        Activity rut = module(admin(openTracking("")), "rutas");
        MapView mapView = rut.findViewById(R.id.mapView);
        MapboxMap map = map(mapView);
        // Three place markers loaded before adding a new place.
        assertTrue(until(() -> map.getMarkers().size() == 3));
        rut.findViewById(R.id.add_place).performClick();
        // After add_place, a tap on the map opens the place dialog for that point.
        tap(mapView, 40, 40);
        MaterialDialog add = dialog();
        EditText name = (EditText) add.findViewById(R.id.name_txt);
        EditText radio = (EditText) add.findViewById(R.id.radio_txt);
        positive(add);
        // The name is checked first; an empty form shows only the name error.
        assertEquals(rut.getString(R.string.error_field_required), String.valueOf(name.getError()));
        name.setText("PARQUE");
        positive(add);
        // With a name but no radius, the radius field gets the error and the dialog stays open.
        assertEquals(rut.getString(R.string.error_field_required), String.valueOf(radio.getError()));
        assertTrue(add.isShowing());
        // No PARQUE row means nothing was saved while the form was incomplete.
        assertNull(backend.find("tracker_rutas", "name", "PARQUE"));
    }

    @Test
    public void trackerPhotoIsNoLongerCheckedForOnceTheEditScreenIsClosed() throws Exception {
        // The uploaded photo does not become reachable on the file server while the user waits.
        boolean[] unreachable = {true};
        // While unreachable[0] is true, every request under s3/photos/ gets null; once it is
        // false, the stored file is returned.
        backend.onPrefix("s3/photos/", false, c -> unreachable[0] ? null : backend.files.get("photos/" + c.rest));
        Activity devices = module(admin(openTracking("")), "devices");
        ListView list = devices.findViewById(R.id.list_devices);
        // Waits for the three trackers before opening row 1.
        assertTrue(until(() -> list.getAdapter().getCount() == 3));
        row(list, 1).performClick();
        Activity trk = TrackingJobsTest.next(devices);
        trk.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // The edit screen is built from the intent the tracker screen started, so it gets the same
        // extras.
        ActivityController<EditTrackerActivity> controller =
                Robolectric.buildActivity(EditTrackerActivity.class, shadowOf(trk).getNextStartedActivity()).setup();
        TrackingJobsTest.pickPhoto(controller.get());
        // Two or more calls show the screen keeps checking for the photo while it is unreachable.
        assertTrue(until(() -> photoChecks() >= 2));
        controller.pause().stop().destroy();
        // Snapshot of the call count when the screen closes.
        int checks = photoChecks();
        // At most one more call is allowed, one that may already be running; more would mean the
        // checks continue after destroy.
        assertFalse(until(() -> photoChecks() > checks + 1));
        unreachable[0] = false;
    }

    private static int photoChecks() {
        // Sums the call counts kept per path in backend.calls for every path under s3/photos/, so
        // checks for any file name count.
        return backend.calls.entrySet().stream().filter(e -> e.getKey().startsWith("s3/photos/")).mapToInt(e -> e.getValue()).sum();
    }

    @Test
    public void addDeviceFormStaysOpenUntilCompleteAndImeiIsUnique() throws Exception {
        Fragment tf = openTracking("");
        MapboxMap map = map(tf.getView().findViewById(R.id.mapview));
        // The add menu item first opens a chooser; gps_autos picks the car form.
        tf.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        dialog().findViewById(R.id.gps_autos).performClick();
        MaterialDialog form = dialog();
        // An empty form must stay open and mark the name field as required.
        positive(form);
        assertTrue(form.isShowing());
        assertEquals(tf.getString(R.string.error_field_required), String.valueOf(((EditText) form.findViewById(R.id.name)).getError()));
        ((EditText) form.findViewById(R.id.name)).setText("Furgoneta");
        ((EditText) form.findViewById(R.id.imei)).setText("359710045000055");
        ((EditText) form.findViewById(R.id.phone)).setText("0987000055");
        ((EditText) form.findViewById(R.id.password)).setText("1234");
        positive(form);
        // A fourth marker shows the complete form saved the tracker and put it on the map.
        assertTrue(until(() -> map.getMarkers().size() == 4));
        assertTrue(!form.isShowing());
        // Choosing gps_autos stores tipo "A" on the new tracker.
        assertEquals("A", backend.find("trackers", "imei", "359710045000055").getString("tipo"));

        tf.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        dialog().findViewById(R.id.gps_motos).performClick();
        form = dialog();
        ((EditText) form.findViewById(R.id.name)).setText("Otra");
        ((EditText) form.findViewById(R.id.imei)).setText("359710045000055");
        ((EditText) form.findViewById(R.id.phone)).setText("0987000056");
        ((EditText) form.findViewById(R.id.password)).setText("1234");
        // The same IMEI for a motorcycle must be refused even though the other fields differ.
        positive(form);
        // The refusal comes back as this exact Spanish toast text from the server side.
        assertTrue(until(() -> "el IMEI ya está registrado".equals(ShadowToast.getTextOfLatestToast())));
    }
}

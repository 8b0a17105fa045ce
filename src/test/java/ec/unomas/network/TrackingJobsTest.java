/*
 * Drives each tracking screen end to end under Robolectric and checks both what the views show and
 * what the test backend then holds. A test signs in and opens the tracking map through
 * openTracking, then either works the map directly or goes through admin and module to one
 * administration screen. Each screen is reached by following the intent the previous one started,
 * with next, so calls must come in the order a user would tap. Every wait goes through until,
 * which advances the main looper in small steps so that map callbacks, socket answers and network
 * replies land before an assertion reads them. Maps, lists and dialogs are looked up by marker
 * title, row position or latest dialog.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import ec.unomas.network.dialogs.SharePinFragment;
import ec.unomas.network.fragments.TrackingFragment;
import ec.unomas.network.tracking.TrackingDevicesActivity;
import ec.unomas.network.tracking.area.RestringirAreaActivity;
import ec.unomas.network.tracking.commands.TrackingSendCommandsActivity;
import ec.unomas.network.tracking.config.TrackingConfigActivity;
import ec.unomas.network.tracking.historial.TrackingHistoryActivity;
import ec.unomas.network.tracking.notifications.TrackingNotificationsActivity;
import ec.unomas.network.tracking.report.TrackingReportActivity;
import ec.unomas.network.tracking.rutas.RutasActivity;
import ec.unomas.network.utils.SessionManager;

/** The GPS tracking jobs, each from the Tracking drawer item, against the backend and socket.io stand-ins. */
public class TrackingJobsTest extends AppTest {
    /**
     * GeoJSON source id that route reads from the map style. A route counts as drawn only once a
     * source under this id exists and holds at least one feature.
     */
    static final String ROUTE_SOURCE = "mapbox-navigation-route-source";

    /** Each test starts from the seed data, with the same trackers. */
    @Before
    public void seedTracking() throws Exception {
        reseed();
    }

    /**
     * Disconnects the application's socket after every test, so a connection from one test is not
     * left open into the next.
     */
    @After
    public void disconnectSocket() {
        ((NETWORK) context()).getSocket().disconnect();
    }

    @Test
    public void trackingMapShowsStateFollowsTheCarAndSharesIt() throws Exception {
        // The style value is stored in the session before launch, and the test expects the map
        // style URI to follow it. Markers are titled by tracker id "1" to "3", and icon() builds
        // each expected icon id from a drawable resource.
        Fragment tf = openTracking("SATELLITE");
        MapView mapView = tf.getView().findViewById(R.id.mapview);
        MapboxMap map = map(mapView);
        assertEquals("mapbox://styles/example-user/satellite-style", map.getStyle().getUri());
        assertEquals(icon(R.drawable.marker_watch), marker(map, "1").getIcon().getId());
        assertEquals(icon(R.drawable.marker_bike_red), marker(map, "2").getIcon().getId());
        assertEquals(icon(R.drawable.marker_car), marker(map, "3").getIcon().getId());

        // The devices button opens a dialog listing the three trackers. Row 2 is tracker 3, and
        // clicking it is expected to select that marker and show its info window.
        tf.getView().findViewById(R.id.devices).performClick();
        ListView devices = (ListView) dialog().findViewById(R.id.list_devices);
        assertEquals(3, devices.getAdapter().getCount());
        row(devices, 2).performClick();
        Marker car = marker(map, "3");
        assertEquals("CAMIONETA ROJA", text(infoWindow(mapView), R.id.title));
        // The status image can only turn online after an answer arrives, so it is polled with
        // until rather than read once.
        assertTrue(until(() -> imageOf(infoWindow(mapView), R.id.status) == R.drawable.status_online));
        assertEquals(R.drawable.baseline_visibility_off_black_24, imageOf(infoWindow(mapView), R.id.follow));
        LatLng before = car.getPosition();
        // The car must first move away from its starting position, and the camera must then be
        // centred on the new one. Together these show that the map follows the selected car at
        // zoom 17.
        assertTrue(until(() -> !car.getPosition().equals(before) && map.getCameraPosition().target.equals(car.getPosition())));
        assertEquals(17, map.getCameraPosition().zoom, 0);

        infoWindow(mapView).findViewById(R.id.share).performClick();
        // Settling first lets the fragment transaction started by the share click run, so the
        // dialog fragment can be found by its tag.
        settle();
        DialogFragment share = (DialogFragment) tf.getParentFragmentManager().findFragmentByTag("share_car_location");
        assertTrue(share instanceof SharePinFragment);
        ListView friends = share.getView().findViewById(R.id.list_friends);
        // The friends list fills asynchronously, and two friends are expected.
        assertTrue(until(() -> friends.getAdapter().getCount() == 2));
        assertEquals("Luis Pérez", text(row(friends, 0), R.id.name));
        row(friends, 0).performClick();
        assertTrue(until(() -> context().getString(R.string.shared_location).equals(ShadowToast.getTextOfLatestToast())));
        // Sharing with the first friend is expected to write a shared_locations record for user 61
        // that points at tracker 3 with type car.
        JSONObject shared = backend.find("shared_locations", "user_id", "61");
        assertEquals("3", shared.getString("item_id"));
        assertEquals("car", shared.getString("type"));
    }

    @Test
    public void mapWaitsForItselfAndForLocationGrantedAtThePromptBeforeLoadingTrackers() throws Exception {
        // This test grants location only after launch, so it cannot use openTracking, which grants
        // first.
        signIn("patrocinador");
        MainActivity main = (MainActivity) Launcher.launchApp();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tracking));
        main.getSupportFragmentManager().executePendingTransactions();
        TrackingFragment tf = (TrackingFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Refresh is pressed before location is granted, so the test expects the map to stay
        // empty.
        tf.getView().findViewById(R.id.refresh).performClick();
        MapView mapView = tf.getView().findViewById(R.id.mapview);
        MapboxMap map = map(mapView);
        settle();
        assertEquals(0, map.getMarkers().size());

        // Granting alone is not enough. The activity's permission callback is then called by hand
        // with request code 0 and both results 0 (PERMISSION_GRANTED), and only after that are the
        // three trackers expected.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0, 0});
        assertTrue(until(() -> map.getMarkers().size() == 3));
        map.selectMarker(marker(map, "3"));
        assertEquals("CAMIONETA ROJA", text(infoWindow(mapView), R.id.title));
    }

    @Test
    public void locationUpdatesStartAgainWhenTheMapComesBack() throws Exception {
        signIn("patrocinador");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // An ActivityController is used instead of Launcher so the test can drive the lifecycle
        // below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tracking));
        settle();
        Fragment tf = main.getSupportFragmentManager().findFragmentById(R.id.container);
        MapboxMap map = map(tf.getView().findViewById(R.id.mapview));
        assertTrue(until(() -> map.getMarkers().size() == 3));
        SessionManager session = new SessionManager(context());
        // The same double literal is passed in and compared, so the exact == in the wait holds
        // once the fix reaches the session.
        gpsFix(-0.18, -78.48);
        assertTrue(until(() -> session.getLat() == -0.18));

        // A full pause, stop, restart, start and resume. The second fix must still reach the
        // session, which shows location updates are requested again when the activity resumes.
        controller.pause().stop();
        controller.restart().start().resume();
        gpsFix(-0.19, -78.49);
        assertTrue(until(() -> session.getLat() == -0.19));
    }

    @Test
    public void adminGridOpensEachModule() throws Exception {
        Activity adm = admin(openTracking(""));
        GridView grid = adm.findViewById(R.id.grid_view);
        assertTrue(until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8));
        // The order must match the tiles in the admin grid, which is also the order of the codes
        // in module().
        Class<?>[] screens = {TrackingDevicesActivity.class, TrackingHistoryActivity.class, RestringirAreaActivity.class,
                TrackingNotificationsActivity.class, TrackingSendCommandsActivity.class, TrackingConfigActivity.class,
                RutasActivity.class, TrackingReportActivity.class};
        for (int i = 0; i < screens.length; i++) {
            row(grid, i).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // activity started by that tile's click.
            assertEquals(screens[i].getName(), shadowOf(adm).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deviceScreenRoutesToTheCarLaunchesNavigationAndStopsTheEngine() throws Exception {
        // The fix is set before the map opens, so the user's position is known when the route is
        // asked for. The route's first point is that fix, read longitude first as GeoJSON stores
        // it.
        gpsFix(-0.2, -78.5);
        Fragment tf = openTracking("");
        MapView mapView = tf.getView().findViewById(R.id.mapview);
        MapboxMap map = map(mapView);
        map.selectMarker(marker(map, "3"));
        infoWindow(mapView).findViewById(R.id.directions).performClick();
        Activity tda = next(tf.getActivity());
        MapboxMap tmap = map(tda.findViewById(R.id.mapView));
        assertTrue(until(() -> route(tmap) != null));
        List<Point> route = route(tmap);
        assertEquals(-78.5, route.get(0).longitude(), 1e-6);
        assertEquals(-0.2, route.get(0).latitude(), 1e-6);
        // The directions screen is expected to hold one marker, for the car, with its title and
        // device number as the snippet.
        Marker car = tmap.getMarkers().get(0);
        assertEquals("CAMIONETA ROJA", car.getTitle());
        assertEquals("359710045000033", car.getSnippet());
        // The route is expected to end near the car, within 0.01 degrees of its latitude.
        assertEquals(car.getPosition().getLatitude(), route.get(route.size() - 1).latitude(), 0.01);

        tda.findViewById(R.id.tracker).performClick();
        assertEquals(17, tmap.getCameraPosition().zoom, 0);
        // The navigate action is expected to start an outside navigation intent whose URI carries
        // the car's latitude, which starts with -0.17.
        tda.onOptionsItemSelected(new RoboMenuItem(R.id.action_navegar));
        Intent navigation = shadowOf(tda).getNextStartedActivity();
        assertTrue(navigation.getData().toString().startsWith("google.navigation:q=-0.17"));

        assertEquals(View.VISIBLE, tda.findViewById(R.id.vehicle_menu).getVisibility());
        // Power-off asks for confirmation first. After the positive button, the backend should
        // hold command "J" for tracker 3, engine OFF, and stop set in its config.
        tda.findViewById(R.id.power_off).performClick();
        positive(dialog());
        assertTrue(until(() -> context().getString(R.string.sended).equals(ShadowToast.getTextOfLatestToast())));
        JSONObject command = backend.find("tracker_commands", "command", "J");
        assertEquals("3", command.getString("tracker_id"));
        assertEquals("OFF", backend.find("trackers", "id", "3").getString("engine"));
        assertTrue(backend.find("tracker_configs", "tracker_id", "3").getBoolean("stop"));
    }

    @Test
    public void restrictedAreaIsDrawnSavedAndTheCarShownOnline() throws Exception {
        // The restrict button is only shown once the screen has loaded, so the test waits for it
        // before drawing.
        Activity area = module(admin(openTracking("")), "restringir_area");
        MapView mapView = area.findViewById(R.id.mapView);
        MapboxMap map = map(mapView);
        assertTrue(until(() -> area.findViewById(R.id.restringir).getVisibility() == View.VISIBLE));
        area.findViewById(R.id.restringir).performClick();
        // The instruction toast is read without until, so it must appear as soon as the button is
        // clicked.
        assertEquals(context().getString(R.string.draw_instruction), ShadowToast.getTextOfLatestToast());
        // One stroke through the four corners of a square from (60,60) to (200,200) in pixels.
        drag(mapView, 60, 60, 200, 60, 200, 200, 60, 200);
        assertEquals(View.VISIBLE, area.findViewById(R.id.save_area).getVisibility());
        area.findViewById(R.id.save_area).performClick();
        assertTrue(until(() -> area.findViewById(R.id.delete_area).getVisibility() == View.VISIBLE));
        assertEquals(context().getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Four corners go in and five points are expected out. This matches the closed ring a
        // GeoJSON polygon keeps, where the first point is repeated at the end.
        assertEquals(5, backend.find("tracker_areas", "tracker_id", "3").getJSONArray("points").length());
        GeoJsonSource stored = (GeoJsonSource) map.getStyle().getSource("POLYGON_FILL_LAYER_SOURCE_ID");
        assertTrue(until(() -> stored.getGeoJson() instanceof Polygon));
        Polygon drawn = (Polygon) stored.getGeoJson();
        assertEquals(5, drawn.coordinates().get(0).size());

        map.selectMarker(marker(map, "3"));
        assertEquals("CAMIONETA ROJA", text(infoWindow(mapView), R.id.title));
        assertTrue(until(() -> imageOf(infoWindow(mapView), R.id.status) == R.drawable.status_online));
    }

    @Test
    public void configSwitchesSendCommandsAndTheServerKeepsThem() throws Exception {
        // config() and the command checks below all read tracker 3, which is the tracker this
        // screen works on.
        Activity cfg = module(admin(openTracking("")), "config");
        ListView list = cfg.findViewById(R.id.list_configs);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 9));
        // The test waits for is_active before any switch is touched. The last assertion expects
        // one of the switch commands to go out over the socket.
        socketAnswered(cfg);
        Switch silent = switchRow(list, R.string.silent);
        assertFalse(silent.isChecked());
        // The silent switch is expected to send a command and set silent in tracker 3's stored
        // config.
        silent.performClick();
        assertTrue(until(() -> context().getString(R.string.sended).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(config().getBoolean("silent"));

        // This switch is expected to answer with a toast naming the receiving tracker. It should
        // also set arm in the config and record command "L" with via "socket".
        switchRow(list, R.string.commands_7).performClick();
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("recibido por CAMIONETA ROJA")));
        assertTrue(config().getBoolean("arm"));
        assertEquals("socket", backend.find("tracker_commands", "command", "L").getString("via"));
    }

    @Test
    public void trackerDetailIsEditedWithItsPasswordRuleAndGetsAPhoto() throws Exception {
        Activity devices = module(admin(openTracking("")), "devices");
        ListView list = devices.findViewById(R.id.list_devices);
        assertTrue(until(() -> list.getAdapter().getCount() == 3));
        // Row 1 of the devices list is tracker 2. In its detail list, row 0 shows the name and row
        // 3 the four-digit password.
        row(list, 1).performClick();
        Activity trk = next(devices);
        ListView data = trk.findViewById(R.id.list_data);
        assertEquals("MOTO DE REPARTO", text(row(data, 0), R.id.name));
        assertEquals("4321", text(row(data, 3), R.id.name));

        trk.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Activity edt = next(trk);
        EditText password = edt.findViewById(R.id.tracker_password);
        // Submitting without changes is expected to fail the six-character rule on the password
        // field and leave the screen open.
        edt.findViewById(R.id.update_btn).performClick();
        assertEquals(context().getString(R.string.error_length_6), String.valueOf(password.getError()));
        ((EditText) edt.findViewById(R.id.tracker_name)).setText("moto roja");
        password.setText("432100");
        edt.findViewById(R.id.update_btn).performClick();
        assertTrue(until(edt::isFinishing));
        // row() builds a fresh view from the adapter, so it shows the adapter's data after the
        // edit rather than a stale row.
        assertEquals("MOTO ROJA", text(row(data, 0), R.id.name));
        assertEquals("MOTO ROJA", backend.find("trackers", "id", "2").getString("name"));
        assertEquals("432100", backend.find("trackers", "id", "2").getString("password"));

        trk.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Activity edit = next(trk);
        // The current photo name is captured before the pick. After it, the name must change and
        // backend.files must hold the upload under "photos/" plus the new name.
        String photo = ((NETWORK) context()).currentTracker.getPhoto();
        pickPhoto(edit);
        assertTrue(until(() -> !photo.equals(((NETWORK) context()).currentTracker.getPhoto())));
        assertTrue(backend.files.containsKey("photos/" + ((NETWORK) context()).currentTracker.getPhoto()));
    }

    @Test
    public void alarmNotificationOpensItsPlaceWithARoute() throws Exception {
        // This fix becomes the start of the route to the alarm, so the route's first point has
        // latitude -0.2.
        gpsFix(-0.2, -78.5);
        Activity adm = admin(openTracking(""));
        // Removing the counter first makes the count checked below cover only this screen's
        // opening.
        backend.calls.remove("tracking/notifications");
        Activity tna = module(adm, "notifications");
        RecyclerView rv = tna.findViewById(R.id.recycler_view);
        assertTrue(until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4));
        settle();
        // One opening asks for the first page once; a second ask could go out for page 2 and empty the list.
        assertEquals(1, (int) backend.calls.get("tracking/notifications"));
        View first = holder(rv, 0);
        assertEquals("Alerta de pánico", text(first, R.id.title));
        // Clicking the first alarm is expected to open DirectionsActivity, with its marker at the
        // alarm and the route ending there at latitude -0.16.
        first.findViewById(R.id.item).performClick();
        Activity place = next(tna);
        assertEquals(DirectionsActivity.class, place.getClass());
        MapboxMap map = map(place.findViewById(R.id.mapView));
        assertTrue(until(() -> route(map) != null));
        Marker alarm = map.getMarkers().get(0);
        assertEquals("Alerta de pánico", alarm.getTitle());
        assertEquals(new LatLng(-0.16, -78.48), alarm.getPosition());
        List<Point> route = route(map);
        assertEquals(-0.16, route.get(route.size() - 1).latitude(), 1e-6);
        assertEquals(-0.2, route.get(0).latitude(), 1e-6);
    }

    @Test
    public void placesAreAddedEditedLocatedAndRemoved() throws Exception {
        gpsFix(-0.2, -78.5);
        Activity rut = module(admin(openTracking("")), "rutas");
        MapView mapView = rut.findViewById(R.id.mapView);
        MapboxMap map = map(mapView);
        // The places screen is expected to start with three markers before anything is added.
        assertTrue(until(() -> map.getMarkers().size() == 3));
        rut.findViewById(R.id.add_place).performClick();
        // tap waits past the double-tap time, so the map takes this as a single tap that sets
        // where the new place goes.
        tap(mapView, 40, 40);
        MaterialDialog add = dialog();
        ((EditText) add.findViewById(R.id.name_txt)).setText("GIMNASIO");
        ((EditText) add.findViewById(R.id.radio_txt)).setText("200");
        positive(add);
        // The info window describes the new place with its radius in metres, taken from the
        // dialog.
        assertTrue(until(() -> "RADIO: 200 mts".equals(text(infoWindow(mapView), R.id.description))));
        JSONObject gym = backend.find("tracker_rutas", "name", "GIMNASIO");
        assertEquals("3", gym.getString("tracker_id"));
        // The place's record belongs to tracker 3, and its marker is titled by the record id.
        assertNotNull(marker(map, gym.getString("id")));

        infoWindow(mapView).findViewById(R.id.edit).performClick();
        MaterialDialog edit = dialog();
        assertEquals("200", ((EditText) edit.findViewById(R.id.radio_txt)).getText().toString());
        ((EditText) edit.findViewById(R.id.radio_txt)).setText("300");
        positive(edit);
        assertTrue(until(() -> "RADIO: 300 mts".equals(text(infoWindow(mapView), R.id.description))));
        // gym was found before the edit. Reading 300 from it relies on find returning the stored
        // record and the edit changing that record.
        assertEquals(300, gym.getInt("radio"));

        ListView places = listPlaces(rut);
        assertEquals("CASA", text(row(places, 0), R.id.name));
        // Clicking a listed place is expected to centre the camera on it and open its info window,
        // while the added place keeps the marker count at 4.
        row(places, 0).performClick();
        assertEquals("CASA", text(infoWindow(mapView), R.id.title));
        assertEquals(new LatLng(-0.18, -78.48), map.getCameraPosition().target);
        assertEquals(4, map.getMarkers().size());

        // The list dialog is opened again to get a fresh list before removing. Row 1 holds the
        // place with id 2, whose marker and record must both disappear after confirming.
        places = listPlaces(rut);
        row(places, 1).findViewById(R.id.remove).performClick();
        positive(dialog());
        assertTrue(until(() -> marker(map, "2") == null));
        assertNull(backend.find("tracker_rutas", "id", "2"));
    }

    @Test
    public void historyOfADayDrawsTheRouteWithDistanceAndTimes() throws Exception {
        // Opening with no day picked is expected to give the no-data toast and keep the seek bar
        // hidden.
        Activity his = module(admin(openTracking("")), "historial");
        MapboxMap map = map(his.findViewById(R.id.mapView));
        assertTrue(until(() -> context().getString(R.string.no_data_found).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, his.findViewById(R.id.seekBar).getVisibility());
        // Month is given 1 to 12, and pickDate turns it into the picker's zero-based month.
        pickDate(his.findViewById(R.id.fecha), 2025, 3, 10);
        assertTrue(until(() -> map.getPolylines().size() == 1));
        assertEquals("2025-03-10", ((TextView) his.findViewById(R.id.fecha)).getText().toString());
        Polyline route = map.getPolylines().get(0);
        // The day's track has five points. The first marker sits at the track's start and the
        // second at its end.
        assertEquals(5, route.getPoints().size());
        assertEquals(new LatLng(-0.2, -78.5), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(-0.16, -78.48), map.getMarkers().get(1).getPosition());
        // Distance, time and speed come from the same seeded day that the report test reads. Start
        // 08:00:00 and end 09:45:00 give the "1H 45 min" shown here.
        assertEquals("4.97 km en 1H 45 min | Max Speed: 52.0 km/h", text(his, R.id.distance));
    }

    @Test
    public void commandsAreSentBySmsAndOverTheSocket() throws Exception {
        Activity cmd = module(admin(openTracking("")), "commands");
        ListView list = cmd.findViewById(R.id.list_commands);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8));
        socketAnswered(cmd);
        // This command is expected to be confirmed and then sent by SMS, with the command text
        // recorded as "help me".
        rowNamed(list, R.string.commands_1).performClick();
        positive(dialog());
        assertTrue(until(() -> context().getString(R.string.sended).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("sms", backend.find("tracker_commands", "command", "help me").getString("via"));

        rowNamed(list, R.string.set_overspeed_alarm).performClick();
        MaterialDialog speed = dialog();
        // The overspeed dialog is expected to come prefilled with the stored limit, shown as
        // "80.0".
        assertEquals("80.0", speed.getInputEditText().getText().toString());
        speed.getInputEditText().setText("95");
        positive(speed);
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("recibido por CAMIONETA ROJA")));
        // The typed limit 95 is expected to go out as command "H" with argument "095", padded to
        // three digits, and to be kept in the config as kmh 95.
        assertEquals("095", backend.find("tracker_commands", "command", "H").getString("arg"));
        assertEquals(95, config().getInt("kmh"));
    }

    @Test
    public void devicesListAndDayReport() throws Exception {
        Activity adm = admin(openTracking(""));
        Activity devices = module(adm, "devices");
        ListView list = devices.findViewById(R.id.list_devices);
        assertTrue(until(() -> list.getAdapter().getCount() == 3));
        // The devices list is expected in tracker id order, so row 0 is tracker 1 and row 2 is
        // tracker 3.
        assertEquals("RELOJ DE SOFIA", text(row(list, 0), R.id.name));
        assertEquals("CAMIONETA ROJA", text(row(list, 2), R.id.name));

        Activity report = module(adm, "report");
        // The report screen works on tracker 3, whose name ends its title, and it also opens with
        // the no-data toast.
        assertTrue(report.getTitle().toString().endsWith("CAMIONETA ROJA"));
        assertTrue(until(() -> context().getString(R.string.no_data_found).equals(ShadowToast.getTextOfLatestToast())));
        pickDate(report.findViewById(R.id.report_date), 2025, 3, 10);
        ListView rows = report.findViewById(R.id.report_list);
        assertTrue(until(() -> rows.getAdapter() != null));
        // Rows 1 to 6 hold the point count, distance, start time, end time, duration and top
        // speed. The duration follows from 08:00:00 to 09:45:00, giving 1H 45 min.
        assertEquals("5", text(row(rows, 1), R.id.value));
        assertEquals("4.97 km", text(row(rows, 2), R.id.value));
        assertEquals("08:00:00", text(row(rows, 3), R.id.value));
        assertEquals("09:45:00", text(row(rows, 4), R.id.value));
        assertEquals("1H 45 min", text(row(rows, 5), R.id.value));
        assertEquals("52.0 km/h", text(row(rows, 6), R.id.value));
    }

    // ---- helpers (shared with TrackingRulesTest) ----

    /** Signs in, grants location, opens the Tracking drawer item and waits for the three trackers. */
    static Fragment openTracking(String style) throws Exception {
        signIn("patrocinador");
        // The style must be in the session before launch so the map reads it on creation. An empty
        // string is passed when a test does not care which style is used.
        new SessionManager(context()).setValue("style", style);
        // Location is granted before launch, so the map can load trackers without the permission
        // prompt the second test goes through.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = (MainActivity) Launcher.launchApp();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tracking));
        settle();
        Fragment tf = main.getSupportFragmentManager().findFragmentById(R.id.container);
        MapboxMap map = map(tf.getView().findViewById(R.id.mapview));
        assertTrue(until(() -> map.getMarkers().size() == 3));
        return tf;
    }

    /**
     * Picks the administration menu item on the tracking fragment and returns the admin screen it
     * starts.
     */
    static Activity admin(Fragment tf) throws Exception {
        tf.onOptionsItemSelected(new RoboMenuItem(R.id.administration));
        return next(tf.getActivity());
    }

    /** Taps the module tile with that code in the admin grid and returns the screen it opens. */
    static Activity module(Activity adm, String code) throws Exception {
        GridView grid = adm.findViewById(R.id.grid_view);
        assertTrue(until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        // Same order as the grid tiles and the screens array in adminGridOpensEachModule. For
        // example, "config" is index 5.
        String[] codes = {"devices", "historial", "restringir_area", "notifications", "commands", "config", "rutas", "report"};
        row(grid, java.util.Arrays.asList(codes).indexOf(code)).performClick();
        Activity screen = next(adm);
        // Settling lets the new screen run its first tasks before the caller starts reading its
        // views.
        settle();
        return screen;
    }

    /** Lets the socket connect and the stand-in answer what the screen asked on it (vehicle_online). */
    /** Waits until the socket has told screen that its tracker is online (its is_active flag). */
    static void socketAnswered(Activity screen) throws InterruptedException {
        // Reads the private is_active field by reflection. If it never turns true within the
        // deadline, until returns false and the assertion fails.
        assertTrue(until(() -> ReflectionHelpers.<Boolean>getField(screen, "is_active")));
    }

    /** On the tracker edit screen, picks a new photo from the gallery, which uploads it. */
    static void pickPhoto(Activity edit) throws Exception {
        edit.findViewById(R.id.photo).performClick();
        // The photo click opens a chooser dialog, and its gallery entry starts an activity for a
        // result, which the shadow records.
        dialog().getCustomView().findViewById(R.id.gallery).performClick();
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // Writes a real 8 by 8 PNG to the cache directory, so the app has an actual image file
        // behind the returned URI.
        File png = new File(context().getCacheDir(), "moto.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Delivers RESULT_OK with the file URI to the request that matches the recorded intent.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    static Activity next(Activity from) throws Exception {
        // Takes the intent most recently started by from, removing it from the shadow, and passes
        // it to Launcher.follow.
        return Launcher.follow(shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main looper, its clock moving on, until condition holds (at most 10 seconds). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each pass also moves the looper clock 100 ms and runs
        // what falls due, so a task posted one second ahead runs by about the tenth pass.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            // The short real sleep gives background threads, such as network and socket callbacks,
            // time to post their results to the main looper.
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    static MapboxMap map(View mapView) throws InterruptedException {
        // A one-slot array holds the map, because the lambda cannot assign a local variable.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) mapView).getMapAsync(m -> map[0] = m);
        // The wait covers both the async map callback and style loading, since sources and markers
        // are read from the style.
        until(() -> map[0] != null && map[0].getStyle() != null);
        return map[0];
    }

    static Marker marker(MapboxMap map, String title) {
        // Returns the first marker with that title, or null when none has it. Tests use null to
        // check that a marker was removed.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    static String icon(int drawable) {
        // Gives the icon id the test expects for a drawable: "icon_" followed by the resource id
        // number.
        return "icon_" + drawable;
    }

    /** The info window the map shows for its selected marker. */
    static View infoWindow(MapView mapView) {
        // Takes the MapView's last child as the info window. With no children it returns the
        // MapView itself, so lookups on it still run and give null.
        return mapView.getChildCount() == 0 ? mapView : mapView.getChildAt(mapView.getChildCount() - 1);
    }

    static int imageOf(View root, int id) {
        ImageView image = root.findViewById(id);
        // Gives 0 when the view or its drawable is missing, and otherwise the resource id the
        // drawable was created from.
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        TextView t = root.findViewById(id);
        // Gives null when no TextView has that id, which lets callers compare against absent
        // views.
        return t == null ? null : t.getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row with no view to reuse. Clicking it fires only listeners the adapter set
     * on the row, not the list's item-click listener.
     */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static View rowNamed(AdapterView<?> list, int name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Compares each row's R.id.name text with the label string, and throws if no row
            // matches.
            if (context().getString(name).equals(text(row, R.id.name))) return row;
        }
        throw new AssertionError("no row " + context().getString(name));
    }

    static Switch switchRow(ListView list, int name) {
        // In these rows the view under R.id.name is itself the Switch, carrying the label.
        return (Switch) rowNamed(list, name).findViewById(R.id.name);
    }

    static View holder(RecyclerView rv, int position) {
        // Measures and lays out the list at a fixed 480 by 800. Without a layout pass the
        // RecyclerView binds no holders and the lookup below finds none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static MaterialDialog dialog() {
        // Casts the latest dialog shown, so it must be called right after the action that opened a
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void positive(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static JSONObject config() {
        // Tracker 3's config record, the tracker that the config and commands screens act on.
        return backend.find("tracker_configs", "tracker_id", "3");
    }

    /** The points of the route the navigation stand-in drew on the map, or null before one is drawn. */
    static List<Point> route(MapboxMap map) {
        // Null before the source exists or while it holds no features. Otherwise it gives the
        // first feature's LineString points, with longitude first.
        GeoJsonSource source = (GeoJsonSource) map.getStyle().getSource(ROUTE_SOURCE);
        if (source == null) return null;
        List<Feature> features = ((FeatureCollection) source.getGeoJson()).features();
        return features.isEmpty() ? null : ((LineString) features.get(0).geometry()).coordinates();
    }

    static void gpsFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current time and handed to the LocationManager shadow, which
        // passes it to the location listeners registered there.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Opens the date picker behind button and picks the day (month 1-12). */
    static void pickDate(View button, int year, int month, int day) throws InterruptedException {
        button.performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 3 is passed as 2.
        picker.updateDate(year, month - 1, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** One finger stroke through the given screen points (x, y pairs). */
    static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share downTime t, and event time grows by 10 ms per array index. With
            // eight values the events fall at t, t+20, t+40 and t+60: DOWN first, UP last, MOVE
            // between.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A single tap on the map view, confirmed once the double-tap time has passed. */
    static void tap(View view, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // Down and up 50 ms apart at the same point give one short tap.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Idling 500 ms moves the looper past the platform double-tap timeout, so the tap is
        // confirmed as single.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static ListView listPlaces(Activity rut) throws InterruptedException {
        rut.findViewById(R.id.list_places).performClick();
        settle();
        // The places list is a dialog fragment found by its tag once the click's transaction has
        // run. The helper then waits for three rows before returning the list.
        DialogFragment list = (DialogFragment) ((AppCompatActivity) rut).getSupportFragmentManager().findFragmentByTag("list_places");
        ListView places = list.getView().findViewById(R.id.list_rutas);
        until(() -> places.getAdapter().getCount() == 3);
        return places;
    }
}

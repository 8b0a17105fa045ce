package ec.unomas.network;

import static ec.unomas.network.TrackingJobsTest.admin;
import static ec.unomas.network.TrackingJobsTest.dialog;
import static ec.unomas.network.TrackingJobsTest.infoWindow;
import static ec.unomas.network.TrackingJobsTest.map;
import static ec.unomas.network.TrackingJobsTest.marker;
import static ec.unomas.network.TrackingJobsTest.module;
import static ec.unomas.network.TrackingJobsTest.openTracking;
import static ec.unomas.network.TrackingJobsTest.pickDate;
import static ec.unomas.network.TrackingJobsTest.positive;
import static ec.unomas.network.TrackingJobsTest.row;
import static ec.unomas.network.TrackingJobsTest.rowNamed;
import static ec.unomas.network.TrackingJobsTest.tap;
import static ec.unomas.network.TrackingJobsTest.text;
import static ec.unomas.network.TrackingJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.apptik.widget.MultiSlider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules the tracking jobs rest on: time ago and distance, history range, command availability, place and form checks. */
public class TrackingRulesTest extends AppTest {
    private final TrackingJobsTest jobs = new TrackingJobsTest();

    @Before
    public void seedTracking() throws Exception {
        jobs.seedTracking();
    }

    @After
    public void disconnectSocket() {
        jobs.disconnectSocket();
    }

    @Test
    @Config(qualifiers = "es")
    public void infoWindowTellsHowLongAgoTheTrackerReportedAndItsSpeed() throws Exception {
        String fiveMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 5 * 60_000 - 10_000));
        backend.find("trackers", "id", "1").put("tracked_at", fiveMinutesAgo).put("speed", 3.5);
        Fragment tf = openTracking("");
        MapView mapView = tf.getView().findViewById(R.id.mapview);
        MapboxMap map = map(mapView);
        map.selectMarker(marker(map, "1"));
        assertEquals("Hace 5 minutos a 3.5 km/h", text(infoWindow(mapView), R.id.description));
    }

    @Test
    public void historyRangeRedrawsTheRouteBetweenTheThumbs() throws Exception {
        Activity his = module(admin(openTracking("")), "historial");
        MapboxMap map = map(his.findViewById(R.id.mapView));
        pickDate(his.findViewById(R.id.fecha), 2025, 3, 10);
        assertTrue(until(() -> map.getPolylines().size() == 1));
        MultiSlider slider = his.findViewById(R.id.seekBar);
        slider.getThumb(1).setValue(4);
        slider.getThumb(0).setValue(1);
        // Entries 1 to 3; entry 2 has no fix (0, 0), so the distance runs from entry 1 to entry 3.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals("1.24 km en 0H 20 min | Max Speed: 52.0 km/h", text(his, R.id.distance));
        Marker end = map.getMarkers().get(1);
        assertEquals("08:40:00 a 47 km/h", end.getSnippet());

        slider.getThumb(1).setValue(6);
        slider.getThumb(0).setValue(6);
        assertEquals("0.00 km en 0H 0 min | Max Speed: 0.0 km/h", text(his, R.id.distance));
    }

    @Test
    public void lessGprsTrafficIsOfferedOnlyWhileTheCarIsOnline() throws Exception {
        backend.find("trackers", "id", "3").put("online", false);
        Activity cfg = module(admin(openTracking("")), "config");
        ListView list = cfg.findViewById(R.id.list_configs);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9));
        for (int i = 0; i < 9; i++) {
            assertTrue(!cfg.getString(R.string.set_less_gprs_traffic).equals(text(row(list, i), R.id.name)));
        }
    }

    @Test
    public void anOfflineCarGetsCommandsBySmsAndASpeedOnlyWithAValue() throws Exception {
        backend.find("trackers", "id", "3").put("online", false);
        Activity cmd = module(admin(openTracking("")), "commands");
        ListView list = cmd.findViewById(R.id.list_commands);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8));
        rowNamed(list, R.string.commands_3).performClick();
        positive(dialog());
        assertTrue(until(() -> backend.find("tracker_commands", "command", "J") != null));
        JSONObject off = backend.find("tracker_commands", "command", "J");
        assertEquals("sms", off.getString("via"));
        assertEquals("", off.getString("arg"));

        rowNamed(list, R.string.set_overspeed_alarm).performClick();
        MaterialDialog speed = dialog();
        speed.getInputEditText().setText("");
        positive(speed);
        assertEquals(cmd.getString(R.string.input_value), ShadowToast.getTextOfLatestToast());
        assertTrue(speed.isShowing());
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
        row((ListView) dialog().findViewById(R.id.list_devices), 0).performClick();
        assertTrue(until(() -> list.getAdapter().getCount() == 2));
        assertEquals(cmd.getString(R.string.commands_1), text(row(list, 0), R.id.name));
        assertEquals(cmd.getString(R.string.commands_2), text(row(list, 1), R.id.name));
    }

    @Test
    public void placeNeedsANameAndARadius() throws Exception {
        Activity rut = module(admin(openTracking("")), "rutas");
        MapView mapView = rut.findViewById(R.id.mapView);
        MapboxMap map = map(mapView);
        assertTrue(until(() -> map.getMarkers().size() == 3));
        rut.findViewById(R.id.add_place).performClick();
        tap(mapView, 40, 40);
        MaterialDialog add = dialog();
        EditText name = (EditText) add.findViewById(R.id.name_txt);
        EditText radio = (EditText) add.findViewById(R.id.radio_txt);
        positive(add);
        assertEquals(rut.getString(R.string.error_field_required), String.valueOf(name.getError()));
        name.setText("PARQUE");
        positive(add);
        assertEquals(rut.getString(R.string.error_field_required), String.valueOf(radio.getError()));
        assertTrue(add.isShowing());
        assertNull(backend.find("tracker_rutas", "name", "PARQUE"));
    }

    @Test
    public void addDeviceFormStaysOpenUntilCompleteAndImeiIsUnique() throws Exception {
        Fragment tf = openTracking("");
        MapboxMap map = map(tf.getView().findViewById(R.id.mapview));
        tf.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        dialog().findViewById(R.id.gps_autos).performClick();
        MaterialDialog form = dialog();
        positive(form);
        assertTrue(form.isShowing());
        assertEquals(tf.getString(R.string.error_field_required), String.valueOf(((EditText) form.findViewById(R.id.name)).getError()));
        ((EditText) form.findViewById(R.id.name)).setText("Furgoneta");
        ((EditText) form.findViewById(R.id.imei)).setText("359710045000055");
        ((EditText) form.findViewById(R.id.phone)).setText("0987000055");
        ((EditText) form.findViewById(R.id.password)).setText("1234");
        positive(form);
        assertTrue(until(() -> map.getMarkers().size() == 4));
        assertTrue(!form.isShowing());
        assertEquals("A", backend.find("trackers", "imei", "359710045000055").getString("tipo"));

        tf.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        dialog().findViewById(R.id.gps_motos).performClick();
        form = dialog();
        ((EditText) form.findViewById(R.id.name)).setText("Otra");
        ((EditText) form.findViewById(R.id.imei)).setText("359710045000055");
        ((EditText) form.findViewById(R.id.phone)).setText("0987000056");
        ((EditText) form.findViewById(R.id.password)).setText("1234");
        positive(form);
        assertTrue(until(() -> "el IMEI ya está registrado".equals(ShadowToast.getTextOfLatestToast())));
    }
}

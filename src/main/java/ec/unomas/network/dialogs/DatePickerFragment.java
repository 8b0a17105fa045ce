/*
 * Wraps a platform DatePickerDialog. onCreateDialog seeds it from the "fecha" argument, and
 * onDateSet formats the choice back to text. The host is cast according to the "activity"
 * argument, so that name must match the activity that really shows the dialog.
 */
package ec.unomas.network.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import ec.unomas.network.JoinActivity;
import ec.unomas.network.SingupActivity;
import ec.unomas.network.tracking.historial.TrackingHistoryActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker that starts at the "fecha" argument (yyyy-MM-dd) and hands the picked date, in the
 * same format, to the host activity named in the "activity" argument.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Locale.US keeps the digits ASCII whatever the device language. The same format is used to
     * parse and to print, so a date survives the round trip.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public DatePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // If "fecha" is absent or unparseable, the caught exception leaves c at today's date.
        try {
            c.setTime(sdf.parse(getArguments().getString("fecha")));
        } catch (ParseException | NullPointerException e) {
        }
        // Calendar.MONTH is zero-based, matching what DatePickerDialog expects.
        return new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // The picker's month is zero-based too. For example, picking 5 March gives month 2, which
        // formats as yyyy-03-05.
        c.set(year, month, day);
        String fecha = sdf.format(c.getTime());

        // Each activity name maps to a different setter. An unknown name drops the date.
        String activity = getArguments().getString("activity");
        if ("JoinActivity".equals(activity))
            ((JoinActivity) getActivity()).setDateOfBirth(fecha);
        else if ("SingupActivity".equals(activity))
            ((SingupActivity) getActivity()).setDateOfBirth(fecha);
        else if ("TrackingHistoryActivity".equals(activity))
            ((TrackingHistoryActivity) getActivity()).setDate(fecha);
    }
}

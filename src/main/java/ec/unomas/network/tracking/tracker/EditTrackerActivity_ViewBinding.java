/*
 * ButterKnife-style binder for EditTrackerActivity. It looks up the photo, the four text fields
 * and the update button in a source view and assigns them to the activity's fields. It also routes
 * photo taps to showAddFotoDialog. unbind reverses this exactly once.
 */
package ec.unomas.network.tracking.tracker;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.network.R;

public class EditTrackerActivity_ViewBinding implements Unbinder {
    private EditTrackerActivity target;
    private View photoClickView;

    /**
     * With no explicit source, it searches the activity window's decor view, which contains the
     * whole content layout.
     */
    public EditTrackerActivity_ViewBinding(EditTrackerActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public EditTrackerActivity_ViewBinding(final EditTrackerActivity target, View source) {
        this.target = target;
        View view;
        // The photo view is looked up once, then used both for the field and for the click
        // handler, and kept so unbind can detach that handler.
        view = Utils.findRequiredView(source, R.id.photo, "field 'photo' and method 'showAddFotoDialog'");
        target.photo = Utils.castView(view, R.id.photo, "field 'photo'", CircularImageView.class);
        photoClickView = view;
        // The debouncing listener drops taps that arrive in quick succession, so a double tap does
        // not open two dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.showAddFotoDialog();
            }
        });
        target._tracker_name = Utils.findRequiredViewAsType(source, R.id.tracker_name, "field '_tracker_name'", EditText.class);
        target._phone = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phone'", EditText.class);
        target._tracker_imei = Utils.findRequiredViewAsType(source, R.id.tracker_imei, "field '_tracker_imei'", EditText.class);
        target._tracker_password = Utils.findRequiredViewAsType(source, R.id.tracker_password, "field '_tracker_password'", EditText.class);
        target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    }

    @Override
    public void unbind() {
        EditTrackerActivity target = this.target;
        // A second unbind throws, because target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.photo = null;
        target._tracker_name = null;
        target._phone = null;
        target._tracker_imei = null;
        target._tracker_password = null;
        target._update_btn = null;

        // Removing the listener stops the photo view from keeping the activity reachable through
        // the click handler.
        photoClickView.setOnClickListener(null);
        photoClickView = null;
    }
}

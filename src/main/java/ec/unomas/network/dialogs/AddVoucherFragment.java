/*
 * Shows a voucher image from a local file path, asks for the voucher number, and passes path,
 * number and bank id to the screen named by the source argument. That screen is reached through a
 * field on the NETWORK application object, so it must already be stored there when the button is
 * pressed. Arguments are read in onCreateView, and the title is set afterwards in onViewCreated.
 */
package ec.unomas.network.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.io.File;
import java.util.HashMap;

public class AddVoucherFragment extends DialogFragment {
    private EditText nro_comprobante;
    SessionManager session;
    private NETWORK unomas;
    private User usuario;
    private String _path;
    private String _source;
    private String _bank_id;
    private Activity activity;
    private ImageView photo;
    private Button _saveBtn;
    private int cantidad;

    public AddVoucherFragment() {
        usuario = new User();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_voucher, container, false);
        unomas = ((NETWORK) getActivity().getApplication());
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        activity = getActivity();

        // Arguments must be set, with source and path present. bank_id falls back to "0", and
        // cantidad stays 0 unless supplied.
        _source = this.getArguments().getString("source");
        _path = this.getArguments().getString("path");
        _bank_id = this.getArguments().getString("bank_id", "0");
        if (this.getArguments().containsKey("cantidad")) {
            cantidad = this.getArguments().getInt("cantidad");
        }
        nro_comprobante = (EditText)view.findViewById(R.id.nro_comprobante);
        photo = (ImageView)view.findViewById(R.id.photo);
        nro_comprobante.requestFocus();
        // Loads the image straight from the file path. centerInside keeps the whole voucher
        // visible within the view.
        Picasso.get()
                .load(new File(_path))
                .placeholder(R.drawable.baseline_timelapse_white_48)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .into(photo);

        // Forces the soft keyboard open so the focused number field can be typed into at once.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Capturamos los eventos del botón
        _saveBtn = view.findViewById(R.id.save_btn);
        _saveBtn.setOnClickListener(v -> {
            String comprobante = nro_comprobante.getText().toString().trim();
            // A blank or whitespace-only number keeps the dialog open and returns focus to the
            // field.
            if(comprobante.isEmpty()){
                nro_comprobante.requestFocus();
            }else{
                // source must match one of these four names exactly. Any other value closes the
                // dialog without uploading anything.
                if(_source.equals("OrdersActivity")) unomas.ordersActivity.uploadVoucher(_path,comprobante,_bank_id);
                else if(_source.equals("WalletFragment")) unomas.walletMultichainFragment.uploadVoucher(_path,comprobante,_bank_id);
                else if(_source.equals("InvestActivity")) unomas.investActivity.uploadVoucher(_path,comprobante,_bank_id,cantidad);
                else if(_source.equals("PatrocinadosFragment")) unomas.suscribirPatrocinadosFragment.uploadVoucher(_path,comprobante,_bank_id);
                dismiss();
            }
        });
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog is non-null only when this fragment is shown as a dialog, so it must not be
        // embedded as a plain fragment.
        getDialog().setTitle(getResources().getString(R.string.add_voucher));
    }
}

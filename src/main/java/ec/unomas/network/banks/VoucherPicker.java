/*
 * Runs a three-step chain from any FragmentActivity, each step starting the next from its
 * callback. start fetches the bank accounts and puts the chosen account's id into args;
 * showPhotoChoice offers camera or gallery; pickImage adds the image path and shows
 * AddVoucherFragment with args. The same Bundle passes through every step and is changed in place,
 * so the caller's Bundle also ends up holding bank_id and path. Nothing is kept between calls, and
 * cancelling either dialog ends the chain.
 */
package ec.unomas.network.banks;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.dialogs.AddVoucherFragment;
import ec.unomas.network.utils.FilePath;
import ec.unomas.network.utils.PickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voucher steps shared by the screens that take a bank deposit: pick the company bank account,
 * take or choose the photo, then AddVoucherFragment with the given arguments plus "bank_id" and
 * "path". AddVoucherFragment hands the voucher to the screen named by the "source" argument.
 */
public class VoucherPicker {

    /**
     * The caller supplies the auth token and the arguments for AddVoucherFragment; the request is
     * asynchronous, so this returns before any dialog appears.
     */
    public static void start(FragmentActivity activity, String token, Bundle args) {
        String url = activity.getString(R.string.api_url) + "banks/accounts";
        RequestQueue queue = NETWORK.requestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("OK")) {
                    // The top level is read with getString, so the array arrives as JSON text and
                    // is parsed again; each account's bank is handled the same way.
                    JSONArray array = new JSONArray(json.getString("bank_accounts"));
                    List<String> ids = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    // ids and names are filled in the same order, so the index the dialog reports
                    // for a name also picks its id. Example:
                    // {"id":"a1","account":"123","bank":{"name":"B"}} lists "B: 123" and maps it
                    // to "a1".
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject account = array.getJSONObject(i);
                        JSONObject bank = new JSONObject(account.getString("bank"));
                        ids.add(account.getString("id"));
                        names.add(bank.getString("name") + ": " + account.getString("account"));
                    }
                    // With no accounts the chain stops at a toast, and no dialog opens.
                    if (ids.isEmpty()) {
                        Toast.makeText(activity, activity.getString(R.string.no_bank_accounts_registered), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new MaterialDialog.Builder(activity)
                            .title(R.string.select_bank2upload_voucher)
                            .items(names)
                            .itemsCallback((dialog, view, which, text) -> {
                                // Overwrites any bank_id already in args, so calling start again
                                // with the same Bundle keeps only the latest choice.
                                args.putString("bank_id", ids.get(which));
                                showPhotoChoice(activity, args);
                            })
                            .negativeText(R.string.cancel)
                            .show();
                } else {
                    Toast.makeText(activity, json.getString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // An unreadable reply, or an account missing id, account or bank, ends here with
                // the connection error toast.
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // Asks for network accounts starting at 0 with a limit of 100; only the accounts
                // in the reply are offered.
                params.put("type", "network");
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };
        // No retries, so the account list is requested only once per call.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    private static void showPhotoChoice(FragmentActivity activity, Bundle args) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.upload_voucher_from)
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(R.string.cancel)
                .build();
        // Each choice closes this dialog before opening the picker, so it is not left showing
        // behind the camera or gallery.
        dialog.getCustomView().findViewById(R.id.camera).setOnClickListener(v -> {
            dialog.dismiss();
            pickImage(activity, args, PickerBuilder.SELECT_FROM_CAMERA);
        });
        dialog.getCustomView().findViewById(R.id.gallery).setOnClickListener(v -> {
            dialog.dismiss();
            pickImage(activity, args, PickerBuilder.SELECT_FROM_GALLERY);
        });
        dialog.show();
    }

    private static void pickImage(FragmentActivity activity, Bundle args, int mode) {
        // The mode picks camera or gallery; the image name, folder and crop color are fixed here
        // for every voucher.
        new PickerBuilder(activity, mode)
                .setOnImageReceivedListener(imageUri -> {
                    // The value FilePath.getPath returns for the received Uri is stored under
                    // path, overwriting any earlier one in args.
                    args.putString("path", FilePath.getPath(activity, imageUri));
                    AddVoucherFragment fragment = new AddVoucherFragment();
                    fragment.setArguments(args);
                    // A new fragment is shown each time, always under the tag add_voucher.
                    fragment.show(activity.getSupportFragmentManager(), "add_voucher");
                })
                .setImageName("vouchers")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
    }
}

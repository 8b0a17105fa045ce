/*
 * Fetches the departments of the business given by the biz_id argument and lists them by name in a
 * titled dialog; tapping one reports it to the host activity and closes. onCreate applies the
 * dialog style. onCreateView reads the arguments and session token and starts loadDepartments, and
 * onViewCreated sets the title. Each OK reply rebuilds the departments list and attaches a new
 * CustomListAdapter over it, so the list view stays empty until the first successful load. The
 * department goes back only when the activity argument is CreateTicketActivity, and the host is
 * then cast to that class.
 */
package ec.unomas.network.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Department;
import ec.unomas.network.models.User;
import ec.unomas.network.support.CreateTicketActivity;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads the support departments of one business ("biz_id" argument) and hands the
 * chosen one back to the host activity named in the "activity" argument.
 */
public class SupportDepartmentFragment extends DialogFragment {

    private ListView list_departments;
    private View mProgressView;
    /**
     * Name of the host activity, compared in getView to decide whether the chosen department is
     * handed back.
     */
    private String activity;
    private String biz_id;
    private String host;
    /**
     * Refilled on each OK reply and handed to a fresh adapter.
     */
    private ArrayList<Department> departments = new ArrayList<>();

    SessionManager session;
    private User usuario = new User();

    public SupportDepartmentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only when called before the dialog is created, hence onCreate
        // rather than onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support_department, container, false);

        // Needs an arguments bundle holding activity and biz_id.
        activity = getArguments().getString("activity");
        biz_id = getArguments().getString("biz_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Base API URL; endpoint paths are appended to it directly, so it must end with a slash.
        host = getString(R.string.api_url);

        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_departments = rootView.findViewById(R.id.list_departments);

        loadDepartments();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog() is used without a check, so the fragment must be shown as a dialog.
        getDialog().setTitle(getString(R.string.select_department));
    }

    private void loadDepartments() {
        // Hidden again by both listeners.
        mProgressView.setVisibility(View.VISIBLE);
        String url = host + "support/departments";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            mProgressView.setVisibility(View.GONE);
            try {
                // Top-level values are flattened to strings, so departments comes back as JSON
                // text and is parsed again.
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, json.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    JSONArray jsonArray = new JSONArray(map.get("departments"));
                    // Cleared only after the array parses, so a malformed departments value leaves
                    // the earlier entries in place.
                    departments.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Department department = new Department();
                        // id and name are required on every item; one missing throws, and the
                        // whole reply is reported as a connection error.
                        department.setId(item.getString("id"));
                        department.setName(item.getString("name"));
                        departments.add(department);
                    }
                    // A new adapter each time instead of notifying an existing one.
                    list_departments.setAdapter(new CustomListAdapter(getActivity(), departments));
                } else {
                    // Server rejection: its error text is shown and the list is left as it was.
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The business whose departments are requested, sent alongside the session token.
                params.put("biz_id", biz_id);
                return params;
            }
        };
        // Zero retries, so the request is sent once and any failure goes straight to the error
        // listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Adapter over the departments list, one name per row; every tap closes the dialog whatever
     * the host is.
     */
    private class CustomListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<Department> listData;

        private CustomListAdapter(Context context, ArrayList<Department> listData) {
            this.listData = listData;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated against the parent without attaching, so the row keeps its layout
                // parameters.
                convertView = layoutInflater.inflate(R.layout.list_department, parent, false);
            }
            Department department = listData.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(department.getName());
            // Set on every bind, so a reused view reports the department now at its position.
            convertView.setOnClickListener(v -> {
                // Any other activity value only dismisses; the cast assumes the host really is a
                // CreateTicketActivity.
                if (activity.equals("CreateTicketActivity"))
                    ((CreateTicketActivity) getActivity()).setDepartment(department);
                dismiss();
            });
            return convertView;
        }
    }
}

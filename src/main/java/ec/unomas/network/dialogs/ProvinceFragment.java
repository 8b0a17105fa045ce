/*
 * Gives ListDialogFragment the province specifics for one country: an endpoint built from the
 * "country_id" argument, the reply key, how to parse an element, the display text and where to
 * deliver the choice. Loading, search filtering and dismissal are all done by the base class.
 */
package ec.unomas.network.dialogs;

import ec.unomas.network.JoinActivity;
import ec.unomas.network.R;
import ec.unomas.network.SingupActivity;
import ec.unomas.network.models.Province;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads the provinces of one country from the server and lets the user pick one. The
 * chosen province is handed back to the host activity named in the "activity" argument.
 */
public class ProvinceFragment extends ListDialogFragment<Province> {

    public ProvinceFragment() {
    }

    /**
     * GETs {api_url}provinces/{country_id} and expects {"status":"OK","provinces":[{"id","name"}]}.
     */
    @Override
    String path() {
        // For example, a country_id of "7" gives the path provinces/7. The argument must be
        // present before the load starts.
        return "provinces/" + getArguments().getString("country_id");
    }

    @Override
    String key() {
        return "provinces";
    }

    @Override
    int title() {
        return R.string.select_the_province;
    }

    @Override
    Province item(JSONObject item) throws JSONException {
        Province province = new Province();
        province.setId(item.getString("id"));
        province.setName(item.getString("name"));
        return province;
    }

    @Override
    String name(Province province) {
        return province.getName();
    }

    @Override
    void pick(Province province) {
        if (activity.equals("JoinActivity"))
            ((JoinActivity) getActivity()).setProvince(province);
        else if (activity.equals("SingupActivity"))
            ((SingupActivity) getActivity()).setProvince(province);
    }
}

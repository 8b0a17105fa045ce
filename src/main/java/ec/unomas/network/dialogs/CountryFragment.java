/*
 * Gives ListDialogFragment the country specifics: which endpoint and reply key to read, how to
 * build a Country from one element, what text to show and filter on, and where to deliver the
 * choice. Loading, searching and dismissing all happen in the base class.
 */
package ec.unomas.network.dialogs;

import ec.unomas.network.JoinActivity;
import ec.unomas.network.R;
import ec.unomas.network.SingupActivity;
import ec.unomas.network.models.Country;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads the countries from the server and lets the user pick one. The chosen country
 * is handed back to the host activity named in the "activity" argument.
 */
public class CountryFragment extends ListDialogFragment<Country> {

    public CountryFragment() {
    }

    /**
     * GETs {api_url}countries and expects {"status":"OK","countries":[{"id","name","code"}]}.
     */
    @Override
    String path() {
        return "countries";
    }

    @Override
    String key() {
        return "countries";
    }

    @Override
    int title() {
        return R.string.select_the_country;
    }

    @Override
    Country item(JSONObject item) throws JSONException {
        Country country = new Country();
        country.setId(item.getString("id"));
        country.setName(item.getString("name"));
        country.setCode(item.optString("code"));
        return country;
    }

    @Override
    String name(Country country) {
        return country.getName();
    }

    @Override
    void pick(Country country) {
        if (activity.equals("JoinActivity"))
            ((JoinActivity) getActivity()).setCountry(country);
        else if (activity.equals("SingupActivity"))
            ((SingupActivity) getActivity()).setCountry(country);
    }
}

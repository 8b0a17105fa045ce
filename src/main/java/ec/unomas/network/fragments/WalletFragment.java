/*
 * Hosts the wallet screen: a ViewPager with a USDT page at index 0 and a FIAT page at index 1,
 * built on each onCreateView. onCreateView registers the fragment on the application object and
 * copies the auth token, hash and country fields from the session into usuario. It then selects
 * the USDT page and asks for any runtime permissions not yet granted. changeTab maps a page name
 * to its index and needs viewPager, which is set only in onCreateView.
 */
package ec.unomas.network.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.wallets.WalletMultichainFragment;
import ec.unomas.network.wallets.WalletUsdtFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalletFragment extends Fragment {
    private NETWORK unomas;
    SessionManager session;
    private FragmentActivity activity;
    private ViewPager viewPager;

    /**
     * Request code passed to requestPermissions; the host activity's onRequestPermissionsResult
     * receives the result with this code.
     */
    private static final int PERMISSION_REQUESTS = 1;

    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        unomas = (NETWORK) getActivity().getApplication();
        // Overwritten on every onCreateView, so the application object always refers to the latest
        // view's fragment; onDestroyView clears it again.
        unomas.walletFragment = this;

        activity = getActivity();
        session = new SessionManager(activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setHash(user.get("hash"));

        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setCode(user.get("country_code"));
        country.setIso(user.get("country_iso"));
        usuario.getProfile().setCountry(country);

        viewPager = view.findViewById(R.id.pager);
        setupViewPager(viewPager);

        // Selects page 0 explicitly once the adapter is attached.
        changeTab("USDT");

        // Prompts only when at least one of the three permissions is missing;
        // getRuntimePermissions then asks for just the missing ones.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check leaves the field untouched when another instance has registered
        // itself since, so that newer reference is not wiped.
        if (unomas.walletFragment == this) unomas.walletFragment = null;
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The three permissions checked and requested, built as a new array on each call.
     */
    private String[] getRequiredPermissions() {
        return new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(activity, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    activity, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * "USDT" and any unrecognised name select index 0, and "FIAT" selects index 1. type must be
     * non-null since equals is called on it. These indexes follow the order used in
     * setupViewPager.
     */
    public void changeTab(String type) {
        int tab = 0;
        if(type.equals("USDT")){
            tab = 0;
        } else if(type.equals("FIAT")) {
            tab = 1;
        }
        viewPager.setCurrentItem(tab);
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment fills together, so index i
     * yields both the page and its tab title. getItem returns the prebuilt instances.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * The child fragment manager ties the pages to this fragment's lifecycle. Both pages receive
     * the same empty Bundle object as arguments, and the add order fixes the indexes that
     * changeTab uses.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Bundle args = new Bundle();
        WalletUsdtFragment usdtFragment = new WalletUsdtFragment();
        usdtFragment.setArguments(args);
        adapter.addFragment(usdtFragment, "USDT");
        WalletMultichainFragment multichainFragment = new WalletMultichainFragment();
        multichainFragment.setArguments(args);
        adapter.addFragment(multichainFragment, "FIAT");

        viewPager.setAdapter(adapter);
    }
}

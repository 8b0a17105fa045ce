/*
 * Tabbed screen: a ViewPager with a TabLayout shows the fragments added by addTabs, and a toolbar
 * search filters every tab whose view exists. Submitting a query calls search with the trimmed
 * text, which passes it to searchTab for each child fragment. Collapsing the search calls reload,
 * which passes null so each tab reloads instead. Subclasses such as ActivarFrontalesFragment
 * change only addTabs and searchTab and keep the menu and search wiring.
 */
package ec.unomas.network.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ec.unomas.network.R;
import ec.unomas.network.frontales.LadoAFragment;
import ec.unomas.network.frontales.LadoBFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the side A and side B frontales lists as two tabs. The search in the toolbar filters both
 * lists by name, and closing it reloads them.
 */
public class FrontalesFragment extends Fragment {

    public FrontalesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        ViewPager viewPager = view.findViewById(R.id.pager);
        TabLayout tabs = view.findViewById(R.id.tabs);

        // The child fragment manager owns the tabs, and it is the manager search walks to find
        // them.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // Tabs must be added before setAdapter, since the pager reads the count and items from the
        // adapter.
        addTabs(adapter);
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search) + "...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering happens only on submit, with the text trimmed first, so "  ana "
                // searches for "ana".
                search(query.trim());
                // Drops focus from the field once the query is sent.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default handling, with no filtering per
                // keystroke.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand normally.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search restores every list through reload.
                reload();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Same hidden actions as the other drawer screens; each id must exist in the host's menu.
        menu.findItem(R.id.action_add_publication).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_reportes).setVisible(false);
        menu.findItem(R.id.action_deleted_points).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.administration).setVisible(false);
    }

    /**
     * The two tabs this screen hosts; ActivarFrontalesFragment hosts its own.
     */
    void addTabs(ViewPagerAdapter adapter) {
        adapter.addFragment(LadoAFragment.newInstance(), getString(R.string.lado_a));
        adapter.addFragment(LadoBFragment.newInstance(), getString(R.string.lado_b));
    }

    /**
     * Filters one tab's list by the text, or reloads it when the text is null.
     */
    void searchTab(Fragment f, String text) {
        if (f instanceof LadoAFragment) {
            if (text == null) {
                ((LadoAFragment) f).reload();
            } else {
                ((LadoAFragment) f).search(text);
            }
        } else if (f instanceof LadoBFragment) {
            if (text == null) {
                ((LadoBFragment) f).reload();
            } else {
                ((LadoBFragment) f).search(text);
            }
        }
    }

    /**
     * Filters the tabs whose list is on screen; an empty text reloads them.
     */
    public void search(String text) {
        // A tab without a view yet is skipped. A null text, as sent by reload, makes each tab
        // reload; any string, even an empty one, goes to its search.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f.getView() != null) {
                searchTab(f, text);
            }
        }
    }

    public void reload() {
        search(null);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles are added together by addFragment, so index i in one list matches
         * index i in the other.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its manager holds no fragment for the
            // position yet.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}

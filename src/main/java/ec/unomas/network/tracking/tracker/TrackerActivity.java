/*
 * Shows the application's currentTracker as a four-row list of labelled values with its photo or a
 * type-based icon, and offers an edit action that opens EditTrackerActivity. The screen registers
 * itself on the application object so the editor can call fillList to redraw it after an update or
 * upload. fillList rereads every value from the shared tracker each time, so the screen reflects
 * whatever the editor last stored there.
 */
package ec.unomas.network.tracking.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Info;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;

public class TrackerActivity extends AppCompatActivity {
    private NETWORK unomas;
    SessionManager session;
    private ListView list_data;
    private CircularImageView photo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);
        this.unomas = (NETWORK) getApplication();
        // Registering here lets EditTrackerActivity call fillList after an update or photo upload
        // while this screen is still behind it; onDestroy clears it.
        this.unomas.trackerActivity = this;
        list_data = (ListView) findViewById(R.id.list_data);
        session = new SessionManager(getApplicationContext());
        photo = (CircularImageView) findViewById(R.id.photo);
        fillList();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the reference if it still points to this instance, so a newer
        // TrackerActivity that has already registered is not unset.
        if (unomas.trackerActivity == this) unomas.trackerActivity = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == R.id.action_edit) {
            // Opens the editor, which works on the same shared currentTracker. The method then
            // returns the superclass result rather than true.
            startActivity(new Intent(getApplicationContext(), EditTrackerActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter on every call with rows in a fixed order: name, IMEI, phone, then
     * password, each paired with its label string.
     */
    public void fillList() {
        ArrayList<Info> listData = new ArrayList<>();
        listData.add(new Info(unomas.currentTracker.getName(), getResources().getString(R.string.tracker_name)));
        listData.add(new Info(unomas.currentTracker.getImei(), getResources().getString(R.string.tracker_imei)));
        listData.add(new Info(unomas.currentTracker.getPhone(), getResources().getString(R.string.prompt_phone_chip)));
        listData.add(new Info(unomas.currentTracker.getPassword(), getResources().getString(R.string.tracker_password)));
        CustomListAdapter adapter = new CustomListAdapter(getApplicationContext(), listData);
        list_data.setAdapter(adapter);
        String s3 = getString(R.string.s3);
        int vehicleLogo = R.drawable.baseline_directions_car_white_48;
        // Same icon choice as the editor: "P" gives the watch, "M" the two-wheeler, and anything
        // else the car.
        if (unomas.currentTracker.getTipo().equals("P"))
            vehicleLogo = R.drawable.baseline_watch_white_48;
        else if (unomas.currentTracker.getTipo().equals("M"))
            vehicleLogo = R.drawable.baseline_two_wheeler_white_48;
        // An empty photo name shows only the icon. Otherwise the image is loaded from s3 +
        // "/photos/" + name, with the icon used if loading fails.
        if (unomas.currentTracker.getPhoto().equals(""))
            Picasso.get().load(vehicleLogo).into(photo);
        else
            Picasso.get().load(s3 + "/photos/" + unomas.currentTracker.getPhoto()).placeholder(R.drawable.baseline_timelapse_white_48).error(vehicleLogo).into(photo);            
    }

    /**
     * Holds the list it was given and inflates each row from the list_data layout.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Info> listData;
        private LayoutInflater layoutInflater;
        
        private CustomListAdapter(Context aContext, ArrayList<Info> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            // Rows have no ids of their own, so the position serves as the id.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row and its ViewHolder when one is passed in, so the two TextViews
            // are looked up only when a row is first inflated.
            if (convertView == null) {
                // Inflating with a null parent means the row's layout parameters from the XML root
                // are not applied.
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());
            return convertView;
        }
        
        class ViewHolder {
            TextView nameView;
            TextView valueView;
        }
    }
}

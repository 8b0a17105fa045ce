/*
 * Lists the user's conversations from chat/inbox and opens one on tap. onCreate reads the session
 * and wires an adapter over the conversations list, and the ListView shows the empty view whenever
 * that list has no rows. The load itself happens in onResume, so it runs on first show and again
 * after returning from ChatActivity. Each load refills the list in place and notifies the adapter.
 * A tapped row passes its four keys as extras under the names ChatActivity reads.
 */
package ec.unomas.network.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's conversations; each one opens ChatActivity with its type, biz_id, ref_id and
 * usuario_id. The list is loaded again on every resume, so unread counts follow what was read.
 */
public class InboxActivity extends AppCompatActivity {

    private ListView list_chats;
    private String host;

    SessionManager session;
    private User usuario = new User();

    /**
     * The adapter holds this same instance, so loads must clear and refill it, never replace it.
     */
    private ArrayList<Conversation> conversations = new ArrayList<>();
    private ChatListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.inbox));

        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        list_chats = findViewById(R.id.list_chats);
        // The ListView itself toggles this view, showing it whenever the adapter reports zero
        // rows, including before the first reply.
        list_chats.setEmptyView(findViewById(R.id.empty));
        adapter = new ChatListAdapter(this, conversations);
        list_chats.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate also covers the first show, since onResume always
        // follows onCreate.
        super.onResume();
        loadInbox();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadInbox() {
        String url = host + "chat/inbox";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // Flattens the top level into strings, so the chats array arrives as JSON text and
                // is parsed again below.
                Iterator<String> iter = json.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, json.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    JSONArray jsonArray = new JSONArray(map.get("chats"));
                    // Cleared only after the status is OK and the array parses, so a failed load
                    // keeps the previous list on screen.
                    conversations.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Conversation c = new Conversation();
                        c.type = item.getString("type");
                        c.bizId = item.getString("biz_id");
                        c.refId = item.getString("ref_id");
                        c.usuarioId = item.getString("usuario_id");
                        c.title = item.getString("title");
                        c.lastMessage = item.getString("last_message");
                        // Every field is required; a chat missing any of these keys makes the
                        // getter throw and the load ends in the connection error toast.
                        c.unread = item.getInt("unread");
                        conversations.add(c);
                    }
                    // Redraws from the shared list; with zero chats the empty view appears.
                    adapter.notifyDataSetChanged();
                } else {
                    // A non-OK status shows the server's error text and leaves the previous list
                    // unchanged.
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the token is sent, so the server decides which conversations belong to the
                // user.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries; since each resume loads again, a failed load is retried the next time the
        // screen comes back.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Holds one inbox row: the four keys ChatActivity needs, plus what the row shows.
     */
    private static class Conversation {
        String type;
        String bizId;
        String refId;
        String usuarioId;
        String title;
        String lastMessage;
        int unread;
    }

    private class ChatListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<Conversation> listData;

        private ChatListAdapter(Context context, ArrayList<Conversation> listData) {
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
            // Reuses recycled rows; every text and the click listener are set again below, so a
            // reused row shows and opens its own conversation.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_chat, parent, false);
            }
            // The row's conversation is captured here, so the click listener always opens the chat
            // this row was last bound to.
            Conversation c = listData.get(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(c.title);
            ((TextView) convertView.findViewById(R.id.last_message)).setText(c.lastMessage);
            ((TextView) convertView.findViewById(R.id.unread)).setText(
                    c.unread > 0 ? getString(R.string.chat_unread, String.valueOf(c.unread)) : "");
            // Example: a row with type "support", biz_id "b1", ref_id "t9" and usuario_id "e2"
            // starts ChatActivity with those four extras.
            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(InboxActivity.this, ChatActivity.class);
                intent.putExtra("type", c.type);
                intent.putExtra("biz_id", c.bizId);
                intent.putExtra("ref_id", c.refId);
                intent.putExtra("usuario_id", c.usuarioId);
                startActivity(intent);
            });
            return convertView;
        }
    }
}

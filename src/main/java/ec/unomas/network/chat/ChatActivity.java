/*
 * Shows one conversation and sends messages into it. onCreate registers the activity on the
 * application object, reads the user id and token from the session and the four conversation keys
 * from the intent, then loadMessages fetches the whole list. Every request sends the same keys
 * built by chatParams; sendMessage adds the text and, once the server accepts it, clears the input
 * and calls loadMessages again, so the new message appears as the server stores it. The messages
 * list is shared with the adapter and refilled in place on each load. loadMessages is public, so
 * code holding unomas.chatActivity can refresh the open chat.
 */
package ec.unomas.network.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import ec.unomas.network.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation, named by the extras "type", "biz_id", "ref_id" and "usuario_id" (for a support
 * ticket: "support", the business, the ticket id and the employee). Shows its messages and sends
 * new ones.
 */
public class ChatActivity extends AppCompatActivity {

    private ListView list_messages;
    private EditText message_input;
    private Button send_btn;

    /**
     * The conversation keys come from the intent once in onCreate and stay fixed for the life of
     * the activity.
     */
    private String type;
    private String biz_id;
    private String ref_id;
    private String usuario_id;
    private String host;

    private NETWORK unomas;
    SessionManager session;
    private User usuario = new User();

    /**
     * The adapter holds this same instance, so it must be cleared and refilled, never reassigned,
     * or the adapter would keep showing the old list.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private MessageListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.chat_title));

        unomas = (NETWORK) getApplication();
        // Makes this screen reachable from the application object while it is open; onDestroy
        // undoes this.
        unomas.chatActivity = this;

        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The user id is kept only so the adapter can tell the user's own messages from the
        // others.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Any of these extras may be absent; only usuario_id is replaced by an empty string when
        // the request is built.
        type = getIntent().getStringExtra("type");
        biz_id = getIntent().getStringExtra("biz_id");
        ref_id = getIntent().getStringExtra("ref_id");
        usuario_id = getIntent().getStringExtra("usuario_id");

        list_messages = findViewById(R.id.list_messages);
        message_input = findViewById(R.id.message_input);
        send_btn = findViewById(R.id.send_btn);

        adapter = new MessageListAdapter(this, messages);
        list_messages.setAdapter(adapter);

        send_btn.setOnClickListener(v -> sendMessage());

        // The first load runs right away; afterwards the list changes only when loadMessages is
        // called again.
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        // A newer ChatActivity may already have replaced the reference; clearing it only when it
        // still points here keeps that newer one registered.
        if (unomas.chatActivity == this)
            unomas.chatActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new map on each call, so sendMessage can add the text without touching any other
     * request's parameters.
     */
    private Map<String, String> chatParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("type", type);
        params.put("biz_id", biz_id);
        params.put("ref_id", ref_id);
        // Example: opened without a usuario_id extra, the request carries usuario_id as "" rather
        // than leaving it null.
        params.put("usuario_id", usuario_id == null ? "" : usuario_id);
        return params;
    }

    /**
     * Flattens the reply's top level into strings, so the messages array arrives as JSON text and
     * is parsed again in loadMessages.
     */
    private Map<String, String> flatten(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        Iterator<String> iter = json.keys();
        Map<String, String> map = new HashMap<>();
        while (iter.hasNext()) {
            String key = iter.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    /**
     * Replaces the whole list with the server's copy on every call; there is no paging and no
     * merging with messages already shown.
     */
    public void loadMessages() {
        String url = host + "chat/messages";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                Map<String, String> map = flatten(response);
                if (map.get("status").equals("OK")) {
                    JSONArray jsonArray = new JSONArray(map.get("messages"));
                    // Cleared only after the status is OK and the array parses, so a failed load
                    // keeps showing the previous messages.
                    messages.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Message message = new Message();
                        message.userId = item.getString("user_id");
                        message.message = item.getString("message");
                        message.createdAt = item.getString("created_at");
                        messages.add(message);
                    }
                    // The adapter reads the shared list, so notifying it is enough to redraw.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                return chatParams();
            }
        };
        // No retries, so a failed load shows one toast and the list stays as it was.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    private void sendMessage() {
        // Example: an input of "  hi " is sent as "hi"; an input of only spaces sends nothing.
        final String text = message_input.getText().toString().trim();
        if (text.isEmpty()) return;

        // Disabled while the request is pending so a second tap cannot send the same text twice;
        // both callbacks enable it again.
        send_btn.setEnabled(false);
        String url = host + "chat/send";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            send_btn.setEnabled(true);
            try {
                Map<String, String> map = flatten(response);
                if (map.get("status").equals("OK")) {
                    // The input is cleared only after the server accepts the message; on any
                    // failure the text stays so the user can try again.
                    message_input.setText("");
                    // Reloads the whole conversation instead of adding the message locally, so the
                    // list shows what the server stored.
                    loadMessages();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            send_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = chatParams();
                // The text was captured when the send began, so edits made while the request waits
                // are not sent.
                params.put("message", text);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Holds the raw strings from the server; createdAt is turned into a relative time only when a
     * row is drawn.
     */
    private static class Message {
        String userId;
        String message;
        String createdAt;
    }

    private class MessageListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<Message> listData;

        private MessageListAdapter(Context context, ArrayList<Message> listData) {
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
            // A recycled row is reused, but side, color and both texts are set on every call, so
            // it never keeps another message's look.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_message, parent, false);
            }
            Message message = listData.get(position);
            // Example: a message with user_id "u1" from a user whose session id is "u1" is aligned
            // to the end and uses chat_mine; any other id goes to the start with chat_other.
            boolean mine = message.userId.equals(usuario.getId());
            ((LinearLayout) convertView.findViewById(R.id.row)).setGravity(mine ? Gravity.END : Gravity.START);
            convertView.findViewById(R.id.bubble).setBackgroundColor(
                    getResources().getColor(mine ? R.color.chat_mine : R.color.chat_other));
            ((TextView) convertView.findViewById(R.id.message)).setText(message.message);
            ((TextView) convertView.findViewById(R.id.created)).setText(Utils.timeAgo(message.createdAt));
            return convertView;
        }
    }
}

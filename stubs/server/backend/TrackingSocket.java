/*
 * Stand-in for the socket.io server that relays between the app and the GPS trackers, which cannot be had here.
 * Runs on 127.0.0.1:8089 (R.string.socket_url) beside the backend stand-in and shares its state:
 * - register(userId) / unregister(userId): the client joins / leaves the user's room;
 * - tracker_online(imei), vehicle_online(imei): answered with the same event and the imei when that tracker is online;
 * - tracker_command / vehicle_command {user_id, name, imei, description, command "CODE[,arg]"}: the command reaches
 *   an online tracker of that user (logged and applied as TrackingApi.command does), vehicle_response
 *   {imei, message} answers vehicle_command, and J / K (engine stop / resume) tell the user's room acc_off / acc_on {id};
 * - location {id, lat, lng, speed, updated}: every half second, while the owner has a client registered, each
 *   tracker with points in the tracker_route table moves to its next point (the tracker row follows).
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TrackingSocket {
    public static final int PORT = 8089;
    private static final long MOVE_MS = 500;

    private static SocketIOServer server;
    private static ScheduledExecutorService mover;

    private TrackingSocket() {
    }

    static synchronized void start(Backend b) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(PORT);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("register", String.class, (client, userId, ack) -> client.joinRoom(room(userId)));
        server.addEventListener("unregister", String.class, (client, userId, ack) -> client.leaveRoom(room(userId)));
        server.addEventListener("tracker_online", String.class, (client, imei, ack) -> online(b, client, "tracker_online", imei));
        server.addEventListener("vehicle_online", String.class, (client, imei, ack) -> online(b, client, "vehicle_online", imei));
        server.addEventListener("tracker_command", Map.class, (client, data, ack) -> command(b, client, data, false));
        server.addEventListener("vehicle_command", Map.class, (client, data, ack) -> command(b, client, data, true));
        server.start();
        Map<String, Integer> next = new HashMap<>();
        mover = Executors.newSingleThreadScheduledExecutor();
        mover.scheduleAtFixedRate(() -> move(b, next), MOVE_MS, MOVE_MS, TimeUnit.MILLISECONDS);
    }

    static synchronized void stop() {
        if (mover != null) mover.shutdownNow();
        if (server != null) server.stop();
        mover = null;
        server = null;
    }

    private static String room(String userId) {
        return "user:" + userId;
    }

    private static void online(Backend b, SocketIOClient client, String event, String imei) {
        boolean online;
        synchronized (b) {
            JSONObject t = b.find("trackers", "imei", imei);
            online = t != null && t.optBoolean("online");
        }
        if (online) client.sendEvent(event, imei);
    }

    private static void command(Backend b, SocketIOClient client, Map<?, ?> data, boolean answer) throws JSONException {
        String imei = String.valueOf(data.get("imei"));
        String userId = String.valueOf(data.get("user_id"));
        String command = String.valueOf(data.get("command"));
        String message;
        String engine = null;
        String trackerId = null;
        synchronized (b) {
            JSONObject t = b.find("trackers", "imei", imei);
            if (t == null || !t.optString("user_id").equals(userId)) {
                message = "Dispositivo no encontrado";
            } else if (!t.optBoolean("online")) {
                message = t.optString("name") + " no está en línea";
            } else {
                TrackingApi.command(b, t, userId, command, "", "socket");
                message = data.get("description") + ": recibido por " + t.optString("name");
                trackerId = t.getString("id");
                if (command.equals("J")) engine = "acc_off";
                if (command.equals("K")) engine = "acc_on";
            }
        }
        if (answer) client.sendEvent("vehicle_response", Map.of("imei", imei, "message", message));
        if (engine != null) server.getRoomOperations(room(userId)).sendEvent(engine, Map.of("id", trackerId));
    }

    private static void move(Backend b, Map<String, Integer> next) {
        try {
            synchronized (b) {
                JSONArray trackers = b.table("trackers");
                for (int i = 0; i < trackers.length(); i++) {
                    JSONObject t = trackers.getJSONObject(i);
                    String id = t.getString("id");
                    if (server.getRoomOperations(room(t.optString("user_id"))).getClients().isEmpty()) continue;
                    JSONArray route = new JSONArray();
                    JSONArray all = b.table("tracker_route");
                    for (int k = 0; k < all.length(); k++) {
                        if (all.getJSONObject(k).optString("tracker_id").equals(id)) route.put(all.getJSONObject(k));
                    }
                    if (route.length() == 0) continue;
                    int n = next.getOrDefault(id, 0) % route.length();
                    next.put(id, n + 1);
                    JSONObject p = route.getJSONObject(n);
                    String now = Backend.now();
                    t.put("location", new JSONArray().put(p.getDouble("lng")).put(p.getDouble("lat")))
                            .put("speed", p.getDouble("speed")).put("tracked_at", now);
                    server.getRoomOperations(room(t.optString("user_id"))).sendEvent("location", Map.of("id", id,
                            "lat", p.getDouble("lat"), "lng", p.getDouble("lng"), "speed", p.getDouble("speed"),
                            "updated", now));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

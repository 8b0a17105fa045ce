/*
 * Serves the tracking routes from the tables that Backend holds: register binds each route name to
 * a handler that reads the call's fields, checks them, and reads or changes rows in trackers,
 * tracker_configs, tracker_areas, tracker_rutas, tracker_history, tracker_notifications, friends
 * and shared_locations. Handlers that name a tracker or a place first go through tracker() or
 * ruta(), which throw Backend.Fail unless that row belongs to the calling user. command() records
 * each command in tracker_commands and then updates the tracker's config and engine state.
 * TrackingSocket calls it as well, so commands sent by either path change the same rows.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GPS tracking: the user's trackers, their settings, commands, restricted area, places (rutas), history of a
 * day, alarm notifications, modules, friends and location sharing. The socket.io side is TrackingSocket.
 */
final class TrackingApi {
    private TrackingApi() {
    }

    /** Each command code and the setting it turns on (true) or off (false). */
    private static final String[][] FLAGS = {
            {"J", "stop", "true"}, {"K", "stop", "false"},
            {"quickstop", "quickstop", "true"}, {"noquickstop", "quickstop", "false"},
            {"monitor", "tracker", "true"}, {"tracker", "tracker", "false"},
            {"X", "speed", "true"}, {"Y", "speed", "false"},
            {"G", "move", "true"}, {"F", "move", "false"},
            {"L", "arm", "true"}, {"M", "arm", "false"},
            {"silent", "silent", "true"}, {"laud", "silent", "false"},
            {"S", "lessgprs", "true"}, {"T", "lessgprs", "false"},
            {"lowbattery_on", "lowbattery", "true"}, {"lowbattery_off", "lowbattery", "false"},
            {"extpower_on", "extpower", "true"}, {"extpower_off", "extpower", "false"},
    };

    static void register(Backend b) {
        b.on("tracking", c -> Backend.ok().put("devices", devices(b, c.user)));
        b.on("tracking/devices/store", c -> {
            String name = c.get("name").trim();
            String imei = c.get("imei").trim();
            if (name.isEmpty() || imei.isEmpty() || c.get("phone").trim().isEmpty() || c.get("password").trim().isEmpty()) {
                return Backend.error("faltan datos del dispositivo");
            }
            if (!c.get("tipo").matches("[PMA]")) return Backend.error("tipo de dispositivo inválido");
            if (b.find("trackers", "imei", imei) != null) return Backend.error("el IMEI ya está registrado");
            JSONObject t = b.insert("trackers", Backend.json("user_id", c.user.getString("id"), "tipo", c.get("tipo"),
                    "name", name, "imei", imei, "phone", c.get("phone").trim(),
                    "password", c.get("password").trim(), "photo", "", "location", new JSONArray().put(0).put(0),
                    "speed", 0, "engine", "OFF", "tracked_at", Backend.now(), "online", false));
            b.insert("tracker_configs", Backend.json("tracker_id", t.getString("id"), "phones",
                    new JSONArray().put(c.user.optString("phone")), "time", 30, "kmh", 80, "speed", false, "move", false,
                    "arm", false, "stop", false, "quickstop", false, "silent", false, "tracker", true, "lessgprs", false,
                    "lowbattery", false, "extpower", false, "acc", false));
            return Backend.ok();
        });
        b.on("tracking/devices/update", c -> {
            JSONObject t = tracker(b, c);
            String imei = c.get("imei").trim();
            if (c.get("name").trim().isEmpty() || imei.isEmpty() || c.get("phone").trim().isEmpty()) {
                return Backend.error("faltan datos del dispositivo");
            }
            if (c.get("pass").trim().length() != 6) return Backend.error("la contraseña debe tener 6 caracteres");
            JSONObject other = b.find("trackers", "imei", imei);
            if (other != null && other != t) return Backend.error("el IMEI ya está registrado");
            t.put("name", c.get("name").trim()).put("phone", c.get("phone").trim()).put("imei", imei)
                    .put("password", c.get("pass").trim());
            return Backend.ok();
        });
        b.on("tracking/info", c -> {
            JSONObject t = tracker(b, c);
            JSONObject cfg = config(b, t);
            JSONObject info = Backend.json("speed", t.optDouble("speed") + " km/h", "acc",
                    "ON".equals(t.optString("engine")) ? "ENCENDIDO" : "APAGADO", "time", cfg.optInt("time") + " s",
                    "kmh", cfg.optDouble("kmh") + " km/h", "area",
                    yes(b.find("tracker_areas", "tracker_id", t.getString("id")) != null));
            for (String k : new String[]{"move", "arm", "stop", "quickstop", "silent", "tracker", "lowbattery", "extpower"}) {
                info.put(k, yes(cfg.optBoolean(k)));
            }
            return Backend.ok().put("info", info);
        });
        b.on("tracking/modules", c -> {
            JSONArray out = new JSONArray();
            JSONArray t = b.table("tracking_modules");
            for (int i = 0; i < t.length(); i++) out.put(Backend.pick(t.getJSONObject(i), "id", "code", "name"));
            return Backend.ok().put("modules", out);
        });
        b.on("tracking/config", c -> {
            JSONObject cfg = config(b, tracker(b, c));
            JSONObject out = new JSONObject(cfg.toString());
            out.put("_id", cfg.getString("id")).put("vehiculo_id", cfg.getString("tracker_id"));
            return Backend.ok().put("config", out);
        });
        b.on("tracking/commands/send", c -> {
            JSONObject t = tracker(b, c);
            if (c.get("command").trim().isEmpty()) return Backend.error("comando vacío");
            command(b, t, c.user.getString("id"), c.get("command").trim(), c.get("arg").trim(), "sms");
            return Backend.ok();
        });
        b.on("tracking/area", c -> {
            JSONObject area = b.find("tracker_areas", "tracker_id", tracker(b, c).getString("id"));
            if (area == null) return Backend.error("el dispositivo no tiene un área restringida");
            return Backend.ok().put("area", area.getJSONArray("points"));
        });
        b.on("tracking/area/restringir", c -> {
            JSONObject t = tracker(b, c);
            String[] lats = c.get("lats").split(",");
            String[] lngs = c.get("lngs").split(",");
            if (c.get("lats").isEmpty() || lats.length != lngs.length || lats.length < 3) {
                return Backend.error("dibuje un área de al menos tres puntos");
            }
            JSONArray points = new JSONArray();
            for (int i = 0; i < lats.length; i++) {
                points.put(Backend.json("lat", Double.parseDouble(lats[i]), "lng", Double.parseDouble(lngs[i])));
            }
            JSONObject area = b.find("tracker_areas", "tracker_id", t.getString("id"));
            if (area == null) area = b.insert("tracker_areas", Backend.json("tracker_id", t.getString("id")));
            area.put("points", points).put("updated_at", Backend.now());
            return Backend.ok();
        });
        b.on("tracking/area/remove", c -> {
            JSONObject area = b.find("tracker_areas", "tracker_id", tracker(b, c).getString("id"));
            if (area == null) return Backend.error("el dispositivo no tiene un área restringida");
            b.remove("tracker_areas", area);
            return Backend.ok();
        });
        b.on("tracking/rutas", c -> {
            JSONObject t = tracker(b, c);
            JSONArray out = new JSONArray();
            for (JSONObject r : b.rows("tracker_rutas", "tracker_id", t.getString("id"))) {
                out.put(Backend.pick(r, "id", "name", "code", "radio", "lat", "lng"));
            }
            return Backend.ok().put("rutas", out);
        });
        b.on("tracking/rutas/store", c -> {
            JSONObject t = tracker(b, c);
            String name = c.get("name").trim();
            int radio = c.getInt("radio", 0);
            if (name.isEmpty() || radio <= 0) return Backend.error("nombre y radio son obligatorios");
            JSONObject r = b.insert("tracker_rutas", Backend.json("tracker_id", t.getString("id"), "name", name,
                    "radio", radio, "lat", Double.parseDouble(c.get("lat")), "lng", Double.parseDouble(c.get("lng"))));
            r.put("code", String.format(Locale.ROOT, "R%04d", r.getInt("id")));
            return Backend.ok().put("ruta_id", r.getString("id")).put("code", r.getString("code"));
        });
        b.on("tracking/rutas/update", c -> {
            JSONObject r = ruta(b, c);
            String name = c.get("name").trim();
            int radio = c.getInt("radio", 0);
            if (name.isEmpty() || radio <= 0) return Backend.error("nombre y radio son obligatorios");
            r.put("name", name).put("radio", radio);
            return Backend.ok().put("ruta_id", r.getString("id")).put("code", r.getString("code"));
        });
        b.on("tracking/rutas/remove", c -> {
            b.remove("tracker_rutas", ruta(b, c));
            return Backend.ok();
        });
        b.on("tracking/history", c -> {
            JSONObject t = tracker(b, c);
            List<JSONObject> day = new ArrayList<>();
            for (JSONObject p : b.rows("tracker_history", "tracker_id", t.getString("id"))) {
                if (p.getString("created_at").startsWith(c.get("fecha") + " ")) day.add(p);
            }
            day.sort((x, y) -> x.optString("created_at").compareTo(y.optString("created_at")));
            JSONArray out = new JSONArray();
            for (JSONObject p : day) out.put(Backend.pick(p, "lat", "lng", "speed", "created_at"));
            return Backend.ok().put("locations", out);
        });
        b.on("tracking/notifications", c -> {
            JSONObject t = tracker(b, c);
            String search = c.get("search").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject n : b.rows("tracker_notifications", "tracker_id", t.getString("id"))) {
                String text = (n.optString("command") + " " + n.optString("args")).toLowerCase(Locale.ROOT);
                if (search.isEmpty() || text.contains(search)) list.add(n);
            }
            list.sort((x, y) -> y.optString("created_at").compareTo(x.optString("created_at")));
            JSONArray all = new JSONArray();
            for (JSONObject n : list) all.put(Backend.pick(n, "id", "command", "args", "lat", "lng", "created_at"));
            return Backend.ok().put("notifications", Backend.page(all, c));
        });
        b.on("friends", c -> {
            JSONArray out = new JSONArray();
            JSONArray t = b.table("friends");
            for (int i = 0; i < t.length(); i++) {
                JSONObject f = t.getJSONObject(i);
                JSONObject u = f.optString("user_id").equals(c.user.getString("id"))
                        ? b.find("users", "id", f.optString("friend_id")) : null;
                if (u != null) {
                    out.put(Backend.json("user_id", u.getString("id"), "name",
                            u.optString("first_name") + " " + u.optString("last_name"), "avatar", u.optString("avatar")));
                }
            }
            return Backend.ok().put("friends", out);
        });
        b.on("share/location", c -> {
            if (!isFriend(b, c.user.getString("id"), c.get("user_id"))) return Backend.error("no es tu amigo");
            JSONObject share = Backend.json("from_id", c.user.getString("id"), "user_id", c.get("user_id"),
                    "type", c.get("type"), "item_id", c.get("id"), "biz_id", c.get("biz_id"), "created_at", Backend.now());
            if (c.get("type").equals("car")) {
                JSONObject t = b.find("trackers", "id", c.get("id"));
                if (t == null || !t.optString("user_id").equals(c.user.getString("id"))) {
                    return Backend.error("dispositivo no encontrado");
                }
                share.put("location", t.getJSONArray("location"));
            }
            b.insert("shared_locations", share);
            return Backend.ok();
        });
    }

    /** The user's trackers in the shape the screens parse. */
    static JSONArray devices(Backend b, JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray t = b.table("trackers");
        for (int i = 0; i < t.length(); i++) {
            JSONObject d = t.getJSONObject(i);
            if (d.optString("user_id").equals(user.getString("id"))) {
                out.put(Backend.pick(d, "id", "tipo", "photo", "name", "imei", "phone", "password", "location", "speed",
                        "engine", "tracked_at", "user_id"));
            }
        }
        return out;
    }

    /** The caller's tracker named by tracker_id. */
    private static JSONObject tracker(Backend b, Backend.Call c) {
        JSONObject t = b.find("trackers", "id", c.get("tracker_id"));
        if (t == null || !t.optString("user_id").equals(c.user.optString("id"))) {
            throw new Backend.Fail("error", "dispositivo no encontrado");
        }
        return t;
    }

    private static JSONObject ruta(Backend b, Backend.Call c) {
        JSONObject t = tracker(b, c);
        JSONObject r = b.find("tracker_rutas", "id", c.get("ruta_id"));
        if (r == null || !r.optString("tracker_id").equals(t.optString("id"))) {
            throw new Backend.Fail("error", "lugar no encontrado");
        }
        return r;
    }

    static JSONObject config(Backend b, JSONObject tracker) {
        return b.require("tracker_configs", "tracker_id", tracker.optString("id"), "el dispositivo no tiene configuración");
    }

    private static boolean isFriend(Backend b, String userId, String friendId) throws JSONException {
        JSONArray t = b.table("friends");
        for (int i = 0; i < t.length(); i++) {
            JSONObject f = t.getJSONObject(i);
            if (f.optString("user_id").equals(userId) && f.optString("friend_id").equals(friendId)) return true;
        }
        return false;
    }

    private static String yes(boolean value) {
        return value ? "SI" : "NO";
    }

    /**
     * Logs a command sent to a tracker (by SMS through this server or over the socket) and applies what it changes:
     * the setting it switches, the engine for J (stop) and K (resume), the speed limit for H and the report
     * interval for C (10s ... 24h, kept in seconds).
     */
    static void command(Backend b, JSONObject tracker, String userId, String command, String arg, String via)
            throws JSONException {
        String code = command.contains(",") ? command.substring(0, command.indexOf(',')) : command;
        if (arg.isEmpty() && command.contains(",")) arg = command.substring(command.indexOf(',') + 1);
        b.insert("tracker_commands", Backend.json("tracker_id", tracker.getString("id"), "user_id", userId,
                "command", code, "arg", arg, "via", via, "created_at", Backend.now()));
        JSONObject cfg = config(b, tracker);
        for (String[] f : FLAGS) {
            if (f[0].equals(code)) cfg.put(f[1], Boolean.parseBoolean(f[2]));
        }
        if (code.equals("J")) tracker.put("engine", "OFF");
        if (code.equals("K")) tracker.put("engine", "ON");
        if (code.equals("H") && arg.matches("\\d+")) cfg.put("kmh", Integer.parseInt(arg)).put("speed", true);
        if (code.equals("C") && arg.matches("\\d+[smh]")) {
            int n = Integer.parseInt(arg.substring(0, arg.length() - 1));
            cfg.put("time", arg.endsWith("h") ? n * 3600 : arg.endsWith("m") ? n * 60 : n);
        }
    }
}

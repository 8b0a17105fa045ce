package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Main screen: version check, novedad popup, devices, log-out, notifications, home feed (blog) and news items. */
final class MainApi {
    private MainApi() {
    }

    static void register(Backend b) {
        b.on("version", c -> {
            JSONObject device = null;
            for (JSONObject d : b.rows("user_devices", "user_id", c.user.getString("id"))) device = d;
            String current = device == null ? "" : device.optString("version");
            boolean update = !current.isEmpty()
                    && compare(current, b.db.getJSONObject("config").getString("app_version")) < 0;
            return Backend.ok().put("update", update);
        });
        b.on("novedades", c -> {
            JSONArray t = b.table("novedades");
            if (t.length() == 0) return Backend.error("sin novedades");
            JSONObject n = t.getJSONObject(t.length() - 1);
            return Backend.ok().put("novedad", Backend.pick(n, "title", "description", "photo"));
        });
        b.on("devices/register", c -> {
            sameUser(c);
            if (c.get("device_id").isEmpty()) return Backend.error("dispositivo requerido");
            JSONObject d = device(b, c);
            if (d == null) d = b.insert("user_devices", Backend.json("user_id", c.user.getString("id"),
                    "device_id", c.get("device_id")));
            for (String k : new String[]{"platform", "version", "phone", "lat", "lng", "firebase_token"}) {
                d.put(k, c.get(k));
            }
            d.put("updated_at", Backend.now());
            return Backend.ok();
        });
        b.on("devices/unregister", c -> {
            sameUser(c);
            JSONObject d = device(b, c);
            if (d == null) return Backend.error("dispositivo no registrado");
            b.remove("user_devices", d);
            return Backend.ok();
        });
        b.on("logout", c -> {
            sameUser(c);
            c.user.put("auth_token", "");
            return Backend.ok();
        });
        b.on("notifications", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject n : unread(b, c)) out.put(Backend.pick(n, "id", "title", "description", "image"));
            return Backend.ok().put("notifications", Backend.page(out, c));
        });
        b.on("notifications/count", c -> Backend.ok().put("count", unread(b, c).size()));
        b.on("notifications/readed", c -> {
            JSONObject n = b.find("notifications", "id", c.get("id"));
            if (n == null || !n.getString("user_id").equals(c.user.getString("id"))) {
                return Backend.error("notificación no encontrada");
            }
            n.put("read", "1");
            return Backend.ok();
        });
        b.on("blog", c -> {
            JSONArray out = new JSONArray();
            List<JSONObject> posts = b.rows("posts", null, null);
            for (int i = posts.size() - 1; i >= 0; i--) out.put(post(posts.get(i)));
            return Backend.ok().put("posts", Backend.page(out, c));
        });
        b.on("blog/show", c -> {
            JSONObject p = b.find("posts", "id", c.get("post_id"));
            if (p == null || !p.getJSONObject("biz").optString("id").equals(c.get("biz_id"))) {
                return Backend.error("publicación no encontrada");
            }
            p.put("views", p.optInt("views") + 1);
            return Backend.ok().put("post", post(p));
        });
        b.on("blog/store", c -> {
            String title = c.get("title").trim();
            String description = c.get("description").trim();
            if (title.isEmpty() || description.isEmpty()) return Backend.error("faltan datos");
            JSONObject u = c.user;
            JSONObject biz = Backend.json("id", u.getString("id"),
                    "name", u.optString("first_name") + " " + u.optString("last_name"), "logo", "");
            JSONObject p = b.insert("posts", Backend.json("type", "text", "biz", biz, "title", title,
                    "slug", "", "description", description, "image", "", "youtube", "", "vimeo", "",
                    "vimeo_image", "", "views", 0, "created_at", Backend.now(), "user_id", u.getString("id")));
            return Backend.ok().put("post_id", p.getString("id"));
        });
        b.on("newsfeed/show", c -> {
            JSONObject n = b.find("newsfeed", "id", c.get("id"));
            if (n == null) return Backend.error("noticia no encontrada");
            return Backend.ok().put("newsfeed", Backend.pick(n, "id", "title", "description", "image", "created_at"));
        });
    }

    private static void sameUser(Backend.Call c) throws JSONException {
        if (!c.get("user_id").equals(c.user.getString("id"))) throw new Backend.Fail("error", "usuario incorrecto");
    }

    private static JSONObject device(Backend b, Backend.Call c) throws JSONException {
        for (JSONObject d : b.rows("user_devices", "user_id", c.user.getString("id"))) {
            if (d.optString("device_id").equals(c.get("device_id"))) return d;
        }
        return null;
    }

    /** The token user's unread notifications, newest first. */
    private static List<JSONObject> unread(Backend b, Backend.Call c) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : b.rows("notifications", "user_id", c.user.getString("id"))) {
            if (!n.optString("read").equals("1")) out.add(0, n);
        }
        return out;
    }

    private static JSONObject post(JSONObject p) throws JSONException {
        return Backend.pick(p, "id", "type", "biz", "title", "slug", "description", "image", "youtube", "vimeo",
                "vimeo_image", "views", "created_at");
    }

    /** Compares dotted version numbers ("1.2" < "1.10"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

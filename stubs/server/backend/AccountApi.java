package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** Accounts: log-in, sign-up, invite sign-up, devices, password reset, places and terms pages. */
final class AccountApi {
    private static final Random RANDOM = new Random();

    private AccountApi() {
    }

    static void register(Backend b) {
        b.onOpen("login", c -> login(b, c));
        b.onOpen("check/username", c -> b.find("users", "username", c.get("username").trim()) == null
                ? Backend.ok() : Backend.error("usuario repetido"));
        b.onOpen("network/sponsor", c -> {
            JSONObject s = b.find("users", "code", c.get("code"));
            if (s == null) s = b.find("users", "id", c.get("code"));
            if (s == null) return Backend.error("patrocinador no encontrado");
            return Backend.ok().put("sponsor", Backend.pick(s, "id", "first_name", "last_name", "avatar", "gender"));
        });
        b.onOpen("professions", c -> Backend.ok().put("professions", b.table("professions")));
        b.onOpen("countries", c -> Backend.ok().put("countries", b.table("countries")));
        b.onPrefix("provinces/", false, c -> Backend.ok().put("provinces", new JSONArray(b.rows("provinces", "country_id", c.rest))));
        b.onPrefix("cities/", false, c -> Backend.ok().put("cities", new JSONArray(b.rows("cities", "province_id", c.rest))));
        b.onOpen("singup", c -> signUp(b, c, c.get("tipo_identificacion_id")));
        b.onOpen("network/registrar", c -> signUp(b, c, c.get("tipoidentificacion_id")));
        b.onOpen("winner/destroy", c -> {
            if (!c.get("token").equals(b.db.getJSONObject("config").getString("client_app_key"))) {
                return Backend.error("no autorizado");
            }
            JSONObject u = b.require("users", "username", c.get("username"), "usuario no encontrado");
            b.remove("users", u);
            return Backend.ok();
        });
        b.onOpen("devices/store", c -> {
            JSONObject u = b.userByToken(c.get("token"));
            if (!u.optString("id").equals(c.get("user_id")) || u.optString("device_code").isEmpty()
                    || !u.optString("device_code").equalsIgnoreCase(c.get("code").trim())) {
                return Backend.error("código incorrecto");
            }
            u.getJSONArray("devices").put(u.getString("pending_device"));
            u.put("device_code", "");
            return Backend.ok();
        });
        b.onOpen("password/code", c -> {
            JSONObject u = findByLogin(b, c.get("email").trim());
            if (u == null) return Backend.error("usuario no encontrado");
            u.put("reset_code", code());
            return Backend.ok().put("email", u.getString("email"));
        });
        b.onOpen("reset", c -> {
            JSONObject u = findByLogin(b, c.get("email").trim());
            if (u == null || u.optString("reset_code").isEmpty() || !u.getString("reset_code").equals(c.get("code").trim())) {
                return Backend.error("código incorrecto");
            }
            u.put("password", c.get("password")).put("reset_code", "");
            return Backend.ok();
        });
        b.onPrefix("web/", false, c -> page(b, c.rest));
    }

    static JSONObject findByLogin(Backend b, String login) {
        JSONObject u = b.find("users", "username", login);
        return u != null ? u : b.find("users", "email", login);
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static JSONObject login(Backend b, Backend.Call c) throws JSONException {
        JSONObject u = findByLogin(b, c.get("username").trim());
        if (u == null || !u.getString("password").equals(c.get("password"))) {
            return Backend.error("usuario o contraseña incorrectos");
        }
        u.put("auth_token", Backend.newToken());
        String device = c.get("device_id");
        boolean known = false;
        JSONArray devices = u.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) known |= devices.getString(i).equals(device);
        if (!known) {
            u.put("pending_device", device).put("device_code", code());
        }
        JSONObject country = b.find("countries", "id", u.optString("country_id"));
        JSONObject group = b.find("groups", "id", u.optString("group_id"));
        JSONObject province = b.find("provinces", "id", u.optString("province_id"));
        JSONObject city = b.find("cities", "id", u.optString("city_id"));
        JSONObject profession = b.find("professions", "id", u.optString("profession_id"));
        JSONObject out = Backend.pick(u, "id", "auth_token", "username", "first_name", "last_name", "email",
                "group_id", "phone", "gender", "lang", "country_id", "avatar", "province_id", "city_id", "cedula",
                "address", "date_of_birth", "estado_civil", "profession_id", "whatsapp", "about_me", "website",
                "facebook", "linkedin", "twitter", "youtube", "instagram", "hash", "style");
        out.put("_id", u.getString("id"));
        out.put("device_id", known ? device : "");
        out.put("group_name", group == null ? "" : group.getString("name"));
        out.put("country_name", country == null ? "" : country.getString("name"));
        out.put("country_code", country == null ? "" : country.optString("code"));
        out.put("country_iso", country == null ? "" : country.optString("iso", country.optString("code")));
        out.put("province_name", province == null ? "" : province.getString("name"));
        out.put("city_name", city == null ? "" : city.getString("name"));
        out.put("profession_name", profession == null ? u.optString("profession") : profession.getString("name"));
        return Backend.ok().put("user", out).put("new_device", !known);
    }

    private static JSONObject signUp(Backend b, Backend.Call c, String idType) throws JSONException {
        String username = c.get("username").trim();
        if (username.isEmpty() || c.get("password").isEmpty() || c.get("email").isEmpty()) {
            return Backend.error("faltan datos");
        }
        if (b.find("users", "username", username) != null) return Backend.error("usuario repetido");
        if (b.find("users", "email", c.get("email")) != null) return Backend.error("email repetido");
        JSONObject sponsor = null;
        if (!c.get("patrocinador").isEmpty()) {
            sponsor = b.find("users", "code", c.get("patrocinador"));
            if (sponsor == null) return Backend.error("patrocinador no encontrado");
        }
        JSONObject u = new JSONObject();
        for (String k : new String[]{"first_name", "last_name", "email", "password", "gender", "date_of_birth",
                "cedula", "address", "estado_civil", "country_id", "province_id", "city_id", "profession", "lado",
                "whatsapp"}) {
            u.put(k, c.get(k));
        }
        u.put("username", username);
        u.put("phone", c.get("phone").isEmpty() ? c.get("whatsapp") : c.get("phone"));
        u.put("lang", c.get("lang").toLowerCase());
        u.put("tipo_identificacion_id", idType);
        u.put("sponsor_id", sponsor == null ? "" : sponsor.getString("id"));
        u.put("group_id", "2").put("avatar", "").put("auth_token", "").put("is_active", "0");
        u.put("created_at", Backend.now());
        JSONArray devices = new JSONArray();
        if (!c.get("device_id").isEmpty()) devices.put(c.get("device_id"));
        u.put("devices", devices);
        b.insert("users", u);
        u.put("code", username.toUpperCase());
        return Backend.ok().put("user_id", u.getString("id"));
    }

    /** Pages under web_url: terms by slug, and the contract built from its path segments. */
    private static Object page(Backend b, String rest) throws JSONException {
        if (rest.startsWith("contract/")) {
            String[] parts = rest.split("/");
            StringBuilder html = new StringBuilder("<html><body><h1>Contrato</h1>");
            for (int i = 3; i < parts.length; i++) {
                html.append("<p>").append(URLDecoder.decode(parts[i], StandardCharsets.UTF_8)).append("</p>");
            }
            return html.append("</body></html>").toString();
        }
        JSONObject p = b.find("pages", "slug", rest);
        if (p == null) return null;
        return "<html><body><h1>" + p.getString("title") + "</h1><p>" + p.getString("body") + "</p></body></html>";
    }
}

package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Profile, password, verification, feedback, courses, uploaded images, support tickets and chat.
 * Tables: users (fields socio, verified, motivo, verification_photo), feedback, courses (with their videos),
 * course_users (who owns which course), support_departments (biz_id, employee_id), supports (the tickets) and
 * chat_messages (type, biz_id, ref_id, from_id, to_id, message, read, created_at).
 */
final class ProfileApi {
    private ProfileApi() {
    }

    static void register(Backend b) {
        b.on("account/verification", c -> {
            String verified = c.user.optString("verified");
            return Backend.ok().put("socio", c.user.optString("socio").equals("SI") ? "SI" : "NO")
                    .put("verified", verified.isEmpty() ? "NUEVO" : verified)
                    .put("motivo", c.user.optString("motivo"));
        });
        b.on("account/verification/store", c -> {
            String verified = c.user.optString("verified");
            if (verified.equals("PENDIENTE") || verified.equals("VERIFICADO")) {
                return Backend.error("La verificación ya fue enviada");
            }
            if (c.get("photo").isEmpty() || !b.files.containsKey("photos/" + c.get("photo"))) {
                return Backend.error("Falta la foto del documento");
            }
            c.user.put("verified", "PENDIENTE").put("motivo", "").put("verification_photo", c.get("photo"));
            return Backend.ok();
        });
        b.on("account/update", c -> {
            String first = c.get("first_name").trim();
            String last = c.get("last_name").trim();
            if (first.isEmpty() || last.isEmpty()) return Backend.error("Nombres y apellidos son obligatorios");
            if (!c.get("city_id").isEmpty()) {
                JSONObject city = b.require("cities", "id", c.get("city_id"), "Ciudad no encontrada");
                c.user.put("city_id", city.getString("id")).put("province_id", city.getString("province_id"));
            }
            c.user.put("first_name", first).put("last_name", last)
                    .put("phone", c.get("phone").trim()).put("address", c.get("address").trim());
            return Backend.ok();
        });
        b.on("account/password", c -> {
            if (!c.user.optString("password").equals(c.get("current_password"))) {
                return Backend.error("La contraseña actual no es correcta");
            }
            if (c.get("password").isEmpty()) return Backend.error("La nueva contraseña es obligatoria");
            c.user.put("password", c.get("password"));
            return Backend.ok();
        });
        b.on("feedback", c -> {
            if (c.get("message").trim().isEmpty()) return Backend.error("El mensaje está vacío");
            b.insert("feedback", Backend.json("user_id", c.user.getString("id"), "message", c.get("message").trim(),
                    "created_at", Backend.now()));
            return Backend.ok();
        });

        b.on("courses", c -> {
            String search = c.get("search").trim().toLowerCase();
            JSONArray list = new JSONArray();
            JSONArray all = b.table("courses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject course = all.getJSONObject(i);
                if (course.getString("name").toLowerCase().contains(search)) {
                    list.put(Backend.pick(course, "id", "name", "image", "amount", "puntos")
                            .put("videos", course.getJSONArray("videos").length()));
                }
            }
            return Backend.ok().put("courses", Backend.page(list, c));
        });
        b.on("courses/my", c -> {
            JSONArray list = new JSONArray();
            JSONArray owned = b.table("course_users");
            for (int i = 0; i < owned.length(); i++) {
                if (!owned.getJSONObject(i).optString("user_id").equals(c.user.getString("id"))) continue;
                JSONObject course = b.find("courses", "id", owned.getJSONObject(i).optString("course_id"));
                if (course != null) {
                    list.put(Backend.pick(course, "id", "name", "image")
                            .put("videos", course.getJSONArray("videos").length()));
                }
            }
            return Backend.ok().put("courses", Backend.page(list, c));
        });
        b.on("courses/show", c -> {
            JSONObject course = b.require("courses", "id", c.get("curso_id"), "Curso no encontrado");
            JSONObject out = Backend.ok();
            for (String k : new String[]{"id", "name", "description", "image"}) out.put(k, course.optString(k));
            return out.put("videos", course.getJSONArray("videos"));
        });

        b.on("uploads/image", c -> {
            byte[] data;
            try {
                data = Base64.getMimeDecoder().decode(c.get("image"));
            } catch (IllegalArgumentException e) {
                data = new byte[0];
            }
            if (data.length == 0) return Backend.error("La imagen está vacía");
            String name = c.get("filename").replaceAll("[^A-Za-z0-9._-]", "_");
            String stored = Backend.newToken().substring(0, 10) + "_" + (name.isEmpty() ? "foto.jpg" : name);
            b.files.put("photos/" + stored, data);
            JSONObject tracker = c.get("type").equals("tracker") ? b.find("trackers", "id", c.get("tracker_id")) : null;
            if (tracker != null && tracker.optString("user_id").equals(c.user.getString("id"))) tracker.put("photo", stored);
            return Backend.ok().put("filename", stored);
        });

        b.on("support/departments", c -> {
            JSONArray list = new JSONArray();
            JSONArray all = b.table("support_departments");
            for (int i = 0; i < all.length(); i++) {
                JSONObject d = all.getJSONObject(i);
                if (d.optString("biz_id").equals(c.get("biz_id"))) list.put(Backend.pick(d, "id", "name"));
            }
            return Backend.ok().put("departments", list);
        });
        b.on("support/tickets", c -> {
            JSONArray list = new JSONArray();
            JSONArray all = b.table("supports");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject t = all.getJSONObject(i);
                if (t.optString("user_id").equals(c.user.getString("id"))) {
                    list.put(Backend.pick(t, "id", "user_id", "support_department_id", "subject", "message",
                            "attachment", "estado", "employee_id", "created_at"));
                }
            }
            return Backend.ok().put("supports", Backend.page(list, c));
        });
        b.on("support/tickets/store", c -> {
            JSONObject dept = b.require("support_departments", "id", c.get("department_id"), "Seleccione un departamento");
            if (c.get("subject").trim().isEmpty() || c.get("message").trim().isEmpty()) {
                return Backend.error("Asunto y mensaje son obligatorios");
            }
            String photo = c.get("photo");
            if (!photo.isEmpty() && !b.files.containsKey("photos/" + photo)) return Backend.error("Foto no encontrada");
            b.insert("supports", Backend.json("user_id", c.user.getString("id"),
                    "support_department_id", dept.getString("id"), "subject", c.get("subject").trim(),
                    "message", c.get("message").trim(), "attachment", photo, "estado", "ABIERTO",
                    "employee_id", dept.optString("employee_id"), "created_at", Backend.now()));
            return Backend.ok();
        });

        b.on("chat/messages", c -> {
            String other = otherParty(b, c);
            String me = c.user.getString("id");
            JSONArray list = new JSONArray();
            JSONArray all = b.table("chat_messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (!inChat(m, c.get("type"), c.get("ref_id"), me, other)) continue;
                if (m.optString("to_id").equals(me)) m.put("read", "1");
                list.put(new JSONObject().put("id", m.getString("id")).put("user_id", m.getString("from_id"))
                        .put("message", m.getString("message")).put("created_at", m.getString("created_at")));
            }
            return Backend.ok().put("messages", list);
        });
        b.on("chat/send", c -> {
            String other = otherParty(b, c);
            if (c.get("message").trim().isEmpty()) return Backend.error("El mensaje está vacío");
            b.insert("chat_messages", Backend.json("type", c.get("type"), "biz_id", c.get("biz_id"),
                    "ref_id", c.get("ref_id"), "from_id", c.user.getString("id"), "to_id", other,
                    "message", c.get("message").trim(), "read", "0", "created_at", Backend.now()));
            return Backend.ok();
        });
        b.on("chat/inbox", c -> {
            String me = c.user.getString("id");
            JSONArray chats = new JSONArray();
            JSONArray all = b.table("chat_messages");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject m = all.getJSONObject(i);
                if (!m.optString("from_id").equals(me) && !m.optString("to_id").equals(me)) continue;
                String other = m.optString("from_id").equals(me) ? m.optString("to_id") : m.optString("from_id");
                JSONObject chat = null;
                for (int j = 0; j < chats.length(); j++) {
                    JSONObject ch = chats.getJSONObject(j);
                    if (ch.getString("type").equals(m.optString("type")) && ch.getString("ref_id").equals(m.optString("ref_id"))
                            && ch.getString("usuario_id").equals(other)) chat = ch;
                }
                if (chat == null) {
                    chat = Backend.json("type", m.optString("type"), "biz_id", m.optString("biz_id"),
                            "ref_id", m.optString("ref_id"), "usuario_id", other, "title", title(b, m, other),
                            "last_message", m.optString("message"), "unread", 0);
                    chats.put(chat);
                }
                if (m.optString("to_id").equals(me) && m.optString("read").equals("0")) {
                    chat.put("unread", chat.getInt("unread") + 1);
                }
            }
            return Backend.ok().put("chats", chats);
        });
        b.on("chat/count", c -> {
            int count = 0;
            JSONArray all = b.table("chat_messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (m.optString("to_id").equals(c.user.getString("id")) && m.optString("read").equals("0")) count++;
            }
            return Backend.ok().put("count", count);
        });
    }

    /** The other user of a conversation: for a support ticket its owner or its employee; else usuario_id. */
    private static String otherParty(Backend b, Backend.Call c) throws JSONException {
        String me = c.user.getString("id");
        if (!c.get("type").equals("support")) {
            if (c.get("usuario_id").isEmpty() || c.get("usuario_id").equals(me)) {
                throw new Backend.Fail("error", "Conversación no encontrada");
            }
            return c.get("usuario_id");
        }
        JSONObject ticket = b.require("supports", "id", c.get("ref_id"), "Ticket no encontrado");
        if (ticket.optString("user_id").equals(me)) return ticket.optString("employee_id");
        if (ticket.optString("employee_id").equals(me)) return ticket.optString("user_id");
        throw new Backend.Fail("error", "Ticket no encontrado");
    }

    private static boolean inChat(JSONObject m, String type, String refId, String me, String other) {
        if (!m.optString("type").equals(type) || !m.optString("ref_id").equals(refId)) return false;
        String from = m.optString("from_id");
        String to = m.optString("to_id");
        return (from.equals(me) && to.equals(other)) || (from.equals(other) && to.equals(me));
    }

    private static String title(Backend b, JSONObject m, String other) {
        if (m.optString("type").equals("support")) {
            JSONObject ticket = b.find("supports", "id", m.optString("ref_id"));
            if (ticket != null) return ticket.optString("subject");
        }
        JSONObject u = b.find("users", "id", other);
        return u == null ? "" : (u.optString("first_name") + " " + u.optString("last_name")).trim();
    }
}

package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backoffice and network: status, sides, points, tree, frontales, activation of directs, codes, spouse, commissions
 * and reports. The network of a user is everyone below them by sponsor_id; a member's side (L/R) is the lado of the
 * user's direct in that branch. Wallet balances live on the user row: saldo (fiat, USD), usdt and trx; a payment is
 * also written to wallet_movimientos (as StoreApi does).
 * Tables: network_planes, network_rangos (ranks in order), network_puntos (points earned by user_id from from_id on
 * a side), network_puntos_eliminados, network_codigos, network_comisiones (bonuses earned by user_id from
 * patrocinado_id), network_conyuges (one per user_id), network_vouchers.
 */
final class NetworkApi {
    private NetworkApi() {
    }

    static void register(Backend b) {
        b.on("network/status", c -> status(b, c.user));
        b.on("network/puntos/bonos", c -> {
            JSONArray grid = new JSONArray();
            JSONArray rangos = b.table("network_rangos");
            for (int i = 0; i < rangos.length(); i++) {
                JSONObject r = rangos.getJSONObject(i);
                grid.put(Backend.json("bono", r.getString("name"), "pts_izq", pts(r.getDouble("puntos_maximo")),
                        "pts_der", pts(r.getDouble("puntos_minimo"))));
            }
            return Backend.ok().put("grid", grid);
        });
        b.on("codigos", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject code : b.rows("network_codigos", "user_id", c.user.getString("id"))) {
                JSONObject o = Backend.pick(code, "user_id", "code", "nro", "estado", "updated_at", "created_at");
                out.put(o.put("_id", code.getString("id")));
            }
            return Backend.ok().put("codigos", Backend.page(out, c));
        });
        b.on("wallet/phone/search", c -> {
            String text = c.get("phone").trim();
            JSONObject u = text.isEmpty() ? null : b.find("users", "phone", text);
            if (u == null && !text.isEmpty()) u = b.find("users", "username", text);
            if (u == null || u == c.user) return Backend.error("usuario no encontrado");
            return Backend.ok().put("user", Backend.pick(u, "id", "first_name", "last_name", "avatar", "gender"));
        });
        b.on("codigos/send", c -> {
            checkPassword(c);
            JSONObject code = b.require("network_codigos", "id", c.get("codigo_id"), "código no encontrado");
            if (!code.getString("user_id").equals(c.user.getString("id"))) return Backend.error("código no encontrado");
            if (!code.getString("estado").equals("DISPONIBLE")) return Backend.error("el código ya fue usado");
            JSONObject to = b.require("users", "id", c.get("usuario_id"), "usuario no encontrado");
            code.put("user_id", to.getString("id")).put("updated_at", Backend.now());
            return Backend.ok();
        });
        b.on("network/tree", c -> {
            String id = c.get("user_id");
            JSONObject root = id.equals(c.user.getString("id")) ? c.user : member(b, c.user, id);
            if (root == null) return Backend.error("el usuario no pertenece a su red");
            return Backend.ok().put("nodes", node(b, c.user, root, level(b, c.user, root), 3));
        });
        b.on("network/tree/suggestions", c -> {
            String text = c.get("text").trim().toLowerCase(Locale.ROOT);
            JSONArray people = new JSONArray();
            if (text.isEmpty()) return Backend.ok().put("people", people);
            for (JSONObject u : network(b, c.user).keySet()) {
                if (fullname(u).toLowerCase(Locale.ROOT).contains(text) && people.length() < 10) {
                    people.put(Backend.json("id", u.getString("id"), "fullname", fullname(u), "avatar", u.optString("avatar")));
                }
            }
            return Backend.ok().put("people", people);
        });
        b.on("network/frontales/a", c -> Backend.ok().put("frontales", frontales(b, c.user, "L")));
        b.on("network/frontales/b", c -> Backend.ok().put("frontales", frontales(b, c.user, "R")));
        b.on("network/frontales/change/side", c -> {
            JSONObject f = b.find("users", "id", c.get("frontal_id"));
            if (f == null || !f.optString("sponsor_id").equals(c.user.getString("id"))) {
                return Backend.error("frontal no encontrado");
            }
            if (f.optString("is_registered").equals("1") || !directs(b, f).isEmpty()) {
                return Backend.error("este frontal ya no puede cambiar de lado");
            }
            if (!c.get("lado").equals("L") && !c.get("lado").equals("R")) return Backend.error("lado no válido");
            f.put("lado", c.get("lado"));
            return Backend.ok();
        });
        b.on("network/planes", c -> {
            JSONArray out = new JSONArray();
            JSONArray planes = b.table("network_planes");
            for (int i = 0; i < planes.length(); i++) {
                out.put(Backend.pick(planes.getJSONObject(i), "id", "plan", "color", "name", "valor", "precio_venta",
                        "puntos", "porc_invitado", "porc_descuento", "porc_comision", "porc_binario", "is_renewal"));
            }
            return Backend.ok().put("planes", out);
        });
        b.on("network/directos/nuevos", c -> Backend.ok().put("directos", Backend.page(directos(b, c.user, false), c)));
        b.on("network/directos/viejos", c -> Backend.ok().put("directos", Backend.page(directos(b, c.user, true), c)));
        b.on("wallet/usdt/saldo", c -> Backend.ok().put("usdt", money(c.user.optDouble("usdt", 0)))
                .put("trx", money(c.user.optDouble("trx", 0))));
        b.on("buy/activacion", c -> activate(b, c));
        b.on("uploads/voucher/patrocinador", c -> {
            JSONObject direct = b.find("users", "id", c.get("usuario_id"));
            if (direct == null || !direct.optString("sponsor_id").equals(c.user.getString("id"))) {
                return Backend.error("usuario no encontrado");
            }
            b.require("network_planes", "id", c.get("plan_id"), "plan no encontrado");
            if (c.get("nro").trim().isEmpty() || c.get("image").isEmpty()) return Backend.error("faltan datos del depósito");
            String file = "vouchers/" + Backend.newToken() + ".jpg";
            b.files.put(file, Base64.getMimeDecoder().decode(c.get("image")));
            b.insert("network_vouchers", Backend.json("user_id", c.user.getString("id"), "usuario_id", direct.getString("id"),
                    "plan_id", c.get("plan_id"), "banco_id", c.get("banco_id"), "nro", c.get("nro").trim(),
                    "image", file, "estado", "PENDIENTE", "created_at", Backend.now()));
            return Backend.ok();
        });
        b.on("network/conyuge", c -> {
            JSONObject s = b.find("network_conyuges", "user_id", c.user.getString("id"));
            if (s == null) return Backend.error("no tiene cónyuge registrado");
            return Backend.ok().put("conyuge", Backend.pick(s, "id", "first_name", "last_name", "avatar", "cedula", "email",
                    "phone", "born"));
        });
        b.on("network/conyuge/save", c -> {
            if (c.get("first_name").trim().isEmpty() || c.get("last_name").trim().isEmpty()) {
                return Backend.error("faltan nombres y apellidos");
            }
            JSONObject s = b.find("network_conyuges", "user_id", c.user.getString("id"));
            if (s == null) {
                s = b.insert("network_conyuges", Backend.json("user_id", c.user.getString("id"), "avatar", ""));
            }
            for (String k : new String[]{"cedula", "first_name", "last_name", "email", "phone", "born"}) {
                s.put(k, c.get(k).trim());
            }
            return Backend.ok();
        });
        b.on("network/puntos/eliminados/load", c -> {
            double total = 0;
            for (JSONObject p : b.rows("network_puntos_eliminados", "user_id", c.user.getString("id"))) {
                total += p.getDouble("value");
            }
            return Backend.ok().put("puntos", money(total));
        });
        b.on("network/puntos/eliminados", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject p : b.rows("network_puntos_eliminados", "user_id", c.user.getString("id"))) {
                out.put(Backend.pick(p, "id", "cierre", "type").put("value", money(p.getDouble("value"))));
            }
            return Backend.ok().put("puntos", Backend.page(out, c));
        });
        b.on("network/puntos", c -> Backend.ok().put("puntos", money(puntos(b, c.user, c.get("lado")))));
        b.on("network/puntos/lista", c -> {
            String search = c.get("search").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            for (JSONObject p : b.rows("network_puntos", "user_id", c.user.getString("id"))) {
                JSONObject from = b.find("users", "id", p.getString("from_id"));
                if (!p.getString("lado").equals(c.get("lado")) || from == null) continue;
                if (!search.isEmpty() && !from.getString("id").equals(search)
                        && !fullname(from).toLowerCase(Locale.ROOT).contains(search)) {
                    continue;
                }
                JSONObject o = Backend.pick(p, "id", "value", "motivo", "comisionable");
                o.put("description", p.getString("created_at")).put("user_id", from.getString("id"));
                for (String k : new String[]{"first_name", "last_name", "avatar", "gender"}) o.put(k, from.optString(k));
                out.put(o);
            }
            return Backend.ok().put("puntos", Backend.page(out, c));
        });
        b.on("network/pagos/comisiones", c -> {
            Map<JSONObject, String[]> net = network(b, c.user);
            JSONArray out = new JSONArray();
            for (JSONObject com : b.rows("network_comisiones", "user_id", c.user.getString("id"))) {
                JSONObject p = b.find("users", "id", com.getString("patrocinado_id"));
                if (p == null) continue;
                String[] place = net.get(p);
                JSONObject patrocinado = memberJson(b, p).put("nivel", place == null ? "" : place[1]);
                out.put(Backend.pick(com, "id", "amount", "created").put("patrocinado", patrocinado));
            }
            return Backend.ok().put("comisiones", Backend.page(out, c));
        });
        b.on("network/list", c -> {
            JSONArray out = new JSONArray();
            for (Map.Entry<JSONObject, String[]> e : network(b, c.user).entrySet()) {
                JSONObject o = memberJson(b, e.getKey());
                o.put("lado", e.getValue()[0]).put("nivel", e.getValue()[1]).put("is_active", e.getKey().optString("is_active"));
                out.put(o);
            }
            return Backend.ok().put("network", Backend.page(out, c));
        });
        b.on("network/reportes", c -> reportes(b, c.user));
    }

    // ---- replies ----

    private static JSONObject status(Backend b, JSONObject u) throws JSONException {
        if (u.optString("removed").equals("1")) {
            JSONObject group = b.find("groups", "id", u.optString("group_id"));
            return Backend.fail("removed", "ya no forma parte de la red").put("group_id", u.optString("group_id"))
                    .put("group_name", group == null ? "" : group.getString("name"));
        }
        Map<JSONObject, String[]> net = network(b, u);
        int left = 0, right = 0;
        for (String[] place : net.values()) {
            if (place[0].equals("L")) left++;
            else right++;
        }
        JSONObject plan = b.find("network_planes", "id", u.optString("plan_id"));
        JSONObject rango = rango(b, u);
        JSONObject next = null;
        JSONArray rangos = b.table("network_rangos");
        for (int i = 0; i < rangos.length() && next == null; i++) {
            if (rangos.getJSONObject(i).getDouble("id") > (rango == null ? 0 : rango.getDouble("id"))) {
                next = rangos.getJSONObject(i);
            }
        }
        if (next == null) next = rango;
        boolean leftActive = false, rightActive = false;
        for (JSONObject d : directs(b, u)) {
            if (d.optString("is_active").equals("1")) {
                if (d.optString("lado").equals("L")) leftActive = true;
                else rightActive = true;
            }
        }
        JSONObject est = new JSONObject();
        est.put("is_active", u.optString("is_active"));
        est.put("patrocinador_id", u.optString("sponsor_id"));
        est.put("code", u.optString("code"));
        est.put("rango", rango == null ? "" : rango.getString("name"));
        est.put("rango_recalificado", rango == null ? "" : rango.getString("name"));
        est.put("combo", plan == null ? "" : plan.getString("name"));
        est.put("plan", plan == null ? "" : plan.getString("plan"));
        est.put("nuevos", String.valueOf(directos(b, u, false).length()));
        est.put("personas_left", String.valueOf(left)).put("personas_right", String.valueOf(right));
        est.put("puntos_left", puntos(b, u, "L")).put("puntos_right", puntos(b, u, "R"));
        est.put("puntos_personales", u.optDouble("puntos_personales", 0));
        est.put("fecha_registro", u.optString("created_at"));
        est.put("fecha_activacion", u.optString("activated_at"));
        est.put("fecha_desactivacion", u.optString("deactivated_at"));
        est.put("fecha_rango", u.optString("rango_at"));
        est.put("binario_activo", String.valueOf(leftActive && rightActive));
        est.put("next", Backend.pick(next, "id", "name", "grupo", "puntos_grupal", "puntos_maximo", "puntos_minimo",
                "nuevo_directo", "viajes", "premios", "bono_binario_global", "bono_constructor", "bono_reconocimiento",
                "bono_por_linea", "bono_desafio", "bono_igualacion", "bono_aplicacion", "bono_crecimiento", "bono_unilevel"));
        Map<String, Double> sums = new LinkedHashMap<>();
        for (JSONObject com : b.rows("network_comisiones", "user_id", u.getString("id"))) {
            sums.merge(com.getString("bono"), com.getDouble("amount"), Double::sum);
        }
        JSONArray bonos = new JSONArray();
        for (Map.Entry<String, Double> e : sums.entrySet()) bonos.put(Backend.json("name", e.getKey(), "value", e.getValue()));
        return Backend.ok().put("est", est).put("bonos", bonos);
    }

    private static JSONObject activate(Backend b, Backend.Call c) throws JSONException {
        JSONObject payer = c.user;
        checkPassword(c);
        JSONObject plan = b.require("network_planes", "id", c.get("plan_id"), "plan no encontrado");
        JSONObject direct = b.find("users", "id", c.get("user_id"));
        if (direct == null || !direct.optString("sponsor_id").equals(payer.getString("id"))) {
            return Backend.error("el usuario no es su directo");
        }
        boolean renewal = plan.optString("is_renewal").equals("1");
        if (renewal == direct.optString("plan_id").isEmpty()) {
            return Backend.error(renewal ? "el directo aún no está activado" : "el directo ya fue activado");
        }
        String wallet = c.get("moneda").equals("USDT") ? "usdt" : c.get("moneda").equals("USD") ? "saldo" : null;
        if (wallet == null) return Backend.error("moneda no válida");
        double valor = plan.getDouble("valor");
        double saldo = payer.optDouble(wallet, 0);
        if (saldo < valor) return Backend.error("saldo insuficiente");
        String now = Backend.now();
        payer.put(wallet, Math.round((saldo - valor) * 100) / 100.0);
        b.insert("wallet_movimientos", Backend.json("user_id", payer.getString("id"), "wallet",
                wallet.equals("saldo") ? "fiat" : "usdt", "source", (renewal ? "renovación " : "activación ")
                        + direct.optString("code"), "amount", -valor, "created", now));
        direct.put("is_active", "1").put("activated_at", now).put("deactivated_at", "");
        if (!renewal) direct.put("plan_id", plan.getString("id"));
        b.insert("network_puntos", Backend.json("user_id", payer.getString("id"), "from_id", direct.getString("id"),
                "lado", direct.optString("lado"), "value", plan.getDouble("puntos"),
                "motivo", renewal ? "RENOVACIÓN" : "ACTIVACIÓN", "comisionable", "true", "created_at", now));
        double comision = Math.round(valor * plan.getDouble("porc_comision")) / 100.0;
        if (comision > 0) {
            b.insert("network_comisiones", Backend.json("user_id", payer.getString("id"), "patrocinado_id",
                    direct.getString("id"), "amount", comision, "bono", "Bono de inicio rápido", "created", now));
        }
        return Backend.ok();
    }

    private static JSONObject reportes(Backend b, JSONObject u) throws JSONException {
        Map<JSONObject, String[]> net = network(b, u);
        int left = 0, right = 0, active = 0;
        for (Map.Entry<JSONObject, String[]> e : net.entrySet()) {
            if (e.getValue()[0].equals("L")) left++;
            else right++;
            if (e.getKey().optString("is_active").equals("1")) active++;
        }
        double comisiones = 0;
        for (JSONObject com : b.rows("network_comisiones", "user_id", u.getString("id"))) comisiones += com.getDouble("amount");
        int codigos = 0;
        for (JSONObject code : b.rows("network_codigos", "user_id", u.getString("id"))) {
            if (code.getString("estado").equals("DISPONIBLE")) codigos++;
        }
        JSONArray out = new JSONArray();
        out.put(Backend.json("name", "Personas lado A", "value", String.valueOf(left)));
        out.put(Backend.json("name", "Personas lado B", "value", String.valueOf(right)));
        out.put(Backend.json("name", "Miembros activos", "value", active + " de " + net.size()));
        out.put(Backend.json("name", "Puntos lado A", "value", pts(puntos(b, u, "L"))));
        out.put(Backend.json("name", "Puntos lado B", "value", pts(puntos(b, u, "R"))));
        out.put(Backend.json("name", "Directos por activar", "value", String.valueOf(directos(b, u, false).length())));
        out.put(Backend.json("name", "Comisiones cobradas", "value", String.format(Locale.US, "%,.2f USD", comisiones)));
        out.put(Backend.json("name", "Códigos disponibles", "value", String.valueOf(codigos)));
        return Backend.ok().put("reportes", out);
    }

    // ---- network ----

    private static List<JSONObject> directs(Backend b, JSONObject u) throws JSONException {
        return b.rows("users", "sponsor_id", u.getString("id"));
    }

    /** Everyone below u in breadth-first order, each with {side (lado of u's direct in that branch), level}. */
    private static Map<JSONObject, String[]> network(Backend b, JSONObject u) throws JSONException {
        Map<JSONObject, String[]> out = new LinkedHashMap<>();
        List<JSONObject> queue = new ArrayList<>();
        for (JSONObject d : directs(b, u)) {
            out.put(d, new String[]{d.optString("lado").equals("R") ? "R" : "L", "1"});
            queue.add(d);
        }
        for (int i = 0; i < queue.size(); i++) {
            JSONObject m = queue.get(i);
            String[] place = out.get(m);
            for (JSONObject d : directs(b, m)) {
                if (out.containsKey(d) || d == u) continue;
                out.put(d, new String[]{place[0], String.valueOf(Integer.parseInt(place[1]) + 1)});
                queue.add(d);
            }
        }
        return out;
    }

    private static JSONObject member(Backend b, JSONObject viewer, String id) throws JSONException {
        for (JSONObject m : network(b, viewer).keySet()) {
            if (m.getString("id").equals(id)) return m;
        }
        return null;
    }

    private static int level(Backend b, JSONObject viewer, JSONObject m) throws JSONException {
        String[] place = network(b, viewer).get(m);
        return place == null ? 0 : Integer.parseInt(place[1]);
    }

    private static JSONObject node(Backend b, JSONObject viewer, JSONObject u, int nivel, int depth) throws JSONException {
        JSONObject o = memberJson(b, u);
        boolean active = u.optString("is_active").equals("1");
        JSONObject plan = b.find("network_planes", "id", u.optString("plan_id"));
        o.put("nivel", String.valueOf(nivel));
        o.put("puntos", u.optDouble("puntos_personales", 0));
        o.put("directo", u.optString("sponsor_id").equals(viewer.getString("id")) ? "SI" : "NO");
        o.put("is_active", String.valueOf(active));
        o.put("color", plan == null ? "#9E9E9E" : plan.getString("color"));
        JSONArray children = new JSONArray();
        if (depth > 0) {
            for (JSONObject d : directs(b, u)) children.put(node(b, viewer, d, nivel + 1, depth - 1));
        }
        return o.put("children", children);
    }

    private static JSONArray frontales(Backend b, JSONObject u, String lado) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : directs(b, u)) {
            if (!d.optString("lado").equals(lado)) continue;
            JSONObject o = memberJson(b, d);
            o.put("is_active", d.optString("is_active")).put("is_registered", d.optString("is_registered"));
            out.put(o.put("patrocinados", directs(b, d).size()));
        }
        return out;
    }

    /** Directs never activated (old = false), or activated before and so renewable (old = true). */
    private static JSONArray directos(Backend b, JSONObject u, boolean old) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : directs(b, u)) {
            if (d.optString("plan_id").isEmpty() == old) continue;
            out.put(memberJson(b, d).put("lado", d.optString("lado")).put("created_at", d.optString("created_at")));
        }
        return out;
    }

    /** The keys every member list shares. */
    private static JSONObject memberJson(Backend b, JSONObject u) throws JSONException {
        JSONObject o = Backend.pick(u, "id", "first_name", "last_name", "username", "email", "avatar", "gender", "phone", "code");
        JSONObject rango = rango(b, u);
        o.put("rank", rango == null ? 0 : rango.getDouble("id"));
        o.put("rango", rango == null ? "" : rango.getString("name"));
        return o.put("puntos_left", puntos(b, u, "L")).put("puntos_right", puntos(b, u, "R"));
    }

    private static JSONObject rango(Backend b, JSONObject u) {
        return b.find("network_rangos", "id", u.optString("rango_id"));
    }

    private static double puntos(Backend b, JSONObject u, String lado) throws JSONException {
        double total = 0;
        for (JSONObject p : b.rows("network_puntos", "user_id", u.getString("id"))) {
            if (p.getString("lado").equals(lado)) total += p.getDouble("value");
        }
        return total;
    }

    // ---- helpers ----

    private static void checkPassword(Backend.Call c) {
        if (c.get("password").isEmpty() || !c.get("password").equals(c.user.optString("password"))) {
            throw new Backend.Fail("error", "contraseña incorrecta");
        }
    }

    private static String fullname(JSONObject u) {
        return (u.optString("first_name") + " " + u.optString("last_name")).trim();
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String pts(double v) {
        return String.format(Locale.US, "%,.2f PTS", v);
    }
}

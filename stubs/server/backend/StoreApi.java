/*
 * Registers route handlers on a Backend and answers each call by reading and changing the JSON
 * rows that Backend returns. Orders start as NUEVO through newOrder, either from storeOrder or
 * from buyPlan, which adds one line priced at the plan's valor. addLine adds each line's total to
 * importeTotal. Only a NUEVO order takes new lines, a voucher (which sets it to VERIFICANDO) or
 * the card form. The form's pay step needs 16 digits and a 3-digit CVV, then sets the order to
 * PAGADO and, for a plan order, activates the user and sets plan_id unless the plan is a renewal.
 * Investments bought by voucher or with acciones lower disponible and add a holding row, which
 * holding later sums. Bad input ends a call either as a returned Backend.error or as a
 * Backend.Fail thrown from helpers such as ownOrder, voucher and acciones; most lists are built
 * newest first before Backend.page.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Store and finance: the network business and its items, orders and their lines, plans (network_planes) bought as
 * orders, the card payment page, investments and holdings, earnings, bank accounts and transfers, deposit vouchers,
 * acciones (WNR), wallet movements and domains. Balances live on the user row (saldo = FIAT in USD, usdt, acciones);
 * every change made here is also written to wallet_movimientos (wallet "fiat", "usdt" or "acciones"), which the
 * movement lists show.
 * Tables: businesses, items, pedidos, pedido_detalles, inversiones, inversion_holdings, ganancias, bank_accounts,
 * bank_transfers, vouchers, wallet_movimientos, domains.
 */
final class StoreApi {
    private static final Random RANDOM = new Random();

    private StoreApi() {
    }

    static void register(Backend b) {
        b.onPrefix("business/tax/", true, c -> Backend.ok().put("tax", business(b, c.rest).getString("tax")));
        b.onPrefix("business/load/", true, c -> Backend.ok().put("biz", loadBiz(business(b, c.rest))));
        b.onPrefix("business/", true, c -> items(b, c));

        b.on("pedidos", c -> {
            JSONArray out = new JSONArray();
            List<JSONObject> mine = b.rows("pedidos", "user_id", c.user.getString("id"));
            for (int i = mine.size() - 1; i >= 0; i--) out.put(listedOrder(b, mine.get(i)));
            return Backend.ok().put("pedidos", Backend.page(out, c));
        });
        b.on("pedidos/store", c -> storeOrder(b, c));
        b.on("pedidos/detalle/store", c -> storeLine(b, c));
        b.onPrefix("pedidos/", true, c -> {
            String[] parts = c.rest.split("/");
            JSONObject p = ownOrder(b, c, parts[0]);
            if (parts.length == 2 && parts[1].equals("show")) return showOrder(b, p);
            if (parts.length == 2 && parts[1].equals("destroy")) {
                if (p.getString("estado").equals("PAGADO")) return Backend.error("un pedido pagado no se puede eliminar");
                for (JSONObject d : b.rows("pedido_detalles", "pedido_id", p.getString("id"))) b.remove("pedido_detalles", d);
                b.remove("pedidos", p);
                return Backend.ok();
            }
            return null;
        });
        b.onPrefix("web/payment/", true, c -> payment(b, c));

        b.on("network/activaciones/tecnologicos", c -> {
            JSONObject current = b.find("network_planes", "id", c.user.optString("plan_id"));
            JSONArray out = new JSONArray();
            JSONArray planes = b.table("network_planes");
            for (int i = 0; i < planes.length(); i++) out.put(combo(c.user, planes.getJSONObject(i)));
            return Backend.ok().put("valor", current == null ? "0" : current.getString("valor"))
                    .put("combos", Backend.page(out, c));
        });
        b.on("network/activaciones/activar", c -> buyPlan(b, c));

        b.on("inversiones", c -> {
            JSONArray out = new JSONArray();
            JSONArray t = b.table("inversiones");
            for (int i = 0; i < t.length(); i++) {
                JSONObject inv = t.getJSONObject(i);
                out.put(Backend.pick(inv, "id", "name", "description", "image", "video", "total", "disponible", "estado",
                        "token_link", "token_simbol", "is_active").put("adquirido", holding(b, c.user, inv)));
            }
            return Backend.ok().put("inversiones", Backend.page(out, c));
        });
        b.on("inversiones/ganancias", c -> {
            JSONArray out = new JSONArray();
            List<JSONObject> mine = b.rows("ganancias", "user_id", c.user.getString("id"));
            for (int i = mine.size() - 1; i >= 0; i--) out.put(ganancia(b, mine.get(i)));
            return Backend.ok().put("transactions", Backend.page(out, c));
        });

        b.on("banks/accounts", c -> {
            JSONArray out = new JSONArray();
            JSONArray t = b.table("bank_accounts");
            for (int i = 0; i < t.length(); i++) {
                JSONObject a = t.getJSONObject(i);
                boolean match = c.get("type").equals("biz") ? a.optString("biz_id").equals(c.get("biz_id"))
                        : a.optString("owner").equals(c.get("type"));
                if (match) out.put(Backend.pick(a, "id", "account", "beneficiario", "identification", "type", "bank"));
            }
            return Backend.ok().put("bank_accounts", Backend.page(out, c));
        });
        b.on("banks/transfers", c -> {
            JSONArray out = new JSONArray();
            String biz = c.get("type").equals("biz") ? c.get("biz_id") : "";
            List<JSONObject> mine = b.rows("bank_transfers", "user_id", c.user.getString("id"));
            for (int i = mine.size() - 1; i >= 0; i--) {
                JSONObject t = mine.get(i);
                if (!t.optString("biz_id").equals(biz)) continue;
                out.put(Backend.pick(t, "id", "estado", "transfered_at", "amount", "taken", "bank_account"));
            }
            return Backend.ok().put("transfers", Backend.page(out, c));
        });
        b.onPrefix("banks/", true, c -> {
            String[] parts = c.rest.split("/");
            if (parts.length != 2 || !parts[1].equals("cancel")) return null;
            JSONObject t = b.find("bank_transfers", "id", parts[0]);
            if (t == null || !t.getString("user_id").equals(c.user.getString("id"))) {
                return Backend.error("transferencia no encontrada");
            }
            if (!t.getString("estado").equals("NUEVO")) return Backend.error("la transferencia ya no se puede cancelar");
            if (t.optString("taken").equals("1")) return Backend.error("la transferencia ya está en proceso");
            t.put("estado", "CANCELADO");
            if (t.optString("biz_id").isEmpty()) move(b, c.user, "fiat", "devuelto", t.getDouble("amount"));
            return Backend.ok();
        });

        b.on("uploads/voucher/pedido", c -> {
            JSONObject p = ownOrder(b, c, c.get("pedido_id"));
            if (!p.getString("estado").equals("NUEVO")) return Backend.error("el pedido no está pendiente de pago");
            voucher(b, c, "pedido", p.getString("id"), 0);
            p.put("estado", "VERIFICANDO");
            return Backend.ok();
        });
        b.on("uploads/voucher/wallet", c -> {
            voucher(b, c, "wallet", "", 0);
            return Backend.ok();
        });
        b.on("uploads/voucher/inversion", c -> {
            JSONObject inv = b.require("inversiones", "id", c.get("inversion_id"), "inversión no encontrada");
            if (!inv.getString("is_active").equals("1")) return Backend.error("inversión no disponible");
            int n = c.getInt("cantidad", 0);
            if (n <= 0) return Backend.error("cantidad no válida");
            if (n > inv.getInt("disponible")) return Backend.error("cantidad mayor a la disponible");
            voucher(b, c, "inversion", inv.getString("id"), n);
            addHolding(b, c.user, inv, n);
            return Backend.ok();
        });

        b.on("wallet/usdt/transactions", c -> movements(b, c, "usdt"));
        b.on("wallet/fiat/saldo", c -> Backend.ok().put("saldo", c.user.optDouble("saldo", 0)).put("moneda", "USD"));
        b.on("wallet/fiat/transactions", c -> movements(b, c, "fiat"));

        b.on("acciones/amount", c -> Backend.ok().put("wnr", String.valueOf(c.user.optInt("acciones", 0))));
        b.on("acciones/transactions", c -> movements(b, c, "acciones"));
        b.on("acciones/convert", c -> {
            JSONObject inv = b.require("inversiones", "id", c.get("inversion_id"), "inversión no encontrada");
            if (!inv.getString("is_active").equals("1")) return Backend.error("inversión no disponible");
            int n = acciones(c, c.getInt("cantidad", 0));
            if (n > 5) return Backend.error("máximo 5 acciones por conversión");
            if (n > inv.getInt("disponible")) return Backend.error("cantidad mayor a la disponible");
            move(b, c.user, "acciones", "tokens " + inv.getString("token_simbol"), -n);
            addHolding(b, c.user, inv, n);
            return Backend.ok();
        });
        b.on("acciones/convert/codes", c -> {
            int n = acciones(c, c.getInt("cantidad", 0));
            move(b, c.user, "acciones", "códigos", -n);
            for (int i = 0; i < 2 * n; i++) {
                String now = Backend.now();
                b.insert("network_codigos", Backend.json("user_id", c.user.getString("id"),
                        "code", Long.toHexString(RANDOM.nextLong()).substring(0, 8).toUpperCase(Locale.ROOT),
                        "nro", String.format("%06d", RANDOM.nextInt(1000000)), "estado", "DISPONIBLE",
                        "created_at", now, "updated_at", now));
            }
            return Backend.ok();
        });
        b.on("acciones/send", c -> {
            int n = acciones(c, c.getInt("amount", 0));
            if (c.get("to").isEmpty()) {
                move(b, c.user, "acciones", "empresa", -n);
                return Backend.ok();
            }
            if (!c.user.getString("password").equals(c.get("password"))) return Backend.error("contraseña incorrecta");
            JSONObject to = b.find("users", "id", c.get("to"));
            if (to == null || to == c.user) return Backend.error("usuario no encontrado");
            move(b, c.user, "acciones", "enviado", -n);
            move(b, to, "acciones", "recibido", n);
            return Backend.ok();
        });

        b.on("domains", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject d : b.rows("domains", "user_id", c.user.getString("id"))) out.put(Backend.pick(d, "name", "estado"));
            return Backend.ok().put("domains", Backend.page(out, c));
        });
    }

    // ---- store ----

    private static JSONObject business(Backend b, String account) {
        return b.require("businesses", "account", account, "negocio no encontrado");
    }

    private static String flag(JSONObject row, String key, String yes, String no) {
        return row.optBoolean(key) ? yes : no;
    }

    private static JSONObject loadBiz(JSONObject biz) throws JSONException {
        JSONObject o = Backend.pick(biz, "id", "name", "logo", "account", "description", "moneda", "currency", "lat",
                "lng", "costo_local", "costo_interprovincial");
        for (String k : new String[]{"home_delivery", "takes_cc", "verified", "wh247", "enable_chat", "enable_buy"}) {
            o.put(k, flag(biz, k, "1", "0"));
        }
        return o.put("is_winner", flag(biz, "is_winner", "true", "false"));
    }

    /** business/{id}/items/type (the grid; images as {id, filename}) and business/{id}/items/{item} (one item). */
    private static Object items(Backend b, Backend.Call c) throws JSONException {
        String[] parts = c.rest.split("/");
        if (parts.length != 3 || !parts[1].equals("items")) return null;
        JSONObject biz = b.require("businesses", "id", parts[0], "negocio no encontrado");
        if (parts[2].equals("type")) {
            String search = c.get("search").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            for (JSONObject it : b.rows("items", "biz_id", biz.getString("id"))) {
                if (!it.getString("kind").equals(c.get("type"))) continue;
                if (!it.getString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
                out.put(item(it).put("images", it.getJSONArray("images")));
            }
            return Backend.ok().put("moneda", biz.getString("moneda")).put("items", Backend.page(out, c));
        }
        JSONObject it = b.find("items", "id", parts[2]);
        if (it == null || !it.getString("biz_id").equals(biz.getString("id"))) return Backend.error("producto no encontrado");
        JSONArray names = new JSONArray();
        JSONArray images = it.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) names.put(images.getJSONObject(i).getString("filename"));
        JSONObject o = Backend.pick(biz, "id", "logo", "image", "name", "activity", "description", "ruc", "account",
                "address", "email", "phone", "facebook", "twitter", "youtube", "google_plus", "instagram", "whatsapp",
                "moneda", "currency", "city_id", "lat", "lng", "rank", "costo_local", "costo_interprovincial",
                "followers", "business_type");
        o.put("home_delivery", flag(biz, "home_delivery", "SI", "NO")).put("takes_cc", flag(biz, "takes_cc", "SI", "NO"));
        for (String k : new String[]{"verified", "wh247", "enable_chat", "enable_buy"}) o.put(k, flag(biz, k, "1", "0"));
        return Backend.ok().put("biz", o).put("item", item(it).put("images", names).put("created_at", it.getString("created_at")));
    }

    private static JSONObject item(JSONObject it) throws JSONException {
        return Backend.pick(it, "id", "code", "name", "description", "pdf", "category", "product_type", "unidad", "puntos",
                "costo", "precio_venta", "descuento", "iva", "tax", "fab");
    }

    // ---- orders ----

    private static JSONObject ownOrder(Backend b, Backend.Call c, String id) {
        JSONObject p = b.find("pedidos", "id", id);
        if (p == null || !p.optString("user_id").equals(c.user.optString("id"))) throw new Backend.Fail("error", "pedido no encontrado");
        return p;
    }

    private static JSONObject newOrder(Backend b, JSONObject user, JSONObject biz, String observacion, String delivery,
                                       double lat, double lng) throws JSONException {
        String now = Backend.now();
        JSONObject p = b.insert("pedidos", Backend.json("user_id", user.getString("id"), "biz_id", biz.getString("id"),
                "observacion", observacion, "delivery", delivery, "delivery_status", "PENDIENTE", "estado", "NUEVO",
                "importeTotal", 0.0, "moneda", biz.getString("currency"), "fecha", now, "created", now, "lat", lat,
                "lng", lng, "image", "", "plan_id", ""));
        p.put("code", String.format("PED-%04d", p.getInt("id")));
        return p.put("description", "Pedido " + p.getString("code"));
    }

    private static JSONObject storeOrder(Backend b, Backend.Call c) throws JSONException {
        JSONObject biz = b.require("businesses", "id", c.get("biz_id"), "negocio no encontrado");
        if (!biz.optBoolean("enable_buy")) return Backend.error("el negocio no recibe pedidos");
        JSONObject p = newOrder(b, c.user, biz, c.get("observacion"), c.get("delivery"), number(c.get("lat")),
                number(c.get("lng")));
        return Backend.ok().put("pedido_id", p.getString("id"));
    }

    private static JSONObject storeLine(Backend b, Backend.Call c) throws JSONException {
        JSONObject p = ownOrder(b, c, c.get("pedido_id"));
        if (!p.getString("estado").equals("NUEVO")) return Backend.error("el pedido ya no se puede modificar");
        JSONObject it = b.find("items", "id", c.get("item_id"));
        if (it == null || !it.getString("biz_id").equals(p.getString("biz_id"))) return Backend.error("producto no encontrado");
        double cantidad = number(c.get("cantidad"));
        if (cantidad <= 0) return Backend.error("cantidad no válida");
        JSONArray images = it.getJSONArray("images");
        String image = images.length() > 0 ? images.getJSONObject(0).getString("filename") : "";
        addLine(b, p, it.getString("id"), it.getString("name"), it.getString("description"), image, cantidad,
                number(c.get("precio_unitario")), number(c.get("descuento")), number(c.get("precio_total")));
        return Backend.ok();
    }

    private static void addLine(Backend b, JSONObject p, String itemId, String name, String description, String image,
                                double cantidad, double unitario, double descuento, double total) throws JSONException {
        b.insert("pedido_detalles", Backend.json("pedido_id", p.getString("id"), "item_id", itemId, "name", name,
                "description", description, "image", image, "cantidad", cantidad, "precio_unitario", round2(unitario),
                "descuento", descuento, "precio_total", round2(total)));
        p.put("importeTotal", round2(p.getDouble("importeTotal") + total));
        if (p.getString("image").isEmpty()) p.put("image", image);
    }

    private static JSONObject listedOrder(Backend b, JSONObject p) throws JSONException {
        JSONObject biz = b.find("businesses", "id", p.getString("biz_id"));
        return Backend.pick(p, "id", "code", "image", "description", "observacion", "fecha", "delivery",
                        "delivery_status", "estado", "created", "importeTotal", "moneda")
                .put("location", new JSONArray().put(p.getDouble("lng")).put(p.getDouble("lat")))
                .put("business", Backend.pick(biz, "id", "name", "account", "logo", "activity"));
    }

    private static JSONObject showOrder(Backend b, JSONObject p) throws JSONException {
        JSONArray lines = new JSONArray();
        for (JSONObject d : b.rows("pedido_detalles", "pedido_id", p.getString("id"))) {
            lines.put(Backend.pick(d, "item_id", "name", "description", "image", "cantidad", "precio_unitario", "precio_total"));
        }
        JSONObject biz = b.find("businesses", "id", p.getString("biz_id"));
        JSONObject o = Backend.pick(p, "id", "description", "estado", "delivery_status", "importeTotal", "moneda", "fecha")
                .put("business", Backend.pick(biz, "id", "name"));
        return Backend.ok().put("pedido", o).put("detalles", lines);
    }

    /** web/payment/order/{id} shows the card form; web/payment/order/{id}/pay takes it and pays the order. */
    private static Object payment(Backend b, Backend.Call c) throws JSONException {
        String[] parts = c.rest.split("/");
        if (parts.length < 2 || !parts[0].equals("order")) return null;
        JSONObject p = ownOrder(b, c, parts[1]);
        String amount = String.format(Locale.US, "%.2f %s", p.getDouble("importeTotal"), p.getString("moneda"));
        if (!p.getString("estado").equals("NUEVO")) {
            return page("<p>El pedido " + p.getString("code") + " no está pendiente de pago.</p>");
        }
        if (parts.length == 3 && parts[2].equals("pay")) {
            String numero = c.get("numero").replace(" ", "");
            if (!numero.matches("\\d{16}") || !c.get("cvv").matches("\\d{3}")) {
                return page("<p>Tarjeta no válida.</p><script>AndroidFunction.showToast('Tarjeta no válida');</script>");
            }
            p.put("estado", "PAGADO").put("forma_pago", "TARJETA").put("pagado_at", Backend.now());
            JSONObject plan = b.find("network_planes", "id", p.getString("plan_id"));
            if (plan != null) {
                c.user.put("is_active", "1");
                if (!plan.optString("is_renewal").equals("1")) c.user.put("plan_id", plan.getString("id"));
            }
            return page("<p>Pago aprobado: " + amount + "</p><script>AndroidFunction.showToast('Pago aprobado');"
                    + "AndroidFunction.finishAndReload();</script>");
        }
        return page("<h1>Pago con tarjeta</h1><p>" + p.getString("description") + ": " + amount + "</p>"
                + "<form method=\"post\" action=\"" + p.getString("id") + "/pay\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + c.get("token") + "\">"
                + "<p>Número de tarjeta <input name=\"numero\" inputmode=\"numeric\"></p>"
                + "<p>Vence (MM/AA) <input name=\"vence\"></p><p>CVV <input name=\"cvv\" inputmode=\"numeric\"></p>"
                + "<button type=\"submit\">Pagar " + amount + "</button></form>");
    }

    private static String page(String body) {
        return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    // ---- plans ----

    private static JSONObject combo(JSONObject user, JSONObject plan) throws JSONException {
        JSONObject o = Backend.pick(plan, "id", "plan", "name", "description", "color", "valor", "precio_venta", "puntos",
                "porc_invitado", "porc_descuento", "porc_comision", "porc_binario", "is_renewal");
        return o.put("cantidad", plan.optInt("cantidad", 1)).put("promo", plan.optString("promo", "0"))
                .put("active", plan.getString("id").equals(user.optString("plan_id")) ? "1" : "0");
    }

    private static JSONObject buyPlan(Backend b, Backend.Call c) throws JSONException {
        JSONObject plan = b.require("network_planes", "id", c.get("combo_id"), "plan no encontrado");
        JSONObject current = b.find("network_planes", "id", c.user.optString("plan_id"));
        boolean allowed = plan == current || plan.optString("is_renewal").equals("1")
                || plan.optString("promo").equals("1") || current == null
                || plan.getDouble("valor") > current.getDouble("valor");
        if (!allowed) return Backend.error("solo puede cambiar a un plan mayor");
        JSONObject biz = business(b, "network");
        JSONObject p = newOrder(b, c.user, biz, "", "ONLINE", 0, 0);
        p.put("description", "Suscripción " + plan.getString("name")).put("plan_id", plan.getString("id"));
        double valor = plan.getDouble("valor");
        addLine(b, p, "", plan.getString("name"), plan.optString("description"), "", 1, valor, 0, valor);
        return Backend.ok().put("pedido_id", p.getString("id"));
    }

    // ---- investments ----

    private static int holding(Backend b, JSONObject user, JSONObject inv) throws JSONException {
        int n = 0;
        for (JSONObject h : b.rows("inversion_holdings", "user_id", user.getString("id"))) {
            if (h.getString("inversion_id").equals(inv.getString("id"))) n += h.getInt("cantidad");
        }
        return n;
    }

    private static void addHolding(Backend b, JSONObject user, JSONObject inv, int n) throws JSONException {
        inv.put("disponible", inv.getInt("disponible") - n);
        b.insert("inversion_holdings", Backend.json("user_id", user.getString("id"), "inversion_id", inv.getString("id"),
                "cantidad", n, "created_at", Backend.now()));
    }

    private static JSONObject ganancia(Backend b, JSONObject g) throws JSONException {
        JSONObject o = Backend.pick(g, "id", "hash", "type", "umc", "usd", "source", "created");
        if (g.getString("type").equals("user")) {
            JSONObject u = b.find("users", "id", g.getString("from_id"));
            return o.put("user_id", u.getString("id")).put("first_name", u.getString("first_name"))
                    .put("last_name", u.getString("last_name")).put("avatar", u.optString("avatar"))
                    .put("gender", u.optString("gender"));
        }
        JSONObject biz = b.find("businesses", "id", g.getString("from_id"));
        return o.put("biz_id", biz.getString("id")).put("name", biz.getString("name")).put("logo", biz.getString("logo"))
                .put("account", biz.getString("account"));
    }

    // ---- money ----

    private static void voucher(Backend b, Backend.Call c, String tipo, String ref, int cantidad) throws JSONException {
        JSONObject bank = b.find("bank_accounts", "id", c.get("banco_id"));
        if (bank == null || !bank.optString("owner").equals("network")) throw new Backend.Fail("error", "banco no encontrado");
        if (c.get("nro").trim().isEmpty()) throw new Backend.Fail("error", "ingrese el número de comprobante");
        if (c.get("image").isEmpty()) throw new Backend.Fail("error", "falta la foto del comprobante");
        String file = "vouchers/" + Backend.newToken() + (c.get("filename").endsWith(".png") ? ".png" : ".jpg");
        b.files.put(file, Base64.getMimeDecoder().decode(c.get("image")));
        b.insert("vouchers", Backend.json("user_id", c.user.getString("id"), "tipo", tipo, "ref_id", ref,
                "cantidad", cantidad, "banco_id", bank.getString("id"), "nro", c.get("nro").trim(), "image", file,
                "estado", "PENDIENTE", "created_at", Backend.now()));
    }

    /** Checks an amount of acciones against the user's balance and returns it. */
    private static int acciones(Backend.Call c, int n) {
        if (n <= 0) throw new Backend.Fail("error", "cantidad no válida");
        if (n > c.user.optInt("acciones", 0)) throw new Backend.Fail("error", "saldo insuficiente");
        return n;
    }

    /** Changes a balance of the user's row and records the movement. */
    private static void move(Backend b, JSONObject user, String wallet, String source, double amount) throws JSONException {
        String key = wallet.equals("fiat") ? "saldo" : wallet;
        user.put(key, wallet.equals("acciones") ? user.optInt(key, 0) + (int) amount : round2(user.optDouble(key, 0) + amount));
        b.insert("wallet_movimientos", Backend.json("user_id", user.getString("id"), "wallet", wallet, "source", source,
                "amount", amount, "created", Backend.now()));
    }

    private static JSONObject movements(Backend b, Backend.Call c, String wallet) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> mine = b.rows("wallet_movimientos", "user_id", c.user.getString("id"));
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject m = mine.get(i);
            if (!m.getString("wallet").equals(wallet)) continue;
            double a = m.getDouble("amount");
            String amount = wallet.equals("acciones") ? String.format("%+d", (int) a) : String.format(Locale.US, "%+.2f", a);
            out.put(Backend.pick(m, "id", "source", "created").put("amount", amount));
        }
        return Backend.ok().put("transactions", Backend.page(out, c));
    }

    // ---- helpers ----

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}

/*
 * Stand-in for the two backend servers that cannot be had here: the admin portal (lib.API) and the
 * stocktake portal (lib.APIManager). Written from the app's callers, not from the real service:
 * shops, clerks, coupons, rebates and stocktake tickets live in memory, seeded from
 * stubs/server/seed.json, and each call applies its rules to them. StubServer serves it over HTTP.
 */
package stubserver;

import com.fensatra.appstore.lib.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

class Backend {

    // Seed records; the field names are the keys of the seed file.
    static class Shop { String id, number, name; }
    static class Dept { String id, name; }
    static class Clerk { String id, shop, number, dept, name, phone, pin; List<String> permissions; }
    static class Coupon { String code, qr, member_number, member_name, member_phone, photo, name; }
    static class Category { String slug, name; boolean status; }
    static class Item { String id, name, unit, price; }
    static class Supplier { String id, slug, name, bg_color, font_color, category; boolean status; List<Item> items; }
    static class StocktakeDept { String code, name; }
    static class Seed {
        Map<String, String> version;
        List<String> new_clerk_permissions;
        List<Shop> shops;
        List<Dept> depts;
        List<Clerk> clerks;
        List<Coupon> coupons;
        List<Category> categories;
        List<Supplier> suppliers;
        List<StocktakeDept> stocktake_depts;
    }

    // Records made by the calls.
    static class Redemption { String id, shop, code, member, memberNumber, coupon, staff, date; }
    static class Rebate { String id, shop, invoice, price, code; }
    static class Token { Clerk clerk; String shop; long expiry; }
    static class Ticket {
        String id, shop, invoice, deptCode, remarkDate, amount, remark, reason, reference, created, updated;
        boolean complaint, monthend;
        Clerk clerk;
        Supplier supplier;
        List<Item> items = new ArrayList<>();
        Map<String, BigDecimal> counts = new LinkedHashMap<>();
        Map<String, byte[]> images;
    }

    private final Seed s;
    /** Session secret handed out by clerk/login -> clerk id. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Redemption> redemptions = new ArrayList<>();
    private final List<Rebate> rebates = new ArrayList<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private int nextId = 1000;

    Backend(Path seed) throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(in, Seed.class);
        }
    }

    // ---- admin portal: {"feedback": "success", ...} or {"feedback": "fail", "feedback_msg": ...}

    Object admin(String path, final Map<String, String> p, String host) {
        switch (path) {
            case "auth":
                return ok("server_key", random());
            case "version": {
                Map<String, String> v = new LinkedHashMap<>(s.version);
                v.put("link", absolute(host, v.get("link")));
                return ok("version", map("android", v));
            }
            case "shop/clerks": {
                Shop shop = find(s.shops, x -> x.number.equals(p.get("shop_no")));
                if (shop == null)
                    return fail("Unknown shop number");
                List<Object> list = new ArrayList<>();
                for (Clerk c : s.clerks)
                    if (c.shop.equals(shop.id))
                        list.add(map("id", c.id, "number", c.number, "dept", deptName(c.dept), "name", c.name, "phone", c.phone));
                return ok("shop_auth", map("id", shop.id, "number", shop.number, "name", shop.name, "clerk_list", list));
            }
            case "clerk/login": {
                Clerk c = clerk(p.get("clerk_id"));
                if (c == null)
                    return fail("Unknown clerk");
                if (!c.pin.equals(p.get("password")))
                    return fail("Wrong PIN");
                String pass = random();
                sessions.put(pass, c.id);
                return ok("clerk_auth", map("id", c.id, "pass", pass, "permission_list", c.permissions));
            }
            case "clerk/profile": {
                Clerk c = clerk(p.get("clerk_id"));
                if (c == null)
                    return fail("Unknown clerk");
                return ok("clerk_profile", map("clerk_no", c.number, "dept_id", c.dept, "name", c.name, "phone", c.phone));
            }
            case "clerk/depts":
                return ok("clerk_depts", s.depts);
        }

        // The calls below act for a logged-in clerk and send its id and session secret.
        Clerk me = clerk(sessions.get(p.get("login_clerk_pass")));
        if (me == null || !me.id.equals(p.get("login_clerk_id")))
            return fail("Please log in again");
        switch (path) {
            case "clerk/password":
                if (!me.pin.equals(p.get("password")))
                    return fail("Wrong current PIN");
                me.pin = p.get("new_password");
                return ok();
            case "clerk/add": {
                Shop shop = shop(p.get("shop_id"));
                if (shop == null)
                    return fail("Unknown shop");
                String error = checkClerk(p, shop.id, null);
                if (error != null)
                    return fail(error);
                Clerk c = new Clerk();
                c.id = newId();
                c.shop = shop.id;
                c.pin = p.get("password");
                c.permissions = new ArrayList<>(s.new_clerk_permissions);
                fillClerk(c, p);
                s.clerks.add(c);
                return ok();
            }
            case "clerk/edit": {
                Clerk c = clerk(p.get("clerk_id"));
                if (c == null)
                    return fail("Unknown clerk");
                String error = checkClerk(p, c.shop, c);
                if (error != null)
                    return fail(error);
                fillClerk(c, p);
                return ok();
            }
            case "clerk/delete": {
                Clerk c = clerk(p.get("clerk_id"));
                if (c == null)
                    return fail("Unknown clerk");
                s.clerks.remove(c);
                sessions.values().removeIf(c.id::equals);
                return ok();
            }
            case "clerk/reset": {
                Clerk c = clerk(p.get("clerk_id"));
                if (c == null)
                    return fail("Unknown clerk");
                c.pin = Constants.DEFAULT_PASSWORD;
                return ok();
            }
            case "redeem/check":
            case "redeem/submit": {
                Shop shop = shop(p.get("shop_id"));
                if (shop == null)
                    return fail("Unknown shop");
                final String code = p.get("short_code"), qr = p.get("qrcode");
                final Coupon k = find(s.coupons, x -> isEmpty(code) ? !isEmpty(qr) && x.qr.equals(qr) : x.code.equalsIgnoreCase(code));
                if (k == null)
                    return fail("Unknown coupon");
                if (find(redemptions, r -> r.code.equals(k.code)) != null)
                    return fail("Coupon already redeemed");
                if (path.equals("redeem/check"))
                    return ok("redeem_checking", map("member_number", k.member_number, "member_name", k.member_name,
                            "member_phone", k.member_phone, "member_photo", absolute(host, k.photo), "coupon_name", k.name));
                Redemption r = new Redemption();
                r.id = newId();
                r.shop = shop.id;
                r.code = k.code;
                r.member = k.member_name;
                r.memberNumber = k.member_number;
                r.coupon = k.name;
                r.staff = me.name;
                r.date = format(System.currentTimeMillis());
                redemptions.add(0, r);
                return ok();
            }
            case "redeem/records": {
                Shop shop = shop(p.get("shop_id"));
                if (shop == null)
                    return fail("Unknown shop");
                String keyword = p.get("keyword") == null ? "" : p.get("keyword").toLowerCase();
                String start = p.get("date_start"), end = p.get("date_end");
                List<Object> list = new ArrayList<>();
                for (Redemption r : redemptions) {
                    String day = r.date.substring(0, 10);
                    if (!r.shop.equals(shop.id) || !isEmpty(start) && day.compareTo(start) < 0 || !isEmpty(end) && day.compareTo(end) > 0
                            || !(r.member + "\n" + r.memberNumber + "\n" + r.coupon + "\n" + r.staff).toLowerCase().contains(keyword))
                        continue;
                    list.add(map("id", r.id, "member", r.member, "staff", r.staff, "coupon", r.coupon, "date", r.date));
                }
                int from = Math.min(number(p.get("from"), 0), list.size());
                int to = Math.min(list.size(), from + number(p.get("size"), list.size()));
                return ok("redeem_list", list.subList(from, to));
            }
            case "rebate/add": {
                Shop shop = shop(p.get("shop_id"));
                if (shop == null)
                    return fail("Unknown shop");
                if (isEmpty(p.get("invoice_no")) || isEmpty(p.get("amount")))
                    return fail("Invoice number and amount are required");
                Rebate r = new Rebate();
                r.id = newId();
                r.shop = shop.id;
                r.invoice = p.get("invoice_no");
                r.price = p.get("amount");
                r.code = "RB-" + r.id + "-" + random().substring(0, 8).toUpperCase();
                rebates.add(0, r);
                return ok("rebate_qr", rebate(r));
            }
            case "rebate/records": {
                Shop shop = shop(p.get("shop_id"));
                if (shop == null)
                    return fail("Unknown shop");
                List<Object> list = new ArrayList<>();
                for (Rebate r : rebates)
                    if (r.shop.equals(shop.id))
                        list.add(rebate(r));
                return ok("rebate_records", list);
            }
            case "rebate/delete": {
                Rebate r = find(rebates, x -> x.id.equals(p.get("id")));
                if (r == null)
                    return fail("Unknown rebate record");
                rebates.remove(r);
                return ok();
            }
        }
        return null;
    }

    private String checkClerk(Map<String, String> p, String shop, Clerk self) {
        final String number = p.get("clerk_no");
        if (find(s.depts, d -> d.id.equals(p.get("dept_id"))) == null)
            return "Unknown department";
        if (isEmpty(number) || isEmpty(p.get("name")))
            return "Clerk number and name are required";
        if (find(s.clerks, c -> c != self && c.shop.equals(shop) && c.number.equals(number)) != null)
            return "Clerk number " + number + " is already in use";
        return null;
    }

    private static void fillClerk(Clerk c, Map<String, String> p) {
        c.number = p.get("clerk_no");
        c.dept = p.get("dept_id");
        c.name = p.get("name");
        c.phone = p.get("phone");
    }

    private static Map<String, Object> rebate(Rebate r) {
        return map("id", r.id, "code", r.code, "invoice_no", r.invoice, "price", r.price);
    }

    // ---- stocktake portal: {"results": {"status": ..., "message": ..., "params": {...}}}

    Object stocktake(String path, final Map<String, String> p, Map<String, byte[]> files) {
        if (path.equals("operator/login")) {
            Clerk c = clerk(sessions.get(p.get("clerk_pass")));
            if (c == null || !c.id.equals(p.get("clerk_id")))
                return result(false, "Please log in again", null);
            Shop shop = find(s.shops, x -> x.number.equals(p.get("shop_no")));
            if (shop == null || !shop.id.equals(c.shop))
                return result(false, "Unknown shop number", null);
            Token t = new Token();
            t.clerk = c;
            t.shop = shop.id;
            return result(true, "", token(t, map()));
        }

        Token t = tokens.get(p.get("st_token"));
        if (t == null || t.expiry <= System.currentTimeMillis())
            return result(false, "Stocktake session missing or expired, please sign in again", null);
        switch (path) {
            case "suppliers": {
                String category = p.get("category_slug");
                if (category != null && find(s.categories, c -> c.slug.equals(category)) == null)
                    return result(false, "Unknown category", null);
                List<Object> list = new ArrayList<>();
                for (Supplier x : s.suppliers)
                    if (category == null || category.equals(x.category))
                        list.add(map("name", x.name, "slug", x.slug, "bg_color", x.bg_color, "font_color", x.font_color, "status", x.status));
                return result(true, "", token(t, map("suppliers", list)));
            }
            case "departments":
                return result(true, "", token(t, map("departments", s.stocktake_depts)));
            case "categories":
                return result(true, "", token(t, map("categories", s.categories)));
            case "stocktake/create":
            case "complaint/create": {
                Supplier supplier = find(s.suppliers, x -> x.slug.equals(p.get("supplier_slug")));
                Category category = find(s.categories, x -> x.slug.equals(p.get("category_slug")));
                if (supplier == null && p.get("supplier_slug") != null)
                    return result(false, "Unknown supplier", null);
                if (category == null && p.get("category_slug") != null)
                    return result(false, "Unknown category", null);
                Ticket k = new Ticket();
                k.complaint = path.startsWith("complaint");
                if (!k.complaint && supplier == null)
                    return result(false, "A supplier is required", null);
                k.id = newId();
                k.shop = t.shop;
                k.clerk = t.clerk;
                k.supplier = supplier;
                k.invoice = p.get("invoice_no");
                k.monthend = "1".equals(p.get("monthend"));
                k.deptCode = p.get("dept_code");
                k.remarkDate = p.get("remark_date");
                k.amount = p.get("amount");
                k.created = format(System.currentTimeMillis());
                List<Object> items = new ArrayList<>();
                for (Supplier x : s.suppliers)
                    if ((supplier == null || x == supplier) && (category == null || category.slug.equals(x.category)))
                        for (Item i : x.items) {
                            k.items.add(i);
                            items.add(map("id", i.id, "name", i.name, "unit", i.unit, "price", i.price, "status", true));
                        }
                tickets.put(k.id, k);
                return result(true, "", map("invoice", k.invoice, "ticket_id", k.id, "supplier_id", supplier == null ? null : supplier.id, "items", items));
            }
            case "stocktake/settle":
            case "complaint/settle": {
                Ticket k = tickets.get(p.get("ticket_id"));
                if (k == null || k.complaint != path.startsWith("complaint") || !k.shop.equals(t.shop))
                    return result(false, "Unknown ticket", null);
                if (k.reference != null)
                    return result(false, "This ticket is already settled", null);
                Map<String, BigDecimal> counts = new LinkedHashMap<>();
                try {
                    for (JsonElement e : JsonParser.parseString(p.get("items")).getAsJsonArray()) {
                        JsonObject o = e.getAsJsonObject();
                        final String id = o.get("id").getAsString();
                        if (find(k.items, i -> i.id.equals(id)) == null)
                            return result(false, "Item " + id + " is not on this ticket", null);
                        counts.put(id, o.get("quantity").getAsBigDecimal());
                    }
                } catch (RuntimeException e) {
                    return result(false, "Unreadable items", null);
                }
                k.counts = counts;
                k.monthend = "1".equals(p.get("monthend"));
                k.remark = p.get("remark");
                k.reason = p.get("reason");
                k.images = files;
                k.updated = format(System.currentTimeMillis());
                k.reference = (k.complaint ? "CP" : "ST") + new SimpleDateFormat("yyMMdd").format(new Date()) + "-" + k.id;
                return result(true, "", map("id", k.id, "invoice", k.invoice, "clerk_name", k.clerk.name, "updated", k.updated,
                        "reference", k.reference, "monthend", k.monthend));
            }
            case "stocktake/history": {
                Shop shop = find(s.shops, x -> x.number.equals(p.get("shop_no")));
                if (shop == null)
                    return result(false, "Unknown shop number", null);
                boolean monthend = "1".equals(p.get("monthend"));
                List<Object> list = new ArrayList<>();
                for (Ticket k : tickets.values())
                    if (!k.complaint && k.reference != null && k.shop.equals(shop.id) && k.monthend == monthend)
                        list.add(map("id", k.id, "invoice", k.invoice, "created", k.created, "amount", k.amount,
                                "department", stocktakeDeptName(k.deptCode), "clerk_name", k.clerk.name));
                Collections.reverse(list);
                return result(true, "", token(t, map("stocktakes", list)));
            }
            case "stocktake/view": {
                Ticket k = tickets.get(p.get("id"));
                if (k == null || k.complaint || k.reference == null || !k.shop.equals(t.shop))
                    return result(false, "Unknown stocktake", null);
                List<Object> items = new ArrayList<>();
                for (Map.Entry<String, BigDecimal> e : k.counts.entrySet()) {
                    Item i = find(k.items, x -> x.id.equals(e.getKey()));
                    BigDecimal total = e.getValue().multiply(new BigDecimal(i.price)).setScale(2, RoundingMode.HALF_UP);
                    items.add(map("id", i.id, "name", i.name, "quantity", e.getValue().stripTrailingZeros().toPlainString(),
                            "unit", i.unit, "price", i.price, "count_price", total.toPlainString()));
                }
                Map<String, Object> stocktake = map("id", k.id, "shop_id", k.shop, "invoice", k.invoice, "updated", k.updated,
                        "updated_by", k.clerk.name, "created", k.created, "created_by", k.clerk.name, "amount", k.amount,
                        "dept_code", k.deptCode, "reference", k.reference, "supplier_id", k.supplier.id, "remark", k.remark,
                        "remark_date", k.remarkDate, "status", true, "monthend", k.monthend, "clerk_id", k.clerk.id,
                        "clerk_name", k.clerk.name, "clerk_number", k.clerk.number, "dept_id", k.clerk.dept);
                Supplier x = k.supplier;
                Map<String, Object> supplier = map("id", x.id, "name", x.name, "slug", x.slug, "bg_color", x.bg_color, "font_color", x.font_color);
                return result(true, "", token(t, map("stocktake", stocktake, "supplier", supplier, "items", items)));
            }
        }
        return null;
    }

    /**
     * Adds a fresh token for the same clerk and shop; earlier tokens stay good until they expire.
     * Tokens last stub.token.seconds (default 1800), read when each is made.
     */
    private Map<String, Object> token(Token old, Map<String, Object> params) {
        Token t = new Token();
        t.clerk = old.clerk;
        t.shop = old.shop;
        t.expiry = System.currentTimeMillis() + Long.getLong("stub.token.seconds", 1800) * 1000;
        String token = random();
        tokens.put(token, t);
        params.put("st_token", token);
        params.put("st_token_expiry", format(t.expiry));
        return params;
    }

    // ---- helpers

    private Clerk clerk(String id) {
        return id == null ? null : find(s.clerks, c -> c.id.equals(id));
    }

    private Shop shop(String id) {
        return find(s.shops, x -> x.id.equals(id));
    }

    private String deptName(String id) {
        Dept d = find(s.depts, x -> x.id.equals(id));
        return d == null ? "" : d.name;
    }

    private String stocktakeDeptName(String code) {
        StocktakeDept d = find(s.stocktake_depts, x -> x.code.equals(code));
        return d == null ? null : d.name;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static <T> T find(List<T> list, Predicate<T> test) {
        for (T t : list)
            if (test.test(t))
                return t;
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static int number(String value, int otherwise) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** A path of this server ("/photo/...") becomes an absolute URL on the host the app called. */
    private static String absolute(String host, String url) {
        return url != null && url.startsWith("/") ? host + url : url;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = map("feedback", "success");
        m.putAll(map(keysAndValues));
        return m;
    }

    private static Map<String, Object> fail(String message) {
        return map("feedback", "fail", "feedback_msg", message);
    }

    private static Map<String, Object> result(boolean status, String message, Object params) {
        return map("results", map("status", status, "message", message, "params", params));
    }
}

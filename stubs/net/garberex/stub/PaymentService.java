/*
 * STAND-IN, not the real service: a small working replacement of the payments web service that
 * ApiClient talks to, for the tests and the Phone start. It is written from the client's own calls,
 * serves on loopback only, on a free port, and keeps its state in memory, seeded from stubs/seed.json;
 * every answer is worked out from that state and the request. One session per cookie; pages carry a
 * CSRF token that every POST must send back. A sign-in verification code goes to whoever started
 * the service, as a text message would.
 */
package net.garberex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle, which holds this object's lock for the whole request, so the
 * account and session maps change one request at a time. It finds the session from the sid cookie
 * or makes a new one, and refuses a POST whose X-CSRF-Token differs from the session's token. It
 * then answers the open sign-in routes through route. Without a signed-in account, an /api/ path
 * gets 401 and any other path is sent to /login. Otherwise signedInPage answers a GET, and post
 * answers any other method. A Refused becomes its own status and message, and any other exception
 * becomes a 500 with a general message.
 */
public final class PaymentService implements HttpHandler {
    static final ZoneId LAGOS = ZoneId.of("Africa/Lagos");
    static final int PAGE_SIZE = 10;
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}";
    final HttpServer server;
    final BiConsumer<String, String> texts;
    final SecureRandom random = new SecureRandom();
    JSONObject seed;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    int sequence;

    static final class Session { String csrf, email, mfaEmail, mfaCode; }

    static final class Account {
        String email, password, name, phone, pin, funding, avatar = "", photoType;
        boolean mfa; double balance; byte[] photo;
        final List<JSONObject> transactions = new ArrayList<>(), items = new ArrayList<>(), deposits = new ArrayList<>();
        final JSONArray fundingAccounts = new JSONArray();
        final Map<String, String> orderKeys = new HashMap<>();
        final Map<String, JSONObject> depositKeys = new HashMap<>();
    }

    /** An answer with a 4xx status and {"message":…}. */
    static final class Refused extends RuntimeException { final int status; Refused(int status, String message) { super(message); this.status = status; } }
    static Refused refuse(String message) { return new Refused(422, message); }

    /** Starts on a free loopback port; texts receives (email, code) for each verification code. */
    public PaymentService(BiConsumer<String, String> texts) throws Exception {
        this.texts = texts;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    /** Back to the seed data: accounts, history and updates as the file gives them, no sessions. */
    public synchronized void reset() throws Exception {
        seed = new JSONObject(Files.readString(Path.of("stubs/seed.json")));
        accounts.clear(); sessions.clear();
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Account a = new Account();
            a.email = s.getString("email"); a.password = s.getString("password"); a.name = s.getString("name"); a.phone = s.optString("phone");
            a.pin = s.optString("pin", null); a.funding = s.getString("funding"); a.mfa = s.optBoolean("mfa"); a.balance = s.getDouble("balance");
            for (JSONObject h : seeded(s.getJSONArray("history"))) a.transactions.add(new JSONObject().put("reference", reference("GX")).put("status", h.getString("status")).put("title", h.getString("title")).put("category_code", h.getString("category")).put("recipient", h.getString("recipient")).put("amount", h.getDouble("amount")).put("face_value", h.optDouble("face", 0)).put("date", h.getString("date")));
            for (JSONObject n : seeded(s.getJSONArray("items"))) a.items.add(new JSONObject().put("id", "n" + (++sequence)).put("title", n.getString("title")).put("message", n.getString("message")).put("created_at", n.getString("date")).put("read", n.getBoolean("read")));
            accounts.put(a.email, a);
        }
    }

    /** Seed entries with their date set from days_ago and time, newest first. */
    static List<JSONObject> seeded(JSONArray entries) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            out.add(e.put("date", LocalDate.now(LAGOS).minusDays(e.getInt("days_ago")).atTime(LocalTime.parse(e.getString("time"))).atZone(LAGOS).toOffsetDateTime().toString()));
        }
        out.sort((x, y) -> OffsetDateTime.parse(y.optString("date")).compareTo(OffsetDateTime.parse(x.optString("date"))));
        return out;
    }

    String reference(String prefix) {
        StringBuilder b = new StringBuilder(prefix).append(LocalDate.now(LAGOS).format(DateTimeFormatter.BASIC_ISO_DATE));
        for (int i = 0; i < 8; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        return b.toString();
    }
    static String now() { return OffsetDateTime.now(LAGOS).truncatedTo(ChronoUnit.SECONDS).toString(); }
    static String money(double v) { return "₦" + String.format(Locale.US, "%,.2f", v); }
    static double round(double v) { return Math.round(v * 100.0) / 100.0; }
    static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    void update(Account a, String title, String message) throws Exception { a.items.add(0, new JSONObject().put("id", "n" + (++sequence)).put("title", title).put("message", message).put("created_at", now()).put("read", false)); }

    @Override public synchronized void handle(HttpExchange x) throws IOException {
        try {
            Session s = null;
            for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of())) for (String part : c.split(";\\s*")) if (part.startsWith("sid=")) s = sessions.get(part.substring(4));
            if (s == null) {
                String sid = reference("S"); s = new Session(); s.csrf = reference("T"); sessions.put(sid, s);
                x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
            }
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { int eq = pair.indexOf('='); if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); }
            byte[] bytes = x.getRequestBody().readAllBytes();
            if (method.equals("POST") && !s.csrf.equals(x.getRequestHeaders().getFirst("X-CSRF-Token"))) throw new Refused(403, "Your session has expired. Please try again.");
            JSONObject body = method.equals("POST") && !path.equals("/api/profile/avatar") && bytes.length > 0 ? new JSONObject(new String(bytes, StandardCharsets.UTF_8)) : new JSONObject();
            if (route(x, s, method, path, q, body, bytes)) return;
            Account me = s.email == null ? null : accounts.get(s.email);
            if (me == null) {
                if (path.startsWith("/api/")) throw new Refused(401, "Please sign in.");
                x.getResponseHeaders().add("Location", "/login"); send(x, 302, "text/html", new byte[0]); return;
            }
            if (method.equals("GET")) signedInPage(x, s, me, path, q); else json(x, 200, post(me, path, body, bytes, x));
        } catch (Exception e) {
            send(x, e instanceof Refused ? ((Refused) e).status : 500, "application/json", ("{\"ok\":false,\"message\":" + JSONObject.quote(e instanceof Refused ? e.getMessage() : "The service could not complete the request.") + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The routes open without a session: sign-in, its verification code, sign-up and reset. */
    boolean route(HttpExchange x, Session s, String method, String path, Map<String, String> q, JSONObject body, byte[] bytes) throws Exception {
        switch (method + " " + path) {
            case "GET /login": page(x, s, "<h1>Sign in</h1>"); return true;
            case "GET /register": page(x, s, "<h1>Create account</h1>"); return true;
            case "GET /forgot-password": page(x, s, "<h1>Reset password</h1>"); return true;
            case "GET /login/mfa":
                if (s.mfaEmail == null) { x.getResponseHeaders().add("Location", "/login"); send(x, 302, "text/html", new byte[0]); }
                else page(x, s, "<h1>Verification code</h1>");
                return true;
            case "POST /login": {
                Account a = accounts.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
                if (a == null || !a.password.equals(body.optString("password"))) throw refuse("The email or password is incorrect.");
                if (a.mfa) {
                    s.mfaEmail = a.email; s.mfaCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000)); s.email = null;
                    texts.accept(a.email, s.mfaCode);
                    json(x, 200, new JSONObject().put("ok", true).put("mfa_required", true));
                } else { s.email = a.email; s.mfaEmail = null; s.mfaCode = null; json(x, 200, new JSONObject().put("ok", true)); }
                return true;
            }
            case "POST /login/mfa":
                if (s.mfaEmail == null || !body.optString("code").equals(s.mfaCode)) throw refuse("That verification code is not valid.");
                s.email = s.mfaEmail; s.mfaEmail = null; s.mfaCode = null;
                json(x, 200, new JSONObject().put("ok", true)); return true;
            case "POST /register": {
                String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
                if (body.optString("name").trim().isEmpty() || !email.matches(EMAIL)) throw refuse("Enter your name and a valid email address.");
                if (body.optString("password").length() < 8) throw refuse("Choose a password of at least 8 characters.");
                if (accounts.containsKey(email)) throw refuse("An account with this email already exists.");
                Account a = new Account();
                a.email = email; a.password = body.optString("password"); a.name = body.optString("name").trim(); a.phone = body.optString("phone").trim(); a.funding = "accounts";
                accounts.put(email, a); s.email = email;
                json(x, 200, new JSONObject().put("ok", true)); return true;
            }
            case "POST /forgot-password":
                if (!body.optString("email").trim().matches(EMAIL)) throw refuse("Enter a valid email address.");
                json(x, 200, new JSONObject().put("ok", true).put("message", "If an account matches, a reset link is on its way.")); return true;
            default: return false;
        }
    }

    void signedInPage(HttpExchange x, Session s, Account me, String path, Map<String, String> q) throws Exception {
        if (path.equals("/dashboard")) page(x, s, "<h1>Dashboard</h1>");
        else if (path.equals("/profile")) page(x, s, "<form id=\"detailsForm\"><input name=\"name\" value=\"" + escape(me.name) + "\"><input type=\"email\" value=\"" + escape(me.email) + "\" readonly><input name=\"phone\" value=\"" + escape(me.phone) + "\"></form>"
                + (me.avatar.isEmpty() ? "" : "<span id=\"avatarPreview\" style=\"background-image:url('" + me.avatar + "')\"></span>"));
        else if (path.equals(me.avatar)) send(x, 200, me.photoType, me.photo);
        else if (path.startsWith("/services/") && seed.getJSONObject("catalogue").has(path.substring(10))) page(x, s, "<script>const CATS = " + seed.getJSONObject("catalogue").getJSONArray(path.substring(10)) + ";\nrender(CATS);</script>");
        else if (path.equals("/transactions")) page(x, s, history(me, q));
        else if (path.equals("/wallet")) {
            StringBuilder b = new StringBuilder("<h1>Wallet</h1>");
            if (me.funding.equals("manual")) b.append("<section id=\"manualDepositPanel\">Add money by bank transfer</section>");
            for (int i = 0; i < me.fundingAccounts.length(); i++) { JSONObject f = me.fundingAccounts.getJSONObject(i); b.append("<div class=\"account\"><small class=\"muted\">").append(escape(f.getString("bank_name"))).append("</small><strong data-acct=\"").append(f.getString("account_number")).append("\">").append(f.getString("account_number")).append("</strong><small class=\"muted\">").append(escape(f.getString("account_name"))).append("</small></div>"); }
            page(x, s, b.toString());
        }
        else if (path.equals("/api/notifications")) json(x, 200, new JSONObject().put("walletBalance", me.balance).put("items", new JSONArray(me.items)));
        else if (path.equals("/api/wallet/manual/status")) { JSONObject m = seed.getJSONObject("manual"); json(x, 200, new JSONObject().put("settings", new JSONObject().put("configured", m.getBoolean("configured")).put("min_amount", m.getDouble("min_amount"))).put("deposits", new JSONArray(me.deposits))); }
        else if (path.matches("/api/transactions/[A-Za-z0-9_-]+/receipt")) {
            String ref = path.split("/")[3];
            for (JSONObject t : me.transactions) if (t.getString("reference").equals(ref)) { json(x, 200, new JSONObject().put("ok", true).put("data", t)); return; }
            throw new Refused(404, "We could not find that transaction.");
        }
        else if (path.equals("/api/esim/packages")) json(x, 200, new JSONObject().put("ok", true).put("packages", offers("esim", q.getOrDefault("region", ""))));
        else if (path.equals("/api/intl/giftcards/products")) json(x, 200, new JSONObject().put("ok", true).put("products", offers("giftcards", q.getOrDefault("country", ""))));
        else if (path.equals("/api/intl/airtime/operators")) json(x, 200, new JSONObject().put("ok", true).put("operators", offers("operators", q.getOrDefault("country", ""))));
        else throw new Refused(404, "Not found.");
    }

    JSONArray offers(String kind, String country) throws Exception {
        if (!country.matches("[A-Z]{2}")) throw refuse("Choose a country or enter its two-letter code.");
        JSONArray list = seed.getJSONObject(kind).optJSONArray(country);
        return list == null ? new JSONArray() : list;
    }

    /** One page of the account's transactions, filtered by text, status, service and date range. */
    String history(Account me, Map<String, String> q) throws Exception {
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT), status = q.getOrDefault("status", ""), category = q.getOrDefault("category", "");
        LocalDate from = q.getOrDefault("from", "").isEmpty() ? LocalDate.MIN : LocalDate.parse(q.get("from")), to = q.getOrDefault("to", "").isEmpty() ? LocalDate.MAX : LocalDate.parse(q.get("to"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : me.transactions) {
            LocalDate day = OffsetDateTime.parse(t.getString("date")).atZoneSameInstant(LAGOS).toLocalDate();
            if ((t.getString("title") + " " + t.getString("recipient") + " " + t.getString("reference")).toLowerCase(Locale.ROOT).contains(text)
                    && (status.isEmpty() || status.equals(t.getString("status"))) && (category.isEmpty() || category.equals(t.getString("category_code")))
                    && !day.isBefore(from) && !day.isAfter(to)) found.add(t);
        }
        int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE), page = 1;
        try { page = Math.min(pages, Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")))); } catch (NumberFormatException ignored) {}
        StringBuilder b = new StringBuilder("<table class=\"tx-history\"><tbody>");
        for (JSONObject t : found.subList((page - 1) * PAGE_SIZE, Math.min(found.size(), page * PAGE_SIZE)))
            b.append("<tr><td data-category=\"").append(t.getString("category_code")).append("\" data-face-value=\"").append(t.getDouble("face_value")).append("\"><a class=\"tx-service\" href=\"#\">").append(escape(t.getString("title")))
             .append("</a><span class=\"tx-reference\">").append(t.getString("reference")).append("</span></td><td class=\"tx-recipient\">").append(escape(t.getString("recipient")))
             .append("</td><td class=\"tx-amount\">").append(money(t.getDouble("amount"))).append("</td><td><span class=\"tx-status-").append(t.getString("status")).append("\">").append(t.getString("status"))
             .append("</span></td><td><time datetime=\"").append(t.getString("date")).append("\"></time></td></tr>");
        b.append("</tbody></table>");
        if (found.isEmpty()) b.append("<p class=\"tx-empty\">No transactions match.</p>");
        return b.append("<p>Page ").append(page).append(" of ").append(pages).append("</p>").toString();
    }

    JSONObject post(Account me, String path, JSONObject body, byte[] bytes, HttpExchange x) throws Exception {
        switch (path) {
            case "/api/profile":
                if (body.optString("name").trim().isEmpty()) throw refuse("Enter your full name.");
                if (!body.optString("phone").trim().matches("|\\+?[0-9]{7,15}")) throw refuse("Enter a valid phone number.");
                me.name = body.optString("name").trim(); me.phone = body.optString("phone").trim();
                update(me, "Profile updated", "Your name and phone number were changed.");
                return new JSONObject().put("ok", true);
            case "/api/profile/avatar": {
                String all = new String(bytes, StandardCharsets.ISO_8859_1), boundary = x.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
                int part = all.indexOf("name=\"avatar\""), start = all.indexOf("\r\n\r\n", Math.max(part, 0)) + 4, end = all.indexOf("\r\n--" + boundary, start);
                Matcher type = Pattern.compile("Content-Type:\\s*(image/(jpeg|png|webp|gif))\r\n").matcher(part < 0 || start < 4 ? "" : all.substring(part, start));
                if (end < 0 || !type.find() || end - start > 5 * 1024 * 1024) throw refuse("Choose a JPG, PNG, WEBP or GIF under 5 MB.");
                me.photo = java.util.Arrays.copyOfRange(bytes, start, end); me.photoType = type.group(1);
                me.avatar = "/media/avatars/" + reference("P").toLowerCase(Locale.ROOT) + "." + type.group(2);
                update(me, "Profile photo updated", "Your new profile photo is on your account.");
                return new JSONObject().put("ok", true).put("avatar", me.avatar);
            }
            case "/api/profile/password":
                if (!me.password.equals(body.optString("current_password"))) throw refuse("Your current password is incorrect.");
                if (body.optString("new_password").length() < 8) throw refuse("Choose a new password of at least 8 characters.");
                me.password = body.optString("new_password");
                update(me, "Password changed", "Your sign-in password was changed.");
                return new JSONObject().put("ok", true);
            case "/api/profile/pin":
                if (!body.optString("new_pin").matches("[0-9]{4}")) throw refuse("Your PIN must be four digits.");
                if (me.pin != null ? !me.pin.equals(body.optString("current_pin")) : !me.password.equals(body.optString("password"))) throw refuse(me.pin != null ? "Your current PIN is incorrect." : "Your account password is incorrect.");
                me.pin = body.optString("new_pin");
                update(me, "Transaction PIN updated", "Your purchase PIN was changed.");
                return new JSONObject().put("ok", true);
            case "/api/validate": {
                JSONObject[] plan = plan(body.optInt("plan_id"));
                JSONObject known = seed.getJSONObject("customers").optJSONObject(plan[0].getString("service"));
                String name = known == null ? "" : known.optString(body.optString("recipient").trim());
                return name.isEmpty() ? new JSONObject().put("verified", false).put("message", "We could not find this customer. Check the number and try again.") : new JSONObject().put("verified", true).put("name", name);
            }
            case "/api/purchase": {
                JSONObject[] plan = plan(body.optInt("plan_id"));
                String service = plan[0].getString("service"), recipient = body.optString("recipient").trim();
                double amount = body.optDouble("amount", 0), add = 0;
                JSONArray options = plan[2].optJSONArray("options");
                if (body.optInt("option_id") != 0) { add = -1; for (int i = 0; options != null && i < options.length(); i++) if (options.getJSONObject(i).getInt("id") == body.optInt("option_id")) add = options.getJSONObject(i).getDouble("price"); }
                if (add < 0) throw refuse("This option is no longer available.");
                JSONObject rules = plan[2].optJSONObject("pricing_rules");
                if (rules != null && !(amount >= rules.getDouble("min") && amount <= rules.getDouble("max"))) throw refuse("Enter an amount between " + money(rules.getDouble("min")) + " and " + money(rules.getDouble("max")) + ".");
                double price = rules == null ? round(plan[2].getDouble("price") + add) : round(amount * (1 - rules.getDouble("discount_percent") / 100) + rules.getDouble("fee") + add);
                if ((service.equals("airtime") || service.equals("data")) && !recipient.matches("0[0-9]{10}")) throw refuse("Enter an eleven digit Nigerian number.");
                if (seed.getJSONObject("customers").has(service) && !seed.getJSONObject("customers").getJSONObject(service).has(recipient)) throw refuse("We could not find this customer.");
                return charge(me, body, price, plan[1].getString("name") + " · " + plan[2].getString("name") + (service.equals("electricity") ? " (" + body.optString("meter_type") + ")" : ""), service, recipient, service.equals("airtime") ? amount : 0);
            }
            case "/api/esim/purchase": {
                JSONObject p = find("esim", "code", body.optString("packageCode"));
                if (!body.optString("email").matches(EMAIL)) throw refuse("Enter a valid email.");
                return charge(me, body, p.getDouble("ngn"), "eSIM " + p.getString("name"), "esim", body.optString("email"), 0);
            }
            case "/api/intl/giftcards/purchase": {
                JSONObject p = find("giftcards", "id", body.optString("productId"));
                double value = body.optDouble("unitPrice", 0), price = price(p, value);
                if (!body.optString("recipientEmail").matches(EMAIL)) throw refuse("Enter a valid recipient email.");
                return charge(me, body, price, p.getString("name") + " " + p.getString("currency") + " " + value, "giftcards", body.optString("recipientEmail"), 0);
            }
            case "/api/intl/airtime/validate": {
                String problem = numberProblem(body);
                return problem == null ? new JSONObject().put("verified", true) : new JSONObject().put("verified", false).put("message", problem);
            }
            case "/api/intl/airtime/purchase": {
                String problem = numberProblem(body);
                if (problem != null) throw refuse(problem);
                JSONObject op = find("operators", "id", body.optString("operatorId"));
                return charge(me, body, price(op, body.optDouble("senderAmount", 0)), op.getString("name") + " top-up", "airtime", body.optString("phone"), 0);
            }
            case "/api/wallet/manual/reserve": {
                JSONObject m = seed.getJSONObject("manual");
                if (!me.funding.equals("manual")) throw refuse("Bank transfer funding is not enabled for this account.");
                double amount = body.optDouble("amount", 0);
                if (!(amount >= m.getDouble("min_amount"))) throw refuse("The smallest deposit is " + money(m.getDouble("min_amount")) + ".");
                String key = body.optString("idempotency_key");
                if (key.isEmpty()) throw refuse("Missing request key.");
                JSONObject d = me.depositKeys.get(key);
                if (d == null) {
                    d = new JSONObject().put("reference", reference("DEP")).put("state", "awaiting_sender").put("amount", amount).put("exact_amount", round(amount + (me.deposits.size() % 99 + 1) / 100.0)).put("created_at", now());
                    me.depositKeys.put(key, d); me.deposits.add(0, d);
                }
                return new JSONObject().put("ok", true).put("deposit", d);
            }
            case "/api/wallet/manual/sender": {
                JSONObject d = deposit(me, body, "awaiting_sender"), m = seed.getJSONObject("manual");
                String name = body.optString("sender_account_name").trim(), bank = body.optString("sender_bank_name").trim();
                if (name.isEmpty() || bank.isEmpty()) throw refuse("Enter the sending account name and bank.");
                d.put("sender_account_name", name).put("sender_bank_name", bank).put("state", "awaiting_transfer").put("receiving_bank_name", m.getString("bank_name")).put("receiving_account_name", m.getString("account_name")).put("receiving_account_number", m.getString("account_number"))
                 .put("expires_at", OffsetDateTime.now(LAGOS).plusMinutes(30).format(DateTimeFormatter.ofPattern("dd MMM yyyy, h:mm a", Locale.ENGLISH)));
                return new JSONObject().put("ok", true).put("deposit", d);
            }
            case "/api/wallet/manual/paid": {
                JSONObject d = deposit(me, body, "awaiting_transfer").put("state", "under_review");
                update(me, "Deposit under review", money(d.getDouble("exact_amount")) + " from " + d.getString("sender_account_name") + " is being checked.");
                return new JSONObject().put("ok", true).put("deposit", d);
            }
            case "/api/wallet/account": {
                if (!body.optString("bvn").matches("[0-9]{11}") || !body.optString("nin").matches("[0-9]{11}")) throw refuse("Enter an 11-digit BVN and NIN.");
                String number = String.format(Locale.ROOT, "%010d", 9100000000L + (++sequence));
                me.fundingAccounts.put(new JSONObject().put("bank_name", seed.getString("funding_bank")).put("account_number", number).put("account_name", me.name));
                update(me, "Funding account created", "Transfers to " + seed.getString("funding_bank") + " " + number + " add money to your wallet.");
                return new JSONObject().put("ok", true);
            }
            default: throw new Refused(404, "Not found.");
        }
    }

    /** The catalogue entry for a plan id: {service}, its product and the plan itself. */
    JSONObject[] plan(int id) throws Exception {
        JSONObject catalogue = seed.getJSONObject("catalogue");
        for (int s = 0; s < catalogue.names().length(); s++) { String service = catalogue.names().getString(s); JSONArray cats = catalogue.getJSONArray(service);
            for (int c = 0; c < cats.length(); c++) { JSONArray products = cats.getJSONObject(c).getJSONArray("products");
                for (int p = 0; p < products.length(); p++) { JSONArray vars = products.getJSONObject(p).getJSONArray("variations");
                    for (int v = 0; v < vars.length(); v++) if (vars.getJSONObject(v).getInt("id") == id) return new JSONObject[]{new JSONObject().put("service", service), products.getJSONObject(p), vars.getJSONObject(v)}; } } }
        throw refuse("This plan is no longer available.");
    }

    /** An eSIM package, gift card or operator from any destination, by its key. */
    JSONObject find(String kind, String key, String value) throws Exception {
        JSONObject all = seed.getJSONObject(kind);
        for (int c = 0; c < all.names().length(); c++) { JSONArray list = all.getJSONArray(all.names().getString(c)); for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i); }
        throw refuse("This option is no longer available.");
    }

    /** A fixed value's naira price, else the range's top price scaled to the value. */
    static double price(JSONObject offer, double value) throws Exception {
        JSONArray options = offer.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) if (Math.abs(options.getJSONObject(i).getDouble("sender") - value) < .0001) return options.getJSONObject(i).getDouble("ngn");
        JSONObject range = offer.optJSONObject("range");
        if (range != null && value >= range.getDouble("min") && value <= range.getDouble("max")) return round(range.getDouble("ngnMax") / range.getDouble("max") * value);
        throw refuse("Choose a value this service offers.");
    }

    /** Null when the phone number belongs to the operator's country, else why not. */
    String numberProblem(JSONObject body) throws Exception {
        JSONArray ops = seed.getJSONObject("operators").optJSONArray(body.optString("country"));
        for (int i = 0; ops != null && i < ops.length(); i++) { JSONObject op = ops.getJSONObject(i);
            if (op.getString("id").equals(body.optString("operatorId"))) return body.optString("phone").replace("+", "").matches(op.getString("prefix") + "[0-9]{6,13}") ? null : "This is not a " + op.getString("name") + " number."; }
        return "This operator does not serve that country.";
    }

    JSONObject deposit(Account me, JSONObject body, String state) throws Exception {
        for (JSONObject d : me.deposits) if (d.getString("reference").equals(body.optString("reference"))) { if (!d.getString("state").equals(state)) throw refuse("This deposit has moved on. Refresh its status."); return d; }
        throw new Refused(404, "We could not find that deposit.");
    }

    /**
     * Checks the PIN when one is set, then gives a known order key its own transaction back. A new
     * key records a transaction: paid from the wallet, or failed when the wallet holds too little.
     */
    JSONObject charge(Account me, JSONObject body, double price, String title, String category, String recipient, double face) throws Exception {
        String key = body.optString("idempotency_key");
        if (key.isEmpty()) throw refuse("Missing order key.");
        if (me.pin != null && !me.pin.equals(body.optString("pin"))) throw refuse("Your transaction PIN is incorrect.");
        JSONObject t = null;
        for (JSONObject old : me.transactions) if (old.getString("reference").equals(me.orderKeys.get(key))) t = old;
        if (t == null) {
            boolean paid = me.balance >= price;
            if (paid) me.balance = round(me.balance - price);
            t = new JSONObject().put("reference", reference("GX")).put("status", paid ? "successful" : "failed").put("title", title).put("category_code", category).put("recipient", recipient).put("amount", price).put("face_value", face).put("date", now());
            me.transactions.add(0, t); me.orderKeys.put(key, t.getString("reference"));
            update(me, paid ? "Payment successful" : "Payment failed", title + " for " + recipient + ": " + money(price));
        }
        boolean paid = t.getString("status").equals("successful");
        return new JSONObject().put("ok", paid).put("status", t.getString("status")).put("reference", t.getString("reference")).put("walletBalance", me.balance)
                .put("message", paid ? "Your payment was successful." : "Your wallet balance is too low for this payment. Add money and try again.");
    }

    void page(HttpExchange x, Session s, String content) throws IOException {
        send(x, 200, "text/html; charset=utf-8", ("<!doctype html><html><head><meta name=\"csrf-token\" content=\"" + s.csrf + "\"></head><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
    void json(HttpExchange x, int status, JSONObject o) throws IOException { send(x, status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8)); }
    static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }
}

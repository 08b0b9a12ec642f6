// Stands in for the company's server that Cloud.Grease and Cloud.CloudUploader talk to (accounts, plans, coupons, files, links, family sites, colourisation, place search).
// Run before the app: java stubs/server/CloudServer.java <port> [<dataDir>]  (listens on 127.0.0.1; mails and SMS it would send are listed at GET /outbox, the registered push tokens at GET /push).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Keeps users, sessions, one-time codes, plans, coupons, links, family sites, push tokens, top cards,
 * events and files, in memory and, given a data directory, in it (state.json and files/), and
 * answers the client's commands: POST /api/<endpoint> with {"Command": ..., ...} and the session in
 * the X-Session-Token header. A reply is {"Status":"OK", ...}, or an HTTP error with
 * {"Status":"Error","Details":{"Reason","Message"}}. Place searches are answered from a small built-in
 * list of places.
 */
public class CloudServer {

    static final String SESSION_HEADER = "X-Session-Token";
    /**
     * Shared by two checks: the fifth wrong password in a row locks the account, and a one-time
     * code stops matching after five wrong tries.
     */
    static final int MAX_FAILED_LOGINS = 5;
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    static final long OTP_LIFETIME_MS = 10 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();

    final Path mDataDir;
    final Map<String, Object> mState;
    /**
     * Files are held here only when there is no data directory, keyed "<userId>/<key>". Sorting
     * keeps each user's keys together, so listFiles can scan them by prefix.
     */
    final Map<String, byte[]> mMemoryFiles = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java CloudServer.java <port> [<dataDir>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dataDir = args.length > 1 ? Paths.get(args[1]) : null;
        CloudServer server = new CloudServer(dataDir);

        // Listens on the loopback address only. A backlog of 0 lets the system choose the queue
        // length.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        // Requests run on up to eight threads. Every read or write of the state happens inside
        // synchronized (this), so commands never interleave.
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("CloudServer listening on http://127.0.0.1:" + port + "/" + (dataDir != null ? " data in " + dataDir : ""));
    }

    @SuppressWarnings("unchecked")
    CloudServer(Path dataDir) throws IOException {
        mDataDir = dataDir;
        Path stateFile = dataDir != null ? dataDir.resolve("state.json") : null;
        if (stateFile != null && Files.exists(stateFile)) {
            mState = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8));
        } else {
            mState = new LinkedHashMap<>();
            for (String table : new String[] { "Users", "Sessions", "Coupons", "Shares", "Zips", "Portals", "PushTokens", "OTP" })
                mState.put(table, new LinkedHashMap<String, Object>());
            for (String list : new String[] { "Slideshows", "Outbox" })
                mState.put(list, new ArrayList<Object>());
            // The only seed: two coupons. They change which plans are offered; neither pays for one.
            table("Coupons").put("FREEYEAR", map("Type", "FREE_TRIAL_YEAR", "Left", 100L));
            // Left counts redemptions over all users, so this code can be used once in total.
            table("Coupons").put("HALFPRICE", map("Type", "DISCOUNT", "Left", 1L));
            // Writes the fresh state at once, so the seed coupons are on disk before the first
            // request.
            save();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // HTTP

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Links built from this base point back at whatever host and port the client used.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (path.startsWith("/api/") && exchange.getRequestMethod().equals("POST")) {
                handleApi(exchange, path.substring("/api/".length()), base);
            } else if (exchange.getRequestMethod().equals("GET")) {
                handlePage(exchange, path, base);
            } else {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Anything that is not a Refusal, such as unreadable JSON or an I/O failure, becomes a
            // 500 SERVER_ERROR carrying the exception text.
            sendJson(exchange, 500, error("SERVER_ERROR", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    void handleApi(HttpExchange exchange, String endpoint, String base) throws Exception {
        Object body = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(body instanceof Map)) {
            sendJson(exchange, 400, error("BAD_REQUEST", "The request is not a JSON object."));
            return;
        }
        Map<String, Object> params = (Map<String, Object>) body;
        // A missing Command reads as "", which no case matches, so it gives UNKNOWN_COMMAND once
        // the session is accepted.
        String command = str(params, "Command");
        String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);

        Reply reply;
        // The command and the save share one lock. Save also runs after a refusal, so failed-login
        // counts and code tries raised before a refusal are kept.
        synchronized (this) {
            reply = execute(endpoint, command, params, session, base);
            save();
        }
        System.out.println(endpoint + " " + command + " -> " + reply.code);
        sendJson(exchange, reply.code, reply.body);
    }

    static class Reply {
        final int code;
        final Map<String, Object> body;

        Reply(int code, Map<String, Object> body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * An expected refusal. It carries the HTTP status, the Reason the client switches on, and
     * optional extra keys for Details.
     */
    static class Refusal extends Exception {
        final int code;
        final String reason;
        final Map<String, Object> extra;

        Refusal(int code, String reason, String message) {
            this(code, reason, message, null);
        }

        Refusal(int code, String reason, String message, Map<String, Object> extra) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.extra = extra;
        }
    }

    /**
     * RegisterDevice is the only command that works without a session. Every other command, Login
     * and ResetPassword included, first needs a known session token or gets 401.
     */
    Reply execute(String endpoint, String command, Map<String, Object> p, String session, String base) throws Exception {
        try {
            Map<String, Object> res;
            if (endpoint.equals("user") && command.equals("RegisterDevice")) {
                res = registerDevice();
            } else {
                Map<String, Object> user = sessionUser(session);
                res = dispatch(endpoint, command, p, user, session, base);
            }
            Map<String, Object> body = map("Status", "OK");
            body.putAll(res);
            return new Reply(200, body);
        } catch (Refusal r) {
            Map<String, Object> body = error(r.reason, r.getMessage());
            if (r.extra != null)
                mapOf(body.get("Details")).putAll(r.extra);
            return new Reply(r.code, body);
        }
    }

    Map<String, Object> dispatch(String endpoint, String command, Map<String, Object> p, Map<String, Object> user,
                                 String session, String base) throws Exception {
        // The switch key is "<endpoint>/<Command>", e.g. "user/Login".
        switch (endpoint + "/" + command) {
            case "user/Login": return login(p);
            case "user/CheckEmailExists": return map("Exists", userByMail(str(p, "Mail")) != null);
            case "user/ChangeMail": return changeMail(user, str(p, "Mail"));
            case "user/ChangePhone": return changePhone(user, str(p, "Phone"));
            case "user/RequestOTP": return requestOTP(str(p, "Phone"));
            case "user/ResetPassword": return resetPassword(str(p, "Mail"));
            // Only this token ends; other sessions of the same user stay valid.
            case "user/Logout": table("Sessions").remove(session); return map();
            case "user/UpdateUserDetails": return updateUserDetails(user, mapOf(p.get("Details")));
            case "user/SetUserPhoto": user.put("Photo", str(p, "URL")); return map("User", publicUser(user));
            case "user/RegisterGoogleToken": return registerGoogle(user, str(p, "GoogleIdToken"));
            case "user/UpdateUserPlan": recordPlan(user, str(p, "Purchase")); return map("User", publicUser(user));
            case "user/RedeemCoupon": return redeemCoupon(user, str(p, "Coupon"));
            case "user/LogEvents": return logEvents(user, p.get("Events"));
            case "user/SetInstallAttribution": user.put("Attribution", str(p, "Attribution")); return map();
            case "push/RegisterPushToken": return registerPush(user, str(p, "Token"));
            case "push/UnregisterApnsToken": table("PushTokens").remove(str(p, "ApnsToken")); return map();
            case "cards/GetTopCards": return map("Cards", topCards(user));
            case "cards/DeleteTopCard": list(user, "DeletedCards").add(str(p, "Identifier")); return map();
            case "files/UploadFile": putFile(user, key(p, "Key"), decode(p, "Data")); return map();
            // A missing file gives 404 NOT_FOUND through getFile.
            case "files/DownloadFile": return map("Data", Base64.getEncoder().encodeToString(getFile(user, key(p, "Key"))));
            case "files/ListFiles": return map("Files", listFiles(user));
            case "files/FilesExist": return filesExist(user, p.get("Keys"));
            // Copies within the user's own files and overwrites the target key.
            case "files/CopyFile": putFile(user, key(p, "To"), getFile(user, key(p, "From"))); return map();
            case "files/DeleteFiles": return deleteFiles(user, p.get("Keys"));
            case "share/GenerateShare": return generateShare(user, p, base);
            case "share/GenerateDownloadZipURL": return generateZip(user, p, base);
            case "share/GenerateSlideshow": return generateSlideshow(user, p);
            case "family/CreateFamilyPortal": return createPortal(user, base);
            case "family/GetFamilyPortal": return portalReply(user, base);
            case "family/UpdateFamilyPortal": return updatePortal(user, mapOf(p.get("Portal")), base);
            case "colorize/Colorize": return colorize(user, p);
            case "places/SearchPlaces": return map("Places", searchPlaces(str(p, "Query")));
            default: throw new Refusal(400, "UNKNOWN_COMMAND", "Unknown command " + command + " at api/" + endpoint);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Users and sessions

    Map<String, Object> registerDevice() {
        // Each call makes a new user with no mail, phone or password, and opens a session for it.
        Map<String, Object> user = newUser();
        return map("Session", newSession(user), "User", publicUser(user));
    }

    Map<String, Object> newUser() {
        // Six random bytes give 12 hex characters, e.g. "u" followed by 12 hex digits.
        String id = "u" + randomHex(6);
        // Empty strings rather than nulls keep str() and isEmpty() checks simple. A Plan of null
        // means nothing was ever bought.
        Map<String, Object> user = map("Id", id, "Mail", "", "PasswordHash", "", "Phone", "", "FirstName", "", "LastName", "",
                "FBName", "", "FBBusinessToken", "", "GoogleId", "", "Photo", "", "Created", System.currentTimeMillis(),
                "Plan", null, "FailedLogins", 0L, "Blocked", false);
        user.put("Profile", new LinkedHashMap<String, Object>());
        user.put("Events", new ArrayList<Object>());
        user.put("Coupons", new ArrayList<Object>());
        user.put("DeletedCards", new ArrayList<Object>());
        table("Users").put(id, user);
        return user;
    }

    String newSession(Map<String, Object> user) {
        // Sixteen random bytes give a 32-character token. The Sessions table maps token to user
        // id.
        String token = randomHex(16);
        table("Sessions").put(token, user.get("Id"));
        return token;
    }

    Map<String, Object> sessionUser(String session) throws Refusal {
        Object id = session != null ? table("Sessions").get(session) : null;
        // A token whose user is no longer in Users counts as no session.
        Map<String, Object> user = id != null ? mapOf(table("Users").get(id)) : null;
        if (user == null)
            throw new Refusal(401, "INVALID_SESSION", "Your session has ended. Please try again.");
        return user;
    }

    /**
     * What the client may see of a user: no password, tokens or counters.
     */
    Map<String, Object> publicUser(Map<String, Object> user) {
        return map("Id", user.get("Id"), "Mail", user.get("Mail"), "FirstName", user.get("FirstName"),
                "LastName", user.get("LastName"), "FBName", user.get("FBName"), "Phone", user.get("Phone"),
                "Photo", user.get("Photo"), "Created", user.get("Created"), "Plan", user.get("Plan"),
                "Profile", user.get("Profile"), "Events", user.get("Events"));
    }

    /**
     * Compares case-insensitively and returns the first match in insertion order. A null or empty
     * value matches nobody, so the many users with an empty field are never found by it.
     */
    Map<String, Object> userBy(String field, String value) {
        if (value == null || value.isEmpty())
            return null;
        for (Object u : table("Users").values()) {
            Map<String, Object> user = mapOf(u);
            if (value.equalsIgnoreCase(str(user, field)))
                return user;
        }
        return null;
    }

    Map<String, Object> userByMail(String mail) {
        return userBy("Mail", mail);
    }

    Map<String, Object> login(Map<String, Object> p) throws Exception {
        Map<String, Object> user;
        String mail = str(p, "Mail");
        // Only the first non-empty way is tried, in this order: Facebook token, Google token,
        // phone with code, then mail with password.
        if (!str(p, "FBBusinessToken").isEmpty()) {
            user = userBy("FBBusinessToken", str(p, "FBBusinessToken"));
            if (user == null) {
                // A Facebook token known to nobody, sent with a mail that another account holds,
                // gives 409 instead of 404.
                if (userByMail(mail) != null)
                    throw new Refusal(409, "FB_MAIL_IN_USE", "The e-mail of this Facebook account belongs to another account.");
                throw new Refusal(404, "UNKNOWN_FB_ID", "No account is connected to this Facebook account.");
            }
            checkBlocked(user);
        } else if (!str(p, "GoogleIdToken").isEmpty()) {
            user = userBy("GoogleId", googleId(str(p, "GoogleIdToken")));
            if (user == null)
                throw new Refusal(404, "UNKNOWN_GOOGLE_ID", "No account is connected to this Google account.");
            checkBlocked(user);
        } else if (!str(p, "Phone").isEmpty()) {
            String phone = str(p, "Phone");
            user = userBy("Phone", phone);
            if (user == null)
                throw new Refusal(404, "UNKNOWN_PHONE", "No account has this phone number.");
            checkBlocked(user);
            Map<String, Object> otp = mapOf(table("OTP").get(phone));
            // A code counts only while unexpired, with fewer than five wrong tries so far, and
            // when it matches exactly.
            boolean valid = otp != null && num(otp, "Expire") > System.currentTimeMillis()
                    && num(otp, "Tries") < MAX_FAILED_LOGINS && str(otp, "Code").equals(str(p, "OTP"));
            if (!valid) {
                // A wrong code uses up a try. After five, even the right code fails until
                // requestOTP stores a new code with Tries 0.
                if (otp != null)
                    otp.put("Tries", num(otp, "Tries") + 1);
                throw new Refusal(401, "BAD_OTP", "This is not the code we sent.");
            }
            // A code works for one login only.
            table("OTP").remove(phone);
        } else {
            user = userByMail(mail);
            if (user == null)
                throw new Refusal(404, "UNKNOWN_MAIL", "We couldn't find an account with this e-mail.");
            checkBlocked(user);
            // An account with no password can never log in by mail, and each attempt still counts
            // as a failure.
            if (str(user, "PasswordHash").isEmpty() || !str(user, "PasswordHash").equals(hash(user, str(p, "Password")))) {
                long failed = num(user, "FailedLogins") + 1;
                user.put("FailedLogins", failed);
                // Once Blocked is set, checkBlocked refuses every way of logging in until
                // resetPassword clears it.
                if (failed >= MAX_FAILED_LOGINS) {
                    user.put("Blocked", true);
                    throw new Refusal(403, "BLOCKED", "Too many failed logins; the account is locked.");
                }
                throw new Refusal(401, "BAD_PASSWORD", "Incorrect password");
            }
        }
        // Any successful login clears the failure count.
        user.put("FailedLogins", 0L);

        // A purchase sent with the login is recorded before the expiry check below, so a renewal
        // made at login lets the user in.
        if (!str(p, "Purchase").isEmpty())
            recordPlan(user, str(p, "Purchase"));
        Map<String, Object> plan = mapOf(user.get("Plan"));
        // A plan with no Expire never ends. An ended plan gives 402 with no session, and
        // Details.User.RealExtractedCount tells the client how many scans are stored.
        if (plan != null && plan.get("Expire") != null && num(plan, "Expire") < System.currentTimeMillis())
            throw new Refusal(402, "NO_CLOUD", "The account's plan has ended.",
                    map("User", map("RealExtractedCount", realExtractedCount(user))));
        return map("Session", newSession(user), "User", publicUser(user));
    }

    void checkBlocked(Map<String, Object> user) throws Refusal {
        if (Boolean.TRUE.equals(user.get("Blocked")))
            throw new Refusal(403, "BLOCKED", "Too many failed logins; the account is locked.");
    }

    Map<String, Object> changeMail(Map<String, Object> user, String mail) throws Refusal {
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Refusal(400, "BAD_MAIL", "This is not an e-mail address.");
        Map<String, Object> owner = userByMail(mail);
        // Users are the same map objects as in the Users table, so comparing references tells
        // whether the owner is this user. The reason is chosen in this order: password, then
        // Facebook, then neither.
        if (owner != null && owner != user) {
            if (!str(owner, "PasswordHash").isEmpty())
                throw new Refusal(409, "MAIL_EXISTS_WITH_PASSWORD", "This e-mail belongs to another account.");
            if (!str(owner, "FBBusinessToken").isEmpty())
                throw new Refusal(409, "MAIL_ASSOCIATED_WITH_FB", "This e-mail belongs to an account that logs in with Facebook.");
            throw new Refusal(409, "MAIL_EXISTS_NO_PASSWORD", "This e-mail belongs to another account.");
        }
        user.put("Mail", mail);
        return map("User", publicUser(user));
    }

    Map<String, Object> changePhone(Map<String, Object> user, String phone) throws Refusal {
        // At least five digits once everything else is dropped: "+1 (23) 4-5" gives "12345" and
        // passes. The phone is stored as written, and lookups compare whole strings, so other
        // spellings of the number do not match.
        if (phone.replaceAll("[^0-9]", "").length() < 5)
            throw new Refusal(400, "BAD_PHONE", "This is not a phone number.");
        Map<String, Object> owner = userBy("Phone", phone);
        if (owner != null && owner != user)
            throw new Refusal(409, "PHONE_EXISTS", "This phone number belongs to another account.");
        user.put("Phone", phone);
        return map("User", publicUser(user));
    }

    Map<String, Object> requestOTP(String phone) throws Refusal {
        if (userBy("Phone", phone) == null)
            throw new Refusal(404, "UNKNOWN_PHONE", "No account has this phone number.");
        // Six digits with leading zeros, e.g. 42 becomes "000042".
        String code = String.format(Locale.ENGLISH, "%06d", RANDOM.nextInt(1000000));
        // A new request replaces any earlier code for this phone and starts its tries at 0.
        table("OTP").put(phone, map("Code", code, "Expire", System.currentTimeMillis() + OTP_LIFETIME_MS, "Tries", 0L));
        outbox(phone, "SMS", "Your login code is " + code);
        return map("Phone", phone);
    }

    Map<String, Object> resetPassword(String mail) throws Refusal {
        Map<String, Object> user = userByMail(mail);
        if (user == null)
            throw new Refusal(404, "UNKNOWN_MAIL", "We couldn't find an account with this e-mail.");
        // Four random bytes give an 8-character password. Setting it also unlocks the account and
        // clears the failure count.
        String password = randomHex(4);
        user.put("PasswordHash", hash(user, password));
        user.put("FailedLogins", 0L);
        user.put("Blocked", false);
        outbox(mail, "Your new password", "Your new password is " + password);
        return map();
    }

    Map<String, Object> updateUserDetails(Map<String, Object> user, Map<String, Object> details) throws Refusal {
        if (details == null)
            throw new Refusal(400, "BAD_REQUEST", "No details.");
        for (Map.Entry<String, Object> detail : details.entrySet()) {
            String key = detail.getKey();
            // A null value is stored as "". Keys not named below are ignored.
            String value = detail.getValue() == null ? "" : String.valueOf(detail.getValue());
            if (key.equals("FirstName") || key.equals("LastName") || key.equals("FBName")) {
                user.put(key, value);
            } else if (key.equals("Password")) {
                // An empty Password clears the hash, which ends mail logins for the account.
                user.put("PasswordHash", value.isEmpty() ? "" : hash(user, value));
            } else if (key.equals("UserMail")) {
                // Taken only while no other account has it.
                Map<String, Object> owner = userByMail(value);
                if (owner == null || owner == user)
                    user.put("Mail", value);
            } else if (key.equals("FBBusinessToken")) {
                Map<String, Object> owner = userBy("FBBusinessToken", value);
                // Details applied before this refusal stay applied, and the save after the command
                // keeps them.
                if (owner != null && owner != user)
                    throw new Refusal(409, "FB_ID_IN_USE", "This Facebook account is connected to another account.");
                user.put("FBBusinessToken", value);
            } else if (key.startsWith("PROFILE_")) {
                // The key is stored with its PROFILE_ prefix.
                mapOf(user.get("Profile")).put(key, value);
            }
        }
        return map("User", publicUser(user));
    }

    Map<String, Object> registerGoogle(Map<String, Object> user, String token) throws Refusal {
        String id = googleId(token);
        Map<String, Object> owner = userBy("GoogleId", id);
        if (owner != null && owner != user)
            throw new Refusal(409, "GOOGLE_ID_IN_USE", "This Google account is connected to another account.");
        user.put("GoogleId", id);
        return map("User", publicUser(user));
    }

    /**
     * The subject of a Google id token (its middle part is JSON with "sub"); any other token stands
     * for itself.
     */
    static String googleId(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                // Decoding or parse failures are ignored, and the whole token then stands for the
                // account.
                Object payload = Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                String sub = str(mapOf(payload), "sub");
                if (!sub.isEmpty())
                    return sub;
            } catch (Exception e) {
            }
        }
        return token;
    }

    Map<String, Object> registerPush(Map<String, Object> user, String token) throws Refusal {
        if (token.isEmpty())
            throw new Refusal(400, "BAD_REQUEST", "No token.");
        // A token already registered moves to the user who registered it last.
        table("PushTokens").put(token, user.get("Id"));
        return map();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Plans and coupons

    /**
     * A store purchase ({"productId", "purchaseTime", "autoRenewing"}) gives the user a plan: one-time
     * plans last 5 years, yearly ones a year, others a month; after a FREE_TRIAL_YEAR coupon a
     * subscription starts with a free year.
     */
    void recordPlan(Map<String, Object> user, String purchaseJson) throws Refusal {
        Map<String, Object> purchase;
        try {
            purchase = mapOf(Json.parse(purchaseJson));
        } catch (Exception e) {
            // Text that is not a JSON object is refused like a purchase with no product.
            purchase = null;
        }
        if (purchase == null || str(purchase, "productId").isEmpty())
            throw new Refusal(400, "BAD_PURCHASE", "The purchase has no product.");
        String sku = str(purchase, "productId");
        String upper = sku.toUpperCase(Locale.ENGLISH);
        // purchaseTime is in milliseconds. Without it, the plan starts now.
        long start = purchase.get("purchaseTime") != null ? num(purchase, "purchaseTime") : System.currentTimeMillis();
        boolean onetime = isOnetime(sku);
        // The free year applies only to subscriptions, and only once the user holds a
        // FREE_TRIAL_YEAR coupon.
        boolean freeTrial = !onetime && usedCouponOfType(user, "FREE_TRIAL_YEAR");

        // Uses the default time zone. Adding a month keeps the day when it can and clamps it
        // otherwise: 31 January ends on the last day of February.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        if (onetime)
            end.add(Calendar.YEAR, 5);
        else if (freeTrial || upper.contains("YEAR") || upper.contains("ANNUAL"))
            end.add(Calendar.YEAR, 1);
        else
            end.add(Calendar.MONTH, 1);

        // The whole plan is replaced. Cancelled is set only for a subscription whose purchase says
        // autoRenewing false; a purchase without that field counts as renewing.
        user.put("Plan", map("SKU", sku, "Start", start, "Expire", end.getTimeInMillis(), "FreeTrial", freeTrial,
                "Cancelled", !onetime && Boolean.FALSE.equals(purchase.get("autoRenewing")), "BillingIssue", false,
                "Purchase", purchaseJson));
    }

    boolean usedCouponOfType(Map<String, Object> user, String type) {
        for (Object code : list(user, "Coupons")) {
            // Codes that are no longer in the Coupons table are skipped.
            Map<String, Object> coupon = mapOf(table("Coupons").get(code));
            if (coupon != null && type.equals(str(coupon, "Type")))
                return true;
        }
        return false;
    }

    static boolean isOnetime(String sku) {
        String upper = sku.toUpperCase(Locale.ENGLISH);
        // Matches anywhere and in any case, e.g. "pro_onetime" or "Pro_One_Time".
        return upper.contains("ONETIME") || upper.contains("ONE_TIME");
    }

    static boolean planActive(Map<String, Object> user) {
        Map<String, Object> plan = mapOf(user.get("Plan"));
        // No plan counts as inactive, and a plan with no Expire as active forever.
        return plan != null && (plan.get("Expire") == null || num(plan, "Expire") > System.currentTimeMillis());
    }

    Map<String, Object> redeemCoupon(Map<String, Object> user, String code) throws Refusal {
        // " freeyear " and "FREEYEAR" are the same code.
        code = code.trim().toUpperCase(Locale.ENGLISH);
        Map<String, Object> coupon = mapOf(table("Coupons").get(code));
        if (coupon == null)
            throw new Refusal(404, "INVALID_COUPON", "This code is not valid.");
        if (list(user, "Coupons").contains(code))
            throw new Refusal(409, "ALREADY_USED_BY_USER", "This code was already used.");
        Map<String, Object> plan = mapOf(user.get("Plan"));
        // An active one-time plan still accepts codes; an active subscription does not.
        if (planActive(user) && !isOnetime(str(plan, "SKU")))
            throw new Refusal(409, "ALREADY_SUBSCRIBED", "Codes do not apply to a subscription.");
        if (num(coupon, "Left") <= 0)
            throw new Refusal(410, "COUPON_FINISHED", "This code has been used up.");
        // Redeeming changes no plan. A FREE_TRIAL_YEAR code only lengthens the next subscription
        // that recordPlan records.
        coupon.put("Left", num(coupon, "Left") - 1);
        list(user, "Coupons").add(code);
        return map("Type", str(coupon, "Type"), "User", publicUser(user));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Events and top cards

    Map<String, Object> logEvents(Map<String, Object> user, Object events) {
        // Keeps only distinct event names, in the order first seen, and drops everything else in
        // the events. Input that is not a list is ignored.
        List<Object> names = list(user, "Events");
        if (events instanceof List) {
            for (Object e : (List<?>) events) {
                Map<String, Object> event = mapOf(e);
                if (event == null)
                    continue;
                if (!names.contains(str(event, "Name")))
                    names.add(str(event, "Name"));
            }
        }
        return map();
    }

    /**
     * Cards follow the user's state; a card the user closed does not come back.
     */
    List<Object> topCards(Map<String, Object> user) {
        List<Object> cards = new ArrayList<>();
        Map<String, Object> plan = mapOf(user.get("Plan"));
        // PLAN_EXPIRED is shown only for a user who once had a plan, and BACKUP only for one who
        // never did, so at most one of the two appears.
        if (plan != null && !planActive(user))
            cards.add(map("Identifier", "PLAN_EXPIRED", "Text", "Your account has expired. Renew it to keep your photos backed up.",
                    "Link", "subscribe?TOPCARD", "Icon", "main/cloud_backup", "Warning", true));
        if (plan == null)
            cards.add(map("Identifier", "BACKUP", "Text", "Keep your scans safe: back them up and reach them from any device.",
                    "Link", "subscribe?TOPCARD", "Icon", "main/cloud_backup", "Warning", false));
        if (str(user, "Mail").isEmpty())
            cards.add(map("Identifier", "ADD_MAIL", "Text", "Add your e-mail so we can send you your photo links.",
                    "Link", "profile", "Icon", "main/email", "Warning", false));
        Map<String, Object> portal = mapOf(table("Portals").get(str(user, "Id")));
        // Offered only while the plan runs and no portal is active.
        if (planActive(user) && (portal == null || num(portal, "Active") != 1))
            cards.add(map("Identifier", "PHOTO_WEBSITE", "Text", "Show your scans to the family on your own photo website.",
                    "Link", "profile", "Icon", "main/share", "Warning", false));
        cards.removeIf(card -> list(user, "DeletedCards").contains(mapOf(card).get("Identifier")));
        return cards;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Files

    static String key(Map<String, Object> p, String field) throws Refusal {
        String key = str(p, field);
        // Segments of letters, digits, '_', '.' and '-' joined by single slashes, e.g.
        // "album_1/p.jpg". Leading, trailing and doubled slashes are refused, and so is ".."
        // anywhere, even "a..b". This keeps every key inside the user's own folder.
        if (!key.matches("[A-Za-z0-9_.\\-]+(/[A-Za-z0-9_.\\-]+)*") || key.contains(".."))
            throw new Refusal(400, "BAD_KEY", "Bad file name: " + key);
        return key;
    }

    static byte[] decode(Map<String, Object> p, String field) throws Refusal {
        try {
            // The MIME decoder accepts line breaks in the data. A missing field decodes to an
            // empty file.
            return Base64.getMimeDecoder().decode(str(p, field));
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "BAD_DATA", "The data is not base64.");
        }
    }

    void putFile(Map<String, Object> user, String key, byte[] data) throws IOException {
        String id = str(user, "Id");
        if (mDataDir == null) {
            // The array is kept as it was passed in.
            mMemoryFiles.put(id + "/" + key, data);
            return;
        }
        Path file = mDataDir.resolve("files").resolve(id).resolve(key);
        Files.createDirectories(file.getParent());
        // Writing to ".part" and then moving it means a reader never sees half a file. listFiles
        // skips ".part" names.
        Path temp = file.resolveSibling(file.getFileName() + ".part");
        Files.write(temp, data);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    byte[] fileOrNull(String userId, String key) throws IOException {
        if (mDataDir == null)
            return mMemoryFiles.get(userId + "/" + key);
        Path file = mDataDir.resolve("files").resolve(userId).resolve(key);
        // A missing key, or one that names a directory, gives null.
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    byte[] getFile(Map<String, Object> user, String key) throws Exception {
        byte[] data = fileOrNull(str(user, "Id"), key);
        if (data == null)
            throw new Refusal(404, "NOT_FOUND", "The server has no file " + key);
        return data;
    }

    Map<String, Object> listFiles(Map<String, Object> user) throws IOException {
        return listFiles(str(user, "Id"));
    }

    Map<String, Object> listFiles(String userId) throws IOException {
        Map<String, Object> files = new TreeMap<>();
        if (mDataDir == null) {
            String prefix = userId + "/";
            for (Map.Entry<String, byte[]> f : mMemoryFiles.entrySet())
                if (f.getKey().startsWith(prefix))
                    files.put(f.getKey().substring(prefix.length()), (long) f.getValue().length);
            return files;
        }
        Path root = mDataDir.resolve("files").resolve(userId);
        if (Files.isDirectory(root)) {
            try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
                for (Path f : (Iterable<Path>) walk::iterator)
                    if (Files.isRegularFile(f) && !f.getFileName().toString().endsWith(".part"))
                        files.put(root.relativize(f).toString().replace('\\', '/'), Files.size(f));
            }
        }
        return files;
    }

    Map<String, Object> filesExist(Map<String, Object> user, Object keys) throws Exception {
        List<Object> existing = new ArrayList<>();
        if (keys instanceof List)
            for (Object k : (List<?>) keys)
                if (fileOrNull(str(user, "Id"), key(map("K", k), "K")) != null)
                    existing.add(k);
        return map("Existing", existing);
    }

    Map<String, Object> deleteFiles(Map<String, Object> user, Object keys) throws Exception {
        if (keys instanceof List) {
            for (Object k : (List<?>) keys) {
                // A malformed key stops the loop with 400, and the keys before it stay deleted.
                // Keys with no file are ignored.
                String key = key(map("K", k), "K");
                if (mDataDir == null)
                    mMemoryFiles.remove(str(user, "Id") + "/" + key);
                else
                    Files.deleteIfExists(mDataDir.resolve("files").resolve(str(user, "Id")).resolve(key));
            }
        }
        return map();
    }

    int realExtractedCount(Map<String, Object> user) {
        int count = 0;
        try {
            for (String key : listFiles(user).keySet())
                if (key.startsWith("album_") && key.contains("_inner_") && key.endsWith(".jpg") && !key.contains("_thumb"))
                    count++;
        } catch (IOException e) {
        }
        return count;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Links

    List<Object> photoKeys(Map<String, Object> p) throws Refusal {
        List<Object> photos = new ArrayList<>();
        if (p.get("Photos") instanceof List)
            for (Object k : (List<?>) p.get("Photos"))
                photos.add(key(map("K", k), "K"));
        // An empty or missing Photos list is refused.
        if (photos.isEmpty())
            throw new Refusal(400, "NO_PHOTOS", "No photos were given.");
        return photos;
    }

    Map<String, Object> generateShare(Map<String, Object> user, Map<String, Object> p, String base) throws Refusal {
        String id = randomHex(6);
        String title = str(p, "Title");
        table("Shares").put(id, map("User", user.get("Id"), "AlbumId", str(p, "AlbumId"), "Title", title,
                "Photos", photoKeys(p), "Created", System.currentTimeMillis()));
        String url = base + "s/" + id;
        Map<String, Object> res = map("URL", url);
        // Only when HTML is JSON true. The title is escaped, and an empty title shows as "My
        // photos".
        if (Boolean.TRUE.equals(p.get("HTML")))
            res.put("HTML", "<p>" + escape(title.isEmpty() ? "My photos" : title) + "</p><p><a href=\"" + url + "\">" + url + "</a></p>");
        return res;
    }

    Map<String, Object> generateZip(Map<String, Object> user, Map<String, Object> p, String base) throws Refusal {
        String mail = str(p, "Mail");
        if (!mail.contains("@"))
            throw new Refusal(400, "BAD_MAIL", "An e-mail address is needed for the link.");
        String id = randomHex(6);
        // The photo list is fixed now; the zip is built at download time from the files that exist
        // then.
        table("Zips").put(id, map("User", user.get("Id"), "AlbumId", str(p, "AlbumId"), "Photos", photoKeys(p),
                "Mail", mail, "Created", System.currentTimeMillis()));
        String url = base + "z/" + id;
        String body = str(p, "Body").isEmpty() ? "Your photos: %@" : str(p, "Body");
        outbox(mail, str(p, "Subject"), body.replace("%@", url));
        return map("URL", url);
    }

    Map<String, Object> generateSlideshow(Map<String, Object> user, Map<String, Object> p) throws Refusal {
        List<Object> photos = photoKeys(p);
        String id = randomHex(6);
        // Falls back to the account's mail. When both are empty, the slideshow is recorded and no
        // mail goes out.
        String mail = str(p, "Mail").isEmpty() ? str(user, "Mail") : str(p, "Mail");
        list(mState, "Slideshows").add(map("Id", id, "User", user.get("Id"), "Photos", photos, "Mail", mail,
                "Created", System.currentTimeMillis()));
        if (!mail.isEmpty())
            outbox(mail, "Your slideshow is in the works", "We are making a slideshow of your " + photos.size()
                    + " photos and will mail it to you when it is ready.");
        return map("Id", id);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Family portals

    Map<String, Object> portalReply(Map<String, Object> user, String base) {
        Map<String, Object> portal = mapOf(table("Portals").get(str(user, "Id")));
        if (portal == null)
            return map("URL", null, "Portal", map("Active", 0L, "PIN", "", "Theme", "", "Title", ""));
        // The link is given only while the portal is active.
        return map("URL", num(portal, "Active") == 1 ? base + "f/" + str(portal, "Id") : null,
                "Portal", map("Active", portal.get("Active"), "PIN", portal.get("PIN"), "Theme", portal.get("Theme"),
                        "Title", portal.get("Title")));
    }

    Map<String, Object> createPortal(Map<String, Object> user, String base) {
        Map<String, Object> portal = mapOf(table("Portals").get(str(user, "Id")));
        // An existing portal keeps its id, PIN, theme and title and is only switched on again. A
        // new id is 10 hex characters.
        if (portal == null) {
            portal = map("Id", randomHex(5), "Active", 1L, "PIN", "", "Theme", "Classic.jpg", "Title", "");
            table("Portals").put(str(user, "Id"), portal);
        }
        portal.put("Active", 1L);
        return portalReply(user, base);
    }

    Map<String, Object> updatePortal(Map<String, Object> user, Map<String, Object> changes, String base) throws Refusal {
        Map<String, Object> portal = mapOf(table("Portals").get(str(user, "Id")));
        if (portal == null)
            throw new Refusal(404, "NO_PORTAL", "There is no photo website yet.");
        if (changes == null)
            throw new Refusal(400, "BAD_REQUEST", "No portal.");
        if (changes.containsKey("PIN")) {
            String pin = str(changes, "PIN");
            // The PIN must be empty (no password) or exactly four digits.
            if (!pin.isEmpty() && !pin.matches("[0-9]{4}"))
                throw new Refusal(400, "BAD_PIN", "The password must be 4 digits.");
            portal.put("PIN", pin);
        }
        if (changes.containsKey("Title"))
            portal.put("Title", str(changes, "Title"));
        if (changes.containsKey("Theme"))
            portal.put("Theme", str(changes, "Theme"));
        if (changes.containsKey("Active"))
            portal.put("Active", num(changes, "Active") == 1 ? 1L : 0L);
        return portalReply(user, base);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Colourisation

    /**
     * The photo's brightness is mapped onto a palette from cool shadows through warm mid-tones to
     * light highlights, so a grey photo comes back tinted. The original and the result are kept.
     */
    Map<String, Object> colorize(Map<String, Object> user, Map<String, Object> p) throws Exception {
        byte[] original = decode(p, "Photo");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(original));
        if (image == null)
            throw new Refusal(400, "BAD_PHOTO", "The photo cannot be read.");

        int[][] palette = { { 28, 36, 66 }, { 164, 120, 84 }, { 255, 242, 220 } };
        // The output has no alpha, so transparency in the source is dropped.
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Weighted brightness in 0..1. Below 0.5 it blends shadow to mid-tone, otherwise
                // mid-tone to highlight. At brightness 0.25, t = 0.5 gives (28+68, 36+42, 66+9) =
                // (96, 78, 75). At exactly 0.5, the mid-tone itself.
                double lum = (0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff)) / 255.0;
                int[] from = lum < 0.5 ? palette[0] : palette[1];
                int[] to = lum < 0.5 ? palette[1] : palette[2];
                double t = lum < 0.5 ? lum * 2 : (lum - 0.5) * 2;
                int r = (int) Math.round(from[0] + (to[0] - from[0]) * t);
                int g = (int) Math.round(from[1] + (to[1] - from[1]) * t);
                int b = (int) Math.round(from[2] + (to[2] - from[2]) * t);
                out.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", jpeg);

        // The key is checked only after the image work. A bad key gives 400 and stores nothing.
        String name = key(p, "Key");
        // The original goes under colorized/original/<key> and the result under colorized/<key>;
        // both replace earlier files.
        putFile(user, "colorized/original/" + name, original);
        putFile(user, "colorized/" + name, jpeg.toByteArray());
        return map("Photo", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Places

    static final String[][] PLACES = {
            { "Jerusalem", "Jerusalem, Israel", "locality,political" },
            { "Tel Aviv-Yafo", "Tel Aviv-Yafo, Israel", "locality,political" },
            { "Hebrew University of Jerusalem", "Mount Scopus, Jerusalem, Israel", "university,establishment" },
            { "Paris", "Paris, France", "locality,political" },
            { "Eiffel Tower", "Champ de Mars, Paris, France", "tourist_attraction,establishment" },
            { "London", "London, UK", "locality,political" },
            { "New York", "New York, NY, USA", "locality,political" },
            { "Central Park", "New York, NY, USA", "park,establishment" },
            { "Lincoln High School", "Portland, OR, USA", "school,establishment" },
            { "Rome", "Rome, Italy", "locality,political" },
            { "Sydney", "Sydney NSW, Australia", "locality,political" },
            { "Yosemite National Park", "California, USA", "park,natural_feature" },
    };

    /**
     * The places whose name or description holds the query, at most five, in the shape of a place
     * search: name, description, place_id and types.
     */
    static List<Object> searchPlaces(String query) {
        List<Object> places = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        // An empty or all-space query finds nothing. Matching is case-insensitive on name or
        // description, in list order: "paris" gives Paris, then Eiffel Tower.
        for (int i = 0; i < PLACES.length && places.size() < 5 && !q.isEmpty(); i++) {
            String[] place = PLACES[i];
            if (place[0].toLowerCase(Locale.ROOT).contains(q) || place[1].toLowerCase(Locale.ROOT).contains(q))
                places.add(map("name", place[0], "description", place[1], "place_id", "place" + i,
                        "types", List.of((Object[]) place[2].split(","))));
        }
        return places;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Pages: links opened in a browser, and the outbox

    void handlePage(HttpExchange exchange, String path, String base) throws Exception {
        // "/s/<id>/<n>" splits into ["s", "<id>", "<n>"]. The leading slash is dropped first so
        // that no empty part comes first.
        String[] parts = path.substring(1).split("/");
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            if (path.equals("/outbox")) {
                sendJson(exchange, 200, map("Status", "OK", "Messages", mState.get("Outbox")));
            } else if (path.equals("/push")) {
                sendJson(exchange, 200, map("Status", "OK", "Tokens", table("PushTokens")));
            } else if (parts.length >= 2 && (parts[0].equals("s") || parts[0].equals("f"))) {
                boolean family = parts[0].equals("f");
                Map<String, Object> page = family ? portalById(parts[1]) : mapOf(table("Shares").get(parts[1]));
                if (page == null) {
                    send(exchange, 404, "text/plain", "No such page".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String userId = str(page, "User");
                // A family page shows the user's current "album_..._thumb2.jpg" files, while a
                // share shows the list fixed when it was made.
                List<Object> photos = family ? portalPhotos(userId) : list(page, "Photos");
                String pin = family ? str(page, "PIN") : "";
                // Only family pages have a PIN, compared with the "pin" query value.
                if (!pin.isEmpty() && !pin.equals(queryValue(query, "pin"))) {
                    sendHtml(exchange, 401, "<form>Password: <input name=\"pin\"><input type=\"submit\"></form>");
                    return;
                }
                if (parts.length == 3) {
                    // The third part is an index into the same photo list the page was built from.
                    byte[] data = fileOrNull(userId, String.valueOf(photos.get(Integer.parseInt(parts[2]))));
                    if (data == null)
                        send(exchange, 404, "text/plain", "Not uploaded".getBytes(StandardCharsets.UTF_8));
                    else
                        send(exchange, 200, "image/jpeg", data);
                    return;
                }
                StringBuilder html = new StringBuilder("<h1>").append(escape(str(page, "Title"))).append("</h1>");
                for (int i = 0; i < photos.size(); i++)
                    html.append("<img width=\"300\" src=\"/").append(parts[0]).append('/').append(parts[1]).append('/').append(i)
                            .append(pin.isEmpty() ? "" : "?pin=" + pin).append("\">");
                sendHtml(exchange, 200, html.toString());
            } else if (parts.length == 2 && parts[0].equals("z") && table("Zips").containsKey(parts[1])) {
                Map<String, Object> zip = mapOf(table("Zips").get(parts[1]));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                    for (Object key : list(zip, "Photos")) {
                        byte[] data = fileOrNull(str(zip, "User"), String.valueOf(key));
                        if (data == null)
                            continue;
                        // Slashes become '_' so that every entry sits at the top of the zip. Files
                        // missing at download are skipped.
                        out.putNextEntry(new ZipEntry(String.valueOf(key).replace('/', '_')));
                        out.write(data);
                        out.closeEntry();
                    }
                }
                send(exchange, 200, "application/zip", bytes.toByteArray());
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    Map<String, Object> portalById(String id) {
        for (Map.Entry<String, Object> e : table("Portals").entrySet()) {
            Map<String, Object> portal = mapOf(e.getValue());
            if (str(portal, "Id").equals(id) && num(portal, "Active") == 1) {
                // Returns a copy with the owner's id added as User, so the stored portal is left
                // unchanged.
                Map<String, Object> page = new LinkedHashMap<>(portal);
                page.put("User", e.getKey());
                return page;
            }
        }
        return null;
    }

    List<Object> portalPhotos(String userId) throws IOException {
        List<Object> photos = new ArrayList<>();
        for (String key : listFiles(userId).keySet())
            if (key.startsWith("album_") && key.endsWith("_thumb2.jpg"))
                photos.add(key);
        return photos;
    }

    static String queryValue(String query, String name) {
        if (query == null)
            return "";
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            // The first pair with this name that has a value wins. A bare "pin" without '=' is
            // skipped.
            if (kv[0].equals(name) && kv.length == 2)
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helpers

    void outbox(String to, String subject, String body) {
        // Messages are only recorded here and printed; GET /outbox lists them.
        list(mState, "Outbox").add(map("To", to, "Subject", subject, "Body", body, "Time", System.currentTimeMillis()));
        System.out.println("outbox -> " + to + ": " + subject + " | " + body);
    }

    void save() throws IOException {
        if (mDataDir == null)
            return;
        Files.createDirectories(mDataDir);
        Path temp = mDataDir.resolve("state.json.part");
        // Writing to ".part" and moving it means a crash mid-write leaves the previous state.json
        // whole.
        Files.write(temp, Json.write(mState).getBytes(StandardCharsets.UTF_8));
        Files.move(temp, mDataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    Map<String, Object> table(String name) {
        return mapOf(mState.get(name));
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> owner, String name) {
        Object value = owner.get(name);
        // A missing or non-list value is replaced by a new empty list stored in the owner, so
        // callers can add to it directly.
        if (!(value instanceof List)) {
            value = new ArrayList<Object>();
            owner.put(name, value);
        }
        return (List<Object>) value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapOf(Object value) {
        // Anything that is not a map gives null.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values alternate. A trailing key with no value is dropped, and every key must
        // be a String.
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String str(Map<String, Object> m, String key) {
        Object value = m != null ? m.get(key) : null;
        // A null map or a missing value reads as "".
        return value == null ? "" : String.valueOf(value);
    }

    static long num(Map<String, Object> m, String key) {
        Object value = m.get(key);
        // A Double is truncated to a long. Text is parsed, and anything unparseable gives 0. The
        // map must not be null.
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> error(String reason, String message) {
        return map("Status", "Error", "Details", map("Reason", reason, "Message", message));
    }

    static String hash(Map<String, Object> user, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // SHA-256 of "<id>:<password>" as 64 hex characters, so the same password hashes
            // differently for each user.
            byte[] digest = sha.digest((user.get("Id") + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two hex characters per byte: randomHex(6) is 12 characters long.
     */
    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b)
            hex.append(String.format("%02x", x));
        return hex.toString();
    }

    static String escape(String s) {
        // '&' goes first so that the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void sendJson(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void sendHtml(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // With a length of 0, HttpServer uses chunked encoding, and an empty body still ends when
        // the stream closes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * JSON to and from maps, lists, strings, numbers (Long or Double), booleans and null.
     */
    static class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        /**
         * The whole text must be one value; only whitespace may follow it.
         */
        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.mPos != text.length())
                throw new IllegalArgumentException("Extra text at " + json.mPos);
            return value;
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
                mPos++;
        }

        private Object value() {
            skipSpace();
            if (mPos >= mText.length())
                throw new IllegalArgumentException("Unexpected end");
            char c = mText.charAt(mPos);
            if (c == '{') {
                mPos++;
                Map<String, Object> object = new LinkedHashMap<>();
                skipSpace();
                if (mText.charAt(mPos) == '}') {
                    mPos++;
                    return object;
                }
                while (true) {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    object.put(key, value());
                    skipSpace();
                    if (mText.charAt(mPos) == ',') {
                        mPos++;
                        continue;
                    }
                    expect('}');
                    return object;
                }
            }
            if (c == '[') {
                mPos++;
                List<Object> array = new ArrayList<>();
                skipSpace();
                if (mText.charAt(mPos) == ']') {
                    mPos++;
                    return array;
                }
                while (true) {
                    array.add(value());
                    skipSpace();
                    if (mText.charAt(mPos) == ',') {
                        mPos++;
                        continue;
                    }
                    expect(']');
                    return array;
                }
            }
            if (c == '"')
                return string();
            if (mText.startsWith("true", mPos)) {
                mPos += 4;
                return Boolean.TRUE;
            }
            if (mText.startsWith("false", mPos)) {
                mPos += 5;
                return Boolean.FALSE;
            }
            if (mText.startsWith("null", mPos)) {
                mPos += 4;
                return null;
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
                mPos++;
            String number = mText.substring(start, mPos);
            if (number.isEmpty())
                throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
            // A number with '.', 'e' or 'E' becomes a Double, and any other a Long, so 5 stays a
            // Long and 5.0 a Double. An integer beyond the long range throws.
            if (number.contains(".") || number.contains("e") || number.contains("E"))
                return Double.parseDouble(number);
            return Long.parseLong(number);
        }

        private void expect(char c) {
            if (mPos >= mText.length() || mText.charAt(mPos) != c)
                throw new IllegalArgumentException("Expected '" + c + "' at " + mPos);
            mPos++;
        }

        private String string() {
            expect('"');
            StringBuilder s = new StringBuilder();
            while (true) {
                char c = mText.charAt(mPos++);
                if (c == '"')
                    return s.toString();
                if (c != '\\') {
                    s.append(c);
                    continue;
                }
                char e = mText.charAt(mPos++);
                switch (e) {
                    case 'b': s.append('\b'); break;
                    case 'f': s.append('\f'); break;
                    case 'n': s.append('\n'); break;
                    case 'r': s.append('\r'); break;
                    case 't': s.append('\t'); break;
                    case 'u': s.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
                    // Any other escaped character, such as \/ or \", stands for itself.
                    default: s.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\')
                        out.append('\\').append(c);
                    else if (c < 0x20)
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
                }
                out.append('"');
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first)
                        out.append(',');
                    first = false;
                    // Keys are written through String.valueOf.
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first)
                        out.append(',');
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else {
                // Numbers and booleans are written with their toString.
                out.append(value);
            }
        }
    }
}

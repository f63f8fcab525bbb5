// Stand-in for the RBT backend under /rbtarti/ (the server RbtApi talks to through Retrofit 1):
// API authorization by session cookie, the login-token check (authenticateSDK), the catalogue
// calls, each user's bought tones, settings, blacklist, likes and voice uploads, feedback, the
// subscription status and the media proxy (previews) and images.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The RBT backend. The session is a cookie set by /authorize; authenticateSDK binds the GSM of a
 * login-server token to it, and every per-user call works on that GSM's account. Answers follow
 * the app's model classes (JSON keys = Java field names); errors are {"error":{"code","message"}}
 * with no "result", which CustomOkClient turns into HTTP statuses.
 */
final class RbtBackend {

    static final String SESSION_COOKIE = "RBTSESSIONID";

    /** No authorized session cookie on a /mobile/ call (the app restarts its session: 403). */
    static final int ERR_MISSING_AUTHORIZATION = 9011;
    static final int ERR_BAD_API_CREDENTIALS = 9010;
    /** A per-user call with no logged-in user on the session (the app sees 400). */
    static final int ERR_NOT_LOGGED_IN = 9020;
    /** Buying or setting a tone without a subscription (the app sees 413). */
    static final int ERR_NOT_SUBSCRIBED = 301013;
    static final int ERR_SUBSCRIPTION_FAILED = 301099;
    static final int ERR_NOT_BOUGHT = 302020;
    static final int ERR_NOT_FOUND = 304004;
    static final int ERR_BAD_PARAMETER = 300400;
    static final int ERR_UNKNOWN_SERVICE = 300404;

    /** One user's data at the backend, keyed by GSM. */
    static final class Account {
        final String gsm;
        /**
         * Whether the user holds a paid subscription. Only a completed purchase could make this true,
         * and the stand-in has none: nothing here ever sets it.
         */
        private boolean subscriber;
        final List<Owned> bought = new ArrayList<Owned>();
        final List<Setting> settings = new ArrayList<Setting>();
        final List<Block> blacklist = new ArrayList<Block>();
        final Set<Long> likes = new LinkedHashSet<Long>();

        Account(String gsm) {
            this.gsm = gsm;
        }
    }

    /** A bought tone of a user, deleted by its personID. */
    static final class Owned {
        final String personId;
        final Catalogue.Tone tone;

        Owned(String personId, Catalogue.Tone tone) {
            this.personId = personId;
            this.tone = tone;
        }
    }

    /** A tone setting: tones played to callerNumber ("" = every caller) over a time window. */
    static final class Setting {
        final String settingId;
        final List<Owned> tones;
        final String timeType;
        final String startTime;
        final String endTime;
        final String callerNumber;

        Setting(String settingId, List<Owned> tones, String timeType, String startTime, String endTime,
                String callerNumber) {
            this.settingId = settingId;
            this.tones = tones;
            this.timeType = timeType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.callerNumber = callerNumber;
        }
    }

    /** A blacklisted caller: no ringback tone is played to contactMsisdn. */
    static final class Block {
        final String userSetId;
        final String contactMsisdn;
        final String operateTime;

        Block(String userSetId, String contactMsisdn, String operateTime) {
            this.userSetId = userSetId;
            this.contactMsisdn = contactMsisdn;
            this.operateTime = operateTime;
        }
    }

    /** An API session; gsm is the logged-in user bound by authenticateSDK, or null. */
    private static final class Session {
        String gsm;
    }

    private static final Locale TR = new Locale("tr", "TR");

    private final Catalogue catalogue;
    private final LoginServer login;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<Long, Catalogue.Tone> uploads = new LinkedHashMap<Long, Catalogue.Tone>();
    private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> imageCache = new HashMap<String, byte[]>();
    private final Map<Integer, byte[]> previewCache = new HashMap<Integer, byte[]>();
    private long nextPersonId = 5001;
    private long nextSettingId = 7001;
    private long nextUserSetId = 9001;
    private long nextUploadId = 900001;
    private int nextToneCode = 800001;

    RbtBackend(Catalogue catalogue, LoginServer login) {
        this.catalogue = catalogue;
        this.login = login;
    }

    /** The account of a GSM, created on first use. */
    synchronized Account account(String gsm) {
        Account account = accounts.get(gsm);
        if (account == null) {
            account = new Account(gsm);
            accounts.put(gsm, account);
        }
        return account;
    }

    /** The SendFeedback messages received (keys email, usermsisdn, message, sessionMsisdn). */
    synchronized List<Map<String, String>> feedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    /** Serves /rbtarti/<rest>. */
    synchronized void handle(Http http, String rest) throws IOException {
        if (rest.startsWith("img/") && rest.endsWith(".png")) {
            serveImage(http, rest.substring(4, rest.length() - 4));
            return;
        }
        if (rest.equals("MediaProxy/preview")) {
            servePreview(http);
            return;
        }
        if (rest.equals("authorize")) {
            authorize(http);
            return;
        }
        if (!rest.startsWith("mobile/")) {
            http.sendJson(404, error(ERR_UNKNOWN_SERVICE, "Bilinmeyen servis."));
            return;
        }
        String call = rest.substring(7);
        String sessionId = http.cookie(SESSION_COOKIE);
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            http.sendJson(200, error(ERR_MISSING_AUTHORIZATION, "API yetkilendirmesi eksik ya da geçersiz."));
            return;
        }
        JsonObject answer = publicCall(http, call, session);
        if (answer == null) {
            if (session.gsm == null) {
                answer = perUserCallNames().contains(call)
                        ? error(ERR_NOT_LOGGED_IN, "Bu işlem için giriş yapmalısınız.")
                        : error(ERR_UNKNOWN_SERVICE, "Bilinmeyen servis: " + call);
            } else {
                answer = userCall(http, call, account(session.gsm));
            }
        }
        http.sendJson(200, answer);
    }

    private void authorize(Http http) throws IOException {
        if (!catalogue.api("agent").equals(http.form("agent"))
                || !catalogue.api("apikey").equals(http.form("apikey"))
                || !catalogue.api("apipass").equals(http.form("apipass"))) {
            http.sendJson(200, error(ERR_BAD_API_CREDENTIALS, "API bilgileri geçersiz."));
            return;
        }
        String sessionId = http.cookie(SESSION_COOKIE);
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            sessionId = token();
            sessions.put(sessionId, new Session());
            http.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/rbtarti; HttpOnly");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "true");
        http.sendJson(200, answer);
    }

    /** Calls that need an authorized session but no user; null when call is not one of them. */
    private JsonObject publicCall(Http http, String call, Session session) {
        if ("authenticateSDK".equals(call)) {
            String gsm = login.msisdnForToken(http.form("token"));
            session.gsm = gsm;
            JsonObject result = new JsonObject();
            result.addProperty("msisdn", gsm);
            result.addProperty("message", "");
            JsonObject answer = new JsonObject();
            answer.add("result", result);
            if (gsm == null) {
                answer.addProperty("error", "Oturum anahtarı geçersiz ya da süresi dolmuş.");
            }
            return answer;
        }
        if ("Search".equals(call)) {
            return search(http);
        }
        if ("GetRbtsBySingerName".equals(call)) {
            String singer = http.query("singername");
            List<JsonElement> found = new ArrayList<JsonElement>();
            for (Catalogue.Tone tone : catalogue.tones.values()) {
                if (singer != null && lowerTr(tone.singer).equals(lowerTr(singer.trim()))) {
                    found.add(catalogue.toneJson(tone));
                }
            }
            return page(singer, found, http);
        }
        if ("GetList".equals(call)) {
            Catalogue.ToneList list = null;
            try {
                list = catalogue.lists.get(Integer.valueOf(http.query("id")));
            } catch (NumberFormatException e) {
                // no such list
            }
            if (list == null) {
                return error(ERR_NOT_FOUND, "Liste bulunamadı.");
            }
            JsonObject result = new JsonObject();
            result.addProperty("id", list.id);
            result.addProperty("listName", list.name);
            JsonArray rbts = new JsonArray();
            for (Long id : list.toneIds) {
                rbts.add(catalogue.toneJson(catalogue.tones.get(id)));
            }
            result.add("rbts", rbts);
            return success(result);
        }
        if ("GetRbtInfo".equals(call) || "GetRbt".equals(call)) {
            Catalogue.Tone tone = visibleTone(http.query("toneid"), session.gsm);
            if (tone == null) {
                return error(ERR_NOT_FOUND, "Ton bulunamadı.");
            }
            return success(catalogue.toneJson(tone));
        }
        if ("GetAds".equals(call)) {
            return success(catalogue.banners(http.query("placement")));
        }
        if ("GetPlacementListsInfo".equals(call)) {
            JsonArray result = new JsonArray();
            for (Integer id : catalogue.placement(http.query("placement"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("listName", catalogue.lists.get(id).name);
                result.add(o);
            }
            return success(result);
        }
        if ("GetCustomCategories".equals(call)) {
            return success(catalogue.categories(http.query("categoryPlacementName")));
        }
        if ("GetFAQsContent".equals(call)) {
            return success(catalogue.faq().deepCopy());
        }
        if ("GetAgreementForm".equals(call)) {
            JsonObject answer = new JsonObject();
            answer.addProperty("result", catalogue.agreement());
            return answer;
        }
        if ("SendFeedback".equals(call)) {
            String message = http.form("message");
            if (message == null || message.trim().isEmpty()) {
                return error(ERR_BAD_PARAMETER, "Mesaj boş olamaz.");
            }
            Map<String, String> entry = new LinkedHashMap<String, String>();
            entry.put("email", http.form("email"));
            entry.put("usermsisdn", http.form("usermsisdn"));
            entry.put("message", message);
            entry.put("sessionMsisdn", session.gsm);
            feedback.add(entry);
            System.out.println("[standin] feedback from " + http.form("email") + " / " + http.form("usermsisdn"));
            return ok();
        }
        return null;
    }

    private static List<String> perUserCallNames() {
        List<String> names = new ArrayList<String>();
        for (String n : new String[] {"IsSubscriber", "SubscribeUser", "GetBoughtRbts", "getLikedRBTs",
                "BuyRBT", "SetRBT", "DeleteSetting", "DeleteRBT", "GetSettings", "SetBlackListSetting",
                "GetBlackListSettings", "DeleteBlackListSetting", "likeRBT", "unlikeRBT", "UploadTone"}) {
            names.add(n);
        }
        return names;
    }

    /** Calls on the logged-in user's account. */
    private JsonObject userCall(Http http, String call, Account account) {
        if ("IsSubscriber".equals(call)) {
            JsonObject result = new JsonObject();
            result.addProperty("message", "");
            result.addProperty("giftSubscriber", "false");
            result.addProperty("subscriber", String.valueOf(account.subscriber));
            result.addProperty("defaultPackageName", catalogue.packageText("defaultPackageName"));
            result.addProperty("giftPackageName", catalogue.packageText("giftPackageName"));
            result.addProperty("defaultPackagePrice", catalogue.packageText("defaultPackagePrice"));
            result.addProperty("giftPackageDescription", catalogue.packageText("giftPackageDescription"));
            return success(result);
        }
        if ("SubscribeUser".equals(call)) {
            // A subscription is a purchase, and the stand-in takes no payments.
            return error(ERR_SUBSCRIPTION_FAILED, "Abonelik işlemi şu anda gerçekleştirilemiyor. Lütfen daha sonra tekrar deneyin.");
        }
        if ("GetBoughtRbts".equals(call)) {
            JsonArray result = new JsonArray();
            for (Owned owned : account.bought) {
                result.add(ownedJson(owned));
            }
            return success(result);
        }
        if ("getLikedRBTs".equals(call)) {
            JsonArray result = new JsonArray();
            for (Long id : account.likes) {
                Catalogue.Tone tone = visibleTone(String.valueOf(id), account.gsm);
                if (tone != null) {
                    result.add(catalogue.toneJson(tone));
                }
            }
            return success(result);
        }
        if ("BuyRBT".equals(call)) {
            if (!account.subscriber) {
                return notSubscribed();
            }
            Catalogue.Tone tone = visibleTone(http.form("toneid"), account.gsm);
            if (tone == null) {
                return error(ERR_NOT_FOUND, "Ton bulunamadı.");
            }
            if (ownedTone(account, tone.id) == null) {
                account.bought.add(new Owned(String.valueOf(nextPersonId++), tone));
            }
            return ok();
        }
        if ("SetRBT".equals(call)) {
            return setRbt(http, account);
        }
        if ("GetSettings".equals(call)) {
            JsonArray result = new JsonArray();
            for (Setting setting : account.settings) {
                result.add(settingJson(setting));
            }
            return success(result);
        }
        if ("DeleteSetting".equals(call)) {
            for (Iterator<Setting> it = account.settings.iterator(); it.hasNext(); ) {
                if (it.next().settingId.equals(http.form("settingid"))) {
                    it.remove();
                    return ok();
                }
            }
            return error(ERR_NOT_FOUND, "Ayar bulunamadı.");
        }
        if ("DeleteRBT".equals(call)) {
            for (Iterator<Owned> it = account.bought.iterator(); it.hasNext(); ) {
                Owned owned = it.next();
                if (owned.personId.equals(http.form("personid"))) {
                    it.remove();
                    for (Iterator<Setting> s = account.settings.iterator(); s.hasNext(); ) {
                        if (s.next().tones.contains(owned)) {
                            s.remove();
                        }
                    }
                    return ok();
                }
            }
            return error(ERR_NOT_FOUND, "Satın alınmış ton bulunamadı.");
        }
        if ("SetBlackListSetting".equals(call)) {
            String msisdn = http.form("msisdn");
            if (msisdn == null || msisdn.trim().isEmpty()) {
                return error(ERR_BAD_PARAMETER, "Numara boş olamaz.");
            }
            for (Block block : account.blacklist) {
                if (block.contactMsisdn.equals(msisdn)) {
                    return ok();
                }
            }
            account.blacklist.add(new Block(String.valueOf(nextUserSetId++), msisdn, now("yyyy-MM-dd HH:mm:ss")));
            return ok();
        }
        if ("GetBlackListSettings".equals(call)) {
            JsonArray result = new JsonArray();
            for (Block block : account.blacklist) {
                JsonObject o = new JsonObject();
                o.addProperty("userSetId", block.userSetId);
                o.addProperty("contactMsisdn", block.contactMsisdn);
                o.addProperty("msisdn", account.gsm);
                o.addProperty("description", "");
                o.addProperty("firstName", "");
                o.addProperty("lastName", "");
                o.addProperty("fullName", "");
                o.addProperty("operateTime", block.operateTime);
                result.add(o);
            }
            return success(result);
        }
        if ("DeleteBlackListSetting".equals(call)) {
            for (Iterator<Block> it = account.blacklist.iterator(); it.hasNext(); ) {
                if (it.next().userSetId.equals(http.form("usersetid"))) {
                    it.remove();
                    return ok();
                }
            }
            return error(ERR_NOT_FOUND, "Engellenen numara bulunamadı.");
        }
        if ("likeRBT".equals(call)) {
            Catalogue.Tone tone = visibleTone(http.query("toneId"), account.gsm);
            if (tone == null) {
                return error(ERR_NOT_FOUND, "Ton bulunamadı.");
            }
            account.likes.add(tone.id);
            return ok();
        }
        if ("unlikeRBT".equals(call)) {
            try {
                account.likes.remove(Long.valueOf(http.query("toneId")));
            } catch (NumberFormatException e) {
                return error(ERR_BAD_PARAMETER, "Geçersiz ton numarası.");
            }
            return ok();
        }
        if ("UploadTone".equals(call)) {
            return uploadTone(http, account);
        }
        return error(ERR_UNKNOWN_SERVICE, "Bilinmeyen servis: " + call);
    }

    private JsonObject setRbt(Http http, Account account) {
        if (!account.subscriber) {
            return notSubscribed();
        }
        String rbts = http.form("rbts");
        String timeType = http.form("timetype");
        if (rbts == null || rbts.trim().isEmpty() || timeType == null || timeType.isEmpty()) {
            return error(ERR_BAD_PARAMETER, "Eksik parametre.");
        }
        List<Owned> tones = new ArrayList<Owned>();
        for (String id : rbts.split(",")) {
            Owned owned = null;
            try {
                owned = ownedTone(account, Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                // not a tone id
            }
            if (owned == null) {
                return error(ERR_NOT_BOUGHT, "Bu ton satın alınmamış.");
            }
            tones.add(owned);
        }
        List<String> callers = http.formAll("msisdns");
        if (callers.isEmpty()) {
            callers = Collections.singletonList("");
        }
        for (String caller : callers) {
            account.settings.add(new Setting(String.valueOf(nextSettingId++), tones, timeType,
                    http.form("startdate"), http.form("enddate"), caller));
        }
        return ok();
    }

    private JsonObject uploadTone(Http http, Account account) {
        byte[] file = http.multipart().get("file");
        String name = http.query("toneName");
        if (file == null || file.length == 0) {
            return error(ERR_BAD_PARAMETER, "Ses dosyası bulunamadı.");
        }
        if (name == null || name.isEmpty()) {
            return error(ERR_BAD_PARAMETER, "Kayıt adı boş olamaz.");
        }
        String singer = http.query("singerName") == null ? "" : http.query("singerName");
        Catalogue.Tone tone = new Catalogue.Tone(nextUploadId++, name, singer, 0, Media.mp3Seconds(file), 3,
                account.gsm, file);
        uploads.put(tone.id, tone);
        account.bought.add(new Owned(String.valueOf(nextPersonId++), tone));
        JsonObject result = new JsonObject();
        result.addProperty("toneCode", nextToneCode++);
        result.addProperty("toneID", tone.id);
        return success(result);
    }

    private JsonObject search(Http http) {
        String keyword = http.query("keyword") == null ? "" : http.query("keyword").trim();
        List<JsonElement> found = new ArrayList<JsonElement>();
        if (!keyword.isEmpty()) {
            if ("2".equals(http.query("type"))) {
                Set<String> singers = new LinkedHashSet<String>();
                for (Catalogue.Tone tone : catalogue.tones.values()) {
                    if (contains(tone.singer, keyword)) {
                        singers.add(tone.singer);
                    }
                }
                for (String singer : singers) {
                    found.add(catalogue.artistJson(singer));
                }
            } else {
                for (Catalogue.Tone tone : catalogue.tones.values()) {
                    if (contains(tone.name, keyword) || contains(tone.singer, keyword)) {
                        found.add(catalogue.toneJson(tone));
                    }
                }
            }
        }
        return page(keyword, found, http);
    }

    /** The search answer {qword, result:{currentPage, totalPage, numFound, recordPerPage, data}}. */
    private JsonObject page(String keyword, List<JsonElement> found, Http http) {
        int perPage = intParam(http.query("rbtperpage"), 100);
        int pageNo = intParam(http.query("page"), 1);
        JsonArray data = new JsonArray();
        for (int i = (pageNo - 1) * perPage; i < Math.min(found.size(), pageNo * perPage); i++) {
            data.add(found.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("currentPage", pageNo);
        result.addProperty("totalPage", Math.max(1, (found.size() + perPage - 1) / perPage));
        result.addProperty("numFound", found.size());
        result.addProperty("recordPerPage", perPage);
        result.add("data", data);
        JsonObject answer = new JsonObject();
        answer.addProperty("qword", keyword == null ? "" : keyword);
        answer.add("result", result);
        return answer;
    }

    private void serveImage(Http http, String name) throws IOException {
        if (!name.matches("[a-z0-9-]+")) {
            http.sendJson(404, error(ERR_NOT_FOUND, "Resim bulunamadı."));
            return;
        }
        byte[] png = imageCache.get(name);
        if (png == null) {
            int width = 300;
            int height = 300;
            if (name.startsWith("banner-")) {
                width = 720;
                height = 320;
            } else if (name.endsWith("-s")) {
                width = height = 100;
            } else if (name.endsWith("-l")) {
                width = height = 600;
            } else if (name.endsWith("-xl")) {
                width = height = 1000;
            }
            png = Media.placeholderPng(name.replaceAll("-(s|m|l|xl)$", ""), width, height);
            imageCache.put(name, png);
        }
        http.send(200, "image/png", png);
    }

    private void servePreview(Http http) throws IOException {
        Catalogue.Tone tone = null;
        try {
            long id = Long.parseLong(http.query("rbtid"));
            tone = catalogue.tones.containsKey(id) ? catalogue.tones.get(id) : uploads.get(id);
        } catch (NumberFormatException e) {
            // no such tone
        }
        if (tone == null) {
            http.sendJson(404, error(ERR_NOT_FOUND, "Ton bulunamadı."));
            return;
        }
        byte[] audio = tone.audio;
        if (audio == null) {
            audio = previewCache.get(tone.duration);
            if (audio == null) {
                audio = Media.silentMp3(tone.duration);
                previewCache.put(tone.duration, audio);
            }
        }
        http.sendMedia("audio/mpeg", audio);
    }

    /** A catalogue tone, or an uploaded tone of gsm; null otherwise. */
    private Catalogue.Tone visibleTone(String toneId, String gsm) {
        long id;
        try {
            id = Long.parseLong(toneId == null ? "" : toneId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (catalogue.tones.containsKey(id)) {
            return catalogue.tones.get(id);
        }
        Catalogue.Tone upload = uploads.get(id);
        return upload != null && upload.ownerGsm.equals(gsm) ? upload : null;
    }

    private static Owned ownedTone(Account account, long toneId) {
        for (Owned owned : account.bought) {
            if (owned.tone.id == toneId) {
                return owned;
            }
        }
        return null;
    }

    private JsonObject ownedJson(Owned owned) {
        JsonObject o = catalogue.toneJson(owned.tone);
        o.addProperty("personID", owned.personId);
        return o;
    }

    private JsonObject settingJson(Setting setting) {
        JsonArray rbts = new JsonArray();
        for (Owned owned : setting.tones) {
            rbts.add(ownedJson(owned));
        }
        JsonObject musicBox = new JsonObject();
        musicBox.addProperty("contentName", setting.tones.get(0).tone.name);
        musicBox.addProperty("rbtCount", setting.tones.size());
        musicBox.add("RBTs", rbts);
        JsonObject o = new JsonObject();
        o.addProperty("settingID", setting.settingId);
        o.addProperty("timeType", setting.timeType);
        o.addProperty("startTime", setting.startTime);
        o.addProperty("endTime", setting.endTime);
        o.addProperty("callerNumber", setting.callerNumber);
        o.add("musicBox", musicBox);
        return o;
    }

    private static JsonObject notSubscribed() {
        return error(ERR_NOT_SUBSCRIBED, "Bu işlem için ÇalarkenDinlet aboneliğiniz olmalıdır.");
    }

    private static boolean contains(String text, String keyword) {
        return lowerTr(text).contains(lowerTr(keyword))
                || text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    private static String lowerTr(String s) {
        return s.toLowerCase(TR);
    }

    private static int intParam(String value, int fallback) {
        try {
            int n = Integer.parseInt(value);
            return n > 0 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    private static JsonObject success(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "true");
        return answer;
    }

    static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return sb.toString();
    }
}

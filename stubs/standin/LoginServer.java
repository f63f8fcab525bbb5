// Stand-in for the login server of the login SDK (com.sysabex.loginsdk): the JSON services under
// /loginsdk/ that LoginSDKRequestHelper posts to — app config, service login, captcha, register,
// OTP steps, forgotten e-mail/password, e-mail/GSM update, password change, token invalidation.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The login server: registered users (GSM, e-mail, password) kept in memory and seeded from
 * catalogue.json, the auth and remember-me tokens it issued, and the pending step of each client.
 * Requests carry no session for most steps, so pending state (OTPs, the user who must add an
 * e-mail or GSM, a registration awaiting its OTP, failed logins) is kept per appId. Every answer
 * is HTTP 200 with a JSON object whose "code" is a string, "0" meaning OK.
 */
final class LoginServer {

    /** A registered user; gsm or email may be null (the login answers 119 / 120 then). */
    static final class User {
        String gsm;
        String email;
        String password;
        /** Opaque id the client may send instead of the GSM (encryptedMsisdn). */
        final String encryptedMsisdn;

        User(String gsm, String email, String password, String encryptedMsisdn) {
            this.gsm = gsm;
            this.email = email;
            this.password = password;
            this.encryptedMsisdn = encryptedMsisdn;
        }
    }

    /** A one-time password, valid for OTP_SECONDS. */
    private static final class Otp {
        final String code;
        final long expires;

        Otp(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    /** What one client (appId) is in the middle of. */
    private static final class Pending {
        int failedLogins;
        int failedPasswordChanges;
        /** Logged in by GSM without an e-mail on file (code 120): updateemail adds it. */
        User needsEmail;
        /** Logged in by e-mail without a GSM on file (code 119): updategsm + OTP add it. */
        User needsGsm;
        /** deviceUniqueId of that login: the tokens of the GSM update are recorded under it. */
        String needsGsmDevice;
        String newGsm;
        /** msisdn, email, password of a registration awaiting its OTP. */
        String[] registration;
        User forgotMailUser;
        User otpLoginUser;
        /** deviceUniqueId of that OTP login: its tokens are recorded under it. */
        String otpLoginDevice;
        final Map<String, Otp> otps = new HashMap<String, Otp>();
    }

    private static final int OTP_SECONDS = 180;
    private static final int LOGINS_BEFORE_CAPTCHA = 3;

    private static volatile String lastOtp;

    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<User>();
    private final Map<String, User> authTokens = new HashMap<String, User>();
    private final Map<String, User> rememberMeTokens = new HashMap<String, User>();
    /** deviceUniqueId of a remember-me login to its remember-me token. */
    private final Map<String, String> rememberedDevices = new HashMap<String, String>();
    /** deviceUniqueId of a login to the tokens issued to it: a logout naming no token ends them. */
    private final Map<String, List<String>> deviceTokens = new HashMap<String, List<String>>();
    private final Set<String> sessions = new HashSet<String>();
    /** sessionId (as sent in the captcha URL, "null" when none) to the captcha's text. */
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, Pending> pendings = new HashMap<String, Pending>();

    LoginServer(Catalogue catalogue) {
        for (JsonElement e : catalogue.users()) {
            JsonObject u = e.getAsJsonObject();
            users.add(new User(optString(u, "gsm"), lower(optString(u, "email")), optString(u, "password"), token(12)));
        }
    }

    static String lastOtp() {
        return lastOtp;
    }

    /** The seeded and registered users, for the start-up listing. */
    synchronized List<User> users() {
        return new ArrayList<User>(users);
    }

    /** GSM of the user an auth or remember-me token was issued to; null for an unknown token. */
    synchronized String msisdnForToken(String token) {
        if (token == null) {
            return null;
        }
        User user = authTokens.get(token);
        if (user == null) {
            user = rememberMeTokens.get(token);
        }
        return user == null ? null : user.gsm;
    }

    /** Serves /loginsdk/<service>. */
    synchronized void handle(Http http, String service) throws IOException {
        if ("captcha".equals(service)) {
            String text = String.valueOf(10000 + random.nextInt(90000));
            captchas.put(String.valueOf(http.query("sessionId")), text);
            System.out.println("[standin] login captcha for session " + http.query("sessionId") + ": " + text);
            http.send(200, "image/png", Media.captchaPng(text));
            return;
        }
        JsonObject body;
        try {
            JsonElement parsed = JsonParser.parseString(new String(http.body, StandardCharsets.UTF_8));
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        String appId = optString(body, "appId");
        Pending pending = pendings.get(appId == null ? "" : appId);
        if (pending == null) {
            pending = new Pending();
            pendings.put(appId == null ? "" : appId, pending);
        }
        JsonObject answer;
        if ("getappconfig".equals(service)) {
            answer = getAppConfig(body, appId);
        } else if ("servicelogin".equals(service)) {
            answer = serviceLogin(body, pending);
        } else if ("register".equals(service)) {
            answer = register(body, pending);
        } else if ("sendotpforregister".equals(service)) {
            answer = sendOtpForRegister(body, pending);
        } else if ("verifyotpforregister".equals(service)) {
            answer = verifyOtpForRegister(body, pending);
        } else if ("sendotpforforgotemail".equals(service)) {
            answer = sendOtpForForgotEmail(body, pending);
        } else if ("verifyotpforforgotmail".equals(service)) {
            answer = verifyOtpForForgotMail(body, pending);
        } else if ("sendpassword".equals(service)) {
            answer = sendPassword(body);
        } else if ("updateemail".equals(service)) {
            answer = updateEmail(body, pending);
        } else if ("updategsm".equals(service)) {
            answer = updateGsm(body, pending);
        } else if ("sendotpforgsmupdate".equals(service)) {
            answer = sendOtpForGsmUpdate(body, pending);
        } else if ("verifyotpforgsmupdate".equals(service)) {
            answer = verifyOtpForGsmUpdate(body, pending);
        } else if ("sendotp".equals(service)) {
            answer = sendOtp(body, pending);
        } else if ("verifyotp".equals(service)) {
            answer = verifyOtp(body, pending);
        } else if ("changepassword".equals(service)) {
            answer = changePassword(body, pending);
        } else if ("takepassword".equals(service)) {
            answer = takePassword(body);
        } else if ("remembermeinfo".equals(service)) {
            answer = rememberMeInfo(body);
        } else if ("invalidatetoken".equals(service)) {
            answer = invalidateToken(body);
        } else {
            http.sendJson(404, result("404", "Bilinmeyen servis: " + service));
            return;
        }
        http.sendJson(200, answer);
    }

    private JsonObject getAppConfig(JsonObject body, String appId) {
        String sessionId = optString(body, "sessionId");
        if (sessionId == null || !sessions.contains(sessionId)) {
            sessionId = newSession();
        }
        JsonObject answer = result("0", "");
        answer.addProperty("sessionId", sessionId);
        answer.addProperty("chainId", "CHAIN-" + Integer.toHexString(String.valueOf(appId).hashCode()).toUpperCase(Locale.ROOT));
        answer.addProperty("uxType", "3");
        return answer;
    }

    private JsonObject serviceLogin(JsonObject body, Pending pending) {
        String username = optString(body, "username");
        String encrypted = optString(body, "encryptedMsisdn");
        String password = optString(body, "password");
        String sessionId = optString(body, "sessionId");
        if (sessionId == null) {
            sessionId = newSession();
        }
        if (pending.failedLogins >= LOGINS_BEFORE_CAPTCHA) {
            String expected = captchas.get(String.valueOf(optString(body, "sessionId")));
            if (expected == null || !expected.equals(optString(body, "captchaToken"))) {
                JsonObject answer = result("102", "Güvenlik kodunu hatalı girdiniz. Lütfen resimdeki kodu yazın.");
                answer.addProperty("showCaptcha", true);
                answer.addProperty("sessionId", sessionId);
                return answer;
            }
        }
        boolean emailLogin = username != null && username.contains("@");
        User user = null;
        if (username != null) {
            user = emailLogin ? userByEmail(username) : userByGsm(username);
        } else if (encrypted != null) {
            user = userByEncrypted(encrypted);
        }
        if (user == null || password == null || !password.equals(user.password)) {
            pending.failedLogins++;
            JsonObject answer = result("101", "GSM numarası, e-posta adresi ya da şifre hatalı.");
            answer.addProperty("showCaptcha", pending.failedLogins >= LOGINS_BEFORE_CAPTCHA);
            answer.addProperty("sessionId", sessionId);
            return answer;
        }
        pending.failedLogins = 0;
        if (!emailLogin && user.email == null) {
            pending.needsEmail = user;
            JsonObject answer = result("120", "Hesabınıza kayıtlı bir e-posta adresi bulunmuyor. Lütfen e-posta adresinizi ekleyin.");
            answer.addProperty("sessionId", sessionId);
            return answer;
        }
        if (emailLogin && user.gsm == null) {
            pending.needsGsm = user;
            pending.needsGsmDevice = optString(body, "deviceUniqueId");
            JsonObject answer = result("119", "Hesabınıza kayıtlı bir GSM numarası bulunmuyor. Lütfen GSM numaranızı ekleyin.");
            answer.addProperty("sessionId", sessionId);
            return answer;
        }
        JsonObject answer = result("0", "");
        answer.addProperty("sessionId", sessionId);
        addTokens(answer, user);
        answer.addProperty("showCaptcha", false);
        String device = optString(body, "deviceUniqueId");
        recordDeviceTokens(device, answer);
        if (body.has("rememberMe") && body.get("rememberMe").isJsonPrimitive()
                && body.get("rememberMe").getAsBoolean() && device != null) {
            rememberedDevices.put(device, answer.get("rememberMeToken").getAsString());
        }
        return answer;
    }

    private JsonObject register(JsonObject body, Pending pending) {
        String gsm = normalizeGsm(optString(body, "msisdn"));
        String email = lower(optString(body, "email"));
        String password = optString(body, "password");
        if (gsm == null) {
            return result("113", "Lütfen geçerli bir GSM numarası girin.");
        }
        if (email == null || !isEmail(email)) {
            return result("113", "Lütfen geçerli bir e-posta adresi girin.");
        }
        if (password == null || password.length() < 6) {
            return result("113", "Şifreniz en az 6 karakter olmalıdır.");
        }
        if (userByGsm(gsm) != null) {
            return result("111", "Bu GSM numarası ile daha önce üye olunmuş.");
        }
        if (userByEmail(email) != null) {
            return result("112", "Bu e-posta adresi başka bir hesapta kayıtlı.");
        }
        pending.registration = new String[] {gsm, email, password};
        return result("0", "Üyeliğinizi tamamlamak için GSM numaranıza gönderilecek doğrulama kodunu girin.");
    }

    private JsonObject sendOtpForRegister(JsonObject body, Pending pending) {
        String gsm = normalizeGsm(optString(body, "msisdn"));
        if (pending.registration == null || (gsm != null && !gsm.equals(pending.registration[0]))) {
            return result("161", "Bekleyen bir üyelik işlemi bulunamadı. Lütfen yeniden kayıt olun.");
        }
        issueOtp(pending, "register", pending.registration[0]);
        return result("0", "Doğrulama kodu GSM numaranıza gönderildi.");
    }

    private JsonObject verifyOtpForRegister(JsonObject body, Pending pending) {
        JsonObject error = checkOtp(pending, "register", optString(body, "pin"));
        if (error != null) {
            return error;
        }
        String[] reg = pending.registration;
        pending.registration = null;
        if (reg == null) {
            return result("161", "Bekleyen bir üyelik işlemi bulunamadı. Lütfen yeniden kayıt olun.");
        }
        if (userByGsm(reg[0]) != null) {
            return result("111", "Bu GSM numarası ile daha önce üye olunmuş.");
        }
        if (userByEmail(reg[1]) != null) {
            return result("112", "Bu e-posta adresi başka bir hesapta kayıtlı.");
        }
        users.add(new User(reg[0], reg[1], reg[2], token(12)));
        System.out.println("[standin] login user registered: " + reg[0] + " / " + reg[1]);
        return result("0", "Üyeliğiniz oluşturuldu. GSM numaranız ya da e-posta adresinizle giriş yapabilirsiniz.");
    }

    private JsonObject sendOtpForForgotEmail(JsonObject body, Pending pending) {
        User user = userByGsm(optString(body, "msisdn"));
        if (user == null) {
            return result("151", "Bu GSM numarasına kayıtlı üyelik bulunamadı.");
        }
        pending.forgotMailUser = user;
        issueOtp(pending, "forgotmail", user.gsm);
        return result("0", "Doğrulama kodu GSM numaranıza gönderildi.");
    }

    private JsonObject verifyOtpForForgotMail(JsonObject body, Pending pending) {
        JsonObject error = checkOtp(pending, "forgotmail", optString(body, "pin"));
        if (error != null) {
            return error;
        }
        User user = pending.forgotMailUser;
        pending.forgotMailUser = null;
        if (user == null || user.email == null) {
            return result("152", "Hesabınıza kayıtlı bir e-posta adresi bulunmuyor.");
        }
        JsonObject answer = result("0", "");
        answer.addProperty("maskedEmail", maskEmail(user.email));
        return answer;
    }

    private JsonObject sendPassword(JsonObject body) {
        User user = userByEmail(optString(body, "email"));
        if (user == null) {
            return result("141", "Bu e-posta adresine kayıtlı üyelik bulunamadı.");
        }
        System.out.println("[standin] login password reminder e-mail to " + user.email);
        return result("0", "Şifre hatırlatma bilgileri e-posta adresinize gönderildi.");
    }

    private JsonObject updateEmail(JsonObject body, Pending pending) {
        User user = pending.needsEmail;
        if (user == null) {
            return result("161", "Güncellenecek bir hesap bulunamadı. Lütfen yeniden giriş yapın.");
        }
        String email = lower(optString(body, "email"));
        if (email == null || !isEmail(email)) {
            return result("113", "Lütfen geçerli bir e-posta adresi girin.");
        }
        if (userByEmail(email) != null) {
            return result("112", "Bu e-posta adresi başka bir hesapta kayıtlı.");
        }
        user.email = email;
        pending.needsEmail = null;
        return result("0", "E-posta adresiniz kaydedildi. Şimdi giriş yapabilirsiniz.");
    }

    private JsonObject updateGsm(JsonObject body, Pending pending) {
        if (pending.needsGsm == null) {
            return result("161", "Güncellenecek bir hesap bulunamadı. Lütfen yeniden giriş yapın.");
        }
        String gsm = normalizeGsm(optString(body, "gsm"));
        if (gsm == null) {
            return result("113", "Lütfen geçerli bir GSM numarası girin.");
        }
        if (userByGsm(gsm) != null) {
            return result("111", "Bu GSM numarası başka bir hesapta kayıtlı.");
        }
        pending.newGsm = gsm;
        return result("0", "GSM numaranıza gönderilecek doğrulama kodunu girin.");
    }

    private JsonObject sendOtpForGsmUpdate(JsonObject body, Pending pending) {
        String gsm = normalizeGsm(optString(body, "msisdn"));
        if (pending.needsGsm == null || pending.newGsm == null || !pending.newGsm.equals(gsm)) {
            return result("161", "Güncellenecek bir hesap bulunamadı. Lütfen yeniden giriş yapın.");
        }
        issueOtp(pending, "gsmupdate", gsm);
        return result("0", "Doğrulama kodu GSM numaranıza gönderildi.");
    }

    private JsonObject verifyOtpForGsmUpdate(JsonObject body, Pending pending) {
        JsonObject error = checkOtp(pending, "gsmupdate", optString(body, "pin"));
        if (error != null) {
            return error;
        }
        User user = pending.needsGsm;
        String gsm = pending.newGsm;
        pending.needsGsm = null;
        pending.newGsm = null;
        if (user == null || gsm == null) {
            return result("161", "Güncellenecek bir hesap bulunamadı. Lütfen yeniden giriş yapın.");
        }
        if (userByGsm(gsm) != null) {
            return result("111", "Bu GSM numarası başka bir hesapta kayıtlı.");
        }
        user.gsm = gsm;
        JsonObject answer = result("0", "GSM numaranız hesabınıza eklendi.");
        addTokens(answer, user);
        recordDeviceTokens(pending.needsGsmDevice, answer);
        return answer;
    }

    /** Records the answer's tokens under the device that logged in, so that its logout ends them. */
    private void recordDeviceTokens(String device, JsonObject answer) {
        if (device != null) {
            if (!deviceTokens.containsKey(device)) {
                deviceTokens.put(device, new ArrayList<String>());
            }
            deviceTokens.get(device).add(answer.get("authToken").getAsString());
            deviceTokens.get(device).add(answer.get("rememberMeToken").getAsString());
        }
    }

    private JsonObject sendOtp(JsonObject body, Pending pending) {
        String encrypted = optString(body, "encryptedMsisdn");
        User user = encrypted != null ? userByEncrypted(encrypted) : userByGsm(optString(body, "msisdn"));
        if (user == null) {
            return result("200", "Bu numaraya kayıtlı üyelik bulunamadı.");
        }
        pending.otpLoginUser = user;
        pending.otpLoginDevice = optString(body, "deviceUniqueId");
        issueOtp(pending, "login", user.gsm);
        return result("0", "Tek kullanımlık şifreniz SMS ile gönderildi.");
    }

    private JsonObject verifyOtp(JsonObject body, Pending pending) {
        JsonObject error = checkOtp(pending, "login", optString(body, "pin"));
        if (error != null) {
            return error;
        }
        User user = pending.otpLoginUser;
        pending.otpLoginUser = null;
        if (user == null) {
            return result("161", "Bekleyen bir giriş işlemi bulunamadı.");
        }
        JsonObject answer = result("0", "");
        addTokens(answer, user);
        recordDeviceTokens(pending.otpLoginDevice, answer);
        return answer;
    }

    private JsonObject changePassword(JsonObject body, Pending pending) {
        if (pending.failedPasswordChanges >= LOGINS_BEFORE_CAPTCHA) {
            String expected = captchas.get(String.valueOf(optString(body, "sessionId")));
            if (expected == null || !expected.equals(optString(body, "captchaToken"))) {
                return result("4", "Güvenlik kodunu hatalı girdiniz.");
            }
        }
        String encrypted = optString(body, "encryptedMsisdn");
        User user = encrypted != null ? userByEncrypted(encrypted) : userByGsm(optString(body, "msisdn"));
        if (user == null) {
            return result("2", "Bu numaraya kayıtlı üyelik bulunamadı.");
        }
        String oldPassword = optString(body, "oldPassword");
        if (oldPassword == null || !oldPassword.equals(user.password)) {
            pending.failedPasswordChanges++;
            if (pending.failedPasswordChanges >= LOGINS_BEFORE_CAPTCHA) {
                return result("5", "Mevcut şifrenizi birden fazla kez hatalı girdiniz. Lütfen güvenlik kodunu da girin.");
            }
            return result("3", "Mevcut şifreniz hatalı.");
        }
        String newPassword = optString(body, "newPassword");
        if (newPassword == null || newPassword.length() < 6) {
            return result("6", "Yeni şifreniz en az 6 karakter olmalıdır.");
        }
        user.password = newPassword;
        pending.failedPasswordChanges = 0;
        return result("0", "Şifreniz değiştirildi.");
    }

    private JsonObject takePassword(JsonObject body) {
        User user = userByEncrypted(optString(body, "encryptedMsisdn"));
        if (user == null || user.gsm == null) {
            return result("1", "Bu numaraya kayıtlı üyelik bulunamadı.");
        }
        System.out.println("[standin] login password reminder SMS to " + user.gsm);
        return result("0", "Şifreniz SMS ile gönderildi.");
    }

    private JsonObject rememberMeInfo(JsonObject body) {
        String token = rememberedDevices.get(String.valueOf(optString(body, "deviceUniqueId")));
        User user = token == null ? null : rememberMeTokens.get(token);
        if (user == null || user.gsm == null) {
            return result("1", "Bu cihazda hatırlanan bir hesap bulunamadı.");
        }
        JsonObject answer = result("0", "");
        answer.addProperty("maskedMsisdn", user.gsm.substring(0, 3) + "****" + user.gsm.substring(7));
        answer.addProperty("encryptedMsisdn", user.encryptedMsisdn);
        answer.addProperty("rememberMeToken", token);
        return answer;
    }

    private JsonObject invalidateToken(JsonObject body) {
        String token = optString(body, "rememberMeToken");
        if (token != null) {
            rememberMeTokens.remove(token);
            rememberedDevices.values().remove(token);
        } else if (deviceTokens.containsKey(String.valueOf(optString(body, "deviceUniqueId")))) {
            // LoginSdk.logOut sends no token: the device's logins end.
            for (String issued : deviceTokens.remove(String.valueOf(optString(body, "deviceUniqueId")))) {
                authTokens.remove(issued);
                rememberMeTokens.remove(issued);
                rememberedDevices.values().remove(issued);
            }
        }
        return result("0", "");
    }

    private void addTokens(JsonObject answer, User user) {
        String authToken = token(24);
        String rememberMeToken = token(24);
        authTokens.put(authToken, user);
        rememberMeTokens.put(rememberMeToken, user);
        answer.addProperty("authToken", authToken);
        answer.addProperty("rememberMeToken", rememberMeToken);
    }

    private void issueOtp(Pending pending, String step, String gsm) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        pending.otps.put(step, new Otp(code, System.currentTimeMillis() + OTP_SECONDS * 1000L));
        lastOtp = code;
        System.out.println("[standin] login OTP (" + step + ") for " + gsm + ": " + code);
    }

    /** Null when pin is the step's OTP (which is then used up), otherwise the error answer. */
    private JsonObject checkOtp(Pending pending, String step, String pin) {
        Otp otp = pending.otps.get(step);
        if (otp == null || otp.expires < System.currentTimeMillis()) {
            pending.otps.remove(step);
            return result("132", "Doğrulama kodunun süresi doldu. Lütfen yeni kod isteyin.");
        }
        if (!otp.code.equals(pin)) {
            return result("131", "Doğrulama kodu hatalı. Lütfen tekrar deneyin.");
        }
        pending.otps.remove(step);
        return null;
    }

    private String newSession() {
        String id = "S" + token(8);
        sessions.add(id);
        return id;
    }

    private User userByGsm(String gsm) {
        String normalized = normalizeGsm(gsm);
        if (normalized == null) {
            return null;
        }
        for (User user : users) {
            if (normalized.equals(user.gsm)) {
                return user;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User user : users) {
            if (email.trim().equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User userByEncrypted(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        for (User user : users) {
            if (encrypted.equals(user.encryptedMsisdn)) {
                return user;
            }
        }
        return null;
    }

    /** "5XXXXXXXXX" from 10 digits, 0 + 10 digits or 90 + 10 digits; null when not a GSM number. */
    static String normalizeGsm(String gsm) {
        if (gsm == null) {
            return null;
        }
        String digits = gsm.replaceAll("[\\s()+-]", "");
        if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        if (digits.length() == 12 && digits.startsWith("90")) {
            digits = digits.substring(2);
        }
        return digits.matches("5\\d{9}") ? digits : null;
    }

    /** "a***@example.com" for "ayse.yilmaz@example.com". */
    static String maskEmail(String email) {
        int at = email.indexOf('@');
        return email.charAt(0) + "***" + email.substring(at);
    }

    private static boolean isEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static JsonObject result(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return sb.toString();
    }
}

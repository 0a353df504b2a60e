// Part of the vendor HTTP API stand-in (VendorApiServer): accounts (user/): SMS codes, register,
// password reset, login with the new-phone check, profile, login history, logout.
package vendorapi;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.VendorApiServer.Answer;

final class UserRoutes {

    static final int ACCOUNT_REGISTERED = 500082;
    static final int NOT_REGISTERED = 500612;
    static final int WRONG_PASSWORD = 500613;
    static final int OLD_PASSWORD_WRONG = 500505;
    /** Login from a phone the account has not used: the app asks for an SMS code (AuthActivity). */
    static final int NEW_PHONE = 500616;
    static final int SMS_CODE_ERROR = 509698;
    static final int PARAMETER_ERROR = 60014;

    private static final SecureRandom RANDOM = new SecureRandom();

    private UserRoutes() {
    }

    static void register() {
        VendorApiServer.open("bind/bind/getZeroTime", r -> System.currentTimeMillis());
        VendorApiServer.open("user/sms/sendVerify", UserRoutes::sendVerify);
        VendorApiServer.open("user/api/auth/v1/registerSms", UserRoutes::registerSms);
        VendorApiServer.open("user/api/auth/v1/updateSmsPassword", UserRoutes::updateSmsPassword);
        VendorApiServer.open("user/api/auth/v1/v2/login", UserRoutes::login);
        VendorApiServer.route("user/api/auth/v1/appFindLoginHistory", r -> r.user.loginHistory);
        VendorApiServer.route("user/api/auth/v1/v20210309/updateRegisterId", r -> {
            r.user.registerId = r.get("registerId", "");
            return null;
        });
        VendorApiServer.route("user/api/auth/v1/updateUserInfo", UserRoutes::updatePassword);
        VendorApiServer.route("user/api/auth/v1/settingNickName", r -> {
            String name = r.get("userName", "").trim();
            if (name.isEmpty()) {
                return Answer.fail(PARAMETER_ERROR, "userName required");
            }
            r.user.userName = name;
            return userData(r.user, r);
        });
        VendorApiServer.route("user/api/auth/v1/logout", r -> {
            r.store.signOut(r.user);
            return null;
        });
    }

    /** Sends a 6-digit code: the captcha must have been passed; the "SMS" is printed. */
    private static Object sendVerify(VendorApiServer.Request r) {
        String phone = r.get("phone", "");
        if (phone.isEmpty() || r.get("passToken", "").isEmpty() || r.get("lotNumber", "").isEmpty()) {
            return Answer.fail(PARAMETER_ERROR, "phone and captcha required");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        r.store.smsCodes.put(phone, new Store.SmsCode(code, Integer.parseInt(r.get("type", "0"))));
        System.out.println("[vendorapi] SMS to " + phone + ": your code is " + code);
        return null;
    }

    /** True when code is the one last sent to phone; a code serves once. */
    private static boolean takeCode(VendorApiServer.Request r, String phone, String code) {
        Store.SmsCode sent = r.store.smsCodes.get(phone);
        if (sent == null || !sent.code.equals(code)) {
            return false;
        }
        r.store.smsCodes.remove(phone);
        return true;
    }

    private static Object registerSms(VendorApiServer.Request r) {
        String phone = r.get("phone", "");
        String pwd = r.get("pwd", "");
        if (phone.isEmpty() || pwd.isEmpty()) {
            return Answer.fail(PARAMETER_ERROR, "phone and pwd required");
        }
        if (r.store.usersByPhone.containsKey(phone)) {
            return Answer.fail(ACCOUNT_REGISTERED, "account registered");
        }
        if (!takeCode(r, phone, r.get("code", ""))) {
            return Answer.fail(SMS_CODE_ERROR, "sms code error");
        }
        r.store.addUser(phone, pwd);
        return null;
    }

    private static Object updateSmsPassword(VendorApiServer.Request r) {
        Store.User user = r.store.usersByPhone.get(r.get("phone", ""));
        if (user == null) {
            return Answer.fail(NOT_REGISTERED, "account not registered");
        }
        if (!takeCode(r, user.phone, r.get("code", ""))) {
            return Answer.fail(SMS_CODE_ERROR, "sms code error");
        }
        user.pwd = r.get("pwd", user.pwd);
        return null;
    }

    /** Changes the password when the old one is right; every session of the account ends. */
    private static Object updatePassword(VendorApiServer.Request r) {
        if (!r.user.pwd.equals(r.get("pwd"))) {
            return Answer.fail(OLD_PASSWORD_WRONG, "wrong password");
        }
        String newPwd = r.get("newPwd", "");
        if (newPwd.isEmpty()) {
            return Answer.fail(PARAMETER_ERROR, "newPwd required");
        }
        r.user.pwd = newPwd;
        r.store.signOut(r.user);
        return null;
    }

    private static Object login(VendorApiServer.Request r) {
        Store.User user = r.store.usersByPhone.get(r.get("phone", ""));
        if (user == null) {
            return Answer.fail(NOT_REGISTERED, "account not registered");
        }
        if (!user.pwd.equals(r.get("pwd"))) {
            return Answer.fail(WRONG_PASSWORD, "wrong password");
        }
        String phone = r.get("uniqueDevice", "");
        String code = r.get("code", "");
        if (!user.phones.isEmpty() && !user.phones.contains(phone)) {
            if (code.isEmpty()) {
                return Answer.fail(NEW_PHONE, "verify the new phone");
            }
            if (!takeCode(r, user.phone, code)) {
                return Answer.fail(SMS_CODE_ERROR, "sms code error");
            }
        }
        user.phones.add(phone);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("model", r.get("model", ""));
        entry.put("loginTime", Store.now());
        user.loginHistory.add(0, entry);
        String token = r.store.signIn(user);
        return new Answer(1, "success", userData(user, r)).header("token", token);
    }

    /** The account as the app reads it (LoginUserData). */
    static Map<String, Object> userData(Store.User user, VendorApiServer.Request r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", user.userId);
        data.put("userName", user.userName);
        data.put("phone", user.phone);
        data.put("img", user.img);
        data.put("createTime", user.createTime);
        data.put("model", r.get("model", ""));
        data.put("phoneType", r.get("phoneType", ""));
        data.put("registerId", r.get("registerId", ""));
        return data;
    }
}

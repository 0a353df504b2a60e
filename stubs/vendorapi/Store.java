// Part of the vendor HTTP API stand-in (VendorApiServer): what it keeps in memory, as the app sent it.
package vendorapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {

    public static final class User {
        public final String userId;
        public final String phone;
        public String pwd;
        public String userName;
        public String img = "";
        public final String createTime;
        /** The phones (uniqueDevice) this account has signed in from. */
        public final Set<String> phones = new LinkedHashSet<>();
        public final List<Map<String, Object>> loginHistory = new ArrayList<>();
        /** The devices bound to the account, in the fields the app reads (DataBean). */
        public final List<Map<String, Object>> devices = new ArrayList<>();
        /** The home page's device groups, in the user's order. */
        public final List<Group> groups = new ArrayList<>();
        /** The push id (JPush registration id) the app last gave for the account. */
        public String registerId = "";

        User(String userId, String phone, String pwd, String createTime) {
            this.userId = userId;
            this.phone = phone;
            this.pwd = pwd;
            this.userName = phone;
            this.createTime = createTime;
        }
    }

    /** A group of device types on the home page. */
    public static final class Group {
        public final String dgId;
        public final String deviceGroupTitle;
        public final String deviceType;

        Group(String dgId, String deviceGroupTitle, String deviceType) {
            this.dgId = dgId;
            this.deviceGroupTitle = deviceGroupTitle;
            this.deviceType = deviceType;
        }
    }

    /** The groups every account starts with: the device families the app knows. */
    private static final String[][] FAMILIES = {
            {"Baby cameras", "3,5,32,9,30,34,38,31,33,37"}, {"Height", "24"}, {"Weight", "23"},
            {"High chair", "22"}, {"Accessories", "6,7,11"}, {"Print box", "201"},
            {"Smart frame", "202,203"}};

    /** An SMS code the server sent: a real one goes to the phone, this one is printed. */
    public static final class SmsCode {
        public final String code;
        public final int type;

        SmsCode(String code, int type) {
            this.code = code;
            this.type = type;
        }
    }

    /** An app release; the newest is offered to older apps. */
    public static final class Release {
        public final String version;
        public final String notes;

        public Release(String version, String notes) {
            this.version = version;
            this.notes = notes;
        }
    }

    /** An announcement to every user, with who has read it. */
    public static final class Announcement {
        public final String announcementId;
        public final String title;
        public final String announcementInfo;
        public final String link;
        public final String createTime = now();
        public final transient Set<String> readBy = new LinkedHashSet<>();

        public Announcement(String announcementId, String title, String announcementInfo, String link) {
            this.announcementId = announcementId;
            this.title = title;
            this.announcementInfo = announcementInfo;
            this.link = link;
        }
    }

    public final List<Release> releases = new ArrayList<>();
    public final List<Announcement> announcements = new ArrayList<>();
    /** Device shares: one row per (device, account it is shared with), as the share pages list them. */
    public final List<Map<String, Object>> shares = new ArrayList<>();
    public final Map<String, Integer> opens = new HashMap<>();
    public final Map<String, User> usersByPhone = new LinkedHashMap<>();
    public final Map<String, User> usersByToken = new HashMap<>();
    public final Map<String, SmsCode> smsCodes = new HashMap<>();
    private int nextUserId = 10001;

    public User addUser(String phone, String pwd) {
        User user = new User(String.valueOf(nextUserId++), phone, pwd, now());
        for (int i = 0; i < FAMILIES.length; i++) {
            user.groups.add(new Group(user.userId + "-" + (i + 1), FAMILIES[i][0], FAMILIES[i][1]));
        }
        usersByPhone.put(phone, user);
        return user;
    }

    public User userByToken(String token) {
        return token == null ? null : usersByToken.get(token);
    }

    public String signIn(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    public void signOut(User user) {
        usersByToken.values().removeIf(u -> u == user);
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT)
                .format(new java.util.Date());
    }
}

// Part of the vendor HTTP API stand-in (VendorApiServer): the care diary (order/feed/baby/,
// order/memos/): the babies each account keeps a diary for, the accounts a baby is shared with, and
// the records (memos) of feeds, diapers, sleep, temperature, growth and the rest, with the day's
// totals, the days that have records, the latest record of each kind and the totals of a week.
package vendorapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

/**
 * Keeps one Diaries per Store in a weak map and registers handlers that each resolve the baby
 * through baby(), which admits only the baby's owner or an account it is shared with, before they
 * read or change that Store's lists of babies and records; the per-day views all match on the
 * "time" field that fill() derives from startTime through day(), so a record counts under whatever
 * day that parsing gives it.
 */
public final class DiaryRoutes {

    /** The fields of a record, as the app sends and reads them (RecordData, EventDetailData). */
    public static final String[] MEMO_FIELDS = {"userId", "lastUpdateUserId", "babyId", "type", "startTime", "endTime",
            "babyFood", "value", "leftDuration", "rightDuration", "shape", "diapersState", "shitColor", "shitSize",
            "temperature", "urinationColor", "height", "weight", "title", "img", "remarks"};
    /** The kinds whose value (ml, minutes) the totals sum; the others are counted. */
    static final List<String> SUMMED = List.of("Breastfeeding", "Bottlefeeding", "Powderedmilk", "Sleep");

    public static final class Baby {
        public final String id;
        public final String userId;
        public String nickname;
        public String dateBirth;
        public int sex;
        public String deviceId = "";
        public String img = "";
        public final String createTime = Store.now();
        public String updateTime = createTime;
        /** The accounts (userId) the baby is shared with, and when. */
        public final Map<String, String> sharedWith = new LinkedHashMap<>();

        public Baby(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** What the server keeps of the diaries; one per Store. */
    public static final class Diaries {
        public final List<Baby> babies = new ArrayList<>();
        /** The records, each in the fields of EventDetailData. */
        public final List<Map<String, Object>> memos = new ArrayList<>();
        private int nextId = 1;

        String nextId() {
            return String.valueOf(nextId++);
        }

        public List<Map<String, Object>> memosOf(String babyId) {
            return memos.stream().filter(m -> babyId.equals(m.get("babyId"))).collect(Collectors.toList());
        }
    }

    private static final Map<Store, Diaries> DIARIES = new WeakHashMap<>();

    public static synchronized Diaries of(Store store) {
        return DIARIES.computeIfAbsent(store, s -> new Diaries());
    }

    private DiaryRoutes() {
    }

    static void register() {
        VendorApiServer.route("order/feed/baby/query", DiaryRoutes::babies);
        VendorApiServer.route("order/feed/baby/create", r -> saveBaby(r, new Baby(of(r.store).nextId(), r.user.userId)));
        VendorApiServer.route("order/feed/baby/update", r -> {
            Baby baby = ownBaby(r);
            return baby == null ? Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby") : saveBaby(r, baby);
        });
        VendorApiServer.route("order/feed/baby/delete", r -> {
            Baby baby = ownBaby(r);
            if (baby == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
            }
            of(r.store).babies.remove(baby);
            of(r.store).memos.removeIf(m -> baby.id.equals(m.get("babyId")));
            return null;
        });
        VendorApiServer.route("order/feed/baby/shareList", r -> {
            Baby baby = ownBaby(r);
            if (baby == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
            }
            List<Map<String, Object>> shares = new ArrayList<>();
            baby.sharedWith.forEach((userId, time) -> {
                Map<String, Object> share = new LinkedHashMap<>();
                share.put("id", baby.id + "-" + userId);
                share.put("feedBabyId", baby.id);
                share.put("userId", baby.userId);
                share.put("shareUserId", userId);
                share.put("sharePhone", r.store.usersByPhone.values().stream()
                        .filter(u -> u.userId.equals(userId)).map(u -> u.phone).findFirst().orElse(""));
                share.put("createTime", time);
                shares.add(share);
            });
            return shares;
        });
        VendorApiServer.route("order/feed/baby/share", r -> {
            Baby baby = ownBaby(r);
            Store.User to = r.store.usersByPhone.get(r.get("sharePhone", ""));
            if (baby == null || to == null || to == r.user) {
                return Answer.fail(UserRoutes.NOT_REGISTERED, "no such account");
            }
            baby.sharedWith.put(to.userId, Store.now());
            return null;
        });
        // The owner takes a share away, or the account it was shared with gives it up.
        VendorApiServer.route("order/feed/baby/delShare", r -> {
            Baby baby = baby(r, r.get("id", ""));
            String shareUserId = r.get("shareUserId", "");
            if (baby == null || !(baby.userId.equals(r.user.userId) || shareUserId.equals(r.user.userId))
                    || baby.sharedWith.remove(shareUserId) == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such share");
            }
            return null;
        });
        VendorApiServer.route("order/memos/create/", DiaryRoutes::createMemo);
        VendorApiServer.route("order/memos/update", r -> {
            Map<String, Object> memo = memo(r);
            if (memo == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such record");
            }
            fill(memo, r);
            return null;
        });
        VendorApiServer.route("order/memos/del", r -> {
            Map<String, Object> memo = memo(r);
            if (memo == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such record");
            }
            of(r.store).memos.remove(memo);
            return null;
        });
        VendorApiServer.route("order/memos/page", DiaryRoutes::page);
        VendorApiServer.route("order/memos/censusList", r -> {
            Baby baby = baby(r, r.get("babyId", ""));
            return baby == null ? Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby")
                    : totals(ofDay(of(r.store).memosOf(baby.id), r.get("time", "")));
        });
        VendorApiServer.route("order/memos/getGreenPoints", r -> {
            Baby baby = baby(r, r.get("babyId", ""));
            if (baby == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
            }
            TreeSet<String> days = new TreeSet<>();
            of(r.store).memosOf(baby.id).forEach(m -> days.add(day((String) m.get("startTime"))));
            days.remove("");
            return new ArrayList<>(days);
        });
        VendorApiServer.route("order/memos/latestByType", DiaryRoutes::latestByType);
        VendorApiServer.route("order/memos/feedingStatistics", DiaryRoutes::week);
    }

    // ── Babies ───────────────────────────────────────────────────────────────

    /** The user's own babies and those shared with the user (shareUserId is then the user). */
    private static Object babies(VendorApiServer.Request r) {
        List<Map<String, Object>> own = new ArrayList<>();
        List<Map<String, Object>> shared = new ArrayList<>();
        for (Baby baby : of(r.store).babies) {
            if (baby.userId.equals(r.user.userId)) {
                own.add(babyData(baby, ""));
            } else if (baby.sharedWith.containsKey(r.user.userId)) {
                shared.add(babyData(baby, r.user.userId));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("feedBabyInfo", own);
        data.put("shareFeedBabyInfo", shared);
        return data;
    }

    private static Map<String, Object> babyData(Baby baby, String shareUserId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", baby.id);
        data.put("userId", baby.userId);
        data.put("nickname", baby.nickname);
        data.put("dateBirth", baby.dateBirth);
        data.put("sex", baby.sex);
        data.put("deviceId", baby.deviceId);
        data.put("img", baby.img);
        data.put("createTime", baby.createTime);
        data.put("updateTime", baby.updateTime);
        data.put("top", 0);
        data.put("shareUserId", shareUserId);
        data.put("type", 0);
        return data;
    }

    private static Object saveBaby(VendorApiServer.Request r, Baby baby) {
        String nickname = r.get("nickname", "");
        String dateBirth = r.get("dateBirth", "");
        if (nickname.isEmpty() || dateBirth.isEmpty()) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "nickname and dateBirth required");
        }
        baby.nickname = nickname;
        baby.dateBirth = dateBirth;
        baby.sex = Integer.parseInt(r.get("sex", "2"));
        baby.deviceId = r.get("deviceId", baby.deviceId);
        baby.img = r.get("img", baby.img);
        baby.updateTime = Store.now();
        if (!of(r.store).babies.contains(baby)) {
            of(r.store).babies.add(baby);
        }
        return baby.id;
    }

    /** The baby, when the user owns it or it is shared with the user. */
    private static Baby baby(VendorApiServer.Request r, String id) {
        return of(r.store).babies.stream()
                .filter(b -> b.id.equals(id) && (b.userId.equals(r.user.userId) || b.sharedWith.containsKey(r.user.userId)))
                .findFirst().orElse(null);
    }

    private static Baby ownBaby(VendorApiServer.Request r) {
        Baby baby = baby(r, r.get("id", ""));
        return baby != null && baby.userId.equals(r.user.userId) ? baby : null;
    }

    // ── Records ──────────────────────────────────────────────────────────────

    private static Object createMemo(VendorApiServer.Request r) {
        Baby baby = baby(r, r.get("babyId", ""));
        if (baby == null || r.get("type", "").isEmpty()) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "baby and type required");
        }
        Map<String, Object> memo = new LinkedHashMap<>();
        for (String field : MEMO_FIELDS) {
            memo.put(field, "");
        }
        // A record sent with no time of its own (the diary's) stands at the time it was written.
        memo.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
        memo.put("mid", of(r.store).nextId());
        memo.put("createTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date()));
        fill(memo, r);
        memo.put("babyId", baby.id);
        memo.put("userId", r.get("userId", r.user.userId));
        of(r.store).memos.add(memo);
        return memo.get("mid");
    }

    /** Takes the fields the app sent; babyId and the owner stay. */
    private static void fill(Map<String, Object> memo, VendorApiServer.Request r) {
        for (String field : MEMO_FIELDS) {
            String value = r.get(field);
            if (value != null && !field.equals("babyId") && !field.equals("userId")) {
                memo.put(field, value);
            }
        }
        memo.put("time", day((String) memo.get("startTime")));
    }

    /** The record mId, when its baby is the user's or shared with the user. */
    private static Map<String, Object> memo(VendorApiServer.Request r) {
        String mId = r.get("mId", "");
        return of(r.store).memos.stream()
                .filter(m -> m.get("mid").equals(mId) && baby(r, (String) m.get("babyId")) != null)
                .findFirst().orElse(null);
    }

    /** A page of the day's records (of one kind, when type is given), newest first, with the day's totals. */
    private static Object page(VendorApiServer.Request r) {
        Baby baby = baby(r, r.get("babyId", ""));
        if (baby == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
        }
        List<Map<String, Object>> day = ofDay(of(r.store).memosOf(baby.id), r.get("time", ""));
        String type = r.get("type", "");
        List<Map<String, Object>> shown = day.stream()
                .filter(m -> type.isEmpty() || type.equals(m.get("type")))
                .sorted(Comparator.comparing((Map<String, Object> m) -> (String) m.get("startTime")).reversed())
                .collect(Collectors.toList());
        int pageSize = Integer.parseInt(r.get("pageSize", "10"));
        int from = Math.min(shown.size(), (Integer.parseInt(r.get("pageNum", "1")) - 1) * pageSize);
        Map<String, Object> pageData = new LinkedHashMap<>();
        pageData.put("data", shown.subList(from, Math.min(shown.size(), from + pageSize)));
        pageData.put("total", shown.size());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("censusList", totals(day));
        data.put("memosPagedata", pageData);
        return data;
    }

    /** The newest record of each kind of the baby, with the number of its kind on that day. */
    private static Object latestByType(VendorApiServer.Request r) {
        Baby baby = baby(r, r.get("babyId", ""));
        if (baby == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
        }
        Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
        for (Map<String, Object> memo : of(r.store).memosOf(baby.id)) {
            Map<String, Object> known = latest.get((String) memo.get("type"));
            if (known == null || ((String) memo.get("startTime")).compareTo((String) known.get("startTime")) >= 0) {
                latest.put((String) memo.get("type"), memo);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> memo : latest.values()) {
            Map<String, Object> data = new LinkedHashMap<>(memo);
            long count = ofDay(of(r.store).memosOf(baby.id), (String) memo.get("time")).stream()
                    .filter(m -> m.get("type").equals(memo.get("type"))).count();
            data.put("number", String.valueOf(count));
            list.add(data);
        }
        return list;
    }

    /** The totals of each kind on each day from startTime to endTime. */
    private static Object week(VendorApiServer.Request r) {
        Baby baby = baby(r, r.get("babyId", ""));
        if (baby == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
        }
        String from = day(r.get("startTime", "")), to = day(r.get("endTime", ""));
        Map<String, List<Map<String, Object>>> byDay = of(r.store).memosOf(baby.id).stream()
                .filter(m -> ((String) m.get("time")).compareTo(from) >= 0 && ((String) m.get("time")).compareTo(to) <= 0)
                .collect(Collectors.groupingBy(m -> (String) m.get("time")));
        List<Map<String, Object>> list = new ArrayList<>();
        byDay.forEach((day, memos) -> totals(memos).forEach(total -> {
            total.put("time", day);
            list.add(total);
        }));
        return list;
    }

    private static List<Map<String, Object>> ofDay(List<Map<String, Object>> memos, String time) {
        String day = day(time);
        return memos.stream().filter(m -> day.equals(m.get("time"))).collect(Collectors.toList());
    }

    /** One total a kind: how many records, and the sum of their values. */
    private static List<Map<String, Object>> totals(List<Map<String, Object>> memos) {
        Map<String, Map<String, Object>> totals = new LinkedHashMap<>();
        for (Map<String, Object> memo : memos) {
            String type = (String) memo.get("type");
            Map<String, Object> total = totals.computeIfAbsent(type, t -> {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("type", t);
                data.put("number", 0);
                data.put("value", 0);
                return data;
            });
            total.put("number", (int) total.get("number") + 1);
            if (SUMMED.contains(type)) {
                total.put("value", (int) total.get("value") + number((String) memo.get("value")));
            }
        }
        return new ArrayList<>(totals.values());
    }

    private static int number(String text) {
        try {
            return (int) Math.round(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The day ("yyyy-MM-dd") of a time the app sent ("2024-5-1", "2024-05-01 08:30"); "" if none. */
    static String day(String time) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("y-M-d", Locale.ROOT);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(in.parse(time.trim().split(" ")[0]));
        } catch (ParseException | RuntimeException e) {
            return "";
        }
    }
}

// Part of the vendor HTTP API stand-in (VendorApiServer): what the home screen, the add-device list,
// the baby profiles and the discover tab ask for. The products the user can add (user/hmbb/), the
// user's babies as the app creates, edits and deletes them, each linked to devices and with its latest
// confirmed height and weight from the scales' records (bind/baby/info/),
// the notice of a newly bound device no baby is linked to yet, the user's order of the device cards
// (bind/bind/deviceSort), and the parenting articles, baby medals and month prompts, which are the
// server's content (ContentFile, or a test: addKnowledge, addMedal, addMonthPrompt). The babies'
// answer carries, once per baby, the prompt of the month of age a baby is in (parentingPopupModel).
package vendorapi;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class BabyRoutes {

    /**
     * The products on sale: product id (which picks the pairing guide) and device type. One for each
     * product the add-device page can show and open: "Baby pro2" (8ea999) is the Tencent camera of
     * type 30, whose guide plays baby2's video (a type-9 camera pairs through the same guide and binds
     * as type 9); "Baby pro" (451111) lets the user pick type 5 or type 32; the weight scale (45333,
     * flag WEIGHT) is type 23 and the height scale (45444, HEIGHT) type 24, as their pairing sends.
     */
    private static final Object[][] PRODUCTS = {
            {"5d9da380dabbcf2ea450a666", 3}, {"5d9da380dabbcf2ea451111", 5}, {"5d9da380dabbcf8ea999", 30},
            {"5d9da380dabbcf8ea34343", 34}, {"5d9da380dabbcf8ea2hf3", 33}, {"5d9da380dabbcf8ea36115", 37},
            {"5d9da380dabbcf2ea450a99", 7}, {"5d9da380dabbcf8ea452222", 6}, {"5d9da380dabbcf8e000000", 22},
            {"5d9da380777bcf8ea45444", 24}, {"5d9da380d69bcf8ea45333", 23}, {"5d9da380dabb2026051242", 202},
            {"5d9da380dabb2026052531", 201}};

    /** What the server keeps for one account. */
    static final class Account {
        final List<Map<String, Object>> babies = new ArrayList<>();
        /** The new devices the user was already told about. */
        final Set<String> noticed = new HashSet<>();
        /** The month prompts already given, as babyId/parentingId. */
        final Set<String> prompted = new HashSet<>();
    }

    /** The server's content: parenting articles and month prompts by sex and month, medals by age milestone. */
    static final class Content {
        final List<Map<String, Object>> knowledge = new ArrayList<>();
        final List<Map<String, Object>> medals = new ArrayList<>();
        final List<Map<String, Object>> prompts = new ArrayList<>();
        final Map<String, Account> accounts = new LinkedHashMap<>();
        int nextId = 1;
    }

    private static final Map<Store, Content> CONTENT = new WeakHashMap<>();

    private static synchronized Content of(Store store) {
        return CONTENT.computeIfAbsent(store, s -> new Content());
    }

    private static Account account(VendorApiServer.Request r) {
        return of(r.store).accounts.computeIfAbsent(r.user.userId, id -> new Account());
    }

    /** The babies of an account, as the app made them. */
    public static List<Map<String, Object>> babiesOf(Store store, String userId) {
        Account account = of(store).accounts.get(userId);
        return account == null ? new ArrayList<>() : account.babies;
    }

    /** A parenting article for babies of this sex (0 either) and month of age, under a tab. */
    public static void addKnowledge(Store store, int sex, int month, String tab, String title, String articleUrl) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("kid", String.valueOf(of(store).knowledge.size() + 1));
        item.put("sex", sex);
        item.put("babyTime", month);
        item.put("tab", tab);
        item.put("title", title);
        item.put("img", "");
        item.put("articleUrl", articleUrl);
        of(store).knowledge.add(item);
    }

    /** A medal for an age milestone ("1.0" ... "12.0", as the app keys them), with its picture. */
    public static void addMedal(Store store, String month, String coverImg) {
        Map<String, Object> medal = new LinkedHashMap<>();
        medal.put("month", month);
        medal.put("coverImg", coverImg);
        of(store).medals.add(medal);
    }

    /** A prompt for babies of this sex (0 either) in this month of age, with its picture (an OSS object). */
    public static void addMonthPrompt(Store store, int month, int sex, String content, String backImg) {
        Map<String, Object> prompt = new LinkedHashMap<>();
        prompt.put("parentingId", of(store).prompts.size() + 1);
        prompt.put("popupMonth", month);
        prompt.put("sex", sex);
        prompt.put("content", content);
        prompt.put("backImg", backImg);
        of(store).prompts.add(prompt);
    }

    private BabyRoutes() {
    }

    static void register() {
        VendorApiServer.route("user/hmbb/product/list", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object[] p : PRODUCTS) {
                Map<String, Object> product = new LinkedHashMap<>();
                product.put("productId", p[0]);
                product.put("deviceType", p[1]);
                product.put("smallImg", "");
                list.add(product);
            }
            return list;
        });
        VendorApiServer.route("bind/baby/info/hmbb/query", BabyRoutes::query);
        VendorApiServer.route("bind/baby/info/create", BabyRoutes::create);
        VendorApiServer.route("bind/baby/info/update", BabyRoutes::update);
        VendorApiServer.route("bind/baby/info/delete", r -> {
            Map<String, Object> baby = find(r);
            if (baby == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
            }
            account(r).babies.remove(baby);
            return null;
        });
        VendorApiServer.route("bind/baby/info/updateParentingTop", r -> {
            Map<String, Object> baby = find(r);
            if (baby == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
            }
            makeParentingTop(r, baby);
            return null;
        });
        VendorApiServer.route("bind/baby/info/checkNewDevice", BabyRoutes::checkNewDevice);
        VendorApiServer.route("bind/bind/deviceSort", BabyRoutes::deviceSort);
        VendorApiServer.route("bind/baby/v2/getBabyKnowDatas", BabyRoutes::knowledge);
        VendorApiServer.route("order/baby/getBabyDecoration", r -> new ArrayList<>(of(r.store).medals));
    }

    private static Object query(VendorApiServer.Request r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> baby : account(r).babies) {
            Map<String, Object> copy = new LinkedHashMap<>(baby);
            copy.put("deviceName", deviceNames(r, String.valueOf(baby.get("deviceId"))));
            // The baby's latest confirmed measures (cm, kg), as the scales' records hold them.
            Double height = HeightWeightRoutes.latest(r.store, r.user.userId, (String) baby.get("id"), 0);
            Double weight = HeightWeightRoutes.latest(r.store, r.user.userId, (String) baby.get("id"), 1);
            if (height != null) {
                copy.put("babyHeight", height);
            }
            if (weight != null) {
                copy.put("babyWeight", weight);
            }
            list.add(copy);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        // The days the app has watched over the account's babies, counted from the day the account was made (day 1).
        data.put("guardTime", java.time.temporal.ChronoUnit.DAYS.between(
                LocalDate.parse(r.user.createTime.substring(0, 10)), LocalDate.now()) + 1);
        data.put("alertImg", "");
        data.put("list", list);
        data.put("parentingPopupModel", monthPrompt(r));
        return data;
    }

    /** The first prompt not yet given of the month of age (1 to 12) one of the babies is in, for its sex. */
    private static Map<String, Object> monthPrompt(VendorApiServer.Request r) {
        Account account = account(r);
        for (Map<String, Object> baby : account.babies) {
            String birth = String.valueOf(baby.get("dateBirth"));
            long month;
            try {
                // The month of age as the app counts it: whole months, 1 to 12.
                month = Math.max(1, Math.min(12, Period.between(LocalDate.parse(birth.substring(0, Math.min(10, birth.length()))),
                        LocalDate.now()).toTotalMonths()));
            } catch (DateTimeParseException e) {
                continue;
            }
            for (Map<String, Object> prompt : of(r.store).prompts) {
                int sex = (Integer) prompt.get("sex");
                if ((Integer) prompt.get("popupMonth") == month && (sex == 0 || sex == (Integer) baby.get("sex"))
                        && account.prompted.add(baby.get("id") + "/" + prompt.get("parentingId"))) {
                    Map<String, Object> popup = new LinkedHashMap<>(prompt);
                    popup.put("babyId", baby.get("id"));
                    popup.put("dateBirth", birth);
                    popup.put("sex", baby.get("sex"));
                    return popup;
                }
            }
        }
        return null;
    }

    private static Object create(VendorApiServer.Request r) {
        if (r.get("nickname", "").isEmpty() || r.get("dateBirth", "").isEmpty()) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "nickname and dateBirth are needed");
        }
        Map<String, Object> baby = new LinkedHashMap<>();
        baby.put("id", String.valueOf(of(r.store).nextId++));
        baby.put("userId", r.user.userId);
        baby.put("createTime", Store.now());
        fill(r, baby);
        account(r).babies.add(baby);
        if (Integer.valueOf(1).equals(baby.get("parentingTop"))) {
            makeParentingTop(r, baby);
        }
        return null;
    }

    private static Object update(VendorApiServer.Request r) {
        Map<String, Object> baby = find(r);
        if (baby == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such baby");
        }
        fill(r, baby);
        return null;
    }

    /** Takes the fields the app sent; those it left out keep their value. */
    private static void fill(VendorApiServer.Request r, Map<String, Object> baby) {
        for (String key : new String[]{"nickname", "dateBirth", "deviceId", "img", "babyGenderName"}) {
            String value = r.get(key);
            if (value != null) {
                baby.put(key, value);
            }
            baby.putIfAbsent(key, "");
        }
        for (String key : new String[]{"sex", "top", "parentingTop"}) {
            String value = r.get(key);
            if (value != null && !value.isEmpty()) {
                baby.put(key, Integer.parseInt(value));
            }
            baby.putIfAbsent(key, 0);
        }
        baby.put("updateTime", Store.now());
    }

    private static Map<String, Object> find(VendorApiServer.Request r) {
        String id = r.get("id", "");
        return account(r).babies.stream().filter(b -> id.equals(b.get("id"))).findFirst().orElse(null);
    }

    /** The discover tab follows one baby: it holds parentingTop 1, every other one 2. */
    private static void makeParentingTop(VendorApiServer.Request r, Map<String, Object> top) {
        for (Map<String, Object> baby : account(r).babies) {
            baby.put("parentingTop", baby == top ? 1 : 2);
        }
    }

    private static String deviceNames(VendorApiServer.Request r, String deviceIds) {
        List<String> ids = Arrays.asList(deviceIds.split(","));
        return r.user.devices.stream().filter(d -> ids.contains(String.valueOf(d.get("deviceId"))))
                .map(d -> String.valueOf(d.getOrDefault("deviceName", ""))).collect(Collectors.joining(","));
    }

    /** Offers, once, a bound device that no baby is linked to, with the babies it can go to. */
    private static Object checkNewDevice(VendorApiServer.Request r) {
        Account account = account(r);
        Set<String> linked = new HashSet<>();
        for (Map<String, Object> baby : account.babies) {
            linked.addAll(Arrays.asList(String.valueOf(baby.get("deviceId")).split(",")));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("popup", false);
        for (Map<String, Object> device : r.user.devices) {
            String id = String.valueOf(device.get("deviceId"));
            if (!linked.contains(id) && account.noticed.add(id)) {
                data.put("popup", true);
                data.put("newBindDevice", device);
                break;
            }
        }
        data.put("babyInfoList", account.babies);
        return data;
    }

    /** Puts the user's devices in the order of deviceIds ("id,,id,,..."); the others follow. */
    private static Object deviceSort(VendorApiServer.Request r) {
        List<String> ids = Arrays.asList(r.get("deviceIds", "").split(",,"));
        List<Map<String, Object>> devices = r.user.devices;
        devices.sort((a, b) -> Integer.compare(rank(ids, a), rank(ids, b)));
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).put("deviceSort", i);
        }
        return null;
    }

    private static int rank(List<String> ids, Map<String, Object> device) {
        int i = ids.indexOf(String.valueOf(device.get("deviceId")));
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /** The articles for this sex and month, one tab each, in the order they were put in. */
    private static Object knowledge(VendorApiServer.Request r) {
        int sex = Integer.parseInt(r.get("babySex", "0"));
        int month = Integer.parseInt(r.get("babyTime", "1"));
        Map<String, Map<String, Object>> tabs = new LinkedHashMap<>();
        for (Map<String, Object> item : of(r.store).knowledge) {
            int itemSex = (Integer) item.get("sex");
            if ((Integer) item.get("babyTime") != month || (itemSex != 0 && itemSex != sex)) {
                continue;
            }
            Map<String, Object> tab = tabs.computeIfAbsent((String) item.get("tab"), t -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("title", t);
                m.put("items", new ArrayList<Map<String, Object>>());
                return m;
            });
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> items = (List<Map<String, Object>>) tab.get("items");
            items.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("knows", new ArrayList<>(tabs.values()));
        return data;
    }
}

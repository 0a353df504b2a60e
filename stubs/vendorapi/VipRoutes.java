// Part of the vendor HTTP API stand-in (VendorApiServer): the membership (order/, user/activity/):
// the plans on sale, orders (created unpaid: no payment service answers here, so none is ever
// paid), memberships and their end dates, redeem cards and their records, promotions, and the
// membership invitations the user sends to the accounts a device is shared with (ShareRoutes).
package vendorapi;

import com.google.gson.JsonElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class VipRoutes {

    /** Answer of a redeem card that doesn't exist or was used, and of a promotion claimed again. */
    static final int CARD_INVALID = 509801, ALREADY_CLAIMED = 509802;
    /** payTradeStatus of an order nobody paid. */
    static final int UNPAID = 0;

    /** A plan on sale (VipCardInfo). */
    public static final class Plan {
        public final int id;
        public final String name;
        public final String label;
        public final double price;
        public final int deadlineDay;
        public final String productIdentifier;

        public Plan(int id, String name, String label, double price, int deadlineDay, String productIdentifier) {
            this.id = id;
            this.name = name;
            this.label = label;
            this.price = price;
            this.deadlineDay = deadlineDay;
            this.productIdentifier = productIdentifier;
        }
    }

    public static final class Order {
        public final String orderId;
        public final String channel;
        public final Map<String, String> params;
        public final String createTime;
        public int payTradeStatus = UNPAID;

        Order(String orderId, String channel, Map<String, String> params, String createTime) {
            this.orderId = orderId;
            this.channel = channel;
            this.params = params;
            this.createTime = createTime;
        }
    }

    /** A card the vendor sold, redeemable once for days of membership. */
    public static final class RedeemCard {
        public final String cardNumber;
        public final String mcName;
        public final int days;
        public String usedBy;

        public RedeemCard(String cardNumber, String mcName, int days) {
            this.cardNumber = cardNumber;
            this.mcName = mcName;
            this.days = days;
        }
    }

    /** A promotion giving deadlineDay days of membership, each account once. */
    public static final class Promotion {
        public final String id;
        public final int deadlineDay;
        public final String img;
        public final String imgDetail;
        public final String createTime;
        public final Set<String> claimedBy = new LinkedHashSet<>();

        public Promotion(String id, int deadlineDay, String img, String imgDetail) {
            this.id = id;
            this.deadlineDay = deadlineDay;
            this.img = img;
            this.imgDetail = imgDetail;
            this.createTime = Store.now();
        }
    }

    public static final class Memberships {
        public final List<Plan> plans = new ArrayList<>();
        public final List<Order> orders = new ArrayList<>();
        /** userId to the end of the membership, "yyyy-MM-dd HH:mm:ss". */
        public final Map<String, String> ends = new LinkedHashMap<>();
        public final Map<String, RedeemCard> cards = new LinkedHashMap<>();
        public final List<Map<String, Object>> exchangeRecords = new ArrayList<>();
        public final List<Promotion> promotions = new ArrayList<>();
        /** The invitations the users sent (each as the app sent it) and the phones told by push. */
        public final List<Map<String, String>> invitations = new ArrayList<>();
        public final List<String> pushedPhones = new ArrayList<>();
        private long nextId = 1;
    }

    private static final Map<Store, Memberships> MEMBERSHIPS = new WeakHashMap<>();

    public static synchronized Memberships of(Store store) {
        return MEMBERSHIPS.computeIfAbsent(store, s -> new Memberships());
    }

    private VipRoutes() {
    }

    static void register() {
        VendorApiServer.route("user/api/auth/v1/getUserVipTime", r -> vipData(r, r.get("userId", r.user.userId)));
        VendorApiServer.route("user/api/auth/v1/getPhoneByUserIds", VipRoutes::phonesByUserIds);
        VendorApiServer.route("order/memberCard/list", r -> of(r.store).plans.stream().map(VipRoutes::planData)
                .collect(Collectors.toList()));
        // The order string this route returns has only out_trade_no, total_amount and subject, and
        // it carries no sign. The order string that Alipay's app payment accepts is different: it
        // carries app_id, method and the order in biz_content, along with a sign that the
        // merchant's server makes.
        VendorApiServer.route("order/alipay/createPayment", r -> {
            Order order = order(r, "alipay");
            if (order == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such plan");
            }
            // The order string Alipay would be given; Alipay's stand-in takes no payment.
            return "out_trade_no=" + order.orderId + "&total_amount=" + order.params.get("totalAmount")
                    + "&subject=" + order.params.get("subjects");
        });
        VendorApiServer.route("order/wx/pay/create", r -> {
            Order order = order(r, "wechat");
            if (order == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such plan");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("appid", "wxstandin");
            data.put("noncestr", order.orderId);
            data.put("package", "Sign=WXPay");
            data.put("partnerid", "standin");
            data.put("prepayid", "prepay" + order.orderId);
            // Here sign is the hex hash code of the order's parameters, and prepayid is built from
            // the order id. In WeChat Pay, the prepayid comes from WeChat Pay's unified order. The
            // merchant's server then signs appid, partnerid, prepayid, package, noncestr and
            // timestamp with its API key.
            data.put("sign", Integer.toHexString(order.params.hashCode()));
            data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("trade_type", "APP");
            return data;
        });
        VendorApiServer.route("order/baby/order/record", VipRoutes::orderRecord);
        VendorApiServer.route("order/card/exchangeSecret", VipRoutes::redeem);
        VendorApiServer.route("order/card/findExchangeRecords", r -> of(r.store).exchangeRecords.stream()
                .filter(e -> r.get("userId", r.user.userId).equals(e.get("userId"))).collect(Collectors.toList()));
        VendorApiServer.route("user/activity/showActivity", r -> {
            Promotion p = openPromotion(r);
            return p == null ? "" : promotionData(p);
        });
        VendorApiServer.route("user/activity/actionActivity", r -> {
            String maId = r.get("maId", "");
            Promotion p = of(r.store).promotions.stream().filter(x -> x.id.equals(maId)).findFirst().orElse(null);
            if (p == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such promotion");
            }
            if (!p.claimedBy.add(r.user.userId)) {
                return Answer.fail(ALREADY_CLAIMED, "claimed already");
            }
            extend(of(r.store), r.user.userId, p.deadlineDay);
            return null;
        });
        VendorApiServer.route("bind/bind/inviteBitchFriends", VipRoutes::invite);
        VendorApiServer.route("push/jpush/inviteBatchPushMessage", r -> {
            for (String phone : r.get("phones", "").split(",")) {
                if (!phone.isEmpty()) {
                    of(r.store).pushedPhones.add(phone);
                }
            }
            return null;
        });
    }

    // ── Memberships ──────────────────────────────────────────────────────────

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /** The membership of userId (UserVipData); one that never was has an empty end. */
    private static Map<String, Object> vipData(VendorApiServer.Request r, String userId) {
        String end = of(r.store).ends.getOrDefault(userId, "");
        Store.User user = r.store.usersByPhone.values().stream().filter(u -> u.userId.equals(userId)).findFirst().orElse(null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isMemberExpiration", end.isEmpty() || end.compareTo(Store.now()) < 0);
        data.put("memberExpirationTime", end);
        data.put("phone", user == null ? "" : user.phone);
        data.put("systemTimestamp", String.valueOf(System.currentTimeMillis()));
        data.put("userId", userId);
        return data;
    }

    /** Adds days to the membership, from its end or from today when it has ended. */
    static void extend(Memberships m, String userId, int days) {
        SimpleDateFormat format = new SimpleDateFormat(TIME, Locale.ROOT);
        Calendar end = Calendar.getInstance();
        String current = m.ends.get(userId);
        try {
            if (current != null && current.compareTo(Store.now()) > 0) {
                end.setTime(format.parse(current));
            }
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        end.add(Calendar.DAY_OF_YEAR, days);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        m.ends.put(userId, format.format(end.getTime()));
    }

    private static Object phonesByUserIds(VendorApiServer.Request r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String userId : r.get("userIds", "").split(",")) {
            r.store.usersByPhone.values().stream().filter(u -> u.userId.equals(userId)).findFirst().ifPresent(u -> {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("phone", u.phone);
                info.put("userId", u.userId);
                list.add(info);
            });
        }
        return list;
    }

    private static Map<String, Object> planData(Plan p) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("androidImg", "");
        data.put("createTime", Store.now());
        data.put("deadlineDay", p.deadlineDay);
        data.put("id", p.id);
        data.put("iosImg", "");
        data.put("iosOriginalPrice", p.price);
        data.put("iosPrice", p.price);
        data.put("isDelete", false);
        data.put("label", p.label);
        data.put("name", p.name);
        data.put("originalPrice", p.price);
        data.put("productIdentifier", p.productIdentifier);
        data.put("sort", p.id);
        data.put("status", true);
        data.put("type", 1);
        data.put("updateTime", Store.now());
        return data;
    }

    // ── Orders ───────────────────────────────────────────────────────────────

    /** Records an order of a plan on sale, unpaid; null when the plan isn't. */
    private static Order order(VendorApiServer.Request r, String channel) {
        Memberships m = of(r.store);
        String mcId = r.get("mcId", "");
        if (m.plans.stream().noneMatch(p -> String.valueOf(p.id).equals(mcId))) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String key : new String[]{"body", "buyerUid", "mcId", "subjects", "totalAmount", "vipPhone", "vipUid"}) {
            params.put(key, r.get(key, ""));
        }
        Order order = new Order(String.valueOf(System.currentTimeMillis() * 100 + m.nextId++), channel, params, Store.now());
        m.orders.add(order);
        return order;
    }

    private static Object orderRecord(VendorApiServer.Request r) {
        Memberships m = of(r.store);
        String userId = r.get("userId", r.user.userId);
        int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
        int pageSize = Math.max(1, Integer.parseInt(r.get("pageSize", "10")));
        List<Order> mine = m.orders.stream().filter(o -> userId.equals(o.params.get("buyerUid"))).collect(Collectors.toList());
        List<Map<String, Object>> list = new ArrayList<>();
        mine.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize).forEach(o -> {
            Plan plan = m.plans.stream().filter(p -> String.valueOf(p.id).equals(o.params.get("mcId"))).findFirst().orElse(null);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("body", o.params.get("body"));
            data.put("buyerUid", o.params.get("buyerUid"));
            data.put("createTime", o.createTime);
            data.put("mcExpirationTime", "");
            data.put("mcId", Integer.parseInt(o.params.get("mcId")));
            data.put("mcName", plan == null ? "" : plan.name);
            data.put("orderId", o.orderId);
            data.put("outTradeNo", o.orderId);
            data.put("payTime", "");
            data.put("payTradeStatus", o.payTradeStatus);
            data.put("paymentChannel", o.channel);
            data.put("subjects", o.params.get("subjects"));
            data.put("totalAmount", Double.parseDouble(o.params.get("totalAmount")));
            data.put("vipPhone", o.params.get("vipPhone"));
            data.put("vipUid", o.params.get("vipUid"));
            list.add(data);
        });
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", list);
        data.put("total", mine.size());
        return data;
    }

    // ── Redeem cards and promotions ──────────────────────────────────────────

    private static Object redeem(VendorApiServer.Request r) {
        Memberships m = of(r.store);
        RedeemCard card = m.cards.get(r.get("cardNumber", "").trim());
        if (card == null || card.usedBy != null) {
            return Answer.fail(CARD_INVALID, "the card is not valid or was used");
        }
        String userId = r.get("userId", r.user.userId);
        card.usedBy = userId;
        extend(m, userId, card.days);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("cardNum", card.cardNumber);
        record.put("createTime", Store.now());
        record.put("id", m.nextId++);
        record.put("mcName", card.mcName);
        record.put("phone", r.get("phone", r.user.phone));
        record.put("userId", userId);
        m.exchangeRecords.add(0, record);
        return null;
    }

    /** The newest promotion the user hasn't claimed. */
    private static Promotion openPromotion(VendorApiServer.Request r) {
        List<Promotion> list = of(r.store).promotions;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).claimedBy.contains(r.user.userId)) {
                return list.get(i);
            }
        }
        return null;
    }

    private static Map<String, Object> promotionData(Promotion p) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("createTime", p.createTime);
        data.put("deadlineDay", p.deadlineDay);
        data.put("id", p.id);
        data.put("img", p.img);
        data.put("imgDetail", p.imgDetail);
        data.put("isDel", "0");
        return data;
    }

    // ── Invitations ──────────────────────────────────────────────────────────

    private static Object invite(VendorApiServer.Request r) {
        if (r.json == null || !r.json.has("list")) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "a list of invitations required");
        }
        Memberships m = of(r.store);
        for (JsonElement e : r.json.getAsJsonArray("list")) {
            Map<String, String> invitation = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(entry ->
                    invitation.put(entry.getKey(), entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString()));
            if (!r.user.userId.equals(invitation.get("puid"))) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "not your invitation");
            }
            m.invitations.add(invitation);
        }
        return null;
    }
}

// Part of the vendor HTTP API stand-in (VendorApiServer): the shop page (order/order/): the goods
// the vendor recommends, each with the store item it links to, and how often each was tapped.
package vendorapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ShopRoutes {

    /** A recommended good, as FoundGoodsBean reads it. */
    public static final class Goods {
        public final String id;
        public final String goodsImg = "";
        public final String goodsContent;
        public final String salePrice;
        public final String discountPrice;
        public final String buyId;
        public transient int clicks;

        public Goods(String id, String goodsContent, String salePrice, String discountPrice, String buyId) {
            this.id = id;
            this.goodsContent = goodsContent;
            this.salePrice = salePrice;
            this.discountPrice = discountPrice;
            this.buyId = buyId;
        }
    }

    private static final Map<Store, List<Goods>> GOODS = new WeakHashMap<>();

    private ShopRoutes() {
    }

    /** The goods on sale at store's shop (the vendor adds them). */
    public static synchronized List<Goods> of(Store store) {
        return GOODS.computeIfAbsent(store, s -> new ArrayList<>());
    }

    static void register() {
        VendorApiServer.route("order/order/findWellGoods", r -> new ArrayList<>(of(r.store)));
        VendorApiServer.route("order/order/addCount", r -> {
            String id = r.get("id", "");
            of(r.store).stream().filter(g -> g.id.equals(id)).forEach(g -> g.clicks++);
            return null;
        });
    }
}

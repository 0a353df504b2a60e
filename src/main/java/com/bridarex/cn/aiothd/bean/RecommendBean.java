package com.bridarex.cn.aiothd.bean;

import com.bridarex.baselib.bean.BaseBean;

/**
 * The home page's product entries (admin/filter/crowdFunding/getNewProductData): the crowd-funding
 * banner, the new-arrivals entry and the picture of the found-goods card.
 */
public class RecommendBean extends BaseBean {
    public Data data;

    public static class Data {
        public Product crowdFunding;
        public Product newArrivals;
        public Product findGoodThingsImg;
    }

    public static class Product {
        public String cfId;
        public String cfid;
        public String title;
        public String link;
        public String smallPic;
    }
}

package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

/**
 * Recipes for the baby's month age (order/meal/getArticleLists): picture, title, kind, and the
 * two web articles a recipe opens.
 */
public class ChairRecipesBean extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String img;
        private String title;
        private String type;
        private String listArticle;
        private String detailArticle;

        public String getImg() {
            return img;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getListArticle() {
            return listArticle;
        }

        public String getDetailArticle() {
            return detailArticle;
        }
    }
}

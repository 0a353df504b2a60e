/*
 * Response bean with a two-level catalogue: a list of titled sections, each carrying its own list
 * of articles. Both levels have an isChecked flag with a setter, and the two flags are
 * independent, so checking a section does not check its articles and the reverse. All other values
 * have getters only.
 */
package com.bridarex.baselib.bean;

import java.util.List;

public class CatalogueBean extends BaseBean {

    /**
     * Null when absent; no empty-list default is applied.
     */
    private List<CatalogueBeanTitleBean> catalogue;

    public List<CatalogueBeanTitleBean> getCatalogue() {
        return catalogue;
    }

    public static class CatalogueBeanTitleBean {
        /**
         * Articles in this section, null when absent. The list keeps its own order, and
         * catalogueOrder is a separate value that nothing here sorts by.
         */
        private List<CatalogueBeanContentBean> articleModelList;
        private int catalogueOrder;
        private String cid;
        private String createTime;
        private String title;
        private boolean isChecked;

        public List<CatalogueBeanContentBean> getArticleModelList() {
            return articleModelList;
        }

        public int getCatalogueOrder() {
            return catalogueOrder;
        }

        public String getCid() {
            return cid;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getTitle() {
            return title;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        /**
         * One article entry. catalogueId is stored as given and is not checked against the
         * enclosing section's cid.
         */
        public static class CatalogueBeanContentBean {
            private String articleId;
            private String articleTitle;
            private String articleUrl;
            private String catalogueId;
            private int type;
            private boolean isChecked;

            public String getArticleId() {
                return articleId;
            }

            public String getArticleTitle() {
                return articleTitle;
            }

            public String getArticleUrl() {
                return articleUrl;
            }

            public String getCatalogueId() {
                return catalogueId;
            }

            public int getType() {
                return type;
            }

            public boolean isChecked() {
                return isChecked;
            }

            public void setChecked(boolean checked) {
                isChecked = checked;
            }
        }
    }
}

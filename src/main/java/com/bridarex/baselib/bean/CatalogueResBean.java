/*
 * Envelope whose data is a CatalogueBean, so a success flag and message exist both here and inside
 * the nested bean, and each is read separately.
 */
package com.bridarex.baselib.bean;

public class CatalogueResBean extends BaseBean {

    private CatalogueBean data;

    public CatalogueBean getData() {
        return data;
    }
}

/*
 * Adds a BabyInfoListRes payload to the BaseBean envelope; data has a getter only.
 */
package com.bridarex.baselib.bean;

/**
 * @Description  宝宝列表接口返回参数
 */
public class BabyInfoListBean extends BaseBean {

    private BabyInfoListRes data;

    public BabyInfoListRes getData() {
        return data;
    }

}

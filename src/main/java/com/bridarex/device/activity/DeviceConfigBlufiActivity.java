/*
 * Returns layout id 0, and its initView and initData hooks only call the base class, adding no
 * behaviour.
 */
package com.bridarex.device.activity;

import com.bridarex.baselib.base.BaseActivity2;

public class DeviceConfigBlufiActivity extends BaseActivity2 {
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {
        super.initView();

    }

    @Override
    public void initData() {
        super.initData();

    }
}

/*
 * Wraps a list of scene records next to the BaseBean fields; the getter returns the stored list
 * itself.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class UpdateNameSceneListResBean extends BaseBean {

    public List<UpdateNameSceneListResMsgBean> getData() {
        return data;
    }


    List<UpdateNameSceneListResMsgBean> data;
}

/*
 * Holds a list of scene entries in data behind a getter only; unset, getData returns null.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class UpdateNameSceneListResBean extends BaseBean
{
	public List<UpdateNameSceneListResMsgBean> getData()
	{
		return data;
	}

	List<UpdateNameSceneListResMsgBean> data;

}

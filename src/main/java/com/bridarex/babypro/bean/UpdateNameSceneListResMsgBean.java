/*
 * One scene entry with creation time, id and name strings plus a boolean isChecked. setChecked
 * lets the entry carry selection state next to its scene data.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

public class UpdateNameSceneListResMsgBean extends BaseBean
{

	public String getCreateTime()
	{
		return createTime;
	}

	public String getSceneId()
	{
		return sceneId;
	}

	public String getSceneName()
	{
		return sceneName;
	}

	private  String createTime;// 创建时间

	private  String sceneId;// 情景ID

	private  String sceneName;// 情景名称

	public boolean isChecked()
	{
		return isChecked;
	}

	public void setChecked(boolean checked)
	{
		isChecked = checked;
	}

	/**
	 * Defaults to false, so every new entry starts unchecked until setChecked(true) is called.
	 */
	private boolean isChecked;// 是否勾选

	public void setCreateTime(String createTime)
	{
		this.createTime = createTime;
	}

	public void setSceneId(String sceneId)
	{
		this.sceneId = sceneId;
	}

	public void setSceneName(String sceneName)
	{
		this.sceneName = sceneName;
	}
}

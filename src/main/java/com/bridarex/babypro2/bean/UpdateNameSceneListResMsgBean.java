/*
 * Describes one scene by id, name and creation time, plus an isChecked flag that starts false and
 * changes only through setChecked.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

public class UpdateNameSceneListResMsgBean extends BaseBean {

    private String createTime;
    private String sceneId;
    private String sceneName;

    public String getCreateTime() {
        return createTime;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }


    /**
     * Kept apart from the three scene fields; setChecked changes only this flag, so clearing a
     * selection across a list means resetting each entry.
     */
    private boolean isChecked;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }
}

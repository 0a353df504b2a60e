/*
 * PAG template menu item: id, names, cover, creation time, device type, paths of the local PAG and
 * audio files, an editable image index string, an audio start value and a tag. Most String getters
 * and setters map null to "", but id and tagName are stored and returned as they are, so those two
 * can be null.
 */
package com.bridarex.clips.bean;

public class ClipPagBean extends BaseClipMenuData {
    private String cover;
    private String id;
    private String localPagPath;
    /**
     * Kept as a single String; it is not parsed into indexes here.
     */
    private String editableImageIndex;
    private String audioName;
    private String name;
    private String pagName;
    private String createTime;
    private int deviceType;
    private String localAudioPath;
    private int startPlay;
    private String tagName;

    public String getAudioName() {
        return audioName == null ? "" : audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName == null ? "" : audioName;
    }

    public String getCover() {
        return cover == null ? "" : cover;
    }

    public void setCover(String cover) {
        this.cover = cover == null ? "" : cover;
    }

    public String getCreateTime() {
        return createTime == null ? "" : createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime == null ? "" : createTime;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getEditableImageIndex() {
        return editableImageIndex == null ? "" : editableImageIndex;
    }

    public void setEditableImageIndex(String editableImageIndex) {
        this.editableImageIndex = editableImageIndex == null ? "" : editableImageIndex;
    }

    /**
     * Unlike most getters here, null is returned unchanged.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalAudioPath() {
        return localAudioPath == null ? "" : localAudioPath;
    }

    public void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath == null ? "" : localAudioPath;
    }

    public String getLocalPagPath() {
        return localPagPath == null ? "" : localPagPath;
    }

    public void setLocalPagPath(String localPagPath) {
        this.localPagPath = localPagPath == null ? "" : localPagPath;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getPagName() {
        return pagName == null ? "" : pagName;
    }

    public void setPagName(String pagName) {
        this.pagName = pagName == null ? "" : pagName;
    }

    public int getStartPlay() {
        return startPlay;
    }

    public void setStartPlay(int startPlay) {
        this.startPlay = startPlay;
    }

    /**
     * Like getId, passes null through.
     */
    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}

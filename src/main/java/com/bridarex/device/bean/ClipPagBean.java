/*
 * Serializable record for one PAG template entry, as listed by PagFileBean. It holds names, a
 * cover, the PAG and audio names, a device type, an id, a start value, an editable image index
 * string and local paths for the PAG and audio files. Most String accessors map null to an empty
 * string, but tagName and id are stored and returned unchanged.
 */
package com.bridarex.device.bean;

public class ClipPagBean extends BaseClipMenuData {

    private String name;
    private String createTime;
    private String audioName;
    private String tagName;
    private String cover;
    private String pagName;
    private int deviceType;
    private String id;
    /**
     * Plain int with no range enforced here; it is zero until set.
     */
    private int startPlay;

    /**
     * pag 中可替换的 image 的index
     */
    private String editableImageIndex;

    //本地pag 存放路径
    private String localPagPath;
    //本地音频存放路径
    private String localAudioPath;


    public String getName() {

        return name == null ? "" : name;
    }

    public void setName(String name) {

        this.name = name == null ? "" : name;
    }

    public String getCreateTime() {

        return createTime == null ? "" : createTime;
    }

    public void setCreateTime(String createTime) {

        this.createTime = createTime == null ? "" : createTime;
    }

    public String getAudioName() {

        return audioName == null ? "" : audioName;
    }

    public void setAudioName(String audioName) {

        this.audioName = audioName == null ? "" : audioName;
    }

    /**
     * Unlike most getters here, this one can return null, because the setter stores the value
     * without a null check.
     */
    public String getTagName() {

        return tagName;
    }

    public void setTagName(String tagName) {

        this.tagName = tagName;
    }

    public String getCover() {

        return cover == null ? "" : cover;
    }

    public void setCover(String cover) {

        this.cover = cover == null ? "" : cover;
    }

    public String getPagName() {

        return pagName == null ? "" : pagName;
    }

    public void setPagName(String pagName) {

        this.pagName = pagName == null ? "" : pagName;
    }

    public int getDeviceType() {

        return deviceType;
    }

    public void setDeviceType(int deviceType) {

        this.deviceType = deviceType;
    }

    /**
     * Can return null, because the setter stores the value without a null check.
     */
    public String getId() {

        return id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public int getStartPlay() {

        return startPlay;
    }

    public void setStartPlay(int startPlay) {

        this.startPlay = startPlay;
    }

    /**
     * Kept as a single String; this class does not split or parse it into separate indices.
     */
    public String getEditableImageIndex() {

        return editableImageIndex == null ? "" : editableImageIndex;
    }

    public void setEditableImageIndex(String editableImageIndex) {

        this.editableImageIndex = editableImageIndex == null ? "" : editableImageIndex;

    }

    public String getLocalPagPath() {

        return localPagPath == null ? "" : localPagPath;
    }

    public void setLocalPagPath(String localPagPath) {

        this.localPagPath = localPagPath == null ? "" : localPagPath;
    }

    public String getLocalAudioPath() {

        return localAudioPath == null ? "" : localAudioPath;
    }

    public void setLocalAudioPath(String localAudioPath) {

        this.localAudioPath = localAudioPath == null ? "" : localAudioPath;
    }
}

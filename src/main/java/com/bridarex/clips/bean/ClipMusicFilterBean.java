/*
 * Music or filter menu item with type, name, id, file URL, cover, creation time, language type and
 * local path fields. Every String getter returns "" when its field is null, and every String
 * setter stores "" in place of null, so callers can test these values with isEmpty() instead of
 * null checks. The int fields default to 0 until they are set.
 */
package com.bridarex.clips.bean;

public class ClipMusicFilterBean extends BaseClipMenuData {
    private int fileType;
    private String tname;
    private int mid;
    private String fileUrl;
    private String cover;
    private String createTime;
    private int langType;
    private String sname;
    /**
     * Reads as "" until a path is set.
     */
    private String localPath;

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

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl == null ? "" : fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl == null ? "" : fileUrl;
    }

    public int getLangType() {
        return langType;
    }

    public void setLangType(int langType) {
        this.langType = langType;
    }

    public String getLocalPath() {
        return localPath == null ? "" : localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath == null ? "" : localPath;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getSname() {
        return sname == null ? "" : sname;
    }

    public void setSname(String sname) {
        this.sname = sname == null ? "" : sname;
    }

    public String getTname() {
        return tname == null ? "" : tname;
    }

    public void setTname(String tname) {
        this.tname = tname == null ? "" : tname;
    }
}

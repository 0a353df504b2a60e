/*
 * Serializable record for one music or filter entry, as held in the list inside
 * MusicFilterFileBean. It carries a cover, a creation time, a file type, a remote URL, a local
 * path, a language type, an integer id and two name strings. Every String getter and setter maps
 * null to an empty string, so readers can call string methods without null checks. The int fields
 * stay zero until they are set.
 */
package com.bridarex.device.bean;

public class ClipMusicFilterBean extends BaseClipMenuData {

    private String cover;
    private String createTime;
    private int fileType;
    private String fileUrl;
    /**
     * Independent of fileUrl: no member here derives one from the other.
     */
    private String localPath;
    private int langType;
    private int mid;
    private String sname;
    private String tname;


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

    public String getLocalPath() {

        return localPath == null ? "" : localPath;
    }

    public void setLocalPath(String localPath) {

        this.localPath = localPath == null ? "" : localPath;
    }

    public int getLangType() {

        return langType;
    }

    public void setLangType(int langType) {

        this.langType = langType;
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

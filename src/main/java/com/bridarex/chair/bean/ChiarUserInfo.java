package com.bridarex.chair.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's reply listing who is watching the live view: one entry per viewer, with the
 * viewer's name and avatar path.
 */
public class ChiarUserInfo {

    @SerializedName("List_UserInfo")
    private List<List_UserInfo> userInfoList;

    public List<List_UserInfo> getList_UserInfo() {
        return userInfoList == null ? new ArrayList<>() : userInfoList;
    }

    public static class List_UserInfo {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}

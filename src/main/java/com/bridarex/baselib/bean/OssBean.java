/*
 * Holds public is_success and data fields plus a static nested type with public key, token and
 * expiration fields, all without accessors.
 */
package com.bridarex.baselib.bean;

public class OssBean {

    public int is_success;
    public String data;


    public static class OssBeanInfo {
        public int StatusCode;
        public String AccessKeyId;
        public String AccessKeySecret;
        public String SecurityToken;
        public String Expiration;

    }
}

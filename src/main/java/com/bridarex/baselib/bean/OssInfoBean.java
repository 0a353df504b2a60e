/*
 * Holds a Credentials bean, an AssumedRoleUser bean and a request id string, each reached through
 * a plain getter and setter on the outer class. The credentials bean carries four strings: an
 * access key id, an access key secret, an expiration and a security token. The role bean carries
 * an id and an Arn string. Both nested classes are static, so they can be created and filled on
 * their own before being set on the outer bean. No field is null-checked, so every getter returns
 * null until its setter runs.
 */
package com.bridarex.baselib.bean;

public class OssInfoBean {

    private CredentialsBean Credentials;
    private AssumedRoleUserBean AssumedRoleUser;
    private String RequestId;

    public AssumedRoleUserBean getAssumedRoleUser() {
        return AssumedRoleUser;
    }

    public CredentialsBean getCredentials() {
        return Credentials;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setAssumedRoleUser(AssumedRoleUserBean AssumedRoleUser) {
        this.AssumedRoleUser = AssumedRoleUser;
    }

    public void setCredentials(CredentialsBean Credentials) {
        this.Credentials = Credentials;
    }

    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

    public static class CredentialsBean {

        private String AccessKeyId;
        private String AccessKeySecret;
        /**
         * Expiration is kept as a raw string; nothing here parses it or compares it with the
         * current time.
         */
        private String Expiration;
        private String SecurityToken;

        public String getAccessKeyId() {
            return AccessKeyId;
        }

        public String getAccessKeySecret() {
            return AccessKeySecret;
        }

        public String getExpiration() {
            return Expiration;
        }

        public String getSecurityToken() {
            return SecurityToken;
        }

        public void setAccessKeyId(String AccessKeyId) {
            this.AccessKeyId = AccessKeyId;
        }

        public void setAccessKeySecret(String AccessKeySecret) {
            this.AccessKeySecret = AccessKeySecret;
        }

        public void setExpiration(String Expiration) {
            this.Expiration = Expiration;
        }

        public void setSecurityToken(String SecurityToken) {
            this.SecurityToken = SecurityToken;
        }
    }

    public static class AssumedRoleUserBean {

        private String AssumedRoleId;
        private String Arn;

        public String getArn() {
            return Arn;
        }

        public String getAssumedRoleId() {
            return AssumedRoleId;
        }

        public void setArn(String Arn) {
            this.Arn = Arn;
        }

        public void setAssumedRoleId(String AssumedRoleId) {
            this.AssumedRoleId = AssumedRoleId;
        }
    }
}

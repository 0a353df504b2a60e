/*
 * Adds to BaseBean a getter-only data field whose non-static inner class exposes content and
 * version strings; neither class declares a setter.
 */
package com.bridarex.baselib.bean;

public class FirmwareAlphaVersionBean extends BaseBean{

    private FirmwareAlphaVersionDetail data;

    public FirmwareAlphaVersionDetail getData() {
        return data;
    }

    public class FirmwareAlphaVersionDetail{
        String content;

        public String getContent() {
            return content;
        }

        public String getVersion() {
            return version;
        }

        String version;
    }
}

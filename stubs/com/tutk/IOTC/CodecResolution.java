// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  the largest picture a decoder of this type
 * takes, as "WxH", or null when the phone lists no such decoder.
 */
public class CodecResolution {
    public static String findMaxResolution(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps == null) return null;
                    return caps.getSupportedWidths().getUpper() + "x" + caps.getSupportedHeights().getUpper();
                }
            }
        }
        return null;
    }
}

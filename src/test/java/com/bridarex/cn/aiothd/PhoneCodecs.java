/*
 * Registers two video decoders with Robolectric's codec list so that code looking up a decoder
 * finds one: one decoder for HEVC and one for H.264. Each is a non-encoder declared with a
 * 1920x1080 format, surface colour output and no profile levels.
 */
package com.bridarex.cn.aiothd;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The phone's video decoders (H.264 and HEVC), which Robolectric's empty codec list lacks. */
public final class PhoneCodecs {
    private PhoneCodecs() {
    }

    public static void install() {
        // Each call adds both codecs again; nothing here removes them.
        for (String type : new String[] {MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AVC}) {
            MediaFormat format = MediaFormat.createVideoFormat(type, 1920, 1080);
            MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(false)
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build();
            // Only the AVC type gets the h264 name, and every other type in the loop gets the hevc
            // name.
            String name = type.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? "c2.android.h264.decoder" : "c2.android.hevc.decoder";
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build());
        }
    }
}

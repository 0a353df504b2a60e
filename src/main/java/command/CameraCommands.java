package command;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.filter.EncryptUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 设备指令：经 IO 控制 800 发给摄像机的文本指令（如 "start"、"suspend"），按设备 UID 加密。
 */
public class CameraCommands {

    /** Queues the command on channel 0; a null camera sends nothing. */
    public static void sendCommand(MyCamera camera, String command) {
        if (camera == null) {
            return;
        }
        String text = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
        camera.TK_sendIOCtrlToChannel(0, 800, text.getBytes());
    }

    /**
     * The playback control sent as IO-control 61441: the kind of file (2, a recording), its name
     * (the start time in seconds), the offset into it in seconds, the speed and the flag (0 play,
     * 1 pause). Little-endian: kind, speed and flag bytes, a spare byte, the offset (int), then the
     * name in ASCII ending with a 0 byte.
     */
    public static byte[] buildPlaybackCommand(byte type, String name, int offset, byte speed, byte flag) {
        byte[] nameBytes = (name == null ? "" : name).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocate(8 + nameBytes.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(type).put(speed).put(flag).put((byte) 0).putInt(offset).put(nameBytes).put((byte) 0);
        return buffer.array();
    }

    /** The playback control under the name the babypro pages give it (the offset a byte there). */
    public static byte[] buildCommand(byte type, String name, byte offset, byte speed, byte flag) {
        return buildPlaybackCommand(type, name, offset, speed, flag);
    }

    /** Sends a playback control (IO control 61441) on channel 0; a null camera sends nothing. */
    public static void sendCommand(MyCamera camera, byte[] command) {
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 61441, command);
        }
    }
}

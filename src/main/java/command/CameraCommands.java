package command;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.filter.EncryptUtils;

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
}

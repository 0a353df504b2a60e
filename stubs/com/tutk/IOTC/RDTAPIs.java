// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): reliable data channels on an
 * IOTC session to a StandInDevice camera (see there for what the camera answers). Error codes
 * are the SDK's: -10000 not initialized, -10006 destroyed, -10007 no data yet, -10008 invalid id.
 */
public class RDTAPIs {

    public static int RDT_Initialize() {
        return StandInDevice.rdtInitialize();
    }

    public static int RDT_DeInitialize() {
        return StandInDevice.rdtDeInitialize();
    }

    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        return StandInDevice.rdtCreate(sid);
    }

    /** Leaves a pending RDT_Create on the session; the stand-in creates at once, so nothing waits. */
    public static int RDT_Create_Exit(int sid, int channel) {
        return StandInDevice.session(sid) == null ? -14 : 0;
    }

    public static int RDT_Destroy(int rdtId) {
        return StandInDevice.rdtDestroy(rdtId);
    }

    public static int RDT_Write(int rdtId, byte[] data, int length) {
        return StandInDevice.rdtWrite(rdtId, data, length);
    }

    public static int RDT_Read(int rdtId, byte[] buf, int maxSize, int timeoutMs) {
        return StandInDevice.rdtRead(rdtId, buf, maxSize, timeoutMs);
    }

    public static int RDT_Status_Check(int rdtId, St_RDT_Status status) {
        return StandInDevice.rdt(rdtId) == null ? -10008 : 0;
    }
}

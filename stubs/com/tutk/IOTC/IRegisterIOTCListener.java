// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  the Camera listener that SDK views
 * (NewMediaCodecMonitor) register with Camera.registerIOTCListener.
 */
public interface IRegisterIOTCListener extends InterfaceCtrl.IRegisterIOTCListener {
}

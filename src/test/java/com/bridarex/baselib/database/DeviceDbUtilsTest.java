package com.bridarex.baselib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bridarex.baselib.database.entity.DeviceInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device saved from a screen: stored the first time, its row replaced afterwards. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDbUtilsTest {

    @Test
    public void saveOrUpdateStoresThenReplacesTheDeviceRow() {
        Context context = RuntimeEnvironment.getApplication();
        // The table is one database for the whole process: the devices that tests before stored are taken off.
        DeviceDbUtils.clearAll(context);
        DeviceInfoEntity device = new DeviceInfoEntity();
        device.deviceId = "cam-1";
        device.deviceName = "Nursery";
        DeviceDbUtils.saveOrUpdate(context, device);

        DeviceInfoEntity renamed = new DeviceInfoEntity();
        renamed.deviceId = "cam-1";
        renamed.deviceName = "Bedroom";
        DeviceDbUtils.saveOrUpdate(context, renamed);

        assertEquals(1, DeviceDbUtils.queryAll(context).size());
        assertEquals("Bedroom", DeviceDbUtils.getDevice(context, "cam-1").deviceName);
        assertNull(DeviceDbUtils.getDevice(context, "cam-2"));
    }
}

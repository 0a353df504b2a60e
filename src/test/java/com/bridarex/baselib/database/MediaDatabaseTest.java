package com.bridarex.baselib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import com.bridarex.baselib.database.db.DeviceInfoDatabase;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.database.entity.MediaFileEntity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.reminder.ShowFlag;
import data.media.DeviceInfoDao;

/** The media index and the device table, through their Room implementations. */
@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private File photo(String device, String name, String content, long time) throws IOException {
        File dir = new File(context.getFilesDir(), "Photo/" + device);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        file.setLastModified(time);
        return file;
    }

    @Test
    public void savedPicturesAreIndexedByDeviceAndPagedNewestFirst() throws IOException {
        MediaFileDBUtils utils = MediaFileDBUtils.INSTANCE;
        // The index is one database for the whole process: the pictures that tests before saved are taken off.
        utils.deleteAll(context);
        File a = photo("cam1", "a.jpg", "aaa", 1_000_000L);
        File b = photo("cam2", "b.jpg", "bbb", 2_000_000L);
        utils.notifyImageChanged(a.getPath());
        utils.notifyImageChanged(a.getPath());
        utils.notifyImageChanged(b.getPath());
        assertNotNull(EventBus.getDefault().getStickyEvent(ShowFlag.class));

        List<MediaFileEntity> all = utils.queryAll(context);
        assertEquals("a rescan updates the row of that file name", 2, all.size());
        MediaFileEntity stored = utils.queryByUrl(context, a.getAbsolutePath());
        assertEquals("cam1", stored.getDeviceId());
        assertEquals("a.jpg", stored.getFileName());
        assertFalse(stored.isDownload());

        assertEquals("b.jpg", utils.queryByDevice(context, "", 1, 1).get(0).getFileName());
        assertEquals("a.jpg", utils.queryByDevice(context, "", 2, 1).get(0).getFileName());
        assertEquals(1, utils.queryByDevice(context, "cam1", 1, 20).size());

        utils.removeFile(a.getAbsolutePath());
        assertNull(utils.queryByUrl(context, a.getAbsolutePath()));

        File empty = photo("cam1", "empty.jpg", "", 3_000_000L);
        utils.notifyImageChanged(empty.getPath());
        assertNull("an empty file is not indexed", utils.queryByUrl(context, empty.getAbsolutePath()));
        assertFalse("and is deleted", empty.exists());
    }

    @Test
    public void deviceRowsRoundTripThroughTheDao() {
        DeviceInfoDatabase db = Room.inMemoryDatabaseBuilder(context, DeviceInfoDatabase.class)
                .allowMainThreadQueries().build();
        DeviceInfoDao dao = db.getDeviceInfoDao();
        DeviceInfoEntity device = new DeviceInfoEntity();
        device.deviceId = "dev-1";
        device.deviceName = "Nursery";
        device.deviceType = 5;
        long id = dao.insertAndReturnId(device);
        assertTrue(id > 0);

        DeviceInfoEntity found = dao.findByDeviceId("DEV-1");
        assertEquals("the id is matched with LIKE, ignoring case", "Nursery", found.deviceName);
        assertEquals(5, found.deviceType);

        found.deviceName = "Bedroom";
        assertEquals(1, dao.update(found));
        assertEquals("Bedroom", dao.queryAll().get(0).deviceName);
        assertEquals(1, dao.deleteAll(dao.queryAll()));
        assertTrue(dao.queryAll().isEmpty());
        db.close();
    }
}

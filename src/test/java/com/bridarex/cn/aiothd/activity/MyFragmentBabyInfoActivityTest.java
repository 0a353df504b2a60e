/*
 * Runs the baby info page in both of the modes that the page_flag extra selects: 1 adds a baby and
 * 2 edits one. For the add, the page opens with no babies and an empty device selection, waits
 * until the user's camera name shows as the linked device, fills in name, sex and birthday, and
 * saves. The server record is then read through babies(). The edit reopens the page with the saved
 * id and fields as extras, renames the baby and saves, then checks that the single record changed
 * and that no second one was made.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bridarex.cn.aiothd.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendorapi.BabyRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentBabyInfoActivityTest {

    /**
     * Set by the test before babies() is called; babies() needs it to find this user's records.
     */
    private Store.User user;

    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    /**
     * A baby added from the home header (no babies yet) is saved with its name, sex and
     * birthday and linked to the user's free camera; the same page then renames it.
     */
    @Test
    public void babyIsAddedLinkedToTheCameraAndRenamed() {
        user = signedIn("13800000051", "abc12345");
        // The type-30 camera is the user's only device, so it is the one the page shows and links.
        Map<String, Object> camera = new HashMap<>();
        camera.put("deviceId", "CAM30");
        camera.put("deviceType", 30);
        camera.put("deviceName", "Nursery");
        // The store is shared with the server's threads, so the device list is changed under its
        // lock.
        synchronized (VendorApiServer.shared().store) {
            user.devices.add(camera);
        }
        Intent add = new Intent().putExtra("page_flag", 1).putExtra("babyInfoSize", 0)
                .putExtra("selectedDeviceIdsList", new ArrayList<String>());
        Activity page = Robolectric.buildActivity(MyFragmentBabyInfoActivity.class, add).setup().get();
        // The camera's name showing means the page has loaded the device list before the save uses
        // it.
        waitFor(() -> "Nursery".contentEquals(((TextView) page.findViewById(R.id.nursingMachineType)).getText()));

        ((EditText) page.findViewById(R.id.inputBabyNickName)).setText("Mia");
        // Choosing the female button is what makes the stored sex 2 further down.
        page.findViewById(R.id.femalBaby).performClick();
        page.findViewById(R.id.inputBabyBirthday).performClick();
        // Confirming the date dialog without changing it keeps the date it opened on, which is why
        // the birthday is checked against today.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSureTv).performClick();
        page.findViewById(R.id.saveBabyInfo).performClick();
        waitFor(page::isFinishing); // saved: the page's answer has come, and it closes
        assertEquals(1, babies().size());
        Map<String, Object> baby = babies().get(0);
        assertEquals("Mia", baby.get("nickname"));
        assertEquals(2, baby.get("sex"));
        // LocalDate.toString gives ISO form, for example 2024-05-01, so the server must store the
        // birthday in that form.
        assertEquals(LocalDate.now().toString(), baby.get("dateBirth"));
        assertEquals("CAM30", baby.get("deviceId"));

        // The edit extras copy the saved record, including its server-given id, so the save
        // targets that record.
        Intent edit = new Intent().putExtra("page_flag", 2).putExtra("babyId", (String) baby.get("id"))
                .putExtra("nickName", "Mia").putExtra("sex", 2).putExtra("birthday", (String) baby.get("dateBirth"))
                .putExtra("babySelectedDeviceIds", "CAM30");
        Activity settings = Robolectric.buildActivity(MyFragmentBabyInfoActivity.class, edit).setup().get();
        ((EditText) settings.findViewById(R.id.inputBabyNickName)).setText("Mia Rose");
        settings.findViewById(R.id.saveBabyInfo).performClick();
        waitFor(settings::isFinishing);
        assertEquals("Mia Rose", babies().get(0).get("nickname"));
        // The count staying at 1 shows that the edit updated the record instead of adding one.
        assertEquals(1, babies().size());
    }

    /** The babies the stand-in holds for this user, as the home header lists them. */
    private List<Map<String, Object>> babies() {
        synchronized (VendorApiServer.shared().store) {
            // The copy is made inside the lock, so the caller can read it after the lock is
            // released without racing the server threads.
            return new ArrayList<>(BabyRoutes.babiesOf(VendorApiServer.shared().store, user.userId));
        }
    }
}

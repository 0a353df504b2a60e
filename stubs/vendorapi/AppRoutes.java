// Part of the vendor HTTP API stand-in (VendorApiServer): the app itself (admin/filter/): its
// releases, announcements, launch adverts and launch records.
package vendorapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AppRoutes {

    private AppRoutes() {
    }

    static void register() {
        VendorApiServer.route("admin/filter/appversion/queryVersionInfo", AppRoutes::newestRelease);
        VendorApiServer.route("admin/filter/announcement/queryNewAnnouncement", AppRoutes::unreadAnnouncement);
        VendorApiServer.route("admin/filter/announcement/getAnnouncement", AppRoutes::announcementPage);
        VendorApiServer.open("admin/filter/advert/getAdvertLists", r -> new ArrayList<>());
        VendorApiServer.open("admin/filter/open/record", r -> r.store.opens.merge(r.get("account", ""), 1, Integer::sum));
    }

    /** The newest release of the app, for the app to compare with its own version. */
    private static Object newestRelease(VendorApiServer.Request r) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (!r.store.releases.isEmpty()) {
            Store.Release newest = r.store.releases.get(r.store.releases.size() - 1);
            data.put("topVersionNo", newest.version);
            data.put("des", newest.notes);
        }
        return data;
    }

    /** The newest announcement the user hasn't read, or no id. */
    private static Object unreadAnnouncement(VendorApiServer.Request r) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Store.Announcement a : r.store.announcements) {
            if (!a.readBy.contains(r.user.userId)) {
                data.put("announcementId", a.announcementId);
            }
        }
        return data;
    }

    /** A page of announcements, newest first; the user has read them then. */
    private static Object announcementPage(VendorApiServer.Request r) {
        int number = Integer.parseInt(r.get("number", "10"));
        int page = Integer.parseInt(r.get("page", "0"));
        List<Store.Announcement> newestFirst = new ArrayList<>(r.store.announcements);
        java.util.Collections.reverse(newestFirst);
        List<Store.Announcement> out = newestFirst.subList(Math.min(page * number, newestFirst.size()),
                Math.min((page + 1) * number, newestFirst.size()));
        out.forEach(a -> a.readBy.add(r.user.userId));
        return new ArrayList<>(out);
    }
}

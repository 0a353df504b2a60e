// Part of the vendor HTTP API stand-in (VendorApiServer): the app itself (admin/filter/): its
// releases (the newest offered to an app older than it), announcements, launch adverts and launch
// records.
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

    /** The newest release, when it is newer than the version the app reports (useVersionNo). */
    private static Object newestRelease(VendorApiServer.Request r) {
        Map<String, Object> data = new LinkedHashMap<>();
        Store.Release newest = null;
        for (Store.Release release : r.store.releases) {
            if (newest == null || compareVersions(release.version, newest.version) > 0) {
                newest = release;
            }
        }
        if (newest != null && compareVersions(newest.version, r.get("useVersionNo", "")) > 0) {
            data.put("topVersionNo", newest.version);
            data.put("des", newest.notes);
        }
        return data;
    }

    /** Compares dotted versions number by number ("1.10" is after "1.9"); a missing number is 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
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

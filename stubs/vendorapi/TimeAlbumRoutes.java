// Part of the vendor HTTP API stand-in (VendorApiServer): the time album's header picture
// (event/timeAlbumPic/): the OSS object the user chose (createTimeAlbumPic) and the one kept for
// the user (getTimeAlbumPicCache, AlbumOssBean's data; none until the user chooses one).
package vendorapi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import vendorapi.VendorApiServer.Answer;

public final class TimeAlbumRoutes {

    /** userId to the header picture's data: createTime, picLink, userId. */
    private static final Map<Store, Map<String, Map<String, Object>>> HEADERS = new WeakHashMap<>();

    private TimeAlbumRoutes() {
    }

    /** The header pictures the users chose, by userId. */
    public static synchronized Map<String, Map<String, Object>> of(Store store) {
        return HEADERS.computeIfAbsent(store, s -> new LinkedHashMap<>());
    }

    static void register() {
        VendorApiServer.route("event/timeAlbumPic/createTimeAlbumPic", r -> {
            String picLink = r.get("picLink", "");
            if (picLink.isEmpty()) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "picLink required");
            }
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("createTime", Store.now());
            header.put("picLink", picLink);
            header.put("userId", r.user.userId);
            of(r.store).put(r.user.userId, header);
            return header;
        });
        VendorApiServer.route("event/timeAlbumPic/getTimeAlbumPicCache", r -> of(r.store).get(r.user.userId));
    }
}

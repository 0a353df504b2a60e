// Part of the vendor HTTP API stand-in (VendorApiServer): the FM albums and their lullabies that the
// cameras play (app/baby/fm/v20201030/, on the face host): the albums a page of number from page
// (getFmInfos, FMBean), and an album's voices the same way (getFmVoiceInfos, FMListDetailBean). The
// albums are the server's content (ContentFile, or a test).
package vendorapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import vendorapi.VendorApiServer.Answer;

public final class FmRoutes {

    /** An album, as getFmInfos lists it, and its voices. */
    public static final class Album {
        final Map<String, Object> info = new LinkedHashMap<>();
        final List<Map<String, Object>> voices = new ArrayList<>();

        public void addVoice(String voiceId, String voiceName, String voiceDetails, int voiceDuration, String voiceImgPath) {
            Map<String, Object> voice = new LinkedHashMap<>();
            voice.put("fmId", info.get("fmId"));
            voice.put("voiceId", voiceId);
            voice.put("voiceName", voiceName);
            voice.put("voiceDetails", voiceDetails);
            voice.put("voiceDuration", voiceDuration);
            voice.put("voiceImgPath", voiceImgPath);
            voices.add(voice);
        }
    }

    private static final Map<Store, List<Album>> ALBUMS = new WeakHashMap<>();

    private FmRoutes() {
    }

    private static synchronized List<Album> of(Store store) {
        return ALBUMS.computeIfAbsent(store, s -> new ArrayList<>());
    }

    public static Album addAlbum(Store store, String fmId, String title, String details, String imgPath) {
        Album album = new Album();
        album.info.put("fmId", fmId);
        album.info.put("title", title);
        album.info.put("details", details);
        album.info.put("imgPath", imgPath);
        of(store).add(album);
        return album;
    }

    static void register() {
        VendorApiServer.route("app/baby/fm/v20201030/getFmInfos", r -> {
            List<Map<String, Object>> albums = new ArrayList<>();
            of(r.store).forEach(a -> albums.add(a.info));
            return page(r, albums);
        });
        VendorApiServer.route("app/baby/fm/v20201030/getFmVoiceInfos", r -> {
            String fmId = r.get("fmId", "");
            for (Album a : of(r.store)) {
                if (fmId.equals(a.info.get("fmId"))) {
                    return page(r, a.voices);
                }
            }
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such album");
        });
    }

    /** The page-th (from 0) run of number items. */
    private static List<Map<String, Object>> page(VendorApiServer.Request r, List<Map<String, Object>> all) {
        int number = Math.max(1, Integer.parseInt(r.get("number", "100")));
        int from = Math.min(all.size(), Math.max(0, Integer.parseInt(r.get("page", "0"))) * number);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + number)));
    }
}

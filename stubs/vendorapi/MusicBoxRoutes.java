// Part of the vendor HTTP API stand-in (VendorApiServer): the music box (app/baby/music/, the paths
// api.CollectApi names): the catalogue (its albums with their song counts, and its songs as the
// recommended ones), the songs of an album (server content: the content file's, or a test's with
// addAlbum/addSong), and each user's collection of songs (type 1, by pmId) and albums (type 2, by
// categoryId), paged as the collect page asks.
package vendorapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public final class MusicBoxRoutes {

    /** What one server holds: albums and songs (MusicDataInfo's fields), and each user's collection. */
    static final class Content {
        final List<Map<String, Object>> albums = new ArrayList<>();
        final List<Map<String, Object>> songs = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> collections = new LinkedHashMap<>();
        int nextCollectId = 1;
    }

    private static final Map<Store, Content> CONTENT = new WeakHashMap<>();

    private static synchronized Content of(Store store) {
        return CONTENT.computeIfAbsent(store, s -> new Content());
    }

    private MusicBoxRoutes() {
    }

    /** An album the catalogue offers: categoryId, categoryName, coverUrl, description, tags. */
    public static void addAlbum(Store store, Map<String, Object> album) {
        synchronized (store) {
            of(store).albums.add(album);
        }
    }

    /** A song of an album: pmId, title, categoryId and categoryIds (its album), coverUrl, duration. */
    public static void addSong(Store store, Map<String, Object> song) {
        synchronized (store) {
            of(store).songs.add(song);
        }
    }

    /** The user's collection: entries with type (1 song, 2 album) and the collected item's fields. */
    public static List<Map<String, Object>> collectionOf(Store store, String userId) {
        synchronized (store) {
            return of(store).collections.computeIfAbsent(userId, id -> new ArrayList<>());
        }
    }

    private static String idKey(String type) {
        return "1".equals(type) ? "pmId" : "categoryId";
    }

    static void register() {
        VendorApiServer.route("app/baby/music/getAlbumList", r -> {
            List<Map<String, Object>> albums = new ArrayList<>();
            for (Map<String, Object> album : of(r.store).albums) {
                Map<String, Object> row = new LinkedHashMap<>(album);
                row.put("musicCount", String.valueOf(of(r.store).songs.stream().filter(s -> album.get("categoryId").equals(s.get("categoryIds"))).count()));
                albums.add(row);
            }
            return albums;
        });
        VendorApiServer.route("app/baby/music/getRecommendList", r -> new ArrayList<>(of(r.store).songs));
        VendorApiServer.route("app/baby/music/getSongList", r -> {
            String album = r.get("id", "");
            List<Map<String, Object>> mine = collectionOf(r.store, r.user.userId);
            List<Map<String, Object>> songs = new ArrayList<>();
            for (Map<String, Object> song : of(r.store).songs) {
                if (!album.equals(song.get("categoryIds")) && !album.equals(song.get("categoryId"))) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>(song);
                row.put("isCollect", mine.stream().anyMatch(c -> "1".equals(c.get("type")) && song.get("pmId").equals(c.get("pmId"))));
                songs.add(row);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", songs);
            data.put("isCollect", mine.stream().anyMatch(c -> "2".equals(c.get("type")) && album.equals(c.get("categoryId"))));
            return data;
        });
        VendorApiServer.route("app/baby/music/getCollectList", r -> {
            String type = r.get("type", "1");
            String album = r.get("albumId", "");
            int page = Integer.parseInt(r.get("pageNum", "1"));
            int size = Integer.parseInt(r.get("pageSize", "20"));
            List<Map<String, Object>> kept = collectionOf(r.store, r.user.userId).stream()
                    .filter(c -> type.equals(c.get("type")))
                    .filter(c -> album.isEmpty() || album.equals(c.get("categoryIds")))
                    .collect(Collectors.toList());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", kept.stream().skip((long) (page - 1) * size).limit(size).collect(Collectors.toList()));
            data.put("total", kept.size());
            return data;
        });
        VendorApiServer.route("app/baby/music/addCollect", r -> {
            String type = r.get("type", "1");
            String id = r.get("id", "");
            String key = idKey(type);
            List<Map<String, Object>> source = "1".equals(type) ? of(r.store).songs : of(r.store).albums;
            Map<String, Object> item = source.stream().filter(m -> id.equals(m.get(key))).findFirst().orElse(null);
            if (item == null) {
                return VendorApiServer.Answer.fail(UserRoutes.PARAMETER_ERROR, "no such " + ("1".equals(type) ? "song" : "album"));
            }
            List<Map<String, Object>> mine = collectionOf(r.store, r.user.userId);
            if (mine.stream().noneMatch(c -> type.equals(c.get("type")) && id.equals(c.get(key)))) {
                Map<String, Object> entry = new LinkedHashMap<>(item);
                entry.put("type", type);
                entry.put("collectId", String.valueOf(of(r.store).nextCollectId++));
                entry.put("userId", r.user.userId);
                entry.putIfAbsent("vid", id);
                mine.add(entry);
            }
            return "";
        });
        VendorApiServer.route("app/baby/music/cancelCollect", r -> {
            String type = r.get("type", "1");
            String id = r.get("id", "");
            collectionOf(r.store, r.user.userId).removeIf(c -> type.equals(c.get("type")) && id.equals(c.get(idKey(type))));
            return "";
        });
    }
}

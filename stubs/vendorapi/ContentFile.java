// Part of the vendor HTTP API stand-in (VendorApiServer): the vendor server's own content, read at
// start from the JSON file that the setting vendorapi.content names (no setting, no content) into
// the store the routes answer from, as a test puts it in. Its sections, each a list (see
// content-example.json beside this file and the README's start section):
//   plans          the membership plans on sale (VipRoutes.Plan's fields)
//   releases       app releases {version, notes}
//   announcements  {announcementId, title, announcementInfo, link}
//   goods          the recommended goods (ShopRoutes.Goods' fields)
//   articles       parenting articles {sex (0 either, 1 boy, 2 girl), month, tab, title, articleUrl}
//   medals         baby medals {month ("1.0" ... "12.0"), coverImg}
//   monthPrompts   Home's month prompt {month, sex, content, backImg}
//   fmAlbums       FM albums {fmId, title, details, imgPath, voices: [{voiceId, voiceName,
//                  voiceDetails, voiceDuration, voiceImgPath}]}
//   boxFirmware    the magic box's firmware catalogue {hwType, versionNum, url}
//   cardFolders    the magic box's learning cards {name, cards: [{title, url}], folders: [the same]}
//   memoBorders    the magic box's memo borders {title, url}
//   musicAlbums    the music box's albums {categoryId, categoryName, coverUrl, description, tags,
//                  songs: [{pmId, title, coverUrl, duration, url}]} (MusicDataInfo's fields)
//   growthTips     growth tips, one a month of age in order {month, content, link}
//   clipTemplates  the same-style video templates (ClipPagBean's fields: id, name, cover, pagName,
//                  audioName, editableImageIndex, deviceType, tagName, startPlay), and files: {a name
//                  field (pagName, audioName, fontName): the file, a path as the content file's} that
//                  the app's OSS bucket then holds under that name
//   clipMusic      their background music (fileType 0) and filters (fileType 1) (ClipMusicFilterBean's
//                  fields: mid, fileType, tname, sname, fileUrl, cover)
// Nothing else is read: memberships, redeem cards and promotions are no content of this file, so no
// setting passes the app's purchase checks.
package vendorapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ContentFile {

    /** The setting that names the file. */
    public static final String SETTING = "vendorapi.content";

    private ContentFile() {
    }

    /** Reads the file the setting names, if one is named, into store. */
    static void loadSetting(Store store) {
        String file = System.getProperty(SETTING, "");
        if (!file.isEmpty()) {
            load(store, Paths.get(file));
            System.out.println("[vendorapi] content from " + file);
        }
    }

    /** Puts the content of a file into store. */
    public static void load(Store store, Path file) {
        JsonObject content;
        try {
            content = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("vendorapi: can't read the content file " + file + ": " + e, e);
        }
        for (Map.Entry<String, JsonElement> section : content.entrySet()) {
            for (JsonElement element : section.getValue().getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                switch (section.getKey()) {
                    case "plans":
                        VipRoutes.of(store).plans.add(new VipRoutes.Plan(integer(o, "id"), text(o, "name"), text(o, "label"),
                                decimal(o, "price"), integer(o, "deadlineDay"), text(o, "productIdentifier")));
                        break;
                    case "releases":
                        store.releases.add(new Store.Release(text(o, "version"), text(o, "notes")));
                        break;
                    case "announcements":
                        store.announcements.add(new Store.Announcement(text(o, "announcementId"), text(o, "title"),
                                text(o, "announcementInfo"), text(o, "link")));
                        break;
                    case "goods":
                        ShopRoutes.of(store).add(new ShopRoutes.Goods(text(o, "id"), text(o, "goodsContent"),
                                text(o, "salePrice"), text(o, "discountPrice"), text(o, "buyId")));
                        break;
                    case "articles":
                        BabyRoutes.addKnowledge(store, integer(o, "sex"), integer(o, "month"), text(o, "tab"),
                                text(o, "title"), text(o, "articleUrl"));
                        break;
                    case "medals":
                        BabyRoutes.addMedal(store, text(o, "month"), text(o, "coverImg"));
                        break;
                    case "monthPrompts":
                        BabyRoutes.addMonthPrompt(store, integer(o, "month"), integer(o, "sex"), text(o, "content"), text(o, "backImg"));
                        break;
                    case "fmAlbums":
                        FmRoutes.Album album = FmRoutes.addAlbum(store, text(o, "fmId"), text(o, "title"), text(o, "details"), text(o, "imgPath"));
                        for (JsonElement v : o.has("voices") ? o.getAsJsonArray("voices") : new JsonArray()) {
                            JsonObject voice = v.getAsJsonObject();
                            album.addVoice(text(voice, "voiceId"), text(voice, "voiceName"), text(voice, "voiceDetails"),
                                    integer(voice, "voiceDuration"), text(voice, "voiceImgPath"));
                        }
                        break;
                    case "boxFirmware":
                        MagicBoxRoutes.addFirmware(store, integer(o, "hwType"), text(o, "versionNum"), text(o, "url"));
                        break;
                    case "cardFolders":
                        addCardFolder(store, 0, o);
                        break;
                    case "memoBorders":
                        MagicBoxRoutes.addMemoLabel(store, text(o, "title"), text(o, "url"));
                        break;
                    case "musicAlbums":
                        Map<String, Object> musicAlbum = fields(o);
                        MusicBoxRoutes.addAlbum(store, musicAlbum);
                        for (JsonElement song : o.has("songs") ? o.getAsJsonArray("songs") : new JsonArray()) {
                            Map<String, Object> songFields = fields(song.getAsJsonObject());
                            songFields.putIfAbsent("categoryId", musicAlbum.get("categoryId"));
                            songFields.putIfAbsent("categoryIds", musicAlbum.get("categoryId"));
                            MusicBoxRoutes.addSong(store, songFields);
                        }
                        break;
                    case "growthTips":
                        HeightWeightRoutes.addGrowTip(store, text(o, "month"), text(o, "content"), text(o, "link"));
                        break;
                    case "clipTemplates":
                        ClipRoutes.of(store).templates.add(fields(o));
                        for (Map.Entry<String, JsonElement> f : (o.has("files") ? o.getAsJsonObject("files") : new JsonObject()).entrySet()) {
                            VendorApiServer.shared().oss.put(OssObjects.BUCKET, text(o, f.getKey()), bytes(Paths.get(f.getValue().getAsString())));
                        }
                        break;
                    case "clipMusic":
                        ClipRoutes.of(store).musicAndFilters.add(fields(o));
                        break;
                    default:
                        throw new IllegalArgumentException("vendorapi: " + file + " holds " + section.getKey()
                                + ", which is no content of the server's that the stand-in loads");
                }
            }
        }
    }

    /** A learning-card folder under parentId, with its cards and the folders in it. */
    private static void addCardFolder(Store store, int parentId, JsonObject folder) {
        int id = MagicBoxRoutes.addEnlightenmentDir(store, parentId, text(folder, "name"));
        for (JsonElement card : folder.has("cards") ? folder.getAsJsonArray("cards") : new JsonArray()) {
            MagicBoxRoutes.addEnlightenmentItem(store, id, text(card.getAsJsonObject(), "title"), text(card.getAsJsonObject(), "url"));
        }
        for (JsonElement inner : folder.has("folders") ? folder.getAsJsonArray("folders") : new JsonArray()) {
            addCardFolder(store, id, inner.getAsJsonObject());
        }
    }

    /** The plain fields of an entry as they stand (whole numbers as Integer); lists in it are left out. */
    private static Map<String, Object> fields(JsonObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : o.entrySet()) {
            JsonElement v = field.getValue();
            if (!v.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive p = v.getAsJsonPrimitive();
            map.put(field.getKey(), p.isBoolean() ? p.getAsBoolean() : p.isString() ? p.getAsString()
                    : p.getAsDouble() == Math.rint(p.getAsDouble()) ? (Object) p.getAsInt() : p.getAsDouble());
        }
        return map;
    }

    private static byte[] bytes(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new IllegalStateException("vendorapi: can't read the content's file " + file + ": " + e, e);
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double decimal(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static int integer(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}

// Part of the vendor HTTP API stand-in (VendorApiServer): the cloud drive (order/cloud/): the files
// each account keeps (saved after an OSS upload, or copied from a device's moments), folders, the
// recycle bin, counts by year and month, and sharing the drive with family (visitors).
package vendorapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class CloudRoutes {

    /** The page size of the file lists. */
    static final int PAGE_SIZE = 30;
    /** getAlbum types: the collection, one folder, every file, the recycle bin. */
    static final int COLLECTION = 0, FOLDER = 2, ALL = 8, RECYCLE_BIN = 9;
    /** sourceType of a file copied from a device, and of one uploaded from the phone. */
    static final int FROM_DEVICE = 1, FROM_PHONE = 2;
    /** Visitor status: invited and not answered, accepted, refused. */
    static final int INVITED = 0, ACCEPTED = 1, REFUSED = 2;
    /** Answers of an invitation: the phone is already a visitor, or has no account. */
    static final int ALREADY_VISITOR = 60031, NO_ACCOUNT = 500612;
    /** copyToDir's answer when the files are in that folder already. */
    static final int ALREADY_IN_FOLDER = 509800;

    public static final class CloudFile {
        public final String cloudId;
        public final String userId;
        public final String deviceId;
        public final int dataType;
        public final int sourceType;
        public final String url;
        public final String thumbnail;
        public final String secretName;
        public final String createTime;
        public final String marvellousId;
        public boolean recycled;
        public final Set<String> folders = new LinkedHashSet<>();

        public CloudFile(String cloudId, String userId, String deviceId, int dataType, int sourceType, String url,
                  String thumbnail, String secretName, String createTime, String marvellousId) {
            this.cloudId = cloudId;
            this.userId = userId;
            this.deviceId = deviceId;
            this.dataType = dataType;
            this.sourceType = sourceType;
            this.url = url;
            this.thumbnail = thumbnail;
            this.secretName = secretName;
            this.createTime = createTime;
            this.marvellousId = marvellousId;
        }

        String day() {
            return createTime.substring(0, 10);
        }
    }

    public static final class Folder {
        public final String mcdId;
        public final String userId;
        public String name;
        public final String createTime;
        public String updateTime;

        Folder(String mcdId, String userId, String name, String createTime) {
            this.mcdId = mcdId;
            this.userId = userId;
            this.name = name;
            this.createTime = createTime;
            this.updateTime = createTime;
        }
    }

    /** A moment a device recorded (babyId), which the app can copy into a drive. */
    public static final class Moment {
        public final String babyId;
        public final String deviceId;
        public final String userId;
        public final String img;
        public final String video;
        public final String thumbnail;
        public final String secretName;
        public final String createTime;
        public boolean liked;

        public Moment(String babyId, String deviceId, String userId, String img, String video, String thumbnail,
                      String secretName, String createTime) {
            this.babyId = babyId;
            this.deviceId = deviceId;
            this.userId = userId;
            this.img = img;
            this.video = video;
            this.thumbnail = thumbnail;
            this.secretName = secretName;
            this.createTime = createTime;
        }
    }

    public static final class Visitor {
        public final String fid;
        public final String puid;
        public final String pphone;
        public final String pimg;
        public final String phone;
        public final String shareName;
        public final String createTime;
        public int status = INVITED;

        Visitor(String fid, String puid, String pphone, String pimg, String phone, String shareName, String createTime) {
            this.fid = fid;
            this.puid = puid;
            this.pphone = pphone;
            this.pimg = pimg;
            this.phone = phone;
            this.shareName = shareName;
            this.createTime = createTime;
        }
    }

    /** What the server keeps of the drives; one per Store. */
    public static final class Drives {
        public final List<CloudFile> files = new ArrayList<>();
        public final List<Folder> folders = new ArrayList<>();
        public final List<Moment> moments = new ArrayList<>();
        public final List<Visitor> visitors = new ArrayList<>();
        private int nextId = 1;

        String nextId() {
            return String.valueOf(nextId++);
        }

        public List<CloudFile> filesOf(String userId) {
            return files.stream().filter(f -> f.userId.equals(userId)).collect(Collectors.toList());
        }
    }

    private static final Map<Store, Drives> DRIVES = new WeakHashMap<>();

    public static synchronized Drives of(Store store) {
        return DRIVES.computeIfAbsent(store, s -> new Drives());
    }

    private CloudRoutes() {
    }

    static void register() {
        VendorApiServer.route("order/cloud/account/list", CloudRoutes::accounts);
        VendorApiServer.route("order/cloud/album/list", CloudRoutes::album);
        VendorApiServer.route("order/cloud/album/byYear", CloudRoutes::byYear);
        VendorApiServer.route("order/cloud/album/byType", r -> {
            int dataType = Integer.parseInt(r.get("dataType", "0"));
            return page(r, filesOf(r, f -> !f.recycled && f.dataType == dataType));
        });
        VendorApiServer.route("order/cloud/album/byMonth", r -> {
            String yearMonth = r.get("yearMonth", "");
            return page(r, filesOf(r, f -> !f.recycled && f.createTime.startsWith(yearMonth)));
        });
        VendorApiServer.route("order/cloud/dir/list", CloudRoutes::folders);
        VendorApiServer.route("order/cloud/dir/create", r -> {
            String name = r.get("name", "");
            if (name.isEmpty()) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "name required");
            }
            Drives drives = of(r.store);
            drives.folders.add(new Folder(drives.nextId(), r.user.userId, name, Store.now()));
            return null;
        });
        VendorApiServer.route("order/cloud/dir/update", r -> {
            Folder folder = folder(r);
            if (folder == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such folder");
            }
            folder.name = r.get("name", folder.name);
            folder.updateTime = Store.now();
            return null;
        });
        VendorApiServer.route("order/cloud/dir/delete", r -> {
            Folder folder = folder(r);
            if (folder == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such folder");
            }
            Drives drives = of(r.store);
            drives.folders.remove(folder);
            drives.files.forEach(f -> f.folders.remove(folder.mcdId));
            return null;
        });
        VendorApiServer.route("order/cloud/dir/addFiles", CloudRoutes::addToFolder);
        VendorApiServer.route("order/cloud/file/recycle", r -> {
            ownFiles(r).forEach(f -> f.recycled = true);
            return null;
        });
        VendorApiServer.route("order/cloud/file/recover", r -> {
            ownFiles(r).forEach(f -> f.recycled = false);
            return null;
        });
        VendorApiServer.route("order/cloud/file/delete", r -> {
            of(r.store).files.removeAll(ownFiles(r));
            return null;
        });
        VendorApiServer.route("order/cloud/file/save", CloudRoutes::save);
        VendorApiServer.route("order/cloud/file/backup", CloudRoutes::backup);
        VendorApiServer.route("order/cloud/marvellous/like", r ->
                moments(r, m -> m.liked && m.userId.equals(r.get("userId", r.user.userId))));
        VendorApiServer.route("order/cloud/marvellous/device", r -> {
            String deviceId = r.get("deviceId", "");
            boolean videos = "1".equals(r.get("mediaType", "0"));
            return moments(r, m -> m.deviceId.equals(deviceId) && (m.video.isEmpty() != videos));
        });
        VendorApiServer.route("order/cloud/visitor/list", r -> of(r.store).visitors.stream()
                .filter(v -> v.puid.equals(r.user.userId)).map(CloudRoutes::visitorData).collect(Collectors.toList()));
        VendorApiServer.route("order/cloud/visitor/invite", CloudRoutes::invite);
        VendorApiServer.route("order/cloud/visitor/reInvite", r -> {
            Visitor visitor = ownVisitor(r);
            if (visitor == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such visitor");
            }
            visitor.status = INVITED;
            return null;
        });
        // The invited side: the invitations sent to the user's phone (status -1: all), and its answer.
        VendorApiServer.route("order/cloud/visitor/inviteMsg", r -> {
            int status = Integer.parseInt(r.get("status", "-1"));
            return of(r.store).visitors.stream()
                    .filter(v -> v.phone.equals(r.user.phone) && (status < 0 || v.status == status))
                    .map(CloudRoutes::visitorData).collect(Collectors.toList());
        });
        VendorApiServer.route("order/cloud/visitor/answer", r -> {
            String fid = r.get("fid", "");
            int status = Integer.parseInt(r.get("status", "-1"));
            Visitor visitor = of(r.store).visitors.stream()
                    .filter(v -> v.fid.equals(fid) && v.phone.equals(r.user.phone)).findFirst().orElse(null);
            if (visitor == null || (status != ACCEPTED && status != REFUSED)) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such invitation");
            }
            visitor.status = status;
            return null;
        });
        VendorApiServer.route("order/cloud/visitor/cancel", r -> {
            Visitor visitor = ownVisitor(r);
            if (visitor == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such visitor");
            }
            of(r.store).visitors.remove(visitor);
            return null;
        });
    }

    // ── Accounts and sharing ─────────────────────────────────────────────────

    /** The drives shared with the user: one account each, from the visitors that accepted. */
    private static Object accounts(VendorApiServer.Request r) {
        return of(r.store).visitors.stream()
                .filter(v -> v.status == ACCEPTED && v.phone.equals(r.user.phone))
                .map(v -> {
                    Map<String, Object> data = visitorData(v);
                    data.put("fid", Long.parseLong(v.fid));
                    return data;
                })
                .collect(Collectors.toList());
    }

    private static Object invite(VendorApiServer.Request r) {
        String phone = r.get("phone", "");
        Store.User invited = r.store.usersByPhone.get(phone);
        if (invited == null || invited == r.user) {
            return Answer.fail(NO_ACCOUNT, "no such account");
        }
        Drives drives = of(r.store);
        for (Visitor v : drives.visitors) {
            if (v.puid.equals(r.user.userId) && v.phone.equals(phone) && v.status != REFUSED) {
                return Answer.fail(ALREADY_VISITOR, "already invited");
            }
        }
        drives.visitors.removeIf(v -> v.puid.equals(r.user.userId) && v.phone.equals(phone));
        drives.visitors.add(new Visitor(drives.nextId(), r.user.userId, r.user.phone, r.user.img, phone,
                r.get("shareName", r.user.userName), Store.now()));
        return null;
    }

    private static Visitor ownVisitor(VendorApiServer.Request r) {
        String fid = r.get("fid", "");
        return of(r.store).visitors.stream().filter(v -> v.fid.equals(fid) && v.puid.equals(r.user.userId))
                .findFirst().orElse(null);
    }

    private static Map<String, Object> visitorData(Visitor v) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pImg", v.pimg);
        data.put("pimg", v.pimg);
        data.put("img", "");
        data.put("phone", v.phone);
        data.put("pphone", v.pphone);
        data.put("fid", v.fid);
        data.put("shareName", v.shareName);
        data.put("createTime", v.createTime);
        data.put("status", v.status);
        data.put("puid", v.puid);
        return data;
    }

    // ── Files ────────────────────────────────────────────────────────────────

    /** The files of the drive asked for (userId), when the user may see it: its own or shared. */
    private static List<CloudFile> filesOf(VendorApiServer.Request r, Predicate<CloudFile> which) {
        String userId = r.get("userId", r.user.userId);
        if (!mayView(r, userId)) {
            return new ArrayList<>();
        }
        return of(r.store).filesOf(userId).stream().filter(which)
                .sorted(Comparator.comparing((CloudFile f) -> f.createTime).reversed())
                .collect(Collectors.toList());
    }

    private static boolean mayView(VendorApiServer.Request r, String userId) {
        return userId.equals(r.user.userId) || of(r.store).visitors.stream()
                .anyMatch(v -> v.puid.equals(userId) && v.phone.equals(r.user.phone) && v.status == ACCEPTED);
    }

    private static Object album(VendorApiServer.Request r) {
        int type = Integer.parseInt(r.get("type", "0"));
        String mcdId = r.get("mcdId", "");
        Predicate<CloudFile> which;
        if (type == RECYCLE_BIN) {
            which = f -> f.recycled;
        } else if (type == FOLDER) {
            which = f -> !f.recycled && f.folders.contains(mcdId);
        } else {
            which = f -> !f.recycled;
        }
        return page(r, filesOf(r, which));
    }

    /** One page of files grouped by day, with the drive's totals (AlbumData). */
    private static Map<String, Object> page(VendorApiServer.Request r, List<CloudFile> files) {
        int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
        List<CloudFile> kept = filesOf(r, f -> !f.recycled);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", byDay(files.stream().skip((long) (pageNum - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                .collect(Collectors.toList())));
        data.put("total", files.size());
        data.put("imgTotal", count(kept, 0, FROM_DEVICE));
        data.put("videoTotal", count(kept, 1, FROM_DEVICE));
        data.put("myCloudImgTotal", count(kept, 0, FROM_PHONE));
        data.put("myCloudVideoTotal", count(kept, 1, FROM_PHONE));
        return data;
    }

    private static long count(List<CloudFile> files, int dataType, int sourceType) {
        return files.stream().filter(f -> f.dataType == dataType && f.sourceType == sourceType).count();
    }

    private static List<Map<String, Object>> byDay(List<CloudFile> files) {
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        for (CloudFile f : files) {
            days.computeIfAbsent(f.day(), d -> new ArrayList<>()).add(fileData(f));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        days.forEach((day, info) -> {
            Map<String, Object> album = new LinkedHashMap<>();
            album.put("date", day);
            album.put("info", info);
            album.put("title", day);
            out.add(album);
        });
        return out;
    }

    static Map<String, Object> fileData(CloudFile f) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cloudId", f.cloudId);
        data.put("deviceId", f.deviceId);
        data.put("createTime", f.createTime);
        data.put("dataTime", f.createTime);
        data.put("dataType", f.dataType);
        data.put("secretName", f.secretName);
        data.put("sourceType", f.sourceType);
        data.put("status", f.recycled ? 1 : 0);
        data.put("type", f.sourceType);
        data.put("url", f.url);
        data.put("thumbnail", f.thumbnail);
        data.put("userId", f.userId);
        data.put("yearMonth", f.createTime.substring(0, 7));
        data.put("yearMonthDay", f.day());
        data.put("mcdId", String.join(",", f.folders));
        data.put("marvellousId", f.marvellousId);
        data.put("updateTime", f.createTime);
        data.put("cloudAlbumName", "");
        return data;
    }

    /** The user's own files named by cloudIds (comma separated). */
    private static List<CloudFile> ownFiles(VendorApiServer.Request r) {
        List<String> ids = Arrays.asList(r.get("cloudIds", "").split(","));
        return of(r.store).filesOf(r.user.userId).stream().filter(f -> ids.contains(f.cloudId))
                .collect(Collectors.toList());
    }

    /** Counts by year and month, and the newest picture and video (StorageData). */
    private static Object byYear(VendorApiServer.Request r) {
        List<CloudFile> files = filesOf(r, f -> !f.recycled);
        Map<String, Map<String, List<CloudFile>>> years = new LinkedHashMap<>();
        for (CloudFile f : files) {
            years.computeIfAbsent(f.createTime.substring(0, 4), y -> new LinkedHashMap<>())
                    .computeIfAbsent(f.createTime.substring(0, 7), m -> new ArrayList<>()).add(f);
        }
        List<Map<String, Object>> yearList = new ArrayList<>();
        years.forEach((year, months) -> {
            List<Map<String, Object>> info = new ArrayList<>();
            months.forEach((yearMonth, list) -> {
                Map<String, Object> month = new LinkedHashMap<>();
                month.put("yearMonth", yearMonth);
                month.put("imgCount", list.stream().filter(f -> f.dataType == 0).count());
                month.put("videoCount", list.stream().filter(f -> f.dataType == 1).count());
                month.put("items", list.stream().limit(4).map(CloudRoutes::fileData).collect(Collectors.toList()));
                info.add(month);
            });
            Map<String, Object> y = new LinkedHashMap<>();
            y.put("date", year);
            y.put("info", info);
            y.put("title", year);
            yearList.add(y);
        });
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", yearList);
        data.put("imgCloudAlbum", files.stream().filter(f -> f.dataType == 0).findFirst().map(CloudRoutes::fileData).orElse(null));
        data.put("videoCloudAlbum", files.stream().filter(f -> f.dataType == 1).findFirst().map(CloudRoutes::fileData).orElse(null));
        data.put("imgTotal", files.stream().filter(f -> f.dataType == 0).count());
        data.put("videoTotal", files.stream().filter(f -> f.dataType == 1).count());
        data.put("total", files.size());
        return data;
    }

    /** Files the app uploaded to OSS: each object name becomes a file of the user's drive. */
    private static Object save(VendorApiServer.Request r) {
        String userId = r.get("userId", r.user.userId);
        if (!userId.equals(r.user.userId)) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "not your drive");
        }
        Drives drives = of(r.store);
        for (String url : r.get("urls", "").split(",")) {
            if (url.isEmpty()) {
                continue;
            }
            boolean video = url.endsWith(".mp4");
            String thumbnail = video ? url.replace(".mp4", "_thumb.jpg") : url.replace(".jpg", "_thumb.jpg");
            drives.files.add(new CloudFile(drives.nextId(), userId, "", video ? 1 : 0, FROM_PHONE, url,
                    thumbnail, "", Store.now(), ""));
        }
        return null;
    }

    /** Copies a device's moments (babyIds) into the drive; those the server doesn't hold fail. */
    private static Object backup(VendorApiServer.Request r) {
        String userId = r.get("userId", r.user.userId);
        String deviceId = r.get("deviceId", "");
        Drives drives = of(r.store);
        List<String> failed = new ArrayList<>();
        int copied = 0;
        for (String babyId : r.get("babyIds", "").split(",")) {
            Moment m = drives.moments.stream().filter(x -> x.babyId.equals(babyId) && x.deviceId.equals(deviceId))
                    .findFirst().orElse(null);
            if (m == null || !userId.equals(r.user.userId)) {
                failed.add(babyId);
                continue;
            }
            boolean video = !m.video.isEmpty();
            drives.files.add(new CloudFile(drives.nextId(), userId, deviceId, video ? 1 : 0, FROM_DEVICE,
                    video ? m.video : m.img, m.thumbnail, m.secretName, m.createTime, m.babyId));
            copied++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("failureFiles", failed);
        data.put("successCount", copied);
        return data;
    }

    // ── Folders ──────────────────────────────────────────────────────────────

    private static Folder folder(VendorApiServer.Request r) {
        String mcdId = r.get("mcdId", "");
        return of(r.store).folders.stream().filter(f -> f.mcdId.equals(mcdId) && f.userId.equals(r.user.userId))
                .findFirst().orElse(null);
    }

    private static Object folders(VendorApiServer.Request r) {
        int pageSize = Math.max(1, Integer.parseInt(r.get("pageSize", "5")));
        int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
        Drives drives = of(r.store);
        List<Folder> own = drives.folders.stream().filter(f -> f.userId.equals(r.user.userId)).collect(Collectors.toList());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Folder folder : own.subList(Math.min(own.size(), (pageNum - 1) * pageSize), Math.min(own.size(), pageNum * pageSize))) {
            List<CloudFile> in = drives.filesOf(r.user.userId).stream()
                    .filter(f -> !f.recycled && f.folders.contains(folder.mcdId)).collect(Collectors.toList());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("cloudAlbum", in.stream().limit(1).map(CloudRoutes::fileData).collect(Collectors.toList()));
            data.put("createTime", folder.createTime);
            data.put("imgTotal", in.stream().filter(f -> f.dataType == 0).count());
            data.put("videoTotal", in.stream().filter(f -> f.dataType == 1).count());
            data.put("mcdId", folder.mcdId);
            data.put("name", folder.name);
            data.put("updateTime", folder.updateTime);
            data.put("userId", folder.userId);
            list.add(data);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", list);
        data.put("total", own.size());
        data.put("imgTotal", 0);
        data.put("videoTotal", 0);
        return data;
    }

    /** type 0 moves the files into the folder (out of the others), 1 copies them in. */
    private static Object addToFolder(VendorApiServer.Request r) {
        Folder folder = folder(r);
        if (folder == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such folder");
        }
        List<CloudFile> files = ownFiles(r);
        if (!files.isEmpty() && files.stream().allMatch(f -> f.folders.contains(folder.mcdId))) {
            return Answer.fail(ALREADY_IN_FOLDER, "already in the folder");
        }
        boolean move = "0".equals(r.get("type", "0"));
        for (CloudFile f : files) {
            if (move) {
                f.folders.clear();
            }
            f.folders.add(folder.mcdId);
        }
        folder.updateTime = Store.now();
        return null;
    }

    // ── Moments ──────────────────────────────────────────────────────────────

    private static Object moments(VendorApiServer.Request r, Predicate<Moment> which) {
        int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
        List<Moment> list = of(r.store).moments.stream().filter(which)
                .sorted(Comparator.comparing((Moment m) -> m.createTime).reversed())
                .collect(Collectors.toList());
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        list.stream().skip((long) (pageNum - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(m -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("babyId", m.babyId);
            info.put("createSortTime", m.createTime);
            info.put("createTime", m.createTime);
            info.put("createUser", m.userId);
            info.put("deviceId", m.deviceId);
            info.put("eventTime", m.createTime);
            info.put("eventTimeTemp", m.createTime);
            info.put("img", m.img);
            info.put("permissionStatus", 0);
            info.put("praiseAnalysis", m.liked ? 1 : 0);
            info.put("secretName", m.secretName);
            info.put("status", 0);
            info.put("thumbnail", m.thumbnail);
            info.put("uploadTime", m.createTime);
            info.put("userId", m.userId);
            info.put("video", m.video);
            info.put("cloudUrl", "");
            days.computeIfAbsent(m.createTime.substring(0, 10), d -> new ArrayList<>()).add(info);
        });
        List<Map<String, Object>> dates = new ArrayList<>();
        days.forEach((day, info) -> {
            Map<String, Object> date = new LinkedHashMap<>();
            date.put("date", day);
            date.put("info", info);
            date.put("title", day);
            dates.add(date);
        });
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", dates);
        data.put("total", list.size());
        return data;
    }
}

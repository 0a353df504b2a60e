// Part of the vendor HTTP API stand-in (VendorApiServer): the time capsules (order/warm/): the
// milestone videos and warm pictures an account saved, each with its cover, type (1 full moon, 0
// hundred days, 6 half year, 12 one year) and the accounts that see it.
package vendorapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class TimeDiaryRoutes {

    /** What the server keeps of the capsules; one list per Store, newest last. */
    private static final Map<Store, List<Map<String, Object>>> CAPSULES = new WeakHashMap<>();
    private static int nextId = 1;

    private TimeDiaryRoutes() {
    }

    public static synchronized List<Map<String, Object>> of(Store store) {
        return CAPSULES.computeIfAbsent(store, s -> new ArrayList<>());
    }

    static void register() {
        VendorApiServer.route("order/warm/saveWarmVideo", TimeDiaryRoutes::save);
        // The capsules of the accounts named (own id, then the paired one), of the kind asked, newest first.
        VendorApiServer.route("order/warm/findWarmVideo", r -> {
            List<String> users = Arrays.asList(r.get("userIds", "").split(","));
            List<Map<String, Object>> found = kind(r).stream()
                    .filter(c -> users.contains(c.get("createId")) || users.contains(c.get("userId")))
                    .collect(Collectors.toList());
            java.util.Collections.reverse(found);
            return new Answer(1, "ok", found);
        });
        // The capsules of one type this account made: an empty list tells the app none is made yet.
        VendorApiServer.route("order/warm/findHistoryVideo", r -> new Answer(1, "ok", kind(r).stream()
                .filter(c -> r.get("createId", "").equals(c.get("createId")) && r.get("type", "").equals(String.valueOf(c.get("type"))))
                .collect(Collectors.toList())));
        VendorApiServer.route("order/warm/delWarmVideoById", r -> {
            boolean removed = of(r.store).removeIf(c -> r.get("warmId", "").equals(c.get("warmId")) && r.user.userId.equals(c.get("createId")));
            return removed ? new Answer(1, "ok", null) : Answer.fail(UserRoutes.PARAMETER_ERROR, "no such capsule");
        });
    }

    private static List<Map<String, Object>> kind(VendorApiServer.Request r) {
        String kind = r.get("warmVO", "video");
        return of(r.store).stream().filter(c -> kind.equals(c.get("warmVO"))).collect(Collectors.toList());
    }

    private static synchronized Answer save(VendorApiServer.Request r) {
        Map<String, Object> capsule = new LinkedHashMap<>();
        capsule.put("warmId", String.valueOf(nextId++));
        capsule.put("warmVO", r.get("warmVO", "video"));
        capsule.put("createId", r.user.userId);
        capsule.put("userId", r.get("userIds", r.user.userId));
        capsule.put("createTime", r.get("createTime", Store.now()));
        capsule.put("uploadTime", Store.now());
        capsule.put("type", Integer.parseInt(r.get("type", "1")));
        capsule.put("cover", r.get("cover"));
        capsule.put("video", r.get("video"));
        capsule.put("pic", r.get("pic"));
        of(r.store).add(capsule);
        return new Answer(1, "ok", null);
    }
}

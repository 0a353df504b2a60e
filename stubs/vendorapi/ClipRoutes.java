// Part of the vendor HTTP API stand-in (VendorApiServer): the same-style video editor's catalogue
// (order/template/, order/music/): the PAG templates for a device type, the background music
// (fileType 0) and LUT filters (fileType 1), and how often each template was used for an export. The
// templates are listed by what the page asks: the editor's by deviceType, the time diary's by tempType
// and tempDetailRef (its video type).
// The files themselves are OSS objects under the names the entries give.
package vendorapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public final class ClipRoutes {

    /** What one server offers: template entries (ClipPagBean's fields, plus uses) and music or filter entries. */
    public static final class Catalogue {
        public final List<Map<String, Object>> templates = new ArrayList<>();
        public final List<Map<String, Object>> musicAndFilters = new ArrayList<>();
    }

    private static final Map<Store, Catalogue> CATALOGUES = new WeakHashMap<>();

    public static synchronized Catalogue of(Store store) {
        return CATALOGUES.computeIfAbsent(store, s -> new Catalogue());
    }

    private ClipRoutes() {
    }

    static void register() {
        VendorApiServer.route("order/template/getLists", r -> of(r.store).templates.stream()
                .filter(t -> List.of("deviceType", "tempType", "tempDetailRef").stream()
                        .allMatch(k -> r.get(k) == null || String.valueOf(t.get(k)).equals(r.get(k))))
                .collect(Collectors.toList()));
        VendorApiServer.route("order/music/getMusicList", r -> of(r.store).musicAndFilters.stream()
                .filter(t -> String.valueOf(t.get("fileType")).equals(r.get("fileType", "0")))
                .collect(Collectors.toList()));
        VendorApiServer.route("order/template/countTemplate", r -> {
            Map<String, Object> template = of(r.store).templates.stream()
                    .filter(t -> String.valueOf(t.get("id")).equals(r.get("id", ""))).findFirst().orElse(null);
            if (template == null) {
                return VendorApiServer.Answer.fail(UserRoutes.PARAMETER_ERROR, "no such template");
            }
            template.merge("uses", 1, (a, b) -> (Integer) a + (Integer) b);
            return null;
        });
    }
}

// Part of the vendor HTTP API stand-in (VendorApiServer): the high chair (device type 22). The chair
// reports each meal the baby takes in it (start and end); the API answers the chair's home page and
// its meal report from them: the day's meals, the longest, average and latest meal, the meals and
// durations of the week up to a day, and the days that have meals. The recipes of the baby's month
// age come from the articles the vendor publishes.
package vendorapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class ChairRoutes {

    /** One meal in the chair, as the chair reports it: start and end in epoch seconds. */
    public static final class Meal {
        public final String deviceId;
        public final long startTime;
        public final long endTime;

        public Meal(String deviceId, long startTime, long endTime) {
            this.deviceId = deviceId;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        int minutes() {
            return (int) ((endTime - startTime) / 60);
        }
    }

    /** A recipe article for babies of one month age (1 to 24). */
    public static final class Recipe {
        public final int month;
        public final String title;
        public final String type;
        public final String img;
        public final String listArticle;
        public final String detailArticle;

        public Recipe(int month, String title, String type, String img, String listArticle, String detailArticle) {
            this.month = month;
            this.title = title;
            this.type = type;
            this.img = img;
            this.listArticle = listArticle;
            this.detailArticle = detailArticle;
        }
    }

    public static final class Chairs {
        public final List<Meal> meals = new ArrayList<>();
        public final List<Recipe> recipes = new ArrayList<>();
    }

    private static final Map<Store, Chairs> CHAIRS = new WeakHashMap<>();

    public static synchronized Chairs of(Store store) {
        return CHAIRS.computeIfAbsent(store, s -> new Chairs());
    }

    private ChairRoutes() {
    }

    static void register() {
        VendorApiServer.route("bind/bind/getMealReport", ChairRoutes::mealReport);
        VendorApiServer.route("bind/bind/getIfHaveMessage", ChairRoutes::mealDays);
        VendorApiServer.route("order/meal/getArticleLists", r -> {
            int month = Integer.parseInt(r.get("month", "0"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Recipe recipe : of(r.store).recipes) {
                if (recipe.month == month) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("title", recipe.title);
                    item.put("type", recipe.type);
                    item.put("img", recipe.img);
                    item.put("listArticle", recipe.listArticle);
                    item.put("detailArticle", recipe.detailArticle);
                    list.add(item);
                }
            }
            return list;
        });
    }

    /** The meals of a chair the user has bound, newest first; null for a chair that isn't the user's. */
    private static List<Meal> mealsOf(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        boolean bound = r.user.devices.stream().anyMatch(d -> deviceId.equals(String.valueOf(d.get("deviceId"))));
        if (!bound) {
            return null;
        }
        return of(r.store).meals.stream().filter(m -> m.deviceId.equals(deviceId))
                .sorted(Comparator.comparingLong((Meal m) -> m.startTime).reversed())
                .collect(Collectors.toList());
    }

    /**
     * The day of clickTime (its first ten characters, yyyy-MM-dd): its meals and their durations
     * in minutes; and the seven days ending on mealDayTime: meals and durations per day.
     */
    private static Object mealReport(VendorApiServer.Request r) {
        List<Meal> meals = mealsOf(r);
        if (meals == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such chair");
        }
        String clickDay = r.get("clickTime", "");
        clickDay = clickDay.length() >= 10 ? clickDay.substring(0, 10) : clickDay;
        List<Meal> today = onDay(meals, clickDay);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("toDayNum", today.size());
        data.put("lastDuration", today.isEmpty() ? 0 : today.get(0).minutes());
        data.put("maxDuration", today.stream().mapToInt(Meal::minutes).max().orElse(0));
        data.put("minDuration", today.stream().mapToInt(Meal::minutes).min().orElse(0));
        data.put("avgDuration", (int) today.stream().mapToInt(Meal::minutes).average().orElse(0));
        List<Map<String, Object>> mealTime = new ArrayList<>();
        for (Meal meal : today) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("startTime", meal.startTime);
            item.put("endTime", meal.endTime);
            mealTime.add(item);
        }
        data.put("mealTime", mealTime);
        List<Map<String, Object>> weekDuration = new ArrayList<>();
        List<Map<String, Object>> weekNum = new ArrayList<>();
        for (String day : weekEnding(r.get("mealDayTime", clickDay))) {
            List<Meal> ofDay = onDay(meals, day);
            Map<String, Object> duration = new LinkedHashMap<>();
            duration.put("day", day);
            duration.put("maxDuration", ofDay.stream().mapToInt(Meal::minutes).max().orElse(0));
            duration.put("avgDuration", (float) ofDay.stream().mapToInt(Meal::minutes).average().orElse(0));
            weekDuration.add(duration);
            Map<String, Object> num = new LinkedHashMap<>();
            num.put("day", day);
            num.put("num", ofDay.size());
            weekNum.add(num);
        }
        data.put("weekDuration", weekDuration);
        data.put("weekNum", weekNum);
        return data;
    }

    /** The days (yyyy-MM-dd) with meals in the months of reqTime ("yyyy-MM", or two joined by a comma). */
    private static Object mealDays(VendorApiServer.Request r) {
        List<Meal> meals = mealsOf(r);
        if (meals == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such chair");
        }
        List<String> months = List.of(r.get("reqTime", "").split(","));
        TreeSet<String> days = new TreeSet<>();
        for (Meal meal : meals) {
            String day = day(meal.startTime);
            if (months.contains(day.substring(0, 7))) {
                days.add(day);
            }
        }
        return new ArrayList<>(days);
    }

    private static List<Meal> onDay(List<Meal> meals, String day) {
        return meals.stream().filter(m -> day(m.startTime).equals(day)).collect(Collectors.toList());
    }

    private static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(seconds * 1000);
    }

    /** The seven days up to the given one, oldest first. */
    private static List<String> weekEnding(String day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(day));
        } catch (ParseException e) {
            return new ArrayList<>();
        }
        List<String> days = new ArrayList<>();
        calendar.add(Calendar.DATE, -6);
        for (int i = 0; i < 7; i++) {
            days.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
        }
        return days;
    }
}

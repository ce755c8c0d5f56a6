/*
 * Serves the school, package, order, trial, coupon and booked-lesson routes from in-memory lists
 * filled when register runs. Each seeded claimed coupon gets a fresh id at that point. The find
 * and byUid helpers lock on the list they search. Booked lessons have no list of their own. They
 * are read from, and removed out of, PracticeApi's courses under the Backend lock. A coupon is
 * valid while today's yyyy.MM.dd string falls between its start and end strings, compared as text.
 */
package stub;

// Stand-in backend, sign-up part: packages, schools, orders, coupons, trial lessons and booked lessons.
// A replacement written from the app's calls; the real backend cannot be had. State lives in memory,
// seeded from stubs/data/schools.json, combos.json, coupons.json and user_coupons.json.

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignupApi {

    public final List<JSONObject> schools = new ArrayList<>();
    public final List<JSONObject> combos = new ArrayList<>();
    public final List<JSONObject> coupons = new ArrayList<>();
    /** Claimed coupons: id, uid, couponId, used ("true"/"false"). */
    public final List<JSONObject> userCoupons = new ArrayList<>();
    /** Orders, newest first: id, uid, orderNum, schoolId, comboId, price, createtime, status ("0" unpaid), coupon. */
    public final List<JSONObject> orders = new ArrayList<>();
    /** Free trial bookings, newest first. */
    public final List<JSONObject> trials = new ArrayList<>();

    void register(Backend b) throws Exception {
        addAll(schools, b.readArray("schools.json"));
        addAll(combos, b.readArray("combos.json"));
        addAll(coupons, b.readArray("coupons.json"));
        JSONArray held = b.readArray("user_coupons.json");
        for (int i = 0; i < held.length(); i++) userCoupons.add(held.getJSONObject(i).put("id", b.newId()));

        b.route("GET", "api/DrivingSchool/Page", r -> Backend.ok(Backend.page(schools, r.p("currentPage"))));
        b.route("GET", "api/DrivingSchool/{}", r -> {
            JSONObject s = find(schools, r.vars[0]);
            return s == null ? Backend.fail("驾校不存在") : Backend.ok(s);
        });

        b.route("GET", "api/Combo", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : combos) {
                list.add(new JSONObject(c.toString()).put("school", schoolRef(c.getString("schoolId"))));
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });

        b.route("POST", "api/UserOrder", r -> {
            if (b.user(r.p("uid")) == null) return Backend.fail("请先登录");
            JSONObject combo = find(combos, r.p("comboId"));
            if (combo == null) return Backend.fail("套餐不存在");
            if (!combo.getString("schoolId").equals(r.p("schoolId"))) return Backend.fail("套餐不属于该驾校");
            try {
                Double.parseDouble(r.p("price"));
            } catch (NumberFormatException e) {
                return Backend.fail("金额不正确");
            }
            JSONObject o = new JSONObject().put("id", b.newId()).put("uid", r.p("uid"))
                    .put("orderNum", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + b.newId())
                    .put("schoolId", r.p("schoolId")).put("comboId", r.p("comboId")).put("price", r.p("price"))
                    .put("createtime", now()).put("status", "0").put("coupon", "");
            synchronized (orders) {
                orders.add(0, o);
            }
            return Backend.ok(o);
        });
        b.route("GET", "api/UserOrder", r -> Backend.ok(Backend.page(byUid(orders, r.p("uid")), r.p("currentPage"))));

        b.route("POST", "api/UserTrial", r -> {
            if (b.user(r.p("uid")) == null) return Backend.fail("请先登录");
            for (String k : new String[]{"name", "idcard", "mobile", "learnTime"}) {
                if (r.p(k).isEmpty()) return Backend.fail("请填写完整信息");
            }
            JSONObject school = find(schools, r.p("schoolid"));
            if (school == null) return Backend.fail("请选择试学驾校");
            if (!b.checkSms(r.p("mobile"), r.p("smsCode"))) return Backend.fail("验证码错误");
            b.smsCodes.remove(r.p("mobile"));
            JSONObject t = new JSONObject().put("id", b.newId()).put("uid", r.p("uid")).put("name", r.p("name"))
                    .put("idcard", r.p("idcard")).put("mobile", r.p("mobile")).put("learnTime", r.p("learnTime"))
                    .put("schoolid", school.getString("id")).put("schoolName", school.getString("name"))
                    .put("status", "0").put("createtime", now());
            synchronized (trials) {
                trials.add(0, t);
            }
            return Backend.ok(t);
        });
        b.route("GET", "api/UserTrial", r -> Backend.ok(new JSONArray(byUid(trials, r.p("uid")))));

        // Coupons on offer (not yet expired), optionally of one school; isGet tells whether uid claimed it.
        b.route("GET", "api/BaseCoupon", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : coupons) {
                if (!valid(c)) continue;
                if (!r.p("schoolId").isEmpty() && !c.getString("schoolId").equals(r.p("schoolId"))) continue;
                list.add(coupon(c).put("isGet", String.valueOf(claim(r.p("uid"), c.getString("id")) != null)));
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });
        b.route("POST", "api/UserCoupon", r -> {
            if (b.user(r.p("uid")) == null) return Backend.fail("请先登录");
            JSONObject c = find(coupons, r.p("couponId"));
            if (c == null || !valid(c)) return Backend.fail("优惠券不存在或已过期");
            synchronized (userCoupons) {
                if (claim(r.p("uid"), c.getString("id")) != null) return Backend.fail("已领取过该优惠券");
                userCoupons.add(0, new JSONObject().put("id", b.newId()).put("uid", r.p("uid"))
                        .put("couponId", c.getString("id")).put("used", "false"));
            }
            return Backend.ok(null);
        });
        // Every claimed coupon of uid, newest first, with its own used / valid state so the app can
        // mark used and expired ones (the app's valid=true parameter filters nothing here).
        b.route("GET", "api/UserCoupon", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject h : byUid(userCoupons, r.p("uid"))) {
                JSONObject c = find(coupons, h.getString("couponId"));
                if (c != null) list.add(coupon(c).put("id", h.getString("id")).put("used", h.getString("used")));
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });

        // Booked lessons, read from the practice part's courses (each holds its students in userIds).
        // A booking's id is "<courseId>_<uid>"; POST api/CourseUser (booking) is the practice part's.
        b.route("GET", "api/CourseUser", r -> {
            List<JSONObject> list = new ArrayList<>();
            synchronized (b) {
                List<JSONObject> courses = b.practiceApi.courses;
                for (int i = courses.size() - 1; i >= 0; i--) {
                    JSONObject c = courses.get(i);
                    if (booked(c, r.p("uid")) >= 0) {
                        list.add(new JSONObject().put("id", c.getString("id") + "_" + r.p("uid"))
                                .put("courseId", c.getString("id")).put("uid", r.p("uid")));
                    }
                }
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });
        b.route("DELETE", "api/CourseUser", r -> {
            String[] key = r.p("id").split("_");
            synchronized (b) {
                JSONObject c = key.length == 2 ? find(b.practiceApi.courses, key[0]) : null;
                int at = c == null ? -1 : booked(c, key[1]);
                if (at < 0) return Backend.fail("预约不存在");
                c.getJSONArray("userIds").remove(at);
            }
            return Backend.ok(null);
        });
    }

    /** Where uid stands in the course's userIds, or -1. */
    private static int booked(JSONObject c, String uid) throws Exception {
        JSONArray ids = c.getJSONArray("userIds");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(uid)) return i;
        }
        return -1;
    }

    private JSONObject coupon(JSONObject c) throws Exception {
        return new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                .put("amount", c.getString("amount")).put("startTime", c.getString("startTime"))
                .put("endTime", c.getString("endTime")).put("valid", String.valueOf(valid(c)))
                .put("school", schoolRef(c.getString("schoolId")));
    }

    /** Whether today lies within the coupon's startTime..endTime (yyyy.MM.dd). */
    private static boolean valid(JSONObject c) {
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        return today.compareTo(c.optString("startTime")) >= 0 && today.compareTo(c.optString("endTime")) <= 0;
    }

    private JSONObject claim(String uid, String couponId) {
        synchronized (userCoupons) {
            for (JSONObject h : userCoupons) {
                if (h.optString("uid").equals(uid) && h.optString("couponId").equals(couponId)) return h;
            }
        }
        return null;
    }

    private JSONObject schoolRef(String id) throws Exception {
        JSONObject s = find(schools, id);
        return new JSONObject().put("id", id).put("name", s == null ? "" : s.getString("name"));
    }

    static JSONObject find(List<JSONObject> list, String id) {
        synchronized (list) {
            for (JSONObject o : list) {
                if (o.optString("id").equals(id)) return o;
            }
        }
        return null;
    }

    static List<JSONObject> byUid(List<JSONObject> list, String uid) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (list) {
            for (JSONObject o : list) {
                if (o.optString("uid").equals(uid)) out.add(o);
            }
        }
        return out;
    }

    private static void addAll(List<JSONObject> into, JSONArray a) throws Exception {
        for (int i = 0; i < a.length(); i++) into.add(a.getJSONObject(i));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}

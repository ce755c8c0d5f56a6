/*
 * Serves the course, coach, review and report routes from three in-memory lists. Only the courses
 * list is seeded, from courses.json when register runs. A booking is a student id added to a
 * course's userIds array. Each course view is built afresh: it looks up the coach and each booked
 * student in b.users and works out the star average from reviews. New courses, deletions,
 * bookings, coach selections, reviews and reports are all changed under a lock on the Backend
 * object b. SignupApi takes the same lock when it lists or cancels bookings in these courses.
 */
package stub;

// Stand-in backend, practice part: courses, bookings, coaches, reviews and reports.
// A replacement for the real backend, which cannot be had; state lives in memory.

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PracticeApi {

    /** Courses: id, uid (the coach), day, time, address, totalCount, userIds (JSONArray of student ids). */
    public final List<JSONObject> courses = new ArrayList<>();
    /** Reviews: id, uid, teachId, content, starCount, createtime. */
    public final List<JSONObject> reviews = new ArrayList<>();
    /** Reports: id, uid, techId, content, imgurl, createtime. */
    public final List<JSONObject> reports = new ArrayList<>();

    void register(Backend b) throws Exception {
        JSONArray seed = b.readArray("courses.json");
        for (int i = 0; i < seed.length(); i++) courses.add(seed.getJSONObject(i));

        // a coach's own courses, or the courses of a student's coach; newest first
        b.route("GET", "api/Course", r -> {
            JSONObject u = b.user(r.p("uid"));
            if (u == null) return Backend.fail("用户不存在");
            String coach = "1".equals(u.optString("type")) ? u.optString("id") : u.optString("teacherid");
            List<JSONObject> list = new ArrayList<>();
            synchronized (b) {
                for (int i = courses.size() - 1; i >= 0; i--) {
                    if (!coach.isEmpty() && courses.get(i).optString("uid").equals(coach)) list.add(view(b, courses.get(i)));
                }
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });
        b.route("GET", "api/Course/{}", r -> {
            JSONObject c = course(b, r.vars[0]);
            return c == null ? Backend.fail("课程不存在") : Backend.ok(view(b, c));
        });
        b.route("POST", "api/Course", r -> {
            JSONObject u = b.user(r.p("uid"));
            if (u == null || !"1".equals(u.optString("type"))) return Backend.fail("只有教练可以发布课程");
            if (r.p("day").isEmpty() || r.p("time").isEmpty() || r.p("address").isEmpty()) return Backend.fail("课程信息不完整");
            if (count(r.p("totalCount")) <= 0) return Backend.fail("学生数量不正确");
            JSONObject c = new JSONObject().put("id", b.newId()).put("uid", u.getString("id")).put("day", r.p("day"))
                    .put("time", r.p("time")).put("address", r.p("address"))
                    .put("totalCount", String.valueOf(count(r.p("totalCount")))).put("userIds", new JSONArray());
            synchronized (b) {
                courses.add(c);
            }
            return Backend.ok(view(b, c));
        });
        b.route("DELETE", "api/Course", r -> {
            synchronized (b) {
                JSONObject c = course(b, r.p("id"));
                if (c == null) return Backend.fail("课程不存在");
                courses.remove(c);
            }
            return Backend.ok(null);
        });
        b.route("POST", "api/CourseUser", r -> {
            synchronized (b) {
                JSONObject c = course(b, r.p("courseId"));
                JSONObject u = b.user(r.p("uid"));
                if (c == null) return Backend.fail("课程不存在");
                if (u == null) return Backend.fail("用户不存在");
                JSONArray ids = c.getJSONArray("userIds");
                for (int i = 0; i < ids.length(); i++) {
                    if (ids.getString(i).equals(u.getString("id"))) return Backend.fail("您已经约过该课程了！");
                }
                if (ids.length() >= count(c.getString("totalCount"))) return Backend.fail("该课程人数已满");
                ids.put(u.getString("id"));
            }
            return Backend.ok(null);
        });

        // one route for both reads: ?uid= gives a user's info, ?type=1 the coach list with stars
        b.route("GET", "api/WebUser", r -> {
            if (!r.p("uid").isEmpty()) {
                JSONObject u = b.user(r.p("uid"));
                return u == null ? Backend.fail("用户不存在") : Backend.ok(UserApi.shared(u));
            }
            List<JSONObject> list = new ArrayList<>();
            synchronized (b) {
                for (JSONObject u : b.users) {
                    if (u.optString("type").equals(r.p("type").isEmpty() ? "1" : r.p("type"))) {
                        list.add(new JSONObject().put("id", u.getString("id")).put("nickname", u.optString("nickname"))
                                .put("imgurl", u.optString("imgurl")).put("mobile", u.optString("mobile"))
                                .put("starCount", starCount(u.getString("id"))));
                    }
                }
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });
        b.route("POST", "api/WebUser/Select", r -> {
            JSONObject u = b.user(r.p("uid"));
            JSONObject t = b.user(r.p("teaId"));
            if (u == null) return Backend.fail("用户不存在");
            if (t == null || !"1".equals(t.optString("type"))) return Backend.fail("教练不存在");
            if ("1".equals(u.optString("type"))) return Backend.fail("教练不能选择教练");
            synchronized (b) {
                u.put("teacherid", t.getString("id")).put("status", "2");
            }
            return Backend.ok(null);
        });

        b.route("GET", "api/UserPj", r -> {
            List<JSONObject> list = new ArrayList<>();
            synchronized (b) {
                for (int i = reviews.size() - 1; i >= 0; i--) {
                    JSONObject pj = reviews.get(i);
                    if (!pj.optString("teachId").equals(r.p("teachId"))) continue;
                    JSONObject u = b.user(pj.getString("uid"));
                    list.add(new JSONObject(pj.toString()).put("nickname", u == null ? "" : u.optString("nickname"))
                            .put("imgurl", u == null ? "" : u.optString("imgurl")));
                }
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });
        b.route("POST", "api/UserPj", r -> {
            JSONObject t = b.user(r.p("teachId"));
            if (b.user(r.p("uid")) == null) return Backend.fail("用户不存在");
            if (t == null || !"1".equals(t.optString("type"))) return Backend.fail("教练不存在");
            if (r.p("content").trim().isEmpty()) return Backend.fail("评价内容不能为空");
            int star = count(r.p("starCount"));
            if (star < 1 || star > 5) return Backend.fail("评分应为1到5星");
            synchronized (b) {
                reviews.add(new JSONObject().put("id", b.newId()).put("uid", r.p("uid")).put("teachId", t.getString("id"))
                        .put("content", r.p("content")).put("starCount", String.valueOf(star)).put("createtime", now()));
                t.put("starCount", starCount(t.getString("id")));
            }
            return Backend.ok(null);
        });

        b.route("POST", "api/UserReport", r -> {
            JSONObject t = b.user(r.p("techId"));
            if (b.user(r.p("uid")) == null) return Backend.fail("用户不存在");
            if (t == null || !"1".equals(t.optString("type"))) return Backend.fail("教练不存在");
            if (r.p("content").trim().isEmpty() && r.p("imgurl").isEmpty()) return Backend.fail("举报内容不能为空");
            synchronized (b) {
                reports.add(new JSONObject().put("id", b.newId()).put("uid", r.p("uid")).put("techId", t.getString("id"))
                        .put("content", r.p("content")).put("imgurl", r.p("imgurl")).put("createtime", now()));
            }
            return Backend.ok(null);
        });
    }

    /** A course as the app reads it: its fields, the booked users and the coach's name, picture and stars. */
    private JSONObject view(Backend b, JSONObject c) throws Exception {
        JSONObject coach = b.user(c.getString("uid"));
        JSONArray users = new JSONArray();
        JSONArray ids = c.getJSONArray("userIds");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject u = b.user(ids.getString(i));
            if (u == null) continue;
            users.put(new JSONObject().put("uid", u.getString("id")).put("nickname", u.optString("nickname"))
                    .put("mobile", u.optString("mobile")).put("imgurl", u.optString("imgurl")));
        }
        return new JSONObject().put("id", c.getString("id")).put("uid", c.getString("uid"))
                .put("day", c.getString("day")).put("time", c.getString("time")).put("address", c.getString("address"))
                .put("totalCount", c.getString("totalCount")).put("users", users)
                .put("nickname", coach == null ? "" : coach.optString("nickname"))
                .put("imgurl", coach == null ? "" : coach.optString("imgurl"))
                .put("mobile", coach == null ? "" : coach.optString("mobile")).put("studentCount", String.valueOf(users.length()))
                .put("starCount", starCount(c.getString("uid")));
    }

    /** The average of the coach's review stars, one decimal ("0" without reviews). */
    public String starCount(String teachId) {
        int sum = 0, n = 0;
        for (JSONObject pj : reviews) {
            if (pj.optString("teachId").equals(teachId)) {
                sum += count(pj.optString("starCount"));
                n++;
            }
        }
        return n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", sum / (double) n);
    }

    private JSONObject course(Backend b, String id) {
        synchronized (b) {
            for (JSONObject c : courses) {
                if (c.optString("id").equals(id)) return c;
            }
        }
        return null;
    }

    private static int count(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}

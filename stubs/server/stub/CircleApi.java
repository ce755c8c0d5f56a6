package stub;

// Stand-in backend, friend circle and personal center part: posts, replies, likes and feedback
// (api/FriendCircle), profile edits (api/WebUser/Info/{id}), coach applications (api/WebUser/Apply)
// and binding a new phone (api/WebUser/ChangeMobile). Seed posts come from stubs/data/circle.json.

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CircleApi {

    /** A post with its likers and replies (replies keep the order they were made in). */
    public static class Post {
        public final JSONObject data;
        public final Set<String> zan = new LinkedHashSet<>();
        public final List<JSONObject> replies = new ArrayList<>();

        Post(JSONObject data) {
            this.data = data;
        }
    }

    /** Posts, newest first. */
    public final List<Post> posts = new ArrayList<>();
    public final List<JSONObject> feedbacks = new ArrayList<>();

    void register(Backend b) throws Exception {
        JSONArray seed = b.readArray("circle.json");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            Post p = new Post(item(s.getString("id"), s.getString("uid"), s.getString("content"), s.optString("imgurl"), "", "", "", s.getString("createtime")));
            JSONArray zan = s.getJSONArray("zan");
            for (int j = 0; j < zan.length(); j++) p.zan.add(zan.getString(j));
            JSONArray replies = s.getJSONArray("replies");
            for (int j = 0; j < replies.length(); j++) {
                JSONObject r = replies.getJSONObject(j);
                p.replies.add(item(r.getString("id"), r.getString("uid"), r.getString("content"), "", r.getString("replyid"), r.getString("replyuid"), p.data.getString("id"), r.getString("createtime")));
            }
            posts.add(p);
        }

        b.route("GET", "api/FriendCircle", r -> {
            boolean own = !r.p("uid").isEmpty();
            String asker = own ? r.p("uid") : r.p("loginUid");
            List<JSONObject> list = new ArrayList<>();
            synchronized (this) {
                for (Post p : posts) {
                    if (!own || p.data.getString("uid").equals(asker)) list.add(show(b, p, asker));
                }
            }
            return Backend.ok(Backend.page(list, r.p("currentPage")));
        });

        // A new post (imgurl sent), a reply (circleId sent) or feedback (neither).
        b.route("POST", "api/FriendCircle", r -> {
            String uid = r.p("uid");
            String content = r.p("content").trim();
            if (b.user(uid) == null) return Backend.fail("请先登录");
            synchronized (this) {
                if (!r.p("circleId").isEmpty()) {
                    Post p = find(r.p("circleId"));
                    if (p == null) return Backend.fail("该说说已删除");
                    if (content.isEmpty()) return Backend.fail("回复内容不能为空");
                    String replyUid = b.user(r.p("replyuid")) == null ? p.data.getString("uid") : r.p("replyuid");
                    JSONObject reply = item(b.newId(), uid, content, "", r.p("replyid"), replyUid, p.data.getString("id"), now());
                    p.replies.add(reply);
                    return Backend.ok(named(b, reply));
                }
                if (r.params.containsKey("imgurl")) {
                    if (content.isEmpty() && r.p("imgurl").isEmpty()) return Backend.fail("发布内容不能为空");
                    Post p = new Post(item(b.newId(), uid, content, r.p("imgurl"), "", "", "", now()));
                    posts.add(0, p);
                    return Backend.ok(show(b, p, uid));
                }
                if (content.isEmpty()) return Backend.fail("反馈内容不能为空");
                JSONObject feedback = new JSONObject().put("id", b.newId()).put("uid", uid).put("content", content).put("createtime", now());
                feedbacks.add(feedback);
                return Backend.ok(feedback);
            }
        });

        // Deletes a post (with its replies) or a single reply.
        b.route("DELETE", "api/FriendCircle", r -> {
            String id = r.p("id");
            synchronized (this) {
                for (Post p : posts) {
                    if (p.data.getString("id").equals(id)) {
                        posts.remove(p);
                        return Backend.ok(null);
                    }
                    for (JSONObject reply : p.replies) {
                        if (reply.getString("id").equals(id)) {
                            p.replies.remove(reply);
                            return Backend.ok(null);
                        }
                    }
                }
            }
            return Backend.fail("该说说已删除");
        });

        // Likes the post, or takes the like back when the user already liked it.
        b.route("POST", "api/FriendCircle/Zan", r -> {
            String uid = r.p("uid");
            if (b.user(uid) == null) return Backend.fail("请先登录");
            synchronized (this) {
                Post p = find(r.p("circleId"));
                if (p == null) return Backend.fail("该说说已删除");
                if (!p.zan.remove(uid)) p.zan.add(uid);
                return Backend.ok(show(b, p, uid));
            }
        });

        b.route("POST", "api/WebUser/Info/{}", r -> {
            JSONObject u = b.user(r.vars[0]);
            if (u == null) return Backend.fail("用户不存在");
            synchronized (b) {
                for (String k : new String[]{"nickname", "imgurl", "sex", "idcard"}) u.put(k, r.p(k).trim());
            }
            return Backend.ok(UserApi.shared(u));
        });

        b.route("POST", "api/WebUser/Apply", r -> {
            JSONObject u = b.user(r.p("uid"));
            if (u == null) return Backend.fail("用户不存在");
            if ("1".equals(u.optString("type"))) return Backend.fail("您已经是教练了");
            synchronized (b.userApi.applications) {
                if (!b.userApi.applications.contains(r.p("uid"))) b.userApi.applications.add(r.p("uid"));
            }
            return Backend.ok(null);
        });

        b.route("POST", "api/WebUser/ChangeMobile", r -> {
            String mobile = r.p("mobile");
            JSONObject u = b.user(r.p("uid"));
            if (u == null) return Backend.fail("用户不存在");
            if (!mobile.matches("1\\d{10}")) return Backend.fail("手机号格式不正确");
            if (!b.checkSms(mobile, r.p("smsCode"))) return Backend.fail("验证码错误");
            JSONObject other = UserApi.byMobile(b, mobile);
            if (other != null && other != u) return Backend.fail("该手机号已被绑定");
            synchronized (b) {
                u.put("mobile", mobile);
            }
            b.smsCodes.remove(mobile);
            return Backend.ok(UserApi.shared(u));
        });
    }

    public synchronized Post find(String id) {
        for (Post p : posts) {
            if (p.data.optString("id").equals(id)) return p;
        }
        return null;
    }

    private static JSONObject item(String id, String uid, String content, String imgurl, String replyid, String replyuid, String circleId, String createtime) throws Exception {
        return new JSONObject().put("id", id).put("uid", uid).put("content", content).put("imgurl", imgurl)
                .put("replyid", replyid).put("replyuid", replyuid).put("circleId", circleId).put("createtime", createtime);
    }

    /** A post as the app reads it: like state for the asking user, like count, replies with names. */
    private JSONObject show(Backend b, Post p, String asker) throws Exception {
        JSONObject o = named(b, p.data);
        o.put("zan", String.valueOf(p.zan.contains(asker))).put("zanCount", p.zan.size());
        JSONArray replies = new JSONArray();
        for (JSONObject reply : p.replies) replies.put(named(b, reply));
        o.put("friendCircles", replies);
        return o;
    }

    /** A copy of the item with the writer's and the replied-to user's names and avatars ("" when unknown). */
    private static JSONObject named(Backend b, JSONObject item) throws Exception {
        JSONObject o = new JSONObject(item.toString());
        JSONObject writer = b.user(item.getString("uid"));
        JSONObject replied = b.user(item.getString("replyuid"));
        o.put("name", name(writer)).put("userImgurl", writer == null ? "" : writer.optString("imgurl"))
                .put("replyName", name(replied)).put("replyUserImgUrl", replied == null ? "" : replied.optString("imgurl"))
                .put("zan", "false").put("zanCount", 0).put("friendCircles", new JSONArray());
        return o;
    }

    private static String name(JSONObject u) {
        if (u == null) return "";
        String nickname = u.optString("nickname");
        return nickname.isEmpty() ? u.optString("name") : nickname;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}

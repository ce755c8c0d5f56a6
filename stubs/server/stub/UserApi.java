/*
 * Handles register, login, password reset and picture upload against b.users, which is seeded from
 * users.json. Register and reset first check the SMS code with b.checkSms and remove it once it is
 * used. User replies pass through shared, so they carry only the ten KEYS.
 */
package stub;

// Stand-in backend, user part: SMS codes, register, log in, reset password and picture uploads (file/img).

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UserApi {

    public final List<String> applications = new ArrayList<>();

    static final String[] KEYS = {"id", "mobile", "name", "nickname", "imgurl", "idcard", "sex", "type", "teacherid", "status"};

    void register(Backend b) throws Exception {
        JSONArray seed = b.readArray("users.json");
        for (int i = 0; i < seed.length(); i++) b.users.add(seed.getJSONObject(i));

        b.route("POST", "api/WebUser/SMSCode/{}", r -> {
            if (!r.vars[0].matches("1\\d{10}")) return Backend.fail("手机号格式不正确");
            b.smsCode(r.vars[0]);
            return Backend.ok(null);
        });
        b.route("POST", "api/WebUser", r -> {
            String mobile = r.p("mobile");
            if (mobile.isEmpty() || r.p("password").isEmpty()) return Backend.fail("手机号和密码不能为空");
            if (!b.checkSms(mobile, r.p("smsCode"))) return Backend.fail("验证码错误");
            if (byMobile(b, mobile) != null) return Backend.fail("该手机号已注册");
            JSONObject u = new JSONObject();
            for (String k : KEYS) u.put(k, "");
            u.put("id", b.newId()).put("mobile", mobile).put("password", r.p("password"))
                    .put("nickname", "学员" + mobile.substring(mobile.length() - 4)).put("type", "0").put("status", "0")
                    .put("schoolStr", r.p("schoolStr")).put("schoolNum", r.p("schoolNum")).put("starCount", "0");
            synchronized (b) {
                b.users.add(u);
            }
            b.smsCodes.remove(mobile);
            return Backend.ok(shared(u));
        });
        b.route("POST", "api/WebUser/Login/Password", r -> {
            JSONObject u = byMobile(b, r.p("mobile"));
            if (u == null || !u.getString("password").equals(r.p("password"))) return Backend.fail("手机号或密码错误");
            return Backend.ok(shared(u));
        });
        b.route("POST", "api/WebUser/ResetPassword", r -> {
            JSONObject u = byMobile(b, r.p("mobile"));
            if (u == null) return Backend.fail("该手机号未注册");
            if (!b.checkSms(r.p("mobile"), r.p("smsCode"))) return Backend.fail("验证码错误");
            if (r.p("password").isEmpty()) return Backend.fail("密码不能为空");
            u.put("password", r.p("password"));
            b.smsCodes.remove(r.p("mobile"));
            return Backend.ok(null);
        });
        b.route("POST", "file/img", r -> {
            String name = b.newId() + ".jpg";
            b.storage.put("upload/" + name, multipartFile(r));
            return Backend.ok(null).put("body", "upload/" + name);
        });
    }

    /** The ten keys the app stores for the user; "" where a value is missing. */
    public static JSONObject shared(JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : KEYS) o.put(k, u.optString(k, ""));
        return o;
    }

    static JSONObject byMobile(Backend b, String mobile) {
        synchronized (b) {
            for (JSONObject u : b.users) {
                if (u.optString("mobile").equals(mobile)) return u;
            }
        }
        return null;
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    static byte[] multipartFile(Backend.Req r) {
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) return r.body;
        byte[] boundary = ("--" + r.contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1))) + 4;
        int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}

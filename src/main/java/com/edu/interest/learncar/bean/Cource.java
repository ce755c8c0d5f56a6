/*
 * Holds one course parsed from server JSON: the coach and lesson fields as plain strings, plus the
 * booked users. createByJson is the only code that fills the fields, since there are no setters.
 * getUsers returns the live list, so a caller's changes show in the course.
 */
package com.edu.interest.learncar.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A practice lesson a coach publishes, with the students who booked it. */
public class Cource {

    private String id;
    private String uid;
    private String nickname;
    private String imgurl;
    private String starCount;
    private String address;
    private String day;
    private String time;
    private String totalCount;
    private ArrayList<User> users = new ArrayList<User>();

    /** Builds a course from a JSON object; missing keys become "", users an empty list. */
    public static Cource createByJson(JSONObject obj) {
        Cource cource = new Cource();
        cource.id = obj.optString("id", "");
        cource.uid = obj.optString("uid", "");
        cource.nickname = obj.optString("nickname", "");
        cource.imgurl = obj.optString("imgurl", "");
        // The two count fields fall back to "0", not "", so a missing count still reads as a
        // number.
        cource.starCount = obj.optString("starCount", "0");
        cource.address = obj.optString("address", "");
        cource.day = obj.optString("day", "");
        cource.time = obj.optString("time", "");
        cource.totalCount = obj.optString("totalCount", "0");
        // Entries that are not JSON objects are skipped. A user's uid falls back to its "id" key
        // and then to "", e.g. {"id":"5"} gives uid "5".
        JSONArray array = obj.optJSONArray("users");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject u = array.optJSONObject(i);
                if (u == null) continue;
                User user = new User();
                user.setUid(u.optString("uid", u.optString("id", "")));
                user.setNickname(u.optString("nickname", ""));
                user.setMobile(u.optString("mobile", ""));
                user.setImgurl(u.optString("imgurl", ""));
                cource.users.add(user);
            }
        }
        return cource;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getStarCount() {
        return starCount;
    }

    public String getAddress() {
        return address;
    }

    public String getDay() {
        return day;
    }

    public String getTime() {
        return time;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public ArrayList<User> getUsers() {
        return users;
    }
}

/*
 * Carries a user's uid, nickname, mobile number and image path, and implements Parcelable so that
 * lists of users can travel in Intent extras, as StudentActivity reads them.
 */
package com.edu.interest.learncar.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** A student who booked a course. */
public class User implements Parcelable {

    private String uid;
    private String nickname;
    private String mobile;
    private String imgurl;

    public User() {
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them; changing one order
     * without the other would shift values between fields.
     */
    protected User(Parcel in) {
        uid = in.readString();
        nickname = in.readString();
        mobile = in.readString();
        imgurl = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Lets the platform build typed User arrays when it unparcels lists.
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, as the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(mobile);
        dest.writeString(imgurl);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }
}

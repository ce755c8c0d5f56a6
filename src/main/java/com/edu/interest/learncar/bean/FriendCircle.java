/*
 * Holds one post or reply of a circle feed as plain string fields, filled either through setters
 * or in one pass by createByJson from a JSONObject. createByJson reads each scalar key with an
 * empty-string fallback, then builds the friendCircles list by calling itself on every array
 * element, so a post carries its replies as a tree of the same type. toString prints that whole
 * tree, because the list's own toString calls toString on each nested entry.
 */
package com.edu.interest.learncar.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendCircle {
	private String id;
	private String uid; // 发表人id
	private String content;// 发表内容
	private String createtime;// 发表时间
	private String replyid; // 回复人id
	private String replyuid;// 回复人被回复人id
	/**
	 * createByJson fills this from the JSON key zan, not isZan; it is kept as text, so any check
	 * on it compares strings.
	 */
	private String isZan; //标识自己是否点赞
	
	private String imgurl; //所发说说图片url
	/**
	 * Kept as a string, not a number: createByJson copies the zanCount value as text, and a
	 * missing key gives an empty string.
	 */
	private String zanCount; //点赞数
	
	private String circleId; //圈子Id
	private List<FriendCircle> friendCircles; //相关回复
	
	private String name;//发表人姓名
	private String replyName;//回复人姓名
	private String userImgurl;//发表人头像
	private String replyUserImgUrl;//回复人头像
	
	/**
	 * Public and mutable with a default of 3; neither createByJson nor toString touches it, so
	 * parsed objects keep 3 until a caller changes it.
	 */
	public int showReplyCount = 3; // 显示回复条数
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getReplyid() {
		return replyid;
	}
	public void setReplyid(String replyid) {
		this.replyid = replyid;
	}
	public String getReplyuid() {
		return replyuid;
	}
	public void setReplyuid(String replyuid) {
		this.replyuid = replyuid;
	}
	
	
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getZanCount() {
		return zanCount;
	}
	public void setZanCount(String zanCount) {
		this.zanCount = zanCount;
	}
	public String getCircleId() {
		return circleId;
	}
	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}
	public List<FriendCircle> getFriendCircles() {
		return friendCircles;
	}
	public void setFriendCircles(List<FriendCircle> friendCircles) {
		this.friendCircles = friendCircles;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getReplyName() {
		return replyName;
	}
	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}
	public String getUserImgurl() {
		return userImgurl;
	}
	public void setUserImgurl(String userImgurl) {
		this.userImgurl = userImgurl;
	}
	public String getReplyUserImgUrl() {
		return replyUserImgUrl;
	}
	public void setReplyUserImgUrl(String replyUserImgUrl) {
		this.replyUserImgUrl = replyUserImgUrl;
	}
	
	public String getIsZan() {
		return isZan;
	}
	public void setIsZan(String isZan) {
		this.isZan = isZan;
	}
	
	@Override
	public String toString() {
		return "FriendCircle [id=" + id + ", uid=" + uid + ", content="
				+ content + ", createtime=" + createtime + ", replyid="
				+ replyid + ", replyuid=" + replyuid + ", imgurl=" + imgurl
				+ ", zanCount=" + zanCount + ", circleId=" + circleId
				+ ", friendCircles=" + friendCircles + ", name=" + name
				+ ", replyName=" + replyName + ", userImgurl=" + userImgurl
				+ ", replyUserImgUrl=" + replyUserImgUrl + "]";
	}
	
	/**
	 * A missing key yields an empty string rather than null for every scalar field. A null obj
	 * throws NullPointerException, which the JSONException catch does not trap.
	 */
	public static FriendCircle createByJson(JSONObject obj){
		FriendCircle friendCircle = new FriendCircle();
		try {
			friendCircle.id = obj.optString("id","");
			friendCircle.uid = obj.optString("uid","");
			friendCircle.content = obj.optString("content", "");
			friendCircle.createtime = obj.optString("createtime","");
			friendCircle.replyid = obj.optString("replyid","");
			friendCircle.replyuid= obj.optString("replyuid","");
			friendCircle.imgurl = obj.optString("imgurl","");
			friendCircle.zanCount = obj.optString("zanCount","");
			friendCircle.circleId = obj.optString("circleId","");
			friendCircle.name = obj.optString("name","");
			friendCircle.replyName = obj.optString("replyName","");
			friendCircle.userImgurl = obj.optString("userImgurl","");
			friendCircle.replyUserImgUrl = obj.optString("replyUserImgUrl","");
			friendCircle.isZan = obj.optString("zan", "");
			// optJSONArray gives null when the key is absent or holds something other than an
			// array, so the reply list stays empty in those cases.
			JSONArray  fcs = obj.optJSONArray("friendCircles");
			List<FriendCircle> list = new ArrayList<FriendCircle>();
			if(fcs != null){
				for(int i = 0; i < fcs.length(); i++){
					// getJSONObject throws JSONException if element i is not an object; the catch
					// then returns the object with its strings set but friendCircles still null,
					// since the list is assigned only after the loop. Example: an array [{...}, 5]
					// fails at i = 1 and the reply parsed at i = 0 is dropped.
					FriendCircle fc = createByJson(fcs.getJSONObject(i));
					list.add(fc);
				}
			}
			friendCircle.friendCircles = list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendCircle;
	}
	
}

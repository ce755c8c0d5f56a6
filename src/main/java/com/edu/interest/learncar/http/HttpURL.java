/*
 * Collects the backend endpoint addresses as string constants. Every endpoint except ImageUrl is
 * built by appending a path to the private BaseUrl, so changing BaseUrl changes all of them. Some
 * constants are complete requests, such as GET_BANNER, which fixes currentPage=1 in its query.
 * Others end in '/' and become a full address only once a further path segment is appended.
 * Several constants share one address, for example GET_EVALUATE and POST_EVALUATE, and the
 * FriendCircle and Course entries, so the HTTP method the request uses is what tells them apart.
 */
package com.edu.interest.learncar.http;

/**
 * Each field is a static final String built from literals, so it is a compile-time constant that
 * the compiler copies into the code that reads it; code using these values must be recompiled
 * after an address changes.
 */
public class HttpURL {
    //当前版本
    private static final String BaseUrl = "http://backend.example:8080/drive-api/";
    //图片路径
    public static final String ImageUrl = "http://backend.example:8080/storage/";
    //获取轮播图
    public static final String GET_BANNER = BaseUrl + "api/Banner?currentPage=1";
    //获取学车知识视频
    public static final String GET_VIDEOLIST=BaseUrl+"api/Video/List";
    //获取学车流程
    public static final String GET_TRAIN=BaseUrl+"api/Jztk";
    //获取学车流程更新
    public static final String GET_TRAIN_VERSION=BaseUrl+"api/AppVersion/Jztk";
    //获取驾校
    public static final String GET_SCHOOL = BaseUrl + "api/DrivingSchool/Page?currentPage=1";
    /**
     * Uses the same DrivingSchool path as GET_SCHOOL, but without the Page segment and query, and
     * ends in '/', so a trailing path segment completes it.
     */
    public static final String GET_SCHOOL_BYID = BaseUrl + "api/DrivingSchool/";
    //获取指导教练信息
    public static final String GET_TEACHER = BaseUrl + "api/WebUser";
    //登录
    public static final String LOGIN = BaseUrl + "api/WebUser/Login/Password";
    //短信
    public static final String SMS_CODE = BaseUrl + "api/WebUser/SMSCode/";
    //注册
    public static final String REGISTER = BaseUrl + "api/WebUser";
    //+图片上传（头像、意见等）
    public static final String IMAGE_UPLOAD = BaseUrl + "file/img";
    //+修改密码
    public static final String RESETPWD = BaseUrl + "api/WebUser/ResetPassword";
    //重置手机号
    public static final String RESETMOBILE = BaseUrl + "api/WebUser/ChangeMobile";
    //刷新用户信息
    public static final String REFRESH_USERINFO = BaseUrl + "api/WebUser/";
    //获取实训基地
    public static final String GET_SKILL_URL = BaseUrl + "api/Caozuo";
    //+编辑用户信息
    public static final String EDIT_USERINFO = BaseUrl + "api/WebUser/Info/";
    //报名驾校
    public static final String APPLY=BaseUrl+"api/WebUser/Apply";
    //选择教练
    public static final String CHOOSE_TEACHER=BaseUrl+"api/WebUser/Select";
    //问题报告
    public static final String POST_REPORT=BaseUrl+"api/UserReport";
    //预约教练
    public static final String POST_USER_TRIAL=BaseUrl + "api/UserTrial";
    //预约教练记录
    public static final String GET_USER_TRIAL=BaseUrl + "api/UserTrial";
    //获取教练评价
    public static final String GET_EVALUATE=BaseUrl+"api/UserPj";
    //+获取用户优惠券
    public static final String GET_USER_COUPON = BaseUrl + "api/UserCoupon";
    //+获取优惠券信息
    public static final String GET_COUPON = BaseUrl + "api/BaseCoupon";
    //评价
    public static final String POST_EVALUATE=BaseUrl+"api/UserPj";
    //获取好友圈
    public static final String GET_FRIEND_CIRCLE=BaseUrl+"api/FriendCircle";
    //评论好友圈
    public static final String POST_FRIEND_CIRCLE=BaseUrl+"api/FriendCircle";
    //点赞好友圈
    public static final String POST_FRIEND_CIRCLE_ZAN=BaseUrl+"api/FriendCircle/Zan";
    //删掉自己好友圈
    public static final String DELETE_FRIEND_CIRCLE=BaseUrl+"api/FriendCircle";
    //获取活动
    public static final String GET_COURSE=BaseUrl+"api/Course";
    //报名活动
    public static final String POST_COURSE=BaseUrl+"api/Course";
    //删掉活动
    public static final String DELETE_COURSE=BaseUrl+"api/Course";
    //活动通过用户ID获取报名用户
    public static final String GET_COURSE_USER=BaseUrl+"api/CourseUser";
    //通过用户ID删除活动
    public static final String DELETE_COURSE_USER=BaseUrl+"api/CourseUser";
    //报名活动
    public static final String POST_COURSE_USER=BaseUrl+"api/CourseUser";
    //获取套餐
    public static final String GET_COMBO=BaseUrl+"api/Combo";
    //获取课程信息
    public static final String GET_USER_ORDER=BaseUrl+"api/UserOrder";
    //报名课程信息
    public static final String POST_USER_ORDER=BaseUrl+"api/UserOrder";
}

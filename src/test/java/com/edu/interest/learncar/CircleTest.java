/*
 * Drives the friend-circle tab, the user's own post list and the personal-center screens under
 * Robolectric against the stub backend, logged in as user "1". Most tests host a fragment in a
 * bare FragmentActivity and read rows straight from the list's adapter. They poll with waitFor or
 * waitForToast until background answers arrive. Tests that change the backend's user record or
 * posts put them back at the end, so later tests see the seeded data. Helpers use reflection to
 * reach private state the screens do not expose, such as the handler queue and the pull-up
 * listener.
 */
package com.edu.interest.learncar;

import static com.edu.interest.learncar.TestSupport.backend;
import static com.edu.interest.learncar.TestSupport.choose;
import static com.edu.interest.learncar.TestSupport.pickGalleryPhoto;
import static com.edu.interest.learncar.TestSupport.loginAs;
import static com.edu.interest.learncar.TestSupport.waitFor;
import static com.edu.interest.learncar.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.bean.FriendCircle;
import com.edu.interest.learncar.http.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.Backend;
import stub.CircleApi;

/** The friend circle (考友圈), the 我的 tab and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

    /**
     * Picture bytes read from the stub storage folder, used both as the gallery pick and as the
     * crop result.
     */
    private byte[] png;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // backend() runs before loginAs. "1" is the uid the tests later look for in likes, posts
        // and the backend's user record.
        backend();
        loginAs("1");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        png = Files.readAllBytes(Paths.get("stubs/data/storage/circle/exam.png"));
        // the host's storage and its permission, as a phone with an SD card grants them
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static ActivityController<FragmentActivity> host(Fragment f) {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its view exists as soon as host
        // returns.
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return c;
    }

    /** The list's own adapter (the pull-to-refresh list wraps it with its loading headers). */
    private static BaseAdapter adapter(View root) {
        ListView lv = ((PullToRefreshListView) root.findViewById(R.id.lv_friend_circle)).getRefreshableView();
        ListAdapter a = lv.getAdapter();
        // The wrapper counts the header rows, which would shift every position that indexOf and
        // row use, so it is unwrapped.
        return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    /** Opens the 考友圈 tab and waits until its list has loaded. */
    private static View circle(ActivityController<?>[] hostOut) {
        return circle(hostOut, new CarMallFragment());
    }

    private static View circle(ActivityController<?>[] hostOut, CarMallFragment f) {
        ActivityController<FragmentActivity> a = host(f);
        // hostOut is an out-parameter for tests that later pause, resume or destroy the host; null
        // means the caller does not need it.
        if (hostOut != null) hostOut[0] = a;
        // Returns only once the list holds at least one post, so every later lookup sees loaded
        // data.
        waitFor(() -> adapter(f.getView()).getCount() > 0);
        return f.getView();
    }

    private static int indexOf(View root, String id) {
        BaseAdapter a = adapter(root);
        for (int i = 0; i < a.getCount(); i++) {
            // Linear search by post id; -1 means the post is not in the list, which the delete and
            // feedback tests assert.
            if (((FriendCircle) a.getItem(i)).getId().equals(id)) return i;
        }
        return -1;
    }

    private static FriendCircle post(View root, String id) {
        return (FriendCircle) adapter(root).getItem(indexOf(root, id));
    }

    /** The list row of a post as the list draws it. */
    private static View row(View root, String id) {
        // A null convertView builds a fresh row on each call, so tests call row again after any
        // change instead of reusing an old view.
        return adapter(root).getView(indexOf(root, id), null, (ViewGroup) root.findViewById(R.id.lv_friend_circle));
    }

    /** The reply bar: the screen's own ll_reply, not one of the rows' reply lists. */
    private static View bar(View root) {
        ViewGroup g = (ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Only direct children of the root are checked, because the rows' reply lists share
            // the id ll_reply and findViewById could return one of them.
            if (g.getChildAt(i).getId() == R.id.ll_reply) return g.getChildAt(i);
        }
        throw new AssertionError("no reply bar");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    /** Messages of this kind that the screen's mHandler has waiting on the main looper. */
    private static int pending(Object screen, int what) {
        Handler h = ReflectionHelpers.getField(screen, "mHandler");
        int n = 0;
        // Walks the main looper's private message list through mMessages and next, counting
        // messages with this target and what; it sees only messages still queued, not ones already
        // handled.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() == h && m.what == what) n++;
        }
        return n;
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    /** The class of the screen this activity started last. */
    private static String startedClass(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reports
        // the next start; the entry loop in the person-tab test relies on this.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Writes and sends a text post through FriendCircelActivity; answers the stored post. */
    private static CircleApi.Post publish(String text) {
        FriendCircelActivity a = Robolectric.buildActivity(FriendCircelActivity.class).setup().get();
        type(a.getWindow().getDecorView(), R.id.content, text);
        a.findViewById(R.id.tv_top_right).performClick();
        waitForToast("发布成功！");
        // posts.get(0) is taken as the post just stored, which needs the backend to keep the
        // newest post first.
        return backend().circleApi.posts.get(0);
    }

    @Test
    public void circleListsPostsNewestFirstWithHeaderAndOpensPicture() {
        ActivityController<?>[] h = new ActivityController<?>[1];
        View root = circle(h);
        // The first tv_name under the root is expected to be the header's, showing the logged-in
        // user's name.
        assertEquals("学员张三", text(root, R.id.tv_name));
        assertTrue(indexOf(root, "c2") < indexOf(root, "c1"));
        View c2 = row(root, "c2");
        assertEquals("学员李四", text(c2, R.id.tv_name));
        assertEquals("2024-05-06 20:15", text(c2, R.id.tv_time));
        assertTrue(text(c2, R.id.tv_content).startsWith("今天科目一考了98分"));
        assertEquals(String.valueOf(backend().circleApi.find("c2").zan.size()), text(c2, R.id.tv_zan));
        // c1 has four reply children: the three replies shown first and the expand link.
        assertEquals(4, ((ViewGroup) row(root, "c1").findViewById(R.id.ll_reply)).getChildCount());

        c2.findViewById(R.id.iv_img).performClick();
        // The click starts PicActivity from the host and passes the post's stored relative picture
        // path first in the "urls" list.
        Intent pic = shadowOf(h[0].get()).getNextStartedActivity();
        assertEquals(PicActivity.class.getName(), pic.getComponent().getClassName());
        assertEquals("circle/exam.png", pic.getStringArrayListExtra("urls").get(0));
    }

    @Test
    public void likeTogglesStateAndCount() {
        View root = circle(null);
        FriendCircle c2 = post(root, "c2");
        // The starting state is read first, so the test holds whether c2 begins liked or not.
        boolean liked = "true".equals(c2.getIsZan());
        int count = Integer.parseInt(c2.getZanCount());
        // Turn 1 flips the like and turn 2 restores it. Starting unliked with count 3, turn 1
        // expects 4 and "1" in the backend's zan list, and turn 2 expects 3 and no "1".
        for (int turn = 1; turn <= 2; turn++) {
            boolean now = turn == 1 ? !liked : liked;
            row(root, "c2").findViewById(R.id.ll_zan).performClick();
            // Waiting on c2 itself relies on the screen updating the same FriendCircle object in
            // place; now is declared inside the loop so the lambda can capture it.
            waitFor(() -> String.valueOf(now).equals(c2.getIsZan()));
            View r = row(root, "c2");
            assertEquals(String.valueOf(turn == 1 ? count + (liked ? -1 : 1) : count), text(r, R.id.tv_zan));
            // A liked post shows icon_zan_disable and an unliked one shows icon_zan.
            assertEquals(now ? R.drawable.icon_zan_disable : R.drawable.icon_zan,
                    shadowOf(((ImageView) r.findViewById(R.id.iv_zan)).getDrawable()).getCreatedFromResId());
            assertEquals(now, backend().circleApi.find("c2").zan.contains("1"));
        }
    }

    @Test
    public void replyShowsUnderItsPost() {
        ActivityController<?>[] h = new ActivityController<?>[1];
        CarMallFragment f = new CarMallFragment();
        View root = circle(h, f);
        View bar = bar(root);
        // The bar starts hidden, and only a reply tap shows it.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        row(root, "c2").findViewById(R.id.iv_reply).performClick();
        row(root, "c2").findViewById(R.id.iv_reply).performClick();
        assertEquals(1, pending(f, 7)); // one loop keeps the bar above the keyboard, not one a tap
        assertEquals(View.VISIBLE, bar.getVisibility());
        type(root, R.id.et_reply, "恭喜恭喜！");
        root.findViewById(R.id.tv_reply).performClick();
        waitForToast("发布成功！");

        // The new reply is checked first as c2's last stored reply, then as the last line of c2's
        // reply list, which names the replier, then 回复 and c2's author, and ends with the text.
        List<org.json.JSONObject> stored = backend().circleApi.find("c2").replies;
        assertEquals("恭喜恭喜！", stored.get(stored.size() - 1).optString("content"));
        ViewGroup replies = (ViewGroup) row(root, "c2").findViewById(R.id.ll_reply);
        String shown = ((TextView) replies.getChildAt(replies.getChildCount() - 1)).getText().toString();
        assertTrue(shown, shown.startsWith("学员张三回复学员李四") && shown.endsWith("恭喜恭喜！"));

        // Back, then teardown, then a simulated second on the main looper: any delayed reply-bar
        // messages run after the screen is gone, so they must not fail on a destroyed view.
        h[0].get().onBackPressed();
        h[0].pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void moreThanThreeRepliesExpandAndEachOpensTheReplyBar() {
        View root = circle(null);
        ViewGroup replies = (ViewGroup) row(root, "c1").findViewById(R.id.ll_reply);
        assertEquals(4, replies.getChildCount());
        TextView more = (TextView) replies.getChildAt(3);
        // Only three replies show at first; the fourth child is the link naming the total.
        assertEquals("查看全部4条回复", more.getText().toString());
        more.performClick();
        // After expanding, the link gives way to the fourth reply, so the count stays 4.
        assertEquals(4, replies.getChildCount());
        assertTrue(((TextView) replies.getChildAt(3)).getText().toString().endsWith("明白了，明天试试。"));

        View bar = bar(root);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Tapping a reply line, not only the reply icon, opens the bar and puts that reply's
        // author into the hint.
        replies.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("回复学员李四:", ((EditText) root.findViewById(R.id.et_reply)).getHint().toString());
    }

    @Test
    public void deleteOnlyOnOwnPosts() throws Exception {
        // Publishing first gives user "1" a post of their own; c1 belongs to someone else and must
        // show no delete button.
        String id = publish("这条稍后删除").data.optString("id");
        View root = circle(null);
        assertEquals(View.GONE, row(root, "c1").findViewById(R.id.tv_delete).getVisibility());
        View own = row(root, id);
        assertEquals(View.VISIBLE, own.findViewById(R.id.tv_delete).getVisibility());
        own.findViewById(R.id.tv_delete).performClick();
        confirmDialog();
        waitForToast("删除成功！");
        assertEquals(-1, indexOf(root, id));
        assertNull(backend().circleApi.find(id));

        // the app is left (back closes the spinner, then the screen) before the answer comes
        String second = publish("离开前删除").data.optString("id");
        ActivityController<?>[] h = new ActivityController<?>[1];
        CarMallFragment f = new CarMallFragment();
        row(circle(h, f), second).findViewById(R.id.tv_delete).performClick();
        confirmDialog();
        // Polls up to 500 × 20 ms, about ten seconds, until a message with what 5 is waiting on
        // the fragment's handler; the host is then torn down before that message is handled.
        for (int i = 0; i < 500 && pending(f, 5) == 0; i++) Thread.sleep(20);
        h[0].pause().stop().destroy();
        // Idling runs that message against a destroyed host, and the delete must still have
        // reached the backend.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(backend().circleApi.find(second));
    }

    @Test
    public void newPostWithPictureHeadsTheListAndEmptyIsRefused() {
        // more than a page of posts, so that the tab is pulled up to page 2 before the new post
        for (int i = backend().circleApi.posts.size(); i <= Backend.PAGE_SIZE; i++) {
            // These posts go straight through HttpUtils as uid 2, so they are not user 1's. The
            // loop stops with PAGE_SIZE + 1 posts stored, e.g. 11 for a page of 10 starting from 2
            // seeded posts.
            HttpUtils.post("http://app.drivehub.example:8080/drive-api/api/FriendCircle?uid=2&imgurl=&content=page" + i);
        }
        ActivityController<?>[] h = new ActivityController<?>[1];
        View root = circle(h);
        PullToRefreshListView lv = (PullToRefreshListView) root.findViewById(R.id.lv_friend_circle);
        // The pull-up listener is called through reflection because the test does not simulate the
        // gesture; the wait passes once page 2 adds rows beyond PAGE_SIZE.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(lv, "mOnRefreshListener2").onPullUpToRefresh(lv);
        waitFor(() -> adapter(root).getCount() > Backend.PAGE_SIZE);

        FriendCircelActivity a = Robolectric.buildActivity(FriendCircelActivity.class).setup().get();
        assertEquals("发布", text(a.getWindow().getDecorView(), R.id.tv_top_right));
        // An empty post must be refused, leaving the stored count unchanged.
        int before = backend().circleApi.posts.size();
        a.findViewById(R.id.tv_top_right).performClick();
        waitForToast("发布内容不能为空");
        assertEquals(before, backend().circleApi.posts.size());

        pickGalleryPhoto(a, png);
        // imageUrl turning non-empty shows that the picture upload finished before the post is
        // sent.
        waitFor(() -> !"".equals(ReflectionHelpers.getField(a, "imageUrl")));
        type(a.getWindow().getDecorView(), R.id.content, "第一次上路，有点紧张");
        a.findViewById(R.id.tv_top_right).performClick();
        waitForToast("发布成功！");
        assertTrue(a.isFinishing());

        // The stored post's imgurl must be a key in the stub storage, so the picture bytes were
        // uploaded.
        CircleApi.Post stored = backend().circleApi.posts.get(0);
        String img = stored.data.optString("imgurl");
        assertTrue(backend().storage.containsKey(img));
        h[0].pause().resume(); // back on the tab from FriendCircelActivity
        // Coming back to the tab must reload from the top, so that the new post heads the list.
        waitFor(() -> img.equals(((FriendCircle) adapter(root).getItem(0)).getImgurl()));
        FriendCircle first = (FriendCircle) adapter(root).getItem(0);
        assertEquals("第一次上路，有点紧张", first.getContent());
        assertEquals("1", first.getUid());
        Set<String> ids = new HashSet<>();
        // Every id must be unique: the reload after page 2 has to replace the list, not append
        // page 1 again.
        for (int i = 0; i < adapter(root).getCount(); i++) assertTrue(ids.add(((FriendCircle) adapter(root).getItem(i)).getId()));
        // The page posts are removed while holding circleApi's monitor, which restores the seeded
        // list for later tests.
        synchronized (backend().circleApi) {
            backend().circleApi.posts.removeIf(p -> p.data.optString("content").startsWith("page"));
        }
    }

    @Test
    public void myCircleListsOnlyOwnPostsWithLike() {
        publish("我的第一条说说");
        ActivityController<MyFriendCircelActivity> c = Robolectric.buildActivity(MyFriendCircelActivity.class).setup();
        MyFriendCircelActivity a = c.get();
        View root = a.getWindow().getDecorView();
        // The own-posts screen is an activity, so its decor view serves as the root for the same
        // helpers.
        waitFor(() -> adapter(root).getCount() > 0);
        BaseAdapter list = adapter(root);
        for (int i = 0; i < list.getCount(); i++) assertEquals("1", ((FriendCircle) list.getItem(i)).getUid());
        assertEquals(-1, indexOf(root, "c1"));
        FriendCircle mine = (FriendCircle) list.getItem(0);
        assertEquals("我的第一条说说", mine.getContent());
        View r = row(root, mine.getId());
        assertEquals(View.VISIBLE, r.findViewById(R.id.tv_delete).getVisibility());
        r.findViewById(R.id.ll_zan).performClick();
        waitFor(() -> "true".equals(mine.getIsZan()));
        // The fresh post has only user 1's like, so the count reads "1".
        assertEquals("1", text(row(root, mine.getId()), R.id.tv_zan));

        row(root, mine.getId()).findViewById(R.id.iv_reply).performClick();
        row(root, mine.getId()).findViewById(R.id.iv_reply).performClick();
        assertEquals(1, pending(a, 7)); // one reply-bar loop, stopped when the screen goes
        c.pause().stop().destroy();
        // Destroying the screen has to remove its queued reply-bar message, leaving none pending.
        assertEquals(0, pending(a, 7));
    }

    @Test
    public void personTabShowsUserAndOpensEachEntry() {
        FragmentActivity h = host(new PersonCenterFragment()).get();
        assertEquals("学员张三", text(h.getWindow().getDecorView(), R.id.tv_username));
        // Pairs of view id and expected screen class, read two at a time; the head picture and the
        // settings entry both open PersonCenterActivity.
        Object[] entries = {R.id.tv_baoming, PayOrderActivity.class, R.id.tv_shixue, FreeLearnOrderActivity.class,
                R.id.tv_yueke, YcOrderActivity.class, R.id.tv_youhui, MyCouponActivity.class,
                R.id.iv_head_img, PersonCenterActivity.class, R.id.tv_setting, PersonCenterActivity.class,
                R.id.tv_feedback, FeedBackActivity.class, R.id.tv_about, AboutActivity.class};
        for (int i = 0; i < entries.length; i += 2) {
            h.findViewById((Integer) entries[i]).performClick();
            assertEquals(((Class<?>) entries[i + 1]).getName(), startedClass(h));
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.tv_top_title));
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void changeAvatarFromGalleryWithCrop() throws Exception {
        prefs.edit().putString("nickname", "小张 & 朋友").commit(); // the profile is saved whole with the new picture
        PersonCenterActivity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
        a.findViewById(R.id.rl_head_img).performClick();
        choose("相册");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The gallery answer is a content URI, and the next thing the screen must start is the
        // system crop action.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // the crop tool writes the picture to the output entry
        shadowOf(a.getContentResolver()).registerInputStream(crop.intent.getParcelableExtra("output"), new ByteArrayInputStream(png));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitForToast("头像修改成功！");

        // The saved path is relative, begins with upload/, and must match both the local prefs and
        // the backend's user record.
        String img = prefs.getString("imgurl", "");
        assertTrue(img.startsWith("upload/"));
        assertEquals(img, backend().user("1").getString("imgurl"));
        assertTrue(backend().storage.get(img).length > 0);
        // The nickname with a space and an ampersand must survive the profile save unchanged.
        assertEquals("小张 & 朋友", backend().user("1").getString("nickname"));
        // Restores user 1's seeded picture and nickname for later tests.
        backend().user("1").put("imgurl", "").put("nickname", "学员张三");
    }

    @Test
    public void nicknameSavedAndEmptyRefused() throws Exception {
        NickNameActivity a = Robolectric.buildActivity(NickNameActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertEquals("学员张三", text(root, R.id.et_nickname));
        type(root, R.id.et_nickname, "");
        a.findViewById(R.id.btn_save).performClick();
        waitForToast("请输入昵称");
        type(root, R.id.et_nickname, "小张 & 朋友");
        a.findViewById(R.id.btn_save).performClick();
        waitForToast("昵称修改成功");
        assertTrue(a.isFinishing());
        assertEquals("小张 & 朋友", prefs.getString("nickname", ""));
        assertEquals("小张 & 朋友", backend().user("1").getString("nickname"));
        backend().user("1").put("nickname", "学员张三");
    }

    @Test
    public void bindNewPhoneWithSmsCode() throws Exception {
        String phone = "13700000077";
        MobileActivity a = Robolectric.buildActivity(MobileActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.et_phone, phone);
        a.findViewById(R.id.btn_getcode).performClick();
        waitForToast("验证码已发送");
        String code = backend().smsCodes.get(phone);
        // Picks whichever of two fixed codes differs from the one sent, so this entry is always
        // wrong.
        type(root, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btn_register).performClick();
        waitForToast("验证码错误");
        // A wrong code must leave the stored mobile number untouched.
        assertEquals("13800000001", backend().user("1").getString("mobile"));
        type(root, R.id.et_code, code);
        a.findViewById(R.id.btn_register).performClick();
        waitForToast("手机号重置成功！");
        assertTrue(a.isFinishing());
        assertEquals(phone, backend().user("1").getString("mobile"));
        // Puts back user 1's original number.
        backend().user("1").put("mobile", "13800000001");
    }

    @Test
    public void applyForCoachHiddenForCoachesAndPasswordEntry() {
        PersonCenterActivity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
        a.findViewById(R.id.rl_password).performClick();
        assertEquals(ForgetPwdActivity.class.getName(), startedClass(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_jiaolian).getVisibility());
        a.findViewById(R.id.rl_jiaolian).performClick();
        confirmDialog();
        waitForToast("申请成功！");
        assertTrue(backend().userApi.applications.contains("1"));

        // User "3" is a coach, and for a coach the application row is hidden.
        loginAs("3");
        PersonCenterActivity coach = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
        assertEquals(View.GONE, coach.findViewById(R.id.rl_jiaolian).getVisibility());
    }

    @Test
    public void logOutClearsKeysAndShowsLoginForm() {
        PersonCenterActivity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
        a.findViewById(R.id.btn_exit).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(a));
        assertTrue(a.isFinishing());
        // Every login key must be removed from the default preferences, not just blanked.
        for (String k : new String[]{"id", "mobile", "name", "nickname", "imgurl", "idcard", "sex"}) assertFalse(k, prefs.contains(k));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.et_phone).isShown());
        // With no login stored, the login screen shows its form and starts no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void feedbackIsSentAndEmptyRefused() {
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        a.findViewById(R.id.btn_ok).performClick();
        // Feedback reuses the post screen's empty-content toast text.
        waitForToast("发布内容不能为空");
        type(a.getWindow().getDecorView(), R.id.et_msg, "希望增加夜间模式");
        a.findViewById(R.id.btn_ok).performClick();
        waitForToast("反馈成功！");
        assertTrue(a.isFinishing());
        List<org.json.JSONObject> fb = backend().circleApi.feedbacks;
        assertEquals("希望增加夜间模式", fb.get(fb.size() - 1).optString("content"));
        // Feedback is stored apart from posts, so its id must not appear in the circle list.
        assertEquals(-1, indexOf(circle(null), fb.get(fb.size() - 1).optString("id")));
    }
}

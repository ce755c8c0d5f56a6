/*
 * Exercises PracticeFragment and the practice screens (choosing a coach, publishing, deleting and
 * booking courses, reviews and reports) against the Backend b. Tests read and change b directly
 * through its users, practiceApi and storage fields, mostly inside synchronized (b). Each test
 * makes its own users and courses with newUser and addCourse and calls loginAs before building a
 * screen. answering swaps one route's handler in the Backend's private routes map for the length
 * of some steps, to make the server fail or reshape its replies. View helpers unwrap the
 * pull-to-refresh list's header adapter, find rows by course id, and drive dialogs, the calendar
 * card and the hour wheel with clicks and synthetic touch events.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.bean.Cource;
import com.edu.interest.learncar.widget.CalenderCard;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stub.Backend;
import wheelview.WheelView;

/** The 练车 tab, booking, coaches, publishing and deleting courses, reviews and reports. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * The Backend from TestSupport.backend(), obtained anew in setUp before each test.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = backend();
        // Mounted external storage and a granted write permission let the photo-taking paths in
        // the report tests go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- helpers ----

    /** A new user in the stand-in, so that a test does not change the seed users. */
    private String newUser(String type, String teacherid, String status) throws Exception {
        // The fresh id also builds the mobile number, 1370000 followed by the id, and the name and
        // nickname.
        String id = b.newId();
        // type "1" makes a coach with nickname 教练 plus the id, any other type a student with 学员
        // plus the id; starCount starts at "0" and the password is always 123456.
        JSONObject u = new JSONObject().put("id", id).put("mobile", "1370000" + id).put("password", "123456")
                .put("name", "用户" + id).put("nickname", ("1".equals(type) ? "教练" : "学员") + id).put("imgurl", "")
                .put("idcard", "").put("sex", "").put("type", type).put("teacherid", teacherid).put("status", status)
                .put("starCount", "0");
        // Lists in b are changed under b's lock, as elsewhere in this file.
        synchronized (b) {
            b.users.add(u);
        }
        return id;
    }

    private JSONObject addCourse(String coach, int total, String... userIds) throws Exception {
        // Every course gets the same day, time slot and address; only the coach, seat total and
        // ids of users already booked vary, and totalCount is stored as a string.
        JSONObject c = new JSONObject().put("id", b.newId()).put("uid", coach).put("day", "2030-02-01")
                .put("time", "08:00-09:00").put("address", "测试训练场").put("totalCount", String.valueOf(total))
                .put("userIds", new JSONArray(Arrays.asList(userIds)));
        synchronized (b) {
            b.practiceApi.courses.add(c);
        }
        return c;
    }

    /**
     * Builds a new PracticeFragment in a new activity on each call, so it shows the user logged in
     * by the most recent loginAs.
     */
    private static View tab() {
        PracticeFragment f = new PracticeFragment();
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView();
    }

    /**
     * The course list of the 练车 tab.
     */
    private static PullToRefreshListView list(View root) {
        return (PullToRefreshListView) root.findViewById(R.id.lv_pratice);
    }

    /**
     * PullToRefreshListView adds header views, which wrap the list's adapter in a
     * HeaderViewListAdapter; the wrapped BaseAdapter is what holds the Cource items.
     */
    private static BaseAdapter adapter(ListView lv) {
        ListAdapter a = lv.getAdapter();
        return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    /**
     * Index in the unwrapped adapter, with headers excluded, or -1 while the course has not been
     * loaded.
     */
    private static int indexOf(View root, String courseId) {
        BaseAdapter a = adapter(list(root).getRefreshableView());
        for (int i = 0; i < a.getCount(); i++) {
            if (((Cource) a.getItem(i)).getId().equals(courseId)) return i;
        }
        return -1;
    }

    /** Waits for the tab's list to hold the course and taps its row. */
    private static void tapCourse(View root, String courseId) {
        waitFor(() -> indexOf(root, courseId) >= 0);
        ListView lv = list(root).getRefreshableView();
        // Adapter indexes skip header rows but ListView positions count them, so the header count
        // is added: with 1 header, the course at index 0 sits at position 1.
        int pos = indexOf(root, courseId) + lv.getHeaderViewsCount();
        // performItemClick calls the item click listener directly, with a freshly inflated row
        // standing in for the clicked view.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    /**
     * Inflates a fresh row for the course; the course must already be in the list, since an index
     * of -1 is passed straight to getView.
     */
    private static View row(View root, String courseId) {
        ListView lv = list(root).getRefreshableView();
        return adapter(lv).getView(indexOf(root, courseId), null, lv);
    }

    /**
     * Pops the next activity started by the tab's host activity; a tap that started nothing makes
     * this throw.
     */
    private static String started(View root) {
        return shadowOf((Activity) root.getContext()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Taps the confirm button of the most recently shown dialog.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    private static String dialogContent() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Predicate<View> p) {
        if (p.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), p);
                if (r != null) return (T) r;
            }
        }
        return null;
    }

    private static TextView textView(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Sends down, move and up at x 10, y 300 then 300 + dy, 10 ms apart; a negative dy drags the
     * view upward.
     */
    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 300 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
    }

    /** Opens the time dialog from a field, moves the hour wheel by some rows and confirms. */
    private static void pickTime(Activity a, int field, int hourRows) {
        a.findViewById(field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView hour = (WheelView) d.findViewById(R.id.hour);
        // Dragging up by n item heights moves the wheel n rows to later hours: the hour wheel
        // opens on 09, so 2 rows give 11:00, and -1 drags down to 08:00.
        if (hourRows != 0) drag(hour, -hourRows * hour.getItemHeight());
        d.findViewById(R.id.btnSubmit).performClick();
    }

    /** Picks a day of next month in the date dialog; returns it as the form shows it. */
    private static String pickDate(Activity a) {
        a.findViewById(R.id.tv_date).performClick();
        // The calendar card inside the date dialog's window.
        CalenderCard card = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof CalenderCard);
        Calendar c = Calendar.getInstance();
        String thisMonth = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
        // "<" while on the current month must leave the card there, as the month title check on
        // the next line shows.
        textView(card, "<").performClick(); // the first month is the earliest: no going back
        assertTrue(textView(card, thisMonth) != null);
        textView(card, ">").performClick();
        c.add(Calendar.MONTH, 1);
        // Day 15 exists in every month, and the same Calendar gives both the month title to check
        // and the returned date.
        c.set(Calendar.DAY_OF_MONTH, 15);
        assertTrue(textView(card, c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月") != null);
        textView(card, "15").performClick();
        // The form shows the picked day as yyyy-MM-dd, for example the 15th of next month.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    interface Answer {
        /**
         * usual is the route's original handler, so an answer can call it and reshape its reply or
         * fail without calling it.
         */
        Object of(Backend.Req r, Backend.Handler usual) throws Exception;
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while the stand-in answers this route ("GET api/...") through the given answer. */
    private void answering(String route, Answer answer, Steps steps) throws Exception {
        // routes is a private field, read by reflection; the map is changed in place, so the
        // Backend uses the new handler at once.
        Map<String, Backend.Handler> routes = ReflectionHelpers.getField(b, "routes");
        Backend.Handler usual = routes.get(route);
        routes.put(route, r -> answer.of(r, usual));
        try {
            steps.run();
        } finally {
            // Restored in finally, so the original handler comes back even when the steps fail an
            // assertion.
            routes.put(route, usual);
        }
    }

    /**
     * Copies the coach's courses under the lock, in the order the Backend stored them.
     */
    private List<JSONObject> coursesOf(String coach) {
        List<JSONObject> out = new java.util.ArrayList<>();
        synchronized (b) {
            for (JSONObject c : b.practiceApi.courses) if (c.optString("uid").equals(coach)) out.add(c);
        }
        return out;
    }

    // ---- the tab by user ----

    @Test
    public void tabShowsWhatEachUserNeeds() throws Exception {
        // A course of coach 3 with 4 seats, so that the coach and the student users can both find
        // it in their lists.
        JSONObject own = addCourse("3", 4);
        loginAs("3");
        View coach = tab();
        waitFor(() -> indexOf(coach, own.optString("id")) >= 0);
        // The publish button shows only for a coach.
        assertEquals(View.VISIBLE, coach.findViewById(R.id.iv_send).getVisibility());
        assertEquals("王教练", text(coach, R.id.tv_name));
        // A coach's row offers to view who booked the course, while a student's row (below) offers
        // to book it.
        assertEquals("查看约课学员", text(row(coach, own.getString("id")), R.id.tv_action));
        coach.findViewById(R.id.iv_send).performClick();
        assertEquals(CourseCreateActivity.class.getName(), started(coach));

        loginAs("1");
        View student = tab();
        waitFor(() -> indexOf(student, own.optString("id")) >= 0);
        assertEquals(View.GONE, student.findViewById(R.id.iv_send).getVisibility());
        // Student 1 has a coach, so the tab shows that coach's info panel and star count instead
        // of a sign-up prompt.
        assertEquals(View.VISIBLE, student.findViewById(R.id.rl_teach_info).getVisibility());
        assertEquals("王教练", text(student, R.id.tv_name));
        assertEquals(b.practiceApi.starCount("3"), text(student, R.id.tv_star));
        assertEquals("我要约这节课", text(row(student, own.getString("id")), R.id.tv_action));

        loginAs("2");
        View chooser = tab();
        // User 2 has no coach yet, so the tab shows the panel that leads to choosing one.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.ll_no_teacher).getVisibility());
        assertEquals("选择教练", text(chooser, R.id.btn_submit));
        chooser.findViewById(R.id.btn_submit).performClick();
        assertEquals(ChooseTeacherActivity.class.getName(), started(chooser));

        // A new student with no coach and status "0" gets the sign-up button, which opens the
        // order screen instead of coach selection.
        loginAs(newUser("0", "", "0"));
        View newcomer = tab();
        assertEquals("立即报名", text(newcomer, R.id.btn_submit));
        newcomer.findViewById(R.id.btn_submit).performClick();
        assertEquals(TcOrderActivity.class.getName(), started(newcomer));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void courseListPagesByPullUpAndDown() throws Exception {
        String coach = newUser("1", "", "0");
        // 12 courses for a new coach: a first page of 10 and a second page of 2.
        for (int i = 0; i < 12; i++) addCourse(coach, 2);
        loginAs(coach);
        View root = tab();
        PullToRefreshListView lv = list(root);
        BaseAdapter a = adapter(lv.getRefreshableView());
        waitFor(() -> a.getCount() == 10);
        // The pull listener is taken from the view's private field so both refresh callbacks can
        // be called without gestures.
        PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(lv, "mOnRefreshListener2");
        // Pull up loads page 2 and appends: 10 + 2 = 12 rows.
        pull.onPullUpToRefresh(lv);
        waitFor(() -> a.getCount() == 12);
        // Page 3 is empty, so the rows stay at 12 and currPage goes back from 3 to 2.
        pull.onPullUpToRefresh(lv); // past the last page: nothing more, the page count steps back
        waitFor(() -> (int) ReflectionHelpers.getField(findFragment(root), "currPage") == 2);
        assertEquals(12, a.getCount());
        // Pull down reloads from the first page, replacing the 12 rows with the first 10.
        pull.onPullDownToRefresh(lv);
        waitFor(() -> a.getCount() == 10);
    }

    /**
     * The fragment that tab() put in android.R.id.content of the activity owning root.
     */
    private static PracticeFragment findFragment(View root) {
        FragmentActivity a = (FragmentActivity) root.getContext();
        return (PracticeFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // ---- booking a seat ----

    @Test
    public void studentBooksASeatOnce() throws Exception {
        JSONObject c = addCourse("3", 2);
        String id = c.getString("id");
        loginAs("1");
        View root = tab();
        tapCourse(root, id);
        // Tapping a course that still has seats asks for confirmation before booking.
        assertEquals("确定要约车吗？", dialogContent());
        confirm();
        waitForToast("约车成功！");
        // After booking, the row is rebuilt from the updated list: 1 of 2 seats taken.
        assertEquals("1/2", text(row(root, id), R.id.tv_seat));
        // The first child of ll_seat holds one image per seat, booked seats first.
        ViewGroup seats = (ViewGroup) ((ViewGroup) row(root, id).findViewById(R.id.ll_seat)).getChildAt(0);
        assertEquals(R.drawable.seat, shadowOf(((ImageView) seats.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.seat_empty, shadowOf(((ImageView) seats.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // The Backend now lists only student 1 as booked on the course.
        assertEquals("[\"1\"]", c.getJSONArray("userIds").toString());

        ShadowToast.reset();
        // A second tap is refused by the screen itself, with no dialog and no request, so the
        // toast can be read at once without waiting.
        tapCourse(root, id);
        assertEquals("您已经约过该课程了！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingReplyAfterLeavingTheTabIsDropped() throws Exception {
        JSONObject c = addCourse("3", 2);
        loginAs("1");
        View root = tab();
        PracticeFragment f = findFragment(root);
        // Taken before removal, so the reply message can still be found once the fragment is gone.
        android.os.Handler h = ReflectionHelpers.getField(f, "mHandler");
        tapCourse(root, c.getString("id"));
        confirm();
        ((FragmentActivity) root.getContext()).getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        // Waits up to 250 x 20 ms = 5 s for the reply to be queued as message 1 on the fragment's
        // handler.
        for (int i = 0; i < 250 && !h.hasMessages(1); i++) Thread.sleep(20); // the reply 约车成功
        // Delivers the reply to the removed fragment; the test fails if handling it throws.
        shadowOf(Looper.getMainLooper()).idle();
        // The booking itself still reached the Backend.
        assertEquals("[\"1\"]", c.getJSONArray("userIds").toString());
    }

    @Test
    public void standInRefusesAFullCourseAndASecondBooking() throws Exception {
        // Full course: 1 seat, already taken by user 2. The stale course has 3 seats and starts
        // empty.
        JSONObject full = addCourse("3", 1, "2");
        JSONObject stale = addCourse("3", 3);
        loginAs("1");
        View root = tab();
        waitFor(() -> indexOf(root, stale.optString("id")) >= 0);
        // The list shows the full course as full, yet tapping it below still opens the confirm
        // dialog and sends the request.
        assertEquals("报名人员已满", text(row(root, full.getString("id")), R.id.tv_action));
        tapCourse(root, full.getString("id"));
        confirm();
        waitForToast("约车失败！");
        // The refusal leaves the booked users unchanged.
        assertEquals("[\"2\"]", full.getJSONArray("userIds").toString());

        // booked elsewhere after the list was loaded: the screen still offers it, the stand-in refuses
        stale.getJSONArray("userIds").put("1");
        // Cleared so that waitForToast cannot match the earlier 约车失败 toast.
        ShadowToast.reset();
        tapCourse(root, stale.getString("id"));
        confirm();
        waitForToast("约车失败！");
        // The Backend refused the repeat booking, so user 1 is still listed once.
        assertEquals("[\"1\"]", stale.getJSONArray("userIds").toString());
    }

    // ---- choosing a coach ----

    @Test
    public void studentChoosesACoach() throws Exception {
        // A new student with status "1" and no coach, so choosing a coach changes only this user.
        String student = newUser("0", "", "1");
        loginAs(student);
        ChooseTeacherActivity a = Robolectric.buildActivity(ChooseTeacherActivity.class).setup().get();
        assertEquals("选择教练", text(a.getWindow().getDecorView(), R.id.tv_top_title));
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_tc_order)).getRefreshableView();
        waitFor(() -> adapter(lv).getCount() > 0);
        View first = adapter(lv).getView(0, null, lv);
        assertEquals("王教练", text(first, R.id.tv_name));
        assertEquals(b.practiceApi.starCount("3"), text(first, R.id.tv_star));

        first.findViewById(R.id.tv_evaluate).performClick();
        Intent reviews = shadowOf(a).getNextStartedActivity();
        assertEquals(EvaluateListActivity.class.getName(), reviews.getComponent().getClassName());
        // The review list is opened for coach 3, passed as the techId extra.
        assertEquals("3", reviews.getStringExtra("techId"));

        // The first coach is at the first position after the header rows.
        int pos = lv.getHeaderViewsCount();
        JSONObject me = b.user(student);
        synchronized (b) {
            // With the user gone from the Backend, choosing a coach must fail with 用户不存在 and the
            // dialog must close.
            b.users.remove(me);
        }
        lv.performItemClick(first, pos, pos);
        confirm();
        waitForToast("用户不存在");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        synchronized (b) {
            b.users.add(me);
        }
        lv.performItemClick(first, pos, pos);
        // The dialog names the chosen coach inside the brackets.
        assertEquals("确定选择[王教练]教练吗？", dialogContent());
        confirm();
        waitForToast("选择教练成功！");
        assertTrue(a.isFinishing());
        // On success the coach id is stored in both the default SharedPreferences and the Backend,
        // and the student's status becomes "2".
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(a).getString("teacherid", ""));
        assertEquals("3", b.user(student).getString("teacherid"));
        assertEquals("2", b.user(student).getString("status"));
    }

    @Test
    public void coachWithoutRatingShowsNoStars() throws Exception {
        // Calls the normal handler, then blanks starCount in every entry of the reply's data
        // array.
        Answer unrated = (r, usual) -> { // a server that sends "" for a coach without reviews
            JSONObject o = (JSONObject) usual.handle(r);
            for (int i = 0; i < o.getJSONArray("data").length(); i++) o.getJSONArray("data").getJSONObject(i).put("starCount", "");
            return o;
        };
        // The coach list must show an empty star text, not fail, when starCount is blank.
        answering("GET api/WebUser", unrated, () -> {
            loginAs("2");
            ChooseTeacherActivity a = Robolectric.buildActivity(ChooseTeacherActivity.class).setup().get();
            ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_tc_order)).getRefreshableView();
            waitFor(() -> adapter(lv).getCount() > 0);
            assertEquals("", text(adapter(lv).getView(0, null, lv), R.id.tv_star));
        });
        // The tab's coach header gets its star count from the course list reply, so that reply is
        // blanked here.
        answering("GET api/Course", unrated, () -> {
            addCourse("3", 2);
            loginAs("1");
            View root = tab();
            waitFor(() -> adapter(list(root).getRefreshableView()).getCount() > 0);
            assertEquals("", text(root, R.id.tv_star));
        });
    }

    // ---- publishing a course ----

    @Test
    public void coachPublishesACourseInBatches() throws Exception {
        // A new coach with no courses, so coursesOf(coach) sees only what this form creates.
        String coach = newUser("1", "", "0");
        loginAs(coach);
        CourseCreateActivity a = Robolectric.buildActivity(CourseCreateActivity.class).setup().get();
        String day = pickDate(a);
        assertEquals(day, text(a.getWindow().getDecorView(), R.id.tv_date));
        pickTime(a, R.id.tv_start_time, 0);
        // Start stays at the wheel's 09:00; end moves 2 rows, to 11:00.
        pickTime(a, R.id.tv_end_time, 2);
        assertEquals("09:00", text(a.getWindow().getDecorView(), R.id.tv_start_time));
        assertEquals("11:00", text(a.getWindow().getDecorView(), R.id.tv_end_time));
        type(a, R.id.et_address, "海淀区 驾校 2 号场");
        // 4 students in 2 batches over 09:00-11:00 give 2 one-hour courses of 2 students each.
        type(a, R.id.et_count, "4");
        type(a, R.id.et_pici, "2");
        a.findViewById(R.id.btn_submit).performClick();
        waitForToast("课程发布成功！");
        assertTrue(a.isFinishing());
        List<JSONObject> made = coursesOf(coach);
        assertEquals(2, made.size());
        // Batches split the span in order: 09:00-10:00, then 10:00-11:00.
        assertEquals("09:00-10:00", made.get(0).getString("time"));
        assertEquals("10:00-11:00", made.get(1).getString("time"));
        assertEquals("2", made.get(1).getString("totalCount"));
        assertEquals(day, made.get(1).getString("day"));
        assertEquals("海淀区 驾校 2 号场", made.get(1).getString("address"));
    }

    @Test
    public void aRefusedBatchIsNotReportedAsPublished() throws Exception {
        String coach = newUser("1", "", "0");
        loginAs(coach);
        CourseCreateActivity a = Robolectric.buildActivity(CourseCreateActivity.class).setup().get();
        pickDate(a);
        pickTime(a, R.id.tv_start_time, 0);
        pickTime(a, R.id.tv_end_time, 2);
        type(a, R.id.et_address, "东城区训练场");
        type(a, R.id.et_count, "4");
        type(a, R.id.et_pici, "2");
        int[] calls = {0};
        // The first POST fails and the second goes to the normal handler, so one of the two
        // batches is stored.
        answering("POST api/Course", (r, usual) -> calls[0]++ == 0 ? Backend.fail("时间冲突") : usual.handle(r), () -> {
            a.findViewById(R.id.btn_submit).performClick();
            // Waits for whichever toast comes, since the message is checked after the route is
            // restored.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals("课程发布失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The accepted batch stays stored, but the form reports failure and stays open.
        assertEquals(1, coursesOf(coach).size());
    }

    @Test
    public void courseFormNamesWhatIsWrong() throws Exception {
        String coach = newUser("1", "", "0");
        loginAs(coach);
        CourseCreateActivity a = Robolectric.buildActivity(CourseCreateActivity.class).setup().get();
        View submit = a.findViewById(R.id.btn_submit);
        submit.performClick();
        // Checks run in order (date, start time, end time, address, count, time order, batch
        // match), each refusing with its own toast before any request.
        assertEquals("请选择课程日期！", ShadowToast.getTextOfLatestToast());
        pickDate(a);
        submit.performClick();
        assertEquals("请选择课程开始时间！", ShadowToast.getTextOfLatestToast());
        pickTime(a, R.id.tv_start_time, 0);
        submit.performClick();
        assertEquals("请选择课程结束时间！", ShadowToast.getTextOfLatestToast());
        // One row down from 09:00 makes the end 08:00, earlier than the 09:00 start.
        pickTime(a, R.id.tv_end_time, -1);
        assertEquals("08:00", text(a.getWindow().getDecorView(), R.id.tv_end_time));
        submit.performClick();
        assertEquals("请输入地址！", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_address, "东城区训练场");
        // A count of 0 is refused like an empty field.
        type(a, R.id.et_count, "0");
        submit.performClick();
        assertEquals("请输入学生数量！", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_count, "3");
        submit.performClick();
        assertEquals("结束时间不能大于起始时间！", ShadowToast.getTextOfLatestToast());
        pickTime(a, R.id.tv_end_time, 3); // 08 -> 11
        type(a, R.id.et_pici, "2");
        submit.performClick();
        // 08:00-11:00 is 3 hours with 3 students, neither of which splits evenly into 2 batches.
        assertEquals("批次、学生数、时间不匹配！", ShadowToast.getTextOfLatestToast());
        // Leaves time for any request the form might send before checking that none was stored.
        SystemClock.sleep(200);
        assertEquals(0, coursesOf(coach).size());
        assertFalse(a.isFinishing());
    }

    // ---- the coach's students, deleting a course ----

    @Test
    public void coachSeesWhoBookedACourse() throws Exception {
        // Course booked by users 1 and 2, so its student list has two rows.
        JSONObject c = addCourse("3", 4, "1", "2");
        loginAs("3");
        View root = tab();
        // On a coach's list, tapping a row opens the student list for that course instead of
        // booking.
        tapCourse(root, c.getString("id"));
        Intent intent = shadowOf((Activity) root.getContext()).getNextStartedActivity();
        assertEquals(StudentActivity.class.getName(), intent.getComponent().getClassName());
        StudentActivity s = Robolectric.buildActivity(StudentActivity.class, intent).setup().get();
        ListView lv = (ListView) s.findViewById(R.id.lv_student);
        assertEquals(2, lv.getAdapter().getCount());
        // The second row is user 2, the second id in userIds.
        View second = lv.getAdapter().getView(1, null, lv);
        assertEquals("学员李四", text(second, R.id.tv_name));
        assertEquals("13800000002", text(second, R.id.tv_phone));
        s.findViewById(R.id.iv_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void coachDeletesACourseByLongPress() throws Exception {
        JSONObject c = addCourse("3", 4);
        String id = c.getString("id");
        loginAs("3");
        View root = tab();
        waitFor(() -> indexOf(root, id) >= 0);
        ListView lv = list(root).getRefreshableView();
        int pos = indexOf(root, id) + lv.getHeaderViewsCount();
        // Lets the list lay out, so its child views exist and have positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible rows, so the first visible position is subtracted from
        // the list position.
        View child = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Holding for 1 s passes the long-press timeout before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A long press must not also count as a tap, which would open the student list.
        assertEquals(null, shadowOf((Activity) root.getContext()).getNextStartedActivity());
        assertEquals("确定要删除课程吗？", dialogContent());
        confirm();
        waitForToast("删除课程成功！");
        // The row leaves the list and the course leaves the Backend.
        assertEquals(-1, indexOf(root, id));
        synchronized (b) {
            assertFalse(b.practiceApi.courses.contains(c));
        }
    }

    // ---- reviews ----

    @Test
    public void studentsRateACoachAndReadTheReviews() throws Exception {
        String coach = newUser("1", "", "0");
        // Star 4 from user 1 and star 5 from user 2 average to (4 + 5) / 2 = 4.5.
        rate("1", coach, R.id.iv_star4, "教练很耐心");
        rate("2", coach, R.id.iv_star5, "讲解清楚");
        assertEquals("4.5", b.user(coach).getString("starCount"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluateListActivity.class).putExtra("techId", coach);
        EvaluateListActivity list = Robolectric.buildActivity(EvaluateListActivity.class, intent).setup().get();
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_evaluate)).getRefreshableView();
        waitFor(() -> adapter(lv).getCount() == 2);
        View first = adapter(lv).getView(0, null, lv);
        // Newest first: the first row is user 2's later review.
        assertEquals("讲解清楚", text(first, R.id.tv_content));
        assertEquals(b.user("2").getString("nickname"), text(first, R.id.tv_name));
        assertEquals("教练很耐心", text(adapter(lv).getView(1, null, lv), R.id.tv_content));
    }

    private void rate(String student, String coach, int star, String words) {
        // Cleared so waitForToast waits for this submission's toast and not the previous one.
        ShadowToast.reset();
        loginAs(student);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class).putExtra("techId", coach);
        EvaluateActivity a = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
        a.findViewById(star).performClick();
        type(a, R.id.et_content, words);
        a.findViewById(R.id.btn_submit).performClick();
        waitForToast("评价成功！");
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyReviewIsRefused() throws Exception {
        String coach = newUser("1", "", "0");
        loginAs("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class).putExtra("techId", coach);
        EvaluateActivity a = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
        a.findViewById(R.id.btn_submit).performClick();
        // An empty text is refused by the screen without waiting for a reply.
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(a, R.id.et_content, "   "); // not empty for the screen, but the stand-in refuses blank text
        a.findViewById(R.id.btn_submit).performClick();
        waitForToast("评价内容不能为空");
        assertFalse(a.isFinishing());
        assertEquals("0", b.practiceApi.starCount(coach));
    }

    // ---- reports ----

    private ReportActivity report() {
        // Student 1 reporting coach 3.
        loginAs("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("techId", "3");
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    @Test
    public void studentReportsACoachWithAGalleryPhoto() throws Exception {
        // Any real PNG serves as photo data; the seat drawable is read from the source tree.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/seat.png"));
        ReportActivity a = report();
        assertEquals("教练举报", text(a.getWindow().getDecorView(), R.id.tv_top_title));
        pickGalleryPhoto(a, png);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // 举报 waits under the progress dialog for the upload
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // imageUrl holds the key under which the upload was stored; the Backend's storage must
        // hold non-empty bytes for it.
        String img = ReflectionHelpers.getField(a, "imageUrl");
        assertTrue(b.storage.get(img).length > 0);
        type(a, R.id.content, "教练迟到一小时");
        a.findViewById(R.id.tv_top_right).performClick();
        waitForToast("举报成功！");
        assertTrue(a.isFinishing());
        // The report carries the text, the uploaded image key, the coach id and the reporting
        // user's id.
        JSONObject r = last(b.practiceApi.reports);
        assertEquals("教练迟到一小时", r.getString("content"));
        assertEquals(img, r.getString("imgurl"));
        assertEquals("3", r.getString("techId"));
        assertEquals("1", r.getString("uid"));
    }

    @Test
    public void reportNeedsTextOrPhotoAndTakesACameraPhoto() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/seat.png"));
        ReportActivity a = report();
        // Kept to show that the refused report below adds nothing.
        int before = b.practiceApi.reports.size();
        a.findViewById(R.id.tv_top_right).performClick();
        assertEquals("举报内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(before, b.practiceApi.reports.size());

        a.findViewById(R.id.iv_img).performClick();
        // Picks the camera option of the photo chooser.
        choose("相机");
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera writes to the Uri given in EXTRA_OUTPUT, so registering the PNG bytes for
        // that Uri makes them what the screen reads back.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(png));
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        // The upload runs after the result arrives; a non-empty imageUrl shows it finished.
        waitFor(() -> !"".equals(ReflectionHelpers.getField(a, "imageUrl")));
        a.findViewById(R.id.tv_top_right).performClick();
        waitForToast("举报成功！");
        JSONObject r = last(b.practiceApi.reports);
        // With a photo, an empty text is accepted and sent as "".
        assertEquals("", r.getString("content"));
        assertEquals(ReflectionHelpers.getField(a, "imageUrl"), r.getString("imgurl"));
    }

    /**
     * Reads the last entry under b's lock, which is the most recent report.
     */
    private JSONObject last(List<JSONObject> l) {
        synchronized (b) {
            return l.get(l.size() - 1);
        }
    }
}

/*
 * Robolectric tests that drive the sign-up screens end to end against the Backend returned by
 * TestSupport. Each test logs a user in, builds activities through Robolectric, sets view text or
 * clicks views directly, then checks view text, started intents, toasts and the records the
 * Backend holds. Results of clicks that reach the backend appear only after the click returns, so
 * checks wait through waitFor and waitForToast. Some tests seed Backend collections inside
 * synchronized blocks before a screen loads them. One test swaps the shared HTTP client by
 * reflection to record request URLs and restores it afterwards.
 */
package com.edu.interest.learncar;

import static com.edu.interest.learncar.TestSupport.backend;
import static com.edu.interest.learncar.TestSupport.loginAs;
import static com.edu.interest.learncar.TestSupport.waitFor;
import static com.edu.interest.learncar.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.widget.SelectDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import stub.Backend;

/**
 * Tests share the Backend and the logged-in user set through TestSupport, so each test first calls
 * backend() and loginAs before launching any screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    // ---- helpers ----

    private static <T extends Activity> T launch(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume, so views are laid out and
        // any load started in those callbacks has begun; tests needing no extras pass a null
        // intent.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Clicks an entry of the 我的 tab (PersonCenterFragment) and returns the screen it starts. */
    private static Intent personCenter(int entry) {
        // A bare FragmentActivity hosts PersonCenterFragment on its own, so the person-center
        // entries can be tested without the screen that normally contains it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously; with a plain commit the view would not
        // exist yet when findViewById runs on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PersonCenterFragment()).commitNow();
        host.findViewById(entry).performClick();
        // Returns the intent the click recorded, or null if the entry started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        // The id must name a TextView (or subclass) inside root; any other view type throws
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches the whole decor view, so views outside the content area of the window are found
        // too.
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * setText fills the field without key events or focus changes, which is enough for screens
     * that read the text on submit.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static ListAdapter rows(Activity a, int list) {
        // The app adapter sits on the ListView inside PullToRefreshListView.
        ListAdapter ad = ((PullToRefreshListView) a.findViewById(list)).getRefreshableView().getAdapter();
        // Once a ListView has header or footer views it wraps its adapter in
        // HeaderViewListAdapter; unwrapping makes getCount and positions refer to data rows only.
        return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    private static View row(Activity a, int list, int pos) {
        // Passing a null convertView inflates a fresh row on every call, so the view reflects the
        // adapter's current data but is not the one on screen; tests fetch the row again after
        // data changes.
        return rows(a, list).getView(pos, null, ((PullToRefreshListView) a.findViewById(list)).getRefreshableView());
    }

    private static int drawableOf(View row, int id) {
        // Reads the resource id the ImageView's drawable was created from, letting tests tell the
        // enabled and disabled coupon buttons apart.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The listener field is private and its stored type is erased, hence reflection and the
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView lv) throws Exception {
        // Throws NoSuchFieldException if the library has no field by this name, failing the test
        // before any list work.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(lv)).onPullUpToRefresh(lv);
    }

    /** The clickable view showing exactly this text, searched depth-first. */
    private static View find(View v, String s) {
        // Requiring an attached click listener skips plain labels that show the same text; the
        // first match in depth-first, parent-before-children order wins.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Picks the first school in FreeLearnActivity's school dialog. */
    private static void pickFirstSchool(FreeLearnActivity a) {
        // Clicking the school field opens a SelectDialog once the school list is available, which
        // may be after the click returns, hence the wait.
        a.findViewById(R.id.tv_school).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelectDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        // Picks position 0 with a null item view, so the dialog's item listener must work from the
        // position alone.
        lv.performItemClick(null, 0, 0);
    }

    private static Intent schoolIntent(String comboId, String amount, String schoolId, String name) {
        // Supplies every extra SchoolActivity reads; the fee comment is fixed HTML because these
        // tests do not check it.
        return new Intent(RuntimeEnvironment.getApplication(), SchoolActivity.class).putExtra("comboId", comboId)
                .putExtra("comboAmount", amount).putExtra("schoolId", schoolId).putExtra("schoolName", name)
                .putExtra("feecomment", "<p>费用</p>");
    }

    // ---- one test per feature ----

    @Test
    public void signUpNoticeAndOnlineConsult() {
        // The notice screen must set its title and put content views in place.
        SignUpNoticeActivity n = launch(SignUpNoticeActivity.class, null);
        assertEquals("报名须知", text(n, R.id.tv_top_title));
        assertTrue(((ViewGroup) n.findViewById(android.R.id.content)).getChildCount() > 0);

        OnlineConsultActivity a = launch(OnlineConsultActivity.class, null);
        // The call button must start a dial intent with a tel: URI.
        a.findViewById(R.id.online_consult_call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        a.findViewById(R.id.online_consult_message).performClick();
        // Without resolution checks Robolectric records the message intent even though nothing
        // handles its scheme.
        assertEquals("mqqwpa", shadowOf(a).getNextStartedActivity().getData().getScheme());
        // With checkActivities(true), starting an intent no activity resolves throws
        // ActivityNotFoundException, so the second click exercises the app's fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.online_consult_message).performClick();
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeLearnBooksTrialWithSmsCode() throws Exception {
        // Keeps the Backend so the test can read the issued SMS code and the stored trial.
        Backend b = backend();
        loginAs("1");
        FreeLearnActivity a = launch(FreeLearnActivity.class, null);
        type(a, R.id.et_name, "赵六");
        type(a, R.id.et_sfz, "340102199501011234");
        type(a, R.id.et_phone, "13700000006");
        a.findViewById(R.id.free_learn_get_code).performClick();
        waitForToast("验证码已发送");
        // The Backend records the code it issued for each phone; typing that code is what makes
        // submission pass.
        type(a, R.id.et_code, b.smsCodes.get("13700000006"));

        a.findViewById(R.id.free_learn_time).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        // Day of month as a string, e.g. "7" on the 7th, matching the label of today's clickable
        // cell in the calendar dialog.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        find(calendar.getWindow().getDecorView(), today).performClick();
        // Same day in the yyyy-MM-dd form the screen writes back, e.g. "2030-06-01".
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(date, text(a, R.id.free_learn_time));
        pickFirstSchool(a);
        // The first school in the dialog is expected to carry id 1, as the stored trial later
        // shows.
        assertEquals("安达驾校", text(a, R.id.tv_school));

        // records the URLs the app asks for: the ID number and the SMS code stay out of them
        List<String> urls = new CopyOnWriteArrayList<>();
        // HttpUtils keeps its client in a static field, so set(null, ...) replaces it for every
        // request the app makes.
        Field client = HttpUtils.class.getDeclaredField("INSTANCE");
        client.setAccessible(true);
        OkHttpClient was = HttpUtils.getHttpClient();
        // newBuilder keeps the original client's settings; the interceptor records each request
        // URL and sends the request unchanged. The list is copy-on-write because requests may run
        // on other threads than the test.
        client.set(null, was.newBuilder().addInterceptor(c -> {
            urls.add(c.request().url().toString());
            return c.proceed(c.request());
        }).build());
        try {
            a.findViewById(R.id.free_learn_submit).performClick();
            waitForToast("提交成功");
        } finally {
            // Restoring in finally gives later tests the original client even if the toast never
            // appears.
            client.set(null, was);
        }
        assertTrue(urls.toString().contains("/api/UserTrial"));
        // Only URLs are recorded, so this checks the ID number and SMS code are not in the request
        // URL; request bodies are not inspected.
        assertFalse(urls.toString().contains("340102199501011234") || urls.toString().contains(text(a, R.id.et_code)));
        // The screen finishes itself after a successful submit.
        assertTrue(a.isFinishing());
        // Reads the trial at index 0 of the Backend list as the one just submitted.
        JSONObject t = b.signupApi.trials.get(0);
        assertEquals("赵六", t.optString("name"));
        assertEquals("340102199501011234", t.optString("idcard"));
        assertEquals("13700000006", t.optString("mobile"));
        assertEquals("1", t.optString("uid"));
        assertEquals("1", t.optString("schoolid"));
        assertEquals(date, t.optString("learnTime"));
    }

    @Test
    public void personCenterShowsLatestTrialBooking() throws Exception {
        Backend b = backend();
        loginAs("1");
        // Locks the list while inserting at the front so concurrent reads by the Backend see a
        // whole record; index 0 is what the order screen shows as the latest booking.
        synchronized (b.signupApi.trials) {
            b.signupApi.trials.add(0, new JSONObject().put("id", b.newId()).put("uid", "1").put("name", "张三")
                    .put("idcard", "110101199001011234").put("mobile", "13800000001").put("learnTime", "2030-05-01")
                    .put("schoolid", "2").put("schoolName", "顺风驾校").put("status", "0").put("createtime", ""));
        }
        // The 试学 entry must open FreeLearnOrderActivity.
        Intent i = personCenter(R.id.tv_shixue);
        assertEquals(FreeLearnOrderActivity.class.getName(), i.getComponent().getClassName());
        FreeLearnOrderActivity a = launch(FreeLearnOrderActivity.class, i);
        // ll_content becomes visible once the booking has been loaded and bound.
        waitFor(() -> a.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        assertEquals("张三", text(a, R.id.tv_name));
        assertEquals("110101199001011234", text(a, R.id.tv_sfz));
        assertEquals("13800000001", text(a, R.id.tv_phone));
        assertEquals("顺风驾校", text(a, R.id.tv_school));
        assertEquals("2030-05-01", text(a, R.id.tv_time));
        // Status "0" must be shown as the pending-confirmation label.
        assertEquals("待确认", text(a, R.id.tv_state));
    }

    @Test
    public void packagesPageAndSchoolDetails() throws Exception {
        Backend b = backend();
        loginAs("1");
        TcOrderActivity a = launch(TcOrderActivity.class, null);
        // The first load brings ten rows.
        waitFor(() -> rows(a, R.id.lv_tc_order).getCount() == 10);
        pullUp((PullToRefreshListView) a.findViewById(R.id.lv_tc_order));
        // The pull-up load appends two more, so twelve packages in all.
        waitFor(() -> rows(a, R.id.lv_tc_order).getCount() == 12);
        View first = row(a, R.id.lv_tc_order, 0);
        // The list shows the amount with two decimals, while the detail screen shows "3800".
        assertEquals("3800.00", text(first, R.id.tv_amount));
        assertEquals("安达驾校", text(first, R.id.tv_school));

        ((PullToRefreshListView) a.findViewById(R.id.lv_tc_order)).getRefreshableView().performItemClick(null, 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("1", i.getStringExtra("schoolId"));
        SchoolActivity s = launch(SchoolActivity.class, i);
        // The address is filled once school details arrive.
        waitFor(() -> !text(s, R.id.tv_address).isEmpty());
        assertEquals("安达驾校", text(s, R.id.tv_top_title));
        assertEquals("3800", text(s, R.id.tv_price));
        // Five suggestion views are expected in ll_suggest for this school.
        assertEquals(5, ((ViewGroup) s.findViewById(R.id.ll_suggest)).getChildCount());
        // The show-all button is visible while the content is collapsed; clicking it must show the
        // full content text stored in the Backend.
        assertEquals(View.VISIBLE, s.findViewById(R.id.iv_show_all).getVisibility());
        s.findViewById(R.id.iv_show_all).performClick();
        assertEquals(b.signupApi.schools.get(0).getString("content"), text(s, R.id.tv_content));

        s.findViewById(R.id.iv_video).performClick();
        // The video button passes a URL ending in the video's storage path.
        assertTrue(shadowOf(s).getNextStartedActivity().getStringExtra("url").endsWith("/storage/video/kaobian.mp4"));
        s.findViewById(R.id.tv_fee).performClick();
        WebViewActivity w = launch(WebViewActivity.class, shadowOf(s).getNextStartedActivity());
        assertEquals("费用明细", text(w, R.id.tv_top_title));
        // The fee screen loads HTML through loadDataWithBaseURL; its data must contain the package
        // name.
        assertTrue(shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("C1普通班"));

        s.findViewById(R.id.ll_img).performClick();
        Intent pics = shadowOf(s).getNextStartedActivity();
        // Three image URLs are passed, and PicActivity must build one flipper child per URL.
        assertEquals(3, pics.getStringArrayListExtra("urls").size());
        PicActivity p = launch(PicActivity.class, pics);
        ViewFlipper flipper = (ViewFlipper) p.findViewById(R.id.viewflipper);
        assertEquals(3, flipper.getChildCount());
        // A left swipe from x=400 to x=100 (300 px over 40 ms) must advance the flipper from child
        // 0 to child 1.
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 200, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void orderIsStoredUnpaidAndListed() {
        Backend b = backend();
        loginAs("1");
        // Package 2 at 4000 for school 1; the amount shown on the pay screen comes from these
        // extras.
        SchoolActivity s = launch(SchoolActivity.class, schoolIntent("2", "4000", "1", "安达驾校"));
        s.findViewById(R.id.btn_pay).performClick();
        OrderPayActivity o = launch(OrderPayActivity.class, shadowOf(s).getNextStartedActivity());
        assertEquals("安达驾校", text(o, R.id.tv_school));
        assertEquals("4000", text(o, R.id.tv_pay_amount));
        o.findViewById(R.id.btn_pay).performClick();
        // After the order is stored the pay screen shows this toast and finishes.
        waitForToast("订单提交成功");
        assertTrue(o.isFinishing());
        JSONObject order = b.signupApi.orders.get(0);
        assertEquals("1", order.optString("uid"));
        assertEquals("2", order.optString("comboId"));
        // New orders are stored with status "0", which the order list shows as unpaid.
        assertEquals("0", order.optString("status"));

        // The 报名 entry opens PayOrderActivity, which lists this user's orders.
        PayOrderActivity p = launch(PayOrderActivity.class, personCenter(R.id.tv_baoming));
        waitFor(() -> rows(p, R.id.lv_yc_order).getCount() > 0);
        View r = row(p, R.id.lv_yc_order, 0);
        assertEquals("安达驾校", text(r, R.id.tv_school));
        assertEquals("4000", text(r, R.id.tv_amount));
        assertEquals("未支付", text(r, R.id.tv_state));
    }

    @Test
    public void couponsClaimAndMyCouponStates() {
        Backend b = backend();
        loginAs("1");
        SchoolActivity s = launch(SchoolActivity.class, schoolIntent("1", "3800", "1", "安达驾校"));
        s.findViewById(R.id.btn_coupon).performClick();
        CouponActivity c = launch(CouponActivity.class, shadowOf(s).getNextStartedActivity());
        // School 1 offers two coupons.
        waitFor(() -> rows(c, R.id.lv_tc_order).getCount() == 2);
        View first = row(c, R.id.lv_tc_order, 0);
        assertEquals("200", text(first, R.id.tv_amount));
        // An unclaimed coupon shows the enabled get button.
        assertEquals(R.drawable.btn_coupon_get, drawableOf(first, R.id.iv_get));
        first.findViewById(R.id.iv_get).performClick();
        waitForToast("领取成功");
        // A freshly built row must show the disabled button, proving the adapter's data changed
        // after the claim.
        assertEquals(R.drawable.btn_coupon_get_disable, drawableOf(row(c, R.id.lv_tc_order, 0), R.id.iv_get));
        // The claim is stored as the user's first coupon, with coupon id 1.
        assertEquals("1", b.signupApi.userCoupons.get(0).optString("couponId"));

        MyCouponActivity m = launch(MyCouponActivity.class, personCenter(R.id.tv_youhui));
        // User 1 holds three coupons here: the one just claimed, a used one and an expired one,
        // listed in that order.
        waitFor(() -> rows(m, R.id.lv_tc_order).getCount() == 3);
        assertEquals(View.GONE, m.findViewById(R.id.ll_no_coupon).getVisibility());
        View claimed = row(m, R.id.lv_tc_order, 0);
        assertEquals("元报名优惠券", text(claimed, R.id.tv_name));
        // A usable coupon shows the select mark and hides the unusable label.
        assertEquals(View.VISIBLE, claimed.findViewById(R.id.iv_select).getVisibility());
        assertEquals(View.GONE, claimed.findViewById(R.id.tv_unuseable).getVisibility());
        assertEquals("已使用", text(row(m, R.id.lv_tc_order, 1), R.id.tv_unuseable));
        assertEquals("已过期", text(row(m, R.id.lv_tc_order, 2), R.id.tv_unuseable));
        // The top-right button leads to the coupon list for claiming more.
        m.findViewById(R.id.tv_top_right).performClick();
        assertEquals(CouponActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookedLessonsListAndCancel() throws Exception {
        Backend b = backend();
        loginAs("1");
        JSONArray ids = null;
        // The seed data must hold a course with id 102; ids keeps a reference to that course's
        // userIds array.
        synchronized (b) {
            for (JSONObject c : b.practiceApi.courses) {
                if (c.optString("id").equals("102")) ids = c.getJSONArray("userIds");
            }
            // Adds user 1 only if absent, so the booking exists whether or not the seed data had
            // it.
            if (!ids.toString().contains("\"1\"")) ids.put("1");
        }
        YcOrderActivity y = launch(YcOrderActivity.class, personCenter(R.id.tv_yueke));
        waitFor(() -> rows(y, R.id.lv_yc_order).getCount() > 0);
        // at ends on the last row dated 2030-01-11; it stays -1 if none matches, and building row
        // -1 then fails.
        int at = -1;
        for (int p = 0; p < rows(y, R.id.lv_yc_order).getCount(); p++) {
            if ("2030-01-11".equals(text(row(y, R.id.lv_yc_order, p), R.id.tv_date))) at = p;
        }
        View r = row(y, R.id.lv_yc_order, at);
        assertEquals("王教练", text(r, R.id.tv_name));
        assertEquals("14:00-16:00", text(r, R.id.tv_time));
        int before = rows(y, R.id.lv_yc_order).getCount();
        r.findViewById(R.id.tv_cancel).performClick();
        // Cancelling opens a confirm dialog; only the confirm click sends the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitForToast("删除成功！");
        // The cancelled booking disappears from the list without a reload by the test.
        assertEquals(before - 1, rows(y, R.id.lv_yc_order).getCount());
        // ids is the same array the Backend holds, so this checks user 1 was removed from the
        // course in place.
        assertFalse(ids.toString().contains("\"1\""));
    }

    // ---- rules the features rest on ----

    @Test
    public void freeLearnToastsEachMissingField() {
        backend();
        loginAs("1");
        FreeLearnActivity a = launch(FreeLearnActivity.class, null);
        a.findViewById(R.id.free_learn_get_code).performClick();
        // Requesting a code with an empty phone is refused before any request.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Each submit must toast the first missing item in this order; the time and school prompts
        // come last.
        String[] steps = {"请输入姓名", "请输入身份证号码", "请输入联系方式", "请输入短信验证码", "请选择试学时间", "请选择试学驾校"};
        int[] fields = {R.id.et_name, R.id.et_sfz, R.id.et_phone, R.id.et_code, R.id.free_learn_time};
        for (int k = 0; k < steps.length; k++) {
            a.findViewById(R.id.free_learn_submit).performClick();
            assertEquals(steps[k], ShadowToast.getTextOfLatestToast());
            // Fills the field just reported, so the next submit moves to the next check: the date
            // goes into the time field at k=4, all others get the phone digits. School is never
            // picked, so the loop ends on the school prompt.
            if (k < fields.length) type(a, fields[k], k == 4 ? "2030-06-01" : "13700000007");
        }
        // With the school missing the screen stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void freeLearnWrongSmsCodeRefused() {
        Backend b = backend();
        loginAs("1");
        FreeLearnActivity a = launch(FreeLearnActivity.class, null);
        type(a, R.id.et_name, "钱七");
        type(a, R.id.et_sfz, "340102199601011234");
        type(a, R.id.et_phone, "13700000008");
        // No code was requested for this phone, so "123456" does not match any code the Backend
        // issued.
        type(a, R.id.et_code, "123456");
        type(a, R.id.free_learn_time, "2030-06-01");
        pickFirstSchool(a);
        a.findViewById(R.id.free_learn_submit).performClick();
        // The Backend rejects the code; no trial may be stored for this phone.
        waitForToast("验证码错误");
        assertFalse(a.isFinishing());
        for (JSONObject t : b.signupApi.trials) assertFalse("13700000008".equals(t.optString("mobile")));
    }

    @Test
    public void claimedCouponShowsDisabledAndIsNotClaimedTwice() throws Exception {
        Backend b = backend();
        loginAs("3");
        synchronized (b.signupApi.userCoupons) {
            // User 3 already holds coupon 4 before the coupon list loads.
            b.signupApi.userCoupons.add(new JSONObject().put("id", b.newId()).put("uid", "3").put("couponId", "4").put("used", "false"));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class).putExtra("schoolId", "3");
        CouponActivity c = launch(CouponActivity.class, i);
        // School 3 offers a single coupon, the one already held.
        waitFor(() -> rows(c, R.id.lv_tc_order).getCount() == 1);
        View r = row(c, R.id.lv_tc_order, 0);
        assertEquals(R.drawable.btn_coupon_get_disable, drawableOf(r, R.id.iv_get));
        r.findViewById(R.id.iv_get).performClick();
        // The toast is checked right after the click with no wait, so the refusal happens on the
        // device without a claim reaching the Backend.
        assertEquals("已领取", ShadowToast.getTextOfLatestToast());
        int held = 0;
        for (JSONObject h : b.signupApi.userCoupons) if (h.optString("uid").equals("3")) held++;
        // User 3 must still hold exactly one coupon.
        assertEquals(1, held);
    }

    @Test
    public void noCouponsShowsEmptyViewLeadingToPackages() {
        backend();
        loginAs("2");
        // User 2 holds no coupons, so the list loads empty.
        MyCouponActivity m = launch(MyCouponActivity.class, null);
        // The empty view appears only after the load finishes.
        waitFor(() -> m.findViewById(R.id.ll_no_coupon).getVisibility() == View.VISIBLE);
        // The empty view's sign-up button leads to the package list.
        m.findViewById(R.id.tv_baoming).performClick();
        assertEquals(TcOrderActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the theory-question screens and the MockFragment tab under Robolectric, with the Backend
 * from the stub package started before each test. Most tests first call seedBank, which fills
 * train_table from the backend's question JSON and stores its version under mock_version, so
 * screens open as they would after a finished download; the download test instead goes through the
 * tab's dialog. Helpers find pager pages by question title, tap options by choice number "1" to
 * "4", and read back which drawable resource each option mark came from. Results are checked on
 * screen, in SharedPreferences and in the TrainDB, ErrorDB, CollectionDB and ExamDB tables, and
 * the last tests check the database queries the screens rest on.
 */
package com.edu.interest.learncar;

import static com.edu.interest.learncar.TestSupport.backend;
import static com.edu.interest.learncar.TestSupport.waitFor;
import static com.edu.interest.learncar.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.CollectionDB;
import com.edu.interest.learncar.database.ErrorDB;
import com.edu.interest.learncar.database.ExamDB;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.utils.SecurityUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The question bank, practice and mock exam of subjects 1 and 4 (科目 tab). */
@RunWith(RobolectricTestRunner.class)
public class TheoryTest {

    /**
     * Default preferences of the Robolectric application, fetched again in setUp for each test;
     * scores, the last practice index and the bank version are read and seeded through it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Starts the backend before each test; any failure to start turns into an AssertionError
        // through TestSupport.
        backend();
        // a phone is in touch mode; the pagers' arrowScroll only turns the page there
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private FragmentActivity mockTab() {
        // A plain FragmentActivity hosts the tab, and commitNow adds MockFragment synchronously,
        // so its views can be found through host.findViewById as soon as this returns.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MockFragment()).commitNow();
        return host;
    }

    /** Puts the stand-in's bank into train_table as a finished download would. */
    private void seedBank() throws Exception {
        // Each question gets an empty myAnswer, which the count and undo queries treat as not
        // answered; the stored version equals the backend's own, so ordered practice opens
        // directly instead of offering the download dialog.
        JSONArray qs = backend().theoryApi.questions;
        TrainDB db = new TrainDB(RuntimeEnvironment.getApplication());
        for (int i = 0; i < qs.length(); i++) {
            TrainItem item = item(qs.getJSONObject(i));
            item.setMyAnswer("");
            db.insert(item);
        }
        prefs.edit().putString("mock_version", backend().theoryApi.version).commit();
    }

    private static TrainItem item(JSONObject q) throws Exception {
        // Copies the ten string fields; getString throws JSONException when a key is missing,
        // which fails the calling test.
        TrainItem item = new TrainItem();
        item.setId(q.getString("id"));
        item.setQuestion(q.getString("question"));
        item.setAnswer(q.getString("answer"));
        item.setItem1(q.getString("item1"));
        item.setItem2(q.getString("item2"));
        item.setItem3(q.getString("item3"));
        item.setItem4(q.getString("item4"));
        item.setExplains(q.getString("explains"));
        item.setUrl(q.getString("url"));
        item.setType(q.getString("type"));
        return item;
    }

    private static List<TrainItem> bank(String type) {
        return new TrainDB(RuntimeEnvironment.getApplication()).queryAll(type);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The pager page that shows this question. */
    private static View page(Activity a, String question) {
        // Searches only the pages the pager holds as children at this moment, so the question must
        // be on or near the current item; otherwise this throws.
        ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
        for (int i = 0; i < vp.getChildCount(); i++) {
            View v = vp.getChildAt(i);
            if (question.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) return v;
        }
        throw new AssertionError("no page for " + question);
    }

    /**
     * Both arrays are indexed by choice minus one: choice "1" maps to ll_a and iv_a, "4" to ll_d
     * and iv_d; anything outside "1".."4" throws.
     */
    private static final int[] OPTION = {R.id.ll_a, R.id.ll_b, R.id.ll_c, R.id.ll_d};
    private static final int[] MARK = {R.id.iv_a, R.id.iv_b, R.id.iv_c, R.id.iv_d};

    private static void answer(View page, String choice) {
        page.findViewById(OPTION[Integer.parseInt(choice) - 1]).performClick();
    }

    private static int mark(View page, String choice) {
        // Robolectric's drawable shadow reports the resource the mark was created from, so tests
        // can compare it with R.drawable.yes or R.drawable.no.
        return shadowOf(((ImageView) page.findViewById(MARK[Integer.parseInt(choice) - 1])).getDrawable()).getCreatedFromResId();
    }

    private static String wrong(TrainItem item) {
        // Picks an option that differs from the right one: answer "1" gives "2", any other answer
        // such as "3" gives "1".
        return "1".equals(item.getAnswer()) ? "2" : "1";
    }

    private static Intent started(Activity a, Class<?> cls) {
        // Takes the next started intent off the shadow's queue, so each call consumes one start
        // and calls must follow the order of the taps; with no start, i is null and getComponent
        // throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void confirmDialog(String content) {
        // The latest dialog must be showing and its content must contain the given text before
        // tv_confirm is tapped.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(R.id.tv_content)).getText().toString().contains(content));
        d.findViewById(R.id.tv_confirm).performClick();
    }

    // ---- one test per feature ------------------------------------------------------------------

    @Test
    public void downloadsTheBankThroughTheDialogThenReportsItIsCurrent() throws Exception {
        FragmentActivity host = mockTab();
        // Without a stored bank, ordered practice opens no activity but a dialog; confirming it
        // starts the download, and waitForToast pumps the main looper until the completion toast
        // appears.
        host.findViewById(R.id.ll_order_train).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        confirmDialog("您当前尚未下载题库");
        waitForToast("题库下载完成！");

        // After the download the stored version matches the backend, the bank holds 109 type "1"
        // and 54 type "4" rows, and question 89's picture is saved under IMAGE_PATH with the MD5
        // of its URL as file name.
        assertEquals(backend().theoryApi.version, prefs.getString("mock_version", ""));
        assertEquals(109, bank("1").size());
        assertEquals(54, bank("4").size());
        TrainItem pictured = new TrainDB(host).queryById("89", "1");
        assertEquals("http://app.learncar.example:8080/storage/question/1.png", pictured.getUrl());
        assertTrue(new File(Constants.IMAGE_PATH + SecurityUtil.md5(pictured.getUrl())).length() > 0);

        // A second update check at the same version reports the bank as current and leaves the
        // rows as they were.
        host.findViewById(R.id.iv_update).performClick();
        waitForToast("当前已是最新版本！");
        assertEquals(109, bank("1").size());
    }

    @Test
    public void failedBankUpdateKeepsTheStoredBankAndVersion() throws Exception {
        // Two failing updates: first the version answer has no version, then a newer version whose
        // bank names a picture that answers 404; neither may change the stored version or the
        // rows.
        seedBank();
        String stored = prefs.getString("mock_version", "");
        stub.TheoryApi api = backend().theoryApi;
        JSONArray questions = api.questions;
        try {
            FragmentActivity host = mockTab();
            api.version = null; // the version answer lacks its version
            host.findViewById(R.id.iv_update).performClick();
            waitForToast("获取版本号失败！");
            assertEquals(stored, prefs.getString("mock_version", ""));

            api.version = "2.0";
            // The JSON round trip copies the array, so changing entry 60 leaves the original
            // untouched for the restore in the finally block.
            api.questions = new JSONArray(questions.toString());
            api.questions.getJSONObject(60).put("url", "http://app.learncar.example:8080/storage/question/none.png"); // a 404
            host.findViewById(R.id.iv_update).performClick();
            waitForToast("题库下载失败！");
            assertEquals(stored, prefs.getString("mock_version", ""));
            assertEquals(109, bank("1").size());
            assertEquals(54, bank("4").size());
        } finally {
            // Puts back the version and questions this test changed on the backend object.
            api.version = stored;
            api.questions = questions;
        }
    }

    @Test
    public void subjectSwitchChoosesTheBankAndLastScore() throws Exception {
        seedBank();
        // Scores are kept per subject under last_score_1 and last_score_4; the tab opens on
        // subject 1 and shows 92, and switching to subject 4 shows 47 and makes random practice
        // start with type "4".
        prefs.edit().putInt("last_score_1", 92).putInt("last_score_4", 47).commit();
        FragmentActivity host = mockTab();
        assertEquals("92分", text(host, R.id.tv_last_score));

        host.findViewById(R.id.tv_mock4).performClick();
        assertEquals("47分", text(host, R.id.tv_last_score));
        host.findViewById(R.id.ll_random_train).performClick();
        assertEquals("4", started(host, RandomTrainActivity.class).getStringExtra("type"));

        // The subject frames share one parent, and choosing a subject moves its frame to the last
        // child; returning to subject 1 brings back fl_mock1, its score and type "1" for ordered
        // practice.
        View fl1 = host.findViewById(R.id.fl_mock1);
        ViewGroup frames = (ViewGroup) fl1.getParent();
        host.findViewById(R.id.tv_mock2).performClick();
        assertEquals(R.id.fl_mock2, frames.getChildAt(frames.getChildCount() - 1).getId());
        host.findViewById(R.id.tv_mock3).performClick();
        assertEquals(R.id.fl_mock3, frames.getChildAt(frames.getChildCount() - 1).getId());
        host.findViewById(R.id.tv_mock1).performClick();
        assertEquals(fl1, frames.getChildAt(frames.getChildCount() - 1));
        assertEquals("92分", text(host, R.id.tv_last_score));
        host.findViewById(R.id.ll_order_train).performClick();
        assertEquals("1", started(host, OrderTrainActivity.class).getStringExtra("type"));
    }

    @Test
    public void sequentialPracticeMarksCountsSavesResumesAndStars() throws Exception {
        seedBank();
        // A stored index of 5 makes practice open on the sixth question, shown as index plus one
        // over the bank size: 6/109.
        prefs.edit().putInt("last_train_index_1", 5).commit();
        ActivityController<OrderTrainActivity> c = Robolectric.buildActivity(OrderTrainActivity.class,
                new Intent().putExtra("type", "1")).setup();
        OrderTrainActivity a = c.get();
        assertEquals("6/109", text(a, R.id.tv_account));
        TrainItem item = a.datas.get(5);
        View page = page(a, item.getQuestion());
        assertEquals(View.GONE, page.findViewById(R.id.ll_explains).getVisibility());

        // A wrong choice adds one to the error count, marks the chosen option no and the right
        // option yes, shows the explanation, saves the choice in train_table and adds an ErrorDB
        // row.
        answer(page, wrong(item));
        assertEquals("1", text(a, R.id.tv_error));
        assertEquals("0", text(a, R.id.tv_right));
        assertEquals(R.drawable.no, mark(page, wrong(item)));
        assertEquals(R.drawable.yes, mark(page, item.getAnswer()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_explains).getVisibility());
        assertEquals(wrong(item), new TrainDB(a).queryById(item.getId(), "1").getMyAnswer());
        assertNotNull(new ErrorDB(a).queryById(item.getId(), "1"));
        answer(page, item.getAnswer()); // a page counts once
        assertEquals("0", text(a, R.id.tv_right));

        // The star toggles the current question in CollectionDB: the first tap adds the row, the
        // second removes it.
        a.findViewById(R.id.iv_top_right).performClick();
        assertNotNull(new CollectionDB(a).queryById(item.getId(), "1"));
        a.findViewById(R.id.iv_top_right).performClick();
        assertNull(new CollectionDB(a).queryById(item.getId(), "1"));

        ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
        // Answering index 6 right raises the right count to 1 and adds no error row; after 1100 ms
        // of looper time the pager has moved on to 7 and that index is saved.
        vp.setCurrentItem(6, false);
        TrainItem next = a.datas.get(6);
        answer(page(a, next.getQuestion()), next.getAnswer());
        assertEquals("1", text(a, R.id.tv_right));
        assertNull(new ErrorDB(a).queryById(next.getId(), "1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(7, vp.getCurrentItem());
        assertEquals(7, prefs.getInt("last_train_index_1", 0));
        // Closing and reopening resumes at 8/109, rebuilds both counts from the stored answers,
        // and restores the answered page with its explanation and yes mark.
        c.pause().stop().destroy();

        OrderTrainActivity again = Robolectric.buildActivity(OrderTrainActivity.class,
                new Intent().putExtra("type", "1")).setup().get();
        assertEquals("8/109", text(again, R.id.tv_account));
        assertEquals("1", text(again, R.id.tv_right));
        assertEquals("1", text(again, R.id.tv_error));
        View restored = page(again, next.getQuestion());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.ll_explains).getVisibility());
        assertEquals(R.drawable.yes, mark(restored, next.getAnswer()));
    }

    @Test
    public void randomPracticeOpensWithItsTitle() throws Exception {
        seedBank();
        // Random practice of subject 4 covers the whole 54-question bank.
        Activity a = Robolectric.buildActivity(RandomTrainActivity.class, new Intent().putExtra("type", "4")).setup().get();
        assertEquals("随机练习", text(a, R.id.tv_top_title));
        assertEquals("1/54", text(a, R.id.tv_account));
    }

    @Test
    public void unansweredPracticeListsOnlyQuestionsNotYetAnswered() throws Exception {
        // Marking the first three type "1" questions answered leaves 109 - 3 = 106 to practise.
        seedBank();
        TrainDB db = new TrainDB(RuntimeEnvironment.getApplication());
        for (TrainItem item : bank("1").subList(0, 3)) {
            item.setMyAnswer(item.getAnswer());
            db.update(item);
        }
        Activity a = Robolectric.buildActivity(UndoTrainActivity.class, new Intent().putExtra("type", "1")).setup().get();
        assertEquals("未做练习", text(a, R.id.tv_top_title));
        assertEquals("1/106", text(a, R.id.tv_account));
    }

    @Test
    public void favouritesPractiseAndRemove() throws Exception {
        // Two favourites of type "1" and one of type "4"; the tab's favourites entry passes the
        // current subject, so only the two type "1" rows appear.
        seedBank();
        CollectionDB fav = new CollectionDB(RuntimeEnvironment.getApplication());
        List<TrainItem> one = bank("1");
        fav.insert(one.get(0));
        fav.insert(one.get(1));
        fav.insert(bank("4").get(0));
        FragmentActivity host = mockTab();
        host.findViewById(R.id.ll_my_collection).performClick();
        Intent i = started(host, CollectionTrainActivity.class);
        assertEquals("1", i.getStringExtra("type"));

        Activity a = Robolectric.buildActivity(CollectionTrainActivity.class, i).setup().get();
        assertEquals("我的收藏", text(a, R.id.tv_top_title));
        assertEquals("1/2", text(a, R.id.tv_account));
        View page = page(a, one.get(0).getQuestion());
        answer(page, wrong(one.get(0)));
        assertEquals("1", text(a, R.id.tv_error));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_explains).getVisibility());

        // On this screen the star removes the current question from favourites: the second type
        // "1" row remains, the type "4" row is untouched and the count becomes 1/1.
        a.findViewById(R.id.iv_top_right).performClick();
        assertEquals(1, fav.queryAll("1").size());
        assertEquals(one.get(1).getId(), fav.queryAll("1").get(0).getId());
        assertEquals(1, fav.queryAll("4").size());
        assertEquals("1/1", text(a, R.id.tv_account));
    }

    @Test
    public void wrongAnswersPractiseAndDelete() throws Exception {
        // The star here deletes the current question from the wrong-answer table, taking the two
        // rows of type "4" down to one.
        seedBank();
        ErrorDB err = new ErrorDB(RuntimeEnvironment.getApplication());
        List<TrainItem> four = bank("4");
        err.insert(four.get(0));
        err.insert(four.get(1));
        Activity a = Robolectric.buildActivity(ErrorTrainActivity.class, new Intent().putExtra("type", "4")).setup().get();
        assertEquals("我的错题", text(a, R.id.tv_top_title));
        assertEquals("1/2", text(a, R.id.tv_account));
        View page = page(a, four.get(0).getQuestion());
        answer(page, four.get(0).getAnswer());
        assertEquals("1", text(a, R.id.tv_right));
        assertEquals(R.drawable.yes, mark(page, four.get(0).getAnswer()));

        a.findViewById(R.id.iv_top_right).performClick();
        assertEquals(1, err.queryAll("4").size());
        assertEquals("1/1", text(a, R.id.tv_account));
    }

    @Test
    public void mockExamOfSubject4HandsInAndSavesItsScore() throws Exception {
        seedBank();
        // A stored login comes before the exam, and the tab is switched to subject 4, whose intro
        // shows 50 questions in 45 minutes.
        TestSupport.loginAs("1");
        FragmentActivity host = mockTab();
        host.findViewById(R.id.tv_mock4).performClick();
        host.findViewById(R.id.ll_train).performClick();
        Activity intro = Robolectric.buildActivity(TrainActivity.class, started(host, TrainActivity.class)).setup().get();
        assertEquals("考试标准----50题，45分钟", text(intro, R.id.tv_exam_rule));
        intro.findViewById(R.id.btn_start).performClick();
        Intent examIntent = started(intro, ExamActivity.class);
        assertEquals("4", examIntent.getStringExtra("type"));

        ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class, examIntent).setup();
        ExamActivity exam = c.get();
        // A right answer is counted and saved in ExamDB, the pager moves on by itself after 600
        // ms, and the countdown text eventually starts with 44.
        assertEquals("1/50", text(exam, R.id.tv_account));
        TrainItem first = exam.datas.get(0);
        answer(page(exam, first.getQuestion()), first.getAnswer());
        assertEquals("1", text(exam, R.id.tv_right));
        assertEquals(first.getAnswer(), new ExamDB(exam).queryById(first.getId(), "4").getMyAnswer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, ((ViewPager) exam.findViewById(R.id.viewpager)).getCurrentItem());
        waitFor(() -> text(exam, R.id.tv_top_right).startsWith("44:"));

        // two points a right answer: 1 right is 2分, 45 right is 90分 and passes
        exam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back opens the hand-in dialog with the score so far; cancelling keeps the exam open.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString().contains("考试得分2分，成绩不合格"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // Setting rightCount directly gives 45 × 2 = 90, so the dialog from iv_back reports a pass
        // and confirming starts the result screen with score 90.
        exam.rightCount = 45;
        exam.findViewById(R.id.iv_back).performClick();
        confirmDialog("考试得分90分，成绩合格");
        Intent result = started(exam, ExamResultActivity.class);
        assertEquals("4", result.getStringExtra("type"));
        assertEquals(90, result.getIntExtra("score", -1));
        c.destroy();

        // Opening the result saves 90 under last_score_4 only, and a new tab switched to subject 4
        // then shows it.
        Activity res = Robolectric.buildActivity(ExamResultActivity.class, result).setup().get();
        assertEquals("90分", text(res, R.id.tv_score));
        assertTrue(text(res, R.id.tv_time).startsWith("00:"));
        assertEquals(90, prefs.getInt("last_score_4", 0));
        assertEquals(0, prefs.getInt("last_score_1", 0));
        assertEquals("90分", text(mockTabOn("4"), R.id.tv_last_score));
    }

    private FragmentActivity mockTabOn(String type) {
        FragmentActivity host = mockTab();
        // Any type other than "4" selects subject 1.
        host.findViewById("4".equals(type) ? R.id.tv_mock4 : R.id.tv_mock1).performClick();
        return host;
    }

    @Test
    public void afterTheExamShowsErrorsReviewAndRetry() throws Exception {
        seedBank();
        // Three drawn questions: the first left unanswered, the second answered wrong, the third
        // right.
        ExamDB exam = new ExamDB(RuntimeEnvironment.getApplication());
        List<TrainItem> drawn = bank("1").subList(0, 3);
        exam.reset(drawn, "1");
        TrainItem missed = drawn.get(1);
        missed.setMyAnswer(wrong(missed));
        exam.update(missed);
        TrainItem right = drawn.get(2);
        right.setMyAnswer(right.getAnswer());
        exam.update(right);

        Activity res = Robolectric.buildActivity(ExamResultActivity.class,
                new Intent().putExtra("score", 1).putExtra("time", 2000).putExtra("type", "1")).setup().get();
        // 11:40 is 700 seconds, which equals 45 minutes (2700 s) less the 2000 passed as time.
        assertEquals("11:40", text(res, R.id.tv_time));
        // The error list shows only the wrong answer, not the unanswered one, with its right
        // option marked and explanation shown.
        res.findViewById(R.id.btn_show_error).performClick();
        Activity errors = Robolectric.buildActivity(ExamErrorActivity.class, started(res, ExamErrorActivity.class)).setup().get();
        assertEquals("本次错题", text(errors, R.id.tv_top_title));
        assertEquals("1/1", text(errors, R.id.tv_account));
        View page = page(errors, missed.getQuestion());
        assertEquals(R.drawable.yes, mark(page, missed.getAnswer()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_explains).getVisibility());

        res.findViewById(R.id.btn_show_exam).performClick();
        // The review lists all three drawn questions, and the unanswered one counts as neither
        // right nor wrong.
        Activity review = Robolectric.buildActivity(ExamReviewActivity.class, started(res, ExamReviewActivity.class)).setup().get();
        assertEquals("1/3", text(review, R.id.tv_account));
        assertEquals("1", text(review, R.id.tv_right));
        assertEquals("1", text(review, R.id.tv_error));

        // Retry starts a new subject 1 exam and finishes the result screen.
        res.findViewById(R.id.btn_retry).performClick();
        assertEquals("1", started(res, ExamActivity.class).getStringExtra("type"));
        assertTrue(res.isFinishing());

        exam.reset(drawn, "1"); // an exam with no wrong answers: the star does nothing
        Activity none = Robolectric.buildActivity(ExamErrorActivity.class, new Intent().putExtra("type", "1")).setup().get();
        none.findViewById(R.id.iv_top_right).performClick();
        assertEquals(0, new CollectionDB(none).queryAll("1").size());
    }

    @Test
    public void examRulesPerSubject() {
        // Each subject has its own rules title and question count, and iv_back finishes the page.
        FragmentActivity host = mockTabOn("4");
        host.findViewById(R.id.ll_exam_rule).performClick();
        Activity rule4 = Robolectric.buildActivity(ExamRuleActivity.class, started(host, ExamRuleActivity.class)).setup().get();
        assertEquals("科目四考试规则", text(rule4, R.id.tv_top_title));
        assertTrue(allText(rule4.getWindow().getDecorView()).contains("共50道题"));
        rule4.findViewById(R.id.iv_back).performClick();
        assertTrue(rule4.isFinishing());

        Activity rule1 = Robolectric.buildActivity(ExamRuleActivity.class, new Intent().putExtra("type", "1")).setup().get();
        assertEquals("科目一考试规则", text(rule1, R.id.tv_top_title));
        assertTrue(allText(rule1.getWindow().getDecorView()).contains("共100道题"));
    }

    private static String allText(View v) {
        // Collects the text of every TextView in the tree depth-first, one line per child; a
        // TextView returns its own text without looking further.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i))).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void answerSkillsShowTheirTexts() {
        FragmentActivity host = mockTab();
        host.findViewById(R.id.ll_skill).performClick();
        Activity menu = Robolectric.buildActivity(TrainSkillActivity.class, started(host, TrainSkillActivity.class)).setup().get();
        // Each row holds the menu entry, the activity it starts, the string resource of its
        // content and the expected title.
        Object[][] entries = {{R.id.tv_qjkj, TrainQjkjActivity.class, R.string.qjkj, "巧记口诀"},
                {R.id.tv_dtjq, TrainDtjqActivity.class, R.string.dtjq, "答题技巧"},
                {R.id.tv_jjss, TrainJjssActivity.class, R.string.jjss, "交警手势"}};
        for (Object[] e : entries) {
            menu.findViewById((Integer) e[0]).performClick();
            Activity page = Robolectric.buildActivity((Class<? extends Activity>) e[1], started(menu, (Class<?>) e[1])).setup().get();
            assertEquals(e[3], text(page, R.id.tv_top_title));
            String content = text(page, R.id.content);
            // The content must equal the string resource and be longer than 100 characters.
            assertEquals(page.getString((Integer) e[2]), content);
            assertTrue(content.length() > 100);
        }
    }

    // ---- rules the features rest on ------------------------------------------------------------

    @Test
    public void rightAndErrorCountsLeaveUnansweredOut() throws Exception {
        seedBank();
        TrainDB db = new TrainDB(RuntimeEnvironment.getApplication());
        List<TrainItem> four = bank("4");
        // One right and two wrong leave 54 - 3 = 51 unanswered of type "4", while type "1", with
        // no answers, has no errors.
        four.get(0).setMyAnswer(four.get(0).getAnswer());
        four.get(1).setMyAnswer(wrong(four.get(1)));
        four.get(2).setMyAnswer(wrong(four.get(2)));
        for (int i = 0; i < 3; i++) db.update(four.get(i));
        assertEquals(1, db.queryRightCount("4"));
        assertEquals(2, db.queryErrorCount("4"));
        assertEquals(0, db.queryErrorCount("1"));
        assertEquals(51, db.queryAllUndo("4").size());
    }

    @Test
    public void examDrawsDistinctQuestionsOfItsTypeOnly() throws Exception {
        seedBank();
        TrainDB db = new TrainDB(RuntimeEnvironment.getApplication());
        for (String[] t : new String[][]{{"1", "100"}, {"4", "50"}}) {
            // Each draw must hold only rows of the asked type with empty answers, and as many
            // distinct ids as asked: 100 of 109, 50 of 54.
            List<TrainItem> drawn = db.queryExam(t[0], Integer.parseInt(t[1]));
            Set<String> ids = new HashSet<>();
            for (TrainItem item : drawn) {
                assertEquals(t[0], item.getType());
                assertEquals("", item.getMyAnswer());
                ids.add(item.getId());
            }
            assertEquals(Integer.parseInt(t[1]), ids.size());
        }
        assertEquals(54, db.queryExam("4", 100).size()); // fewer rows than asked: all of them
    }

    @Test
    public void examOfSubject1SavesUnderLastScore1() throws Exception {
        seedBank();
        // Without a type extra the exam is subject 1 with 100 questions; handing in at once fails,
        // and the result saves 0 under last_score_1 while last_score_4 stays unset.
        ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class).setup();
        assertEquals("1/100", text(c.get(), R.id.tv_account));
        c.get().findViewById(R.id.iv_back).performClick();
        confirmDialog("成绩不合格");
        Intent result = started(c.get(), ExamResultActivity.class);
        c.destroy();
        assertEquals("1", result.getStringExtra("type"));
        Robolectric.buildActivity(ExamResultActivity.class, result).setup();
        assertEquals(0, prefs.getInt("last_score_1", -1));
        assertEquals(-1, prefs.getInt("last_score_4", -1));
    }
}

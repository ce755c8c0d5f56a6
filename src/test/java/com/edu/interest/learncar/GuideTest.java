/*
 * Drives the subject panels of MockFragment inside a plain FragmentActivity under Robolectric,
 * clicking entries and reading the intents Robolectric records as started. setUp hosts a fresh
 * fragment for each test. assertOpens and assertOpensSkillPage pop recorded intents one at a time,
 * so each click has to start exactly one screen before the next is read. The skill page address
 * and the video rows come from asynchronous replies of the Backend returned by
 * TestSupport.backend(), so those checks poll with waitFor. The last test builds each guide
 * activity on its own and walks its view tree with texts.
 */
package com.edu.interest.learncar;

import static com.edu.interest.learncar.TestSupport.backend;
import static com.edu.interest.learncar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The subject 2 and 3 panels of the 科目 tab, their guide screens and teaching videos. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Expected prefix of every video address: a video's URL must equal this prefix followed by a
     * relative path such as video/dengguang.mp4, both in the intent extra and in the VideoView.
     */
    private static final String STORAGE = "http://app.learncar.example:8080/storage/";
    /**
     * Activity that hosts the MockFragment; every findViewById and shadowOf(host) call in the
     * tests goes through it.
     */
    private FragmentActivity host;

    @Before
    public void setUp() {
        // Called before the fragment exists, so the Backend is in place when the fragment is
        // attached and starts loading.
        backend();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found through host as
        // soon as setUp returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MockFragment()).commitNow();
    }

    /** Clicks each entry and checks that it started the expected screen. */
    private void assertOpens(Object... idAndClass) {
        // Arguments come in (view id, expected activity class) pairs, hence the step of 2; an odd
        // count throws ArrayIndexOutOfBoundsException on idAndClass[i + 1].
        for (int i = 0; i < idAndClass.length; i += 2) {
            host.findViewById((Integer) idAndClass[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is
            // checked exactly once; a click that starts nothing yields null and the next line
            // throws.
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals(((Class<?>) idAndClass[i + 1]).getName(), started.getComponent().getClassName());
        }
    }

    /** Clicks the skill entry until the address from api/Caozuo has arrived, then checks the browser intent. */
    private void assertOpensSkillPage(int id) {
        // A one-element array lets the lambda hand the intent out, because a lambda cannot assign
        // a local variable.
        Intent[] started = new Intent[1];
        // The skill page address arrives asynchronously from api/Caozuo, so clicks made before the
        // reply start nothing and the loop keeps clicking until one starts an activity.
        waitFor(() -> {
            host.findViewById(id).performClick();
            return (started[0] = shadowOf(host).getNextStartedActivity()) != null;
        });
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // The browser must receive exactly the skillUrl that the Backend's guideApi serves.
        assertEquals(backend().guideApi.skillUrl, started[0].getDataString());
    }

    @Test
    public void subject2PanelOpensIntroStandardExamBeforeAndSkillPage() {
        // Switches MockFragment to the subject 2 panel before its entries are clicked.
        host.findViewById(R.id.tv_mock2).performClick();
        assertOpens(R.id.tv_subject_introduce, SubJectIntentMock2Activity.class,
                R.id.tv_qualified_standard, StandardMock2Activity.class,
                R.id.tv_exam_before, ExamBeforeMock2Activity.class);
        assertOpensSkillPage(R.id.tv_operate_skill);
    }

    @Test
    public void carControlsOpenTheirGuides() {
        // Switches MockFragment to the subject 2 panel, where the car control entries are clicked.
        host.findViewById(R.id.tv_mock2).performClick();
        assertOpens(R.id.ll_safety_belt, SafetyActivity.class, R.id.ll_fire_flat, FireActivity.class,
                R.id.ll_clutch, ClutchActivity.class, R.id.ll_steering_wheel, WheelActivity.class,
                R.id.ll_throttle, ThrottleActivity.class, R.id.ll_brake, BrakeActivity.class,
                R.id.ll_chair, ChairActivity.class, R.id.ll_rearview_mirror, MirrorActivity.class);
    }

    @Test
    public void subject3PanelOpensGuidesRoadItemsAndSkillPage() {
        // Switches to the subject 3 panel; the ids ending in 2 are that panel's copies of the
        // intro, standard and exam entries.
        host.findViewById(R.id.tv_mock3).performClick();
        assertOpens(R.id.tv_subject_introduce2, SubJectIntentMock3Activity.class,
                R.id.tv_qualified_standard2, StandardMock3Activity.class,
                R.id.tv_exam_before2, ExamBeforeMock3Activity.class,
                R.id.ll_distance, DistanceActivity.class, R.id.ll_gear, GearActivity.class,
                R.id.ll_light, LightActivity.class, R.id.ll_top_arrow, ArrowActivity.class);
        assertOpensSkillPage(R.id.tv_operate_skill2);
    }

    @Test
    public void videosFillBothPanelsTwoPerRowAndPlayInVideoActivity() {
        LinearLayout mock2 = (LinearLayout) host.findViewById(R.id.ll_mock2_video);
        LinearLayout mock3 = (LinearLayout) host.findViewById(R.id.ll_mock3_video);
        // Both panels fill from an asynchronous reply, so the counts are read only after each has
        // at least one row.
        waitFor(() -> mock2.getChildCount() > 0 && mock3.getChildCount() > 0);
        // the stand-in has five subject 2 videos (type "2") and four subject 3 videos (type "1")
        assertEquals(3, mock2.getChildCount());
        assertEquals(2, mock3.getChildCount());
        assertEquals(2, ((ViewGroup) mock3.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) mock2.getChildAt(2)).getChildCount());
        // The first row's first title shows which video the Backend lists first for each subject.
        assertEquals("倒车入库", ((TextView) mock2.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("灯光模拟", ((TextView) mock3.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        // Tapping the image of the first subject 3 video must start VideoActivity with that
        // video's full address in the url extra.
        mock3.getChildAt(0).findViewById(R.id.iv_image).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(STORAGE + "video/dengguang.mp4", started.getStringExtra("url"));

        // Building VideoActivity from the recorded intent passes the url extra exactly as the tap
        // produced it.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video);
        assertEquals(STORAGE + "video/dengguang.mp4", shadowOf(video).getVideoURIString());
        // Playback has to start by itself once the screen is set up, with no further tap.
        assertTrue(video.isPlaying());
        player.findViewById(R.id.iv_back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void guideScreensShowTitleAndTextAndBackCloses() {
        // All 18 guide screens reachable from the two panels, each checked on its own below.
        Class<?>[] screens = {SubJectIntentMock2Activity.class, StandardMock2Activity.class, ExamBeforeMock2Activity.class,
                SafetyActivity.class, FireActivity.class, ClutchActivity.class, WheelActivity.class, ThrottleActivity.class,
                BrakeActivity.class, ChairActivity.class, MirrorActivity.class, SubJectIntentMock3Activity.class,
                StandardMock3Activity.class, ExamBeforeMock3Activity.class, DistanceActivity.class, GearActivity.class,
                LightActivity.class, ArrowActivity.class};
        for (Class<?> c : screens) {
            // buildActivity needs a Class of an Activity subtype, so the Class<?> from the array
            // is cast, which is unchecked.
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) c).setup().get();
            // The class name is the assertion message, so a failure names the screen; the top
            // title must not be empty.
            assertTrue(c.getSimpleName(), ((TextView) a.findViewById(R.id.tv_top_title)).getText().length() > 0);
            // Besides a title, each screen must show some body text longer than 20 characters
            // anywhere in its window.
            assertTrue(c.getSimpleName(), texts(a.getWindow().getDecorView()).stream().anyMatch(t -> t.length() > 20));
            // Back must finish the screen itself rather than start another one.
            a.findViewById(R.id.iv_back).performClick();
            assertTrue(c.getSimpleName(), a.isFinishing());
        }
        Activity light = Robolectric.buildActivity(LightActivity.class).setup().get();
        // LightActivity is also checked for its exact body text, the dengguang_content string
        // resource.
        assertTrue(texts(light.getWindow().getDecorView()).contains(light.getString(R.string.dengguang_content)));
    }

    /**
     * Collects the text of every TextView (including subclasses such as Button and EditText) under
     * v, depth first, parents before children.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}

/*
 * Covers the login, registration and password reset screens against the Backend from
 * TestSupport.backend(), whose seed user with phone 13800000001 and password 123456 logs in as id
 * 1. The helpers fill EditTexts directly and click buttons. Replies arrive asynchronously, so
 * results are awaited with waitFor on the next started intent or with waitForToast on an expected
 * message. A successful login writes id, teacherid, status and type to the default
 * SharedPreferences, after which a new LoginActivity goes straight to MainActivity. The register
 * and reset tests read the SMS code from the Backend's smsCodes map by phone.
 */
package com.edu.interest.learncar;

import static com.edu.interest.learncar.TestSupport.backend;
import static com.edu.interest.learncar.TestSupport.waitFor;
import static com.edu.interest.learncar.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Sets the text directly, with no key events, so text watchers see one change to the whole
     * value.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh LoginActivity for every call and submits the form; the activity is returned
     * so the caller can read the intent it starts or check that it starts none.
     */
    private static LoginActivity login(String phone, String pwd) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_phone, phone);
        type(a, R.id.et_psw, pwd);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    /**
     * Polls because the login reply arrives on another thread; the array carries the intent out of
     * the lambda.
     */
    private static Intent waitForStart(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void launcherShowsLoginFormAndOpensRegisterAndReset() {
        backend();
        // Robolectric starts each test with empty SharedPreferences, so nothing is stored yet and
        // the form must stay up with no redirect.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.et_phone).isShown());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.tv_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.tv_forgetpwd).performClick();
        assertEquals(ForgetPwdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Any text will do here: the clear button must empty the phone field whatever it holds.
        type(a, R.id.et_phone, "138");
        a.findViewById(R.id.iv_clear_phone).performClick();
        assertEquals("", ((EditText) a.findViewById(R.id.et_phone)).getText().toString());
    }

    @Test
    public void loginStoresSharedKeysAndOpensMainTabs() {
        backend();
        LoginActivity a = login("13800000001", "123456");
        // MainActivity is started only after the Backend accepts the credentials, hence the wait.
        Intent main = waitForStart(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The seed user at this phone is stored with id 1, teacher 3, status 2 and type 0.
        assertEquals("1", sp.getString("id", null));
        assertEquals("3", sp.getString("teacherid", null));
        assertEquals("2", sp.getString("status", null));
        assertEquals("0", sp.getString("type", null));

        // Built from the intent LoginActivity started, as the app would open it.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(m.findViewById(R.id.tv_notice).isShown());
        FragmentTabHost tabs = (FragmentTabHost) m.findViewById(android.R.id.tabhost);
        // Each tab's fragment is registered under its title as tag; titles and fragments are
        // matched by index.
        String[] titles = {"报名", "科目", "练车", "考友圈", "我的"};
        Class<?>[] fragments = {SignUpFragment.class, MockFragment.class, PracticeFragment.class, CarMallFragment.class, PersonCenterFragment.class};
        for (int i = 0; i < titles.length; i++) {
            tabs.setCurrentTab(i);
            // FragmentTabHost commits the tab's fragment transaction through the main looper, so
            // it must be idled before the fragment can be found by tag.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], m.getSupportFragmentManager().findFragmentByTag(titles[i]).getClass());
        }

        // Login data is now stored, so a new LoginActivity must skip the form: it starts
        // MainActivity at once and finishes itself.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        backend();
        // The empty phone is caught first; a is reused at the end for the wrong password case.
        LoginActivity a = login("", "123456");
        waitForToast("请输入手机号");
        // Each login call builds a new activity, so no earlier message or state carries over.
        login("13800000001", "");
        waitForToast("请输入密码");
        a = login("13800000001", "654321");
        waitForToast("手机号或密码错误");
        // A refused login must not start MainActivity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registerWithSmsCodeThenLogin() throws Exception {
        backend();
        String phone = "13700000011";
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(r, R.id.et_phone, phone);
        r.findViewById(R.id.btn_getcode).performClick();
        waitForToast("验证码已发送");
        // The SMS code the Backend recorded for this phone when btn_getcode asked for one.
        String code = backend().smsCodes.get(phone);
        // Picks a code that surely differs from the real one: if the real code is 000000, 111111
        // is typed, otherwise 000000, so the first submit must fail.
        type(r, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        // The password and school name include &, + and spaces; the assertions below require them
        // to arrive unchanged, and the same password must log in afterwards.
        type(r, R.id.et_pwd, "pw&1+2 #");
        type(r, R.id.et_pwd2, "pw&1+2 #");
        type(r, R.id.et_school, "城南 驾校&");
        r.findViewById(R.id.btn_register).performClick();
        waitForToast("验证码错误");
        type(r, R.id.et_code, code);
        r.findViewById(R.id.btn_register).performClick();
        waitForToast("注册成功");
        assertTrue(r.isFinishing());
        // The new registration is the last entry in users, and its schoolStr must equal the typed
        // text exactly.
        assertEquals("城南 驾校&", backend().users.get(backend().users.size() - 1).getString("schoolStr"));
        assertEquals(MainActivity.class.getName(), waitForStart(login(phone, "pw&1+2 #")).getComponent().getClassName());
    }

    @Test
    public void resetForgottenPasswordThenLogin() throws Exception {
        backend();
        String phone = "13800000002";
        ForgetPwdActivity f = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        type(f, R.id.et_phone, phone);
        f.findViewById(R.id.btn_getcode).performClick();
        waitForToast("验证码已发送");
        type(f, R.id.et_code, backend().smsCodes.get(phone));
        type(f, R.id.et_pwd, "n&w+1 #");
        // The confirmation differs from the password, so the screen must refuse with the mismatch
        // message before anything changes.
        type(f, R.id.et_pwd2, "new124");
        f.findViewById(R.id.btn_register).performClick();
        waitForToast("两次密码输入不一致");
        type(f, R.id.et_pwd2, "n&w+1 #");
        f.findViewById(R.id.btn_register).performClick();
        waitForToast("找回密码成功");
        // The new password must now log in.
        assertEquals(MainActivity.class.getName(), waitForStart(login(phone, "n&w+1 #")).getComponent().getClassName());
        // Puts back the seed password 123456 of user 2, which owns this phone, in the Backend's
        // users.
        backend().user("2").put("password", "123456");
    }
}

package com.edu.interest.learncar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stub.Backend;
import stub.UserApi;

/** Shared steps of the tests: the stand-in backend, waiting for background work, a stored login. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Backend backend() {
        try {
            return Backend.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background threads report through Handlers). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits until a toast with this text shows. */
    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Stores the ten shared keys of the stand-in's user, as a login does. */
    public static JSONObject loginAs(String id) {
        try {
            JSONObject u = UserApi.shared(backend().user(id));
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            for (String k : new String[]{"id", "mobile", "name", "nickname", "imgurl", "idcard", "sex", "type", "teacherid", "status"}) {
                e.putString(k, u.getString(k));
            }
            e.commit();
            return u;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

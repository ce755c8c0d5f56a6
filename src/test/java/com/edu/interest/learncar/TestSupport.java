package com.edu.interest.learncar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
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

    /** Taps an entry of the open SelectDialog, e.g. 相册 or 相机. */
    public static void choose(String key) {
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (key.equals(lv.getAdapter().getItem(i))) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
    }

    /** Taps iv_img, 相册, and answers the gallery pick with this picture, as the host would. */
    public static void pickGalleryPhoto(Activity a, byte[] picture) {
        a.findViewById(R.id.iv_img).performClick();
        choose("相册");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/41");
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }
}

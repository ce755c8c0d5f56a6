/*
 * Collects a one-to-five star rating and a text review for the coach whose id arrives as the
 * "techId" intent extra, then submits them to the server. Star taps go through setStar, which
 * stores the rating in starCount and repaints the five star images. The submit button checks the
 * text, reads the user id from the default SharedPreferences and calls send. send runs the request
 * on a worker thread and reports back through mHandler on the main thread, which either closes the
 * screen or shows the error.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.http.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class EvaluateActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_content;
    private ImageView iv_star1, iv_star2, iv_star3, iv_star4, iv_star5;
    /**
     * Read once in onCreate and sent as the teachId query parameter.
     */
    private String techId;
    /**
     * Current rating, set only by setStar; it starts at 5 from onCreate, and submit sends whatever
     * it holds.
     */
    private int starCount;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views. what 1 means success and what 2 means failure; obj is always the text
     * to show. Both cases dismiss the progress dialog opened by send.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 评价提交成功
                case 1:
                    dismissProgress();
                    Toast.makeText(EvaluateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only success closes the screen; on failure the user stays and can resubmit
                    // the same review.
                    EvaluateActivity.this.finish();
                    break;
                case 2:
                    dismissProgress();
                    Toast.makeText(EvaluateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        techId = getIntent().getExtras().getString("techId");
        setContentView(R.layout.activity_evaluate);
        ((TextView) findViewById(R.id.tv_top_title)).setText("评价教练");
        et_content = (EditText) findViewById(R.id.et_content);
        iv_star1 = (ImageView) findViewById(R.id.iv_star1);
        iv_star2 = (ImageView) findViewById(R.id.iv_star2);
        iv_star3 = (ImageView) findViewById(R.id.iv_star3);
        iv_star4 = (ImageView) findViewById(R.id.iv_star4);
        iv_star5 = (ImageView) findViewById(R.id.iv_star5);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_star1).setOnClickListener(this);
        findViewById(R.id.iv_star2).setOnClickListener(this);
        findViewById(R.id.iv_star3).setOnClickListener(this);
        findViewById(R.id.iv_star4).setOnClickListener(this);
        findViewById(R.id.iv_star5).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        // Preselects five stars, so submitting without tapping a star sends 5.
        setStar(5);
        initView();
    }

    private void initView() {

    }

    /**
     * Clears all five stars first so that lowering the rating turns off the higher stars. For
     * example, starCount 3 enters case 3, lights star 3, falls through to stars 2 and 1, then
     * breaks. Values outside 1..5 reach default, leave every star hollow, but are still stored.
     */
    private void setStar(int starCount) {
        this.starCount = starCount;
        iv_star1.setImageResource(R.drawable.star_hollow);
        iv_star2.setImageResource(R.drawable.star_hollow);
        iv_star3.setImageResource(R.drawable.star_hollow);
        iv_star4.setImageResource(R.drawable.star_hollow);
        iv_star5.setImageResource(R.drawable.star_hollow);
        // 有意贯穿：从第 starCount 颗星起依次点亮到第 1 颗
        switch (starCount) {
            case 5:
                iv_star5.setImageResource(R.drawable.star_solid);
            case 4:
                iv_star4.setImageResource(R.drawable.star_solid);
            case 3:
                iv_star3.setImageResource(R.drawable.star_solid);
            case 2:
                iv_star2.setImageResource(R.drawable.star_solid);
            case 1:
                iv_star1.setImageResource(R.drawable.star_solid);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 提交评价
            case R.id.btn_submit:
                String content = et_content.getText().toString();
                // TextUtils.isEmpty checks only for null or zero length, so text made only of
                // spaces still passes.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(EvaluateActivity.this, "评价内容不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String uid = preferences.getString("id", "");
                send(uid, techId, content, starCount);
                break;
            // 1颗星
            case R.id.iv_star1:
                setStar(1);
                break;
            // 2颗星
            case R.id.iv_star2:
                setStar(2);
                break;
            // 3颗星
            case R.id.iv_star3:
                setStar(3);
                break;
            // 4颗星
            case R.id.iv_star4:
                setStar(4);
                break;
            // 5颗星
            case R.id.iv_star5:
                setStar(5);
                break;
            // 关闭页面
            case R.id.iv_back:
                EvaluateActivity.this.finish();
                break;
        }
    }

    /**
     * The progress dialog opens here on the main thread, and the request runs on a new thread
     * because Android forbids network calls on the main thread.
     */
    private void send(final String uid, final String techId, final String content, final int starCount) {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 提交评价
                    String url = "http://service.example:8080/drive-api/api/UserPj?"
                            + "uid=" + uid
                            + "&teachId=" + techId
                            + "&content=" + URLEncoder.encode(content, "utf8")
                            + "&starCount=" + starCount;
                    String result = HttpUtils.post(url);
                    JSONObject jo = new JSONObject(result);
                    String code = jo.getString("code");
                    // The server reports success with code "00". Any other code shows the server's
                    // "msg", or the generic text when that is empty. getString throws if a key is
                    // missing, so a missing "msg" falls into the catch block.
                    if ("00".equals(code)) {
                        Message.obtain(mHandler, 1, "评价成功！").sendToTarget();
                    } else {
                        String msg = jo.getString("msg");
                        Message.obtain(mHandler, 2, TextUtils.isEmpty(msg) ? "评价失败！" : msg).sendToTarget();
                    }
                } catch (Exception e) {
                    // Network errors, unparsable JSON and missing keys all end here, so the dialog
                    // is always dismissed through what 2.
                    Message.obtain(mHandler, 2, "评价失败！").sendToTarget();
                }
            }
        }).start();
    }

}

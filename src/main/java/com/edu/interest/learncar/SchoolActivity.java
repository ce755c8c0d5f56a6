/*
 * Shows the detail page for one driving school. onCreate reads the school and package values from
 * the intent extras, wires the buttons, then calls getData. getData fetches the school by id on a
 * background thread, parses the JSON into a School, and posts either the School or a failure code
 * to mHandler. mHandler stores the School in the school field and fills the views. The video and
 * image click handlers read that field, so they do nothing until a load has succeeded.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.DeviceUtil;
import com.edu.interest.learncar.utils.HitUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class SchoolActivity extends BaseActivity {

    private TextView tv_title;
    private ImageView iv_video;
    private ImageView iv_image_1;
    private ImageView iv_image_2;
    private LinearLayout ll_img;
    private TextView tv_content;
    private ImageView iv_show_all;
    private TextView tv_price;
    private TextView tv_address;
    private TextView tv_transit;
    private TextView tv_classNum;
    private TextView tv_masterWord;
    private TextView tv_advantage;
    private TextView tv_shortcoming;
    private LinearLayout ll_suggest;

    /**
     * Message codes that getData's worker thread sends to mHandler; GET_DATA_SUCCESS carries the
     * parsed School in msg.obj.
     */
    private static final int GET_DATA_SUCCESS = 0x3;
    private static final int GET_DATA_FAILED = 0x4;

    /**
     * Null until mHandler receives GET_DATA_SUCCESS; the click handlers and the fill-in code read
     * it afterwards.
     */
    private School school;

    /**
     * Taken from the launching intent and passed on to the pay, coupon and fee screens; schoolId
     * also selects what getData loads.
     */
    private String schoolName;
    private String comboId;
    private String comboAmount;
    private String schoolId;
    private String feecomment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras these fields stay null, so the request URL would end in "null" and the
        // forwarded extras would be null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            schoolName = bundle.getString("schoolName", "");
            comboId = bundle.getString("comboId", "");
            comboAmount = bundle.getString("comboAmount", "");
            schoolId = bundle.getString("schoolId", "");
            feecomment = bundle.getString("feecomment", "");
        }

        setContentView(R.layout.activity_school);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView) findViewById(R.id.tv_top_title);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_image_1 = (ImageView) findViewById(R.id.iv_image_1);
        iv_image_2 = (ImageView) findViewById(R.id.iv_image_2);
        ll_img = (LinearLayout) findViewById(R.id.ll_img);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_transit = (TextView) findViewById(R.id.tv_transit);
        tv_classNum = (TextView) findViewById(R.id.tv_classNum);
        tv_masterWord = (TextView) findViewById(R.id.tv_masterWord);
        tv_advantage = (TextView) findViewById(R.id.tv_advantage);
        tv_shortcoming = (TextView) findViewById(R.id.tv_shortcoming);
        ll_suggest = (LinearLayout) findViewById(R.id.ll_suggest);
        iv_show_all = (ImageView) findViewById(R.id.iv_show_all);

        tv_title.setText(schoolName);
        iv_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A JSON null reaches this field as the text "null" through getString, so that
                // text is treated the same as an empty value.
                if (school != null && !TextUtils.isEmpty(school.videoUrl) && !"null".equals(school.videoUrl)) {
                    Intent intent = new Intent(SchoolActivity.this, VideoActivity.class);
                    intent.putExtra("url", "http://app.service.example:8080/storage/" + school.videoUrl);
                    startActivity(intent);
                }
            }
        });
        iv_show_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_content.setText(school.content);
                iv_show_all.setVisibility(View.GONE);
            }
        });
        ll_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (school == null) {
                    return;
                }
                Intent intent = new Intent(SchoolActivity.this, PicActivity.class);
                // Forwards the comma-split image list built in getData; it is empty when the
                // server sent no imgurls.
                intent.putStringArrayListExtra("urls", school.imgurls);
                startActivity(intent);
            }
        });
        // Pay and coupon pass the same four extras under the same keys; the package price goes as
        // "amount".
        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchoolActivity.this, OrderPayActivity.class);
                intent.putExtra("comboId", comboId);
                intent.putExtra("amount", comboAmount);
                intent.putExtra("schoolId", schoolId);
                intent.putExtra("schoolName", schoolName);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchoolActivity.this, CouponActivity.class);
                intent.putExtra("comboId", comboId);
                intent.putExtra("amount", comboAmount);
                intent.putExtra("schoolId", schoolId);
                intent.putExtra("schoolName", schoolName);
                startActivity(intent);
            }
        });

        // Opens the fee details text given by the launching intent, not the server's feecomment,
        // in a web view.
        findViewById(R.id.tv_fee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feecomment != null) {
                    Intent intent = new Intent(SchoolActivity.this, WebViewActivity.class);
                    intent.putExtra("data", feecomment);
                    intent.putExtra("title", "费用明细");
                    startActivity(intent);
                }
            }
        });

        // Runs after every view is looked up, because mHandler writes into those view fields when
        // the result arrives.
        getData();
    }

    /**
     * Runs the request off the UI thread and never touches views itself; every outcome is handed
     * to mHandler as a message.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://app.service.example:8080/drive-api/api/DrivingSchool/" + schoolId;
                String data = HttpUtils.get(url);
                try {
                    // A missing key in any getString call, a non-JSON body or a code other than
                    // "00" all end in GET_DATA_FAILED, so a partial School is never posted.
                    JSONObject object = new JSONObject(data);
                    String code = object.getString("code");
                    if ("00".equals(code)) {
                        JSONObject info = object.getJSONObject("data");
                        School school = new School();
                        school.id = info.getString("id");
                        school.name = info.getString("name");
                        school.content = info.getString("content");
                        school.lng = info.getString("lng");
                        school.lat = info.getString("lat");
                        school.imgurl = info.getString("imgurl");
                        school.transit = info.getString("transit");
                        school.address = info.getString("address");
                        school.priceContent = info.getString("priceContent");
                        school.classNum = info.getString("classNum");
                        school.feecomment = info.getString("feecomment");
                        // imgurls is optional and comma-separated. Empty entries are skipped, so
                        // no image gives an empty list.
                        String imgs = info.optString("imgurls", "");
                        ArrayList<String> urls = new ArrayList<>();
                        for (String imgUrl : imgs.split(",")) {
                            if (!imgUrl.isEmpty()) urls.add(imgUrl);
                        }
                        school.imgurls = urls;
                        school.videoUrl = info.getString("videoUrl");
                        school.masterWord = info.getString("masterWord");
                        school.advantage = info.getString("advantage");
                        school.shortcoming = info.getString("shortcoming");
                        school.suggest = info.getString("suggest");

                        // The School built on this thread goes to mHandler as msg.obj; the
                        // activity's school field is only set on the handler side.
                        mHandler.obtainMessage(GET_DATA_SUCCESS, school).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(GET_DATA_FAILED);
                    }
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(GET_DATA_FAILED);
                }
            }
        }).start();
    }

    /**
     * Created while the activity is being built, so handleMessage runs on that thread's looper and
     * can update views the worker thread cannot.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    school = (School) msg.obj;
                    // The cover image loads into the video button, which then acts as the video
                    // thumbnail.
                    if (! TextUtils.isEmpty(school.imgurl) && ! "null".equals(school.imgurl))
                        Picasso.with(SchoolActivity.this).load("http://app.service.example:8080/storage/" + school.imgurl).into(iv_video, null);
                    if (!TextUtils.isEmpty(school.content) && ! "null".equals(school.content)) {
                        tv_content.setText(school.content);
                        // The width only means something if the TextView has already been laid
                        // out; the loop below measures each line against it.
                        int contentWidth = tv_content.getMeasuredWidth();
                        TextPaint paint = tv_content.getPaint();
                        String text = school.content;
                        boolean showAll = false;
                        int start = 0;
                        int end = 0;
                        int maxWidth = contentWidth;
                        ArrayList<String> result = new ArrayList<>();
                        // Split the text into lines by width; after three lines cut it off,
                        // keeping room on the third line for the show-all icon
                        while (end < text.length()) {
                            String str = text.substring(start, end);
                            float lineWidth = paint.measureText(str);
                            // The substring has become one character too wide, so the line stops
                            // before the last character and the next line starts at that
                            // character. Example at 10px per character with a 100px limit: end
                            // reaches 11 at 110px, so characters 0 to 9 form the line and start
                            // becomes 10.
                            if (lineWidth > maxWidth) {
                                result.add(text.substring(start, end - 1));
                                start = end - 1;
                                // After two full lines the limit shrinks by 40dp so the third line
                                // leaves room for the show-all icon. Continuing the example, if
                                // 40dp were 40px the limit would become 60px.
                                if (result.size() == 2) {
                                    maxWidth = maxWidth - DeviceUtil.dp2px(SchoolActivity.this, 40);
                                }
                                // The third overflow stops the loop. In the example that happens
                                // at end 27, because 70px is over 60px, so the third line is
                                // characters 20 to 25.
                                if (result.size() == 3) {
                                    showAll = true;
                                    break;
                                }
                            }
                            end ++;
                        }
                        if (showAll) {
                            // Keeps the text up to the third line's break and adds an ellipsis; in
                            // the example that is the first 26 characters. Tapping iv_show_all
                            // restores the full content.
                            tv_content.setText(text.substring(0, end - 1) + "...");
                            iv_show_all.setVisibility(View.VISIBLE);
                        } else {
                            tv_content.setText(school.content);
                            iv_show_all.setVisibility(View.GONE);
                        }
                    } else {
                        tv_content.setText("");
                    }
                    // The price comes from the intent's comboAmount, not from the server's
                    // priceContent.
                    tv_price.setText(comboAmount);
                    if (!TextUtils.isEmpty(school.address) && ! "null".equals(school.address))
                        tv_address.setText(school.address);
                    else
                        tv_address.setText("");
                    if (!TextUtils.isEmpty(school.transit) && ! "null".equals(school.transit))
                        tv_transit.setText(school.transit);
                    else
                        tv_transit.setText("");
                    if (!TextUtils.isEmpty(school.classNum) && ! "null".equals(school.classNum))
                        tv_classNum.setText(school.classNum);
                    else
                        tv_classNum.setText("");
                    if (!TextUtils.isEmpty(school.masterWord) && ! "null".equals(school.masterWord))
                        tv_masterWord.setText(school.masterWord);
                    else
                        tv_masterWord.setText("");

                    if (!TextUtils.isEmpty(school.advantage) && ! "null".equals(school.advantage))
                        tv_advantage.setText(school.advantage);
                    else
                        tv_advantage.setText("");

                    if (!TextUtils.isEmpty(school.shortcoming) && ! "null".equals(school.shortcoming))
                        tv_shortcoming.setText(school.shortcoming);
                    else
                        tv_shortcoming.setText("");

                    // Old stars are cleared first so a reload does not add to them.
                    try {
                        ll_suggest.removeAllViews();
                        int star = Integer.parseInt(school.suggest);
                        // The cases fall through on purpose, so a rating of n adds n stars; "3"
                        // runs cases 3, 2 and 1 to give three stars. Values outside 1 to 5 add
                        // none, and a non-numeric value is caught, which leaves the row empty.
                        switch (star) {
                            case 5:
                                ll_suggest.addView(createStar());
                            case 4:
                                ll_suggest.addView(createStar());
                            case 3:
                                ll_suggest.addView(createStar());
                            case 2:
                                ll_suggest.addView(createStar());
                            case 1:
                                ll_suggest.addView(createStar());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the first two images are shown here; the full list opens in PicActivity
                    // when ll_img is tapped.
                    if (school.imgurls.size() > 0) {
                        Picasso.with(SchoolActivity.this).load("http://app.service.example:8080/storage/" + school.imgurls.get(0)).into(iv_image_1, null);
                    }
                    if (school.imgurls.size() > 1) {
                        Picasso.with(SchoolActivity.this).load("http://app.service.example:8080/storage/" + school.imgurls.get(1)).into(iv_image_2, null);
                    }
                    break;
                case GET_DATA_FAILED:
                    HitUtils.toast(SchoolActivity.this, "驾校信息获取失败！");
                    break;
            }
        }
    };

    /**
     * Builds one star icon with 3dp padding on each side; each call returns a new view, because a
     * view can belong to only one parent.
     */
    private ImageView createStar() {
        ImageView star = new ImageView(this);
        star.setImageResource(R.drawable.icon_star_school);

        int padding = DeviceUtil.dp2px(this, 3);
        star.setPadding(padding, padding, padding, padding);

        return star;
    }


    /**
     * Holds one server record as strings, as parsed by getData; imgurls is never null after
     * parsing, but it may be empty.
     */
    private class School {
        private String id;
        private String name;
        private String content;
        private String lng;
        private String lat;
        private String imgurl;
        private String transit;
        private String address;
        private String priceContent;
        private String classNum;
        private String feecomment;
        private String masterWord;
        private String advantage;
        private String shortcoming;
        private String suggest;

        private ArrayList<String> imgurls;
        private String videoUrl;
    }
}

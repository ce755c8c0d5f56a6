/*
 * Hosts a four-tab practice screen. Tapping a tab header recolors that header, raises one of three
 * frame layouts and sets type, which is passed to the question activities and chooses which stored
 * last score is shown. The first onCreateView starts two background threads: one fetches a video
 * list and one fetches a skill page URL. Their results return through mHandler, which builds the
 * video grids, or through the skillUrl field. updateTrain downloads the question bank and its
 * pictures on a worker thread and records the bank version in default preferences under
 * mock_version. Most practice buttons check that version first and offer the download when it is
 * empty.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.DeviceUtil;
import com.edu.interest.learncar.utils.SecurityUtil;
import com.edu.interest.learncar.widget.DownLoadProgressDialog;
import com.edu.interest.learncar.widget.MessageDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MockFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "MockFragment";

    /**
     * Root view cached on the fragment. Once it is non-null, later onCreateView calls return the
     * same view, so the lookups, listeners and network fetches run only once per fragment
     * instance.
     */
    private View content;
    /**
     * Tab headers. onClick greys all four through resetState and then gives the tapped one the
     * theme color.
     */
    private TextView tv_mock1;
    private TextView tv_mock2;
    private TextView tv_mock3;
    private TextView tv_mock4;
    /**
     * Underlines below the headers. They stay transparent unless their tab is selected.
     */
    private View line_mock1;
    private View line_mock2;
    private View line_mock3;
    private View line_mock4;
    /**
     * Content frames stacked in one parent, and bringToFront chooses the visible one. Tabs 1 and 4
     * both use fl_mock1, and tabs 2 and 3 use fl_mock2 and fl_mock3.
     */
    private FrameLayout fl_mock1;
    private FrameLayout fl_mock2;
    private FrameLayout fl_mock3;
    /**
     * Shows the stored last score for the current type as an int followed by a unit character. It
     * is refreshed on tab 1 and tab 4 taps and in onResume.
     */
    private TextView tv_last_score;
    private LinearLayout ll_skill;
    private LinearLayout ll_train;
    private LinearLayout ll_my_collection;
    private LinearLayout ll_my_error;
    private LinearLayout ll_exam_rule;
    /**
     * Set by the getSkillUrl thread when the response code is "00" and stays null otherwise. While
     * it is null, the two operate-skill links do nothing.
     */
    private String skillUrl;
    /**
     * Progress dialog of the bank update that is running. The handler dismisses it and nulls it on
     * DISSMISS_DIALOG_AND_SHOWTOAST, so any UPDATE_DIALOG_TEXT that arrives after that finds no
     * dialog.
     */
    private DownLoadProgressDialog dialog;

    /**
     * Message codes for mHandler. The worker threads never touch views; they post one of these
     * instead, with a String obj when text must be shown.
     */
    private static final int UPDATE_DIALOG_TEXT = 1;
    private static final int DISSMISS_DIALOG_AND_SHOWTOAST = 2;
    private static final int GET_DATA_SUCCESS = 3;
    private static final int GET_DATA_FAILED = 4;
    /**
     * Sent as the type extra to the question activities and ExamRuleActivity. It is "1" by default
     * and after tab 1, and "4" after tab 4; tabs 2 and 3 leave it as it was.
     */
    private String type = "1";
    /**
     * Built with the no-argument constructor while the fragment is constructed, so it binds to
     * that thread's Looper. That is normally the main thread, where views may be changed safely.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case UPDATE_DIALOG_TEXT:
                    // Progress text that arrives after the dialog is gone, or without an obj, is
                    // dropped.
                    if (dialog != null && msg.obj != null){
                        dialog.setShowText(msg.obj.toString());
                    }
                    break;
                case DISSMISS_DIALOG_AND_SHOWTOAST:
                    if (dialog != null){
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (msg.obj != null){
                        // Shows the outcome text of updateTrain once the progress dialog is
                        // closed.
                        Toast.makeText(getActivity(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GET_DATA_SUCCESS:

                    // Each row spans the full width and is separated from the one above by a 15dp
                    // top margin.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = DeviceUtil.dp2px(getContext(),15);
                    // The open row of each category. A non-null value means that row holds one
                    // video and is waiting for its second.
                    RelativeLayout rl_sub_3 = null,rl_sub_2 = null;
                    // Videos are laid out two per row; the second one of a row is aligned to the end
                    for(Video video:videos){
                        // Tile width is half the screen width minus 30dp, and height keeps a
                        // 1280:720 ratio. For example, on a 1080px screen where dp2px(30) gives
                        // 90, the width is 540 - 90 = 450 and the height is 450*720/1280 = 253
                        // after integer division.
                        int width = DeviceUtil.deviceWidth(getActivity())/2 - DeviceUtil.dp2px(getContext(),30);
                        RelativeLayout.LayoutParams sub_params = new RelativeLayout.LayoutParams(width,width*720/1280);
                        View view = createViewByVideo(video);
                        // Videos of type "1" go to ll_mock3_video and every other type goes to
                        // ll_mock2_video. Each category pairs its own videos, so an odd count
                        // leaves a last row holding a single start-aligned tile.
                        if("1".equals(video.type)){
                            if(rl_sub_3 == null){
                                rl_sub_3 = new RelativeLayout(getActivity());
                                // The first tile of a row sits at the parent's start. The row
                                // joins its list immediately, so the second tile appears in it
                                // once added.
                                rl_sub_3.addView(view,sub_params);
                                ll_mock3_video.addView(rl_sub_3,params);
                            }else{
                                sub_params.addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);
                                rl_sub_3.addView(view,sub_params);
                                // Clearing the row reference makes the next video of this category
                                // open a new row.
                                rl_sub_3 = null;
                            }
                        }else{
                            if(rl_sub_2 == null){
                                rl_sub_2 = new RelativeLayout(getActivity());
                                rl_sub_2.addView(view,sub_params);
                                ll_mock2_video.addView(rl_sub_2,params);
                            }else{
                                sub_params.addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);
                                rl_sub_2.addView(view,sub_params);
                                rl_sub_2 = null;
                            }
                        }
                    }
                    break;
                case GET_DATA_FAILED:
                    // getActivity is null once the fragment is detached, and the fetch threads can
                    // report after that.
                    if (getActivity() != null && msg.obj != null){
                        Toast.makeText(getActivity(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Inflates one tile from items_video and fills in the title. When imgurl is non-empty, Picasso
     * loads the thumbnail from the storage base plus imgurl. Tapping the thumbnail opens
     * VideoActivity with a url extra built from the same base plus videourl. The view is inflated
     * without a parent, so the caller supplies the layout params when adding it.
     */
    private View createViewByVideo(final Video video){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.items_video,null);
        TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
        ImageView iv_image = (ImageView)view.findViewById(R.id.iv_image);

        tv_title.setText(video.title);
        if(!TextUtils.isEmpty(video.imgurl)) Picasso.with(getActivity()).load("http://app.learncar.example:8080/storage/"+video.imgurl).into(iv_image, null);
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),VideoActivity.class);
                intent.putExtra("url","http://app.learncar.example:8080/storage/"+video.videourl);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs only the first time; a recreated view reuses the hierarchy and state built here.
        if (content == null) {
            content = inflater.inflate(R.layout.fragment_mock,null);
            tv_mock1 = (TextView) content.findViewById(R.id.tv_mock1);
            tv_mock2 = (TextView) content.findViewById(R.id.tv_mock2);
            tv_mock3 = (TextView) content.findViewById(R.id.tv_mock3);
            tv_mock4 = (TextView) content.findViewById(R.id.tv_mock4);
            line_mock1 = content.findViewById(R.id.line_mock1);
            line_mock2 = content.findViewById(R.id.line_mock2);
            line_mock3 = content.findViewById(R.id.line_mock3);
            line_mock4 = content.findViewById(R.id.line_mock4);
            fl_mock1 = (FrameLayout) content.findViewById(R.id.fl_mock1);
            fl_mock2 = (FrameLayout) content.findViewById(R.id.fl_mock2);
            fl_mock3 = (FrameLayout) content.findViewById(R.id.fl_mock3);
            tv_last_score = (TextView)content.findViewById(R.id.tv_last_score);
            ll_skill = (LinearLayout)content.findViewById(R.id.ll_skill);
            ll_train = (LinearLayout)content.findViewById(R.id.ll_train);
            ll_my_collection = (LinearLayout)content.findViewById(R.id.ll_my_collection);
            ll_my_error = (LinearLayout)content.findViewById(R.id.ll_my_error);
            ll_exam_rule = (LinearLayout)content.findViewById(R.id.ll_exam_rule);
            ll_mock2_video = (LinearLayout)content.findViewById(R.id.ll_mock2_video);
            ll_mock3_video = (LinearLayout)content.findViewById(R.id.ll_mock3_video);

            // Every clickable control in this layout reports to onClick in this class, which
            // switches on the view id.
            tv_mock1.setOnClickListener(this);
            tv_mock2.setOnClickListener(this);
            tv_mock3.setOnClickListener(this);
            tv_mock4.setOnClickListener(this);
            ll_train.setOnClickListener(this);
            ll_skill.setOnClickListener(this);
            ll_my_collection.setOnClickListener(this);
            ll_my_error.setOnClickListener(this);
            ll_exam_rule.setOnClickListener(this);
            content.findViewById(R.id.iv_update).setOnClickListener(this);

            content.findViewById(R.id.ll_order_train).setOnClickListener(this);
            content.findViewById(R.id.ll_random_train).setOnClickListener(this);
            content.findViewById(R.id.ll_not_to_do_train).setOnClickListener(this);
            content.findViewById(R.id.ll_safety_belt).setOnClickListener(this);
            content.findViewById(R.id.ll_fire_flat).setOnClickListener(this);
            content.findViewById(R.id.ll_clutch).setOnClickListener(this);
            content.findViewById(R.id.ll_steering_wheel).setOnClickListener(this);
            content.findViewById(R.id.ll_throttle).setOnClickListener(this);
            content.findViewById(R.id.ll_brake).setOnClickListener(this);
            content.findViewById(R.id.ll_chair).setOnClickListener(this);
            content.findViewById(R.id.ll_rearview_mirror).setOnClickListener(this);

            content.findViewById(R.id.ll_distance).setOnClickListener(this);
            content.findViewById(R.id.ll_gear).setOnClickListener(this);
            content.findViewById(R.id.ll_light).setOnClickListener(this);
            content.findViewById(R.id.ll_top_arrow).setOnClickListener(this);
            
            content.findViewById(R.id.tv_subject_introduce).setOnClickListener(this);
            content.findViewById(R.id.tv_qualified_standard).setOnClickListener(this);
            content.findViewById(R.id.tv_operate_skill).setOnClickListener(this);
            content.findViewById(R.id.tv_exam_before).setOnClickListener(this);
            content.findViewById(R.id.tv_subject_introduce2).setOnClickListener(this);
            content.findViewById(R.id.tv_qualified_standard2).setOnClickListener(this);
            content.findViewById(R.id.tv_operate_skill2).setOnClickListener(this);
            content.findViewById(R.id.tv_exam_before2).setOnClickListener(this);

            // Starts with the tab-1 frame raised, matching the initial type "1".
            fl_mock1.bringToFront();

            // Both calls return at once. Their results arrive later through mHandler or the
            // skillUrl field.
            getData();
            getSkillUrl();
        }
        return content;
    }

    @Override
    public void onClick(View v) {
        // The stored bank version is read on every click. An empty value means updateTrain has
        // never finished, and the question-bank buttons then show the download prompt instead of
        // starting an activity.
        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String version = dsp.getString("mock_version", "");
        switch (v.getId()) {
            case R.id.iv_update:
                updateTrain();
                break;

            case R.id.tv_mock1:
                resetState();
                tv_mock1.setTextColor(getActivity().getResources().getColor(R.color.theme));
                line_mock1.setBackgroundColor(getActivity().getResources().getColor(R.color.theme));
                type = "1";
                // Reads last_score_1 with a default of 0. For example, a stored 92 is shown as 92
                // followed by the unit character.
                tv_last_score.setText(dsp.getInt("last_score_1",0)+"分");
                fl_mock1.bringToFront();
                break;

            case R.id.tv_mock2:
                resetState();
                tv_mock2.setTextColor(getActivity().getResources().getColor(R.color.theme));
                line_mock2.setBackgroundColor(getActivity().getResources().getColor(R.color.theme));
                // Tabs 2 and 3 change only the visible frame and the highlight. type and the score
                // text keep the values of the tab chosen before.
                fl_mock2.bringToFront();
                break;

            case R.id.tv_mock3:
                resetState();
                tv_mock3.setTextColor(getActivity().getResources().getColor(R.color.theme));
                line_mock3.setBackgroundColor(getActivity().getResources().getColor(R.color.theme));
                fl_mock3.bringToFront();
                break;

            case R.id.tv_mock4:
                resetState();
                tv_mock4.setTextColor(getActivity().getResources().getColor(R.color.theme));
                line_mock4.setBackgroundColor(getActivity().getResources().getColor(R.color.theme));
                type = "4";
                tv_last_score.setText(dsp.getInt("last_score_4",0)+"分");
                // Tab 4 raises the same frame as tab 1 and differs from it only in type and in the
                // score key it reads.
                fl_mock1.bringToFront();
                break;

            // The order, train, random, not-to-do, collection and error entries all use the same
            // version check and pass type through.
            case R.id.ll_order_train:
                if (TextUtils.isEmpty(version)){
                    showUpdateDialog();
                }else{
                    Intent intent = new Intent(getActivity(), OrderTrainActivity.class);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                break;

            case R.id.ll_train:
                if (TextUtils.isEmpty(version)){
                    showUpdateDialog();
                }else{
                    Intent intent = new Intent(getActivity(), TrainActivity.class);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                break;

            case R.id.ll_random_train:
                if (TextUtils.isEmpty(version)){
                    showUpdateDialog();
                }else{
                    Intent intent = new Intent(getActivity(), RandomTrainActivity.class);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                break;

            case R.id.ll_not_to_do_train:
                if (TextUtils.isEmpty(version)){
                    showUpdateDialog();
                }else{
                    Intent intent = new Intent(getActivity(), UndoTrainActivity.class);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                break;

            case R.id.ll_my_collection:
                if (TextUtils.isEmpty(version)){
                    showUpdateDialog();
                }else{
                    Intent intent = new Intent(getActivity(), CollectionTrainActivity.class);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                break;

            // The skill and exam-rule screens open without the version check, and exam rule still
            // receives type.
            case R.id.ll_skill:
                Intent skillIntent = new Intent(getActivity(), TrainSkillActivity.class);
                startActivity(skillIntent);
                break;

            case R.id.ll_my_error:
                if (TextUtils.isEmpty(version)){
                    showUpdateDialog();
                }else{
                    Intent intent = new Intent(getActivity(), ErrorTrainActivity.class);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }
                break;

            case R.id.ll_exam_rule:
                Intent exam_new = new Intent(getActivity(),ExamRuleActivity.class);
                exam_new.putExtra("type",type);
                startActivity(exam_new);
                break;
                
            case R.id.tv_subject_introduce:
                Intent subjectIntent = new Intent(getActivity(),SubJectIntentMock2Activity.class);
                startActivity(subjectIntent);
                break;

            case R.id.tv_qualified_standard:
                Intent standardIntent = new Intent(getActivity(),StandardMock2Activity.class);
                startActivity(standardIntent);
                break;

            case R.id.tv_operate_skill:
                // Opens the fetched page in whatever app handles ACTION_VIEW for that URI. A tap
                // before getSkillUrl has stored a value, or after it failed, is ignored.
                if (skillUrl != null) {
                    Uri uri = Uri.parse(skillUrl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
                break;

            case R.id.tv_exam_before:
                Intent beforeIntent = new Intent(getActivity(),ExamBeforeMock2Activity.class);
                startActivity(beforeIntent);
                break;

            // The cases from here on each open one fixed screen with no extras.
            case R.id.ll_safety_belt:
                Intent safetyIntent = new Intent(getActivity(),SafetyActivity.class);
                startActivity(safetyIntent);
                break;

            case R.id.ll_fire_flat:
                Intent fireIntent = new Intent(getActivity(),FireActivity.class);
                startActivity(fireIntent);
                break;

            case R.id.ll_clutch:
                Intent clutchIntent = new Intent(getActivity(),ClutchActivity.class);
                startActivity(clutchIntent);
                break;

            case R.id.ll_steering_wheel:
                Intent wheelIntent = new Intent(getActivity(),WheelActivity.class);
                startActivity(wheelIntent);
                break;

            case R.id.ll_throttle:
                Intent throttleIntent = new Intent(getActivity(),ThrottleActivity.class);
                startActivity(throttleIntent);
                break;
                
            case R.id.ll_brake:
                Intent brakeIntent = new Intent(getActivity(),BrakeActivity.class);
                startActivity(brakeIntent);
                break;

            case R.id.ll_chair:
                Intent chairIntent = new Intent(getActivity(),ChairActivity.class);
                startActivity(chairIntent);
                break;

            case R.id.ll_rearview_mirror:
                Intent mirrorIntent = new Intent(getActivity(),MirrorActivity.class);
                startActivity(mirrorIntent);
                break;



            // The ids ending in 2 form a second set of topic links that open the Mock3 screens.
            // The operate-skill link in both sets opens the same skillUrl.
            case R.id.tv_subject_introduce2:
                Intent subject2Intent = new Intent(getActivity(),SubJectIntentMock3Activity.class);
                startActivity(subject2Intent);
                break;

            case R.id.tv_qualified_standard2:
                Intent qualified2Intent = new Intent(getActivity(),StandardMock3Activity.class);
                startActivity(qualified2Intent);
                break;

            case R.id.tv_operate_skill2:
                if (skillUrl != null) {
                    Uri uri = Uri.parse(skillUrl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
                break;

            case R.id.tv_exam_before2:
                Intent exam2Intent = new Intent(getActivity(),ExamBeforeMock3Activity.class);
                startActivity(exam2Intent);
                break;


            case R.id.ll_distance:
                Intent distanceIntent = new Intent(getActivity(),DistanceActivity.class);
                startActivity(distanceIntent);
                break;

            case R.id.ll_gear:
                Intent gearIntent = new Intent(getActivity(),GearActivity.class);
                startActivity(gearIntent);
                break;

            case R.id.ll_light:
                Intent lightIntent = new Intent(getActivity(),LightActivity.class);
                startActivity(lightIntent);
                break;

            case R.id.ll_top_arrow:
                Intent arrowIntent = new Intent(getActivity(),ArrowActivity.class);
                startActivity(arrowIntent);
                break;


        }
    }

    /**
     * Video row containers found in onCreateView. The handler appends rows to them and never
     * removes any.
     */
    private LinearLayout ll_mock2_video,ll_mock3_video;
    /**
     * Filled by the getData thread and read by the handler on GET_DATA_SUCCESS. It is cleared
     * before each successful parse.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * One entry of the video list response. Every field is read with getString, so one missing key
     * sends the whole parse to the catch.
     */
    private class Video{
        String id;
        String title;
        String imgurl;
        String videourl;
        String type;
    }

    /**
     * Fetches the video list on a new thread. When the code is "00", the data array becomes Video
     * objects and GET_DATA_SUCCESS is posted. Any other code, unparsable text or missing field
     * posts GET_DATA_FAILED with a failure message instead.
     */
    private void getData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // HttpUtils.get returns the body directly, so it blocks, which is why the call
                // runs on its own thread.
                String result = HttpUtils.get("http://app.learncar.example:8080/drive-api/api/Video/List");
                try{
                    // A result that is not a JSON object, or that lacks code or data, throws and
                    // reaches the catch, which posts the same message as a non-"00" code.
                    JSONObject obj = new JSONObject(result);
                    String code = obj.getString("code");
                    if ("00".equals(code)){
                        videos.clear();
                        JSONArray data = obj.getJSONArray("data");
                        for(int i = 0;i<data.length();i++){
                            JSONObject item = data.getJSONObject(i);
                            Video video = new Video();
                            video.id = item.getString("id");
                            video.title = item.getString("title");
                            video.imgurl = item.getString("imgurl");
                            video.videourl = item.getString("videourl");
                            video.type = item.getString("type");
                            videos.add(video);
                        }
                        mHandler.sendEmptyMessage((GET_DATA_SUCCESS));
                    }else{
                        Message.obtain(mHandler,GET_DATA_FAILED,"视频获取失败！").sendToTarget();
                    }
                }catch(Exception e){
                    Message.obtain(mHandler,GET_DATA_FAILED,"视频获取失败！").sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Fetches the operate-skill link on a new thread. On code "00" it writes data.url straight
     * into skillUrl without posting a message. On any other code or an exception it posts
     * GET_DATA_FAILED.
     */
    private void getSkillUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtils.get("http://app.learncar.example:8080/drive-api/api/Caozuo");
                try{
                    JSONObject obj = new JSONObject(result);
                    String code = obj.getString("code");
                    if ("00".equals(code)){
                        JSONObject data = obj.getJSONObject("data");
                        skillUrl = data.getString("url");
                    }else{
                        Message.obtain(mHandler,GET_DATA_FAILED,"操作技巧获取失败！").sendToTarget();
                    }
                }catch(Exception e){
                    Message.obtain(mHandler,GET_DATA_FAILED,"操作技巧获取失败！").sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Refreshes the score, for example on return from an exam screen. It reads last_score_4 when
     * type is "4" and last_score_1 otherwise, so after tab 2 or 3 it shows the score of whichever
     * of tabs 1 and 4 was chosen last.
     */
    @Override
    public void onResume() {
        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tv_last_score.setText(dsp.getInt(type.equals("4") ? "last_score_4" : "last_score_1",0)+"分");
        super.onResume();
    }

    /**
     * Shows the progress dialog on the calling thread, then compares the server bank version with
     * mock_version on a worker thread. Equal versions, a non-"00" code or a parse error end with a
     * toast. Otherwise the full bank is fetched, each picture is downloaded, the database is
     * rebuilt and the new version is saved. Every exit posts DISSMISS_DIALOG_AND_SHOWTOAST, so the
     * dialog closes on every path.
     */
    private void updateTrain(){
        dialog = new DownLoadProgressDialog(getActivity());
        dialog.setShowText("数据获取中，请稍后..");
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Skip the download when the local question bank already has the server's version
                String versionData = HttpUtils.get("http://app.learncar.example:8080/drive-api/api/AppVersion/Jztk");
                Log.d(TAG,"versionData = "+versionData);
                // Declared outside the try so the second stage can save the fetched version once
                // the download has succeeded.
                String version = "";
                try {
                    JSONObject obj = new JSONObject(versionData);
                    String code = obj.getString("code");
                    if ("00".equals(code)) {
                        JSONObject data = obj.getJSONObject("data");
                        version = data.getString("version");
                        // Same default preferences file that onClick checks, here read from the
                        // worker thread.
                        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String localVersion = dsp.getString("mock_version","");
                        // Any mismatch starts the download, whether or not the server version is
                        // newer.
                        if (localVersion.equals(version)){
                            Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"当前已是最新版本！").sendToTarget();
                            return;
                        }
                    }else {
                        Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"获取版本号失败！").sendToTarget();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"获取版本号失败！").sendToTarget();
                    return;
                }
                String data = HttpUtils.get("http://app.learncar.example:8080/drive-api/api/Jztk");
                Log.d(TAG,"data = "+data);

                try {
                    JSONObject obj = new JSONObject(data);
                    String code = obj.getString("code");
                    if ("00".equals(code)) {
                        Message.obtain(mHandler,UPDATE_DIALOG_TEXT,"数据获取成功，准备下载").sendToTarget();
                        JSONArray jsonArray = obj.getJSONArray("data");
                        // Pictures go into Constants.IMAGE_PATH, which is created together with
                        // its missing parents.
                        File dir = new File(Constants.IMAGE_PATH);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        ArrayList<TrainItem> datas = new ArrayList<>();
                        TrainDB db = new TrainDB(getActivity());
                        int arrLen = jsonArray.length();
                        for (int i = 0; i < arrLen; i++) {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            TrainItem item = new TrainItem();
                            item.setId(jsonItem.getString("id"));
                            item.setQuestion(jsonItem.getString("question"));
                            item.setAnswer(jsonItem.getString("answer"));
                            // The user's own answer starts empty for every downloaded question.
                            item.setMyAnswer("");
                            item.setItem1(jsonItem.getString("item1"));
                            item.setItem2(jsonItem.getString("item2"));
                            item.setItem3(jsonItem.getString("item3"));
                            item.setItem4(jsonItem.getString("item4"));
                            item.setExplains(jsonItem.getString("explains"));
                            item.setUrl(jsonItem.getString("url"));
                            item.setType(jsonItem.getString("type"));
                            if (!TextUtils.isEmpty(item.getUrl())){
                                // The file name is the md5 of the picture URL appended to
                                // IMAGE_PATH, so the same URL always maps to the same file name.
                                boolean ret = HttpUtils.download(item.getUrl(),Constants.IMAGE_PATH+ SecurityUtil.md5(item.getUrl()));
                                Log.d(TAG,"ret = "+ret);
                                // One failed picture aborts the whole update. Files already
                                // downloaded stay in the folder, and the database and mock_version
                                // are left untouched.
                                if (!ret){
                                    Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"题库下载失败！").sendToTarget();
                                    return;
                                }
                            }
                            // Progress counts from 1; for example, the third of 500 items shows 3
                            // / 500. Questions without a url still advance the count.
                            Message.obtain(mHandler,UPDATE_DIALOG_TEXT,"题库下载中 "+(i+1)+" / "+arrLen).sendToTarget();
                            datas.add(item);
                        }
                        // The old bank is replaced only once every picture is in, so a failed download leaves it whole
                        db.clear();
                        // Inserts one row per item, in the order the server returned them.
                        for (TrainItem t : datas) {
                            db.insert(t);
                        }
                        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit writes synchronously. The version is saved only after every
                        // insert, so the question buttons keep prompting for a download until the
                        // bank is in the database.
                        dsp.edit().putString("mock_version", version).commit();

                        Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"题库下载完成！").sendToTarget();
                    } else {
                        Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"数据获取失败！").sendToTarget();
                    }
                } catch (Exception e) {
                    Message.obtain(mHandler,DISSMISS_DIALOG_AND_SHOWTOAST,"数据获取失败！").sendToTarget();
                }

            }
        }).start();
    }

    /**
     * Asks whether to download the bank now. Confirm starts updateTrain; cancel is given no
     * listener.
     */
    private void showUpdateDialog() {
        MessageDialog.build(getActivity()).setTitle("提示").setContent("您当前尚未下载题库，是否立即下载？").setCancel("取消", null).setConfirm("确定", new MessageDialog.OnConfirmLister() {
            @Override
            public void onConfirm() {
                updateTrain();
            }
        }).show();
    }

    /**
     * Greys all four headers and clears all four underlines. Each tab case calls this first and
     * then highlights its own pair.
     */
    private void resetState() {
        tv_mock1.setTextColor(getActivity().getResources().getColor(R.color.text_title));
        line_mock1.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        tv_mock2.setTextColor(getActivity().getResources().getColor(R.color.text_title));
        line_mock2.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        tv_mock3.setTextColor(getActivity().getResources().getColor(R.color.text_title));
        line_mock3.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        tv_mock4.setTextColor(getActivity().getResources().getColor(R.color.text_title));
        line_mock4.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
    }


}

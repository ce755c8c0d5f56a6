/*
 * Shows the user's profile header and a menu of links that each open another screen. The layout is
 * inflated and wired once and cached in content. initData runs on every onResume and rereads the
 * nickname, image path and id from default shared preferences, so values written there while
 * another screen was open appear on return. onClick maps each clicked view id to the activity it
 * starts.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class PersonCenterFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view kept across onCreateView calls, so the layout is inflated and its listeners set
     * only the first time; later calls return the same view.
     */
    private View content;

    private ImageView iv_head_img;

    private TextView tv_username;
    private TextView tv_feedback;
    private TextView tv_about;
    private TextView tv_setting;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (content == null) {
            // Inflated with a null parent, so the root tag's layout params are not resolved
            // against the container.
            content = inflater.inflate(R.layout.fragment_person_center, null);
            initView();
        }
        return content;
    }

    @Override
    public void onResume() {
        // Refreshes on every resume rather than once in onCreateView, so the header follows the
        // current preference values.
        initData();
        super.onResume();
    }

    private void initView() {
        iv_head_img = (ImageView) content.findViewById(R.id.iv_head_img);
        tv_username = (TextView) content.findViewById(R.id.tv_username);

        tv_feedback = (TextView) content.findViewById(R.id.tv_feedback);
        tv_about = (TextView) content.findViewById(R.id.tv_about);
        tv_setting = (TextView) content.findViewById(R.id.tv_setting);

        content.findViewById(R.id.tv_baoming).setOnClickListener(this);
        content.findViewById(R.id.tv_shixue).setOnClickListener(this);
        content.findViewById(R.id.tv_yueke).setOnClickListener(this);
        content.findViewById(R.id.tv_youhui).setOnClickListener(this);

        iv_head_img.setOnClickListener(this);
        tv_username.setOnClickListener(this);
        tv_feedback.setOnClickListener(this);
        tv_about.setOnClickListener(this);
        tv_setting.setOnClickListener(this);
    }

    private void initData() {
        // Each key defaults to an empty string, so a missing value takes the empty branches below.
        SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String nickname = sdp.getString("nickname","");
        String imgurl = sdp.getString("imgurl","");
        String uid = sdp.getString("id", "");

        // With no stored image path the view keeps its current image. Otherwise the path is
        // appended to a fixed storage prefix, and the default head drawable shows while loading
        // and on failure.
        if (!TextUtils.isEmpty(imgurl)) {
            Picasso.with(getActivity()).load("http://app.learncar.example:8080/storage/" + imgurl).placeholder(R.drawable.userhead)
                    .error(R.drawable.userhead)
                    .into(iv_head_img, null);
        }

        // Without a nickname this falls back to a fixed label followed by the stored id; for
        // example id 42 gives the label with 42 appended. With no id either, the label stands
        // alone.
        tv_username.setText(TextUtils.isEmpty(nickname) ? "测试用户" + uid : nickname);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_baoming:
                intent = new Intent(getActivity(), PayOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_shixue:
                intent = new Intent(getActivity(), FreeLearnOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_yueke:
                intent = new Intent(getActivity(), YcOrderActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_youhui:
                intent = new Intent(getActivity(), MyCouponActivity.class);
                startActivity(intent);
                break;

            // Head image, name and settings all open the same profile screen.
            case R.id.iv_head_img:
            case R.id.tv_username:
            case R.id.tv_setting:
                intent = new Intent(getActivity(), PersonCenterActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_feedback:
                intent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_about:
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;

        }
    }

}

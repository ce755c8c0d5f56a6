/*
 * Runs a random-order practice quiz. onCreate loads the questions for the given type with
 * TrainDB.queryAllRandom and shows one per ViewPager page; initPage and refreshView build each
 * page and restore marks for questions answered before. The adapter's setPrimaryItem keeps
 * currView, the page counter and the collection star in step with the visible page. onClick passes
 * option taps to onAnswer as codes "1" to "4". onAnswer stores the choice through TrainDB, updates
 * the right and wrong counts, records wrong answers in ErrorDB and, after a correct answer, moves
 * on one second later. The star toggles the current question in CollectionDB.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.CollectionDB;
import com.edu.interest.learncar.database.ErrorDB;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.utils.SecurityUtil;

import java.util.ArrayList;

public class RandomTrainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Loaded once in onCreate. The adapter, onAnswer and the star toggle all index it by pager
     * position.
     */
    public ArrayList<TrainItem> datas;
    /**
     * The counts cover this screen only: they restart at zero in onCreate and are not rebuilt from
     * stored answers.
     */
    public int rightCount = 0;
    public int errorCount = 0;
    private TextView tv_right;
    private TextView tv_error;
    private ImageView iv_back;
    private TextView tv_account;
    private ViewPager viewpager;
    /**
     * Starting page. Nothing changes it, so the quiz always opens at the first question.
     */
    private int index = 0;
    private Handler mHandler = new Handler();

    private SharedPreferences dsp;

    private ImageView iv_collection;
    /**
     * Whether the visible question is in the collection. It is reread in setPrimaryItem on each
     * page change and flipped by the star button.
     */
    private boolean isCollection = false;
    /**
     * Page view currently shown, set by setPrimaryItem. onAnswer draws its marks on this view.
     */
    private View currView;
    /**
     * Question type from the "type" extra, defaulting to "1". It selects the question set and
     * scopes collection lookups and deletes.
     */
    private String type = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_train);
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            type = bundle.getString("type", "1");
        }
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_error = (TextView) findViewById(R.id.tv_error);
        tv_account = (TextView) findViewById(R.id.tv_account);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_collection = (ImageView) findViewById(R.id.iv_top_right);
        iv_collection.setVisibility(View.VISIBLE);
        iv_collection.setImageResource(R.drawable.star_hollow);
        viewpager = (ViewPager) findViewById(R.id.viewpager);

        // These show 0 because the counts start at zero; they are reset again just before the data
        // loads.
        tv_right.setText(Integer.toString(rightCount));
        tv_error.setText(Integer.toString(errorCount));

        iv_collection.setOnClickListener(this);
        iv_back.setOnClickListener(this);

        TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
        tv_title.setText("随机练习");

        TrainDB db = new TrainDB(this);
        rightCount = 0;
        errorCount = 0;
        datas = db.queryAllRandom(type);

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);

                // Runs for the page settling as current, so currView and the counter follow the
                // visible page. For example, position 4 of 20 questions shows "5/20".
                currView = (View)object;

                tv_account.setText(new StringBuilder().append(position+1)
                        .append("/").append(datas.size()));

                CollectionDB db = new CollectionDB(RandomTrainActivity.this);
                // Queried on each page change rather than cached, so the star reflects toggles
                // made on earlier visits to the page.
                TrainItem item = db.queryById(datas.get(position).getId(), type);
                isCollection = item != null;
                iv_collection.setImageResource(isCollection ? R.drawable.star_solid : R.drawable.star_hollow);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }


            @Override
            public int getCount() {
                return datas.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // Every instantiation inflates a fresh page; a page removed in destroyItem is built
            // again from scratch when needed.
            public View getView(int position) {
                return initPage(getLayoutInflater(), datas.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages never move or vanish, since the list is fixed after loading.
                return POSITION_UNCHANGED;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Log.d("ViewPager","position = "+ position);
                View view = getView(position);
                Log.d("ViewPager","view = "+ view);
                container.addView(view, 0);
                return view;
            }
        };

        viewpager.setAdapter(adapter);
        viewpager.setPageTransformer(true, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();

                if (position >= -1 && position <= 1) { // [-1,1]
                    // Keep the incoming page on the right in place so the current page slides over it
                    float tx = pageWidth*position;
                    // ViewPager places a page at position times width. For position 0.3 on a 1000
                    // px page, tx is 300 and the page is shifted by -300, which cancels its scroll
                    // offset. Pages at or left of centre get no extra shift.
                    if (position > 0) {
                        view.setTranslationX(-tx);
                    } else {
                        view.setTranslationX(0);
                    }
                }
            }
        });
        // Passing false jumps straight to the page without a scroll animation.
        viewpager.setCurrentItem(index, false);
    }

    private void showNextPage() {
        // Moves one page right with the pager's normal scroll animation, unlike showPrePage, which
        // jumps without animating.
        viewpager.arrowScroll(View.FOCUS_RIGHT);
    }

    private void showPrePage() {
        viewpager.setCurrentItem(viewpager.getCurrentItem() - 1, false);
    }


    private void refreshView(View view, final TrainItem item) {
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(item.getQuestion());

        TextView tv_a = (TextView) view.findViewById(R.id.tv_a);
        LinearLayout ll_a = (LinearLayout) view.findViewById(R.id.ll_a);
        tv_a.setText(item.getItem1());

        TextView tv_b = (TextView) view.findViewById(R.id.tv_b);
        LinearLayout ll_b = (LinearLayout) view.findViewById(R.id.ll_b);
        tv_b.setText(item.getItem2());

        TextView tv_c = (TextView) view.findViewById(R.id.tv_c);
        LinearLayout ll_c = (LinearLayout) view.findViewById(R.id.ll_c);
        // A blank third or fourth option hides its whole row, so the page shows only the options
        // that have text.
        if (TextUtils.isEmpty(item.getItem3())) {
            ll_c.setVisibility(View.GONE);
        }else {
            tv_c.setText(item.getItem3());
        }

        TextView tv_d = (TextView) view.findViewById(R.id.tv_d);
        LinearLayout ll_d = (LinearLayout) view.findViewById(R.id.ll_d);
        if (TextUtils.isEmpty(item.getItem4())) {
            ll_d.setVisibility(View.GONE);
        }else {
            tv_d.setText(item.getItem4());
        }

        TextView tv_explains = (TextView) view.findViewById(R.id.tv_explains);
        tv_explains.setText(item.getExplains());

        ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
        if (!TextUtils.isEmpty(item.getUrl())){
            // Pictures are read from local storage under the MD5 of the item's URL. If no such
            // file exists, decodeFile returns null and the view shows no image.
            iv_img.setImageBitmap(BitmapFactory.decodeFile(Constants.IMAGE_PATH + SecurityUtil.md5(item.getUrl())));
        }

        ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
        ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
        ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
        ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);

        //答案解析
        LinearLayout ll_explains = (LinearLayout) view.findViewById(R.id.ll_explains);

        String answer = item.getAnswer();
        String my_answer = item.getMyAnswer();
        // All four marks are reset first, then at most two are replaced: the correct option gets
        // the yes mark and, if the stored choice differs, that choice gets the no mark. For
        // example, answer "2" with stored choice "4" shows yes on B and no on D.
        iv_a.setImageResource(R.drawable.a_no);
        iv_b.setImageResource(R.drawable.b_no);
        iv_c.setImageResource(R.drawable.c_no);
        iv_d.setImageResource(R.drawable.d_no);
        // A stored choice means the question was answered earlier. Showing the explanation here
        // also makes onAnswer ignore further taps on this page.
        if (!TextUtils.isEmpty(my_answer)) {
            ll_explains.setVisibility(View.VISIBLE);

            if (my_answer.equals(answer)) {
                if ("1".equals(answer)) {
                    iv_a.setImageResource(R.drawable.yes);
                }else if ("2".equals(answer)) {
                    iv_b.setImageResource(R.drawable.yes);
                }else if ("3".equals(answer)) {
                    iv_c.setImageResource(R.drawable.yes);
                }else if ("4".equals(answer)) {
                    iv_d.setImageResource(R.drawable.yes);
                }
            } else {
                if ("1".equals(my_answer)) {
                    iv_a.setImageResource(R.drawable.no);
                }else if ("2".equals(my_answer)) {
                    iv_b.setImageResource(R.drawable.no);
                }else if ("3".equals(my_answer)) {
                    iv_c.setImageResource(R.drawable.no);
                }else if ("4".equals(my_answer)) {
                    iv_d.setImageResource(R.drawable.no);
                }
                if ("1".equals(answer)) {
                    iv_a.setImageResource(R.drawable.yes);
                }else if ("2".equals(answer)) {
                    iv_b.setImageResource(R.drawable.yes);
                }else if ("3".equals(answer)) {
                    iv_c.setImageResource(R.drawable.yes);
                }else if ("4".equals(answer)) {
                    iv_d.setImageResource(R.drawable.yes);
                }
            }
        }

        // Taps go to the activity's onClick, which applies them to currView, the page that
        // setPrimaryItem marked as current.
        ll_a.setOnClickListener(this);
        ll_b.setOnClickListener(this);
        ll_c.setOnClickListener(this);
        ll_d.setOnClickListener(this);
    }

    private View initPage(final LayoutInflater inflater, final TrainItem item){
        View view = inflater.inflate(R.layout.layout_mock, null);
        refreshView(view, item);
        return view;
    }

    /**
     * The visible explanation panel serves as the answered flag. The block runs once per page
     * view, so a second tap, or a tap on a page restored as answered, changes nothing.
     */
    private void onAnswer(View view, String answer) {
        LinearLayout ll_explains = (LinearLayout) view.findViewById(R.id.ll_explains);
        ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
        ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
        ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
        ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);

        if (ll_explains.getVisibility()!= View.VISIBLE) {
            // The item comes from the pager's current position while the marks go on the passed
            // view; both describe the same question only while currView is the current page.
            TrainItem item = datas.get(viewpager.getCurrentItem());
            item.setMyAnswer(answer);
            TrainDB db = new TrainDB(this);
            // Saving the choice lets refreshView restore the marks when this page is rebuilt.
            db.update(item);
            if (item.getAnswer().equals(answer)) {
                rightCount++;
                if ("1".equals(answer)) {
                    iv_a.setImageResource(R.drawable.yes);
                }else if ("2".equals(answer)) {
                    iv_b.setImageResource(R.drawable.yes);
                }else if ("3".equals(answer)) {
                    iv_c.setImageResource(R.drawable.yes);
                }else if ("4".equals(answer)) {
                    iv_d.setImageResource(R.drawable.yes);
                }

                // Only correct answers advance, after a one-second delay. After a wrong answer the
                // page stays, with the explanation showing.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showNextPage();
                    }
                }, 1000);
            }else {
                errorCount++;
                ErrorDB errorDB = new ErrorDB(this);
                // Each wrong answer is inserted into ErrorDB as well as saved with its choice in
                // TrainDB.
                errorDB.insert(item);
                if ("1".equals(answer)) {
                    iv_a.setImageResource(R.drawable.no);
                }else if ("2".equals(answer)) {
                    iv_b.setImageResource(R.drawable.no);
                }else if ("3".equals(answer)) {
                    iv_c.setImageResource(R.drawable.no);
                }else if ("4".equals(answer)) {
                    iv_d.setImageResource(R.drawable.no);
                }
                // The correct option is marked after the chosen one. The two differ in this
                // branch, so both marks stay visible.
                if ("1".equals(item.getAnswer())) {
                    iv_a.setImageResource(R.drawable.yes);
                }else if ("2".equals(item.getAnswer())) {
                    iv_b.setImageResource(R.drawable.yes);
                }else if ("3".equals(item.getAnswer())) {
                    iv_c.setImageResource(R.drawable.yes);
                }else if ("4".equals(item.getAnswer())) {
                    iv_d.setImageResource(R.drawable.yes);
                }
            }
            tv_right.setText(Integer.toString(rightCount));
            tv_error.setText(Integer.toString(errorCount));
            ll_explains.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_a:
                // Options map to codes "1" to "4", the same values stored and compared in onAnswer
                // and refreshView.
                onAnswer(currView,"1");
                break;
            case R.id.ll_b:
                onAnswer(currView,"2");
                break;
            case R.id.ll_c:
                onAnswer(currView,"3");
                break;
            case R.id.ll_d:
                onAnswer(currView,"4");
                break;
            case R.id.iv_top_right:
                CollectionDB db = new CollectionDB(this);
                // Already collected means delete by id and type; otherwise the whole item is
                // inserted. The flag and star are updated here without rereading the database.
                if (isCollection) {
                    db.deleteById(datas.get(viewpager.getCurrentItem()).getId(), type);
                    iv_collection.setImageResource(R.drawable.star_hollow);
                    isCollection = false;
                }else {
                    db.insert(datas.get(viewpager.getCurrentItem()));
                    iv_collection.setImageResource(R.drawable.star_solid);
                    isCollection = true;
                }
                break;

            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }
}

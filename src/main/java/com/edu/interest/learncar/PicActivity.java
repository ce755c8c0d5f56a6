/*
 * Shows a list of remote images one at a time in a ViewFlipper and lets the user swipe between
 * them. onCreate reads relative paths from the "urls" extra, prefixes each with a fixed storage
 * address, and adds one full-size ImageView per path, loaded by Picasso. initFlipper sends the
 * flipper's touch events to a GestureDetector built on onGestureListener. The listener's onFling
 * picks the slide direction and the matching pair of animations. Each of the four animation
 * factories builds a horizontal slide of one parent width over FLIPPER_ANIM_TIME.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PicActivity extends BaseActivity {
    /**
     * Duration in milliseconds of every slide animation.
     */
    public static final int FLIPPER_ANIM_TIME = 300;

    private ViewFlipper flipper;
    private ArrayList<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            urls = bundle.getStringArrayList("urls");
        }
        setContentView(R.layout.activity_piclist);

        flipper = (ViewFlipper) findViewById(R.id.viewflipper);
        initFlipper();
        // Images are added in list order, so the first path is the first image shown.
        for (String url: urls) {
            addImage(flipper, "http://app.learncar.example:8080/storage/" + url);
        }
    }

    private void addImage(ViewFlipper flipper, String imageUrl) {
        ImageView imageView = new ImageView(this);
        // Picasso loads asynchronously, so the view is added before its image arrives and fills in
        // later.
        Picasso.with(this).load(imageUrl).into(imageView, null);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        flipper.addView(imageView, layoutParams);
    }

    GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // The touch listener returns the detector's result, and returning true on the down
            // event keeps the flipper receiving the move and up events that a fling is detected
            // from.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A swipe counts only if it covers more than 100 px horizontally faster than 150 px/s.
            // For example, start x 400 and end x 250 at -800 px/s gives 150 > 100 and 800 > 150,
            // so the next image slides in from the right.
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 150) {
                flipper.setInAnimation(inFromRightAnimation());
                flipper.setOutAnimation(outToLeftAnimation());
                flipper.showNext();
            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 150) {
                flipper.setInAnimation(inFromLeftAnimation());
                flipper.setOutAnimation(outToRightAnimation());
                flipper.showPrevious();
            }
            // Returns true even when neither threshold is met, so every fling is consumed.
            return true;
        }
    };

    /**
     * Assigned at the end of initFlipper. The touch listener reads it only when a touch arrives,
     * by which time it is set.
     */
    private GestureDetector detector;

    private void initFlipper() {
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.setAutoStart(false);
        // Automatic flipping stays off, so images change only on swipes.
        flipper.stopFlipping();
        flipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        detector = new GestureDetector(this, onGestureListener);
    }

    protected Animation inFromRightAnimation() {
        // Starts one parent width to the right (+1.0) and ends at rest (0). The vertical values
        // are all zero, so the movement is purely horizontal.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(FLIPPER_ANIM_TIME);
        inFromRight.setInterpolator(new LinearInterpolator());
        return inFromRight;
    }

    protected Animation outToLeftAnimation() {
        // Mirror of the incoming slide: the current view moves from rest to one width to the left.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(FLIPPER_ANIM_TIME);
        outtoLeft.setInterpolator(new LinearInterpolator());
        return outtoLeft;
    }

    protected Animation inFromLeftAnimation() {
        // Used by backward swipes: the previous view enters from one width to the left.
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(FLIPPER_ANIM_TIME);
        inFromLeft.setInterpolator(new LinearInterpolator());
        return inFromLeft;
    }

    protected Animation outToRightAnimation() {
        // Paired with inFromLeftAnimation, so the current view leaves to the right as the previous
        // one enters.
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoRight.setDuration(FLIPPER_ANIM_TIME);
        outtoRight.setInterpolator(new LinearInterpolator());
        return outtoRight;
    }


}

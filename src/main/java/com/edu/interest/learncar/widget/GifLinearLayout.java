/*
 * Lets a layout be dragged sideways by touch and springs it back when released. It watches every
 * touch event before the children see it. Each move adds the horizontal finger movement to a
 * matrix, and onDraw applies that matrix to the canvas while a drag is in progress. On release or
 * cancel, the matrix returns to its base offset of 64 dp down, and a 500 ms TranslateAnimation
 * slides the content from the finger's final horizontal offset back to zero. Children still
 * receive every event, because the event is always passed on to super.
 */
package com.edu.interest.learncar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.edu.interest.learncar.utils.DeviceUtil;

public class GifLinearLayout extends LinearLayout {
    public GifLinearLayout(Context context) {
        super(context);
        init();
    }

    public GifLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        resetMatrix();
    }

    /**
     * Canvas transform used only during a drag; it always includes the 64 dp downward offset set
     * by resetMatrix.
     */
    private Matrix matrix = new Matrix();
    private float downX, downY, lastX, lastY;
    private static final int fliper = 200;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; onDraw checks it to decide
     * whether to apply the matrix.
     */
    private boolean isInDrag = false;

    // Drags the content horizontally while touched and animates it back on release or cancel
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw screen coordinates, so the movement measured does not depend on where this view
        // currently sits.
        float x = ev.getRawX();
        float y = ev.getRawY();
        int action = ev.getAction();
        Log.d("GifLinearLayout", "action = "+action);
        Log.d("GifLinearLayout", "x = "+x);
        Log.d("GifLinearLayout", "y = "+y);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Each move adds x - lastX, so the total shift equals x - downX. Example: down at
                // 100, then moves to 130 and 160, gives shifts of 30 and then 60 px to the right.
                // Vertical movement is ignored.
                matrix.postTranslate(x - lastX, 0);
                postInvalidate();
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_DOWN:
                isInDrag = true;
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resetting and clearing isInDrag stop onDraw from applying the drag shift, so the
                // animation alone carries the return. Example: released at 160 after touching down
                // at 100, the content starts 60 px right and slides to 0.
                resetMatrix();
                isInDrag = false;
                Animation animation = new TranslateAnimation(x - downX, 0, 0, 0);
                animation.setDuration(500);
                startAnimation(animation);
                break;

        }
         // The children's result is ignored and true is returned, so this view keeps receiving the
         // rest of every gesture.
         super.dispatchTouchEvent(ev);
        return true;
    }

    private void resetMatrix() {
        matrix.reset();
        // 64 dp converted to pixels by DeviceUtil.dp2px for the current context.
        matrix.postTranslate(0, DeviceUtil.dp2px(getContext(), 64));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInDrag) {
            // setMatrix replaces the canvas's current matrix rather than combining with it, so
            // drawing uses only this translation.
            canvas.setMatrix(matrix);
        }
        super.onDraw(canvas);
    }

}

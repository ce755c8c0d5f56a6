/*
 * Stand-in for the outside "wheelview" library's WheelView, which no package registry serves.
 * A small replacement written for this app and compiled with it (stubs/android is a source root):
 * a View, declared in a layout, that shows the items around the selected one; a drag or a tap
 * above/below the centre moves the selection and reports it. setItems(...) reports the initial
 * selection too, since CourseCreateActivity reads the chosen value only from the callback.
 */
package wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int selectedIndex, String item);
    }

    private static final int VISIBLE_NUM = 5;

    private final List<String> items = new ArrayList<String>();
    private int selectedIndex;
    private OnItemSelectedListener listener;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private float itemHeight;
    private float downY;
    private float dragOffset;
    private boolean dragging;
    private int touchSlop;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float outerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float centerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        outerPaint.setTextSize(outerSize);
        outerPaint.setColor(Color.parseColor("#999999"));
        outerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(centerSize);
        centerPaint.setColor(Color.parseColor("#333333"));
        centerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        itemHeight = centerSize * 2;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /** Shows {@code list} with {@code initialIndex} selected and reports that selection. */
    public void setItems(List<String> list, int initialIndex) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selectedIndex = -1;
        setSelectedIndex(initialIndex);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Moves the selection to {@code index} (kept inside the list) and reports it. */
    public void setSelectedIndex(int index) {
        if (items.isEmpty()) {
            return;
        }
        int clamped = Math.max(0, Math.min(items.size() - 1, index));
        boolean changed = clamped != selectedIndex;
        selectedIndex = clamped;
        invalidate();
        if (changed && listener != null) {
            listener.onItemSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        return items.isEmpty() ? "" : items.get(selectedIndex);
    }

    public float getItemHeight() {
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (centerPaint.getTextSize() * 4), widthMeasureSpec);
        int height = resolveSize((int) (itemHeight * VISIBLE_NUM), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int half = VISIBLE_NUM / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= items.size()) {
                continue;
            }
            float y = centerY + i * itemHeight + dragOffset;
            Paint paint = (i == 0 && dragOffset == 0) ? centerPaint : outerPaint;
            float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(items.get(index), x, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            dragging = false;
            dragOffset = 0;
            return true;
        case MotionEvent.ACTION_MOVE:
            float dy = event.getY() - downY;
            if (Math.abs(dy) > touchSlop) {
                dragging = true;
            }
            if (dragging) {
                dragOffset = dy;
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
            int steps;
            if (dragging || Math.abs(event.getY() - downY) > touchSlop) {
                // dragging up shows later items
                steps = Math.round(-(event.getY() - downY) / itemHeight);
            } else {
                // a tap on a row above or below the centre selects that row
                steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
            }
            dragging = false;
            dragOffset = 0;
            setSelectedIndex(selectedIndex + steps);
            invalidate();
            performClick();
            return true;
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            dragOffset = 0;
            invalidate();
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}

/*
 * Card container that lets taps reach its children but takes over an upward vertical drag.
 * onInterceptTouchEvent watches each gesture on its way to the children; once the finger has moved
 * up more than touchSlop, and more vertically than horizontally, it sets dragging and claims the
 * gesture. onTouchEvent then moves the first child up with the finger, never below its rest
 * position. On release it snaps the child back and calls gotoDetail if the upward distance passed
 * threshold(). The dragging flag and the down position are shared between the two methods.
 */
package com.telteza.yushu.paradigm.yanji.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 卡片容器。点击照常交给子 View；向上拖动卡片（第一个子 View）超过阈值时回调 gotoDetail 打开详情。
 * 阈值取高度的 1/5 与 100dp 中较小的一个。
 */
public class DragLayout extends FrameLayout {

    private GotoDetailListener gotoDetailListener;
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * Starts false for each gesture and, once set, makes onInterceptTouchEvent return true for the
     * rest of the gesture.
     */
    private boolean dragging;

    public interface GotoDetailListener {
        void gotoDetail();
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setGotoDetailListener(GotoDetailListener gotoDetailListener) {
        this.gotoDetailListener = gotoDetailListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // 只拦截超过 touchSlop 的向上竖直拖动
                if (-dy > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    startDrag();
                }
                break;
            default:
                break;
        }
        // Returning true makes the child receive ACTION_CANCEL, and later events of the gesture go
        // to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Returning true on DOWN is needed to receive the following MOVE and UP events
                // when no child handled the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                // When the gesture was intercepted, this DOWN branch never ran, so downY is the
                // value recorded in onInterceptTouchEvent.
                float dy = ev.getY() - downY;
                if (!dragging && -dy > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
                    startDrag();
                }
                if (dragging && card != null) {
                    // min(0, dy) keeps the card from being pulled below where it rests.
                    card.setTranslationY(Math.min(0, dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (card != null) {
                        card.setTranslationY(0);
                    }
                    // A cancelled gesture never opens the detail; the distance is measured from
                    // the down point, not from the card's current offset.
                    boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && downY - ev.getY() > threshold();
                    if (open && gotoDetailListener != null) {
                        gotoDetailListener.gotoDetail();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startDrag() {
        dragging = true;
        // 竖直拖动时不让 ViewPager 抢走事件
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private float threshold() {
        float max = 100 * getResources().getDisplayMetrics().density;
        // Before layout the height is 0, so the 100dp cap is used; at a height of 600px and
        // density 3 the threshold is min(120, 300) = 120px.
        return getHeight() > 0 ? Math.min(getHeight() / 5f, max) : max;
    }
}

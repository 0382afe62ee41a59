/*
 * Lays out its first child shifted down by dragTop and lets ViewDragHelper move it vertically over
 * a range equal to the padded inner height. onInterceptTouchEvent records the down point and
 * decides whether the helper may take the gesture. The DragCallback clamps the position, reports
 * progress, and on release picks an end point. computeScroll drives the slide to that point, and
 * the outcome is reported once the helper goes idle.
 */
package com.app.radio.ui.swipebacklayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Container of one child that can be dragged down. Released past SWIPE_BACK_FACTOR of the height
 * (or flung down), the child slides out and the listener gets onViewSwipeFinished(view, true);
 * otherwise it slides back and gets isEnd = false. A drag starts only when nothing under the
 * finger can still scroll up.
 */
public class SwipeBackLayout extends ViewGroup {
    /**
     * Also passed unchanged as the third argument of every onViewPositionChanged call.
     */
    private static final float SWIPE_BACK_FACTOR = 0.5f;
    /**
     * Downward release speed, in pixels per second as ViewDragHelper reports it, above which the
     * child finishes whatever the distance.
     */
    private static final float AUTO_FINISHED_VELOCITY = 2000f;

    private final ViewDragHelper dragHelper;
    private OnSwipeBackListener swipeBackListener;
    private View dragContentView;
    /**
     * Offset of the child below the top padding, kept here so that onLayout can reapply it.
     */
    private int dragTop;
    private float downX;
    private float downY;

    public interface OnSwipeBackListener {
        void onViewPositionChanged(View mView, float swipeBackFraction, float swipeBackFactor);

        void onViewSwipeFinished(View mView, boolean isEnd);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sensitivity 1 keeps ViewDragHelper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        swipeBackListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is handled; any others are neither measured nor laid out.
        dragContentView = getChildAt(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (dragContentView != null) {
            measureChild(dragContentView, widthMeasureSpec, heightMeasureSpec);
            width += dragContentView.getMeasuredWidth();
            height += dragContentView.getMeasuredHeight();
        }
        // The size is the child's measured size plus padding, fitted to the parent's specs by
        // resolveSize.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dragContentView == null) return;
        int left = getPaddingLeft();
        // Adding dragTop keeps the dragged position through a relayout; without it, a layout pass
        // mid-drag would snap the child back to the top.
        int top = getPaddingTop() + dragTop;
        dragContentView.layout(left, top, left + dragContentView.getMeasuredWidth(),
                top + dragContentView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragContentView == null) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only downward drags, and only when the touched content is at its top.
            if (ev.getY() - downY <= 0 || canScrollUp(dragContentView,
                    downX - dragContentView.getLeft(), downY - dragContentView.getTop())) {
                return false;
            }
        }
        // ACTION_DOWN also reaches the helper here, which it needs in order to track the pointer.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each call advances the settle by one step; posting frames until it returns false
        // completes the slide started in onViewReleased.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Tests the view itself, then recurses into the visible child under the point, top-most first,
     * moving the point into that child's frame through the group's scroll and the child's offset
     * and translation. Example: y=100 in a group scrolled by 20 becomes y=80 in a child whose top
     * is 40.
     */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) continue;
                float childX = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float childY = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
                        && canScrollUp(child, childX, childY)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int dragRange() {
        // A finished swipe moves the child down by exactly this padded inner height.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == dragContentView;
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return dragRange();
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // The left padding pins the horizontal position, so only vertical drags move the
            // child.
            return getPaddingLeft();
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps the child between 0 and dragRange below the top padding. Example: with no
            // padding and height 1000, a drag to -30 stays at 0 and a drag to 1200 stops at 1000.
            return Math.min(Math.max(top, getPaddingTop()), getPaddingTop() + dragRange());
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            dragTop = top - getPaddingTop();
            if (swipeBackListener != null && dragRange() > 0) {
                // The fraction runs from 0 to 1. The range check avoids dividing by zero while the
                // layout still has no height.
                swipeBackListener.onViewPositionChanged(changedView, (float) dragTop / dragRange(), SWIPE_BACK_FACTOR);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // Example: with a 1000 px range, a release at dragTop 600 finishes; at 400 it finishes
            // only if yvel is above 2000.
            boolean isEnd = dragTop > dragRange() * SWIPE_BACK_FACTOR || yvel > AUTO_FINISHED_VELOCITY;
            int finalTop = getPaddingTop() + (isEnd ? dragRange() : 0);
            dragHelper.settleCapturedViewAt(getPaddingLeft(), finalTop);
            // Invalidating starts the computeScroll calls that carry out the settle.
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && swipeBackListener != null) {
                // The outcome is read from the final position, so an idle state anywhere between
                // the two ends reports nothing.
                if (dragTop == 0) {
                    swipeBackListener.onViewSwipeFinished(dragContentView, false);
                } else if (dragTop >= dragRange()) {
                    swipeBackListener.onViewSwipeFinished(dragContentView, true);
                }
            }
        }
    }
}

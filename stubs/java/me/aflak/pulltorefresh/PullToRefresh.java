/*
 * Stand-in for the pull-to-refresh layout me.aflak.pulltorefresh, which is not served here. Written
 * from the app's calls only: it holds the list and calls onRefresh() once per gesture when the
 * list, at its top, is pulled down past setSlide pixels; no further refresh until refreshComplete().
 */
package me.aflak.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefresh extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private ListView list;
    private OnRefreshListener listener;
    private int slide;
    private float startY;
    private boolean pulling, fired, refreshing;

    public PullToRefresh(Context context) {
        super(context);
    }

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView list) {
        this.list = list;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setSlide(int slide) {
        this.slide = slide;
    }

    public void refreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return track(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        track(e);
        return true;
    }

    /** Follows the gesture; true while it is a pull of the list from its top. */
    private boolean track(MotionEvent e) {
        float dy = e.getY() - startY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = e.getY();
                pulling = fired = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && dy > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && !list.canScrollVertically(-1)) pulling = true;
                if (pulling && !fired && !refreshing && dy > slide) {
                    fired = refreshing = true;
                    if (listener != null) listener.onRefresh();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }
}

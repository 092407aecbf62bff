// Stand-in for support-v4's SwipeRefreshLayout (newer than r7): a pull-down on the child at its top starts a refresh; draws a ring while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public static final int LARGE = 0;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private float diameter = 40 * density;
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(0xff000000);
    }

    public void setSize(int size) {
        diameter = (size == LARGE ? 56 : 40) * density;
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The ring is drawn in the first colour. */
    public void setColorSchemeColors(int... colors) {
        paint.setColor(colors[0]);
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the ring; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    private boolean childAtTop() {
        View child = getChildAt(0);
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        // The support library's SwipeRefreshLayout ignores touches while it is disabled. This stub
        // never checks isEnabled(), so it still starts a refresh.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && childAtTop()
                && ev.getY() - downY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A release after dragging down far enough starts a refresh.
                if (!refreshing && childAtTop() && ev.getY() - downY > 64 * density) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            float left = (getWidth() - diameter) / 2, top = 16 * density;
            // This stub draws a fixed three-quarter ring, unlike the support library, which
            // animates a spinner on a circle background.
            canvas.drawArc(left, top, left + diameter, top + diameter, -90, 270, false, paint);
        }
    }
}

// Stand-in for the kankan.wheel (android-wheel) picker widget, which no registry serves: a small
// working wheel with only the members the dialogs call. It shows the adapter's items around the
// current one (which sits on wheel_val) and moves one item per item height dragged.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

    /**
     * Fixed at five here; the SDK wheel has five by default but lets setVisibleItems change it.
     */
    private static final int VISIBLE_ITEMS = 5;

    private AbstractWheelTextAdapter mViewAdapter;
    private int mCurrentItem;
    private boolean mIsCyclic;
    private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private float mLastTouchY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.wheel_bg);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        mCurrentItem = 0;
        rebuildItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void setCyclic(boolean isCyclic) {
        mIsCyclic = isCyclic;
        rebuildItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * An index out of range wraps round on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mViewAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!mIsCyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            rebuildItems();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private void rebuildItems() {
        removeAllViews();
        if (mViewAdapter == null) {
            return;
        }
        int count = mViewAdapter.getItemsCount();
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            int index = mCurrentItem + i;
            if (mIsCyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            View item = mViewAdapter.getItem(index, this);
            if (i == 0) {
                item.setBackgroundResource(R.drawable.wheel_val);
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The SDK wheel scrolls smoothly, flings and snaps to an item after the finger lifts; here the
     * item jumps only while dragging, and a lift goes to the base class with no further movement.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastTouchY = event.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            int itemHeight = getChildCount() > 0 ? Math.max(1, getChildAt(0).getHeight()) : 1;
            float dy = event.getY() - mLastTouchY;
            while (Math.abs(dy) >= itemHeight) {
                // dragging down brings the previous item to the middle
                int step = dy > 0 ? -1 : 1;
                setCurrentItem(mCurrentItem + step);
                mLastTouchY -= step * itemHeight;
                dy = event.getY() - mLastTouchY;
            }
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}

// Stand-in for the kankan.wheel (android-wheel) picker widget, which no registry serves: the
// base of its text adapters. An item is the layout set by setItemResource with its text put in
// the view setItemTextResource names (a plain TextView when none is set).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    protected Context mContext;
    private int mItemResourceId;
    private int mItemTextResourceId;
    private int mTextSize = 18;

    protected AbstractWheelTextAdapter(Context context) {
        mContext = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    /**
     * An index out of range gives an empty item of the same height.
     */
    public View getItem(int index, ViewGroup parent) {
        View view;
        TextView textView;
        if (mItemResourceId != 0) {
            view = View.inflate(mContext, mItemResourceId, null);
            textView = (TextView) (mItemTextResourceId != 0 ? view.findViewById(mItemTextResourceId) : view);
        } else {
            textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            view = textView;
        }
        textView.setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
        return view;
    }
}

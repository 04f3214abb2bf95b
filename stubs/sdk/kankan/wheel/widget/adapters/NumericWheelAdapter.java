// Stand-in for the kankan.wheel (android-wheel) picker widget, which no registry serves: the
// numbers minValue..maxValue, item i being minValue + i.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private int mMinValue;
    private int mMaxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return Integer.toString(mMinValue + index);
    }
}

// Stand-in for the kankan.wheel (android-wheel) picker widget, which no registry serves: the
// entries of an array, shown by toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.valueOf(mItems[index]);
    }
}

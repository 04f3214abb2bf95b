// Stand-in for the kankan.wheel (android-wheel) picker widget, which no registry serves: the
// listener WheelView calls when its current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}

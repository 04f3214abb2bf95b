/*
 * Dialog that lets the user pick one string from an array on a wheel, with OK and Cancel buttons
 * and no header. Callers read the chosen index through getCurrentItem.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;

import com.melmenex.common.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class TextArrayWheelDialog extends BaseDialog {

    /**
     * Assigned only in onCreateBodyView. The constructor dereferences it right after super and
     * setButton, so that callback has to have run by then.
     */
    private WheelView mWheelView;

    public TextArrayWheelDialog(Context context,int selected,String[] contents,OnButtonClickListener<TextArrayWheelDialog> positiveClick
            ,OnButtonClickListener<TextArrayWheelDialog> negativeClick) {
        super(context);
        setButton(R.string.ok,positiveClick,R.string.cancel,negativeClick);
        setHeaderVisible(false);
        ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<String>(context, contents);
        arrayWheelAdapter.setTextSize(16);
        mWheelView.setViewAdapter(arrayWheelAdapter);
        // selected is an index into contents: with three strings, 2 selects the third one.
        mWheelView.setCurrentItem(selected);
    }

    public int getCurrentItem(){
        return mWheelView.getCurrentItem();
    }

    @Override
    protected View onCreateBodyView(Context context) {
        View layout = View.inflate(context, R.layout.text_wheel_array_dialog_layout, null);
        mWheelView = (WheelView)layout.findViewById(R.id.text_wheel);
        return layout;
    }

    @Override
    protected TextArrayWheelDialog onButtonClickEvent() {
        return this;
    }
}

/*
 * Shows a headerless scrollable dialog with one labelled text field per EditTextItemData and two
 * buttons. The constructor inflates a row for each non-null item into the body group made by
 * onCreateScrollableBodyView. Each EditText is tagged with its item data and kept in mEditTexts in
 * array order. Callers later find a field by item id through getEditText or getEditTextItemData,
 * and both copy the field's current text back into the item data. Dismissing or cancelling empties
 * mEditTexts, so lookups after that return null.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑文本框对话框
 */
public class EditTextDialog extends ScrollableDialog {
    /**
     * Length of the array given to the constructor, null slots included; bindItemView compares it
     * with the running count of fields to find the last one.
     */
    private int mSize;
    /**
     * Fields in the order they were added; each carries its EditTextItemData as its tag, which the
     * lookups cast back.
     */
    private List<EditText> mEditTexts = new ArrayList<EditText>();
    /**
     * Set when the base class builds the scrollable body; it must already be non-null when the
     * constructor adds rows.
     */
    private ViewGroup mEditTextItemViewGroup;

    public EditTextDialog(Context context, EditTextItemData[] editTextItemDatas, 
            int positiveButtonText, OnButtonClickListener<EditTextDialog> positiveButtonClickListener,
            int negativeButtonText, OnButtonClickListener<EditTextDialog> negativeButtonClickListener) {
        super(context);
        setHeaderVisible(false);
        // The assignment inside the condition records the array length before any row is bound,
        // because bindItemView reads mSize for every row. A null or empty array leaves mSize at 0
        // and adds no fields.
        if(editTextItemDatas != null && (mSize = editTextItemDatas.length) > 0) {
            for(EditTextItemData itemData : editTextItemDatas) {
                addEditTextItem(itemData);
            }
        }
        setButton(positiveButtonText, positiveButtonClickListener, 
                negativeButtonText, negativeButtonClickListener);
    }
    
    public EditTextDialog(Context context, EditTextItemData[] editTextItemDatas,
            OnButtonClickListener<EditTextDialog> positiveButtonClickListener,
            OnButtonClickListener<EditTextDialog> negativeButtonClickListener) {
        // Uses the shared ok and cancel strings as button labels.
        this(context, editTextItemDatas, R.string.ok, positiveButtonClickListener, 
                R.string.cancel, negativeButtonClickListener);
    }
    
    @Override
    protected View onCreateScrollableBodyView(Context context) {
        mEditTextItemViewGroup = (ViewGroup) View.inflate(context, R.layout.dialog_body_edittext, null);
        return mEditTextItemViewGroup;
    }
    
    private void addEditTextItem(EditTextItemData itemData) {
        if(itemData == null) {
            return;
        }
        View editTextItemView = View.inflate(getContext(), R.layout.dialog_body_edittext_item, null);
        TextView labelTextView = (TextView) editTextItemView.findViewById(R.id.input_label);
        EditText inputEditText = (EditText) editTextItemView.findViewById(R.id.input_text);
        inputEditText.setTag(itemData);
        // Adding the field before bindItemView matters: the list size then includes this field,
        // which is how bindItemView spots the last one.
        mEditTexts.add(inputEditText);
        bindItemView(labelTextView, inputEditText, itemData);
        mEditTextItemViewGroup.addView(editTextItemView);
    }
    
    private void bindItemView(TextView labelTextView, EditText inputEditText, EditTextItemData itemData) {
        // The last field gets a Done action and the others get Next. With three items the sizes
        // seen are 1, 2 and 3 against an mSize of 3, so only the third gets Done.
        inputEditText.setImeOptions(mSize == mEditTexts.size() ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        inputEditText.setText(itemData.getInputText());
        // Puts the cursor after any preset text.
        inputEditText.setSelection(inputEditText.getText().length());
        inputEditText.setHint(itemData.getInputHint());
        inputEditText.setInputType(itemData.getInputType());
        inputEditText.setGravity(itemData.getInputGravity());
        // Only a positive limit adds a length filter. The shorter EditTextItemData constructors
        // store -1 and the id-only one leaves 0, so those fields have no limit.
        if(itemData.getInputMaxLength() > 0) {
            inputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(itemData.getInputMaxLength())});
        }

        CharSequence labelText = itemData.getLabel();
        // A row without a label hides the label view entirely rather than showing an empty line.
        if(TextUtils.isEmpty(labelText)) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(labelText);
        }
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        // Dropping the fields here means getEditText and getEditTextItemData find nothing once the
        // dialog is gone.
        mEditTexts.clear();
    }

    @Override
    public void cancel() {
        super.cancel();
        // Makes sure the field list is also cleared on the cancel path.
        dismiss();
    }

    @Override
    protected EditTextDialog onButtonClickEvent() {
        return this;
    }
    
    /**
     * Scans the fields in insertion order and returns the first whose item id matches, or null.
     * Before returning it copies the field's text into the item data, so getInputText reflects the
     * latest edit.
     */
    public EditText getEditText(int id) {
        for(EditText editText : mEditTexts) {
            EditTextItemData editTextItemData = (EditTextItemData)editText.getTag();
            if(editTextItemData.getId() == id) {
                editTextItemData.setInputText(editText.getText());
                return editText;
            }
        }
        return null;
    }
    
    /**
     * Same scan as getEditText but returns the item data, with its input text refreshed from the
     * field; with duplicate ids the first item added wins.
     */
    public EditTextItemData getEditTextItemData(int id) {
        for(EditText editText : mEditTexts) {
            EditTextItemData editTextItemData = (EditTextItemData)editText.getTag();
            if(editTextItemData.getId() == id) {
                editTextItemData.setInputText(editText.getText());
                return editTextItemData;
            }
        }
        return null;
    }
    
    class EditTextItemViewHolder {
        private TextView mLabelView;
        private EditText mEditText;
    
        public EditTextItemViewHolder(TextView labelView, EditText editText) {
            mLabelView = labelView;
            mEditText = editText;
        }
    }
    
    /**
     * Describes one input row: an id for lookup, an optional label, preset text, a hint, an input
     * type, a gravity and an optional maximum length. The defaults are plain text input, left
     * gravity centred vertically, and no length limit.
     */
    public static class EditTextItemData {
        private static final int INPUT_TYPE_DEFAULT = InputType.TYPE_CLASS_TEXT;
        private static final int GRAVITY_DEFAULT = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        
        private int mId;
        private CharSequence mLabel;
        private CharSequence mInputText;
        private CharSequence mInputHint;
        private int mInputType = INPUT_TYPE_DEFAULT;
        private int mInputMaxLength;
        private int mInputGravity = GRAVITY_DEFAULT;
        
        public EditTextItemData(int id) {
            mId = id;
        }
        
        public EditTextItemData(int id, CharSequence label, CharSequence inputText, CharSequence inputHint,
                int inputType, int inputGravity, int inputMaxLength) {
            mId = id;
            mLabel = label;
            mInputText = inputText;
            mInputHint = inputHint;
            mInputType = inputType;
            mInputGravity = inputGravity;
            mInputMaxLength = inputMaxLength;
        }
        
        public EditTextItemData(int id, CharSequence label, CharSequence inputText, CharSequence inputHint) {
            // Passes through the six-argument constructor to the full one, which sets the maximum
            // length to -1, meaning no limit.
            this(id, label, inputText, inputHint, INPUT_TYPE_DEFAULT, GRAVITY_DEFAULT);
        }
        
        public EditTextItemData(int id, CharSequence label, CharSequence inputText, CharSequence inputHint,
                int inputType) {
            this(id, label, inputText, inputHint, inputType, GRAVITY_DEFAULT);
        }
        
        public EditTextItemData(int id, CharSequence label, CharSequence inputText, CharSequence inputHint,
                int inputType, int inputGravity) {
            this(id, label, inputText, inputHint, inputType, inputGravity, -1);
        }
        
        public int getId() {
            return mId;
        }
        
        public CharSequence getLabel() {
            return mLabel;
        }

        public void setLabel(CharSequence label) {
            mLabel = label;
        }

        public CharSequence getInputText() {
            return mInputText;
        }

        /**
         * Also written by the dialog's lookups, which store the field's live text here.
         */
        public void setInputText(CharSequence text) {
            mInputText = text;
        }
        
        public CharSequence getInputHint() {
            return mInputHint;
        }

        public void setInputHint(CharSequence hint) {
            mInputHint = hint;
        }

        public int getInputType() {
            return mInputType;
        }

        public void setInputType(int inputType) {
            mInputType = inputType;
        }

        public int getInputGravity() {
            return mInputGravity;
        }
        
        public void setInputGravity(int inputGravity) {
            mInputGravity = inputGravity;
        }        
        
        public void setInputMaxLength(int inputMaxLength) {
            mInputMaxLength = inputMaxLength;
        }
        
        public int getInputMaxLength() {
            return mInputMaxLength;
        }
    }
}

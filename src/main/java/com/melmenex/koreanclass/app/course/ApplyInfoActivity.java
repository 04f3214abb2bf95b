/*
 * First step of the teacher application: collects the applicant's name, home city, years lived
 * there, birth city, job and an optional comment. Each edit and each city pick is written straight
 * into static fields on ApplyCertActivity, and ApplyPhotoActivity later reads those fields when it
 * submits. City fields are filled by launching CityChooseActivity for a result and turning the
 * returned province and city ids into display text. The action button is enabled only while the
 * five required fields are non-blank, and that check runs again after every edit and every city
 * result. Pressing it opens ApplyPhotoActivity; if that screen reports success, this one passes
 * the same result to its caller and closes.
 */
package com.melmenex.koreanclass.app.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.CityChooseActivity;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.data.CityData;
import com.melmenex.koreanclass.core.data.ProvinceData;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.NumberUtils;

public class ApplyInfoActivity extends StickActionBarActivity {

    private EditText mNameInput;
    private TextView mLiveAddress;
    private EditText mLiveTime;
    private TextView mBirthAddress;
    private EditText mJob;
    private EditText mComment;

    /**
     * The two city request codes differ so that onActivityResult knows which address field and
     * which pair of shared ids to fill, even though both use the same city screen.
     */
    private static final int REQUEST_CODE_LIVE_CITY = 21;
    private static final int REQUEST_CODE_BIRTH_CITY = 22;
    private static final int REQUEST_CODE_PHOTO = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("申请");
        setActionText("下一步");
        setContentView(R.layout.apply_info_layout);

        mNameInput = (EditText) findViewById(R.id.apply_input_name);
        mLiveAddress = (TextView) findViewById(R.id.apply_input_address);
        mLiveTime = (EditText) findViewById(R.id.apply_input_live_time);
        mBirthAddress = (TextView) findViewById(R.id.apply_input_born);
        mJob = (EditText) findViewById(R.id.apply_input_job);
        mComment = (EditText) findViewById(R.id.apply_input_comment);

        // Limits the years-lived field to at most two characters.
        mLiveTime.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        // Sets the starting state, which is disabled while the fields are empty; it must come
        // after the findViewById calls because isNextEnable reads all five views.
        getActionText().setEnabled(isNextEnable());

        mNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionText().setEnabled(isNextEnable());
                // The shared name is rewritten after every keystroke, so it always holds the
                // current trimmed text of the field.
                ApplyCertActivity.mName = s.toString().trim();
            }
        });

        mLiveTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionText().setEnabled(isNextEnable());
                // The trimmed text is converted to an int by NumberUtils and stored as the shared
                // years-lived value.
                ApplyCertActivity.mLiveTime = NumberUtils.toInt(s.toString().trim());
            }
        });

        mJob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionText().setEnabled(isNextEnable());
                ApplyCertActivity.mJob = s.toString().trim();
            }
        });

        // The comment is optional, so this watcher only stores the text and leaves the action
        // button's state alone.
        mComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ApplyCertActivity.mComment1 = s.toString().trim();
            }
        });

        // Both address views use this activity as their listener, and onClick tells them apart by
        // view id.
        mLiveAddress.setOnClickListener(this);
        mBirthAddress.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        final int id = v.getId();
        if (R.id.apply_input_address == id) {
            CityChooseActivity.startForResult(this, REQUEST_CODE_LIVE_CITY);
        } else if (R.id.apply_input_born == id) {
            CityChooseActivity.startForResult(this, REQUEST_CODE_BIRTH_CITY);
        }
    }

    /**
     * Trims each required field before checking it, so text made only of spaces counts as empty;
     * the comment field is not part of the check.
     */
    private boolean isNextEnable() {
        return !TextUtils.isEmpty(mNameInput.getText().toString().trim()) && !TextUtils.isEmpty(mLiveAddress.getText().toString().trim()) && !TextUtils.isEmpty(mLiveTime.getText().toString().trim()) && !TextUtils.isEmpty(mBirthAddress.getText().toString().trim()) && !TextUtils.isEmpty(mJob.getText().toString().trim());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick is ignored, so the address field and the shared ids keep their earlier
        // values.
        if (Activity.RESULT_OK == resultCode) {

            switch (requestCode) {

                case REQUEST_CODE_LIVE_CITY:
                case REQUEST_CODE_BIRTH_CITY:
                    if (null != data) {
                        // A missing extra falls back to 0 for either id.
                        final int pid = data.getIntExtra("_province", 0);
                        final int cid = data.getIntExtra("_city", 0);
                        String address;
                        // For a municipal province only the province name is shown, and the city
                        // id is stored but not displayed.
                        if (CityManager.instance().isMunicipal(pid)) {
                            address = CityManager.instance().findProvince(pid).getName();
                        } else {
                            final ProvinceData pData = CityManager.instance().findProvince(pid);
                            final CityData cData = CityManager.instance().findCity(cid);
                            if (null == pData) {
                                // With no province found, only the city name is shown; if neither
                                // is found the text is "", so the field stays empty and the next
                                // button stays disabled.
                                address = String.format("%s", null == cData ? "" : cData.getName());
                            } else {
                                // Shows "Province.City"; if the city lookup fails the result keeps
                                // a trailing dot, for example "Province.".
                                address = String.format("%s.%s", pData.getName(), null == cData ? "" : cData.getName());
                            }
                        }

                        // Both city requests share the lookup above and differ only in which
                        // shared ids and which view receive the result.
                        if (requestCode == REQUEST_CODE_LIVE_CITY) {
                            ApplyCertActivity.mLiveProvId = pid;
                            ApplyCertActivity.mLiveCityId = cid;
                            mLiveAddress.setText(address);
                        } else {
                            ApplyCertActivity.mBirthProvId = pid;
                            ApplyCertActivity.mBirthCityId = cid;
                            mBirthAddress.setText(address);
                        }
                    }
                    // Checks again after every OK city result, including one with no data.
                    getActionText().setEnabled(isNextEnable());
                    break;

                case REQUEST_CODE_PHOTO:
                    if (data != null) {
                        final boolean result = data.getBooleanExtra("param_result", false);
                        if (result) {
                            // Passes the photo step's success flag on to this screen's caller,
                            // using the same "param_result" key that ApplyPhotoActivity sets.
                            setResult(Activity.RESULT_OK, new Intent().putExtra("param_result", true));
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        // Goes on to the photo step for a result, which onActivityResult handles under
        // REQUEST_CODE_PHOTO.
        ApplyPhotoActivity.startForResult(this, REQUEST_CODE_PHOTO);

    }

    /**
     * Callers must use this for a result so that the success flag set here reaches them.
     */
    public static void startForResult(Activity context, int requestCode) {
        context.startActivityForResult(new Intent(context, ApplyInfoActivity.class), requestCode);
    }


}

/*
 * Shows the service terms on a screen titled 服务条款, with the action icon and action text turned
 * off. The terms text comes from a string resource and is placed into a single TextView.
 */
package com.melmenex.koreanclass.app.account;

import android.os.Bundle;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.activity.StickActionBarActivity;

/**
 * 服务条款.
 */
public class ServiceClauseActivity extends StickActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionIconEnable(false);
        setActionTextEnable(false);
        setTitle("服务条款");
        setContentView(R.layout.service_clause_layout);

        TextView clauseView = (TextView) findViewById(R.id.service_clause_txt);
        clauseView.setText(R.string.service_clause);
    }
}

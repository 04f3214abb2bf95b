/*
 * Screen titled "最近联系人" that hosts a PrivateMessageListFragment in its latest_visit container.
 */
package com.melmenex.koreanclass.app.plaza;

import android.os.Bundle;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.relation.PrivateMessageListFragment;
import com.mellatec.common.activity.StickActionBarActivity;

/**
 * 
* <p>Title: LatestVisitActivity</p>  
* <p>Description: 最近联系人 </p>  
 */
public class LatestVisitActivity extends StickActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("最近联系人");
		setContentView(R.layout.latest_visit_layout);
		// Each creation replaces the container with a new fragment instance; the commit is allowed
		// to go ahead even after state has been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.latest_visit, new PrivateMessageListFragment()).commitAllowingStateLoss();
	}
}

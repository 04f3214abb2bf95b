/*
 * Lets the user pick a province and city from an expandable list and returns the choice to the
 * caller as a result Intent. Provinces from CityManager are the groups and each province's cities
 * are its children, read straight from the ProvinceList by the inner adapter. Tapping a city
 * returns both ids. Tapping a province that CityManager marks as municipal returns at once with
 * city id 0. Other provinces toggle open or closed, and the previously tapped province is
 * collapsed first. Callers launch it through startForResult and read PARAM_PROVINCE and PARAM_CITY
 * from the result.
 */
package com.melmenex.koreanclass.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.data.CityData;
import com.melmenex.koreanclass.core.data.ProvinceData;
import com.melmenex.koreanclass.core.data.ProvinceList;
import com.mellatec.common.activity.StickActionBarActivity;

/**
 *省份、城市选择界面
 *用户选择自己的地区
 */
public class CityChooseActivity extends StickActionBarActivity {

	/**
	 * Keys of the result Intent extras; both hold ids taken from getId() of ProvinceData and
	 * CityData.
	 */
	public static final String PARAM_PROVINCE = "_province";
	public static final String PARAM_CITY = "_city";
	/**
	 * Request code a caller may pass to startForResult; this class does not read it itself.
	 */
	public static final int REQUESTCODE_CHOOSE_CITY = 345;

	private ExpandableListView mExpandableListView;
	private AreaChooseListAdapter mAreaChooseListAdapter;

	/**
	 * Group position of the last tapped province, or -1 before any tap; used to collapse that
	 * province when another one is tapped.
	 */
	private int mLastExpandGroupItem = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("地区");
		setContentView(R.layout.area_choose_layout);
		
		mExpandableListView = (ExpandableListView) findViewById(R.id.area_list);
		mAreaChooseListAdapter = new AreaChooseListAdapter(CityManager.instance().getProvinceList());
		mExpandableListView.setAdapter(mAreaChooseListAdapter);
		mExpandableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A city tap ends the picker, returning the id of its province and of the city.
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
					int childPosition, long id) {
			    setResult(RESULT_OK, new Intent()
			    		.putExtra(PARAM_PROVINCE, mAreaChooseListAdapter.getGroup(groupPosition).getId())
			    		.putExtra(PARAM_CITY, mAreaChooseListAdapter.getChild(groupPosition, childPosition).getId()));
			    finish();
				return false;
			}
		});
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Collapse the previous province only when it differs from the tapped one and is
				// not municipal, since municipal groups are never expanded here; e.g. tapping
				// group 2 after group 0 collapses group 0 before group 2 opens.
				if(mLastExpandGroupItem != -1 && mLastExpandGroupItem != groupPosition && !CityManager.instance().isMunicipal(mAreaChooseListAdapter.getGroup(mLastExpandGroupItem).getId())){
					mExpandableListView.collapseGroup(mLastExpandGroupItem);
				}
				if(!CityManager.instance().isMunicipal(mAreaChooseListAdapter.getGroup(groupPosition).getId())){
					toggleGroup(groupPosition);
				}
				mLastExpandGroupItem = groupPosition;
				// Municipal provinces have no city step: they return city id 0 and close the
				// picker.
				if(CityManager.instance().isMunicipal(mAreaChooseListAdapter.getGroup(groupPosition).getId())){
					setResult(RESULT_OK, new Intent()
			    			.putExtra(PARAM_PROVINCE, mAreaChooseListAdapter.getGroup(groupPosition).getId())
			    			.putExtra(PARAM_CITY, 0));
					finish();
				}
				// Returning true marks the click as handled, so the list's own expand or collapse
				// does not run on top of toggleGroup.
				return true;
			}
		});
	}
	
	/**
	 * The result comes back to the caller's onActivityResult under the request code given here.
	 */
	public static void startForResult(Activity activity, int requestCode){
		activity.startActivityForResult(new Intent(activity, CityChooseActivity.class), requestCode);
	}
	
	/**
	 * Expands a closed group and scrolls it into view with setSelectedGroup, or collapses an open
	 * one.
	 */
	private void toggleGroup(int position) {
        if (mExpandableListView.isGroupExpanded(position)) {
        	mExpandableListView.collapseGroup(position);
        } else {
        	mExpandableListView.expandGroup(position);
        	mExpandableListView.setSelectedGroup(position);
        }
	}
	
	/**
	 * Maps ProvinceList positions to groups and each province's city list to children. Group and
	 * child ids come from getId(), and hasStableIds returns false, so the list does not rely on
	 * those ids across data changes.
	 */
	class AreaChooseListAdapter extends BaseExpandableListAdapter{
		
		private ProvinceList mProvinceList;
		
		public AreaChooseListAdapter(ProvinceList list){
			mProvinceList = list;
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces the province list and redraws the groups and children from it.
		 */
		public void setData(ProvinceList list){
			mProvinceList = list;
			notifyDataSetChanged();
		}
		
		@Override
		public int getGroupCount() {
			return mProvinceList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mProvinceList.get(groupPosition).getCityDatas().size();
		}

		@Override
		public ProvinceData getGroup(int groupPosition) {
			return mProvinceList.get(groupPosition);
		}

		@Override
		public CityData getChild(int groupPosition, int childPosition) {
			return mProvinceList.get(groupPosition).getCityDatas().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return mProvinceList.get(groupPosition).getId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return mProvinceList.get(groupPosition).getCityDatas().get(childPosition).getId();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupItemHolder holder;
			// Reuses a recycled row and its tagged holder when one is given; a row is inflated and
			// tagged only when none is passed in.
			if(convertView == null){
				convertView = LayoutInflater.from(CityChooseActivity.this).inflate(R.layout.area_choose_group_item, null, false);
				holder = new GroupItemHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (GroupItemHolder) convertView.getTag();
			}
			holder.mName.setText(mProvinceList.get(groupPosition).getName());
			// Municipal provinces hide the arrow with INVISIBLE, which keeps its space so names
			// stay aligned; other provinces show an opened or closed arrow according to
			// isExpanded.
			if(CityManager.instance().isMunicipal(mProvinceList.get(groupPosition).getId())){
				holder.mExpendIcon.setVisibility(View.INVISIBLE);
			}else{
				holder.mExpendIcon.setVisibility(View.VISIBLE);
				holder.mExpendIcon.setImageResource(isExpanded ? R.drawable.icon_expend_opened : R.drawable.icon_expend_closed );
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildItemHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(CityChooseActivity.this).inflate(R.layout.area_choose_child_item, null, false);
				holder = new ChildItemHolder(convertView);
				convertView.setTag(holder);
            }else{
            	holder = (ChildItemHolder) convertView.getTag();
            }
			holder.mName.setText(mProvinceList.get(groupPosition).getCityDatas().get(childPosition).getName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
	}
	
	/**
	 * Caches a group row's name and arrow views so binding does not repeat findViewById.
	 */
	class GroupItemHolder{
		public TextView mName;
		public ImageView mExpendIcon;
		public GroupItemHolder(View parent){
			mName = (TextView) parent.findViewById(R.id.group_name);
			mExpendIcon = (ImageView) parent.findViewById(R.id.expend_icon);
		}
	}
	
	/**
	 * Caches the city name view of a child row.
	 */
	class ChildItemHolder{
		public TextView mName;
		public ChildItemHolder(View parent){
			mName = (TextView) parent.findViewById(R.id.child_name);
		}
	}
}

/*
 * Shows the signed-in user's private-message conversations as a paged list and lets them start a
 * voice call from any row. requestData asks MessageAPI for a page and merges it into mFriendInfos,
 * which is the single list handed to RelationAdapter. An offset of zero starts a fresh list, and
 * the offset returned by the server drives the next page and the footer state. onResume reloads
 * from the start once a first response has arrived. Tapping a row's call icon sends an invite,
 * shows mCallDialog and opens the chat screen when the other side joins; the voice connection is
 * dropped on pause when the app leaves the foreground, and always on destroy.
 */
package com.melmenex.koreanclass.app.relation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.plaza.CallDialog;
import com.melmenex.koreanclass.app.plaza.ChattingActivity;
import com.melmenex.koreanclass.app.plaza.P2PChatManager;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.MessageAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.InviteChatInfo;
import com.melmenex.koreanclass.core.data.InviteChatResult;
import com.melmenex.koreanclass.core.data.MessageUserInfoListResult;
import com.melmenex.koreanclass.core.data.RelationInfo;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.emoji.EmojiHelper;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ListViewUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PrivateMessageListFragment extends BaseRelationListFragment {
	private static final String NO_CONTENT_HINT = "还没有和任何人私聊过哦~";
	private RelationAdapter mRelationAdapter;
	
	/**
	 * Accumulated rows across all pages loaded so far; the adapter is always given this same list.
	 */
	private List<RelationInfo> mFriendInfos = new ArrayList<RelationInfo>();
	private CallDialog mCallDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment so every row's call button shares one dialog, which the join
		// callback later dismisses.
		mCallDialog=new CallDialog(getActivity());
	}
	
	@Override
	protected BaseDataAdapter onCreateAdapter() {
		mRelationAdapter = new RelationAdapter(getActivity());
		return mRelationAdapter;
	}

	@Override
	protected int onLoadLayoutId() {
		return R.layout.relation_list_layout;
	}

	@Override
	public void requestData(int offsetId) {
		super.requestData(offsetId);

		MessageAPI.getMessageList(offsetId,
				new BaseAPI.APIRequestListener<MessageUserInfoListResult>() {

					@Override
					public void onAPIRequestSuccess(
							MessageUserInfoListResult response) {
						mIsDataRequesting = false;
						// The field is checked before it is overwritten below, so a request made
						// at offset zero replaces old rows instead of appending to them.
						if (mOffsetId == 0) {
							mFriendInfos.clear();
						}
						mOffsetId = response.getExtra().getOffsetId();

						List<RelationInfo> friendInfos = response.getInfos();
						if (friendInfos != null && friendInfos.size() > 0) {
							// When the list being viewed belongs to the signed-in user, their own
							// entry is dropped. The scan runs from the end and removes only the
							// last match; for example, with a page of five where indexes 1 and 3
							// are the user, only index 3 is removed.
							if (AccountManager.instance().isLogin()
									&& (AccountManager.instance().getUserInfo()
											.getUserId().equals(mUserId))) {
								int len = friendInfos.size();
								for (int i = len - 1; i >= 0; i--) {
									if (friendInfos.get(i).getUserId()
											.equals(mUserId)) {
										friendInfos.remove(i);
										break;
									}
								}
							}
                            if(mBottomMore!=null){
                                mBottomMore.update(DataRequestStatus.SUCCESSFUL);
                            }

							// Pages are appended in arrival order, then the whole list is pushed
							// to the adapter.
							mFriendInfos.addAll(friendInfos);
							if(mRelationAdapter != null) {
								mRelationAdapter.setDatas(mFriendInfos);
							}
						}else {
                            if(mBottomMore!=null){
                                mBottomMore.update(DataRequestStatus.COMPLETE);
                            }
						}

						if (mFriendInfos == null || mFriendInfos.isEmpty()) {
							showNoContentHint(NO_CONTENT_HINT);
						} else {
							hideNoContentHint();
						}

						if (mDataLoadView != null) {
							if (isMyselfAndNoLogin()) {
								mDataLoadView.loadFail("没有登录，点击登录...");
							} else {
								mDataLoadView.loadSuccess();
							}
						}
						if (mListView != null) {
							mListView.stopRefresh();
						}

						// A non-positive next offset means there are no further pages. This
						// overrides the SUCCESSFUL state set above, so a last page that still has
						// rows (for example, five rows with next offset 0) ends as COMPLETE.
						if (mOffsetId <= 0 && mBottomMore != null) {
							mBottomMore.update(DataRequestStatus.COMPLETE);
						}

						// Marks that at least one response has arrived, which enables the reload
						// in onResume.
						mHasStarted = true;
					}

					@Override
					public void onAPIRequestFail(MessageUserInfoListResult response,
							String errorInfo) {
						mIsDataRequesting = false;
						if (mBottomMore != null) {
							mBottomMore.update(DataRequestStatus.FAILED);
						}
						if (mListView != null) {
							mListView.stopRefresh();
						}

						if (mDataLoadView != null) {
							// Rows already on screen are kept after a failed request; the error
							// view appears only when nothing has loaded yet.
							if (mFriendInfos.isEmpty()) {
								if (isMyselfAndNoLogin()) {
									mDataLoadView.loadFail("没有登录，点击登录...");
								} else {
									mDataLoadView.loadFail("数据加载失败，请点击重试...");
								}
							} else {
								mDataLoadView.loadSuccess();
							}
						}

						mHasStarted = true;
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips a reload before the first load finishes and while another request is in flight, so
		// two responses at offset zero cannot both append.
		if (mHasStarted && !mIsDataRequesting) {
			setOffsetId(0);
			requestData(0);
		}
	}

	@Override
	public void onLogout(UserInfo userInfo) {
		super.onLogout(userInfo);
		// The adapter is given the emptied list so no previous account's conversations stay
		// visible.
		mFriendInfos.clear();
		if(mRelationAdapter != null) {
			mRelationAdapter.setDatas(mFriendInfos);
		}
	}

	@Override
	protected void onLoadData() {
		// An empty cache starts loading from the first page; otherwise the cached rows are shown
		// again without a network call.
		if (mFriendInfos.isEmpty()) {
			mOffsetId = 0;
			mDataLoadView.startLoading(null);
			if (!mIsDataRequesting) {
				requestData(mOffsetId);
			}
		} else {
			mDataLoadView.loadSuccess();
			mRelationAdapter.setDatas(mFriendInfos);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The raw position counts header views, so it is mapped to an adapter index; a negative
		// result, such as a tap on a header, is ignored.
		int index=ListViewUtils.getValidListViewItemPosition(mListView.getHeaderViewsCount(), position, mRelationAdapter.getCount());
		if(index>=0){
			RelationInfo friend=mRelationAdapter.getItem(index);
			startActivity(
					new Intent(getActivity(), PrivateMessageActivity.class)
							.putExtra("user_id", friend.getUserId())
							.putExtra("nickname", friend.getNickName()));
		}		
	}
	
	/**
	 * Binds one conversation per row through a view holder stored in each inflated view's tag.
	 */
	class RelationAdapter extends BaseDataAdapter<RelationInfo>{

		public RelationAdapter(Context context) {
			super(context);
		}

		@Override
		protected View onNewItemView(LayoutInflater layoutInflater,
				ViewGroup viewGroup) {
			View itemView=layoutInflater.inflate(R.layout.relation_item_layout,null,false);
			itemView.setTag(new ItemHolder(itemView));
			return itemView;
		}

		@Override
		protected void onBindItemView(View convertView, final RelationInfo relationInfo, int position,
				ViewGroup viewGroup) {
			ItemHolder holder=(ItemHolder)convertView.getTag();
			// The avatar is requested at 54dp square in pixels, with a default drawable used until
			// or unless it loads.
			int avatarSize=DisplayUtils.dp2px(54);
			ImageCacheUtils.requestImage(holder.mAvatar, relationInfo.getAvatar(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
			holder.mNickname.setText(relationInfo.getNickName());
			holder.mVIP.setVisibility(relationInfo.getVIPLevel()==1?View.VISIBLE:View.GONE);
			// User type 1 shows the teacher badge and type 2 the student badge; any other type
			// hides the badge and sets resource 0.
			holder.mUserCert.setVisibility((relationInfo.getUserType()==1||relationInfo.getUserType()==2)?View.VISIBLE:View.GONE);
			int iconId=relationInfo.getUserType()==1?R.drawable.icon_teacher:(relationInfo.getUserType()==2?R.drawable.icon_student:0);
			holder.mUserCert.setImageResource(iconId);
			// INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not
			// they have unread messages.
			holder.mMessageCount.setVisibility(relationInfo.getUnRed()>0?View.VISIBLE:View.INVISIBLE);
			holder.mMessageCount.setText(String.format("%d", relationInfo.getUnRed()));
			// A voice message takes precedence over text; text is passed through EmojiHelper so
			// expression codes render as images.
			if(!TextUtils.isEmpty(relationInfo.getVoice())){
				holder.mLatestMsg.setText("[语音]");
			}else if(!TextUtils.isEmpty(relationInfo.getLatestMessage())){
				SpannableString spannableString=new SpannableString(relationInfo.getLatestMessage());
				holder.mLatestMsg.setText(EmojiHelper.instance().getExpressionString(getActivity(), spannableString));
			}else{
				holder.mLatestMsg.setText("");
			}
			holder.mTime.setText(TimeUtils.getFormattedTimeString(relationInfo.getTime(), "MM-dd"));
			// Gender 1 picks one label and any other value the other; an empty city falls back to
			// a fixed default string.
			holder.mSubtitle.setText(String.format("%s  %s", relationInfo.getGender()==1?"男":"女",TextUtils.isEmpty(relationInfo.getCity())?"上海":relationInfo.getCity()));
			holder.mChatTo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The call flow is two-step: the invite must succeed first, and only then is
					// the listener set and the voice server connected, using the returned room id.
					P2pChatAPI.inviteChat(relationInfo.getUserId(), new BaseAPI.APIRequestListener<InviteChatResult>() {

						@Override
						public void onAPIRequestSuccess(
								InviteChatResult result) {
							final InviteChatInfo info=result.getInviteChatInfo();
							P2PChatManager.get().setOnChatUserListener(new P2PChatManager.OnChatUserListener() {

								@Override
								public void onJoinChannel(boolean joinSuc) {
								}

								@Override
								public void onUserJoin(String userId) {
									// Opening the chat screen waits until the other user actually
									// joins the voice channel.
									mCallDialog.dismiss();
									ChattingActivity.start(getActivity(),info.getChatRoomId(),userId, info.getSectionId(), info.getChatId(),false);
								}

								@Override
								public void onUserExit(String userId) {
								}

								@Override
								public void onStartTalk() {
								}
							});
							P2PChatManager.get().connectVoiceServer(info.getChatRoomId(), "正在连接，请稍后...");
							mCallDialog.show();
							mCallDialog.bindAvatar(relationInfo.getAvatar());
				            mCallDialog.bindGender(relationInfo.getGender());
				            mCallDialog.bindNickname(relationInfo.getNickName());
						}

						@Override
						public void onAPIRequestFail(InviteChatResult result,
								String errorInfo) {
							// The failure toast shows the message carried in the result, not
							// errorInfo.
							ToastUtils.show(result.getMessage());
						}
					});
				}
			});
		}
		
	}
	
	/**
	 * Holds each row's child views, looked up once at inflation so binding avoids repeated
	 * findViewById calls.
	 */
	class ItemHolder{
		ImageView mAvatar,mChatTo;
		TextView mMessageCount;
		TextView mNickname;
		TextView mTime;
		TextView mLatestMsg;
		ImageView mVIP,mUserCert;
		TextView mSubtitle;
		
		public ItemHolder(View convertView){
			mAvatar=(ImageView)convertView.findViewById(R.id.relation_avatar);
			mChatTo=(ImageView)convertView.findViewById(R.id.chat_to);
			mMessageCount=(TextView)convertView.findViewById(R.id.message_count);
			mNickname=(TextView)convertView.findViewById(R.id.relation_nickname);
			mTime=(TextView)convertView.findViewById(R.id._time);
			mLatestMsg=(TextView)convertView.findViewById(R.id.latest_message);
			mVIP=(ImageView)convertView.findViewById(R.id.relation_vip);
			mUserCert=(ImageView)convertView.findViewById(R.id.relation_cert);
			mSubtitle=(TextView)convertView.findViewById(R.id.relation_subtitle);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		//如果切换到后台
		if(!P2PChatManager.get().isForeground()){
			P2PChatManager.get().disconnectVoiceServer();			
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying the fragment always tears down the voice connection, whatever the foreground
		// state.
		P2PChatManager.get().disconnectVoiceServer();
	}
}

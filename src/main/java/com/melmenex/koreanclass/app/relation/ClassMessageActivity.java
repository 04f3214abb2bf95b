/*
 * Shows the chat for one class. A new intent supplies the class id and title, and class info is
 * fetched with up to five attempts. Once it arrives, the screen connects to the chat server on a
 * background thread and loads the newest page of messages; pulling for more prepends older pages.
 * Pushed chat messages come in through IChatServer and are appended on the handler's thread.
 * mIsClickEnable blocks a second send until the send request's callback turns it back on. The
 * action button opens ClassSettingActivity, whose result updates the title and ban flag or closes
 * this screen.
 */
package com.melmenex.koreanclass.app.relation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.MessageAPI;
import com.melmenex.koreanclass.core.api.RelationAPI;
import com.melmenex.koreanclass.core.chatserver.ClassChatMessageData;
import com.melmenex.koreanclass.core.data.ClassInfo;
import com.melmenex.koreanclass.core.data.ClassInfoResult;
import com.melmenex.koreanclass.core.data.ClassMessage;
import com.melmenex.koreanclass.core.data.ClassMessageListResult;
import com.melmenex.koreanclass.core.data.SendClassMessageResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DataRequestStatus;

import java.util.HashMap;
import java.util.List;

public class ClassMessageActivity extends BaseMessageActivity {
	
	private int mClassId;
	private ClassInfo mClassInfo;
	private String mTitle;
	/**
	 * Counts class-info attempts; it is incremented before each request and reset to 0 on success
	 * or after the fifth failure.
	 */
	private int mRequestClassCount = 0;
    /**
     * Returned from onCreateConnectInterface, so its getMessage receives messages pushed by the
     * chat connection.
     */
    private IChatServer mChatServer = new IChatServer(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionText("班级设置");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			// The settings key carries only the int class id here; ClassSettingActivity uses the
			// same key for a serialized ClassInfo.
			mClassId = intent.getIntExtra(ClassSettingActivity.PARAM_CLASS_INFO, 0);
			mTitle = intent.getStringExtra("title");
			setTitle(mTitle);
			requestClassInfo();
		}
	}
	
	@Override
	protected void onActionEvent() {
		super.onActionEvent();
		if(mClassInfo != null){
			// Only reachable once class info has loaded, so the onActivityResult code that writes
			// into mClassInfo has an object to update.
			ClassSettingActivity.startForActivity(this, mClassInfo, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && data != null){
			// The settings screen returns its edited copy; only the name and ban flag are copied
			// into the existing mClassInfo.
			ClassInfo classInfo = (ClassInfo)data.getSerializableExtra(ClassSettingActivity.PARAM_CLASS_INFO);
			if(classInfo != null){
				setTitle(classInfo.getClassName());
				mClassInfo.setClassName(classInfo.getClassName());
				mClassInfo.setIsBan(classInfo.getIsBan());
			}
			boolean isExit = data.getBooleanExtra(ClassSettingActivity.PARAM_EXIT_CLASS, false);
			if(isExit){
				this.finish();
			}
		}
	}
	
	public static void start(Context context, int classId, String title){
		context.startActivity(new Intent(context, ClassMessageActivity.class)
				.putExtra(ClassSettingActivity.PARAM_CLASS_INFO, classId)
				.putExtra("title", title));
	}
	
	public static void startForResult(Activity activity, int classId, String title, int requestCode){
		activity.startActivityForResult(new Intent(activity, ClassMessageActivity.class)
		.putExtra(ClassSettingActivity.PARAM_CLASS_INFO, classId)
		.putExtra("title", title), requestCode);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Makes a caller that used startForResult receive RESULT_OK whenever this screen is paused
		// or left.
		setResult(RESULT_OK);
	}
	
    @Override
    protected void connectToChatServer() {
    	new Thread() {
			@Override
			public void run() {
				mConnection.client(mConnectInterface);
				UserInfo userInfo = AccountManager.instance().getUserInfo();
				// Needs mClassInfo, so this runs only from the class-info success callback.
				MessageAPI.connectChat(mConnection, mClassInfo.getChatUrl(), userInfo.getUserId(), userInfo.getNickName());
				// send a message delay to check if chat server is connected
				if (mChatConnectCheckHandler.hasMessages(1)) {
					mChatConnectCheckHandler.removeMessages(1);
				}
				mChatConnectCheckHandler.sendEmptyMessageDelayed(1, 8000);
			}
		}.start();
    }
    
    private void requestClassInfo(){
    	mRequestClassCount ++;
    	// Retries on failure: attempt 1 sets the count to 1, and the fifth failure (count 5) stops
    	// and resets, for five requests at most.
    	RelationAPI.requestClassInfo(mClassId, new BaseAPI.APIRequestListener<ClassInfoResult>() {

			@Override
			public void onAPIRequestSuccess(ClassInfoResult response) {
				mClassInfo = response.getClassInfo();
				mRequestClassCount = 0;
				connectToChatServer();
				// request for data
				mOffsetId = 0;
				requestLastMessage(mOffsetId);
			}

			@Override
			public void onAPIRequestFail(ClassInfoResult response, String message) {
				if(mRequestClassCount < 5){
					//失败五次后就不在请求
					requestClassInfo();
				}else{
					mRequestClassCount = 0;
				}
			}
		});
    }
    
    @Override
    protected Object onCreateConnectInterface() {
    	return mChatServer;
    }
    
    /**
     * 课程消息服务端交互接口
     *
     */
    public class IChatServer{
    	public void getMessage(final HashMap<String, Object> data){
    		if(data != null){
    			// Posting moves the list change off the connection's calling thread onto the
    			// handler's thread. The selection is posted 200 ms later instead of applied at
    			// once.
    			mChatConnectCheckHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ClassChatMessageData messageData = new ClassChatMessageData(data);
						mMessageDatas.add(MessageData.from(messageData));
						mMessageAdapter.setDatas(mMessageDatas);
						mChatConnectCheckHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mListView.setSelection(mMessageAdapter.getCount() - 1);
							}
						}, 200);
					}
				});
    		}
    	}
    }
    
    @Override
    protected void requestLastMessage(final int offsetId) {
    	mDataRequestStatus = DataRequestStatus.STARTED;
    	RelationAPI.requestClassMessageList(mClassId, offsetId, new BaseAPI.APIRequestListener<ClassMessageListResult>() {

			@Override
			public void onAPIRequestSuccess(ClassMessageListResult response) {
        		// Offset 0 is the newest page, so it replaces the list instead of adding to it.
        		if(offsetId == 0){
        			//最下面
        			mMessageDatas.clear();
        		}
        		List<ClassMessage> classMessages = response.getInfos();
        		if(classMessages != null && classMessages.size() > 0){
        			int size = classMessages.size();
        			/* 将返回的消息按原顺序插入到已有消息之前 */
        			for(int i = size - 1; i >= 0; i --){
        				mMessageDatas.add(0, MessageData.from(classMessages.get(i)));
        			}
        			mMessageAdapter.setDatas(mMessageDatas);
        			if(offsetId == 0){
        				mListView.setSelection(mMessageAdapter.getCount() - 1);
        			}else{
        				// Index size is the first message that was on screen before, so the view
        				// stays put after the older page is added above it.
        				mListView.setSelection(classMessages.size());
        			}
        		}else{
        			// An empty page marks the history as finished; the check below keeps COMPLETE
        			// from being overwritten by SUCCESSFUL.
        			mDataRequestStatus = DataRequestStatus.COMPLETE;
        		}
        		// The server's offset becomes the cursor for the next older page.
        		mOffsetId = response.getExtra().getOffsetId();
        		if(mDataRequestStatus != DataRequestStatus.COMPLETE){
        			mDataRequestStatus = DataRequestStatus.SUCCESSFUL;
        		}
        		if(mListView != null){
        			mListView.stopRefresh();
        		}
			}

			@Override
			public void onAPIRequestFail(ClassMessageListResult response,
					String message) {
				mDataRequestStatus = DataRequestStatus.FAILED;
				if(mListView != null){
        			mListView.stopRefresh();
        		}
			}
		});
    	
    }
    
    @Override
    protected void onSendVoice(String filepath) {
    	// A voice send passes the recorded file path in the imgUrl slot with an empty text,
    	// together with the recorded duration.
    	sendClassMessage("", filepath, mEmoticonsWithInputLayout.getRecordDuration());
    }
    
    private void sendClassMessage(String txt, String imgUrl, int voiceDur) {
    	RelationAPI.sendClassMessage(mClassId, txt, voiceDur, imgUrl, new BaseAPI.APIRequestListener<SendClassMessageResult>() {

			@Override
			public void onAPIRequestSuccess(SendClassMessageResult response) {
				mListView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mListView.smoothScrollToPosition(mMessageAdapter.getCount() - 1);	
					}
				}, 400);
				// Both callbacks re-enable sending; the success path also scrolls to the end 400
				// ms later.
				setIsClickEnable(true);
			}

			@Override
			public void onAPIRequestFail(SendClassMessageResult response, String message) {
				setIsClickEnable(true);
			}
		});
    }
    
    @Override
    public void onSend(int contentType, String content) {
    	if(mIsClickEnable){
    		// Content type 1 goes through the inherited sendVoice; every other type is sent as
    		// text.
    		if(contentType == 1){
    			sendVoice(content);
    		}else {
    			sendClassMessage(content, "", 0);
    		}
    		// Blocks further sends until the request callback re-enables them, then resets the
    		// input panel.
    		setIsClickEnable(false);
    		mEmoticonsWithInputLayout.clearCommentInput();
    		mEmoticonsWithInputLayout.hidePanel();
    		mEmoticonsWithInputLayout.setRecordStatus(0);
    		mEmoticonsWithInputLayout.setSendEnable(true);
    	}
    }
}

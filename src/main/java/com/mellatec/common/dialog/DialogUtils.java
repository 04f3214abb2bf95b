package com.mellatec.common.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

/**
 * dialog公用方法集合
 */
public class DialogUtils {

	/**
	 * @param title
	 *            问题
	 * @param message
	 *            内容
	 * @param positiveTxt
	 *            确定文字
	 * @param positiveClick
	 *            确定响应
	 * @param negativeTxt
	 *            取消文字
	 * @param negativeClick
	 *            取消响应
	 * 
	 * @return message-dialog
	 */
	public static MessageDialog showMessageDialog(Context context, CharSequence title, CharSequence message,
			CharSequence positiveTxt,
			BaseDialog.OnButtonClickListener<MessageDialog> positiveClick,
			CharSequence negativeTxt,
			BaseDialog.OnButtonClickListener<MessageDialog> negativeClick) {
		MessageDialog dialog = new MessageDialog(context, message, positiveTxt, positiveClick,
				negativeTxt, negativeClick);
		// A null or empty title falls back to "提示".
		dialog.setTitle(TextUtils.isEmpty(title) ? "提示" : title);
		dialog.show();
		return dialog;
	}

	/**
	 * 仅仅显示信息
	 * 
	 * @param message 内容
	 */
	public static MessageDialog showMessageDialog(Context context, CharSequence message) {
		// No title is set, and both click listeners are null.
		MessageDialog dialog = new MessageDialog(context, message, null, null);
		dialog.show();
		return dialog;
	}

	/**
	 * 确定取消对话框
	 * 
	 * @param title
	 *            问题
	 * @param message
	 *            内容
	 * @param positiveClick
	 *            确定响应
	 * @param negativeClick
	 *            取消响应
	 * 
	 * @return message-dialog
	 */
	public static MessageDialog showMessageDialog(Context context, CharSequence title, CharSequence message,
			BaseDialog.OnButtonClickListener<MessageDialog> positiveClick,
			BaseDialog.OnButtonClickListener<MessageDialog> negativeClick) {
		MessageDialog dialog = new MessageDialog(context, message, positiveClick, negativeClick);
		dialog.setTitle(TextUtils.isEmpty(title) ? "提示" : title);
		dialog.show();
		return dialog;
	}

	/**
	 * 显示进度
	 * 
	 * @param context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @return
	 */
	public static ProgressDialog showProgressDialog(Context context, CharSequence title,
			CharSequence message) {
		// The dialog is shown at once and returned so the caller can dismiss it when the work
		// ends.
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * 问题
	 * 
	 * @param context
	 * @param message
	 *            内容
	 * @param positiveTxt
	 *            确定
	 * @param positiveClick
	 *            确定回调
	 * @param negativeTxt
	 *            取消
	 * @param negativeClick
	 *            取消回调
	 */
	public static void showMessageDialogPanel(Context context, CharSequence message,
			CharSequence positiveTxt,
			View.OnClickListener positiveClick,
			CharSequence negativeTxt,
			View.OnClickListener negativeClick) {
		// All three texts come from the arguments. The overload below keeps the panel's own button
		// texts.
		MessageDialogPanel messageDialog = new MessageDialogPanel(context);
		messageDialog.getMessageView().setText(message);
		messageDialog.getPositiveView().setText(positiveTxt);
		messageDialog.getNegativeView().setText(negativeTxt);
		messageDialog.setPositiveClick(positiveClick);
		messageDialog.setNegativeClick(negativeClick);
		messageDialog.show();
	}

	/**
	 * 问题
	 * 
	 * @param context
	 * @param message
	 *            内容
	 * @param positiveClick
	 *            确定回调
	 * @param negativeClick
	 *            取消回调
	 */
	public static void showMessageDialogPanel(Context context, CharSequence message,
			View.OnClickListener positiveClick,
			View.OnClickListener negativeClick) {
		MessageDialogPanel messageDialog = new MessageDialogPanel(context);
		messageDialog.getMessageView().setText(message);
		messageDialog.setPositiveClick(positiveClick);
		messageDialog.setNegativeClick(negativeClick);
		messageDialog.show();
	}

	/**
	 * @param context
	 * @param actionItems
	 *            操作栏列表
	 * @param itemClickListener
	 *            列表点击事件
	 */
	public static void showListDialog(Context context, final List<ActionItem> actionItems,
			final ActionItem.OnItemClickListener itemClickListener) {
		// The two trailing arguments are passed as null.
		final ListDialog<ActionItem> listDialog = new ListDialog<ActionItem>(context, actionItems, null, null);
		listDialog.setOnItemClickListener(new ActionItem.OnItemClickListener() {

			@Override
			public void onItemClick(ActionItem mi, int position) {
				// The list closes before the caller's handler runs. With a null handler, a click
				// only closes the list.
				listDialog.dismiss();
				if (itemClickListener != null) {
					itemClickListener.onItemClick(mi, position);
				}
			}
		});
		// Header and footer are hidden, so only the list shows, with no title or buttons.
		listDialog.setFooterVisible(false);
		listDialog.setHeaderVisible(false);
		listDialog.show();
	}

	/**
	 * 底部弹出列表
	 * 
	 * @param context
	 * @param actionItems
	 * @param itemClickListener
	 */
	public static void showListDialogPanel(Context context, List<ActionItem> actionItems,
			ActionItem.OnItemClickListener itemClickListener) {
		// The listener is given at construction, and the items are set before show.
		ListDialogPanel listDialogPanel = new ListDialogPanel(context, itemClickListener);
		listDialogPanel.setData(actionItems);
		listDialogPanel.show();
	}

	/**
	 * 底部弹出支付方式选择列表
	 * 
	 * @param context
	 * @param onPayListener 支付响应回调
	 */
	public static void showPaySelectDialogPanel(Context context, PaySelectDialogPanel.OnPayListener onPayListener) {
		// The chosen payment is reported only through onPayListener; nothing is returned.
		PaySelectDialogPanel paySelectDialogPanel = new PaySelectDialogPanel(context, onPayListener);
		paySelectDialogPanel.show();
	}

}

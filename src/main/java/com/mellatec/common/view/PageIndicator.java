package com.mellatec.common.view;

/**
 * Receives page count and selection changes from a paged view.
 */
public interface PageIndicator {

	/**
	 * Change the number of pages
	 * 
	 * @param pageCount
	 *            the number of pages
	 */
	public void onPageCountChanged(int pageCount);

	/**
	 * 页面选择事件通知
	 * 
	 * @param position
	 *            选择的当前页面的下标，从0开始
	 */
	public void onPageSelected(int position);

}

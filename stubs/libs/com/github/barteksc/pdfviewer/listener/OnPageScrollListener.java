// Stand-in for the PDF viewer library's listener, which is not in the allowed dependencies: same package and member.
package com.github.barteksc.pdfviewer.listener;

/**
 * 页面滚动监听
 */
public interface OnPageScrollListener {
	void onPageScrolled(int page, float positionOffset);
}

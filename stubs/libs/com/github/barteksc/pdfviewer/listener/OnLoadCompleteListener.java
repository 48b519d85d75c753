// Stand-in for the PDF viewer library's listener, which is not in the allowed dependencies: same package and member.
package com.github.barteksc.pdfviewer.listener;

/**
 * 加载完成监听
 */
public interface OnLoadCompleteListener {
	void loadComplete(int nbPages);
}

/*
 * Shows one field of a record by building a concrete child view under the same parent rather than
 * drawing itself. initView takes the record from the nearest RecordList, or the page instance
 * outside a list, lets the list supply the field value, then by fieldType builds an Image, a video
 * preview or player, a WebView, a PdfView or a TextView from this element's definition. When
 * removeEmptyField is set, an empty value creates no view. The image and video paths write size,
 * style class and a play icon flag into the element definition before creating views.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * 记录输出字段，继承自<view>
 *
 */
public class RecordField extends View {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public RecordField(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	@Override
	public void initView(int index) throws Exception {
		RecordList recordList = (RecordList)findParentView(RecordList.class, false);
		
		JSONObject recordData = recordList==null ? getActivity().getPage().getPageInstance() : recordList.getRecordData();
		// The list's onGetFieldValue callback may supply the value; outside a list it stays null
		// and the value is read from recordData below.
		Object fieldValue = recordList==null ? null : recordList.getRecordList().onGetFieldValue(recordData, JSONUtils.getString(getElementDefinition(), "fieldName"), this);
		// From here recordData is the element instance for this view, and the fallbacks read
		// "image", "value", "previewImage" and "video" from it.
		recordData = getActivity().getElementInstance(this, recordData);
		String fieldType = JSONUtils.getString(getElementDefinition(), "fieldType");
		boolean removeEmptyField = JSONUtils.getBoolean(getElementDefinition(), "removeEmptyField");
		if("imageName".equals(fieldType)) { //图片上传控件
			fieldValue = fieldValue==null ? JSONUtils.getJSONObject(recordData, "image") : (JSONObject)fieldValue;
			initImageNameField((JSONObject)fieldValue, false, removeEmptyField);
		}
		else if("videoName".equals(fieldType)) { //视频上传控件
			initVideoNameField(recordData, (JSONObject)fieldValue, removeEmptyField);
		}
		else if("html".equals(fieldType)) { //HTML编辑控件
			fieldValue = fieldValue==null ? JSONUtils.getString(recordData, "value") : (String)fieldValue;
			// With removeEmptyField, null or empty content creates no view; otherwise a view is
			// built even for empty content.
			if(!removeEmptyField || (fieldValue!=null && !((String)fieldValue).isEmpty())) {
				WebView webView = new WebView(getActivity(), getElementDefinition(), getParentView());
				webView.setHtml((String)fieldValue);
				webView.initView(index);
			}
		}
		else if("pdf".equals(fieldType)) { //PDF
			fieldValue = fieldValue==null ? JSONUtils.getString(recordData, "value") : (String)fieldValue;
			if(!removeEmptyField || (fieldValue!=null && !((String)fieldValue).isEmpty())) {
				PdfView pdfView = new PdfView(getActivity(), getElementDefinition(), getParentView());
				pdfView.setPdfUrl((String)fieldValue);
				pdfView.initView(index);
			}
		}
		else {
			// A Date is formatted with fieldFormat, any other supplied object with toString.
			String value = fieldValue==null ? JSONUtils.getString(recordData, "value") : (fieldValue instanceof Date ? 
						StringUtils.formatDate((Date)fieldValue, JSONUtils.getString(getElementDefinition(), "fieldFormat")) : fieldValue.toString());
			// Prefix and suffix are added only to a non-empty value, so a kept empty field shows
			// empty text without them.
			if(value==null || value.isEmpty()) {
				if(removeEmptyField) { //移除空字段
					return;
				}
			}
			else {
				String prefix = JSONUtils.getString(getElementDefinition(), "prefix");
				if(prefix!=null) {
					value = prefix + value;
				}
				String suffix = JSONUtils.getString(getElementDefinition(), "suffix");
				if(suffix!=null) {
					value += suffix;
				}
			}
			// Built with this element's definition and parent so that the text view takes this
			// field's place.
			TextView textView = new TextView(getActivity(), getElementDefinition(), getParentView());
			textView.setText(value, false);
			textView.initView(index);
			if(JSONUtils.getBoolean(getElementDefinition(), "selectable")) { //可选择
				textView.setTextIsSelectable(true); //可选择
			}
		}
	}
	
	/**
	 * 显示图片
	 * @param image
	 * @param forVideoPreviewImage
	 * @param removeEmptyField
	 * @throws Exception
	 */
	private void initImageNameField(final JSONObject image, boolean forVideoPreviewImage, boolean removeEmptyField) throws Exception {
		if(image==null && removeEmptyField) { //移除空字段
			return;
		}
		// A video preview image reads its size from videoWidth/videoHeight instead of
		// imageWidth/imageHeight.
		int width = JSONUtils.getInt(getElementDefinition(), forVideoPreviewImage ? "videoWidth" : "imageWidth", 0);
		int height = JSONUtils.getInt(getElementDefinition(), forVideoPreviewImage ? "videoHeight" : "imageHeight", 0);
		// Example with a 600×400 px image: a given width of 300 yields height 300·400/600 = 200, a
		// given height of 100 yields width 150, and integer division drops any fraction; a zero
		// image dimension yields 0.
		if(width==0 || height==0) { //如果控件宽度和高度都没有指定，那么将图片宽度转换为dp，如果只指定了1项，按原比例算另外1项，如果都没指定，就给另外1项赋值为0，会自适应
			int imageWidth = JSONUtils.getInt(image, "width", 0);
			int imageHeight = JSONUtils.getInt(image, "height", 0);
			if(width==0 && height==0) {
				width = (int)DimensionUtils.px2dp(getActivity(), imageWidth);
			}
			if(width==0) {
				width = imageHeight==0 ? 0 : height * imageWidth / imageHeight;
			}
			else if(height==0) {
				height = imageWidth==0 ? 0 : width * imageHeight / imageWidth;
			}
		}
		// Written into the shared element definition so that the Image built from it picks up the
		// size.
		JSONUtils.setInt(getElementDefinition(), "width", width);
		JSONUtils.setInt(getElementDefinition(), "height", height);
		JSONUtils.setString(getElementDefinition(), "styleClassName", forVideoPreviewImage ? "video" : "iamge");
		final Image imageView = new Image(getActivity(), getElementDefinition(), getParentView());
		imageView.setSrc(JSONUtils.getString(image, "src"));
		// Children flagged playIcon get the image's "videoPlayIcon" sheet, positioned absolutely;
		// all other children keep the default sheet.
		imageView.setViewEventListener(new ViewEventListener(null) {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onResetStyleSheet(com.ralnoza.androidclient.model.StyleSheet)
			 */
			@Override
			public void onResetStyleSheet(StyleSheet styleSheet) throws Exception {
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onGetChildViewStyleSheet(com.ralnoza.androidclient.view.View)
			 */
			@Override
			public StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
				if(JSONUtils.getBoolean(childView.getElementDefinition(), "playIcon")) { //播放图标
					StyleSheet playIconStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(imageView.getStyleSheet(), "videoPlayIcon");
					playIconStyleSheet.setPosition("absolute");
					return playIconStyleSheet;
				}
				return super.onGetChildViewStyleSheet(childView);
			}
		});
		imageView.initView(-1);
	}
	
	/**
	 * 显示视频
	 * @param videoRecord
	 * @param video
	 * @param removeEmptyField
	 * @throws Exception
	 */
	private void initVideoNameField(JSONObject videoRecord, JSONObject video, boolean removeEmptyField) throws Exception {
		JSONObject previewImage = JSONUtils.getJSONObject(videoRecord, "previewImage");
		// A preview image wins over the player; the playIcon flag is set on a generated "division"
		// child element, which the image's listener styles as the play icon.
		if(previewImage!=null) { //有视频预览图，显示预览图
			//设置视频播放样式
			JSONUtils.setBoolean(ServiceFactory.getPageService().generatePageElement(getElementDefinition(), "division"), "playIcon", true); //播放图标
			initImageNameField(previewImage, true, removeEmptyField); //显示视频预览图
			return;
		}
		// A list-supplied video comes first, then the record's "video"; with neither, nothing is
		// shown.
		if(video==null) {
			video = JSONUtils.getJSONObject(videoRecord, "video");
		}
		if(video==null) {
			return;
		}
		//没有视频预览图，显示视频播放器
		//设置视频播放样式
		JSONUtils.setString(getElementDefinition(), "styleClassName", "video");
		// A wrapper division with the "video" style class becomes the player's parent.
		Division division = new Division(getActivity(), getElementDefinition(), getParentView());
		division.initView(-1);
		//显示视频播放器
		VideoPlayer videoPlayer = new VideoPlayer(getActivity(), null, division);
		int videoWidth = JSONUtils.getInt(video, "width", 0); //视频宽度
		int videoHeight = JSONUtils.getInt(video, "height", 0); //视频高度
		int playerWidth = JSONUtils.getInt(getElementDefinition(), "videoWidth", 0); //播放器宽度
		int playerHeight = JSONUtils.getInt(getElementDefinition(), "videoHeight", 0); //播放器高度
		boolean autoStart = JSONUtils.getBoolean(getElementDefinition(), "autoStart"); //自动开始播放
		boolean controlbar = JSONUtils.getBoolean(getElementDefinition(), "controlbar"); //显示视频进度及音量条
		// Duration is converted from seconds to milliseconds, size is truncated to a long, and the
		// last argument is the inverse of the controlbar flag.
		videoPlayer.initPlayer(JSONUtils.getString(video, "url"), 
							   JSONUtils.getString(video, "previewImageURL"), 
							   videoWidth, 
							   videoHeight, 
							   (int)(JSONUtils.getDouble(video, "duration", 0) * 1000), 
							   (long)JSONUtils.getDouble(video, "size", 0), 
							   playerWidth, 
							   playerHeight, 
							   autoStart, 
							   !controlbar);
	}
}

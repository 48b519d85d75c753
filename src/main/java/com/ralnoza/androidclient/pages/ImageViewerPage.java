/*
 * Shows one image with its name and size, downloading it with progress when it is not cached, and
 * lets the user pan with one finger, pinch to zoom and twist to rotate, while a tap closes the
 * activity. init converts the mobile.imageWidth and mobile.imageHeight query parameters from dp
 * into the image's intended size. The image view's measure and layout hooks read the shared fields
 * displayWidth, displayHeight, displayLeft and displayTop. The first layout centres a fitted size.
 * After that, the gesture handlers on the parent view change those fields and request a new
 * layout. When touches end, the rotation snaps to a multiple of 90 degrees.
 */
package com.ralnoza.androidclient.pages;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.Image;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

/**
 * 图片查看器
 *
 */
public class ImageViewerPage extends Page {
	/**
	 * While this is -1, measureImageView fits the image into the parent; after the first layout it
	 * returns the stored size instead.
	 */
	private int displayWidth = -1; //图片显示的宽度,-1:尚未确定
	private int displayHeight = -1; //图片显示的高度
	/**
	 * Offsets within the parent view, changed by panning, by zoom anchoring and by the pivot
	 * correction in setPivot.
	 */
	private int displayLeft; //图片左边的坐标值
	private int displayTop; //图片顶部的坐标值
	private Image imageView; //图片
	private String url;
	/**
	 * Used both for the initial fit and as the aspect ratio when zooming.
	 */
	private int imageWidth; //指定图片的宽度
	private int imageHeight; //指定图片的高度
	private Progress downloadProgress; //下载进度条
	private TextView downloadProgressText; //下载进度文本
	private TextView downloadSpeed; //下载速度
	/**
	 * When null, the next setImagePosition only records the midpoint and does not move the image.
	 */
	private PointF touchMidpoint; //和上一次取值比较的触点中点,用于图片的平移
	private double multiTouchStartDistance; //多点触屏开始时的距离
	private double multiTouchStartDegree; //多点触屏开始时的角度
	private double multiTouchPreviousDegree; //上次多点触屏的角度, -1时表示尚未锁定角度
	private int multiTouchStartImageWidth; //多点触屏开始时的图片宽度
	
	public ImageViewerPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}
	
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		final String fileName = (String)getParameters().get("fileName");
		url = (String)getParameters().get("url");
		// With the default of 100, the intended size is 100 dp, converted to pixels by
		// DimensionUtils.dp2px.
		imageWidth = DimensionUtils.dp2px(getActivity(), (int)StringUtils.getQueryParameterDoubleValue(url, "mobile.imageWidth", 100));
		imageHeight = DimensionUtils.dp2px(getActivity(), (int)StringUtils.getQueryParameterDoubleValue(url, "mobile.imageHeight", 100));
		final boolean cached = ServiceFactory.getDataService().getCachedFile(url)!=null; //文件是否已缓存
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			public boolean onInitChildView(View view) throws Exception { //页面中需要做的初始化工作
				super.onInitChildView(view);
				String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName");
				if("name".equals(fieldName)) { //文件名称
					JSONUtils.setString(view.getElementDefinition(), "text", fileName);
				}
				else if("size".equals(fieldName)) { //文件大小
					JSONUtils.setString(view.getElementDefinition(), "text", StringUtils.getFileSize(StringUtils.getQueryParameterLongValue(ImageViewerPage.this.url, "mobile.fileSize", 0)));
				}
				else if("image".equals(fieldName)) {
					imageView = (Image)view;
					addImageViewEventListeners();
					// A cached image is shown at once; otherwise the download's completion handler
					// sets the source.
					if(cached) {
						imageView.setSrc(ImageViewerPage.this.url);
					}
				}
				else if("downloadSpeed".equals(fieldName)) { //下载速度
					downloadSpeed = (TextView)view;
					// The progress and speed views start visible only when a download is going to
					// run.
					view.getStyleSheet().setVisibility(cached ? "gone" : "visible");
				}
				else if("downloadProgress".equals(fieldName)) { //下载进度
					view.getStyleSheet().setVisibility(cached ? "gone" : "visible");
					if(view instanceof Progress) {
						downloadProgress = (Progress)view;
					}
					else {
						downloadProgressText = (TextView)view;
					}
				}
				return true;
			}
		});
		if(!cached) {
			downloadImage(); //下载图片
		}
	}
	
	/**
	 * 下载图片
	 */
	private void downloadImage() throws Exception {
		// Unlike the file download page, this request has no cancel flag and always runs to
		// completion or failure.
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.BINARY, true, false, true, 0, 0, new DataService.DataServiceCallback() {
			public boolean onResponsing(final HttpUtils.HttpResponse httpResponse, final byte[] data, final int dataLen, final int fileSize, final int completed, final int speed) throws Exception {
				if(!super.onResponsing(httpResponse, data, dataLen, fileSize, completed, speed)) {
					return false;
				}
				Environment.handler.post(new Runnable() { //显示下载进度
					public void run() {
						if(downloadProgress!=null) {
							// Fraction done, for example 512 of 2048 bytes gives 0.25.
							downloadProgress.setProgress(1f * completed / fileSize, false);
						}
						if(downloadProgressText!=null) {
							downloadProgressText.setText(Math.round(1f * completed * 1000 / fileSize) / 10f + "%", true);
						}
						if(downloadSpeed!=null) {
							downloadSpeed.setText(StringUtils.getFileSize(speed) + "/s", true);
						}
					}
				});
				return true;
			}
			public void onResponseComplete(HttpUtils.HttpResponse httpResponse) throws Exception{
				super.onResponseComplete(httpResponse);
				// On completion the progress views are hidden and the image source is set on the
				// handler.
				Environment.handler.post(new Runnable() {
					public void run() {
						if(downloadProgress!=null) {
							downloadProgress.setVisibility(android.view.View.GONE);
						}
						if(downloadProgressText!=null) {
							downloadProgressText.setVisibility(android.view.View.GONE);
						}
						if(downloadSpeed!=null) {
							downloadSpeed.setVisibility(android.view.View.GONE);
						}
						imageView.setSrc(ImageViewerPage.this.url); //设置图片的地址,显示图片
					}
				});
			}
		});
	}
	
	/**
	 * 添加ImageView的事件监听器
	 */
	private void addImageViewEventListeners() {
		//添加图片视图的事件监听器
		imageView.setViewEventListener(new View.ViewEventListener(null) {
			public Size onMeasure(View view, int widthMeasureSpec, int heightMeasureSpec) {
				return measureImageView(widthMeasureSpec, heightMeasureSpec);
			}
			public boolean onLayout(View view, int l, int t, int r, int b) {
				// Declines to position the image until it has a source.
				if(imageView.getSrc()==null || imageView.getSrc().equals("")) {
					return false;
				}
				int width = r - l;
				int height = b - t;
				// The first layout centres the image: a 1000 px wide image in a 1080 px parent
				// gets displayLeft 40.
				if(displayWidth==-1) { //如果首次对图片布局
					displayWidth = width;
					displayHeight = height;
					displayLeft = (imageView.getParentView().getView().getWidth() - width) / 2;
					displayTop = (imageView.getParentView().getView().getHeight() - height) / 2;
				}
				// Later layouts place the current size at the stored offsets, which the gesture
				// handlers keep changing.
				imageView.getView().layout(displayLeft, displayTop, displayLeft + width, displayTop + height);
				return true;
			}
		});
		//设置父视图支持的触屏操作,添加父视图的事件监听器
		imageView.getParentView().setSupportTouchActions(View.TOUCH_ACTION_CLICK | View.TOUCH_ACTION_VERTICAL_MOVE | View.TOUCH_ACTION_HORIZONTAL_MOVE);
		imageView.getParentView().setViewEventListener(new View.ViewEventListener(null) {
			@Override
			public boolean onClick(MotionEvent motionEvent) throws Exception {
				// A tap on the image area closes the whole activity.
				getActivity().finish(); //关闭图片查看面板
				return true;
			}

			@Override
			public void onMultiTouchesBegan(MotionEvent motionEvent, float distance, float degree) throws Exception {
				super.onMultiTouchesBegan(motionEvent, distance, degree);
				//记录多点触屏开始时的参数,平移、缩放、旋转以此为基准
				multiTouchStartDistance = distance; //多点触屏开始时的距离
				multiTouchStartDegree = degree; //多点触屏开始时的角度
				// Resetting to -1 means each new two-finger gesture starts unlocked, in zoom mode.
				multiTouchPreviousDegree = -1; //上次多点触屏的角度
				multiTouchStartImageWidth = imageView.getView().getWidth(); //多点触屏开始时的图片宽度
				touchMidpoint = null; //重置上次中点位置
			}

			@Override
			public void onMultiTouchesMoved(MotionEvent motionEvent, float distance, float degree) throws Exception {
				super.onMultiTouchesMoved(motionEvent, distance, degree);
				//获取中点当前的位置(相对于图片)
				PointF touchPoint = getMidpoint(motionEvent); //中点位置(相对于手机分辨率)
				int[] location = new int[2];
				imageView.getParentView().getView().getLocationOnScreen(location);
				touchPoint.set(touchPoint.x + location[0], touchPoint.y + location[1]);
				// The remainder keeps its sign, so -450 becomes -90, which is why each case tests
				// both the positive and negative angle.
				int rotation = (int)(imageView.getView().getRotation()) % 360;
				imageView.getView().getLocationOnScreen(location); //获取图片左上节点的位置(相对于手机分辨率)
				PointF touchPointInImage; //中点位置(相对于图片本身)
				// Maps the screen offset from the rotated image's on-screen origin back onto the
				// image's own axes. At 90 degrees, with the origin at (500,100) and the touch at
				// (400,300), the point in the image is (200,100).
				if(rotation==90 || rotation==-270) {
					touchPointInImage = new PointF(touchPoint.y - location[1], location[0] - touchPoint.x);
				}
				else if(rotation==180 || rotation==-180) {
					touchPointInImage = new PointF(location[0] - touchPoint.x, location[1] - touchPoint.y);
				}
				else if(rotation==270 || rotation==-90) {
					touchPointInImage = new PointF(location[1] - touchPoint.y, touchPoint.x - location[0]);
				}
				else {
					touchPointInImage = new PointF(touchPoint.x - location[0], touchPoint.y - location[1]);
				}
				
				// Before locking, the change is measured from the gesture's start angle; after
				// locking, it is measured from the previous move.
				double degreeAdd = degree - (multiTouchPreviousDegree==-1 ? multiTouchStartDegree : multiTouchPreviousDegree); //上次和这次移动后的旋转角度变化
				// Folds the change into -90..90. For example, a change of 165 becomes -15.
				if(degreeAdd>90) {
					degreeAdd -= 180;
				}
				else if(degreeAdd<-90) {
					degreeAdd += 180;
				}
				// Once locked, each move adds its angle change, and zooming stops for the rest of
				// the gesture.
				if(multiTouchPreviousDegree!=-1) { //已经锁定旋转角度
					imageView.getView().setRotation(imageView.getView().getRotation() + (float)degreeAdd);
					multiTouchPreviousDegree = degree;
				}
				else if(Math.abs(degreeAdd)>20) { //锁定旋转角度,以中点在图片中的位置作为旋转中心
					multiTouchPreviousDegree = multiTouchStartDegree;
					setPivot(touchPointInImage.x, touchPointInImage.y);
				}
				else { //还未旋转,进行缩放处理
					//计算新的宽度、高度、左边距、上边距
					int width = Math.max(32, (int)(multiTouchStartImageWidth * distance / multiTouchStartDistance)); //缩放后的图片宽度
					int height = imageHeight * width / imageWidth; //缩放后的高度,保持尺寸比不变
					// Shifts the offsets so the point under the fingers stays put. Unrotated, with
					// the touch at x=100 in a 500 px image growing to 1000, displayLeft drops by
					// 500*100/500 = 100.
					if(rotation%180==0) {
						displayLeft += (rotation==180 || rotation==-180 ? 1 : -1) * (width - displayWidth + 0f) * touchPointInImage.x / displayWidth;
						displayTop += (rotation==180 || rotation==-180 ? 1 : -1) * (height - displayHeight + 0f) * touchPointInImage.y / displayHeight;
					}
					else {
						// At 90 or 270 degrees the image's x axis runs vertically on screen, so a
						// width change moves the top and a height change moves the left.
						displayTop += (rotation==270 || rotation==-90 ? 1 : -1) * (width - displayWidth + 0f) * touchPointInImage.x / displayWidth;
						displayLeft += (rotation==270 || rotation==-90 ? -1 : 1) * (height - displayHeight + 0f) * touchPointInImage.y / displayHeight;
					}
					displayWidth = width;
					displayHeight = height;
				}
				// Zooming or rotating also pans the image by how far the midpoint moved.
				setImagePosition(motionEvent); //设置图片的位置
			}
			
			@Override
			public void onMultiTouchesEnded(MotionEvent motionEvent) throws Exception {
				super.onMultiTouchesEnded(motionEvent);
				// Cleared so that a later touch does not pan from a stale midpoint.
				touchMidpoint = null; //重置上次中点位置
			}
			
			@Override
			public void onTouchesBegan(MotionEvent motionEvent) throws Exception {
				if(motionEvent.getPointerCount()==1) {
					// A new single-finger touch starts the pan at the finger and drops the midpoint
					// left by an earlier multi-touch gesture.
					touchMidpoint = getMidpoint(motionEvent); //从按下的位置开始平移,防止多点触屏结束时中点位置残留
				}
				super.onTouchesBegan(motionEvent);
			}
			
			@Override
			public boolean onTouchesMoved(MotionEvent motionEvent, boolean horizontalMoved, boolean verticalMoved, float touchStartX, float touchStartY) throws Exception {
				// Only one-finger moves pan here; two-finger panning happens in
				// onMultiTouchesMoved.
				if(motionEvent.getPointerCount()==1) { //只有一根手指
					setImagePosition(motionEvent); //设置图片的位置
				}
				return super.onTouchesMoved(motionEvent, horizontalMoved, verticalMoved, touchStartX, touchStartY);
			}
			
			@Override
			public void onTouchesEnded(MotionEvent motionEvent, boolean clicked, boolean cancelled, float touchStartX, float touchStartY) throws Exception {
				super.onTouchesEnded(motionEvent, clicked, cancelled, touchStartX, touchStartY);
				//对旋转角度进行微调,旋转角度必须是90度的倍数
				int degree = Math.round(imageView.getView().getRotation() / 90) * 90;
				imageView.getView().setRotation(degree);
			}
		});
	}
	
	/**
	 * 设置旋转的中心点
	 * @param pivotX
	 * @param pivotY
	 */
	private void setPivot(float pivotX, float pivotY) {
		// Changing the pivot of a rotated view moves it on screen, so the image's origin is
		// measured before and after, and the shift is subtracted from the offsets to keep it in
		// place.
		int[] location = new int[2];
		imageView.getView().getLocationOnScreen(location); //原来图片左上点的位置
		imageView.getView().setPivotX(pivotX);
		imageView.getView().setPivotY(pivotY);
		int[] newLocation = new int[2];
		imageView.getView().getLocationOnScreen(newLocation); //设置中心点后图片左上点的位置
		displayLeft -= newLocation[0] - location[0]; //坐标偏移
		displayTop -= newLocation[1] - location[1];
	}
	
	/**
	 * 设置图片的位置
	 * @param motionEvent
	 */
	private void setImagePosition(MotionEvent motionEvent) {
		PointF midpoint = getMidpoint(motionEvent); //获取两点的中点
		if(touchMidpoint!=null) {
			// Moves only by whole pixels. A 3.7 px move shifts the image by 3, and the stored
			// midpoint advances by 3, so the 0.7 carries into the next move.
			int moveX = (int)(midpoint.x - touchMidpoint.x), moveY = (int)(midpoint.y - touchMidpoint.y); //整像素移动
			displayLeft += moveX; //计算新的左边距、上边距
			displayTop += moveY;
			midpoint.set(touchMidpoint.x + moveX, touchMidpoint.y + moveY); //未移动的零头留到下一次
		}
		touchMidpoint = midpoint; //记录本次结果,下一次计算平移用
		// The new offsets take effect through onLayout, which reads the display fields rather than
		// measuring afresh.
		imageView.getView().requestLayout(); //重新布局
		imageView.setNeedRemeasure(true); //重新测量
	}

	/**
	 * 获取多个点的中点
	 * @param motionEvent
	 * @return
	 */
	private PointF getMidpoint(MotionEvent motionEvent) {
		// With one pointer this is that pointer's position; with more, only the first two are
		// averaged.
		return new PointF(motionEvent.getX(0) + (motionEvent.getPointerCount() > 1 ? (motionEvent.getX(1) - motionEvent.getX(0)) / 2 : 0),
						  motionEvent.getY(0) + (motionEvent.getPointerCount() > 1 ? (motionEvent.getY(1) - motionEvent.getY(0)) / 2 : 0));
	}
	
	/**
	 * 测量图片视图的尺寸
	 * @param widthMeasureSpec 宽度测量参数
	 * @param heightMeasureSpec 高度测量参数
	 * @return 测量的尺寸
	 */
	private Size measureImageView(int widthMeasureSpec, int heightMeasureSpec) {
		// Returning null leaves the image unmeasured until a source exists.
		if(imageView.getSrc()==null || imageView.getSrc().equals("")) { //尚未设置src的值
			return null;
		}
		if(displayWidth!=-1) { //如果已经显示过图片
			return new Size(displayWidth, displayHeight);
		}
		double width = imageWidth; //预想宽度
		double height = imageHeight; //预想高度
		//计算适应屏幕尺寸后的尺寸
		double scaleWidth = width / imageView.getParentView().getMeasuredWidth(); //根据宽度估计的缩放比例
		double scaleHeight = height / imageView.getParentView().getMeasuredHeight(); //根据高度估计的缩放比例
		// Shrinks when the larger ratio exceeds 1, scaling by that one. e.g. a 2000x2000
		// image in a 1000x1500 parent gives 1000x1000, a 2000x500 one 1000x250.
		if(scaleWidth>=scaleHeight && scaleWidth>1) { //如果宽度超出范围,并且超出的比例不小于高度
			width = imageView.getParentView().getMeasuredWidth(); //根据宽度缩放
			height = imageHeight * width / imageWidth; //缩放后的高度,保持尺寸比不变
		}
		else if(scaleWidth<scaleHeight && scaleHeight>1) { //如果高度超出范围,并且超出的比例大于宽度
			height = imageView.getParentView().getMeasuredHeight(); //根据高度缩放
			width = imageWidth * height / imageHeight; //缩放后的宽度,保持尺寸比不变
		}
		// Fractional sizes are truncated to whole pixels.
		return new Size((int)width, (int)height);
	}
}

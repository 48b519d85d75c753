/*
 * Builds a video player view from a page-defined element tree. initPlayer loads the player
 * definition, and as each child view is initialised it is matched by linkName or fieldName and
 * kept in fields or lists: buttons, time labels, progress bars, gesture overlays and control bars.
 * Playback starts lazily: createPlayer asks the data service for the real stream URL, a
 * SurfaceView is then placed into the video child, and the MediaPlayer is built once that surface
 * exists. The MediaPlayer's status, buffering and position callbacks decide which buttons,
 * overlays and labels show. Horizontal drags on the play area become a seek, vertical drags change
 * brightness on the left half or volume on the right, and a 2-second delayed runnable fades the
 * control bar out during playback.
 */
package com.ralnoza.androidclient.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.media.MediaPlayer;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.util.AudioUtils;
import com.ralnoza.androidclient.util.BrightnessUtils;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.MotionUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoPlayer extends Division {
	/**
	 * Gesture kinds held in touchActionType during a drag on the play area. NONE means no gesture
	 * has been chosen yet; the pause-button and buffer-view logic treats any other value as an
	 * overlay being on screen.
	 */
	private static final int TOUCH_ACTION_NONE = 0;
	private static final int TOUCH_ACTION_FAST_REWIND = 1;
	private static final int TOUCH_ACTION_FAST_FORWARD = 2;
	private static final int TOUCH_ACTION_VOLUME_CONTROL = 3;
	private static final int TOUCH_ACTION_BRIGHTNESS_CONTROL = 4;
	
	private String videoUrl;
	private String previewImageUrl;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Milliseconds: divided by 1000 for display, and compared with 3600000 (one hour) to choose
	 * the hh:mm:ss format over mm:ss.
	 */
	private int videoDuration;
	/**
	 * Total that bufferedSize is divided by in onBuffering to get the secondary progress fraction.
	 */
	private long videoSize;
	/**
	 * Written into the style sheet by retrieveStyleSheet, and also used for the fullscreen
	 * orientation and the preview stretch direction.
	 */
	private int playerWidth;
	private int playerHeight;
	/**
	 * When true the control bar is hidden at init and never stored, so videoPlayerControlBar and
	 * videoPlayerMiniControlBar stay null.
	 */
	private boolean hideControls;
	/**
	 * Lists, because the definition may hold several views with the same link or field name; every
	 * entry in a list is updated together.
	 */
	private List<TextView> playTimeTextViews = new ArrayList<TextView>();
	private List<TextView> leftTimeTextViews = new ArrayList<TextView>();
	private List<TextView> bufferSpeedTextViews = new ArrayList<TextView>();
	private List<Progress> playProgresses = new ArrayList<Progress>();
	private List<View> playButtons = new ArrayList<View>();
	private List<View> pauseButtons = new ArrayList<View>();
	private List<View> muteButtons = new ArrayList<View>();
	private List<View> unmuteButtons = new ArrayList<View>();
	private List<View> fullscreenButtons = new ArrayList<View>();
	private List<View> exitFullscreenButtons = new ArrayList<View>();
	/**
	 * Gesture overlays, each shown only while its matching touchActionType is active; null when
	 * the definition has no such child.
	 */
	private View fastRewindView;
	private View fastForwardView;
	private View volumeView;
	private View brightnessView;
	private View bufferView;
	/**
	 * Child with fieldName "video": it shows the preview image until createSurfaceView puts the
	 * SurfaceView inside it.
	 */
	private View videoView;
	private View videoPlayerControlBar;
	private View videoPlayerMiniControlBar;
	/**
	 * A single runnable is reused so that cancelHideControlBarDelayed can remove it from the
	 * handler.
	 */
	private Runnable hideControlBarCallback;
	private Activity.ActivityEventListener keyEventListener;
	/**
	 * Stays null until the surface first exists; it is released and set back to null on detach
	 * when not fullscreen.
	 */
	private MediaPlayer mediaPlayer;
	private SurfaceView videoSurface;
	
	private int touchActionType = TOUCH_ACTION_NONE;
	/**
	 * Non-null only while a touch that began during playback, outside the control bar, is in
	 * progress; the move and end handlers do nothing while it is null.
	 */
	private PointF touchOnPlayArea; //开始触屏时，位于播放区域
	/**
	 * Target position in ms computed by fastPlay and applied only when the touch ends.
	 */
	private int seek; //播放位置
	/**
	 * -1 means the level has not yet been sampled for the current drag; the first move reads it.
	 */
	private float startVolume;
	private float startBrightness;
	/**
	 * Read once in initPlayer and written back on detach, so gesture brightness changes don't
	 * outlast the player.
	 */
	private float brightness; //启动播放前的亮度

	/**
	 * Only forwards to Division; the player fields stay unset until initPlayer is called.
	 */
	public VideoPlayer(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/**
	 * Stores every parameter before initView, because the child callbacks installed below and
	 * retrieveStyleSheet read these fields.
	 */
	public void initPlayer(String videoUrl, final String previewImageUrl, final int videoWidth, final int videoHeight, final int videoDuration, long videoSize, final int playerWidth, final int playerHeight, boolean autoStart, boolean hideControls) throws Exception {
		this.videoUrl = videoUrl;
		this.previewImageUrl = previewImageUrl;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoDuration = videoDuration;
		this.videoSize = videoSize;
		this.playerWidth = playerWidth;
		this.playerHeight = playerHeight;
		this.hideControls = hideControls;
		// The children come from the page service's player definition, which replaces whatever
		// definition was passed to the constructor.
		setElementDefinition(ServiceFactory.getPageService().loadVideoPlayerDefinition());
		// Wraps the current listener, so its handling still runs through the super calls before
		// the player-specific steps.
		setViewEventListener(new ViewEventListener(getViewEventListener()) {
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
			 */
			public boolean onInitChildView(View childView) throws Exception {
				super.onInitChildView(childView);
				VideoPlayer.this.onInitChildView(childView, childView.getStyleSheet());
				return true;
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onChildViewCreated(com.ralnoza.androidclient.view.View)
			 */
			public boolean onChildViewCreated(View childView) throws Exception {
				super.onChildViewCreated(childView);
				VideoPlayer.this.onChildViewCreated(childView);
				return true;
			}

			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onDetachedFromWindow()
			 */
			public void onDetachedFromWindow() throws Exception {
				super.onDetachedFromWindow();
				if(!isFullscreen() && mediaPlayer!=null) { //不是全屏，自己Destroy
					// Brightness is put back before release, using the value sampled in
					// initPlayer.
					BrightnessUtils.setBrightness(getActivity(), brightness); //还原亮度
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		});
		super.initView(-1);
		// Sampled after init and before any gesture can change it, so this is the level restored
		// on detach.
		brightness = BrightnessUtils.getScreenBrightness(getActivity());
		// With autoStart the stream URL is fetched at once; otherwise the player is created on the
		// first play click or seek.
		if(autoStart) createPlayer(0);
		// Starting set of gestures; onTouchesBegan narrows it again for each touch.
		setSupportTouchActions(TOUCH_ACTION_CLICK | TOUCH_ACTION_VERTICAL_MOVE | TOUCH_ACTION_HORIZONTAL_MOVE); //1:点击, 8:纵向滑动, 16:横向滑动
	}
	
	/**
	 * 点击
	 */
	public boolean onClick(MotionEvent event) throws Exception {
		//处理控件点击
		if(super.onClick(event)) return true;
		//未创建播放器、播放中或缓冲中时，点击显示控制栏
		if(mediaPlayer==null ||
				mediaPlayer.getStatus()==MediaPlayer.PLAYER_STATUS_PLAYING ||
				mediaPlayer.getStatus()==MediaPlayer.PLAYER_STATUS_BUFFERING) {
			// Shows the bar and schedules it to fade 2 seconds later. When paused or stopped,
			// onStatusChanged has already shown the bar, and it stays because hiding needs the
			// playing state.
			showControlBar(true);
			hideControlBarDelayed();
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onTouchesBegan(android.view.MotionEvent)
	 */
	public void onTouchesBegan(MotionEvent event) throws Exception {
		//不在滚动视图内时，才支持对应方向的滑动
		setSupportTouchActions(TOUCH_ACTION_CLICK | (isInHorizontalScrollView() ? 0 : TOUCH_ACTION_HORIZONTAL_MOVE) | (isInVerticalScrollView() ? 0 : TOUCH_ACTION_VERTICAL_MOVE));
		// Stops a pending fade so the bar does not vanish mid-gesture.
		cancelHideControlBarDelayed();
		// Raw screen coordinates are kept so later raw positions compare directly. A gesture is
		// armed only while playing and only when the touch misses the control bar, or when there
		// is no bar.
		touchOnPlayArea = (mediaPlayer!=null && mediaPlayer.isPlaying()) && (videoPlayerControlBar==null || MotionUtils.isTouchOn(videoPlayerControlBar.getView(), 0, 0, event)==null) ? new PointF(event.getRawX(), event.getRawY()) : null;
		super.onTouchesBegan(event);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onTouchesMoved(android.view.MotionEvent, boolean, boolean, float, float)
	 */
	public void onTouchesMoved(MotionEvent event, boolean horizontalMoved, boolean verticalMoved, float touchStartX, float touchStartY) throws Exception {
		super.onTouchesMoved(event, horizontalMoved, verticalMoved, touchStartX, touchStartY);
		if(touchOnPlayArea==null) return;
		// Once a gesture kind is chosen it holds for the rest of the touch; only the first
		// horizontal or vertical movement decides it.
		if(touchActionType==TOUCH_ACTION_FAST_REWIND || touchActionType==TOUCH_ACTION_FAST_FORWARD) {
			fastPlay(event);
		}
		else if(touchActionType==TOUCH_ACTION_VOLUME_CONTROL) {
			setVolume(event);
		}
		else if(touchActionType==TOUCH_ACTION_BRIGHTNESS_CONTROL) {
			setBrightness(event);
		}
		else if(horizontalMoved) {
			// Inside a horizontal scroll view the gesture is dropped for this touch, leaving the
			// drag to the scroll view.
			if((getSupportTouchActions() & TOUCH_ACTION_HORIZONTAL_MOVE)==0) touchOnPlayArea = null; //忽略
			else touchActionType = event.getRawX()>touchOnPlayArea.x ? TOUCH_ACTION_FAST_REWIND : TOUCH_ACTION_FAST_FORWARD;
		}
		else if(verticalMoved) {
			// Same rule for vertical drags inside a vertical scroll view.
			if((getSupportTouchActions() & TOUCH_ACTION_VERTICAL_MOVE)==0) {
				touchOnPlayArea = null; //忽略
				return;
			}
			// The view is split at its horizontal midpoint on screen. For example, a view at x=100
			// with width 600 has its midpoint at 400, so a touch at raw x 350 controls brightness.
			int[] location = new int[2];
			getView().getLocationOnScreen(location);
			if(event.getRawX() < location[0] + getView().getWidth() / 2) {
				// Without a brightness overlay the kind stays NONE, so the next move goes through
				// this choice again.
				touchActionType = brightnessView==null ? TOUCH_ACTION_NONE : TOUCH_ACTION_BRIGHTNESS_CONTROL;
				// -1 makes setBrightness sample the current level on its first call.
				startBrightness = -1;
			}
			else {
				touchActionType = volumeView==null ? TOUCH_ACTION_NONE : TOUCH_ACTION_VOLUME_CONTROL;
				startVolume = -1;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onTouchesEnded(android.view.MotionEvent, boolean, boolean, float, float)
	 */
	public void onTouchesEnded(MotionEvent event, boolean clicked, boolean cancelled, float touchStartX, float touchStartY) throws Exception {
		super.onTouchesEnded(event, clicked, cancelled, touchStartX, touchStartY);
		if(touchOnPlayArea==null) return;
		if(touchActionType==TOUCH_ACTION_FAST_REWIND || touchActionType==TOUCH_ACTION_FAST_FORWARD) {
			// The seek is applied only on release, so dragging updates the preview labels without
			// seeking repeatedly.
			this.seek(seek);
		}
		touchOnPlayArea = null;
		touchActionType = TOUCH_ACTION_NONE;
		// With the kind reset to NONE this hides every overlay and refreshes the buttons.
		showTouchActionView();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onVisibilityChanged(int)
	 */
	public void onVisibilityChanged(int visibility) {
		super.onVisibilityChanged(visibility);
		// SurfaceView draws on its own surface, so the parent's visibility is copied to it
		// directly.
		if(videoSurface!=null) {
			videoSurface.setVisibility(visibility);
		}
	}
	
	/**
	 * 创建播放器
	 * @param seek
	 * @throws Exception
	 */
	private void createPlayer(final int seek) throws Exception {
		// The URL is posted to the data service, and the "url" field of the JSON reply is the
		// address actually played. Surface creation is posted to Environment.handler rather than
		// done inside the callback.
		ServiceFactory.getDataService().submit(videoUrl, "post", false, null, new DataService.DataServiceCallback() {
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			@Override
			public void onDataDownloaded(String dataId, Object data, String filePath, boolean isLastVersion) throws Exception {
				super.onDataDownloaded(dataId, data, filePath, isLastVersion);
				final String realVideoUrl = JSONUtils.getString((JSONObject)data, "url");
				Environment.handler.post(new Runnable() {
					public void run() {
						try {
							createSurfaceView(realVideoUrl, seek);
						}
						catch (Throwable e) {
							// Failures are only logged; mediaPlayer stays null, so a later play
							// click or seek tries again.
							Log.e("VideoPlayer", "createPlayer", e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * 创建SurfaceView
	 * @param realVideoUrl
	 * @param seek
	 * @throws Exception
	 */
	private void createSurfaceView(final String realVideoUrl, final int seek) throws Exception {
		// The surface is built once. A second call before the player exists does nothing, and its
		// seek value is not used.
		if(videoSurface==null) {
			videoSurface = new SurfaceView(getContext()) {
				/*
				 * (non-Javadoc)
				 * @see android.view.View#onMeasure(int, int)
				 */
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Keeps the parent's size unless the aspect ratios differ by more than 0.35,
					// then derives one side from the video ratio. Example: a 1280x720 video (1.78)
					// in a 600x600 view (1.0) differs by 0.78, so the height becomes 720*600/1280
					// = 337 and the width stays 600.
					int videoViewWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec); //单位：px
					int videoViewHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec); //单位：px
					double videoRatio = videoWidth * 1.0 / videoHeight;
					double videoViewRatio = videoViewWidth * 1.0 / videoViewHeight;
					double ratio = videoRatio - videoViewRatio;
					if(Math.abs(ratio)>0.35) { //差异过大
						if(ratio>=0) { //横向拉伸
							// Multiplied before dividing, so integer division truncates only the
							// final pixel value.
							videoViewHeight = videoHeight * videoViewWidth / videoWidth;
						}
						else { //纵向拉伸
							videoViewWidth = videoWidth * videoViewHeight / videoHeight;
						}
					}
					setMeasuredDimension(videoViewWidth, videoViewHeight);
				}
			};
			videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
				/*
				 * (non-Javadoc)
				 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
				 */
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					
				}

				/*
				 * (non-Javadoc)
				 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
				 */
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try {
						// The first surface builds the player with URL, size and start position. A
						// recreated surface, for example after being hidden and shown, is rebound
						// to the existing player.
						if(mediaPlayer==null) {
							mediaPlayer = new MediaPlayer(realVideoUrl, videoSize, seek, videoSurface);
							setMediaPlayerEventListener();
						}
						else {
							mediaPlayer.setSurface(videoSurface);
						}
					}
					catch (Throwable e) {
						Log.e("VideoPlayer", "createMediaPlayer", e);
					}
				}

				/*
				 * (non-Javadoc)
				 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
				 */
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// The player keeps its state without a drawing target until surfaceCreated
					// attaches the next surface.
					if(mediaPlayer!=null) mediaPlayer.setSurface(null);
				}
			});
			videoSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT); //设为透明
			// Older platforms needed the push-buffer surface type for media output; from Honeycomb
			// on, it is set automatically.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) videoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// The preview content is removed and the background image dropped so nothing shows
			// under the video. Clipping keeps a surface that onMeasure sized by ratio inside the
			// box.
			videoView.getView().removeAllViews();
			videoView.setInnerView(videoSurface);
			videoView.getStyleSheet().setBackgroundImage(null);
			videoView.getView().setClipChildren(true);
			videoView.getView().addView(videoSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoView.setNeedRemeasure(true);
		}
	}
	
	/**
	 * 设置媒体播放器事件监听器
	 */
	private void setMediaPlayerEventListener() {
		// Status, buffering and position events are forwarded to this view's private handlers.
		mediaPlayer.setMediaPlayerEventListener(new MediaPlayer.MediaPlayerEventListener() {
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onStatusChanged(int)
			 */
			public void onStatusChanged(int status) throws Exception {
				VideoPlayer.this.onStatusChanged(status);
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onBuffering(long, long)
			 */
			public void onBuffering(long bufferedSize, long bufferSpeed) throws Exception {
				VideoPlayer.this.onBuffering(bufferedSize, bufferSpeed);
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onPlaying(int)
			 */
			public void onPlaying(int currentPosition) throws Exception {
				VideoPlayer.this.onPlaying(currentPosition);
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onError(int, int)
			 */
			public void onError(int what, int extra) throws Exception {
				// Only a toast is shown; player state and buttons are left unchanged.
				getAndroidClient().showToast("播放视频时发生错误");
			}
		});
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// The player size overrides the definition's width and height, written as plain numbers
		// with no unit suffix.
		getStyleSheet().setWidth("" + playerWidth);
		getStyleSheet().setHeight("" + playerHeight);
	}
	
	/**
	 * 子View初始化
	 * @param childView
	 * @param childStyleSheet
	 * @throws Exception
	 */
	private void onInitChildView(View childView, StyleSheet childStyleSheet) throws Exception {
		// linkName is tested first. fieldName is read inside the else-if condition, so it is set
		// only when no linkName branch matched.
		final String linkName = JSONUtils.getString(childView.getElementDefinition(), "linkName");
		String fieldName;
		if("快退".equals(linkName)) { //播放器快退条
			// Overlays start hidden; showTouchActionView shows them during gestures.
			childStyleSheet.setVisibility("gone");
			fastRewindView = childView;
		}
		else if("快进".equals(linkName)) { //播放器快进条
			childStyleSheet.setVisibility("gone");
			fastForwardView = childView;
		}
		else if("音量".equals(linkName)) { //播放器音量调节条
			childStyleSheet.setVisibility("gone");
			volumeView = childView;
		}
		else if("亮度".equals(linkName)) { //播放器亮度调节条
			childStyleSheet.setVisibility("gone");
			brightnessView = childView;
		}
		else if("缓存进度".equals(linkName)) { //播放器缓存提示窗，包括一个进度条和一个缓存速度
			childStyleSheet.setVisibility("gone");
			bufferView = childView;
		}
		else if("播放".equals(linkName)) { //开始播放，加载播放地址并开始播放
			// Play buttons start visible and pause buttons start hidden; onStatusChanged swaps
			// them.
			playButtons.add(childView);
		}
		else if("停止".equals(linkName)) { //暂停播放
			childStyleSheet.setVisibility("gone");
			pauseButtons.add(childView);
		}
		else if("静音".equals(linkName)) {
			muteButtons.add(childView);
			// Of the mute/unmute pair, only the one matching the system mute state at init stays
			// visible.
			if(AudioUtils.isMute(getActivity())) {
				childStyleSheet.setVisibility("gone");
			}
		}
		else if("取消静音".equals(linkName)) {
			unmuteButtons.add(childView);
			if(!AudioUtils.isMute(getActivity())) {
				childStyleSheet.setVisibility("gone");
			}
		}
		else if("全屏".equals(linkName)) {
			fullscreenButtons.add(childView);
		}
		else if("退出全屏".equals(linkName)) {
			childStyleSheet.setVisibility("gone");
			exitFullscreenButtons.add(childView);
		}
		else if("控制栏".equals(linkName)) {
			// A hidden bar is not stored, so showControlBar skips it and onTouchesBegan treats the
			// whole view as play area.
			if(hideControls) childStyleSheet.setVisibility("gone");
			else videoPlayerControlBar = childView;
		}
		else if("迷你控制栏".equals(linkName)) {
			// The mini bar always starts hidden; it appears only after the full bar fades out.
			if(!hideControls) videoPlayerMiniControlBar = childView;
			childStyleSheet.setVisibility("gone");
		}
		//根据字段名称设置其它子视图
		else if("video".equals((fieldName = JSONUtils.getString(childView.getElementDefinition(), "fieldName")))) {
			videoView = childView;
			// The preview uses the same 0.35 threshold as onMeasure. Example: a 16:9 video (1.78)
			// in a 4:3 player (1.33) differs by 0.44 with a positive sign, so the stretch is
			// "horizontal".
			childStyleSheet.setBackgroundColor(new StyleSheet.StyleMap<>(Integer.valueOf(Color.BLACK)));
			childStyleSheet.setBackgroundImage(new StyleSheet.StyleMap<>(previewImageUrl));
			//计算拉伸方向
			double videoRatio = videoWidth * 1.0 / videoHeight;
			double playAreaRatio = playerWidth * 1.0 / playerHeight;
			double ratio = videoRatio - playAreaRatio;
			childStyleSheet.setBackgroundStretch(new StyleSheet.StyleMap<>(Math.abs(ratio)<0.35 ? "fill" : (ratio>=0 ? "horizontal" : "vertical")));
			childStyleSheet.setHorizontalAlign("center");
			childStyleSheet.setVerticalAlign("middle");
		}
		else if("videoDuration".equals(fieldName) || "leftTime".equals(fieldName)) { //视频时长
			// Both label kinds start with the full duration. Example: 5400000 ms gives 5400
			// seconds, shown in hour format because it is at least 3600000.
			JSONUtils.setString(childView.getElementDefinition(), "text", DateTimeUtils.stringForTime(videoDuration/1000, videoDuration>=3600000));
			// Only left-time labels are rewritten later, in onPlaying.
			if("leftTime".equals(fieldName)) leftTimeTextViews.add((TextView)childView);
		}
		else if("bufferSpeed".equals(fieldName)) {
			if(childView instanceof TextView) {
				bufferSpeedTextViews.add((TextView)childView);
				JSONUtils.setString(childView.getElementDefinition(), "text", "0B/s");
			}
		}
		else if("playTime".equals(fieldName)) {
			if(childView instanceof TextView){
				playTimeTextViews.add((TextView)childView);
				// The placeholder matches the format onPlaying will use.
				JSONUtils.setString(childView.getElementDefinition(), "text", videoDuration>=3600000 ? "00:00:00" : "00:00");
			}
			else if(childView instanceof Progress) {
				final Progress playProgress = (Progress)childView;
				playProgresses.add(playProgress);
				playProgress.setProgressEventListener(new Progress.ProgressEventListener() {
					public void onSeek(float progress) throws Exception {
						// The progress fraction is scaled to ms. Example: 0.25 of a 200000 ms
						// video seeks to 50000.
						VideoPlayer.this.seek((int)(videoDuration * progress));
					}
				});
			}
		}
		// Commas on both sides make only whole link names match, not parts of one.
		if(",播放,停止,全屏,退出全屏,静音,取消静音,".indexOf("," + linkName + ",")!=-1) {
			childView.setSupportTouchActions(TOUCH_ACTION_CLICK); //点击
			// Each click on these controls restarts the 2-second fade timer.
			childView.setViewEventListener(new ViewEventListener(null){
				public boolean onClick(MotionEvent event) throws Exception {
					super.onClick(event);
					hideControlBarDelayed();
					if("播放".equals(linkName)) { //开始播放
						if(mediaPlayer==null) {
							// The first play click creates the player from position 0.
							createPlayer(0);
						}
						else mediaPlayer.start(); //开始播放
					}
					else if("停止".equals(linkName)) {
						mediaPlayer.pause(); //暂停播放
					}
					else if("全屏".equals(linkName)) {
						fullscreen();
					}
					else if("退出全屏".equals(linkName)) {
						exitFullscreen();
					}
					else if("静音".equals(linkName)) {
						mute(true);
					}
					else if("取消静音".equals(linkName)) {
						mute(false);
					}
					return true;
				}
			});
		}
	}
	
	/**
	 * 子View创建完事
	 * @param childView
	 * @throws Exception
	 */
	private void onChildViewCreated(View childView) throws Exception {
		// Only text views need resizing, because the width comes from the inner Android TextView's
		// paint.
		if(!(childView instanceof TextView)) return;
		String fieldName = JSONUtils.getString(childView.getElementDefinition(), "fieldName");
		if("leftTime".equals(fieldName) || "playTime".equals(fieldName)) {
			resetTimeViewWidth((TextView)childView);
		}
	}
	
	/**
	 * 重新设置时长显示栏宽度
	 * @param timeView
	 */
	private void resetTimeViewWidth(TextView timeView) {
		// Only an "auto" width is replaced. Measuring the wide digit 8 fixes the label width, so
		// the label does not jitter as the time changes.
		if("auto".equals(timeView.getStyleSheet().getWidth())) {
			float textWidth = ((android.widget.TextView)timeView.getInnerView()).getPaint().measureText(videoDuration>=3600000 ? "88:88:88" : "88:88");
			timeView.getStyleSheet().setWidth(Math.round(textWidth) + "px");
		}
	}
	
	/**
	 * 跳转播放
	 * @param seek
	 * @throws Exception
	 */
	private void seek(int seek) throws Exception {
		// A seek before any player exists creates the player starting at that position.
		if(mediaPlayer==null) {
			createPlayer(seek);
		}
		else mediaPlayer.seek(seek);
	}
	
	/**
	 * 显示触屏动作视图
	 */
	private void showTouchActionView() {
		// At most one overlay is visible, the one matching touchActionType; all are hidden when it
		// is NONE.
		if(fastRewindView!=null) fastRewindView.setVisibility(touchActionType==TOUCH_ACTION_FAST_REWIND ? android.view.View.VISIBLE : android.view.View.GONE);
		if(fastForwardView!=null) fastForwardView.setVisibility(touchActionType==TOUCH_ACTION_FAST_FORWARD ? android.view.View.VISIBLE : android.view.View.GONE);
		if(volumeView!=null) volumeView.setVisibility(touchActionType==TOUCH_ACTION_VOLUME_CONTROL ? android.view.View.VISIBLE : android.view.View.GONE);
		if(brightnessView!=null) brightnessView.setVisibility(touchActionType==TOUCH_ACTION_BRIGHTNESS_CONTROL ? android.view.View.VISIBLE : android.view.View.GONE);
		//刷新播放/停止按钮
		onStatusChanged(mediaPlayer==null ? MediaPlayer.PLAYER_STATUS_STOP : mediaPlayer.getStatus());
	}
	
	/**
	 * 快进快退播放
	 * @param event
	 */
	private void fastPlay(MotionEvent event) {
		// Direction is recomputed on every move, so dragging back across the start point switches
		// from forward to rewind. An equal x counts as forward.
		touchActionType = event.getRawX()<touchOnPlayArea.x ? TOUCH_ACTION_FAST_REWIND : TOUCH_ACTION_FAST_FORWARD;
		showTouchActionView();
		fastForwardView.setVisibility(event.getRawX()>=touchOnPlayArea.x ? android.view.View.VISIBLE : android.view.View.GONE);
		fastRewindView.setVisibility(event.getRawX()<touchOnPlayArea.x ? android.view.View.VISIBLE : android.view.View.GONE);
		//计算播放位置
		int currentPosition = mediaPlayer.getCurrentPosition();
		// The jump is at most 2 minutes, capped by what remains, and scaled by drag distance over
		// view width. Example: width 1000, drag +250 px, position 60000 of 600000 gives
		// min(120000, 540000) = 120000, then 120000*250/1000 = 30000, so seek = 90000.
		int fastMs = event.getRawX()>=touchOnPlayArea.x ? Math.min(120000, videoDuration - currentPosition) : Math.max(-120000, -currentPosition); //快进/快退时长
		fastMs = (int)(fastMs * Math.abs(event.getRawX()-touchOnPlayArea.x) / getView().getWidth());
		// Clamped to the range 0 to videoDuration.
		seek = Math.min(videoDuration, Math.max(0, fastMs+currentPosition));
		//遍历控件显示时间进度
		(event.getRawX()>=touchOnPlayArea.x ? fastForwardView : fastRewindView).traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(!"seek".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) return false;
				if(view instanceof TextView) {
					((TextView)view).setText(DateTimeUtils.stringForTime(seek/1000, videoDuration>=3600000), true);
				}
				else if(view instanceof Progress) {
					((Progress)view).setProgress(1.0f * seek / videoDuration, false);
				}
				return true;
			}
		});
	}
	
	/**
	 * 调整音量
	 * @param event
	 */
	private void setVolume(MotionEvent event) {
		showTouchActionView();
		if(startVolume==-1) startVolume = AudioUtils.getVolume(getActivity());
		// A drag over half the view height spans the full 0 to 1 range. Example: height 400, start
		// 0.3, finger up 100 px gives 0.3 + 2*100/400 = 0.8. The value AudioUtils returns is what
		// the labels show.
		final float volume = AudioUtils.setVolume(getActivity(), startVolume + 2.0f * (touchOnPlayArea.y - event.getRawY()) / getView().getHeight());
		volumeView.traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(!"volume".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) return false;
				if(view instanceof TextView) {
					((TextView)view).setText(Math.round(volume * 100) + "%", true);
				}
				else if(view instanceof Progress) {
					((Progress)view).setProgress(volume, false);
				}
				return true;
			}
		});
	}
	
	/**
	 * 调整亮度
	 * @param event
	 */
	private void setBrightness(MotionEvent event) {
		showTouchActionView();
		if(startBrightness==-1) startBrightness = BrightnessUtils.getScreenBrightness(getActivity());
		// Same formula as volume, clamped to 0 to 1. This local shadows the field, so the field
		// keeps the pre-playback level.
		final float brightness = Math.min(1, Math.max(0, startBrightness + 2.0f * (touchOnPlayArea.y - event.getRawY()) / getView().getHeight()));
		BrightnessUtils.setBrightness(getActivity(), brightness);
		brightnessView.traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(!"brightness".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) return false;
				if(view instanceof TextView) {
					((TextView)view).setText(Math.round(brightness * 100) + "%", true);
				}
				else if(view instanceof Progress) {
					((Progress)view).setProgress(brightness, false);
				}
				return true;
			}
		});
	}
	
	/**
	 * 全屏
	 * @throws Exception 
	 */
	private void fullscreen() throws Exception {
		// Passes true when the player is wider than it is tall.
		fullscreen(playerWidth > playerHeight ? true : false);
		showButton(fullscreenButtons, false);
		showButton(exitFullscreenButtons, true);
		//监听返回键
		keyEventListener = new Activity.ActivityEventListener() {
			public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
				switch(keyCode) {
				case KeyEvent.KEYCODE_BACK: //返回键
					exitFullscreen();
					return true;
				}
				return false;
			}
		};
		this.getActivity().addActivityEventListener(keyEventListener);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#exitFullscreen()
	 */
	public void exitFullscreen() {
		// Public override, so exits started elsewhere also swap the buttons and unregister the key
		// listener.
		super.exitFullscreen();
		showButton(fullscreenButtons, true);
		showButton(exitFullscreenButtons, false);
		getActivity().removeActivityEventListener(keyEventListener);
		keyEventListener = null;
	}
	
	/**
	 * 静音/取消静音
	 * @param mute
	 */
	private void mute(boolean mute) throws Exception {
		AudioUtils.mute(getActivity(), mute);
		// After muting only the unmute buttons show, and the reverse after unmuting.
		showButton(muteButtons, !mute);
		showButton(unmuteButtons, mute);
	}
	
	/**
	 * 播放状态变化
	 * @param status
	 */
	private void onStatusChanged(int status) {
		// Stop and pause show the bar and the play buttons; the bar stays because
		// showControlBar(false) returns early unless playing.
		if(status==MediaPlayer.PLAYER_STATUS_STOP || status==MediaPlayer.PLAYER_STATUS_PAUSE) { //等待播放和停止播放时，显示控制栏
			showControlBar(true);
		}
		showButton(playButtons, status==MediaPlayer.PLAYER_STATUS_STOP || status==MediaPlayer.PLAYER_STATUS_PAUSE); //准备播放或播放完成时显示“开始播放”按钮
		for(View pauseButton : pauseButtons) {
			// Pause buttons outside the bar show only while playing with no gesture. Those inside
			// the bar also show during buffering and seeking.
			if(videoPlayerControlBar==null || !videoPlayerControlBar.containChildView(pauseButton)) { //不在控制栏的停止按钮
				pauseButton.setVisibility(touchActionType==TOUCH_ACTION_NONE && status==MediaPlayer.PLAYER_STATUS_PLAYING ? android.view.View.VISIBLE : android.view.View.GONE);
				continue;
			}
			pauseButton.setVisibility((status==MediaPlayer.PLAYER_STATUS_PLAYING || status==MediaPlayer.PLAYER_STATUS_BUFFERING || status==MediaPlayer.PLAYER_STATUS_SEEKING) ? android.view.View.VISIBLE : android.view.View.GONE); //播放、缓冲或暂停时显示
		}
		if(status==MediaPlayer.PLAYER_STATUS_PLAYING) { //开始播放
			// Restarts the 2-second fade whenever playback begins.
			cancelHideControlBarDelayed();
			hideControlBarDelayed();
		}
		if(bufferView!=null) {
			// The buffer overlay stays hidden while a gesture overlay is showing.
			bufferView.setVisibility(touchActionType==TOUCH_ACTION_NONE && status==MediaPlayer.PLAYER_STATUS_BUFFERING ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}
	
	/**
	 * Sets every view in the list to visible or gone; an empty list changes nothing.
	 */
	private void showButton(List<View> buttons, boolean show) {
		for(View button : buttons) {
			button.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}
	
	/**
	 * 播放时间变化
	 * @param currentPosition
	 */
	private void onPlaying(int currentPosition) {
		// Updates that arrive while not playing are ignored. Example: at 30000 of 120000 ms the
		// progress is 0.25, the play time 30 s and the left time 90 s.
		if(mediaPlayer==null || !mediaPlayer.isPlaying()) return;
		for(Progress playProgress : playProgresses) {
			playProgress.setProgress(1.0f * currentPosition / videoDuration, false);
		}
		String playTime = DateTimeUtils.stringForTime(Math.round(currentPosition/1000.0f), videoDuration>=3600000);
		for(TextView textView : playTimeTextViews) {
			textView.setText(playTime, true);
		}
		// max(0) keeps the left time from going negative when the position passes the duration.
		String leftTime = DateTimeUtils.stringForTime(Math.max(0, Math.round((videoDuration - currentPosition) / 1000.0f)), videoDuration>=3600000);
		for(TextView textView : leftTimeTextViews) {
			textView.setText(leftTime, true);
		}
	}
	
	/**
	 * 显示/隐藏控制栏
	 * @param show
	 */
	private void showControlBar(final boolean show) {
		if(show) {
			cancelHideControlBarDelayed();
		}
		// Nothing happens without a player. A hide is allowed only while playing, so a paused bar
		// stays on screen.
		if(mediaPlayer==null ||
				!(show || mediaPlayer.getStatus()==MediaPlayer.PLAYER_STATUS_PLAYING)) { //不是播放状态，不隐藏
			return;
		}
		// Candidate views; those inside the bar are skipped below because they fade along with it.
		List<View> views = new ArrayList<View>();
		if(videoPlayerControlBar!=null) views.add(videoPlayerControlBar);
		if(pauseButtons!=null) views.addAll(pauseButtons);
		if(exitFullscreenButtons!=null) views.addAll(exitFullscreenButtons);
		for(final View view : views) {
			if(view!=videoPlayerControlBar && videoPlayerControlBar!=null && videoPlayerControlBar.containChildView(view)) continue;
			if(show) {
				if(view==videoPlayerControlBar) {
					// Showing the full bar hides the mini bar.
					videoPlayerMiniControlBar.setVisibility(android.view.View.GONE);
					videoPlayerControlBar.setVisibility(android.view.View.VISIBLE);
				}
				else if(pauseButtons.contains(view)) {
					view.setVisibility(touchActionType==TOUCH_ACTION_NONE && mediaPlayer.getStatus()==MediaPlayer.PLAYER_STATUS_PLAYING ? android.view.View.VISIBLE : android.view.View.GONE);
				}
				else if(exitFullscreenButtons.contains(view)) {
					view.setVisibility(isFullscreen() ? android.view.View.VISIBLE : android.view.View.GONE);
				}
			}
			// Fade-in takes 100 ms and fade-out 500 ms. After a fade-out the view is set to gone
			// and, for the full bar, the mini bar is shown.
			AnimatorUtils.alpha(view.getView(), show ? 1 : 0, show ? 100 : 500, show ? null : new AnimatorUtils.AnimatorListener() {
				/*
				 * (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.AnimatorUtils.AnimatorListener#onAnimationEnd(android.animation.Animator)
				 */
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(android.view.View.GONE);
					if(view==videoPlayerControlBar && videoPlayerMiniControlBar!=null) {
						videoPlayerMiniControlBar.setVisibility(android.view.View.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * 延迟隐藏控制栏
	 */
	private void hideControlBarDelayed() {
		// Created once, so the same instance can be removed later.
		if(hideControlBarCallback==null) {
			hideControlBarCallback = new Runnable() {
				public void run() {
					showControlBar(false);
				}
			};
		}
		// Each call queues another post; removeCallbacks clears every pending post of this
		// runnable.
		Environment.handler.postDelayed(hideControlBarCallback, 2000);
	}
	
	/**
	 * 取消延迟隐藏控制栏
	 */
	private void cancelHideControlBarDelayed() {
		if(hideControlBarCallback!=null) Environment.handler.removeCallbacks(hideControlBarCallback);
	}
	
	/**
	 * Secondary progress is the buffered fraction of videoSize. Example: 5 MB buffered of 20 MB
	 * gives 0.25. An exception on one bar is swallowed, so the remaining bars are still updated.
	 */
	private void onBuffering(long bufferedSize, long bufferSpeed) {
		for(Progress playProgress : playProgresses) {
			try {
				playProgress.setSecondaryProgress((bufferedSize + 0.0f) / videoSize);
			}
			catch (Throwable e) {
				
			}
		}
		for(TextView textView : bufferSpeedTextViews) {
			// The speed is formatted by StringUtils.getFileSize with "/s" appended.
			textView.setText(StringUtils.getFileSize(bufferSpeed) + "/s", true);
		}
	}
	
}

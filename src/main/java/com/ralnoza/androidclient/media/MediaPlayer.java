/*
 * Plays audio or video from a URL through the built-in web service. loadMedia opens a local
 * request for the media URL, gives that request URL to the Android player and prepares it
 * asynchronously. The prepared and seek-complete listeners then start playback. A Handler loop
 * (onPlaying), which runs every 100 ms, compares playback positions to tell playing from buffering
 * and reports the result to the event listener; setStatus(SEEKING) restarts that loop. The seek
 * field holds a pending seek target when positive and -1 when no seek is pending, and both start
 * and seek check it. release closes the web request, stops the loop and frees the Android player.
 */
package com.ralnoza.androidclient.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.ralnoza.androidclient.services.BuiltInWebService;
import com.ralnoza.androidclient.services.ServiceFactory;

/**
 * 音视频播放器
 *
 */
public class MediaPlayer {
	
	public final static int PLAYER_STATUS_STOP = 0; //停止播放
	public final static int PLAYER_STATUS_BUFFERING = 1; //缓冲中
	public final static int PLAYER_STATUS_SEEKING = 2; //正在buffer,正在拖动
	public final static int PLAYER_STATUS_PLAYING = 3; //播放中
	public final static int PLAYER_STATUS_PAUSE = 4; //暂停
	
	/**
	 * Holds one of the PLAYER_STATUS constants. SEEKING is stored here but never passed to the
	 * listener (see setStatus).
	 */
	private int status = PLAYER_STATUS_STOP;
		
	private Handler handler;
	
	private SurfaceView surface;				//视频显示控件
	private MediaPlayerEventListener mediaPlayerEventListener; //事件监听器
	private String mediaURL;					//音视频URL
	/**
	 * Set to -1 once prepare or a seek finishes. start() plays only when it is -1, and seek(int)
	 * accepts a new target only while it is negative. So the value 0 given to the constructor
	 * still blocks start until onPrepared runs.
	 */
	private int seek; 							//播放位置,毫秒数,该值大于0表示正在拖动
	private android.media.MediaPlayer player;	//媒体播放器
	
	/**
	 * Starts at 0, so the first error is always treated as more than 5 s after the previous one.
	 */
	private long lastError; 					//上次播放出错时间
	private int lastPlayTime = -1; 				//最后一次检测到的播放时间
	/**
	 * Long.MAX_VALUE marks that a seek or load has just begun. In that state the lag check in
	 * onPlaying is skipped, and the next tick counts as playing.
	 */
	private long lastLagStart = -1; 			//最近一次检测到播放位置变化的时间
	
	/**
	 * Replaced on every loadMedia call; the previous request is closed first, so only one is open
	 * at a time.
	 */
	private String builtInRequestURL; 			//内置WEB服务Request URL
	
	
	
	/**
	 * @param mediaURL
	 * @param fileSize
	 * @param seek		播放位置,毫秒数,该值大于0表示正在拖动
	 * @param surface 	视频显示控件
	 */
	public MediaPlayer(String mediaURL, final long fileSize, final int seek, SurfaceView surface) {
		this.mediaURL = mediaURL;
		this.seek = seek;
		this.surface = surface;
		initPlayer();
	}
	
	/**
	 * 初始化
	 */
	private void initPlayer() {
		player = new android.media.MediaPlayer();
		// All listeners are registered before loadMedia at the end of this method, so the
		// asynchronous prepare finds its callbacks in place.
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
				if(surface!=null) {
					System.out.println("*********videosize1:" + mp.getVideoWidth() + "," + mp.getVideoHeight());
					surface.getHolder().setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());
				}
			}
		});
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				if(surface!=null){
					System.out.println("*********videosize2:" + mp.getVideoWidth() + "," + mp.getVideoHeight());
					surface.getHolder().setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());
				}
				// With a pending target, the player seeks first and onSeekComplete starts
				// playback. Otherwise seek is cleared to -1 so that start() is allowed.
				if(seek>0) {
					player.seekTo(seek);
				}
				else {
					MediaPlayer.this.seek = -1;
					start();
				}
			}
		});
		player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener(){
			@Override
			public void onSeekComplete(android.media.MediaPlayer mp) {
				MediaPlayer.this.seek = -1;
				start();
			}
		});		
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			public boolean onError(android.media.MediaPlayer mp, int what,	int extra) {
				Log.i("MediaPlayer", "MediaPlayerError:" + what + "," + extra);
				try {
					// Recovery path: if the last error was more than 5 s ago and playback had
					// advanced, the media is reloaded from the current position. For example, an
					// error at 42000 ms sets seek to 42000, and onPrepared then seeks back there.
					// A second error within 5 s, or an error at position 0, goes to the listener
					// instead.
					if(System.currentTimeMillis() - lastError>5000) {
						int position = mp.getCurrentPosition();
						if(position > 0) {
							seek = position;
							loadMedia();
							return true;
						}
					}
					if(mediaPlayerEventListener!=null) {
						mediaPlayerEventListener.onError(what, extra);
					}
					// Returning true tells Android the error was handled, so the completion
					// listener, which would set STOP, is not called.
					return true;
				}
				catch (Throwable e) {
					return true;
				}
				finally {
					// The finally block runs on every return, so the 5 s window is measured from
					// this error, including errors that trigger a reload.
					lastError = System.currentTimeMillis();
				}
			}
		});
		//播放完成监听
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				setStatus(PLAYER_STATUS_STOP);
			}
		});
		player.setDisplay(surface.getHolder());
		player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
		player.setScreenOnWhilePlaying(true);
		// The Handler is bound to the thread that builds the player. Every message runs one
		// onPlaying tick, and onPlaying posts message 0 again to keep the loop going.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				onPlaying();
			}
		};
		// The handler must exist before this call, because entering SEEKING posts the first tick
		// of the monitoring loop.
		setStatus(PLAYER_STATUS_SEEKING);
		loadMedia();
	}
	
	/**
	 * 释放播放器资源
	 */
	public void release() {
		try {
			if(builtInRequestURL!=null) {
				ServiceFactory.getBuiltInWebService().closeRequest(builtInRequestURL);
			}
			// Removing message 0 ends the onPlaying loop, which would otherwise post itself again
			// every 100 ms.
			handler.removeMessages(0);
			player.release();
		}
		catch (Throwable e) {
			Log.e("MediaPlayer", "release", e);
		}
	}
	
	/**
	 * 开始播放
	 */
	public void start() {
		// Plays only when no seek is pending and a surface is attached. Entering SEEKING resets
		// lag tracking, so the next tick reports PLAYING.
		if(seek == -1 && !player.isPlaying() && surface != null) {
			setStatus(PLAYER_STATUS_SEEKING);
			player.start();
		}
	}
	
	/**
	 * 暂停
	 */
	public void pause() {
		if(player.isPlaying()) {
			player.pause();
			setStatus(PLAYER_STATUS_PAUSE);
		}
	}

	/**
	 * 拖动
	 * @param seek
	 * @throws Exception 
	 */
	public void seek(int seek) throws Exception {
		// Ignored while an earlier seek is still pending (seek >= 0). stop followed by
		// prepareAsync runs the prepare path again, and onPrepared then sees the positive target
		// and seeks to it; a target of 0 just restarts from the beginning.
		if(this.seek<0) {
			this.seek = seek;
			player.stop();
			player.prepareAsync();
			setStatus(PLAYER_STATUS_SEEKING);
		}
	}
	
	/**
	 * 判断是否正在播放
	 * @return
	 */
	public boolean isPlaying() {
		try {
			return player.isPlaying();
		}
		catch (Throwable e) {
			Log.e("MediaPlayer", "isPlaying", e);
			return false;
		}
	}
	
	/**
	 * 获取当前播放位置
	 * @return
	 */
	public int getCurrentPosition() {
        return player.getCurrentPosition();
    }
	
	/**
	 * Returns 0 when there is no player or the call throws; getVideoHeight below follows the same
	 * rule.
	 */
	public int getVideoWidth() {
		try {
			if(player!=null) {
				return player.getVideoWidth();
			}
		}
		catch (Throwable e) {
			
		}
		return 0;
	}
	
	public int getVideoHeight() {
		try {
			if(player!=null) {
				return player.getVideoHeight();
			}
		}
		catch (Throwable e) {
			
		}
		return 0;
	}
	
	public void setSurface(SurfaceView surface) {
		this.surface = surface;
		if(player!=null) {
			// A null surface detaches the display. A non-null surface is resized to the current
			// video size.
			player.setDisplay(surface==null ? null : surface.getHolder());
			if(surface!=null) {
				System.out.println("*********videosize3:" + player.getVideoWidth() + "," + player.getVideoHeight());
				surface.getHolder().setFixedSize(player.getVideoWidth(), player.getVideoHeight());
			}
		}
	}
	
	/**
	 * 加载音视频
	 */
	private void loadMedia() {
		// reset returns the player to its idle state so a new data source can be set; this matters
		// when the error listener calls this method again to reload.
		player.reset();
		// Closing the old request before opening a new one keeps only one built-in request open
		// per player.
		if(builtInRequestURL!=null) {
			ServiceFactory.getBuiltInWebService().closeRequest(builtInRequestURL);
		}
		builtInRequestURL = ServiceFactory.getBuiltInWebService().openRequest(mediaURL, new BuiltInWebService.RequestListener() {
			public void onDownloading(final long downloadedSize, final long speed) throws Exception {
				if(mediaPlayerEventListener!=null) {
					// Download progress is posted through handler, so the listener runs on the
					// handler's thread.
					handler.post(new Runnable() {
						public void run() {
							try {
								mediaPlayerEventListener.onBuffering(downloadedSize, speed);
							}
							catch (Throwable e) {
								Log.e("MediaPlayer", "onBuffering", e);
							}
						}
					});
				}
			}
		});
		try {
			// If this throws, the error is only logged and prepareAsync below still runs.
			player.setDataSource(builtInRequestURL);
		}
		catch (Throwable e) {
			Log.e("MediaPlayer", "setDataSource", e);
		}
		player.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		player.prepareAsync();
	}
	
	/**
	 * 播放中事件处理
	 */
	private void onPlaying() {
		// A paused or stopped player ends the loop by not posting the next tick;
		// setStatus(SEEKING) starts it again.
		if(this.status==PLAYER_STATUS_PAUSE || this.status==PLAYER_STATUS_STOP) {
			return;
		}
		// The next tick is scheduled 100 ms ahead on every pass that gets past the check above.
		handler.sendMessageDelayed(handler.obtainMessage(0), 100);
		int currentTime = player.getCurrentPosition();
		long now = System.currentTimeMillis();
		// Example: the position stays at 5000 over ticks 100 ms apart. Once now is more than 1000
		// ms past lastLagStart, the time the position last changed, the status becomes BUFFERING,
		// and it is set only once. Right after SEEKING, lastLagStart is MAX_VALUE, so an unchanged
		// position falls to the else branch and counts as playing.
		if(currentTime==lastPlayTime && lastLagStart!=Long.MAX_VALUE) { //播放位置没有发生变化,卡 (lastLagStart为Long.MAX_VALUE表示正在buffering)
			if(this.status!=PLAYER_STATUS_BUFFERING && (now - 1000)>lastLagStart) {	//检测到1秒钟都没有移动,表示卡了
				setStatus(PLAYER_STATUS_BUFFERING);
			}
		}
		else { //正在播放
			lastPlayTime = currentTime;
			lastLagStart = now;
			try {
				// The listener is called on every tick that reaches this branch, with the position
				// in milliseconds.
				mediaPlayerEventListener.onPlaying(currentTime);
			}
			catch (Throwable e) {
				Log.e("MediaPlayer", "onPlaying", e);
			}
			if(this.status!=PLAYER_STATUS_PLAYING) {
				setStatus(PLAYER_STATUS_PLAYING);
			}
		}
	}
	
	/**
	 * 设置播放状态
	 * @param status
	 */
	private void setStatus(int status) {
		this.status = status;
		// SEEKING is never passed to the listener. It only restarts the monitoring loop and marks
		// lastLagStart, so the next tick reports PLAYING.
		if(status==PLAYER_STATUS_SEEKING) {
			handler.removeMessages(0); //只保留一个检测循环
			handler.sendEmptyMessage(0);
			lastLagStart = Long.MAX_VALUE;
		}
		else if(mediaPlayerEventListener!=null) {
			try {
				mediaPlayerEventListener.onStatusChanged(status);
			}
			catch (Throwable e) {
				Log.e("MediaPlayer", "onStatusChanged", e);
			}
		}
	}
	
	/**
	 * 获取当前状态
	 * @return MediaPlayer.PLAYER_STATUS_STOP|MediaPlayer.PLAYER_STATUS_BUFFERING|MediaPlayer.PLAYER_STATUS_SEEKING|MediaPlayer.PLAYER_STATUS_PLAYING|MediaPlayer.PLAYER_STATUS_PAUSE
	 */
	public int getStatus() {
		return this.status;
	}
	
	public void setMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) {
		this.mediaPlayerEventListener = mediaPlayerEventListener;
	}
	
	/**
	 * 事件监听器
	 */
	public static class MediaPlayerEventListener {
		
		/**
		 * 播放状态发生变化
		 * @param status	MediaPlayer.PLAYER_STATUS_STOP|MediaPlayer.PLAYER_STATUS_BUFFERING|MediaPlayer.PLAYER_STATUS_SEEKING|MediaPlayer.PLAYER_STATUS_PLAYING|MediaPlayer.PLAYER_STATUS_PAUSE
		 * @throws Exception
		 */
		public void onStatusChanged(int status) throws Exception {}
		
		/**
		 * 缓冲中
		 * @param bufferedSize	已缓冲字节数
		 * @param speed			缓冲速度
		 * @throws Exception
		 */
		public void onBuffering(long bufferedSize, long speed) throws Exception {}
		
		/**
		 * 正在播放
		 * @param currentTime	当前播放的毫秒数
		 * @throws Exception
		 */
		public void onPlaying(int currentTime) throws Exception {}
		
		/**
		 * 错误
		 * @param what
		 * @param extra
		 * @throws Exception
		 */
		public void onError(int what, int extra) throws Exception {
			
		}
	}
}

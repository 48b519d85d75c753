/*
 * Reads and sets the media (music) stream volume through AudioManager, converting between a 0-to-1
 * fraction and the stream's integer volume index. It also reads and toggles mute on that stream.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音量工具(媒体音量)
 *
 */
public class AudioUtils {
	
	/**
	 * 获取音量, 0~1
	 * @param context
	 * @return
	 */
	public static float getVolume(Context context) {
		AudioManager audioManager = getAudioManager(context);
		// Example: index 7 with a maximum of 15 gives about 0.467.
		return (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * 设置音量
	 * @param context
	 * @param volume 0~1, 超出时取边界值
	 * @return 实际设置的音量
	 */
	public static float setVolume(Context context, float volume) {
		AudioManager audioManager = getAudioManager(context);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The input is clamped to 0..1 and rounded to the nearest index. For example, 0.5 with a
		// maximum of 15 gives 7.5, rounded to 8, so the method returns 8/15, about 0.533.
		int index = Math.round(Math.min(1, Math.max(0, volume)) * maxVolume);
		// Flags 0 asks for no volume UI or sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		return (float)index / maxVolume;
	}
	
	/**
	 * 是否静音
	 * @param context
	 * @return
	 */
	public static boolean isMute(Context context) {
		return getAudioManager(context).isStreamMute(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * 静音/取消静音
	 * @param context
	 * @param mute
	 */
	public static void mute(Context context, boolean mute) {
		getAudioManager(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}
	
	private static AudioManager getAudioManager(Context context) {
		return (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
}

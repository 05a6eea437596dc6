/*
 * Plays one looping raw sound at a time through a single static MediaPlayer shared by all callers.
 * playMedia stops and resets any earlier player, then replaces it with a newly created one.
 * pauseMedia keeps the player resumable by startMedia.
 */
package com.lorvitec.pillbox.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaUtils {

	private static MediaPlayer mediaPlayer = null;

	public static void playMedia(Context context, int raw) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();//最好reset顺序别错
			mediaPlayer.reset();
		}
		mediaPlayer = MediaPlayer.create(context, raw);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
	}
	public static void startMedia() {
		//暂定之后重新开始 这时最好不要为null
		if(mediaPlayer != null){
			mediaPlayer.start();			
		}

	}
	/**
	 * After stop and reset the player is idle, so startMedia cannot resume it; only playMedia
	 * makes a playable one again.
	 */
	public static void stopMedia() {
		if(mediaPlayer != null){
			mediaPlayer.stop();			
			mediaPlayer.reset();
		}
	}
	public static void releaseMedia() {
		if(mediaPlayer != null){
			
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	public static void pauseMedia() {
		if(mediaPlayer != null){
			
			mediaPlayer.pause();
		}
	}

	public static boolean isPlaying(){
		return mediaPlayer != null? mediaPlayer.isPlaying(): false;
	}
}

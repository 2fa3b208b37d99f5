/*
 * Stand-in for Baidu's player SDK view, which no package registry serves. It holds only the
 * members that VideoViewPlayingActivity calls and plays through android.media.MediaPlayer.
 * Positions and durations are whole seconds. The MediaPlayer is created on the thread that calls
 * setVideoPath, and the listeners are called on that thread's looper, except the onCompletion()
 * that every stopPlayback() makes before it returns. The SDK's keys, native library folder, decode
 * mode, cache display and network speed have nothing to do here.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * setVideoPath releases any current MediaPlayer and builds a new one; start() then prepares it
 * asynchronously, and onPrepared applies a seek held from before preparation and starts playback.
 * Prepared, completion, error and seek-complete callbacks from a player that is no longer the
 * current one are dropped. Completion, error and stopPlayback release the player, so after any of
 * them start() does nothing until setVideoPath is called again.
 */
public class BVideoView extends SurfaceView implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	public interface OnPlayingBufferCacheListener {
		void onPlayingBufferCache(int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete();
	}

	public interface OnNetworkSpeedListener {
		void onNetworkSpeedUpdate(int speed);
	}

	public interface OnCompletionWithParamListener {
		void OnCompletionWithParam(int param);
	}

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnPlayingBufferCacheListener mOnPlayingBufferCacheListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;

	private MediaPlayer mPlayer = null;
	private boolean mPrepared = false;
	// A seek (in seconds) asked for before the player is prepared; -1 for none.
	private int mPendingSeek = -1;

	public BVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setAKSK(String ak, String sk) {
	}

	public static void setNativeLibsDirectory(String path) {
	}

	public void setDecodeMode(int mode) {
	}

	public void showCacheInfo(boolean show) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setOnPlayingBufferCacheListener(
			OnPlayingBufferCacheListener listener) {
		mOnPlayingBufferCacheListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	public void setOnNetworkSpeedListener(OnNetworkSpeedListener listener) {
	}

	public void setOnCompletionWithParamListener(
			OnCompletionWithParamListener listener) {
	}

	public void setVideoPath(String path) {
		MediaPlayer player;
		synchronized (this) {
			release();
			player = mPlayer = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnInfoListener(this);
			player.setOnBufferingUpdateListener(this);
			player.setOnSeekCompleteListener(this);
			player.setDisplay(getHolder());
		}
		try {
			player.setDataSource(path);
		} catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN,
					MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	// Prepares the path and plays it once prepared, or plays on when already prepared.
	public synchronized void start() {
		if (mPrepared) {
			mPlayer.start();
		} else if (mPlayer != null) {
			mPlayer.prepareAsync();
		}
	}

	public synchronized void pause() {
		if (mPrepared) {
			mPlayer.pause();
		}
	}

	public synchronized void resume() {
		if (mPrepared) {
			mPlayer.start();
		}
	}

	public synchronized boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public synchronized void seekTo(int second) {
		if (mPrepared) {
			mPlayer.seekTo(second * 1000);
		} else {
			mPendingSeek = second;
		}
	}

	public synchronized int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() / 1000 : 0;
	}

	public synchronized int getDuration() {
		return mPrepared ? mPlayer.getDuration() / 1000 : 0;
	}

	public synchronized int getVideoWidth() {
		return mPrepared ? mPlayer.getVideoWidth() : 0;
	}

	public synchronized int getVideoHeight() {
		return mPrepared ? mPlayer.getVideoHeight() : 0;
	}

	public void stopPlayback() {
		synchronized (this) {
			release();
		}
		mOnCompletionListener.onCompletion();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mPendingSeek = -1;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		synchronized (this) {
			if (mp != mPlayer) {
				return;
			}
			mPrepared = true;
			if (mPendingSeek >= 0) {
				mp.seekTo(mPendingSeek * 1000);
				mPendingSeek = -1;
			}
			mp.start();
		}
		mOnPreparedListener.onPrepared();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (this) {
			if (mp != mPlayer) {
				return;
			}
			release();
		}
		mOnCompletionListener.onCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized (this) {
			if (mp != mPlayer) {
				return true;
			}
			release();
		}
		return mOnErrorListener.onError(what, extra);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return mOnInfoListener.onInfo(what, extra);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mOnPlayingBufferCacheListener.onPlayingBufferCache(percent);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == mPlayer) {
			mOnSeekCompleteListener.onSeekComplete();
		}
	}
}

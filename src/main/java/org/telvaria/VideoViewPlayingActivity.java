/*
 * Plays a list of video sources from the static videoData and videoBeanList in a BVideoView, with
 * a progress bar, a settings overlay for source, display ratio and favourite, and remote-key
 * control. onCreate builds the UI, starts a background handler thread for player commands, and
 * starts a watcher thread that hides the progress bar. onResume either downloads the decoder
 * libraries behind a progress dialog or posts EVENT_PLAY at once. EVENT_PLAY waits on SYNC_Playing
 * until the player callbacks report idle, then sets the path, seeks to mLastPos and starts.
 * onPause saves the position to local storage and stops playback. A natural completion fetches the
 * next episode from the server and plays it; isPlayEnd tells that apart from a completion that
 * follows an explicit stop.
 */
package org.telvaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.symevex.xiangkantv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.ralberia.VideoBean;
import org.ralberia.VideoData;

public class VideoViewPlayingActivity extends Activity implements
		BVideoView.OnPreparedListener, BVideoView.OnCompletionListener,
		BVideoView.OnErrorListener, BVideoView.OnInfoListener,
		BVideoView.OnPlayingBufferCacheListener,
		BVideoView.OnSeekCompleteListener, BVideoView.OnNetworkSpeedListener,
		BVideoView.OnCompletionWithParamListener {
	private static final String TAG = VideoViewPlayingActivity.class
			.getSimpleName();
	/**
	 * Filled only by getInstance, through a plain constructor call; onCreate does not assign it.
	 */
	private static VideoViewPlayingActivity videoViewPlayingActivity = null;

	/**
	 * Passed to setVideoPath by EVENT_PLAY; set from the intent in onCreate, then replaced by
	 * initVideoData and by source switching.
	 */
	private String mVideoSource = null;
	private SeekBar mProgress = null;
	private TextView mDuration = null;
	private TextView mCurrPosition = null;
	/**
	 * Position EVENT_PLAY seeks to before starting; 0 means start from the beginning. The seek and
	 * time-format code treat it as seconds.
	 */
	private int mLastPos = 0;
	/**
	 * Moves IDLE to PREPARING on EVENT_PLAY or EVENT_SEEKTO, to PREPARED in onPrepared, and back
	 * to IDLE in onError or onCompletion.
	 */
	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;

	public static final String AK = "YOUR_BAIDU_AK";
	public static final String SK = "YOUR_BAIDU_SK";

	private BVideoView mVV = null;
	/**
	 * Monitor that EVENT_PLAY waits on and that onError and onCompletion notify after setting the
	 * status to idle.
	 */
	private final Object SYNC_Playing = new Object();
	public static final int HTTP_TIMEOUT = 10 * 1000;

	private final int EVENT_PLAY = 0;
	private static final String POWER_LOCK = "VideoViewPlayingActivity";
	/**
	 * Held only while the activity is resumed: acquired in onResume and released in onPause.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private boolean mIsHwDecode = false;

	private HandlerThread mHandlerThread;
	private EventHandler mEventHandler;
	/**
	 * UI_EVENT_* codes go to mUIHandler on the main thread; EVENT_PLAY and EVENT_SEEKTO go to
	 * mEventHandler on the handler thread. All six values differ.
	 */
	private final int UI_EVENT_UPDATE_CURRPOSITION = 1;
	private final int EVENT_SEEKTO = 2;
	private final int UI_EVENT_HIDE_SEEKBAR = 3;
	private final int UI_EVENT_UPDATE_URL = 4;
	private final int UI_EVENT_SHOW_SEEKBAR = 5;

	private ImageButton mPlayPause;
	// 视频源切换
	private ImageView video_source_left_key;
	private TextView video_source_content;
	private ImageView video_source_right_key;
	/**
	 * Index into videoBeanList of the source now playing; reset to 0 by initVideoData, wrapped at
	 * both ends by setVideoSourceKeyClick.
	 */
	private int videoSourceIndex = 0;
	// 显示比例
	private ImageView video_ratio_left_key;
	private TextView video_ratio_content;
	private ImageView video_ratio_right_key;
	/**
	 * 0 is full screen, 1 is 16:9, 2 is 4:3, matching the order of videoRatioList and the cases in
	 * changeVideoRatio.
	 */
	private int videoRatioIndex = 0;
	// 移动位置
	private int settingMenuMoveIndex = 0;
	// 收藏
	private ImageView video_favorites_key;
	/**
	 * Derived from videoData.getFavorit() in initVideoData; setVideoFavoritesKeyClick can only
	 * turn it on.
	 */
	private boolean isFavorites = false;

	private List<String> videoRatioList;

	private View ll_video_setting;

	/**
	 * True means the next onCompletion is a real end and should load the next episode. Stopping
	 * for a source switch or a save sets it false, so a completion that follows the stop only
	 * re-arms the flag.
	 */
	private boolean isPlayEnd = true;
	public static final int seekCount = 30;
	/**
	 * Margin kept before the end when seeking forward, so a D-pad seek never lands exactly on the
	 * duration.
	 */
	private int seekEndTime = 5;
	private long mTouchTime;

	public static String sdkDownloadUrl = "";
	public final static String soFile1 = "libcyberplayer.so";
	public final static String soFile2 = "libcyberplayer-core.so";

	/**
	 * Both must be set before the activity is created, and videoBeanList needs at least one entry,
	 * because initVideoData reads get(0) without a check.
	 */
	public static VideoData videoData = null;
	public static ArrayList<VideoBean> videoBeanList = null;

	ProgressDialog xh_pDialog;
	private long nowTime = 0;
	private final int TIMEOUT = 10000;
	private boolean isRunHide = false;

	/**
	 * Watcher loop polling every 200 ms until the activity is destroyed. It hides the seek bar
	 * once showSeekbar has armed isRunHide and more than TIMEOUT (10000 ms) has passed since the
	 * last show. It disarms itself, so each show causes at most one hide.
	 */
	Runnable updateSeekBarRunnable = new Runnable() {
		@Override
		public void run() {
			while (!isDestroyed()) {
				if (isRunHide
						&& (System.currentTimeMillis() - nowTime) > TIMEOUT) {
					isRunHide = false;
					mUIHandler.sendEmptyMessage(UI_EVENT_HIDE_SEEKBAR);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Created as a field during construction on the main thread, so it runs on the main looper.
	 * Views are touched only here when the request comes from the handler thread or the watcher
	 * thread.
	 */
	Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Reschedules itself every 200 ms, forming a refresh loop. onPrepared and
			// onStopTrackingTouch start it; onStartTrackingTouch, onError and onCompletion stop
			// it.
			case UI_EVENT_UPDATE_CURRPOSITION:
				int currPosition = mVV.getCurrentPosition();
				int duration = mVV.getDuration();
				updateTextViewWithTimeFormat(mCurrPosition, currPosition);
				updateTextViewWithTimeFormat(mDuration, duration);
				// Max is set before progress so the new position is not clamped to the old range.
				// With the default max of 100, a position of 250 set first would show as 100.
				mProgress.setMax(duration);
				mProgress.setProgress(currPosition);
				mUIHandler.sendEmptyMessageDelayed(
						UI_EVENT_UPDATE_CURRPOSITION, 200);
				break;
			case UI_EVENT_HIDE_SEEKBAR:
				hideSeekbar();
				break;
			case UI_EVENT_SHOW_SEEKBAR:
				showSeekbar();
				break;
			// Posted from EVENT_PLAY on the handler thread, so the source label is updated here on
			// the main thread.
			case UI_EVENT_UPDATE_URL:
				video_source_content.setText(videoBeanList.get(videoSourceIndex)
						.getSouceName());
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Flipped by short taps through updateControlBar.
	 */
	private boolean barShow = true;

	// 显示播放的进度条
	private void showSeekbar() {
		// Setting isRunHide and nowTime arms the watcher, so the bar hides about 10 s after the
		// latest call. Every show, including each D-pad seek, restarts that countdown. The views
		// are made non-focusable so they do not take D-pad focus.
		mProgress.setVisibility(View.VISIBLE);
		mDuration.setVisibility(View.VISIBLE);
		mCurrPosition.setVisibility(View.VISIBLE);
		mProgress.setFocusable(false);
		mDuration.setFocusable(false);
		mCurrPosition.setFocusable(false);
		isRunHide = true;
		nowTime = System.currentTimeMillis();

	}

	// 隐藏播放进度条
	private void hideSeekbar() {
		// INVISIBLE keeps the views' layout space. isRunHide is left as is, so an armed watcher
		// still sends one more hide later.
		mProgress.setVisibility(View.INVISIBLE);
		mDuration.setVisibility(View.INVISIBLE);
		mCurrPosition.setVisibility(View.INVISIBLE);
	}

	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "========== onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.controllerplaying);

		// FULL_WAKE_LOCK keeps the screen and keyboard lit while held. ON_AFTER_RELEASE resets the
		// user-activity timer on release, so the screen stays on a little longer after onPause.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, POWER_LOCK);

		// 是否硬解
		mIsHwDecode = getIntent().getBooleanExtra("isHW", false);

		// 取得视频的URI，外部传递过来的
		Uri uriPath = getIntent().getData();

		// A URI with a scheme is kept whole, otherwise only its path. initVideoData runs right
		// after and replaces this with the first source's URL, so that URL is what plays.
		if (null != uriPath) {
			String scheme = uriPath.getScheme();
			if (null != scheme) {
				mVideoSource = uriPath.toString();
			} else {
				mVideoSource = uriPath.getPath();
			}
		}

		initVideoData();

		// 初始化本次播放UI界面
		initUI();

		// The thread must exist before onResume posts EVENT_PLAY. Running the handler at
		// background priority keeps the blocking wait in EVENT_PLAY off the main thread.
		mHandlerThread = new HandlerThread("event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mEventHandler = new EventHandler(mHandlerThread.getLooper());

		// 启动自动隐藏进度条的线程
		new Thread(updateSeekBarRunnable).start();
	}

	/**
	 * Lazily creates one instance with new and caches it in the static field.
	 */
	public static VideoViewPlayingActivity getInstance() {
		if (videoViewPlayingActivity == null) {
			videoViewPlayingActivity = new VideoViewPlayingActivity();
		}
		return videoViewPlayingActivity;
	}

	/**
	 * Resets to the first source and loads the resume position and favourite flag from the shared
	 * videoData. Called at creation and again after getNextVideo has replaced that data.
	 */
	private void initVideoData() {
		// 默认播放第一个视频源
		videoSourceIndex = 0;
		mVideoSource = videoBeanList.get(0).getUrl();

		mLastPos = videoData.getPlayTime();

		// 判断当前影片是否收藏过
		if (videoData.getFavorit() == 0) {
			isFavorites = false;
		} else {
			isFavorites = true;
		}

	}

	// 获取下一集的视频
	private boolean getNextVideo(String videoID, String videoCount) {
		// Builds <serverUrl>/api/android/play?id=<videoID>&index=<videoCount>, for example id 42
		// and count 4 give ".../api/android/play?id=42&index=4". It fetches that synchronously
		// through GetInfoByServerUrl and parses the reply as VideoData. Only errorcode "0" counts
		// as success. Malformed JSON is logged and gives false, and the caller then finishes the
		// activity.
		boolean result = false;

		StringBuilder sb = new StringBuilder(videoData.getServerUrl());
		sb.append("/api/android/play?");
		sb.append("id=").append(videoID);
		sb.append("&index=").append(videoCount);
		Log.d(TAG, "########## next video url:" + sb.toString());
		String jsonString = Cocos2dxActivity.GetInfoByServerUrl(sb
				.toString());
		Log.d(TAG, "########## next video result:" + jsonString);

		Gson gson = new Gson();
		VideoData nextVideoData = null;
		try {
			nextVideoData = gson.fromJson(jsonString, VideoData.class);
			if (nextVideoData != null
					&& nextVideoData.getErrorcode().equals("0")) {
				videoData.setErrorcode(nextVideoData.getErrorcode());
				videoData.setData(nextVideoData.getData());
				videoData.setVideoCurrentNo(videoCount);

				// Zeroed because initVideoData copies it into mLastPos, and EVENT_PLAY seeks only
				// when that is above 0, so the new episode starts at the beginning.
				videoData.setPlayTime(0);
				
				videoBeanList = (ArrayList<VideoBean>) videoData.getData();
				result = true;
			}

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void initUI() {
		mProgress = findViewById(R.id.media_progress);
		mDuration = findViewById(R.id.time_total);
		mCurrPosition = findViewById(R.id.time_current);
		registerCallbackForControl();

		// The player credentials and native-library directory are set on the class before this
		// view gets any listener or playback call.
		BVideoView.setAKSK(AK, SK);
		BVideoView.setNativeLibsDirectory(Cocos2dxActivity.getSoPath());

		mVV = findViewById(R.id.video_view);
		mVV.setOnPreparedListener(this);
		mVV.setOnCompletionListener(this);
		mVV.setOnErrorListener(this);
		mVV.setOnInfoListener(this);
		mVV.setOnPlayingBufferCacheListener(this);
		mVV.setOnSeekCompleteListener(this);
		mVV.setOnNetworkSpeedListener(this);
		mVV.setOnCompletionWithParamListener(this);

		// 0: 硬解，1: 软解
		mVV.setDecodeMode(mIsHwDecode ? 0 : 1);

		mPlayPause = findViewById(R.id.player_overlay_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);

		// Must run before initSettingMenu, which reads videoRatioList.get(0).
		initSettingData();
		initSettingMenu();

		// The bar starts hidden; EVENT_PLAY posts UI_EVENT_SHOW_SEEKBAR once playback starts.
		hideSeekbar();
	}

	private void showDialog() {
		// Reset before the download starts, so that its progress is not overwritten.
		final int MAX = 10000;
		curProgress = 0;
		maxProgress = MAX;
		((Cocos2dxActivity) Cocos2dxActivity.getContext()).checkCPU(false);
		xh_count = 0;
		xh_pDialog = new ProgressDialog(this);
		xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		xh_pDialog.setTitle("提示");
		xh_pDialog.setMessage("正在下载解码器，请稍后...");
		xh_pDialog.setIndeterminate(false);
		xh_pDialog.setProgress(100);
		xh_pDialog.setCancelable(false);
		xh_pDialog.show();
		// Copies curProgress and maxProgress into the dialog every 100 ms. It leaves the loop when
		// progress equals the max and the libraries exist, or when progress passes the max; it
		// then posts EVENT_PLAY and closes the dialog. At 10000 of 10000 with the file not yet
		// present, it keeps polling. An exception closes the dialog without posting EVENT_PLAY.
		new Thread() {
			public void run() {
				try {
					while (curProgress <= maxProgress) {
						xh_pDialog.setMax(maxProgress);
						xh_pDialog.setProgress(curProgress);
						if ((curProgress == maxProgress)
								&& Cocos2dxActivity.isSoFileExist()) {
							break;
						}
						Thread.sleep(100);
					}
					mEventHandler.sendEmptyMessage(EVENT_PLAY);
					xh_pDialog.cancel();

				} catch (Exception e) {
					xh_pDialog.cancel();
				}
			}

		}.start();
	}

	/**
	 * Progress counters read by the polling thread in showDialog, which resets them to 0 and
	 * 10000.
	 */
	public static int maxProgress = 0;
	public static int curProgress = 0;

	private int xh_count = 0;

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

		// Wake locks are reference-counted by default, so the isHeld check keeps repeated resumes
		// from stacking acquisitions that one release would not undo.
		if (mWakeLock != null && !mWakeLock.isHeld())
			mWakeLock.acquire();
		// 解码器不存在时先下载
		if (!Cocos2dxActivity.isSoFileExist()) {
			showDialog();
		} else {
			mEventHandler.sendEmptyMessage(EVENT_PLAY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A down followed by an up within 400 ms counts as a tap and flips barShow. For example,
		// down at 1000 ms and up at 1300 ms gives 300. Always returns true, so every touch
		// reaching the activity is consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchTime = System.currentTimeMillis();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			long duration = System.currentTimeMillis() - mTouchTime;
			if (duration < 400) {
				updateControlBar(!barShow);
			}
		}

		return true;
	}

	public void updateControlBar(boolean show) {
		barShow = show;
	}

	/**
	 * Runs on mHandlerThread's looper, so the player start sequence and the wait for idle stay off
	 * the main thread.
	 */
	class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case EVENT_PLAY:
				if (!mPlayerStatus.equals(PLAYER_STATUS.PLAYER_IDLE)) {
					synchronized (SYNC_Playing) {
						try {
							// Runs on the background handler thread, so this wait never blocks the
							// UI. It holds until onError or onCompletion notifies SYNC_Playing,
							// which only happens once the previous playback has stopped, so a new
							// path is never set while the old one is still preparing or playing.
							// They set the status under the lock, and it is checked under the lock,
							// so a notify made before the wait is not lost.
							while (!mPlayerStatus.equals(PLAYER_STATUS.PLAYER_IDLE))
								SYNC_Playing.wait();
							Log.v(TAG, "wait player status to idle");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Path, then seek to the saved position, then start. The seek is skipped when
				// mLastPos is 0, so a new episode plays from its start.
				mVV.setVideoPath(mVideoSource);
				mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_URL);
				if (mLastPos > 0)
					mVV.seekTo(mLastPos);
				mVV.showCacheInfo(true);
				mVV.start();

				mUIHandler.sendEmptyMessage(UI_EVENT_SHOW_SEEKBAR);

				mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;

				break;
			// Posted by onSeekComplete; restarts playback after a seek and marks the player as
			// preparing again.
			case EVENT_SEEKTO:
				mVV.start();
				mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Treats the value as seconds and adds the hour field only when it is non-zero. For example,
	 * 3725 gives hh 1, mm (3725 % 3600) / 60 = 2, ss 5, shown as "01:02:05"; 125 gives "02:05".
	 */
	private void updateTextViewWithTimeFormat(TextView view, int second) {
		int hh = second / 3600;
		int mm = second % 3600 / 60;
		int ss = second % 60;
		String strTemp = null;
		if (0 != hh) {
			strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
		} else {
			strTemp = String.format("%02d:%02d", mm, ss);
		}
		view.setText(strTemp);
	}

	/**
	 * Dragging removes the pending refresh so the 200 ms loop does not pull the thumb back.
	 * Releasing seeks to the thumb and restarts the loop. onProgressChanged relabels the current
	 * time for both user and programmatic changes.
	 */
	private void registerCallbackForControl() {
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateTextViewWithTimeFormat(mCurrPosition, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "SeekBar开始seek时停止更新 ");
				mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int iseekPos = seekBar.getProgress();
				Log.v(TAG, "SeekBark完成seek时执行seekTo操作并更新界面 ");
				mVV.seekTo(iseekPos);
				Log.v(TAG, "seek to " + iseekPos);
				mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
			}
		};

		mProgress.setOnSeekBarChangeListener(seekBarListener);
	}

	// 暂停或恢复播放
	private void controlPlayAndPause() {
		// Pausing shows the play icon and the progress bar, which arms the auto-hide; resuming
		// hides both. The views change only when mPlayPause was found, but the player call always
		// runs.
		Log.d(TAG, "控制暂停和播放");
		if (mVV.isPlaying()) {
			Log.d(TAG, "暂停");
			if (mPlayPause != null) {
				mPlayPause.setBackgroundResource(R.drawable.ic_play_circle);
				mPlayPause.setVisibility(View.VISIBLE);
				showSeekbar();
			}
			mVV.pause();
		} else {
			Log.d(TAG, "恢复播放");
			if (mPlayPause != null) {
				mPlayPause.setVisibility(View.INVISIBLE);
				hideSeekbar();
			}
			mVV.resume();
		}
	}

	private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			controlPlayAndPause();
		}
	};

	/**
	 * Ratio and source arrows step -1 or +1 with wraparound, the same as the D-pad in the settings
	 * overlay.
	 */
	private final View.OnClickListener mVideoRatioLeftKeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setVideoRatioKeyClick(-1);
		}
	};
	private final View.OnClickListener mVideoRatioRightKeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setVideoRatioKeyClick(1);
		}
	};

	private final View.OnClickListener mVideoSourceLeftKeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setVideoSourceKeyClick(-1);
		}
	};
	private final View.OnClickListener mVideoSourceRightKeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setVideoSourceKeyClick(1);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only reached when no focused view consumed the key; while the settings overlay has
		// focus, its key listener takes every key. D-pad up and down change the volume instead of
		// moving anything. Only the volume keys return true; the rest return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// 返回
			case KeyEvent.KEYCODE_BACK:
				// 确认后退出播放
				AlertDialog.Builder quitBuilder = new AlertDialog.Builder(this);
				quitBuilder.setTitle("提醒").setMessage("确认退出吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				AlertDialog quitDialog = quitBuilder.create();
				quitDialog.show();
				break;
			// 加音量
			case KeyEvent.KEYCODE_DPAD_UP:
				changeVideoVolume(1);
				break;
			// 减音量
			case KeyEvent.KEYCODE_DPAD_DOWN:
				changeVideoVolume(0);
				break;
			// 快退
			case KeyEvent.KEYCODE_DPAD_LEFT:
				seekTo(-seekCount);
				break;
			// 快进
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				seekTo(seekCount);
				break;
			// 播放
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				controlPlayAndPause();
				break;
			// 加音量
			case KeyEvent.KEYCODE_VOLUME_UP:
				changeVideoVolume(1);
				return true;
			// 减音量
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				changeVideoVolume(0);
				return true;

			case KeyEvent.KEYCODE_MENU:
				if (ll_video_setting.getVisibility() != View.VISIBLE) {
					showSettingMenu();
				} else {
					hideSettingMenu();
				}
				break;
			}
		}
		return false;
	}

	// 快进和快退
	private void seekTo(int offset) {
		// Moves by offset from the current position, clamped to [0, duration - seekEndTime]. For
		// example, at 100 of 120, +30 gives 130, clamped to 115; at 10, -30 gives 0. The lower
		// clamp runs last, so a duration shorter than seekEndTime yields 0.
		int curPosition = mVV.getCurrentPosition();
		int jump = curPosition + offset;
		if (jump > (mVV.getDuration() - seekEndTime)) {
			jump = mVV.getDuration() - seekEndTime;
		}
		if (jump < 0) {
			jump = 0;
		}

		mUIHandler.sendEmptyMessage(UI_EVENT_SHOW_SEEKBAR);
		mVV.seekTo(jump);
	}

	// 初始化显示比例选项
	private void initSettingData() {
		// The order must match the cases 0, 1 and 2 in changeVideoRatio.
		videoRatioList = new ArrayList<String>();
		videoRatioList.add("全屏");
		videoRatioList.add("16:9");
		videoRatioList.add("4:3");
	}

	// 初始化自定义设置菜单
	private void initSettingMenu() {
		ll_video_setting = findViewById(R.id.video_setting);

		video_source_left_key = this.findViewById(R.id.video_source_left_key);
		video_source_content = this.findViewById(R.id.video_source_content);
		video_source_right_key = this.findViewById(R.id.video_source_right_key);

		video_ratio_left_key = this.findViewById(R.id.video_ratio_left_key);
		video_ratio_content = this.findViewById(R.id.video_ratio_content);
		video_ratio_right_key = this.findViewById(R.id.video_ratio_right_key);

		// 显示比例，默认全屏
		video_ratio_content.setText(videoRatioList.get(0));

		video_favorites_key = this.findViewById(R.id.video_favorites_key);

		// 源切换
		video_source_left_key.setOnClickListener(mVideoSourceLeftKeyListener);
		video_source_right_key.setOnClickListener(mVideoSourceRightKeyListener);
		// 影片比例
		video_ratio_left_key.setOnClickListener(mVideoRatioLeftKeyListener);
		video_ratio_right_key.setOnClickListener(mVideoRatioRightKeyListener);

		// With a single source the arrows are hidden, and setVideoSourceKeyClick also returns
		// early for that case.
		if (videoBeanList != null && videoBeanList.size() > 0) {
			if (videoBeanList.size() == 1) {
				video_source_left_key.setVisibility(View.INVISIBLE);
				video_source_right_key.setVisibility(View.INVISIBLE);
			}

			video_source_content.setText(videoBeanList.get(0).getSouceName());
		}

		// Returning true consumes touches on the overlay, so they do not reach the activity's
		// onTouchEvent tap toggle.
		ll_video_setting.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		ll_video_setting.setOnKeyListener(mSettingMenuOnKeyListener);

		hideSettingMenu();
	}

	/**
	 * One-way: the first press saves the favourite through Cocos2dxActivity.saveFavorit and
	 * changes the icon; later presses do nothing.
	 */
	private void setVideoFavoritesKeyClick() {
		Log.d(TAG, "========== 收藏");
		// 只有没有收藏的时候才能点击

		// 收藏之后变样式
		if (!isFavorites) {
			isFavorites = true;

			video_favorites_key.setImageResource(R.drawable.icon_fav_focused);
			// 保存收藏
			Cocos2dxActivity.saveFavorit(videoData.getVideoID(),
					videoData.getVideoName(), videoData.getVideoImage(),
					videoData.getVideoTotalCount(), videoData.getVideoType());
		}
	}

	/**
	 * Chooses one of four icons from focus (isSelected) and favourite state.
	 */
	private void setVideoFavoritesState(boolean isSelected) {
		if (isSelected) {
			if (isFavorites) {
				video_favorites_key
						.setImageResource(R.drawable.icon_fav_focused);
			} else {
				video_favorites_key
						.setImageResource(R.drawable.icon_unfav_focused);
			}
		} else {
			if (isFavorites) {
				video_favorites_key.setImageResource(R.drawable.icon_fav_normal);
			} else {
				video_favorites_key
						.setImageResource(R.drawable.icon_unfav_normal);
			}
		}
	}

	// 循环切换显示比例
	private void setVideoRatioKeyClick(int step) {
		// Wraps at both ends of the list of three. Index 2 with +1 goes to 0, and index 0 with -1
		// goes to 2. Only steps of ±1 keep the index in range.
		if (step > 0) {
			if (videoRatioIndex == videoRatioList.size() - 1) {
				videoRatioIndex = 0;
			} else {
				videoRatioIndex += step;
			}
		} else {
			if (videoRatioIndex == 0) {
				videoRatioIndex = videoRatioList.size() - 1;
			} else {
				videoRatioIndex += step;
			}
		}
		Log.d(TAG, "videoRatioIndex:" + videoRatioIndex);

		video_ratio_content.setText(videoRatioList.get(videoRatioIndex));
		// 进行改变显示比例的方法
		changeVideoRatio(videoRatioIndex);
	}

	// 改变视频的显示比例
	private void changeVideoRatio(int index) {

		// The decor view's size stands for the screen. Case 0 fills it. Cases 1 and 2 keep the
		// full height and derive the width from the ratio, rounded up; the video's own size is
		// only logged. For example, a height of 1080 gives 1920 for 16:9 and 1440 for 4:3.
		int screenWidth = getWindow().getDecorView().getWidth();
		int screenHeight = getWindow().getDecorView().getHeight();
		Log.d(TAG, "屏幕宽：" + screenWidth + "，屏幕高：" + screenHeight);

		int videoWidth = mVV.getVideoWidth();
		int videoHeight = mVV.getVideoHeight();
		Log.d(TAG, "视频宽：" + videoWidth + "，视频高：" + videoHeight);

		int lpWidth = 0;
		int lpHeight = 0;

		switch (index) {

		// 横屏（全屏）
		case 0:
			lpWidth = screenWidth;
			lpHeight = screenHeight;
			break;
		// 16:9
		case 1:
			lpWidth = (int) Math.ceil((screenHeight * 1.0f * 16) / 9);
			lpHeight = screenHeight;

			break;
		// 4:3
		case 2:
			lpWidth = (int) Math.ceil((screenHeight * 1.0f * 4) / 3);
			lpHeight = screenHeight;
			break;
		}

		ViewGroup.LayoutParams lp = mVV.getLayoutParams();
		Log.d(TAG, "##### 原始尺寸:" + lp.width + "," + lp.height);

		lp.width = lpWidth;
		lp.height = lpHeight;
		Log.d(TAG, "##### 修改后:" + lp.width + "," + lp.height);
		mVV.setLayoutParams(lp);
	}

	// 单位 dp 数字
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds positive results to the nearest pixel. At density
		// 1.5, 11 dp gives 16.5 + 0.5 = 17.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 数字 单位dp
	public static int px2dip(Context context, float pxValue) {
		// Same rounding in reverse. At density 1.5, 100 px gives 66.67 + 0.5, truncated to 67.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	// 调节音量，up为1 增加，为0减少
	private void changeVideoVolume(int flag) {
		// Moves the music stream by one system step and shows the system volume UI. Flags other
		// than 0 or 1 do nothing.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (flag == 0) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		} else if (flag == 1) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}

	}

	// 切换视频源
	private void setVideoSourceKeyClick(int step) {
		// Does nothing without a list or with a single source; otherwise it wraps like the ratio
		// index. The current position goes into mLastPos so the new source resumes at the same
		// point. isPlayEnd is cleared before the stop so its completion is not treated as an
		// episode end. Queued EVENT_PLAY messages are dropped so only one replay follows, and that
		// replay waits for the player to reach idle.
		if (videoBeanList == null || videoBeanList.size() == 1) {
			return;
		}

		// 往后
		if (step > 0) {
			// 最后一个转到第一个
			if (videoSourceIndex == videoBeanList.size() - 1) {
				videoSourceIndex = 0;
			} else {
				videoSourceIndex += step;
			}
		} else {
			// 第一个转到最后一个
			if (videoSourceIndex == 0) {
				videoSourceIndex = videoBeanList.size() - 1;
			} else {
				videoSourceIndex += step;
			}
		}

		mVideoSource = videoBeanList.get(videoSourceIndex).getUrl();
		video_source_content
				.setText(videoBeanList.get(videoSourceIndex).getSouceName());

		mLastPos = mVV.getCurrentPosition();

		isPlayEnd = false;
		mVV.stopPlayback();

		if (mEventHandler.hasMessages(EVENT_PLAY)) {
			mEventHandler.removeMessages(EVENT_PLAY);
		}
		mEventHandler.sendEmptyMessage(EVENT_PLAY);
	}

	private void showSettingMenu() {

		// Focus always returns to row 0, the source row. The overlay requests focus so its key
		// listener receives the D-pad keys.
		settingMenuMoveIndex = 0;
		ll_video_setting.setVisibility(View.VISIBLE);

		ll_video_setting.clearFocus();
		ll_video_setting.setFocusable(true);
		ll_video_setting.setFocusableInTouchMode(true);
		ll_video_setting.requestFocus();

		setVideoSourceState(true);
		setVideoRatioState(false);
		setVideoFavoritesState(false);

	}

	private void setVideoSourceState(boolean isSelected) {
		// The selected row shows pressed arrows and green text; an unselected row shows normal
		// arrows and white text. setVideoRatioState follows the same pattern.
		if (isSelected) {
			video_source_left_key
					.setImageResource(R.drawable.arrow_left_pressed);
			video_source_content.setTextColor(Color.GREEN);
			video_source_right_key
					.setImageResource(R.drawable.arrow_right_pressed);

		} else {
			video_source_left_key.setImageResource(R.drawable.arrow_left_normal);
			video_source_content.setTextColor(Color.WHITE);
			video_source_right_key
					.setImageResource(R.drawable.arrow_right_normal);
		}

	}

	private void setVideoRatioState(boolean isSelected) {
		if (isSelected) {
			video_ratio_left_key.setImageResource(R.drawable.arrow_left_pressed);
			video_ratio_content.setTextColor(Color.GREEN);
			video_ratio_right_key
					.setImageResource(R.drawable.arrow_right_pressed);
		} else {
			video_ratio_left_key.setImageResource(R.drawable.arrow_left_normal);
			video_ratio_content.setTextColor(Color.WHITE);
			video_ratio_right_key
					.setImageResource(R.drawable.arrow_right_normal);
		}

	}

	private void hideSettingMenu() {
		ll_video_setting.setVisibility(View.GONE);
	}

	private void savePlayRecord() {
		// Stores the position under "videoPlay:<videoID>" as a JSON object with videoCount and
		// playTime as strings. For example, episode "3" at position 615 stores playTime "615". The
		// player is stopped with isPlayEnd cleared, so the resulting completion does not advance.
		Log.d(TAG, "========== 开始记录播放时间");
		// 记录本地播放记录
		mLastPos = mVV.getCurrentPosition();

		Log.d(TAG, "========== 总时间:" + mVV.getDuration());

		// 停止播放
		isPlayEnd = false;
		mVV.stopPlayback();

		// 保存最后一个播放的视频+时间
		String id = "videoPlay:" + videoData.getVideoID();
		Map<String, String> map = new HashMap<String, String>();
		map.put("videoCount", videoData.getVideoCurrentNo());
		map.put("playTime", "" + mLastPos);
		Gson gson = new Gson();
		String jsonString = gson.toJson(map);

		Log.d(TAG, "######### jsonString:" + jsonString);
		Cocos2dxActivity.localStorageSetItem(id, jsonString);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "========== onStop()");
		super.onStop();

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "========== onPause()");
		super.onPause();
		// Every pause saves the record and stops playback; onResume then posts EVENT_PLAY, which
		// resumes from the saved mLastPos.
		savePlayRecord();
		// onResume acquires it again.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "========== onDestroy()");
		super.onDestroy();

		// Quitting the looper discards any queued EVENT_PLAY or EVENT_SEEKTO. The watcher thread
		// ends on its own once isDestroyed returns true.
		mHandlerThread.quit();
	}

	/**
	 * Reports every info code as handled, without acting on any of them.
	 */
	@Override
	public boolean onInfo(int what, int extra) {

		switch (what) {

		}
		return true;
	}

	@Override
	public void onPlayingBufferCache(int percent) {
	}

	@Override
	public boolean onError(int what, int extra) {
		Log.v(TAG, "onError");
		// The status change and the notify are done under the lock, releasing an EVENT_PLAY that
		// is waiting for idle.
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
		return true;
	}

	@Override
	public void onCompletion() {
		Log.v(TAG, "onCompletion");
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
		// On a real end it asks the server for the next episode; for example, current number "3"
		// requests index "4". Success saves the record, reloads the data and plays. Failure
		// finishes the activity.
		if (isPlayEnd) {
			boolean result = getNextVideo(videoData.getVideoID(),
					String.valueOf(Integer.parseInt(videoData
							.getVideoCurrentNo()) + 1));
			if (result) {
				// Recorded before the reload and the play, so that its stop and the position it
				// takes touch only the episode that ended.
				savePlayRecord();
				initVideoData();
				mEventHandler.sendEmptyMessage(EVENT_PLAY);
			} else {
				finish();
			}
		} else {
			isPlayEnd = true;
		}

	}

	@Override
	public void onPrepared() {
		Log.v(TAG, "onPrepared");
		// Starts the 200 ms refresh loop for the time labels and progress bar.
		mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
	}

	@Override
	public void onSeekComplete() {
		// Collapses queued seek completions into a single EVENT_SEEKTO, so the player is restarted
		// once per burst of seeks.
		if (mEventHandler.hasMessages(EVENT_SEEKTO)) {
			mEventHandler.removeMessages(EVENT_SEEKTO);
		}
		mEventHandler.sendEmptyMessage(EVENT_SEEKTO);
	}

	@Override
	public void OnCompletionWithParam(int param) {
	}

	@Override
	public void onNetworkSpeedUpdate(int speed) {
	}

	/**
	 * Rows are 0 for source, 1 for ratio and 2 for favourite, tracked in settingMenuMoveIndex and
	 * clamped to that range. Pressing down on row 2 changes no highlight and leaves the index at
	 * 2. Left and right act on rows 0 and 1, and Enter acts only on row 2. Returning true for
	 * every event consumes all keys while the overlay has focus, so Back and Menu only hide it.
	 */
	private final View.OnKeyListener mSettingMenuOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				// 返回
				case KeyEvent.KEYCODE_BACK:
					hideSettingMenu();
					break;
				// 上
				case KeyEvent.KEYCODE_DPAD_UP:
					switch (settingMenuMoveIndex) {
					case 1:
						setVideoRatioState(false);
						setVideoSourceState(true);
						break;
					case 2:
						setVideoFavoritesState(false);
						setVideoRatioState(true);

						break;
					}
					settingMenuMoveIndex--;
					if (settingMenuMoveIndex < 0) {
						settingMenuMoveIndex = 0;
					}
					break;
				// 下
				case KeyEvent.KEYCODE_DPAD_DOWN:
					switch (settingMenuMoveIndex) {
					case 0:
						setVideoSourceState(false);
						setVideoRatioState(true);
						break;
					case 1:
						setVideoRatioState(false);
						setVideoFavoritesState(true);
						break;
					}
					settingMenuMoveIndex++;
					if (settingMenuMoveIndex > 2) {
						settingMenuMoveIndex = 2;
					}
					break;
				// 左
				case KeyEvent.KEYCODE_DPAD_LEFT:
					switch (settingMenuMoveIndex) {
					case 0:
						setVideoSourceKeyClick(-1);
						break;
					case 1:
						setVideoRatioKeyClick(-1);
						break;
					}

					break;
				// 右
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					switch (settingMenuMoveIndex) {
					case 0:
						setVideoSourceKeyClick(1);
						break;
					case 1:
						setVideoRatioKeyClick(1);
						break;
					}
					break;
				// 中
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					switch (settingMenuMoveIndex) {
					case 2:
						setVideoFavoritesKeyClick();
						break;
					}
					break;

				case KeyEvent.KEYCODE_MENU:
					hideSettingMenu();
					break;
				}
			}
			return true;
		}
	};
}

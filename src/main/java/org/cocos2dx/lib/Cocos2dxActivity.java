package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ralberia.VideoBean;
import org.ralberia.VideoData;
import org.telvaria.VideoViewPlayingActivity;

/**
 * The app's launcher. Launched with a video's JSON in the EXTRA_VIDEO_DATA extra, it hands the
 * video to VideoViewPlayingActivity and starts it with this intent's data URI and extras (such as
 * "isHW"). It also serves the player: HTTP GETs, the app's key/value store and the decoder
 * libraries.
 */
public class Cocos2dxActivity extends Activity {
	private static final String TAG = Cocos2dxActivity.class.getSimpleName();
	public static final String EXTRA_VIDEO_DATA = "videoData";
	private static final String LOCAL_STORAGE = "localStorage";
	private static final String SO_DIR = "cyberplayer";

	private static Cocos2dxActivity sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;

		VideoData videoData = new Gson().fromJson(
				getIntent().getStringExtra(EXTRA_VIDEO_DATA), VideoData.class);
		if (videoData != null) {
			VideoViewPlayingActivity.videoData = videoData;
			VideoViewPlayingActivity.videoBeanList = (ArrayList<VideoBean>) videoData
					.getData();
			Intent intent = new Intent(this, VideoViewPlayingActivity.class);
			intent.setData(getIntent().getData());
			intent.putExtras(getIntent());
			startActivity(intent);
		}
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * Returns the body of an HTTP GET of url, or null when it fails, so that the caller's Gson
	 * parse gives null.
	 */
	public static String GetInfoByServerUrl(String url) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			get(url, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "GET " + url + " failed", e);
			return null;
		}
	}

	// Writes the body of an HTTP GET of url to out, with the player's HTTP_TIMEOUT.
	private static void get(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(VideoViewPlayingActivity.HTTP_TIMEOUT);
		conn.setReadTimeout(VideoViewPlayingActivity.HTTP_TIMEOUT);
		try {
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}

	public static void localStorageSetItem(String key, String value) {
		sContext.getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE)
				.edit().putString(key, value).apply();
	}

	// Stored under "videoFavorit:" + the video ID, as JSON of the given fields.
	public static void saveFavorit(String videoID, String videoName,
			String videoImage, String videoTotalCount, String videoType) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("videoID", videoID);
		map.put("videoName", videoName);
		map.put("videoImage", videoImage);
		map.put("videoTotalCount", videoTotalCount);
		map.put("videoType", videoType);
		localStorageSetItem("videoFavorit:" + videoID, new Gson().toJson(map));
	}

	// The app's private folder for the decoder libraries.
	public static String getSoPath() {
		return sContext.getDir(SO_DIR, Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static boolean isSoFileExist() {
		return new File(getSoPath(), VideoViewPlayingActivity.soFile1).exists()
				&& new File(getSoPath(), VideoViewPlayingActivity.soFile2)
						.exists();
	}

	/**
	 * Downloads both decoder libraries for this device's CPU from
	 * sdkDownloadUrl/<ABI>/<file> into getSoPath() on a background thread. Progress is counted in
	 * files in the player's maxProgress and curProgress, which meet only once both files are in
	 * place; a failure pushes curProgress past maxProgress. The player only passes false.
	 */
	public void checkCPU(boolean flag) {
		final String baseUrl = VideoViewPlayingActivity.sdkDownloadUrl + "/"
				+ Build.SUPPORTED_ABIS[0] + "/";
		new Thread() {
			public void run() {
				String[] names = { VideoViewPlayingActivity.soFile1,
						VideoViewPlayingActivity.soFile2 };
				VideoViewPlayingActivity.maxProgress = names.length;
				try {
					for (int i = 0; i < names.length; i++) {
						File part = new File(getSoPath(), names[i] + ".part");
						OutputStream out = new FileOutputStream(part);
						try {
							get(baseUrl + names[i], out);
						} finally {
							out.close();
						}
						if (!part.renameTo(new File(getSoPath(), names[i]))) {
							throw new IOException("cannot rename " + part);
						}
						VideoViewPlayingActivity.curProgress = i + 1;
					}
				} catch (IOException e) {
					Log.e(TAG, "decoder download failed", e);
					VideoViewPlayingActivity.curProgress = VideoViewPlayingActivity.maxProgress + 1;
				}
			}
		}.start();
	}
}

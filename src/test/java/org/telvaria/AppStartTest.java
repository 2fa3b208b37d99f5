/*
 * Runs the app's real start path under Robolectric and checks what the launcher gives the player:
 * the decoder download, the shared key/value store for favourites and play records, and the
 * server's next-episode answer. Each test registers fake media lengths, builds a video's JSON with
 * the base class, and starts the launcher, which builds the player from the intent it fires. Local
 * HTTP servers take the download and next-episode requests and record each path, so the exact URLs
 * asked for can be checked.
 */
package org.telvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.baidu.cyberplayer.core.BVideoView;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.symevex.xiangkantv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The launcher's start and the services it gives the player: decoder download, store, server. */
public class AppStartTest extends PlayerTestBase {
	@Test
	public void launcherStartsPlayerOnFirstSourceFromSavedTime() throws Exception {
		media(URL1, 600);
		media(URL2, 700);
		// Passing true creates both decoder files before the player starts, so no download
		// happens. The isHW extra must reach the player because the launcher copies its own extras
		// into the player's intent.
		VideoViewPlayingActivity player = start(launch(video(100, 0, URL1, URL2)).putExtra("isHW", true), true).get();
		BVideoView vv = videoView(player);
		assertTrue(vv.isPlaying());
		assertEquals(600, vv.getDuration());
		assertEquals(100, vv.getCurrentPosition());
		assertEquals("source1", text(player, R.id.video_source_content));
		assertTrue(player.getIntent().getBooleanExtra("isHW", false));
	}

	@Test
	public void missingDecoderIsDownloadedThenPlayed() throws Exception {
		// Passing false to start leaves the decoder files absent, so a ProgressDialog is expected
		// while the launcher fetches both libraries.
		media(URL1, 600);
		List<String> requests = new ArrayList<>();
		HttpServer server = serve("/so/", new AtomicReference<>("library"), requests);
		VideoViewPlayingActivity.sdkDownloadUrl = local(server) + "/so";
		try {
			VideoViewPlayingActivity player = start(launch(video(0, 0, URL1)), false).get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ProgressDialog);
			// The download runs on the launcher's own thread in real time, so the test polls until
			// playback has begun and the dialog is closed.
			waitFor(() -> videoView(player).isPlaying() && !dialog.isShowing());
			assertTrue(Cocos2dxActivity.isSoFileExist());
			String abi = "/so/" + Build.SUPPORTED_ABIS[0] + "/";
			// The launcher fetches the files one after another, so the requests must be exactly
			// soFile1 then soFile2.
			assertEquals(List.of(abi + VideoViewPlayingActivity.soFile1, abi + VideoViewPlayingActivity.soFile2), requests);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedDecoderDownloadClosesTheDialog() throws Exception {
		media(URL1, 600);
		// With nothing listening, the first GET throws and the launcher sets curProgress to
		// maxProgress + 1. The test expects the dialog to close on that.
		VideoViewPlayingActivity.sdkDownloadUrl = nothingListening();
		start(launch(video(0, 0, URL1)), false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> !dialog.isShowing());
		// A failed file stays under its ".part" name and is never renamed, so isSoFileExist stays
		// false.
		assertFalse(Cocos2dxActivity.isSoFileExist());
	}

	@Test
	public void favouriteIsSavedOnceAndAFavouriteStartsMarked() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(0, 0, URL1));
		ImageView favourite = player.findViewById(R.id.video_favorites_key);
		// MENU opens the menu on the source row, and two DPAD_DOWN presses reach the favourite
		// row. It shows as focused and not a favourite, since Favorit is 0.
		for (int keyCode : new int[] { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN }) {
			key(player, keyCode);
		}
		assertEquals(R.drawable.icon_unfav_focused, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		key(player, KeyEvent.KEYCODE_ENTER);
		assertEquals(R.drawable.icon_fav_focused, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		// The saved value must hold exactly the five fields saveFavorit puts in its map, with the
		// values from the start JSON.
		Map<?, ?> saved = new Gson().fromJson(localStorage().getString("videoFavorit:42", null), Map.class);
		assertEquals(Map.of("videoID", "42", "videoName", "Film", "videoImage", "film.jpg",
				"videoTotalCount", "12", "videoType", "tv"), saved);
		// The store is cleared and ENTER is pressed again on a video that is already a favourite.
		// Nothing may be written for it.
		localStorage().edit().clear().commit();
		key(player, KeyEvent.KEYCODE_ENTER);
		assertNull(localStorage().getString("videoFavorit:42", null));

		// With Favorit 1, the icon must show as a favourite as soon as the menu opens, while focus
		// is still on the source row.
		player = start(video(0, 1, URL1));
		key(player, KeyEvent.KEYCODE_MENU);
		assertEquals(R.drawable.icon_fav_normal,
				shadowOf(((ImageView) player.findViewById(R.id.video_favorites_key)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingStoresPlayRecordAndComingBackPlaysOn() throws Exception {
		media(URL1, 600);
		ActivityController<VideoViewPlayingActivity> controller = start(launch(video(100, 0, URL1)), true);
		BVideoView vv = videoView(controller.get());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Five and a half seconds after the saved 100 gives 105 whole seconds. The pause must
		// store that under videoPlay:42 with videoCount "1", the current episode.
		advance(5500);
		controller.pause();
		assertFalse(vv.isPlaying());
		assertFalse(wakeLock.isHeld());
		assertEquals(Map.of("videoCount", "1", "playTime", "105"),
				new Gson().fromJson(localStorage().getString("videoPlay:42", null), Map.class));
		controller.resume();
		settle();
		assertTrue(vv.isPlaying());
		assertEquals(105, vv.getCurrentPosition());
		assertTrue(wakeLock.isHeld());

		// The refresh runnable's class name is kept so that, after destroy, the test can wait
		// until no live thread has a frame in that class.
		String watcher = controller.get().updateSeekBarRunnable.getClass().getName();
		controller.pause().stop().destroy();
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(watcher)));
	}

	@Test
	public void naturalEndPlaysNextEpisodeUntilServerAnswersAnError() throws Exception {
		// A 10-second episode ends after 10 seconds. The player should then ask for index 2
		// (current number 1 plus one) and play the first source in the answer.
		media(URL1, 10);
		media(URL2, 20);
		List<String> requests = new ArrayList<>();
		AtomicReference<String> answer = new AtomicReference<>(
				"{\"errorcode\":\"0\",\"data\":[{\"Url\":\"" + URL2 + "\",\"SouceName\":\"next\"}]}");
		HttpServer server = serve("/api/", answer, requests);
		try {
			VideoViewPlayingActivity player = start(video(0, 0, URL1).replace(SERVER, local(server)));
			BVideoView vv = videoView(player);
			advance(10000);
			waitFor(() -> vv.isPlaying() && vv.getDuration() == 20);
			assertEquals(0, vv.getCurrentPosition());
			assertEquals(List.of("/api/android/play?id=42&index=2"), requests);
			assertEquals(Map.of("videoCount", "2", "playTime", "0"),
					new Gson().fromJson(localStorage().getString("videoPlay:42", null), Map.class));

			// Any errorcode other than "0" must end the player. It first asks for index 3 when the
			// 20-second second episode ends.
			answer.set("{\"errorcode\":\"1\"}");
			advance(20000);
			waitFor(player::isFinishing);
			assertEquals("/api/android/play?id=42&index=3", requests.get(1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void naturalEndWithoutServerFinishes() throws Exception {
		media(URL1, 10);
		// No server is listening, so GetInfoByServerUrl returns null after the failed GET. The
		// player is expected to finish instead of waiting.
		VideoViewPlayingActivity player = start(video(0, 0, URL1).replace(SERVER, nothingListening()));
		advance(10000);
		waitFor(player::isFinishing);
	}
}

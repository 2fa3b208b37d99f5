/*
 * Checks the player screen's controls through the real start path. Each test registers fake media
 * and starts the player with the decoder files in place. It then sends keys or clicks and reads
 * back views, the video position, the music volume or dialogs. The base class's advance moves the
 * main clock, which the player's time also follows, so position refresh and auto-hide can be
 * checked to the second.
 */
package org.telvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.symevex.xiangkantv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player screen's controls, keys and display, each through the started player. */
public class PlayerControlsTest extends PlayerTestBase {
	@Test
	public void positionShowsTimeAndSeekBarFollows() throws Exception {
		// 3725 seconds is 1:02:05, so the total shows hours, while a 125-second position shows as
		// 02:05 without them. The bar's maximum is the duration in seconds.
		media(URL1, 3725);
		VideoViewPlayingActivity player = start(video(125, 0, URL1));
		SeekBar bar = player.findViewById(R.id.media_progress);
		assertEquals("02:05", text(player, R.id.time_current));
		assertEquals("01:02:05", text(player, R.id.time_total));
		assertEquals(3725, bar.getMax());
		// After 1.5 seconds the position is 126, because BVideoView drops the milliseconds. Both
		// the label and the bar's progress must have caught up.
		advance(1500);
		assertEquals("02:06", text(player, R.id.time_current));
		assertEquals(126, bar.getProgress());
	}

	@Test
	public void releasingSeekBarSeeksAndRestartsPlayback() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(100, 0, URL1));
		BVideoView vv = videoView(player);
		// ENTER pauses first, so the test can show that releasing the bar starts playback again.
		key(player, KeyEvent.KEYCODE_ENTER);
		assertFalse(vv.isPlaying());
		SeekBar bar = player.findViewById(R.id.media_progress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is driven in the order a touch gives: start tracking, move to 300, stop
		// tracking. The seek and the restart must happen at the stop.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(300);
		listener.onStopTrackingTouch(bar);
		settle();
		assertTrue(vv.isPlaying());
		assertEquals(300, vv.getCurrentPosition());
	}

	@Test
	public void dpadJumpsWithinBoundsAndBarHidesTenSecondsAfterLastShow() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(10, 0, URL1));
		BVideoView vv = videoView(player);
		View bar = player.findViewById(R.id.media_progress);
		// From 10 seconds a left jump is clamped to 0, and a right jump then lands on 30.
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, vv.getCurrentPosition());
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(30, vv.getCurrentPosition());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// A key at 8 seconds restarts the 10-second hide countdown, so the bar is still shown at
		// 16 seconds and must hide soon after 18.
		advance(8000);
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		advance(8000);
		assertEquals(View.VISIBLE, bar.getVisibility());
		advance(3000);
		waitFor(() -> bar.getVisibility() == View.INVISIBLE);

		player = start(video(580, 0, URL1));
		// Near the end a right jump lands on 595, 5 seconds short of the 600-second length,
		// instead of 610.
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(595, videoView(player).getCurrentPosition());
	}

	@Test
	public void enterPausesAndButtonResumes() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(0, 0, URL1));
		BVideoView vv = videoView(player);
		View button = player.findViewById(R.id.player_overlay_play);
		View bar = player.findViewById(R.id.media_progress);
		// DPAD_CENTER pauses and shows both the play button and the bar. Clicking the button must
		// resume and hide both again.
		key(player, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(vv.isPlaying());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		button.performClick();
		settle();
		assertTrue(vv.isPlaying());
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void dpadAndVolumeKeysChangeMusicVolume() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(0, 0, URL1));
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		// From volume 5, DPAD_UP and VOLUME_UP each add one, giving 7. DPAD_DOWN and two
		// VOLUME_DOWN presses then take it from 7 to 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(player, KeyEvent.KEYCODE_DPAD_UP);
		key(player, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		key(player, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(player, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backAsksBeforeFinishing() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(0, 0, URL1));
		// BACK opens a confirmation dialog. Its negative button must leave playback running; its
		// positive button must finish the player.
		key(player, KeyEvent.KEYCODE_BACK);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(player.isFinishing());
		assertTrue(videoView(player).isPlaying());
		key(player, KeyEvent.KEYCODE_BACK);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(player.isFinishing());
	}

	@Test
	public void menuOpensOnSourceRowMovesClampedAndCloses() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(0, 0, URL1, URL2));
		View menu = player.findViewById(R.id.video_setting);
		TextView source = player.findViewById(R.id.video_source_content);
		TextView ratio = player.findViewById(R.id.video_ratio_content);
		// The menu opens on the source row, which is marked by green text. The rows run source,
		// ratio, favourite, so the third DOWN press is clamped on the favourite row.
		key(player, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(Color.GREEN, source.getCurrentTextColor());
		for (int i = 0; i < 3; i++) {
			key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertEquals(R.drawable.icon_unfav_focused, shadowOf(
				((ImageView) player.findViewById(R.id.video_favorites_key)).getDrawable()).getCreatedFromResId());
		key(player, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(Color.GREEN, ratio.getCurrentTextColor());
		// Two UP presses from ratio reach source, and the second one is clamped. One DOWN then
		// leaves source white and ratio green.
		for (int i = 0; i < 2; i++) {
			key(player, KeyEvent.KEYCODE_DPAD_UP);
		}
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(Color.WHITE, source.getCurrentTextColor());
		assertEquals(Color.GREEN, ratio.getCurrentTextColor());
		key(player, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, menu.getVisibility());
		// MENU toggles the menu, so a second press closes it again.
		key(player, KeyEvent.KEYCODE_MENU);
		key(player, KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void sourceSwitchCyclesAndReplaysFromSamePosition() throws Exception {
		media(URL1, 600);
		media(URL2, 700);
		VideoViewPlayingActivity player = start(video(100, 0, URL1, URL2));
		BVideoView vv = videoView(player);
		// The left arrow switches to source2 and reloads its 700-second media at the same 100
		// seconds.
		player.findViewById(R.id.video_source_left_key).performClick();
		settle();
		assertEquals("source2", text(player, R.id.video_source_content));
		assertEquals(700, vv.getDuration());
		assertEquals(100, vv.getCurrentPosition());
		assertTrue(vv.isPlaying());
		key(player, KeyEvent.KEYCODE_MENU);
		// In the menu, DPAD_RIGHT on the source row goes past the last source back to source1.
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("source1", text(player, R.id.video_source_content));
		assertEquals(600, vv.getDuration());

		player = start(video(100, 0, URL1));
		// With one source the right arrow is hidden, yet a click on it still replays source1 at
		// 100 seconds.
		View right = player.findViewById(R.id.video_source_right_key);
		assertEquals(View.INVISIBLE, right.getVisibility());
		right.performClick();
		settle();
		assertEquals(100, videoView(player).getCurrentPosition());
		assertEquals("source1", text(player, R.id.video_source_content));
	}

	@Test
	public void ratioCyclesAndResizesVideoFromWindowHeight() throws Exception {
		media(URL1, 600);
		VideoViewPlayingActivity player = start(video(0, 0, URL1));
		ViewGroup.LayoutParams lp = videoView(player).getLayoutParams();
		// Sizes come from the window's height. Right from the start gives 16:9 at ceil(height ×
		// 16/9) wide and full height. Two left steps reach 4:3 at ceil(height × 4/3). Right from
		// 4:3 gives 全屏, at the window's own width.
		int width = player.getWindow().getDecorView().getWidth();
		int height = player.getWindow().getDecorView().getHeight();
		assertTrue(height > 0);
		player.findViewById(R.id.video_ratio_right_key).performClick();
		assertEquals("16:9", text(player, R.id.video_ratio_content));
		assertEquals((int) Math.ceil(height * 16f / 9), lp.width);
		assertEquals(height, lp.height);
		player.findViewById(R.id.video_ratio_left_key).performClick();
		player.findViewById(R.id.video_ratio_left_key).performClick();
		assertEquals("4:3", text(player, R.id.video_ratio_content));
		assertEquals((int) Math.ceil(height * 4f / 3), lp.width);
		key(player, KeyEvent.KEYCODE_MENU);
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("全屏", text(player, R.id.video_ratio_content));
		assertEquals(width, lp.width);
	}

	@Test
	public void playerErrorStopsPositionRefresh() throws Exception {
		media(URL1, 600);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The create listener keeps each Robolectric media player so that the test can raise an
		// error on the one behind the video view.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
		VideoViewPlayingActivity player = start(video(100, 0, URL1));
		advance(4500);
		assertEquals("01:44", text(player, R.id.time_current));
		ShadowMediaPlayer shadow = players.get(0);
		// The error is posted on that player's own handler, the thread its listeners use.
		// BVideoView then releases the player, so isPlaying turns false, and two more seconds must
		// leave 01:44 on the label.
		shadow.getHandler().post(() -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		settle();
		advance(2000);
		assertFalse(videoView(player).isPlaying());
		assertEquals("01:44", text(player, R.id.time_current));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dipAndPxConvertWithDensity() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// hdpi is density 1.5. 7 dp is 10.5 px and 11 px is about 7.33 dp, so 11 and 7 show that
		// both conversions round to the nearest whole number.
		assertEquals(11, VideoViewPlayingActivity.dip2px(context, 7));
		assertEquals(7, VideoViewPlayingActivity.px2dip(context, 11));
	}
}

/*
 * Gives every test one start path and the tools to drive it. media registers a fake length per
 * URL, video builds the start JSON, and start sets up the launcher, can create empty decoder
 * files, builds the player from the intent the launcher fired and settles. Every controller
 * started is recorded and destroyed after each test. settle, advance and waitFor cover three kinds
 * of timing: queued looper work, the main clock, and the app's own real-time threads.
 */
package org.telvaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.sun.net.httpserver.HttpServer;
import com.symevex.xiangkantv.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as it starts itself: the launcher with a video's JSON, then the player it asks for. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the player's System.currentTimeMillis() follows the test's clock.
@Config(instrumentedPackages = "org.telvaria.VideoViewPlayingActivity")
public abstract class PlayerTestBase {
	static final String URL1 = "http://media.test/1.mp4";
	static final String URL2 = "http://media.test/2.mp4";
	static final String SERVER = "http://server.test";

	private final List<ActivityController<?>> started = new ArrayList<>();

	static ShadowMediaPlayer.MediaInfo media(String url, int durationSeconds) {
		// Lengths go in as milliseconds with no preparation delay, keyed by URL, so any media
		// player given that URL prepares with that length.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationSeconds * 1000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		return info;
	}

	static String video(int playTime, int favorit, String... urls) {
		// Sources are named source1, source2 and so on in URL order. Every other field is fixed
		// (ID 42, episode 1, SERVER), and playTime and favorit go in as bare numbers.
		StringBuilder sources = new StringBuilder();
		for (int i = 0; i < urls.length; i++) {
			sources.append(i == 0 ? "" : ",").append("{\"Url\":\"").append(urls[i])
					.append("\",\"SouceName\":\"source").append(i + 1).append("\"}");
		}
		return "{\"ServerUrl\":\"" + SERVER + "\",\"VideoID\":\"42\",\"VideoName\":\"Film\","
				+ "\"VideoImage\":\"film.jpg\",\"VideoTotalCount\":\"12\",\"VideoType\":\"tv\","
				+ "\"VideoCurrentNo\":\"1\",\"PlayTime\":" + playTime + ",\"Favorit\":" + favorit
				+ ",\"data\":[" + sources + "]}";
	}

	static Intent launch(String json) {
		return new Intent().putExtra(Cocos2dxActivity.EXTRA_VIDEO_DATA, json);
	}

	ActivityController<VideoViewPlayingActivity> start(Intent intent, boolean decoder) throws Exception {
		ActivityController<Cocos2dxActivity> launcher = Robolectric.buildActivity(Cocos2dxActivity.class, intent).setup();
		// The files are made only after the launcher's setup, because getSoPath needs the context
		// the launcher sets in onCreate. Empty files are enough, because isSoFileExist checks only
		// that they exist.
		if (decoder) {
			new File(Cocos2dxActivity.getSoPath(), VideoViewPlayingActivity.soFile1).createNewFile();
			new File(Cocos2dxActivity.getSoPath(), VideoViewPlayingActivity.soFile2).createNewFile();
		}
		// The player gets the intent the launcher passed to startActivity, so it carries the
		// launcher's data URI and extras.
		Intent player = shadowOf(launcher.get()).getNextStartedActivity();
		ActivityController<VideoViewPlayingActivity> controller =
				Robolectric.buildActivity(VideoViewPlayingActivity.class, player).setup();
		started.add(launcher);
		started.add(controller);
		settle();
		return controller;
	}

	VideoViewPlayingActivity start(String json) throws Exception {
		return start(launch(json), true).get();
	}

	@After
	public void destroyActivities() {
		for (ActivityController<?> controller : started) {
			// A test may already have destroyed its own controller, so only live ones are
			// destroyed here.
			if (!controller.get().isDestroyed()) {
				controller.destroy();
			}
		}
	}

	/** Runs what each live looper has due now, a few times over, so that work handed between threads lands. */
	static void settle() {
		// Several passes over every looper let work that one looper posts to another run within
		// one call.
		for (int i = 0; i < 4; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				try {
					shadowOf(looper).idle();
				} catch (IllegalStateException quitting) {
					// an earlier player's event thread
				}
			}
		}
	}

	/** Moves the clock on, then settles. */
	static void advance(int millis) {
		// Only the main looper's clock is moved. Work it posts to other loopers runs in the settle
		// that follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** For what happens on the app's own threads in real time (downloads, the server). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls 50 ms apart, about ten seconds in all, with a settle between them so
		// callbacks posted from background threads run. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			settle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void key(Activity activity, int keyCode) {
		// Only ACTION_DOWN is sent, so whatever a key does must happen on key-down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		settle();
	}

	static BVideoView videoView(Activity player) {
		return player.findViewById(R.id.video_view);
	}

	static String text(Activity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	static SharedPreferences localStorage() {
		return Cocos2dxActivity.getContext().getSharedPreferences("localStorage", Context.MODE_PRIVATE);
	}

	/** An HTTP server on 127.0.0.1 answering every path under prefix; requests gets each path and query. */
	static HttpServer serve(String prefix, AtomicReference<String> answer, List<String> requests) throws Exception {
		// Port 0 takes a free port. The answer is read at each request, so a test can change it
		// between requests.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(prefix, exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String local(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The address of a port on 127.0.0.1 that nothing listens on. */
	static String nothingListening() throws Exception {
		// A server is bound to a free port and stopped at once, so nothing listens on that port
		// afterwards.
		HttpServer server = serve("/", new AtomicReference<>(""), new ArrayList<>());
		server.stop(0);
		return local(server);
	}
}

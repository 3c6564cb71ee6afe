/*
 * Drives XFMediaRecorder's static recording and playback calls against Robolectric's MediaRecorder
 * and MediaPlayer shadows and checks the states they reach. The recording test takes the private
 * static recorder by reflection, and the playback test gathers each created player's shadow
 * through a create listener so it can follow the players in creation order.
 */
package proj.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class XFMediaRecorderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * REC_AUDIO_PATH is static and the playback test points it at a temporary folder, so its value
	 * is kept here and put back after each test.
	 */
	final String path = XFMediaRecorder.REC_AUDIO_PATH;

	@After
	public void tearDown() {
		XFMediaRecorder.REC_AUDIO_PATH = path;
	}

	// Record
	@Test
	public void recordsAmrFromTheMicIntoTheTempFile() throws Exception {
		Field f = XFMediaRecorder.class.getDeclaredField("mMediaRecorder");
		f.setAccessible(true);
		// The recorder lives in a static field, so its shadow can be taken before startRecord
		// configures it.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) f.get(null));
		XFMediaRecorder.startRecord(1);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		// AMR narrow-band from the microphone at 8000 Hz.
		assertEquals(8000, recorder.getAudioSamplingRate());
		assertEquals(new File(XFMediaRecorder.REC_AUDIO_FILE).getAbsolutePath(), recorder.getOutputPath());
		XFMediaRecorder.stopRecord(1);
		// After stopRecord the shadow is back in its initial state.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
	}

	// Play a file, and a missing one
	@Test
	public void playsARecordedFileButNotAMissingOne() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every source reports 1000 ms of media, so 2 seconds of looper time is enough for
		// playback to complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		XFMediaRecorder.REC_AUDIO_PATH = tmp.getRoot() + "/";
		// A file that does not exist creates no player.
		XFMediaRecorder.playRecord("missing.amr");
		assertTrue(players.isEmpty());
		tmp.newFile("v1.amr");
		XFMediaRecorder.playRecord("v1.amr");
		assertEquals(State.STARTED, players.get(0).getState());
		XFMediaRecorder.stopPlayRecord(0);
		assertEquals(State.STOPPED, players.get(0).getState());
		// Playing again creates a second player and releases the first.
		XFMediaRecorder.playRecord("v1.amr");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(State.PLAYBACK_COMPLETED, players.get(1).getState());
		assertEquals("the first player is released", State.END, players.get(0).getState());
		// Once playback has completed, stopPlayRecord leaves the finished player as it is.
		XFMediaRecorder.stopPlayRecord(0);
		assertEquals("no stop after the end", State.PLAYBACK_COMPLETED, players.get(1).getState());
	}
}

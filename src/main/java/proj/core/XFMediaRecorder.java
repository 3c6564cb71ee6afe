/*
 * Records microphone audio into one fixed AMR file and plays back named files from the same
 * directory, keeping a single shared recorder, one player at a time, and two flags that tell the
 * stop methods whether anything is running. startRecord stops a recording in progress before
 * reconfiguring the recorder, and playRecord releases the previous player before creating a new
 * one.
 */
package proj.core;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class XFMediaRecorder {

	public static String REC_AUDIO_PATH = "/data/data/com.yingzheng.xianfeng/";
	public static String REC_AUDIO_FILE = "/data/data/com.yingzheng.xianfeng/temp.amr";
	private static File myRecAudioFile = new File(REC_AUDIO_FILE);
	private static MediaPlayer mAudioPlayer = null;
	/**
	 * One recorder serves every recording; stop returns it to its initial state, which is why
	 * startRecord sets every option again on each call.
	 */
	private static MediaRecorder mMediaRecorder = new MediaRecorder();
	private static boolean bIsRecording = false;
	private static boolean bIsplaying = false;
	private static String mPlayingFileString;

	public static void playRecord(String filename) {
		// The name is appended to REC_AUDIO_PATH, so it must be relative to that directory.
		mPlayingFileString = REC_AUDIO_PATH + filename;
		FileInputStream fis;//audio file
		try {
			fis = new FileInputStream(mPlayingFileString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// The previous player is released before it is replaced.
		if (mAudioPlayer != null) {
			mAudioPlayer.release();
		}
		mAudioPlayer = new MediaPlayer();
		mAudioPlayer.reset();
		try {
			mAudioPlayer.setDataSource(fis.getFD());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			// The player keeps its own copy of the descriptor.
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			mAudioPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Clearing the flag here keeps stopPlayRecord from calling stop on a
						// player that already finished.
						bIsplaying = false;
					}

				});
		mAudioPlayer.start();
		mAudioPlayer.setVolume(1f, 1f);
		bIsplaying = true;
	}

	public static void startRecord(int filename) {
		if (bIsRecording) {
			// Stopping first puts the recorder back in its initial state so the configuration
			// calls below are allowed.
			stopRecord(0);
		}

		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			// set channels
			mMediaRecorder.setAudioChannels(1);
			// set if supported
			mMediaRecorder.setAudioSamplingRate(8000);
			// 8000 Hz mono matches AMR narrowband; 5120 bit/s is the requested encoder rate.
			mMediaRecorder.setAudioEncodingBitRate(5120);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Each new recording replaces the one temp file, so only the latest take is kept.
			if (myRecAudioFile.exists()) {
				myRecAudioFile.delete();
			}

			// set output file name
			mMediaRecorder
					.setOutputFile(myRecAudioFile.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			bIsRecording = true;

		} catch (IOException e) {
			e.printStackTrace();
			// Back to the initial state, so the next startRecord can configure it again.
			mMediaRecorder.reset();
		}

	}

	public static void stopPlayRecord(int filename) {
		// The flag guard means a player that already completed or failed to start is left
		// untouched.
		if (bIsplaying && mAudioPlayer != null) {
			mAudioPlayer.stop();
			bIsplaying = false;
		}

	}

	public static void stopRecord(int filename) {
		if (bIsRecording && mMediaRecorder != null) {
			mMediaRecorder.stop();
			bIsRecording = false;
		}

	}

}

/*
 * Runs BowtieActivity under Robolectric, building and setting up a fresh activity for each test.
 * The tests check the typed-number button, the five digit bars, the preset radio buttons, the
 * headset broadcast that starts and stops audio passthrough, and the options menu. The audio test
 * feeds a fixed recording buffer and captures every byte written to the AudioTrack.
 */
package bowtie.z;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.RadioButton;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BowtieActivityTest {
	ActivityController<BowtieActivity> controller;
	BowtieActivity activity;
	/**
	 * Used both to check that the receiver is registered and as the template for plug broadcasts.
	 */
	final Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);

	@Before
	public void start() {
		controller = Robolectric.buildActivity(BowtieActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void end() throws InterruptedException {
		// isRecording is static, so it is reset here or the next test's activity would start out
		// recording; clearing both flags lets the audio thread's loop end before the join.
		activity.isRunning = false;
		BowtieActivity.isRecording = false;
		activity.th.join(2000);
	}

	@Test
	public void launcherOpensTheScreenAndStartsTheAudio() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage("bowtie.z");
		assertEquals(BowtieActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("蝴蝶结变声器", activity.getTitle().toString());
		assertNotNull(activity.tView);
		assertEquals(9, activity.seekBar5.getMax());
		assertEquals(AudioRecord.STATE_INITIALIZED, activity.audioRecord.getState());
		assertEquals(AudioTrack.STATE_INITIALIZED, activity.audioTrack.getState());
		assertTrue(activity.th.isAlive());
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(headset));
	}

	@Test
	public void buttonSplitsTheTypedNumberOverTheBars() {
		press("43680");
		assertEquals(43680, activity.sz);
		assertBars(4, 3, 6, 8, 0);
		assertEquals("43680", activity.edit.getText().toString());
		// An empty field leaves the previous number and bars unchanged.
		press("");
		assertEquals(43680, activity.sz);
		assertBars(4, 3, 6, 8, 0);
		// Six digits cannot fit the five bars, so the app toasts an overflow message and clears
		// the field.
		press("100000");
		assertEquals("数值溢出", ShadowToast.getTextOfLatestToast());
		assertEquals("", activity.edit.getText().toString());
	}

	@Test
	public void barsRebuildTheNumber() {
		// seekBar1 is the ten-thousands digit and seekBar5 the units, so progresses 1 and 2 give
		// 10002.
		activity.seekBar1.setProgress(1);
		activity.seekBar5.setProgress(2);
		assertEquals(10002, activity.sz);
		assertEquals("10002", activity.edit.getText().toString());
	}

	@Test
	public void presetsSetFieldBarsAndNumber() {
		check(R.id.radio0);
		assertEquals(43680, activity.sz);
		assertEquals("43680", activity.edit.getText().toString());
		assertBars(4, 3, 6, 8, 0);
		check(R.id.radio1);
		assertEquals(110, activity.sz);
		assertBars(0, 0, 1, 1, 0);
		check(R.id.radio2);
		assertEquals(90, activity.sz);
		assertEquals("90", activity.edit.getText().toString());
	}

	@Test
	public void firstGroupOnlyToasts() {
		((RadioButton) activity.radioGroup1.getChildAt(0)).setChecked(true);
		assertEquals("这个功能是骗人的~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headsetPlugPassesTheChangedVoice() throws InterruptedException {
		check(R.id.radio2);
		byte[] in = new byte[activity.recBufSize];
		for (int j = 0; j < in.length; j++) {
			// Multiplying by 7 and truncating to a byte gives varied samples rather than a
			// constant signal.
			in[j] = (byte) (j * 7);
		}
		// Every read copies the same first bytes of in, so the first buffer played must come from
		// exactly this input.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				System.arraycopy(in, 0, b, offset, size);
				return size;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener runs on the audio thread, so writes to played are synchronized against the
		// reads here.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
			synchronized (played) {
				played.write(bytes, 0, bytes.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			plug(1);
			// Polls for up to about 2 seconds (200 × 10 ms) until at least one buffer's worth has
			// been played.
			for (int i = 0; i < 200 && size(played) < in.length; i++) {
				Thread.sleep(10);
			}
			byte[] out;
			synchronized (played) {
				// Keeps only the first buffer, padding with zeros if too little arrived, so a
				// short output fails the comparison.
				out = Arrays.copyOf(played.toByteArray(), in.length);
			}
			byte[] expected = new byte[in.length];
			for (int j = 0; j < in.length / 2; j++) {
				// Rebuilds each little-endian 16-bit sample and scales it by a cosine at 90 cycles
				// per 44100 samples, matching radio2's value. For j = 0, bytes 0 and 7 give 1792
				// and cos(0) = 1, so the output bytes stay 0 and 7.
				short sample = (short) ((short) (in[2 * j] & 0xff | in[2 * j + 1] << 8) * Math.cos(2 * Math.PI * 90 * j / 44100));
				expected[2 * j] = (byte) sample;
				expected[2 * j + 1] = (byte) (sample >> 8);
			}
			assertArrayEquals(expected, out);

			plug(0);
			// The first wait lets the audio thread see the unplug; if no bytes arrive in the next
			// 100 ms, playback has stopped.
			Thread.sleep(200);
			int stopped = size(played);
			Thread.sleep(100);
			assertEquals(stopped, size(played));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void helpMenuShowsTheInstructions() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("使用说明", menu.findItem(Menu.FIRST).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(Menu.FIRST));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("耳机"));
	}

	@Test
	public void exitMenuEndsTheApp() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("退出程序", menu.findItem(Menu.FIRST + 1).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
		assertTrue(activity.isFinishing());
		// Driving the lifecycle to destroy is what makes the receiver unregistration and the
		// process kill observable.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(headset));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	void press(String typed) {
		activity.edit.setText(typed);
		activity.but.performClick();
	}

	void check(int id) {
		((RadioButton) activity.findViewById(id)).setChecked(true);
	}

	void plug(int state) {
		activity.sendBroadcast(new Intent(headset).putExtra("state", state));
		// Idling the main looper delivers the broadcast to the receiver before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int size(ByteArrayOutputStream played) {
		synchronized (played) {
			return played.size();
		}
	}

	void assertBars(int... digits) {
		// Reads the bars in order from ten-thousands to units, to compare with the expected
		// digits.
		assertArrayEquals(digits, new int[] { activity.seekBar1.getProgress(), activity.seekBar2.getProgress(),
				activity.seekBar3.getProgress(), activity.seekBar4.getProgress(), activity.seekBar5.getProgress() });
	}
}

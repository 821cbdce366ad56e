/*
 * Streams microphone audio straight to playback on a background thread, multiplying each 16-bit
 * mono sample at 44100 Hz by a cosine whose frequency is the shared volatile value sz. The UI
 * thread writes sz from three sources: a number typed and confirmed with the button, five seek
 * bars that each hold one decimal digit, and three preset radio buttons. The setProcessing flag
 * stops the seek bar listener from rebuilding sz while the button handler moves the bars. A
 * headset-plug receiver is registered in onCreate and unregistered in onDestroy.
 */
package bowtie.z;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

public class BowtieActivity extends Activity implements Runnable {
	EditText edit;
	Button but;
	TextView tView;
	int recBufSize; // 定义输入状态生成的录用的buffersize
	int playBufSize; // 定义输出设备的播放状态生成的放音的buffersize
	AudioRecord audioRecord;
	AudioTrack audioTrack;
	Thread th; // 定义获得音频流输入和输出的线程；
	/**
	 * Keeps the outer loop of run alive; it is set true before the thread starts.
	 */
	volatile boolean isRunning = false;
	static final int frequency = 44100; // 定义采样频率
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 定义输入声道
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // 定义音频编码
	/**
	 * Gates the inner read/modulate/write loop; while it is false, run spins in the outer loop
	 * without touching audio.
	 */
	static volatile boolean isRecording = false; // 定义整个过程是否开始的标致位
	private HeadsetPlugReceiver headsetPlugReceiver;
	public SeekBar seekBar1;
	public SeekBar seekBar2;
	public SeekBar seekBar3;
	public SeekBar seekBar4;
	public SeekBar seekBar5;
	public RadioGroup radioGroup1;
	public RadioGroup radioGroup2;
	/**
	 * True while the button handler pushes digits into the bars, so seekBarLsn ignores those
	 * progress events instead of rebuilding sz from half-updated bars.
	 */
	boolean setProcessing = false;
	/**
	 * Modulation frequency in Hz, 0 to 99999, written on the UI thread and read per sample on the
	 * audio thread.
	 */
	volatile int sz = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		registerHeadsetPlugReceiver();
		setTitle("蝴蝶结变声器");
		uiInit();
		tView = (TextView) findViewById(R.id.text);
		edit = (EditText) findViewById(R.id.editText1);
		but = (Button) findViewById(R.id.button1);
		but.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setProcessing = true;
				// Kept so an out-of-range entry can be rolled back.
				int old = sz;
				try {
					sz = Integer.parseInt(edit.getText().toString());
				} catch (NumberFormatException e) {
					// 输入为空或不是数字
					setProcessing = false;
					return;
				}
				// Only values above 99999 are rejected; any other parsed int is split into digits
				// below.
				if (sz > 99999) {
					Toast.makeText(getApplicationContext(), "数值溢出", Toast.LENGTH_SHORT).show();
					edit.setText("");
					sz = old;
				} else {

					// Splits sz into decimal digits, one per bar; for 43680 the bars get 4, 3, 6,
					// 8, 0.
					seekBar1.setProgress(sz / 10000);
					seekBar2.setProgress(sz / 1000 - sz / 10000 * 10);
					seekBar3.setProgress(sz / 100 - sz / 1000 * 10);
					seekBar4.setProgress(sz / 10 - sz / 100 * 10);
					seekBar5.setProgress(sz / 1 - sz / 10 * 10);
				}
				// Cleared after all five bars are set, so later user drags update sz again.
				setProcessing = false;
			}
		});
		edit.setText("");
		// Both sizes come from the same rate and format; recBufSize also sizes the read buffer in
		// run.
		recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufSize);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, playBufSize,
				AudioTrack.MODE_STREAM);
		// Must be true before start, or run skips its loop and stops both devices at once.
		isRunning = true;
		th = new Thread(this);
		th.start();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.headsetPlugReceiver);
		// Ending the process also ends the audio thread, which has no other exit once isRunning
		// stays true.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public void run() {
		try {

			byte[] buffer = new byte[recBufSize];
			// Recording and playback start once per thread, not per isRecording period.
			audioRecord.startRecording();
			audioTrack.play();
			while (isRunning) {
				while (isRecording) {
					int bufferReadResult = audioRecord.read(buffer, 0, recBufSize);
					// read returns a byte count; copying into an exact-size array makes write send
					// only bytes actually read, and a negative error code makes the allocation
					// throw, ending the thread through the catch.
					byte[] tmpBuf = new byte[bufferReadResult];
					System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
					// Halving gives the sample count; an odd trailing byte is passed through
					// unchanged.
					for (int j = 0; j < tmpBuf.length / 2; j++) {
						// Scales each 16-bit little-endian sample j by a cosine at sz Hz, and the
						// compound assignment narrows the result back to a short. Phase restarts at
						// j = 0 for every buffer, and sz = 0 gives cos 0 = 1, which leaves the audio
						// unchanged.
						short sample = (short) (tmpBuf[2 * j] & 0xff | tmpBuf[2 * j + 1] << 8);
						sample *= Math.cos(2 * Math.PI * sz * j / frequency);
						tmpBuf[2 * j] = (byte) sample;
						tmpBuf[2 * j + 1] = (byte) (sample >> 8);
					}
					audioTrack.write(tmpBuf, 0, tmpBuf.length);
				}
			}
			audioTrack.stop();
			audioRecord.stop();

		} catch (Throwable t) {

		}
	}

	/**
	 * Registered at runtime, so onDestroy must unregister the same instance.
	 */
	private void registerHeadsetPlugReceiver() {
		this.headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.HEADSET_PLUG");
		this.registerReceiver(this.headsetPlugReceiver, intentFilter);
	}

	/**
	 * Must run after setContentView and before the button handler, which uses these bars; each bar
	 * gets its own listener, while both groups use the same listener class.
	 */
	public void uiInit() {
		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		seekBar2 = (SeekBar) findViewById(R.id.SeekBar01);
		seekBar3 = (SeekBar) findViewById(R.id.SeekBar02);
		seekBar4 = (SeekBar) findViewById(R.id.SeekBar03);
		seekBar5 = (SeekBar) findViewById(R.id.SeekBar04);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
		seekBar1.setOnSeekBarChangeListener(new seekBarLsn());
		seekBar2.setOnSeekBarChangeListener(new seekBarLsn());
		seekBar3.setOnSeekBarChangeListener(new seekBarLsn());
		seekBar4.setOnSeekBarChangeListener(new seekBarLsn());
		seekBar5.setOnSeekBarChangeListener(new seekBarLsn());
		radioGroup1.setOnCheckedChangeListener(new radioGroupLsn());
		radioGroup2.setOnCheckedChangeListener(new radioGroupLsn());
	}

	public void uiLogic() {

	}

	class seekBarLsn implements OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (setProcessing) {
			} else {
				// Digit bars 0, 0, 1, 1, 0 give 0 + 0 + 100 + 10 + 0 = 110; the text box is
				// rewritten to match.
				sz = seekBar1.getProgress() * 10000 + seekBar2.getProgress() * 1000 + seekBar3.getProgress() * 100 + seekBar4.getProgress() * 10
						+ seekBar5.getProgress();
				edit.setText(sz + "");
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * setProcessing is not raised here, so each setProgress may make seekBarLsn rewrite sz and the
	 * text from partly updated bars; the last line sets sz to value regardless.
	 */
	public void setProcess(int value) {
		edit.setText(value + "");
		seekBar1.setProgress(value / 10000);
		seekBar2.setProgress(value / 1000 - value / 10000 * 10);
		seekBar3.setProgress(value / 100 - value / 1000 * 10);
		seekBar4.setProgress(value / 10 - value / 100 * 10);
		seekBar5.setProgress(value / 1 - value / 10 * 10);
		sz = value;

	}

	class radioGroupLsn implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// radioGroup2 picks presets of 43680, 110 or 90 Hz through setProcess; radioGroup1
			// only shows a toast and leaves sz unchanged.
			switch (group.getId()) {
			case R.id.radioGroup2:
				switch (checkedId) {
				case R.id.radio0:
					setProcess(43680);
					break;
				case R.id.radio1:
					setProcess(110);
					break;
				case R.id.radio2:
					setProcess(90);
					break;
				}
				break;
			case R.id.radioGroup1:
				Toast.makeText(getApplicationContext(), "这个功能是骗人的~", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These ids, Menu.FIRST and Menu.FIRST + 1, are the ones matched in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, 0, "使用说明");
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "退出程序");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("使用说明")
					.setMessage(

					"蝴蝶结变声器 v0.99\n\n" +

							"   这个东西必须插入耳机才可使用！内置3种音调选择，理论上可以变换10万种声音，但是有的变换会有噪音，请自行调节滑竿到最佳状态\n\n" +

							"*如果发现什么BUG或者有好的建议请联系下面的邮箱：\n"
							+ "  \ncontact@mail.example\n\n"

							+ "*在使用过程中，如果发现什么好玩的变换数值，请也加上说明发过来吧我们回馈神秘福利"
							+ "并且您同意的话，会把您的大名加进制作者名单里哟~\n\n"
							+ "总之至少会有福利的！\n                                         -- by Morgan.")
					.create().show();
			break;
		case Menu.FIRST + 1:
			// finish leads to onDestroy, which unregisters the receiver and kills the process.
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Maps the headset-plug broadcast's state extra to the shared recording flag; a missing extra
 * counts as unplugged.
 */
package bowtie.z;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// state 为 1 表示耳机插入，0 表示拔出
		BowtieActivity.isRecording = intent.getIntExtra("state", 0) == 1;
	}
}

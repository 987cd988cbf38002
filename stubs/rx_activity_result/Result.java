/*
 * Part of the RxActivityResult stand-in (see RxActivityResult.java): what an activity started
 * for a result answered.
 */
package rx_activity_result;

import android.content.Intent;

public class Result {
	private final int resultCode;
	private final Intent data;

	Result(int resultCode, Intent data) {
		this.resultCode = resultCode;
		this.data = data;
	}

	public int resultCode() {
		return resultCode;
	}

	public Intent data() {
		return data;
	}
}

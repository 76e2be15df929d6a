/*
 * Callbacks for a fingerprint check: listening start and stop, success with the platform result,
 * failure with a cancel flag, and error or help codes.
 */
package com.bradanix.im.lezhuan.finger;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerListener {
	void onStartListening();

	void onStopListening();

	void onSuccess(FingerprintManager.AuthenticationResult result);

	void onFail(boolean cancel, String info);

	void onAuthenticationError(int errMsgId, CharSequence errString);

	void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
}

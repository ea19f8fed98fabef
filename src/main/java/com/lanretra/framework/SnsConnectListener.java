/*
 * Declares the callbacks of a social-network sign-in flow: start, progress, finish, cancel, error,
 * an email conflict with another account type, and a sign-up request.
 */
package com.lanretra.framework;

public interface SnsConnectListener {

	public void onConnectCancel();

	public void onConnectEmailConflict(String snsType, String otherType, String otherKey, String signUpKey);

	public void onConnectError(String snsType, String key);

	public void onConnectFinish(String signUpKey, String snsType, String token);

	public void onConnectProcess();

	public void onConnectStart();

	public void onSignUpRequest(String snsType, String id, String token);
}

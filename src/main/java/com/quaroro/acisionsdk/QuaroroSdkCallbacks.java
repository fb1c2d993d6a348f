package com.quaroro.acisionsdk;

import android.os.Bundle;

import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;
import com.quaroro.acisionsdk.authentication.impl.AuthenticationFailureDataImpl;

/**
 * Base class whose methods do nothing by default, so a subclass overrides only the events it cares
 * about. onNoUsableInternet and onNotification are the exceptions and have default behaviour.
 */
public class QuaroroSdkCallbacks
{
	/**
	 * Called when authentication fails.
	 *
	 * @param sdk The SDK
	 * @param data Data associated with the failure
	 */
	public void onAuthenticationFailure(QuaroroSdk sdk, AuthenticationFailureData data)
	{
	}

	/**
	 * Called when no usable internet connection is available.
	 * By default this is reported as an authentication failure without an interactive URL.
	 *
	 * @param sdk The SDK
	 */
	public void onNoUsableInternet(QuaroroSdk sdk)
	{
		// The null interactive URL tells the handler there is no page the user can open. An
		// override of onAuthenticationFailure also receives these no-internet reports unless
		// onNoUsableInternet is overridden too.
		onAuthenticationFailure(sdk, new AuthenticationFailureDataImpl(null));
	}

	/**
	 * Called when a connection has been established to the wavecell backend.
	 * <p class="note">
	 * Note: there is no guarantee if/when this callback will be made, this is best effort only.
	 *
	 * @param sdk The SDK
	 */
	public void onConnected(QuaroroSdk sdk)
	{
	}

	/**
	 * Called when a connection to the wavecell backend has been lost, when the configuration is persistent.
	 * <p class="note">
	 * Note: there is no guarantee if/when this callback will be made, this is best effort only.
	 *
	 * @param sdk The SDK
	 */
	public void onDisconnected(QuaroroSdk sdk)
	{
	}

	/**
	 * Called when the raised state of the notification icon changes.
	 *
	 * @param sdk    The SDK
	 * @param status The new status for the notification icon
	 */
	public void onNetworkStatusChange(QuaroroSdk sdk, QuaroroSdk.NetworkStatus status)
	{
	}

	/**
	 * Called when a notification bundle is received from the platform for all notifications with callback.
	 *
	 * @param sdk    The SDK
	 * @param bundle The bundle, of the form {"type": "message" [, "*": "..."]}
	 * @return true if the notification was handled by this module, false to send event to other SDK clients.
	 */
	public boolean onNotification(QuaroroSdk sdk, Bundle bundle)
	{
		// By default every notification is claimed, so other SDK clients never see it unless a
		// subclass returns false.
		return true;
	}
}

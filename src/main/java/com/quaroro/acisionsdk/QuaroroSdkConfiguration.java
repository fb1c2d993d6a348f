package com.quaroro.acisionsdk;

import br.com.elnoza.integrador.utils.Servidor;
import android.app.Activity;
import android.app.Application;

/**
 * Plain mutable holder: no setter validates its input, and null strings are stored as given.
 */
public class QuaroroSdkConfiguration
{
	private String apiKey;
	private String username;
	private String password;
	private String baseUrl;
	private String notificationMsisdn;
	private String gcmToken;
	private String recordingAddress;
	private Application application;
	private boolean persistent;
	private boolean persistentInBackground;
	/**
	 * anonymous, notificationViaSMS, notificationMsisdn and gcmToken are not set by the
	 * constructors, so they start as false or null.
	 */
	private boolean anonymous;
	private boolean authAccessToken;
	private boolean notificationViaSMS;
	private boolean allowMobileData;
	private boolean allowMobileDataForWebrtc;
	private boolean recordPresence;
	private boolean vp8HardwareAcceleration;
	private boolean videoViewAcceleration;
	/**
	 * Boxed and left unset by both constructors, so it stays null until setPresenceTTL is called.
	 * Readers must check for null rather than auto-unboxing.
	 */
	private Integer presenceTTL;

	/**
	 * Configuration constructor with provided client credentials and application
	 *
	 * @param apiKey api key for client to use
	 * @param username username of user
	 * @param password password of user
	 * @param application Android application
	 */
	public QuaroroSdkConfiguration(String apiKey, String username, String password, Application application) {
		// All defaults come from the three-argument constructor. That path leaves application
		// null, so code built with it must call setApplication or setApplicationActivity before
		// the Application is needed.
		this(apiKey, username, password);
		this.application = application;
	}
	
	/**
	 * Configuration constructor with client credentials provided
	 * Use {@link #QuaroroSdkConfiguration(String, String, String, Application)} instead
	 *
	 * @param apiKey api key for client to use
	 * @param username username of user
	 * @param password password of user
	 */
	@Deprecated
	public QuaroroSdkConfiguration(String apiKey, String username, String password)
	{
		this.apiKey = apiKey;
		this.username = username;
		this.password = password;
		// Defaults: persistence off but persistence in background on, both mobile-data permissions
		// on, both accelerations on, access-token auth and presence recording off.
		persistent = false;
		persistentInBackground = true;
		// The default is a bare host name with no scheme or path. A value passed to setBaseUrl is
		// stored unchanged, with no normalisation.
		baseUrl = Servidor.url("sdk.quaroro.com");
		authAccessToken = false;
		allowMobileData = true;
		allowMobileDataForWebrtc = true;
		recordPresence = false;
		vp8HardwareAcceleration = true;
		videoViewAcceleration = true;
		recordingAddress = null;
	}

	/**
	 * Gets the API Key.
	 * @return The API Key.
	 */
	public String getApiKey()
	{
		return apiKey;
	}

	/**
	 * Sets the API Key.
	 * @param apiKey The API Key to use.
	 */
	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}	
	
	/**
	 * Gets the MSISDN of the user.
	 * @return The MSISDN of the user.
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Sets the MSISDN of the user.
	 * @param username The MSISDN of the user.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Gets the password for the user.
	 * @return The password for the user.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Sets the password for the user.
	 * @param password The password for the user.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	/**
	 * Gets the base URL for the platform.
	 * @return The base URL.
	 */
	public String getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * Sets the base URL for the platform.
	 * @param baseUrl The base URL.
	 */
	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	/**
	 * Gets the persistent mode.
	 * @return True if persistent, false if not.
	 */
	public boolean getPersistent()
	{
		return persistent;
	}

	/**
	 * Sets the persistent mode.
	 * @param persistent True if persistent, false if not.
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Gets the persistent mode in background.
	 * @return True if persistent in background, false if not.
	 */
	public boolean getPersistentInBackground() { return persistentInBackground; }

	/**
	 * Sets the persistent mode in background.
	 * @param persistentInBackground True if persistent in background, false if not.
	 */
	public void setPersistentInBackground(boolean persistentInBackground)
	{
		this.persistentInBackground = persistentInBackground;
	}
	
	/**
	 * Gets the anonymous mode.
	 * @return True if anonymous, false if not.
	 */
	public boolean getAnonymous() { return this.anonymous; }

	/**
	 * Sets the anonymous mode (no username necessary for wavecell login).
	 * @param anonymous True if anonymous, false if not.
	 */
	public void setAnonymous(boolean anonymous)
	{
		this.anonymous = anonymous;
	}

	@Deprecated
	public Activity getApplicationActivity()
	{
		// Always returns null, whatever was passed to setApplicationActivity, because only the
		// activity's Application is kept.
		return null;
	}

	@Deprecated
	public void setApplicationActivity(Activity applicationActivity)
	{
		// A null activity throws NullPointerException here. A valid one replaces any Application
		// given to the constructor.
		this.application = applicationActivity.getApplication();
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}
	
	/**
	 * Gets the authentication Access Token mode.
	 * @return True if Access Token configured, false if not.
	 */
	public boolean getAuthenticationAccessToken() { return this.authAccessToken; }

	/**
	 * Configures authentication via Access Token.
	 * @param authenticationAccessToken True if Access Token configured, false if not.
	 */
	public void setAuthenticationAccessToken(boolean authenticationAccessToken)
	{
		this.authAccessToken = authenticationAccessToken;
	}
	
	/**
	 * Gets the presence Time To Live.
	 * @return presence Time To Live.
	 */
	public Integer getPresenceTTL() { return this.presenceTTL; }

	/**
	 * Configure how long in seconds a clients presence should be valid for.
	 * @param presenceTTL presence Time To Live.
	 */
	public void setPresenceTTL(Integer presenceTTL) { this.presenceTTL = presenceTTL; }
	
	/**
	 * Gets whether notifications are sent via SMS.
	 * @return True if SMS enabled, false if not.
	 */
	public boolean getNotificationViaSMS() { return this.notificationViaSMS; }

	/**
	 * Enables or disables notifications to be sent via SMS.
	 * @param notificationViaSMS True to enable SMS, false to disable SMS.
	 */
	public void setNotificationViaSMS(boolean notificationViaSMS)
	{
		this.notificationViaSMS = notificationViaSMS;
	}

	/**
	 * Gets the MSISDN that must be used for push notifications.
	 * @return The MSISDN that must be used for push notifications.
	 */
	public String getNotificationMsisdn() { return this.notificationMsisdn; }

	/**
	 * Sets the MSISDN that must be used for push notifications.
	 * @param notificationMsisdn The MSISDN that must be used for push notifications.
	 */
	public void setNotificationMsisdn(String notificationMsisdn)
	{
		this.notificationMsisdn = notificationMsisdn;
	}

	/**
	 * Manage allow mobile data of quaroro sdk.  Note, a non-wifi connection has to exist for setting to have
	 * any effect.
	 * @return the current setting for allowing mobile data to be used (allowed is default)
	 */
	public boolean getAllowMobileData() {
		return allowMobileData;
	}

	/**
	 * Manage allow mobile data of quaroro sdk.  Note, a non-wifi connection has to exist for setting to have
	 * any effect.
	 * @param allowMobileData set value: true allow mobile data, false for no mobile data usage
	 */
	public void setAllowMobileData(boolean allowMobileData) {
		this.allowMobileData = allowMobileData;
	}

	/**
	 * Manage allow mobile data use for voice/video data.  Note, a non-wifi connection has to exist and the
	 * allowMobileData setting must be set to true for this to have effect.
	 *
	 * The difference between this setting and the allowMobileData setting is that allowMobileData is about
	 * SIP signal, register, publish, and subscribe PDU's.  While this setting is about allowing the application
	 * to exchange voip data over mobile data.
	 *
	 * @return the current setting for allowing webrtc data over mobile data
	 */
	public boolean getAllowMobileDataForWebrtc() {
		return allowMobileDataForWebrtc;
	}

	/**
	 * Manage allow mobile data use for voice/video data.  Note, a non-wifi connection has to exist and the
	 * allowMobileData setting must be set to true for this to have effect.
	 *
	 * The difference between this setting and the allowMobileData setting is that allowMobileData is about
	 * SIP signal, register, publish, and subscribe PDU's.  While this setting is about allowing the application
	 * to exchange voip data over mobile data.
	 *
	 * @param allowMobileDataForWebrtc set value: true allow voice over mobile data, false don't allow voice over mobile data
	 */
	public void setAllowMobileDataForWebrtc(boolean allowMobileDataForWebrtc) {
		// Stored independently of allowMobileData. Nothing here forces that flag to true, so true
		// here with allowMobileData false is accepted as is.
		this.allowMobileDataForWebrtc = allowMobileDataForWebrtc;
	}

	/**
	 * @return True if presence of this client will be published to the registration manager.
	 */
	public boolean isRecordPresence() {
		return recordPresence;
	}

	/**
	 * Enable publishing presence information for this client.
	 * @param recordPresence True if presence of this client will be published to the registration manager.
	 */
	public void setRecordPresence(boolean recordPresence) {
		this.recordPresence = recordPresence;
	}

	/**
	 * @return True if VP8 hardware acceleration hardware support is enabled.
	 */
	public boolean isVP8HardwareAccelerationEnabled() {
		return vp8HardwareAcceleration;
	}

	/**
	 * Enables VP8 hardware acceleration, enabled by default.
	 * @param vp8HardwareAcceleration True for hardware encoding, false for software (doesn't apply for decoding)
	 */
	public void setVP8HardwareAcceleration(boolean vp8HardwareAcceleration) {
		this.vp8HardwareAcceleration = vp8HardwareAcceleration;
	}

    /**
     * Gets whether VideoView Acceleration is enabled
     * @return accelerationEnabled boolean status
     */
    public boolean isVideoViewAccelerationEnabled() {
        return videoViewAcceleration;
    }

    /**
     * Enable or disable VideoView Acceleration
     * @param videoViewAcceleration status
     */
    public void setVideoViewAcceleration(boolean videoViewAcceleration) {
        this.videoViewAcceleration = videoViewAcceleration;
    }
	
	/**
	 * Gets the GCM Token to be attached to presence.
	 * @return The token
	 */
	public String getGcmToken()
	{
		return gcmToken;
	}

	/**
	 * Sets the GCM Token to be attached to presence.
	 * @param token The token to add to presence
	 */
	public void setGcmToken(String token)
	{
		// Stored as given. Null clears a token set earlier.
		gcmToken = token;
	}

	/**
	 * Gets the recording address for calls (for audit and recording functions).
	 * @return The recording address.
	 */
	public String getRecordingAddress()
	{
		return recordingAddress;
	}

	/**
	 * Sets the recording address for calls (for audit and recording functions).
	 * @param address The recording address.
	 */
	public void setRecordingAddress(String address)
	{
		this.recordingAddress = address;
	}
}

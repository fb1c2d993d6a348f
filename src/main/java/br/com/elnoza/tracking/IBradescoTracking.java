/*
 * Contract for the tracking entry point: stop recognition, send a navigation or a general report,
 * and record the user's push-notification choice for a list of accounts.
 */
package br.com.elnoza.tracking;

import android.location.Location;
import android.support.annotation.NonNull;

import br.com.elnoza.tracking.model.AccountInfo;

import java.util.List;

public interface IBradescoTracking {
	 void onStop();
	 /**
	  * Navigation reports add the current account, fingerprint use and a url to the data that
	  * general reports send.
	  */
	 void navigationReport(
             String appName,
             String projectId,
             List<AccountInfo> registredAccounts,
             int amountRegistredTokens,
             boolean useVideoCall,
             boolean useDepositCheck,
             AccountInfo accountInfo,
             boolean useFingerPrint,
             String url,
             Location location
    );
	 void generalReport(
             String appName,
             String projectId,
             List<AccountInfo> registredAccounts,
             int amountRegistredTokens,
             boolean useVideoCall,
             boolean useDepositCheck,
             Location location);

	 void acceptedPushNotification(boolean status, @NonNull List<AccountInfo> listAccount);
}

package com.quaroro.acisionsdk.messaging.impl;

import com.quaroro.acisionsdk.messaging.MessagingFileUpload;

/**
 * This implementation class will be representing a file upload in an async state. This class is aimed to provide a way to abort a certain communication.
 * @see MessagingFileUpload
 */
public class MessagingFileUploadImpl implements MessagingFileUpload {
	/**
	 * The owning MessagingImpl, which carries out the abort.
	 */
	private final MessagingImpl messaging;
	/**
	 * Null until setServerId is called from inside the package.
	 */
	private String serverId;
	
	void setServerId(String newServerId){
		serverId = newServerId;
	}

    String getServerId() {
		return serverId;
	}
	
	/**
	 * Package-private, so only code in this package creates upload handles.
	 */
	MessagingFileUploadImpl(MessagingImpl messaging) {
		this.messaging = messaging;
	}

    /**
     * Abort this file transfer.
     */
    @Override
    public void abort() {
        // Hands this handle to MessagingImpl, which decides how to stop the transfer.
        messaging.abortSendingFile(this);
    }

}

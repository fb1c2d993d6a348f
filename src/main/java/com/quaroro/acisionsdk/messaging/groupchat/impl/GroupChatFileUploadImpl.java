/*
 * Adapts a messaging-layer file upload to the group chat upload interface; abort is passed
 * straight to the wrapped upload, which is its only state.
 */
package com.quaroro.acisionsdk.messaging.groupchat.impl;

import com.quaroro.acisionsdk.messaging.MessagingFileUpload;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatFileUpload;

public class GroupChatFileUploadImpl implements GroupChatFileUpload {

    private final MessagingFileUpload upload;

    public GroupChatFileUploadImpl(final MessagingFileUpload messagingFileUpload) {
        this.upload = messagingFileUpload;
    }

    @Override
    public void abort() {
        upload.abort();
    }

}

/*
 * Runs each interface test as a sequence of sign-ins on one shared QuaroroSdk field, each
 * switching user by signing the previous one out first. Every call is asynchronous: anonymous
 * callbacks drop their result into an AtomicReference or a CopyOnWriteArrayList. The await helpers
 * poll those while draining the main looper until a value appears or ten seconds pass. One user
 * acts and signs out, the other signs in and reads what the server kept, and some tests switch
 * back to check a later change.
 */
package com.quaroro.acisionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaroro.acisionsdk.contacts.ContactDetails;
import com.quaroro.acisionsdk.contacts.ContactGroupDetails;
import com.quaroro.acisionsdk.contacts.Contacts;
import com.quaroro.acisionsdk.contacts.ContactsCreateGroupCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGenericCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetContactDetailsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetUserConfigCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGroupType;
import com.quaroro.acisionsdk.contacts.ContactsUserConfiguration;
import com.quaroro.acisionsdk.contacts.SharedGroupContactDetails;
import com.quaroro.acisionsdk.contacts.SharedGroupContactStatus;
import com.quaroro.acisionsdk.contacts.SharedGroupContactType;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingArchivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingArchivedMessageStatus;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingFileSendDetails;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedMessagesCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingRecallCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceiveCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceivedFileDetails;
import com.quaroro.acisionsdk.messaging.MessagingReceivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingSendCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChat;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomDetails;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomEvent;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomMessage;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatCreateRoomCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetArchivedRoomEventsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetArchivedRoomsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatReceivedMessage;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatSendCallbacks;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceDetails;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceSession;
import com.quaroro.acisionsdk.plugins.conferencing.Conferencing;
import com.quaroro.acisionsdk.plugins.conferencing.ConferencingGenericCallbacks;
import com.quaroro.acisionsdk.plugins.conferencing.CreateConferenceCallbacks;
import com.quaroro.acisionsdk.plugins.conferencing.GetConferenceDetailsCallbacks;
import com.quaroro.acisionsdk.presence.Presence;
import com.quaroro.acisionsdk.presence.PresenceCallbacks;
import com.quaroro.acisionsdk.presence.PresenceGenericCallbacks;
import com.quaroro.acisionsdk.presence.PresenceGetPresentitiesCallbacks;
import com.quaroro.acisionsdk.presence.PresenceSetOptions;
import com.quaroro.acisionsdk.presence.Presentity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import server.StandIn;

/**
 * The SDK's interfaces beyond the video call (messaging, group chat, contacts, presence,
 * conferencing), each shown between two users on the stand-in. The SDK runs one instance per app
 * (a new one shuts the running one down), so the two users take turns on it, each signing in once
 * the other has signed out, and the stand-in holds what one leaves for the other.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaroroSdkInterfacesTest {

    /**
     * Suffix the server adds to plain user names in from, user, creator and member fields, so
     * expected ids are the name plus DOMAIN.
     */
    private static final String DOMAIN = "@video.elnoza.example";
    /**
     * The one signed-in instance, or null; signIn and signOut are the only places that change it.
     */
    private QuaroroSdk sdk;
    /**
     * Shared across instances and consumed by await, so each signOut waits for a fresh
     * onDisconnected.
     */
    private final AtomicReference<Boolean> disconnected = new AtomicReference<>();

    private QuaroroSdk signIn(String user) throws Exception {
        // Signing the current user out first means only one instance is connected when the new one
        // is built.
        signOut();
        String origin = StandIn.start();
        QuaroroSdkConfiguration config = new QuaroroSdkConfiguration("chave-video-varejo", user, "4321");
        config.setBaseUrl("ws://127.0.0.1:" + (Integer.parseInt(origin.substring(origin.lastIndexOf(':') + 1)) + 1));
        config.setPersistent(true);
        config.setApplication(RuntimeEnvironment.getApplication());
        // A fresh flag per sign-in, so an onConnected from an earlier instance cannot satisfy this
        // wait.
        final AtomicReference<Boolean> connected = new AtomicReference<>();
        // Only onConnected and onDisconnected are overridden; each sets a flag the await helpers
        // read.
        sdk = new QuaroroSdk(config, new QuaroroSdkCallbacks() {
            @Override
            public void onConnected(QuaroroSdk sdk) {
                connected.set(true);
            }

            @Override
            public void onDisconnected(QuaroroSdk sdk) {
                disconnected.set(true);
            }
        });
        await(connected);
        return sdk;
    }

    @After
    public void signOut() throws Exception {
        if (sdk != null) {
            sdk.disconnect();
            await(disconnected);
            sdk = null;
        }
    }

    /**
     * Polls value until it returns non-null, idling the main looper between tries so callbacks
     * posted there run; it fails with "no answer in time" after about 10 seconds.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        T v;
        while ((v = value.call()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer in time", v);
        return v;
    }

    private static <T> T await(final AtomicReference<T> ref) throws Exception {
        return await(new Callable<T>() {
            @Override
            public T call() {
                // getAndSet(null) consumes the value, so a reference reused for several calls,
                // such as msgId or ok, waits for the next result instead of returning the previous
                // one.
                return ref.getAndSet(null);
            }
        });
    }

    private static <T> T first(final List<T> list) throws Exception {
        return await(new Callable<T>() {
            @Override
            public T call() {
                // Removes the head, so repeated calls take items in arrival order and return each
                // item once.
                return list.isEmpty() ? null : list.remove(0);
            }
        });
    }

    private static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // With null text the file is only named, not created, for use as a download target.
        if (text != null) {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * Reads the whole file as UTF-8, the same charset file writes with.
     */
    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The same two lists can be handed to both users' Messaging, so what Bia receives lands where
     * the test already reads.
     */
    private static MessagingReceiveCallbacks receiving(final List<MessagingReceivedMessage> messages, final List<MessagingReceivedFileDetails> offers) {
        return new MessagingReceiveCallbacks() {
            @Override
            public void onMessageReceived(Messaging messaging, MessagingReceivedMessage message) {
                messages.add(message);
            }

            @Override
            public void onFileAvailable(Messaging messaging, MessagingReceivedFileDetails details) {
                offers.add(details);
            }
        };
    }

    /**
     * Stores the id the server acknowledged; the submission date is ignored.
     */
    private static MessagingSendCallbacks acknowledged(final AtomicReference<String> msgId) {
        return new MessagingSendCallbacks() {
            @Override
            public void onMessagingAcknowledged(Messaging messaging, String id, Date submitted) {
                msgId.set(id);
            }
        };
    }

    /**
     * Stores the File the SDK reports as downloaded, which is then read with text.
     */
    private static MessagingFileDownloadCallbacks downloaded(final AtomicReference<File> into) {
        return new MessagingFileDownloadCallbacks() {
            @Override
            public void onMessagingFileDownloaded(Messaging messaging, MessagingReceivedFileDetails details, File file) {
                into.set(file);
            }
        };
    }

    /**
     * Shared success callback for Contacts calls that report nothing but success.
     */
    private static ContactsGenericCallbacks done(final AtomicReference<Boolean> ok) {
        return new ContactsGenericCallbacks() {
            @Override
            public void onSuccess(Contacts contacts) {
                ok.set(true);
            }
        };
    }

    /** A message and a file reach the other user, stay in the archive; an unread message is recalled. */
    @Test
    public void messagingDeliversArchivesRecallsAndTransfersFiles() throws Exception {
        QuaroroSdk ana = signIn("client.ana.l2");
        List<MessagingReceivedMessage> received = new CopyOnWriteArrayList<>();
        List<MessagingReceivedFileDetails> offers = new CopyOnWriteArrayList<>();
        // Ana registers receive callbacks before sending, so her own copy of the file lands in
        // offers.
        ana.getMessaging().setCallbacks(receiving(received, offers));
        AtomicReference<String> msgId = new AtomicReference<>();
        ana.getMessaging().sendToDestination("client.bia.l2", "Bom dia", null, acknowledged(msgId));
        // The acknowledged id of the message to client.bia.l2, checked later against what Bia
        // receives.
        String id = await(msgId);
        // client.caio.l2 never signs in, so the recall below must find this message unread.
        ana.getMessaging().sendToDestination("client.caio.l2", "Ligue-me", null, acknowledged(msgId));
        final AtomicReference<Boolean> unread = new AtomicReference<>();
        // await(msgId) here takes the second acknowledgement, since the first was consumed above.
        ana.getMessaging().recallMessage(await(msgId), new MessagingRecallCallbacks() {
            @Override
            public void onResult(Messaging messaging, boolean wasUnread) {
                unread.set(wasUnread);
            }
        });
        assertTrue(await(unread));
        // a copy to herself makes Ana's SDK upload the file while Bia is away
        ana.getMessaging().sendFileToDestinations(Arrays.asList("client.bia.l2", "client.ana.l2"),
                new MessagingFileSendDetails(file("extrato.txt", "saldo 10,00"), "text/plain", null, "Seu extrato"));
        AtomicReference<File> got = new AtomicReference<>();
        // first(offers) is Ana's own copy; accepting it into copia.txt must yield the uploaded
        // text.
        first(offers).accept(ana.getMessaging(), file("copia.txt", null), downloaded(got));
        assertEquals("saldo 10,00", text(await(got)));

        // Signing Bia in signs Ana out; the message and the offer for Bia were held by the server
        // until now.
        QuaroroSdk bia = signIn("client.bia.l2");
        // Bia's callbacks feed the same lists; offers is empty after Ana's copy was taken, so the
        // next offer is Bia's.
        bia.getMessaging().setCallbacks(receiving(received, offers));
        MessagingReceivedMessage message = first(received);
        assertEquals("Bom dia", message.getContent());
        assertEquals("client.ana.l2" + DOMAIN, message.getFrom());
        assertEquals(id, message.getMessageId());
        // Bia's offer carries the message text given in MessagingFileSendDetails.
        MessagingReceivedFileDetails offer = first(offers);
        assertEquals("Seu extrato", offer.getMessage());
        offer.accept(bia.getMessaging(), file("recebido.txt", null), downloaded(got));
        assertEquals("saldo 10,00", text(await(got)));

        final AtomicReference<List<MessagingArchivedMessage>> archive = new AtomicReference<>();
        bia.getMessaging().getArchivedMessages(new MessagingGetArchivedMessagesCallbacks() {
            @Override
            public void onResult(Messaging messaging, List<MessagingArchivedMessage> messages, boolean complete) {
                archive.set(messages);
            }
        });
        // The archive's first entry must be Ana's message, now DELIVERED.
        MessagingArchivedMessage archived = await(archive).get(0);
        assertEquals("Bom dia", archived.getContent());
        assertEquals("client.ana.l2" + DOMAIN, archived.getFrom());
        assertEquals(MessagingArchivedMessageStatus.DELIVERED, archived.getStatus());
        // The archived copy is fetched by the offer's transfer id into a third file and must hold
        // the same text.
        bia.getMessaging().retrieveArchivedFile(offer.getFileTransferId(), file("arquivado.txt", null), downloaded(got));
        assertEquals("saldo 10,00", text(await(got)));
    }

    /** A room made by one user, and its message, reach the other; both stay in the archive. */
    @Test
    public void groupChatRoomCarriesMessagesAndIsArchived() throws Exception {
        QuaroroSdk ana = signIn("client.ana.l3");
        final AtomicReference<String> room = new AtomicReference<>();
        // The room is created with Bia listed while she is signed out.
        ana.getGroupChat().createAdHocChatRoom("Investimentos", Collections.singletonList("client.bia.l3"), new GroupChatCreateRoomCallbacks() {
            @Override
            public void onGroupChatRoomCreated(GroupChat groupChat, String roomId) {
                room.set(roomId);
            }
        });
        String roomId = await(room);
        // The room reference is reused for the send acknowledgement; await(room) only waits for
        // it, and the id is not needed.
        ana.getGroupChat().sendToChatRoom(roomId, "Reunião às 10h", null, new GroupChatSendCallbacks() {
            @Override
            public void onGroupChatMessageAcknowledged(GroupChat groupChat, String msgId, Date submitted) {
                room.set(msgId);
            }
        });
        await(room);

        QuaroroSdk bia = signIn("client.bia.l3");
        final List<String> added = new CopyOnWriteArrayList<>();
        final List<GroupChatReceivedMessage> received = new CopyOnWriteArrayList<>();
        // Bia's callbacks are set after sign-in, yet the membership and the room message still
        // arrive, held from before.
        bia.getGroupChat().setCallbacks(new GroupChatCallbacks() {
            @Override
            public void onAddedToChatRoom(GroupChat groupChat, String roomId, String subject, GroupChat.ChatRoomType type, List<String> members, String groupId) {
                added.add(roomId + " " + subject + " " + members);
            }

            @Override
            public void onMessageReceived(GroupChat groupChat, String roomId, GroupChatReceivedMessage message) {
                received.add(message);
            }
        });
        // Bia also sets empty messaging callbacks, as each sign-in in the conferencing test does.
        bia.getMessaging().setCallbacks(new MessagingReceiveCallbacks());
        // Membership arrives as roomId, subject and the member list with DOMAIN added, joined by
        // spaces into one string.
        assertEquals(roomId + " Investimentos [client.ana.l3" + DOMAIN + ", client.bia.l3" + DOMAIN + "]", first(added));
        GroupChatReceivedMessage message = first(received);
        assertEquals(roomId, message.getRoomId());
        assertEquals("Reunião às 10h", message.getContent());
        assertFalse(message.isPrivateMessage());

        final AtomicReference<List<GroupChatArchivedRoomDetails>> rooms = new AtomicReference<>();
        bia.getGroupChat().getArchivedAdHocRooms(null, true, new GroupChatGetArchivedRoomsCallbacks() {
            @Override
            public void onGroupChatGetArchivedRoomsResult(GroupChat groupChat, List<GroupChatArchivedRoomDetails> records, boolean more) {
                rooms.set(records);
            }
        });
        // The first archived ad hoc room must be the one Ana created.
        GroupChatArchivedRoomDetails details = await(rooms).get(0);
        assertEquals(roomId, details.getRoomId());
        assertEquals("client.ana.l3" + DOMAIN, details.getCreator());
        final AtomicReference<List<GroupChatArchivedRoomEvent>> events = new AtomicReference<>();
        bia.getGroupChat().getArchivedRoomEvents(roomId, null, true, new GroupChatGetArchivedRoomEventsCallbacks() {
            @Override
            public void onGroupChatGetArchivedRoomEventsResult(GroupChat groupChat, List<GroupChatArchivedRoomEvent> records, boolean more) {
                events.set(records);
            }
        });
        // The first archived event is expected to be the message, so it is cast to
        // GroupChatArchivedRoomMessage.
        GroupChatArchivedRoomMessage archived = (GroupChatArchivedRoomMessage) await(events).get(0);
        assertEquals("Reunião às 10h", archived.getContent());
        assertEquals("client.ana.l3" + DOMAIN, archived.getFrom());
    }

    /** A shared group made by one user, the other invited and joining, seen in details, removed; user configuration kept. */
    @Test
    public void contactsGroupsJoinRemoveAndUserConfiguration() throws Exception {
        QuaroroSdk ana = signIn("client.ana.l4");
        final AtomicReference<String> created = new AtomicReference<>();
        ana.getContacts().createGroup("Família", ContactsGroupType.SHARED, new ContactsCreateGroupCallbacks() {
            @Override
            public void onSuccess(Contacts contacts, String groupId) {
                created.set(groupId);
            }
        });
        String groupId = await(created);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // The member is added by full id, name plus DOMAIN, while sign-in uses the plain name.
        ana.getContacts().addContactToGroup(groupId, "client.bia.l4" + DOMAIN, done(ok));
        // ok is consumed by each await, so the same reference serves every later Contacts call.
        await(ok);

        QuaroroSdk bia = signIn("client.bia.l4");
        // Bia joins, as MEMBER, the group she was added to while signed out.
        bia.getContacts().joinSharedGroup(groupId, SharedGroupContactType.MEMBER, done(ok));
        await(ok);
        final AtomicReference<Map<String, ContactGroupDetails>> groups = new AtomicReference<>();
        bia.getContacts().getMyGroups(new ContactsGetGroupsCallbacks() {
            @Override
            public void onSuccess(Contacts contacts, Map<String, ContactGroupDetails> details) {
                groups.set(details);
            }
        });
        assertEquals("Família", await(groups).get(groupId).getName());
        final AtomicReference<Object> contact = new AtomicReference<>();
        // Puts the details when found and the string "none" otherwise, so a not-found answer still
        // ends the wait with a non-null value.
        ContactsGetContactDetailsCallbacks details = new ContactsGetContactDetailsCallbacks() {
            @Override
            public void onSuccess(Contacts contacts, boolean found, ContactsGroupType type, ContactDetails details) {
                contact.set(found ? details : "none");
            }
        };
        // The two-argument lookup returns Bia's own entry in the group, read as
        // SharedGroupContactDetails.
        bia.getContacts().getContactDetails(groupId, details);
        SharedGroupContactDetails own = (SharedGroupContactDetails) await(contact);
        assertEquals(SharedGroupContactStatus.ACCEPTED, own.getStatus());
        assertEquals(SharedGroupContactType.MEMBER, own.getType());
        ContactsUserConfiguration config = new ContactsUserConfiguration();
        // allowDefault is set to false, then read back through getUserConfig to show it was
        // stored.
        config.setAllowDefault(false);
        bia.getContacts().setUserConfig(config, done(ok));
        await(ok);
        final AtomicReference<Boolean> allowDefault = new AtomicReference<>();
        bia.getContacts().getUserConfig(new ContactsGetUserConfigCallbacks() {
            @Override
            public void onSuccess(Contacts contacts, ContactsUserConfiguration config) {
                allowDefault.set(config.getAllowDefault());
            }
        });
        assertFalse(await(allowDefault));

        // Ana signs back in to remove Bia; the same details callback then reports the entry as not
        // found.
        ana = signIn("client.ana.l4");
        ana.getContacts().removeContactFromGroup(groupId, "client.bia.l4" + DOMAIN, done(ok));
        await(ok);
        ana.getContacts().getContactDetails(groupId, "client.bia.l4" + DOMAIN, details);
        assertEquals("none", await(contact));
    }

    /** One user's presentity reaches the other when subscribing, can be read, and is deleted. */
    @Test
    public void presenceReachesSubscriberAndIsDeleted() throws Exception {
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        // One callback for all Presence calls that only report success; ok is consumed on each
        // await.
        PresenceGenericCallbacks done = new PresenceGenericCallbacks() {
            @Override
            public void onSuccess(Presence presence) {
                ok.set(true);
            }
        };
        final AtomicReference<List<Presentity>> got = new AtomicReference<>();
        PresenceGetPresentitiesCallbacks read = new PresenceGetPresentitiesCallbacks() {
            @Override
            public void onSuccess(Presence presence, List<Presentity> presentities) {
                got.set(presentities);
            }
        };
        // A list of the plain user name for subscribe and getPresentities; the presentities come
        // back with DOMAIN added.
        List<String> anas = Collections.singletonList("client.ana.l5");
        QuaroroSdk ana = signIn("client.ana.l5");
        // Ana publishes a single status field before signing out.
        ana.getPresence().setOwnPresentity(Collections.singletonMap("status", "disponível"), new PresenceSetOptions(null, false), done);
        await(ok);

        QuaroroSdk bia = signIn("client.bia.l5");
        final List<Presentity> seen = new CopyOnWriteArrayList<>();
        // onPresentity may deliver several presentities at once; all are queued in seen.
        bia.getPresence().setCallbacks(new PresenceCallbacks() {
            @Override
            public void onPresentity(Presence presence, List<Presentity> presentities) {
                seen.addAll(presentities);
            }
        });
        // The subscription delivers Ana's stored presentity through onPresentity into seen.
        bia.getPresence().subscribe(anas, null, done);
        Presentity p = first(seen);
        assertEquals("client.ana.l5" + DOMAIN, p.getUser());
        assertEquals("disponível", p.getFields().get("status"));
        bia.getPresence().getPresentities(anas, null, read);
        assertEquals("disponível", await(got).get(0).getFields().get("status"));

        // Ana signs back in to delete her presentity; a read after that returns an empty list.
        ana = signIn("client.ana.l5");
        ana.getPresence().deleteOwnPresentity(done);
        await(ok);
        ana.getPresence().getPresentities(anas, null, read);
        assertTrue(await(got).isEmpty());
    }

    /** A conference made by one user, joined by both, its owner mutes and kicks the other, as its details show. */
    @Test
    public void conferencingCreateJoinMuteKick() throws Exception {
        String service = "conferencia" + DOMAIN;
        QuaroroSdk ana = signIn("client.ana.l6");
        ana.getMessaging().setCallbacks(new MessagingReceiveCallbacks());
        final AtomicReference<String> created = new AtomicReference<>();
        new Conferencing(ana, service).createConference(new CreateConferenceCallbacks() {
            @Override
            public void onSuccess(String conferenceId) {
                created.set(conferenceId);
            }
        });
        final String id = await(created);

        QuaroroSdk bia = signIn("client.bia.l6");
        bia.getMessaging().setCallbacks(new MessagingReceiveCallbacks());
        // Bia joins and is signed out at the next sign-in; the check below expects her still to be
        // counted as a participant.
        new Conferencing(bia, service).joinConference(id, null, null);

        ana = signIn("client.ana.l6");
        ana.getMessaging().setCallbacks(new MessagingReceiveCallbacks());
        final Conferencing anas = new Conferencing(ana, service);
        // Ana's own session, used below to mute and kick.
        final ConferenceSession session = anas.joinConference(id, null, null);
        final AtomicReference<ConferenceDetails> details = new AtomicReference<>();
        final GetConferenceDetailsCallbacks read = new GetConferenceDetailsCallbacks() {
            @Override
            public void onSuccess(boolean exists, ConferenceDetails conferenceDetails) {
                details.set(conferenceDetails);
            }
        };
        // The outer await repeats this Callable: each call asks for the details again and returns
        // null until two participants are counted and the session has a WebRTC session, and each
        // round's inner await has its own ten-second limit.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                anas.getConferenceDetails(id, read);
                return await(details).getNumParticipants() == 2 && session.getWebrtcSession() != null ? true : null;
            }
        });
        final AtomicReference<String> outcome = new AtomicReference<>();
        // Success stores "ok" and an error stores its description, so one reference carries either
        // outcome.
        ConferencingGenericCallbacks told = new ConferencingGenericCallbacks() {
            @Override
            public void onSuccess() {
                outcome.set("ok");
            }

            @Override
            public void onError(String error, String description) {
                outcome.set(description);
            }
        };
        List<String> bias = Collections.singletonList("client.bia.l6");
        session.mute(bias, told);
        assertEquals("ok", await(outcome));
        session.kick(bias, told);
        assertEquals("ok", await(outcome));
        // After the kick the details must count only Ana.
        anas.getConferenceDetails(id, read);
        assertEquals(1, await(details).getNumParticipants());
        // Kicking a user who has already left must fail with the description NotParticipant.
        session.kick(bias, told);
        assertEquals("NotParticipant", await(outcome));
    }
}

/*
 * Bridges Java to a native WebSocket library through static native methods and one single-threaded
 * scheduled executor. initialise must run first: it writes a PEM file of the device's CA
 * certificates, initialises the native side, and schedules serviceNDK every 5 ms on that same
 * thread. The connect, send and disconnect paths hand their native work to that thread and keep
 * one WebsocketClient per native client ID in clients. The onClient methods update that map and
 * pass events to each client's WebsocketCallbacks through runOnUiThread, so those callbacks run on
 * the main thread.
 */
package com.quaroro.acisionsdk.impl.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.quaroro.acisionsdk.impl.NetworkInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class WebsocketHandler {

    private static final String TAG = "ASDK-WebsocketHandler";
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    // libwebsockets JNI executor
    private static ScheduledExecutorService jniExecutor;

    /**
     * Read by the certificate step, which runs inside the setup task on the executor.
     */
    private static Context applicationContext;

    /**
     * A cached pool created together with the executor; this class only hands it out through
     * getRestExecutor and shuts it down in closeSync.
     */
    private static ExecutorService restExecutor;

    /**
     * WampConnection also schedules its call timeouts here, so they share one thread with the
     * native service loop.
     */
    public static ScheduledExecutorService getExecutor() {
        return jniExecutor;
    }

    public static ExecutorService getRestExecutor() {
        return restExecutor;
    }


    /**
     * Maps each nonzero native client ID to its state; an entry is added after a successful
     * connect and removed on disconnect, error or close.
     */
    static Map<Long, WebsocketClient> clients = Collections.synchronizedMap(new HashMap<Long, WebsocketClient>());
    private static volatile boolean closed = false;

    /**
     * runOnUiThread compares the current thread with this to choose between running a task inline
     * and posting it.
     */
    private static final Thread mainThread = Looper.getMainLooper().getThread();
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Blocks the caller until the setup task has finished on the executor. The executors are
     * recreated only when missing or shut down, so calling again after closeSync works. Returns
     * false if native init fails or the task throws, and the service loop is scheduled only after
     * native init succeeds.
     */
    public static boolean initialise(Context context_in){
        Log.d(TAG, String.format("Initialising libwebsockets"));

        applicationContext = context_in;

        if (jniExecutor == null || jniExecutor.isShutdown()) {
            jniExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, TAG + "-JNIExecutor");
                }
            });
            restExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, TAG + "-RestExecutor");
                }
            });
        }

        boolean result = false;
        try {
            result = jniExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    String certsFile = createRootCertificates(applicationContext);
                    if (!initialiseNDK(certsFile, NetworkInterface.USER_AGENT)) {
                        return false;
                    }
                    // Scheduling from inside the task keeps the loop on the single executor
                    // thread, so serviceNDK never overlaps the connect, send or disconnect tasks.
                    jniExecutor.scheduleAtFixedRate(new Runnable() {
                        public void run() {
                            serviceNDK(0);
                        }
                    }, 0, 5, TimeUnit.MILLISECONDS);
                    return true;
                }
            }).get();
        } catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException ex) {
            Log.e(TAG, "Exception during initialise", ex);
        }
        Log.d(TAG, String.format("Initialised libwebsockets: %b", result));
        return result;
    }

    /**
     * The native close runs on the calling thread before the executors stop. shutdownNow also
     * drops the 5 ms service loop and any queued tasks, and later submits are rejected and logged
     * by the methods below.
     */
    public static void closeSync(){
        Log.d(TAG, "Closing libwebsockets");
        try {
            closed = true;
            WebsocketHandler.closeNDK();
            jniExecutor.shutdownNow();
            restExecutor.shutdownNow();
        } catch (Exception ex) {
            Log.w(TAG, "Exception during close", ex);
        }
        Log.d(TAG, "Closed libwebsockets");
    }

    /**
     * Blocks until the native connect returns. A zero ID means failure and nothing is registered.
     * The result is also 0 when the task throws or is rejected.
     */
    public static long clientConnect(final String address, final int port, final int ssl, final String path, final String host,
                                     final String origin, final String protocol, final WebsocketCallbacks callbacks) {
        long tempClientID = 0L;
        try {
            tempClientID = jniExecutor.submit(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return WebsocketHandler.clientConnectNDK(address, port, ssl, path, host, origin, protocol);
                }
            }).get();
            if (tempClientID != 0) {
                clients.put(tempClientID, new WebsocketClient(tempClientID, callbacks));
            }
        } catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException ex) {
            Log.e(TAG, "Exception during clientConnect", ex);
        }
        return tempClientID;
    }

    /**
     * Does not wait: the client is removed on the executor before a write is requested, so the
     * next writeable callback finds no client and returns -1. Unknown IDs are ignored.
     */
    public static void clientDisconnect(final long clientID) {
        try {
            jniExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    WebsocketClient client = clients.remove(clientID);
                    if (client != null) {
                        clientRequestWriteNDK(clientID);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            Log.e(TAG, "Exception during clientDisconnect", ex);
        }
    }

    /**
     * The first lookup gives the caller false for an unknown ID. The second, on the executor,
     * covers a client removed in the meantime. A result of true means only that the task was
     * submitted.
     */
    public static boolean clientSend(final long clientID, final String message) {
        WebsocketClient client = clients.get(clientID);
        if (client == null) {
            return false;
        }
        try {
            jniExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    WebsocketClient client = clients.get(clientID);
                    if (client != null) {
                        client.send(message);
                        clientRequestWriteNDK(clientID);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            Log.e(TAG, "Exception during clientSend", ex);
        }
        return true;
    }

    /**
     * Rebuilds the bundle when it is missing or older than MAX_CERTIFICATES_FILE_AGE, and
     * otherwise reuses it. Writing to a temporary file and then renaming it means a write that
     * fails partway leaves the earlier bundle in place. Any exception makes it return null, which
     * initialise passes on to initialiseNDK.
     */
    protected static String createRootCertificates(Context ctx) {

        String filename = "RootCerts.catemp";
        String finalFilename = "RootCerts.ca";
        File finalFile = ctx.getFileStreamPath(finalFilename);
        long age = 0L;
        boolean exists = finalFile.exists();
        if (exists) {
            Date d = new Date();
            age = d.getTime() - finalFile.lastModified();
            Log.d(TAG, "Certificates file age: " + age);

        }

        if (!exists || age > MAX_CERTIFICATES_FILE_AGE) {
            Log.d(TAG, "Generating certificates file.");
            FileOutputStream fos = null;
            try {
                fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                String certStr = "";
                // AndroidCAStore lists the device's trusted CA certificates; load(null, null)
                // opens it without a stream or password.
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    // Each certificate is appended to the file as its own PEM block.
                    certStr = convertToPem(cert);
                    fos.write(certStr.getBytes());
                }
                fos.close();
                File temp = ctx.getFileStreamPath(filename);
                temp.renameTo(finalFile);
                Log.d(TAG, "Certificate Filename: " + ctx.getFileStreamPath(finalFilename).getAbsolutePath());

            } catch (Exception e) {
                Log.d(TAG, "Got an exception creating certificates", e);
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
        }
        return ctx.getFileStreamPath(finalFilename).getAbsolutePath();
    }

    /**
     * Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
     * line.
     */
    protected static String convertToPem(X509Certificate cert) throws CertificateEncodingException {
        String cert_begin = "-----BEGIN CERTIFICATE-----\n";
        String end_cert = "-----END CERTIFICATE-----\n";
        byte[] derCert = cert.getEncoded();
        String pemCertPre = new String(Base64.encode(derCert, Base64.DEFAULT));
        String pemCert = cert_begin + pemCertPre + end_cert;
        return pemCert;
    }


    public static native boolean initialiseNDK(String certFile, String useragent);
    public static native long clientConnectNDK(String address, int port, int ssl, String path, String host,
                                               String origin, String protocol);
    public static native int clientRequestWriteNDK(long clientID);
    public static native int clientSendNDK(long clientID, byte[] message, long userData);
    public static native int serviceNDK(int timeout);
    public static native void closeNDK();

    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long MAX_CERTIFICATES_FILE_AGE = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Returns -1 for an unknown ID and 0 otherwise. The client is looked up again on the main
     * thread, so if it was removed before the posted task runs, no callback fires.
     */
    private static int onClientEstablished(long clientID) {
        WebsocketClient client = clients.get(clientID);
        if (client == null) {
            return -1;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebsocketClient client = clients.get(clientID);
                if (client != null){
                    client.callbacks.onEstablished();
                }
            }
        });
        return 0;
    }

    /**
     * Unlike the established case, the client is removed here and captured, so its onError still
     * runs after removal, and a later error or close for the same ID finds nothing.
     */
    private static int onClientError(long clientID) {
        Log.d(TAG, "Got an onClientError");
        final WebsocketClient client = clients.remove(clientID);
        if (client != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    client.callbacks.onError();
                }
            });
        }
        return 0;
    }

    private static int onClientClosed(long clientID) {
        Log.d(TAG, "Got an onClientClosed");
        final WebsocketClient client = clients.remove(clientID);
        if (client != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    client.callbacks.onClosed();
                }
            });
        }
        return 0;
    }

    /**
     * Sends at most one queued message per call and requests another write while messages remain,
     * so a queue of three takes three writeable callbacks. userData is passed unchanged to
     * clientSendNDK.
     */
    private static int onClientWriteable(long clientID, long userData) {
        WebsocketClient client = clients.get(clientID);
        if (client == null) {
            return -1;
        }
        String message = client.sendRemoveFromFront();
        if (message != null){
            clientSendNDK(clientID, message.getBytes(CHARSET_UTF8), userData);
        }
        if (client.sendQueueSize() > 0) {
            clientRequestWriteNDK(clientID);
        }
        return 0;
    }

    /**
     * remaining counts the bytes still to come for the current message; fragments are appended
     * until it reaches 0, and then the whole text is posted. For example, 10 bytes with 4
     * remaining, then 4 bytes with 0 remaining, give one 14-byte message.
     */
    private static int onClientReceive(byte[] buffer, long clientID, int remaining) {
        Log.d(TAG, String.format("Received %d remaining %d bytes for client ID %d",
                buffer.length,
                remaining,
                clientID));

        final String messageComplete;
        final WebsocketClient client = clients.get(clientID);
        if (client == null) {
            Log.e(TAG, "Unknown client");
            return -1;
        }
        client.receieveAdd(buffer);
        if (remaining == 0) {
            messageComplete = client.receiveGet();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebsocketClient client = clients.get(clientID);
                    if (client != null) {
                        client.callbacks.onReceived(messageComplete);
                    }
                }
            });
            // The string was built before this, so the posted task keeps its own text while the
            // buffer is emptied for the next message.
            client.receiveClear();
        }
        return 0;
    }

    /**
     * On the main thread the task runs at once, inside the caller; from any other thread it is
     * queued on the main Looper and runs later.
     */
    public static void runOnUiThread(Runnable r) {
        if (Thread.currentThread() != mainThread) {
            mainThreadHandler.post(r);
        }
        else {
            r.run();
        }
    }
}

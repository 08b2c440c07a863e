package com.valmenex.termius.libtermius.wrappers;

import android.util.SparseArray;

import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * Carries what a connection needs the user to see or answer (progress, failure, a username or
 * passphrase prompt, a host chain) from SshOptions to the screen showing the connection. Requests
 * are kept by connection id until they are replaced, so a screen opened later still finds them.
 */
public class LibTermiusInfoActivityController {

    public interface OnInfoRequestListener {
        void onInfoRequest(InfoActivityRequest request);
    }

    public static class InfoActivityRequest {
        public enum Type {
            PROGRESS, SUCCESS, FAILED, PROMPT_USERNAME, PROMPT_PASSPHRASE, PROMPT_HOST_CHAIN, PROMPT_CONNECTION_TYPE
        }

        private final int mId;
        private final Type mType;
        private final String mMessage;
        private final SshOptions.LibTermiusResultListener mResultListener;

        private ChainingHost mHostChain;
        private Connection mConnection;

        public InfoActivityRequest(int id, Type type, String message,
                                   SshOptions.LibTermiusResultListener resultListener) {
            mId = id;
            mType = type;
            mMessage = message;
            mResultListener = resultListener;
        }

        /** A host chain to go through before the connection: the jump hosts and the connection. */
        public InfoActivityRequest(int id, ChainingHost hostChain, Connection connection,
                                   SshOptions.LibTermiusResultListener resultListener) {
            this(id, Type.PROMPT_HOST_CHAIN, null, resultListener);
            mHostChain = hostChain;
            mConnection = connection;
        }

        public ChainingHost getHostChain() {
            return mHostChain;
        }

        public Connection getConnection() {
            return mConnection;
        }

        public int getId() {
            return mId;
        }

        public Type getType() {
            return mType;
        }

        public String getMessage() {
            return mMessage;
        }

        /** Where the user's answer goes (retry, passphrase, identity, cancel). */
        public SshOptions.LibTermiusResultListener getResultListener() {
            return mResultListener;
        }
    }

    private final SparseArray<InfoActivityRequest> mRequests = new SparseArray<>();
    private OnInfoRequestListener mListener;

    public LibTermiusInfoActivityController() {
    }

    public synchronized void setOnInfoRequestListener(OnInfoRequestListener listener) {
        mListener = listener;
    }

    public void post(InfoActivityRequest request) {
        OnInfoRequestListener listener;
        synchronized (this) {
            mRequests.put(request.getId(), request);
            listener = mListener;
        }
        if (listener != null) {
            listener.onInfoRequest(request);
        }
    }

    public synchronized InfoActivityRequest getRequest(int id) {
        return mRequests.get(id);
    }

    public synchronized void removeRequest(int id) {
        mRequests.remove(id);
    }
}

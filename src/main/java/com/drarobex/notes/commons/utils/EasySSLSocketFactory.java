/*
 * Supplies TLS sockets for the Apache HTTP client, creating one TLS context lazily and reusing it
 * for every socket. Each socket, new or layered over an existing one, completes its handshake and
 * passes the platform's default host name check before it is returned; a failed check closes the
 * socket and throws.
 */
package com.drarobex.notes.commons.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Layered socket factory whose TLS context uses the platform's default trust managers.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

    /**
     * Created on first use by getSslContext and kept for the factory's lifetime.
     */
    private SSLContext sslContext = null;

    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            context.init(null, null, new SecureRandom());
            return context;
        } catch (Exception e) {
            // Only the message survives; the original exception is not kept as the cause.
            throw new IOException(e.getMessage());
        }
    }

    private static void verifyHostname(SSLSocket socket, String host) throws IOException {
        // The handshake must finish first so the session holds the peer certificates the verifier
        // checks.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name " + host + " could not be verified");
        }
    }

    public SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            this.sslContext = createSslContext();
        }
        return sslContext;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must already be an SSLSocket, or the cast throws ClassCastException.
        SSLSocket sslSocket = (SSLSocket) ((sock != null) ? sock : createSocket());

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }

        // The read timeout is set only after connecting, and verification runs last, so the
        // handshake it triggers is bounded by that timeout.
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Every socket is reported as secure, whatever is passed.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // All instances compare equal, and hashCode matches that by hashing the class.
        return ((obj != null) && obj.getClass().equals(EasySSLSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return EasySSLSocketFactory.class.hashCode();
    }
}

/*
 * Wraps another SSLSocketFactory: every createSocket variant delegates, then restrict narrows the
 * new socket's enabled protocols, and cipher suite queries pass straight through. Restricting
 * right after creation still takes effect because a TLS socket does not handshake until it is
 * first used or started.
 */
package com.sylatix.mpsdk.httpmanager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory whose sockets speak only the given protocols (TLSv1.2 for the library).
 */
public final class ProtocolRestrictingSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final String[] protocols;

    public ProtocolRestrictingSocketFactory(SSLSocketFactory delegate, String[] protocols) {
        this.delegate = delegate;
        // The array is stored as given; setEnabledProtocols rejects null or an unsupported name
        // with IllegalArgumentException, at socket creation time.
        this.protocols = protocols;
    }

    private Socket restrict(Socket socket) {
        // A socket that is not an SSLSocket comes back untouched.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return restrict(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return restrict(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return restrict(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return restrict(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return restrict(delegate.createSocket(address, port, localAddress, localPort));
    }
}

/*
 * Network helpers for an Android app: a connectivity check, a way to make OkHttp use TLS 1.2 on
 * older Android versions, and lookups of the device's MAC and IP address. The TLS path builds an
 * SSLContext with the platform's default trust manager. It wraps that context's socket factory in
 * Tls12SocketFactory so every SSL socket is set to TLS 1.2 only, and limits the client's
 * connection specs to match. The address lookups walk the network interfaces in the order the
 * system lists them and return "" when nothing matches or the lookup throws.
 */
package com.bm.sc.util.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class Connections {

    /** True when the active network is connected (or connecting). */
    public static boolean isConnectingToInternet(Context context) {
        // getSystemService can return null, which is reported as no connection.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Android 4.1 to 4.4 support TLS 1.2 but leave it off. There the client gets a socket factory
     * that turns it on, and TLS 1.2 is required on https (plain http still allowed). On Lollipop
     * and later the builder is returned unchanged.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        // SDK 16 to 20 covers Jelly Bean through KitKat; older and newer versions get no change.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's installed CA certificates.
                tmf.init((KeyStore) null);
                // OkHttp needs the trust manager alongside the socket factory, so the first one is
                // passed both to the context and to the builder.
                X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);

                // Keeps the MODERN_TLS cipher suites but allows only TLS 1.2, matching what
                // Tls12SocketFactory enables on each socket.
                ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2).build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(tls12);
                // Without CLEARTEXT in the list the client would refuse http URLs.
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception e) {
                // the platform defaults stay in place
            }
        }
        return builder;
    }

    /** MAC address of the named interface (or of the first one with an address when null). */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name match ignores case, so "WLAN0" finds "wlan0"; interfaces without a
                // hardware address, such as loopback, are skipped.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Formatting a Byte with %02X treats it as unsigned, so bytes {0x02, 0xA3}
                    // give "02:A3".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // no address to report
        }
        return "";
    }

    /** First non-loopback address, IPv4 or IPv6 (without its zone suffix), or "". */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String text = addr.getHostAddress();
                    // Only IPv6 text contains a colon.
                    boolean isIPv4 = text.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) return text;
                    if (!useIPv4 && !isIPv4) {
                        int zone = text.indexOf('%');
                        // Link-local IPv6 text carries a zone after '%': "fe80::1%wlan0" becomes
                        // "FE80::1".
                        return (zone < 0 ? text : text.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            // no address to report
        }
        return "";
    }

    /** Turns TLS 1.2 on for every socket the wrapped factory makes. */
    private static class Tls12SocketFactory extends SSLSocketFactory {
        private static final String[] TLS_V12_ONLY = {"TLSv1.2"};
        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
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
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        private Socket patch(Socket s) {
            // setEnabledProtocols replaces the whole list, so TLS 1.0 and 1.1 are off on these
            // sockets; any socket that is not an SSLSocket is returned unchanged.
            if (s instanceof SSLSocket) ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            return s;
        }
    }
}

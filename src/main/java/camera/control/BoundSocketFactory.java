/*
 * Creates sockets for Apache HttpClient so that, on Android 5.0 (API 21) and later, HTTP traffic
 * can go over a Wi-Fi network. createSocket first tries a socket from the first Wi-Fi network's
 * own socket factory and otherwise falls back to PlainSocketFactory. Connecting and the isSecure
 * check are always handed to the plain factory, whichever factory made the socket.
 */
package camera.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

public class BoundSocketFactory implements SocketFactory {
    private Context context;
    private SocketFactory plainFactory;

    public BoundSocketFactory(Context context) {
        plainFactory = null;
        this.context = null;

        this.context = context;
        plainFactory = PlainSocketFactory.getSocketFactory();
    }

    // Creates a socket on the first WiFi network found, or null if there is none.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Socket createBoundSocket() throws IOException {
        // With no context there is no ConnectivityManager to ask, so createSocket falls back to a
        // plain socket.
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Networks are checked in the order getAllNetworks returns them, and the first one with
        // Wi-Fi transport is used even if others have it too.
        for(Network network : connectivityManager.getAllNetworks()) {
            // getNetworkCapabilities can return null for a network the system no longer knows,
            // hence the null check.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                javax.net.SocketFactory wifiFactory = network.getSocketFactory();
                try {
                    return wifiFactory.createSocket();
                } catch(SocketException e) {
                    // A SocketException here gives null rather than trying the next network, and
                    // createSocket then makes a plain socket; other IOExceptions propagate to the
                    // caller.
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        if (plainFactory == null) {
            return null;
        }
        // The socket passed in may come from the Wi-Fi factory; the plain factory only connects it
        // and does not create a new one.
        return plainFactory.connectSocket(sock, host, port, localAddress, localPort, params);
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket result = null;
        // Network and its socket factory exist only from API 21, so older devices go straight to a
        // plain socket.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = createBoundSocket();
        }
        if(result != null) {
            return result;
        }
        return plainFactory.createSocket();
    }

    @Override
    public boolean isSecure(Socket sock) {
        return plainFactory.isSecure(sock);
    }
}

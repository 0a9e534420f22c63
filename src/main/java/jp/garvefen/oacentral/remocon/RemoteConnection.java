/*
 * Forwards packets and errors from the PacketReader base class to one ConnectionListener. Until
 * setListener is given a listener, or after it is set to null, both callbacks are dropped.
 */
package jp.garvefen.oacentral.remocon;

import android.content.Context;

import java.util.EventListener;

import camera.control.PacketReader;

public class RemoteConnection extends PacketReader {
    public interface ConnectionListener extends EventListener
    {
        void onData(int eventType, int groupType, byte[] data);
        void onError(Exception error);
    }

    private ConnectionListener listener = null;

    public RemoteConnection(Context context, String address, int port) {
        super(context, address, port);
    }

    /**
     * Replaces any earlier listener, since only one receives callbacks.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onPacket(int eventType, int groupType, byte[] data) {
        if (listener != null) {
            listener.onData(eventType, groupType, data);
        }
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }
}

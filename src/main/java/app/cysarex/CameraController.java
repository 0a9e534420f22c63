/*
 * Drives a camera over Bluetooth LE by framing commands into byte packets and handing them to a
 * BleGattClient. startSession must run first because it creates the client. While the client is
 * null, every method that talks to the camera does nothing, or returns -1. Each send method builds
 * a packet with buildPacket and reports the outgoing bytes to the listener with the stored device
 * name and callback ID. It then writes the packet under a 16-bit ID formed from the command and
 * sub-command. The sequence counter, device name, callback ID and listener are state shared by all
 * these calls.
 */
package app.cysarex;

import android.content.Context;
import android.os.Build;

import app.ble.BleGattClient;

import java.io.UnsupportedEncodingException;

/**
 * カメラとの通信を行うコントローラークラスです。
 */
public class CameraController {

    /**
     * Packet sequence number, starting at 1 and advanced by buildPacket for every packet; as a
     * Java byte it wraps from 127 to -128.
     */
    private byte sequence = 1;
    private Context           context = null;
    private CameraListener    listener = null;
    private BleGattClient      client = null;
    /**
     * Name given to the listener with each outgoing packet; setDeviceName stores it even when no
     * client exists.
     */
    private String            deviceName = "" ;
    /**
     * ID handed back to the listener; it stays -1 until startSession stores one, and probe sets it
     * back to -1.
     */
    private int               callbackId = -1;

    public CameraController(Context context) {
        this.context = context;
    }

    /**
     * 通信を開始します。API レベル 18 未満では 0x81 を返します。
     *
     * @param callbackId リスナーに返される ID
     */
    public int startSession( int callbackId ) {
        // Stored before the API check, so later listener calls carry this ID even when the session
        // could not start.
        this.callbackId = callbackId;
        int result;
        // BLE GATT client support needs API level 18, so older systems get 0x81 and no client is
        // created.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            result = 0x81;
        } else {
            // Each call replaces any earlier client with a new one.
            this.client = new BleGattClient(this.context);
            // A listener set before the session starts is copied onto the new client here;
            // setListener covers the opposite order.
            if( this.listener != null ) {
                this.client.setCallback( this.listener );
            }
            result = this.client.checkAdapterState(callbackId);
        }
        return result;
    }

    /**
     * デバイス名を設定します。
     *
     * @param name 対象デバイス名
     */
    public int setDeviceName( String name ) {
        int result = -1;
        // Without a client (startSession not run, or the API level too low), no connection is
        // attempted and -1 is returned, but the name is still kept.
        if( this.client != null ) {
            result = this.client.connect(name);
        }
        this.deviceName = name;
        return result;
    }

    /**
     * 通信を開始できるかを調べます。
     *
     * @return 開始結果が 0x81 以外の場合は <b>true</b>
     */
    public boolean probe() {
        // This passes -1 as the callback ID, overwriting any ID from an earlier startSession. It
        // returns true when the API level is high enough and checkAdapterState did not report
        // 0x81.
        int result = this.startSession(-1);
        this.finalize();
        return (0x81 != result);
    }

    /**
     * コマンド 0x0F / 0x01 (電源オン) を送信します。
     */
    public boolean powerOn() {
        if( this.client != null ) {
            byte[] packet = this.buildPacket( 0x000F, 1, new byte[] { 0x02 } );
            if( this.listener != null ) {
                // The listener sees the outgoing packet before it is written, tagged with packet
                // type 0x0081 like every other send here.
                this.listener.onPacketReceived(
                        this.deviceName, 0x0F01, 0x0081, packet, this.callbackId
                );
            }
            // 3841 is 0x0F01, the same ID that is reported to the listener.
            this.client.writeData( 3841, packet );
        }
        // True is returned whether or not a client existed, so it does not reflect the write
        // result.
        return true;
    }

    @Override
    public void finalize() {
        if( this.client != null ) {
            // Delegates to the client's own cleanup; probe relies on this for the client it has
            // just created.
            this.client.finalize();
        }
    }

    /**
     * カメラの BLE 名を送信します。先頭 9 バイトまでが送られます。
     *
     * @param name BLE 名
     */
    public boolean setLocalName( String name ) {
        if( this.client != null ) {
            // Fixed 9-byte field: shorter names are padded with zero bytes and longer ones are
            // cut, so a 12-byte name keeps only its first 9 bytes.
            byte[] data = new byte[9];
            try {
                byte[] src = name.getBytes("UTF-8");
                System.arraycopy( src, 0, data, 0,
                                  Math.min( data.length, src.length )
                                );
            } catch( UnsupportedEncodingException ex ) {
                // If encoding fails, the all-zero buffer is still sent.
                ex.printStackTrace();
            }
            byte[] packet = this.buildPacket( 0x0013, 1, data );
            if( this.listener != null ) {
                this.listener.onPacketReceived(
                        this.deviceName, 0x1301, 0x0081, packet, this.callbackId
                );
            }
            this.client.writeData( 0x1301, packet );
        }
        return true;
    }

    /**
     * コマンド 0x0F / 0x01 (電源オン) を送信し、応答を timeout ミリ秒待ちます。
     */
    public boolean powerOn( int timeout ) {
        if( this.client != null ) {
            byte[] packet = this.buildPacket( 0x000F, 1, new byte[] { 0x02 } );
            if( this.listener != null ) {
                this.listener.onPacketReceived(
                        this.deviceName, 0x0F01, 0x0081, packet, this.callbackId
                );
            }
            // Same packet as powerOn(); the timeout in milliseconds is passed on to the client's
            // write.
            this.client.writeData( 3841, packet, timeout );
        }
        return true;
    }

    /**
     * リスナーを設定します。
     *
     * @param listener コールバック
     */
    public void setListener( CameraListener listener ) {
        this.listener = listener;
        // Also pushed to an existing client, so the listener takes effect whether it is set before
        // or after startSession.
        if( this.client != null ) {
            this.client.setCallback( listener );
        }
    }

    /**
     * カメラに新しいパスコードを設定します。
     *
     * @param passcode パスコード
     */
    public boolean setPasscode( String passcode ) {
        if( this.client != null ) {
            byte[] data = null;
            try {
                data = passcode.getBytes("UTF-8");
            } catch( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
            // Only an encoding failure leaves data null; then nothing is sent and false is
            // returned.
            if( data == null ) {
                return false;
            }
            byte[] packet = this.buildPacket( 0x000C, 1, data );
            if( this.listener != null ) {
                this.listener.onPacketReceived(
                        this.deviceName, 0x0C01, 0x0081, packet, this.callbackId
                );
            }
            // 3073 is 0x0C01; authPasscode uses the same command with sub-command 2, giving 3074.
            this.client.writeData( 3073, packet );
        }
        return true;
    }

    /**
     * カメラに接続します。
     */
    public void connect( String nameFilter, int scanTime ) {
        if( this.client != null ) {
            // Scanning needs the client from startSession; without it the call is ignored.
            this.client.startScan( nameFilter, scanTime );
        }
    }

    /**
     * コマンド 0x1B / 0x01 (パスコード設定済みかの確認) をデータなしで送信します。
     */
    public boolean confirmPasscode() {
        if( this.client != null ) {
            // Null data gives an empty payload: an 8-byte packet with length byte 3 and checksum
            // 0x1B+1+1 = 0x1D.
            byte[] packet = this.buildPacket( 0x001B, 1, null );
            if( this.listener != null ) {
                this.listener.onPacketReceived(
                        this.deviceName, 0x1B01, 0x0081, packet, this.callbackId
                );
            }
            this.client.writeData( 0x1B01, packet );
        }
        return true;
    }

    /**
     * 認証情報付きでカメラに接続します。
     */
    public void connectWithAuth( String nameFilter, String macAddress, int scanTime ) {
        if( this.client != null ) {
            // Like connect, but the MAC address is also handed to the scan.
            this.client.startScanFiltered( nameFilter, macAddress, scanTime );
        }
    }

    /**
     * カメラとの接続を切断します。
     */
    public void disconnect() {
        if( this.client != null ) {
            this.client.disconnect();
        }
    }
    
    /**
     * 認証用のパスコードを送信します。
     *
     * @param passcode パスコード
     */
    public boolean authPasscode( String passcode ) {
        if( this.client != null ) {
            byte[] data = null;
            try {
                data = passcode.getBytes("UTF-8");
            } catch( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
            if( data == null ) {
                return false;
            }
            byte[] packet = this.buildPacket( 0x000C, 0x02, data );
            if( this.listener != null ) {
                this.listener.onPacketReceived(
                        this.deviceName, 0x0C02, 0x0081, packet, this.callbackId
                );
            }
            this.client.writeData( 3074, packet );
        }
        return true;
    }

    /**
     * コマンド 0x14 / 0x01 を送信します。
     *
     * @param unlock true ならデータ 1、false ならデータ 2
     */
    public boolean sendFlag( boolean unlock ) {
        if( this.client != null ) {
            // The data byte is 1 when unlocking and 2 otherwise.
            byte[] data = new byte[] { 1 };
            if( !unlock ) {
                data[0] = 2;
            }
            byte[] packet = this.buildPacket( 0x0014, 1, data );
            if( this.listener != null ) {
                this.listener.onPacketReceived(
                        this.deviceName, 0x1401, 0x0081, packet, this.callbackId
                );
            }
            this.client.writeData( 0x1401, packet );
        }
        return true;
    }


    /**
     * Frames a command as SOH, sequence, length, command, source 1, sub-command, data, checksum
     * and EOT. For example, powerOn gives 01 seq 04 0F 01 01 02 13 00: the length is 1 + 3 = 4 and
     * the checksum is 0x0F+1+1+2 = 0x13.
     */
    private byte[] buildPacket( int command,
                               int subCommand,
                               byte[] data) {
        // the data size is held as a single signed byte
        int dataSize = 0;
        if( data != null ) {
            dataSize = (byte) data.length;
        }
        // SOH, sequence, length, command, source, sub-command
        final int HEADER_SIZE = 6;
        // checksum, EOT
        final int FOOTER_SIZE = 2;
        // Total size is 8 plus the data size, so the 9-byte local-name payload gives a 17-byte
        // packet.
        final int PACKET_SIZE = HEADER_SIZE + dataSize + FOOTER_SIZE;
        byte[] bytes = new byte[PACKET_SIZE];
        int index = 0;

        //-- Header section --------------------------------------------
        byte soh = 0x01;  // ($01 SOH)
        bytes[index++] = soh;

        // Post-increment: this packet gets the current value and the next packet gets the one
        // after it.
        byte seq = this.sequence++;  // (sequence number)
        bytes[index++] = seq;
        // The length counts the command, source and sub-command bytes plus the data, but not SOH,
        // sequence, checksum or EOT.
        byte len = (byte)( dataSize + 3 );  // (length)
        bytes[index++] = len;

        byte cmd = (byte)( command & 0xFF );  // (command)
        bytes[index++] = cmd;
        byte src = 1;
        bytes[index++] = src;
        byte subCmd = (byte)( subCommand & 0xFF );  // (sub-command)
        bytes[index++] = subCmd;

        // the checksum covers command, source, sub-command and data
        int checksum = command + src + subCommand;

        for( int i = 0; i < dataSize; i++ ) {  // (raw data)
            byte b = data[i];
            bytes[index++] = b;
            // Data bytes are signed, but only the low 8 bits are kept, so the result equals the
            // unsigned byte sum mod 256; 0xFF adds -1, which is 255 mod 256.
            checksum += b;
        }

        //-- Footer section --------------------------------------------
        byte cksum = (byte)( checksum & 0x000000FF );
        bytes[index++] = cksum;
        byte eot = 0x00;  // ($00 EOT)
        bytes[index++] = eot;

        return bytes;
    }
    
}

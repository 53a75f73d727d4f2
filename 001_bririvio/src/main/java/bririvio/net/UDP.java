/*
 * Sends and receives datagrams through one DatagramSocket and one reused packet, whose backing
 * array is exposed by getBuffer. Callers create the object and call setHost to open the socket and
 * set the destination. To send, they fill the buffer and call send with a length; read receives
 * into the same array. Errors come back as ERROR_SOCKET or ERROR_TIMEOUT, with the message kept
 * through setErrMsg.
 */
package bririvio.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import bririvio.template.InnerMsg;

public class UDP extends InnerMsg{
    public final static int ERROR_TIMEOUT = -100;
    public final static int ERROR_SOCKET = -1;

    DatagramSocket socket = null;
    DatagramPacket packet = null;
    byte[] buffer = null;

    int bufferSize = 1024;

    public UDP(){
        bufferSize(bufferSize);
    };
    public UDP(int buffer_size){
        bufferSize(buffer_size);
    };

    /**
     * Has no effect before setHost, because socket is still null and the exception is swallowed.
     */
    public void setSoTimeout(int milliseconds){
        try {
            socket.setSoTimeout(milliseconds);
        } catch(Exception e){
            ;
        }
    }

    public byte[] getBuffer(){
        return buffer;
    }
    /**
     * Allocates a new array and packet, so arrays taken earlier from getBuffer no longer belong to
     * the packet. setHost calls this too.
     */
    public int bufferSize(int size){
        try {
            bufferSize = size;
            buffer = new byte[bufferSize];
            packet = new DatagramPacket(buffer, buffer.length);
        } catch(Exception e){
            setErrMsg(e);
            return ERROR_SOCKET;
        }
        return 0;
    }

    public int setHost(String ip, int port){
        try {
            bufferSize(bufferSize);
            socket = new DatagramSocket();
            socket.setSoTimeout(5000);
            setHostIP(ip);
            setHostPort(port);
        } catch(Exception e){
            setErrMsg(e);
            return ERROR_SOCKET;
        }
        return 0;
    }

    /**
     * An unresolvable name is ignored, and the packet keeps its previous address.
     */
    public void setHostIP(String ip){
        try {
            packet.setAddress(InetAddress.getByName(ip));
        } catch(Exception e){
            ;
        }
    }

    public void setHostPort(int port){
        try {
            packet.setPort(port);
        } catch(Exception e){
            ;
        }
    }

    /**
     * A length larger than the buffer makes setLength throw, which gives ERROR_SOCKET.
     */
    public int send(int len){
        try {
            packet.setLength(len);
            socket.send(packet);
        } catch(Exception e){
            setErrMsg(e);
            return ERROR_SOCKET;
        }
        return 0;
    }

    public int read(){
        try {
            // A send shrinks the packet length to what was sent, so the whole buffer is offered
            // again here; after a receive the length is the datagram size, so call send with an
            // explicit length afterward.
            packet.setLength(buffer.length);
            // receive sets the packet's address and port to the sender's, so a later send goes
            // back to that sender unless the destination is set again.
            socket.receive(packet);
            return packet.getLength();
        } catch (SocketTimeoutException e) {
            return ERROR_TIMEOUT;
        } catch(Exception e){
            setErrMsg(e);
            return ERROR_SOCKET;
        }
    }
}

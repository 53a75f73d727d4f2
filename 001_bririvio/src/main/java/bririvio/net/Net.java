/*
 * Wraps a TCP socket with blocking read and write helpers that report failures through status
 * codes and the inherited error message instead of exceptions. In client mode, a constructor or
 * setHostInfo stores the host and port, and makeSocket opens the connection. In server mode, an
 * accepted Socket is handed to the constructor or setSocket, which wraps its streams at once.
 * Every I/O method first checks isConnected and updates m_status together with read_status or
 * write_status. On hard errors it calls close, and the object then stays unusable until makeSocket
 * or setSocket runs again. A byte-level reader and a line reader are both opened over the same
 * input stream.
 */
package bririvio.net;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

import bririvio.template.InnerMsg;

public class Net extends InnerMsg {
    // statuses of this
    public final static int PACKET_ERROR = -101;
    public final static int ERROR = -1;
    public final static int TIMEOUT = -100;

    public final static int INIT = 300;
    public final static int CONNECT = 100;
    public final static int WRITEOK = 101;
    public final static int WAITDATA = 102;
    public final static int READOK = 104;
    public final static int CLOSEOK = 105;

    public final static String RN = "\r\n";

    private int m_status = INIT;
    private int read_status = INIT;
    private int write_status = INIT;
    /**
     * Read timeout in milliseconds applied by makeSocket. It does not limit connect, which is
     * called without a timeout.
     */
    private int SOCKET_TIMEOUT = 5000;

    private String mHostIP = "";

    private int mHostPort = -1;

    /**
     * When null, makeSocket does not bind. A local port of 0 lets the system choose the port.
     */
    private String mLocalIP = null;

    private int mLocalPort = 0;

    /**
     * Replaced by makeSocket in client mode and set to null by close.
     */
    private Socket mSocket = new Socket();

    private InputStream mInputStream = null;

    private OutputStream mOutputStream = null;

    private DataInputStream mDataInputStream = null;

    private BufferedReader mBufferedReader = null;

    private PrintWriter mPrintWriter = null;

    /**
     * Decides whether makeSocket connects a new socket or only wraps the one supplied.
     */
    private boolean bServerMode = false;

    private boolean bIsConnected = false;

    private long mLastUsedTime = 0;

    public Net(String host_ip, int host_port) {
        this.mHostIP = host_ip;
        this.mHostPort = host_port;
        this.bServerMode = false;
    }

    public Net(String host_ip, int host_port, String local_ip) {
        this.mHostIP = host_ip;
        this.mHostPort = host_port;
        this.mLocalIP = local_ip;
        this.bServerMode = false;
    }

    public Net(String host_ip, int host_port, String local_ip, int local_port) {
        this.mHostIP = host_ip;
        this.mHostPort = host_port;
        this.mLocalIP = local_ip;
        this.mLocalPort = local_port;
        this.bServerMode = false;
    }

    /**
     * Wraps the streams immediately; a failure shows up as ERROR status and an error message
     * rather than as an exception.
     */
    public Net(Socket socket) {
        this.mSocket = socket;
        this.bServerMode = true;
        makeSocket();
    }

    /**
     * Leaves the object unconnected, so setHostInfo and then makeSocket must run before any I/O.
     */
    public Net() {}

    public void setHostInfo(String host_ip, int host_port) {
        this.mHostIP = host_ip;
        this.mHostPort = host_port;
        this.bServerMode = false;
    }

    public void setSocket(Socket socket) {
        this.mSocket = socket;
        this.bServerMode = true;
        this.makeSocket();
    }

    public void setHostIP(String ip) {
        this.mHostIP = ip;
    }

    public void setHostPort(int port) {
        this.mHostPort = port;
    }

    public String toString() {
        return getHostIP();
    }

    public String clientString() {
        StringBuilder builder = new StringBuilder();
        builder.append("host(");
        builder.append(getHostIP());
        builder.append(") port(");
        builder.append(getHostPort());
        builder.append(")");
        return builder.toString();
    }

    public int getHostPort() {
        return mHostPort;
    }

    public boolean isConnected() {
        return bIsConnected;
    }

    public String getHostIP() {
        return mHostIP;
    }

    public String getLocalIP() {
        return mLocalIP;
    }

    /**
     * The argument is ignored.
     */
    public boolean makeSocket(int n) {
        return makeSocket();
    }

    public boolean makeSocket() {
        try {
            if(!bServerMode) {
                // Closing first releases the streams and socket of any earlier connection, so
                // makeSocket can be called again to reconnect.
                close();
                mSocket = new Socket();
                if(mLocalIP != null) {
                    mSocket.bind(new InetSocketAddress(mLocalIP, mLocalPort));
                }
                mSocket.connect(new InetSocketAddress(mHostIP, mHostPort));
            } else {
                // In server mode only the remote address is recorded. Once close has set mSocket
                // to null this line throws, so a closed server-mode object needs setSocket with a
                // new socket.
                mHostIP = mSocket.getInetAddress().getHostAddress();
            }

            mInputStream = mSocket.getInputStream();
            mDataInputStream = new DataInputStream(mInputStream);
            mOutputStream = mSocket.getOutputStream();
            mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream));
            // autoFlush is true, so every println is pushed out at once.
            mPrintWriter = new PrintWriter(mOutputStream, true);

            setSoTimeOut(SOCKET_TIMEOUT);
            m_status = CONNECT;
            bIsConnected = true;
            // Clears any message left by a previous failure.
            setErrMsg("");
            // mLastUsedTime records the connect and each later I/O attempt.
            mLastUsedTime = System.currentTimeMillis();
        } catch(Exception e) {
            setErrMsg(e.getMessage());
            m_status = ERROR;
            return false;
        }

        return true;
    }

    public int getReceiveBufferSize() {
        try {
            return mSocket.getReceiveBufferSize();
        } catch(Exception e) {
            setErrMsg(e.getMessage());
            return -1;
        }
    }

    public int getSendBufferSize() {
        try {
            return mSocket.getSendBufferSize();
        } catch(Exception e) {
            setErrMsg(e.getMessage());
            return -1;
        }
    }

    public boolean setReceiveBufferSize(int buffer_size) {
        try {
            mSocket.setReceiveBufferSize(buffer_size);
            return true;
        } catch(Exception e) {
            setErrMsg(e.getMessage());
            return false;
        }
    }

    public boolean setSendBufferSize(int buffer_size) {
        try {
            mSocket.setSendBufferSize(buffer_size);
            return true;
        } catch(Exception e) {
            setErrMsg(e.getMessage());
            return false;
        }
    }

    public long getLastUsedTime() {
        return mLastUsedTime;
    }

    /**
     * On failure the connection is closed as well, so isConnected turns false.
     */
    public boolean setSoTimeOut(int millis){
        try {
            mSocket.setSoTimeout(millis);
            return true;
        } catch(Exception e){
            setErrMsg(e.getMessage());
            m_status = ERROR;
            close();
            return false;
        }
    }

    /**
     * Returns 0 once close has set mSocket to null, because the call then throws.
     */
    public int getLocalPort() {
        try {
            return mSocket.getLocalPort();
        } catch(Exception e){
            return 0;
        }
    }

    public int getPort() {
        try {
            return mSocket.getPort();
        } catch(Exception e){
            return 0;
        }
    }

    /**
     * Blocks until exactly len bytes are stored from data[off] on, looping over partial reads.
     * Example: with len 10, a first read of 4 leaves remain_bytes at 6, and the next read writes
     * at off+4. Returns len on success. On a socket timeout it returns TIMEOUT, keeps the
     * connection open and drops the count of bytes already read. On other errors it returns -1.
     */
    public int read(byte[] data, int off, int len){ // buffer size,
                                                    // receive size
        if(!isConnected()) {
            setErrMsg("NOT CONNECTED");
            m_status = read_status = ERROR;
            return -1;
        }

        if(len < 1) {
            setErrMsg("read length must be larger than 0");
            m_status = read_status = ERROR;
            return -1;
        }

        if(data==null){
            setErrMsg("read stream is null");
            m_status = read_status = ERROR;
            return -1;
        }

        int total_read_bytes=0;
        int remain_bytes=len;
        int read_bytes=0;
        try {
            m_status = read_status = WAITDATA;
            while(true){
                // total_read_bytes plus remain_bytes always equals len, so this checks that data
                // can hold off+len bytes; the connection is not closed on this error.
                if(data.length < (off + total_read_bytes + remain_bytes)){
                    read_status = ERROR;
                    setErrMsg("read buffer size=[{}] is small. size=[{}] to read", new Serializable[]{data.length, (off + total_read_bytes + remain_bytes)});
                    return -1;
                }
                read_bytes = mDataInputStream.read(data, off + total_read_bytes, remain_bytes);
                // Updated after every read attempt, including one that returns no data.
                mLastUsedTime = System.currentTimeMillis();
                // A return of 0 or -1 (end of stream) is treated as an error, without closing the
                // connection.
                if(read_bytes > 0){
                    total_read_bytes += read_bytes;
                    remain_bytes -= read_bytes;
                } else {
                    m_status = read_status = ERROR;
                    setErrMsg(new StringBuilder("read total_read_bytes=[")
                            .append(total_read_bytes)
                            .append("] return value=[")
                            .append(read_bytes)
                            .append("]")
                            .toString()
                            );
                    return -1;
                }
                if(total_read_bytes == len)
                    break;
            }
            m_status = read_status = READOK;
            return total_read_bytes;
        } catch(InterruptedIOException e){
            setErrMsg(e.getMessage());
            m_status = read_status = TIMEOUT;
            return TIMEOUT;
        } catch(IOException e){
            setErrMsg(e.getMessage());
            m_status = read_status = ERROR;
            close();
            return -1;
        } catch(Exception e){
            e.printStackTrace();
            setErrMsg(e.getMessage());
            m_status = read_status = ERROR;
            close();
            return -1;
        }
    }

    /**
     * Reads one byte at a time through read(byte[],int,int), so no bytes are buffered ahead. Stops
     * at a newline and drops carriage returns. After 4096 bytes without a newline it returns what
     * it has. Each byte becomes one char with no charset decoding. A timeout or error mid-line
     * returns null and discards the partial line.
     */
    public String readLine(){
        byte[] bb = new byte[1];
        StringBuffer sb = new StringBuffer();
        int res;
        int max_len=1024*4;
        for(int cnt = 0; cnt < max_len; cnt++){
            res = read(bb,0,1);
            if(res == -1) return null;
            if(res== TIMEOUT) return null;
            if((char)bb[0] == '\n') break;
            if((char)bb[0] != '\r') sb.append((char)bb[0]);
        }
        return sb.toString();
    }

    /**
     * Reads through the BufferedReader, which may pull more bytes than one line from the stream,
     * so mixing this method with read(byte[],int,int) or readLine can skip data held in that
     * buffer. End of stream gives null with ERROR status but leaves the connection open. A timeout
     * gives null with TIMEOUT status and no message.
     */
    public String read(){
        if(!isConnected()) {
            setErrMsg("NOT CONNECTED");
            m_status = read_status = ERROR;
            return null;
        }

        String str = null;

        try {
            str = mBufferedReader.readLine();
            if (str != null){
                m_status = read_status = READOK;
                mLastUsedTime = System.currentTimeMillis();
                return str;
            } else {
                setErrMsg("readLine returned null");
                m_status = read_status = ERROR;
                return null;
            }
        } catch(InterruptedIOException e){
            m_status = read_status = TIMEOUT;
            return null;
        } catch(IOException e){
            setErrMsg(e.getMessage());
            m_status = read_status = ERROR;
            close();
            return null;
        } catch(Exception e){
            setErrMsg(e.getMessage());
            m_status = read_status = ERROR;
            close();
            return null;
        }
    }

    /**
     * A null array also closes the connection.
     */
    public boolean write(byte[] data){
        if(data == null){
            setErrMsg("data is null");
            m_status = write_status = ERROR;
            close();
            return false;
        }
        return write(data, 0, data.length);
    }

    public boolean write(byte[] data, int off, int len){
        if(!isConnected()) {
            setErrMsg("NOT CONNECTED");
            m_status = write_status = ERROR;
            return false;
        }

        try {
            // Each call flushes, so every write is pushed to the socket at once.
            mOutputStream.write(data, off, len);
            mOutputStream.flush();
            m_status = write_status = WRITEOK;
            mLastUsedTime = System.currentTimeMillis();
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            setErrMsg("bytes stream length is short.");
            m_status = write_status = ERROR;
            close();
            return false;
        } catch (Exception e) {
            setErrMsg(e);
            m_status = write_status = ERROR;
            close();
            return false;
        }
    }

    /**
     * println appends the platform line separator, not RN. PrintWriter does not throw on I/O
     * failure, so checkError is how a failed write is detected.
     */
    public boolean write(String data){
        if(!isConnected()) {
            setErrMsg("NOT CONNECTED");
            m_status = write_status = ERROR;
            return false;
        }
        try {
            mPrintWriter.println(data);
            mPrintWriter.flush();
            if(mPrintWriter.checkError()){
                setErrMsg("write failed");
                m_status = write_status = ERROR;
                close();
                return false;
            }
            m_status = write_status = WRITEOK;
            mLastUsedTime = System.currentTimeMillis();
            return true;
        } catch(Exception e){
            setErrMsg(e.getMessage());
            m_status = write_status = ERROR;
            close();
            return false;
        }
    }

    public int getReadStatus(){
        return read_status;
    }

    public int getWriteStatus(){
        return write_status;
    }

    /**
     * Reflects only m_status. Error paths that call close after setting ERROR leave m_status at
     * CLOSEOK, while getReadStatus or getWriteStatus still report ERROR.
     */
    public boolean isError(){
        if(m_status == ERROR){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each resource is closed in its own try, so one failure does not stop the rest. The fields
     * are nulled, and m_status becomes CLOSEOK whatever it was before.
     */
    public void close(){
        m_status = CLOSEOK;

        try {
            if(mInputStream != null) {
                mInputStream.close();
            }
        } catch( Exception e){ }
        mInputStream = null;

        try {
            if(mOutputStream != null) {
                mOutputStream.close();
            }
        } catch( Exception e){ }
        mOutputStream = null;

        try {
            if(mDataInputStream != null) {
                mDataInputStream.close();
            }
        } catch( Exception e){ }
        mDataInputStream = null;

        try {
            if(mBufferedReader != null) {
                mBufferedReader.close();
            }
        } catch( Exception e){ }
        mBufferedReader = null;

        try {
            if(mPrintWriter != null) {
                mPrintWriter.close();
            }
        } catch( Exception e){ }
        mPrintWriter = null;

        try {
            if(mSocket != null) {
                mSocket.close();
            }
        } catch( Exception e){ }
        mSocket = null;
        bIsConnected = false;
    }

    public long getLongTime(){
        return System.currentTimeMillis();
    }

    public Socket getSocket(){
        return mSocket;
    }

    public boolean isTimeOut() {
        if(m_status == TIMEOUT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only TIMEOUT and ERROR have names; every other code, including the positive statuses, falls
     * to the default text.
     */
    public String getMeanOfCode(int code) {
        switch (code) {
        case TIMEOUT:
            return "TIMEOUT";
        case ERROR:
            return "ERROR";
        default:
            return new StringBuilder().append("UNKNOWN code=[").append(code).append("]").toString();
        }
    }
}

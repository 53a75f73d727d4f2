/*
 * Runs a SelectorThread with an acceptor handler on a loopback server channel. Each accepted
 * channel gets an echo handler, which copies what it reads into its write buffer and switches to
 * write interest. Two clients in turn send four bytes and must read the same four bytes back.
 */
package bririvio.nio;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

import bririvio.template.Statex;

public class SelectorThreadTest {

	static class Echo extends SelectorHandler {
		public int handleRead() {
			// flip readies the filled buffer for draining. n, the number of bytes read, goes to
			// setOPWrite once the write buffer holds those same bytes.
			mReadBuffer.flip();
			int n = mReadBuffer.remaining();
			mWriteBuffer.clear();
			mWriteBuffer.put(mReadBuffer);
			setOPWrite(n);
			return S_READ_DONE;
		}

		public int handleWrite() {
			return setOPRead();
		}

		public void handleException(Exception e) {
			close();
		}
	}

	static class Acceptor extends SelectorHandler {
		public void handleAccept() {
			try {
				SocketChannel sc = serverSocketChannel().accept();
				Echo echo = new Echo();
				echo.init(selector(), sc, 64, 64, 5000);
				selector().register(sc, SelectionKey.OP_READ, echo);
			} catch (Exception e) {
				handleException(e);
			}
			// Accept interest is set again after every attempt, even a failed one, so the server
			// channel goes on taking the next client.
			selector().interestOps(serverSocketChannel(), SelectionKey.OP_ACCEPT);
		}
	}

	@Test
	public void acceptedChannelEchoesOverLoopback() throws Exception {
		SelectorThread st = new SelectorThread("echo");
		st.setSelectPeriod(50);
		new Thread(st).start();
		// Waits up to about two seconds, 100 polls of 20 ms, for the selector thread to reach
		// NORMAL before anything is registered.
		for (int i = 0; i < 100 && st.getStatus() != Statex.NORMAL; i++) Thread.sleep(20);

		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress("127.0.0.1", 0));
		Acceptor acceptor = new Acceptor();
		acceptor.init(st, ssc, 60000);
		// Registration goes through registerByOtherThread because this call runs on the test
		// thread, not on the selector's own thread.
		st.registerByOtherThread(ssc, SelectionKey.OP_ACCEPT, acceptor);

		for (String msg : new String[] { "ping", "pong" }) {
			Socket s = new Socket("127.0.0.1", ssc.socket().getLocalPort());
			s.setSoTimeout(5000);
			s.getOutputStream().write(msg.getBytes());
			byte[] b = new byte[4];
			new DataInputStream(s.getInputStream()).readFully(b);
			assertEquals(msg, new String(b));
			s.close();
		}
		st.setStatus(Statex.REQUEST_STOP);
		ssc.close();
	}
}

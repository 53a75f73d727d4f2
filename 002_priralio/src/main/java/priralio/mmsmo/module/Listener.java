/*
 * Accepts MMS MO TCP connections on the given port and pushes each accepted socket onto the shared
 * "mo"/"mms" socket queue, which QueReducer workers pop from. The server socket is opened lazily
 * and rebuilt after any error.
 */
package priralio.mmsmo.module;

import java.net.ServerSocket;
import java.net.Socket;

import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;

import bririvio.queue.Que;
import bririvio.template.Statex;
import bririvio.util.Util;

/**
 * MMS MO 접속을 받아 MO 큐에 소켓을 넣는다.
 */
public class Listener extends Statex implements Runnable {
	int mListenPort = 0;
	ServerSocket mServerSocket = null;
	Que<Socket> mMoQueue = null;

	public Listener(int port) {
		mListenPort = port;
		mMoQueue = ResourceManager.getMOQue("mo", "mms");
		setStatus(NORMAL);
	}

	public void run() {
		startStatex();
	}

	public void doNormal() {
		Socket sock = null;

		try {
			// Null on the first call and after any failure, so the port is bound again here.
			if (mServerSocket == null) {
				mServerSocket = new ServerSocket(mListenPort);
				Log.getLogx("sys").info("MMS MO ready to service. port=[{}]",
						mListenPort);
			}

			sock = mServerSocket.accept();
			// Push must return 1. Otherwise the queue refused the socket, so it is closed here
			// instead of being queued.
			if (mMoQueue.push(sock) != 1) {
				sock.close();
				Log.getLogx("sys").warn("mo queue is full. queue size is {}, so close socket=[{}]", mMoQueue.count(), sock);
			} else {
				Log.getLogx("mms").info("incomming data from=[{}]", sock);
			}
		} catch(Exception e) {
			Log.getLogx("sys").error("[N-4100]service err=[{}]", e.getMessage());
			// Pauses 5 seconds, then closes and nulls the server socket so the next call binds it
			// again.
			Util.sleep(5000);
			try {
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (Exception ce) {
				Log.getLogx("sys").error("[N-4100]server socket close err=[{}]", ce.getMessage());
			}
			mServerSocket = null;
		}
	}
}

/*
 * Wraps a TCP connection for native code, which names each socket by an int handle. connect starts
 * a thread in run that opens the socket, posts CONNECT, then reads into pooled 1024-byte buffers
 * and posts a READ event for each chunk. Events go through GameActivity.postAsyncEvent to
 * haxeOnTCPSocketEvent, after which the buffer returns to the pool. write copies data into a queue
 * that tasks on the shared thread pool drain in order. A connection that ends on its own posts
 * DISCONNECT, while close unregisters the handle first so none is posted.
 */
package com.brirario.tabbycat;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TCPSocket implements Runnable
{
	static final int CONNECT = 0;
	static final int DISCONNECT = 1;
	static final int READ = 2;

	/**
	 * Handles map to live sockets: each constructor adds one, close removes it, and getByThiz
	 * looks it up.
	 */
	static ConcurrentHashMap<Integer, TCPSocket> sockets = new ConcurrentHashMap<Integer, TCPSocket>();
	/**
	 * Buffers move between the reader thread and the event handler that releases them.
	 */
	static List<byte[]> bufferPool = new ArrayList<byte[]>();

	boolean closed;
	String host;
	int port;
	InputStream in;
	OutputStream out;
	Socket socket;
	int thiz;
	boolean connected;
	boolean closedByConnection;
	Runnable writeRunnable;
	List<byte[]> writeBuffers = new ArrayList<byte[]>();

	int eventPutPtr;
	int eventGetPtr;

	public TCPSocket(int thiz)
	{
		this.thiz = thiz;
		sockets.put(thiz, this);
	}

	public void connect(String host, int port)
	{
		Log.i("TCPSock", "connecting to " + host + ":" + port);
		try
		{
			this.host = host;
			this.port = port;
			new Thread(this).start();
		}
		catch (Exception e)
		{
			Log.e("TCPSock", Log.getStackTraceString(e));
		}
	}

	public void close()
	{
		sockets.remove(thiz);
		closed = true;
		try { in.close(); } catch (Exception e) {}
		try { out.close(); } catch (Exception e) {}
		try { socket.close(); } catch (Exception e) {}
	}

	public void write(byte[] buffer, int length, final boolean closeAfterWrite)
	{
		// Writes after close and zero-length writes are dropped.
		if (closed || length == 0)
			return;

		// Only the first length bytes are copied, so the caller can reuse its array at once.
		final byte[] buf = new byte[length];
		System.arraycopy(buffer, 0, buf, 0, buf.length);

		// Each write queues its copy and schedules a task that sends queued buffers in order until
		// the queue is empty. The tasks run one at a time, so a half-close follows every buffer
		// queued before it.
		synchronized (writeBuffers)
		{
			writeBuffers.add(buf);
		}

		GameActivity.threadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Locking on the socket makes the send tasks run one after another.
				synchronized (TCPSocket.this)
				{
					send();
				}
			}

			void send()
			{
				while (!closed)
				{
					byte[] buf;
					synchronized (writeBuffers)
					{
						if (writeBuffers.isEmpty())
							break;

						buf = writeBuffers.remove(0);
					}

					if (buf == null)
					{
						break;
					}

					try
					{
						out.write(buf);
						out.flush();
					}
					catch (Exception e)
					{
						// A failed write is logged and the loop goes on to the next buffer.
						Log.e("TCPSocket", Log.getStackTraceString(e));
					}
				}

				// The output side is shut only after this task has drained the queue.
				if (closeAfterWrite)
				{
					try
					{
						socket.shutdownOutput();
					}
					catch (IOException e)
					{
					}
				}
			}
		});
	}

	public void run()
	{
		try
		{
			Log.i("Socket", "running socket");
			socket = new Socket(host, port);
			socket.setKeepAlive(true);
			// With a 30 s read timeout, a peer silent that long makes read throw, which ends the
			// loop like a disconnect.
			socket.setSoTimeout(30000);
			socket.setTcpNoDelay(true);

			in = socket.getInputStream();
			out = socket.getOutputStream();

			postEvent(CONNECT, null, 0);

			int bytesRead;
			byte[] buffer = getBuffer();
			// The loop stops at end of stream (-1) or on a zero-length read; a fresh buffer is
			// taken each time because the posted one belongs to its event until it is released.
			while ((bytesRead = in.read(buffer)) > 0)
			{
				postEvent(READ, buffer, bytesRead);
				buffer = getBuffer();
			}
		}
		catch (Exception e)
		{
			Log.e("TCPSocket", "Exception", e);
		}
		// Local closes have already removed the handle, so DISCONNECT is reported only when the
		// connection ended by itself.
		if (!closed && sockets.containsKey(thiz))
		{
			closedByConnection = true;
			postEvent(DISCONNECT, null, 0);
		}
		close();
	}

	// assumes single producer, single consumer
	void postEvent(final int type, final byte[] buffer, final int length)
	{
		Log.i("PostEvent", "PostEvent");
		Log.i("PostEvent", "cl: " + closed);
		// Events raised after close are dropped and never reach native code.
		if (closed)
			return;

		GameActivity.I.postAsyncEvent(new AsyncEvent()
		{
			@Override
			public void handleAsync()
			{
				try
				{
					GameActivity.haxeOnTCPSocketEvent(thiz, type, buffer, length);
				}
				catch (Exception e)
				{
					Log.e("TCPSocket", "exception", e);
				}

				if (buffer != null)
					releaseBuffer(buffer);
			}
		});
	}

	static byte[] getBuffer()
	{
		synchronized (bufferPool)
		{
			if (bufferPool.isEmpty())
				return new byte[1024];
			return bufferPool.remove(0);
		}
	}

	static void releaseBuffer(byte[] buf)
	{
		if (buf == null)
			return;

		synchronized (bufferPool)
		{
			bufferPool.add(buf);
		}
	}

	public static TCPSocket getByThiz(int thiz)
	{
		return sockets.get(thiz);
	}
}

/*
 * Runs one background thread that multiplexes nonblocking TCP client channels through a single NIO
 * selector. connect, send and disconnect do not register or change keys themselves. Instead they
 * queue ChangeRequests in pendingChanges and wake the selector, and the thread applies the
 * requests at the top of each loop before selecting. Ready keys go to connection completion, to
 * reading into one shared buffer, or to gather-writing the channel's queued buffers, and each
 * result is reported to that channel's ISelectListener. Per-channel state lives in maps keyed by
 * the channel. cleanup ends the loop, and the thread then closes every tracked channel and the
 * selector.
 */
package kr.bratato.network;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectDispatcher implements Runnable{
    private Selector selector;
    private ByteBuffer readBuffer;
    /**
     * Outgoing buffers per channel in FIFO order: send appends at the tail and sendingCheck
     * removes fully written buffers from the head. Every access goes through
     * synchronized(sendQueueMap).
     */
    private Map<SocketChannel,List<ByteBuffer>> sendQueueMap = new HashMap<SocketChannel,List<ByteBuffer>>();
    /**
     * Filled only when a REGISTER request succeeds on the selector thread; finishConnection, read
     * and write look the listener up here.
     */
    private Map<SocketChannel,ISelectListener> listenerMap = new HashMap<SocketChannel,ISelectListener>();
    private Map<SocketChannel,NetworkClient.LoginStatus> loginStatusMap = new HashMap<SocketChannel,NetworkClient.LoginStatus>();
    /**
     * Channels whose connect and register both succeeded, matched by identity everywhere.
     */
    private List<SocketChannel> socketChannelList = new LinkedList<SocketChannel>();
    /**
     * Requests from caller threads, guarded by this list's own monitor; run applies every entry in
     * order and empties the list on each pass.
     */
    private List<ChangeRequest> pendingChanges = new LinkedList<ChangeRequest>();
    /**
     * Holds the listener from connect() until the selector thread applies the REGISTER request and
     * moves it to listenerMap; it is only touched under the pendingChanges lock.
     */
    private Map<SocketChannel,ISelectListener> connectListenerMap = new HashMap<SocketChannel,ISelectListener>();
    private Thread thread;
    /**
     * Select timeout in milliseconds, 120000 = two minutes; a timeout returns 0 and the loop goes
     * round to apply pending changes again.
     */
    private static final int TIMEOUT = 120000;
    private boolean stopRequested = false;

    public SelectDispatcher()
    {
    	super();
		try 
		{
			System.setProperty("java.net.preferIPv6Addresses", "false");
			this.selector = this.createSelector();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// 80 << 10 = 81920 bytes. This one buffer is shared by every channel, so a single read
		// takes at most this much.
		this.readBuffer = ByteBuffer.allocate(80 << 10); // 80K
		// The thread starts last, after selector and readBuffer are assigned, because run uses
		// both at once.
		this.thread = new Thread(this);
		this.thread.start();
	}

	private Selector createSelector() throws IOException
	{
		return SelectorProvider.provider().openSelector();
	}
    
    /**
     * Returns the channel before it is connected or registered; the selector thread connects it
     * later. The listener is kept for this channel until the request is applied.
     */
    public SocketChannel connect(InetSocketAddress address, ISelectListener listener) throws IOException
    {
    	// Opening the channel, storing its listener and queuing REGISTER all happen under
    	// pendingChanges, the same lock run holds while reading connectListenerMap.
    	synchronized (this.pendingChanges) 
		{
			SocketChannel channel = SocketChannel.open();
			channel.configureBlocking(false);
			this.connectListenerMap.put(channel, listener);
			
			// change type 1: register
			this.pendingChanges.add(new ChangeRequest(channel, ChangeRequest.REGISTER, SelectionKey.OP_CONNECT, address));
			// wakeup makes a blocked select return, so the request is applied without waiting up
			// to TIMEOUT.
			this.selector.wakeup();
			return channel;
		}
    }
    
    /**
     * Queues a DISCONNECT only for a channel found in socketChannelList by identity; an unknown or
     * already removed channel is ignored. Takes pendingChanges before socketChannelList, and the
     * ops value is not read by the DISCONNECT case.
     */
    public void disconnect(SocketChannel disconnectChannel)
    {
    	Log.d("App", "request disconnect");
    	synchronized (pendingChanges) 
    	{
    		synchronized (socketChannelList) 
    		{
	    		Iterator<SocketChannel> socketIter = socketChannelList.iterator();
	    		while(socketIter.hasNext())
	    		{
	    			SocketChannel socket = socketIter.next();
	    			if(socket == disconnectChannel)
	    			{
	    				// change type 3: disconnect
	    	    		this.pendingChanges.add(new ChangeRequest(disconnectChannel, ChangeRequest.DISCONNECT, SelectionKey.OP_WRITE, null));
	    				this.selector.wakeup();
	    				break;
	    			}
	    		}
    		}
		}
    }
    
    /**
     * Notifies the listener, drops any queued outgoing buffers and forgets the listener. It then
     * closes the channel, which cancels its key, and removes it from socketChannelList. run calls
     * it for DISCONNECT requests while holding pendingChanges.
     */
    public void disconnectBySelector(SocketChannel socketChannel)
    {
    	Log.d("App", "disconnected by selector");
        ISelectListener disconnectedListener = this.listenerMap.get(socketChannel);
        disconnectedListener.disconnected(socketChannel, "Disconnected");
        
        synchronized(this.sendQueueMap)
        {
        	if(this.sendQueueMap.containsKey(socketChannel))
        	{
                List<ByteBuffer> disconnectedList = this.sendQueueMap.get(socketChannel);
                disconnectedList.clear();
                this.sendQueueMap.remove(socketChannel);
        	}
        }
        this.listenerMap.remove(socketChannel);
        Iterator<SocketChannel> socketIter = this.socketChannelList.iterator();

		while(socketIter.hasNext())
		{
			SocketChannel channel = socketIter.next();
			if(channel == socketChannel)
			{
				try 
				{
					channel.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				socketIter.remove();
			}
		}
    }
    
    /**
     * Tears down every tracked channel at once. Each listener present is told of the disconnect,
     * and the queue and listener entries are dropped. The channel is then closed with close errors
     * ignored, and the list is emptied after the loop rather than during it.
     */
    public void networkConnectionLost()
    {
			Iterator<SocketChannel> it = this.socketChannelList.iterator();
			while(it.hasNext())
			{
				SocketChannel socketChannel = it.next();
				
			    ISelectListener selectListener = listenerMap.get(socketChannel);
			    
			    if(selectListener != null)
				{
			    	selectListener.disconnected(socketChannel, "Disconnected");
				}
			    this.listenerMap.remove(socketChannel);
			    
			    synchronized(this.sendQueueMap)
			    {
			    	if(this.sendQueueMap.containsKey(socketChannel))
			    	{
			            List<ByteBuffer> disconnectedList = this.sendQueueMap.get(socketChannel);
			            disconnectedList.clear();
			            this.sendQueueMap.remove(socketChannel);
			    	}
			    }
				
			    try 
				{
					socketChannel.close();
				} 
				catch (IOException e) 
				{
				}
			}
			this.socketChannelList.clear();
    }

    /**
     * Only flags the stop and wakes select; the selector thread then leaves its loop and runs
     * allCleanup.
     */
    public void cleanup()
    {
		this.stopRequested = true;        
        this.selector.wakeup();
    }
    
    /**
     * Discards queued requests unapplied and swaps in a fresh selector. Closing the old selector
     * cancels the existing channels' keys, and nothing here registers those channels with the new
     * one.
     */
    public void clearAndRestartSelector()
    {
    	this.pendingChanges.clear(); 
		try 
		{
			this.selector.close();
			this.selector = this.createSelector();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    }

    /**
     * Appends the buffer object itself to the channel's queue, creating the queue on first use,
     * then asks for READ|WRITE interest. Two sends before the selector wakes, for example, leave
     * two queued buffers and two identical CHANGEOPS requests, and the next write() gathers both
     * in one call.
     */
    public void send(ByteBuffer sendBuffer, SocketChannel channelForSend) {
    	Log.d("App", "request send");
    	
    	synchronized (this.sendQueueMap) {
            List<ByteBuffer> sendQueue;

            if (this.sendQueueMap.get(channelForSend) != null) {
                sendQueue = this.sendQueueMap.get(channelForSend);
            }
            else {
                sendQueue = new LinkedList<ByteBuffer>();
            }
            sendQueue.add(sendBuffer);
            this.sendQueueMap.put(channelForSend, sendQueue);
        }
        
        synchronized (this.pendingChanges) {
            // change type 2: change interest ops
            this.pendingChanges.add(new ChangeRequest(channelForSend, ChangeRequest.CHANGEOPS, SelectionKey.OP_READ | SelectionKey.OP_WRITE, null));
        }

        this.selector.wakeup();
    }
    
    public void changeLoginStatus(SocketChannel socketChannel, NetworkClient.LoginStatus status)
    {
		synchronized(this.loginStatusMap)
		{
			if(this.loginStatusMap.containsKey(socketChannel))
			{
				if(this.loginStatusMap.get(socketChannel) != status)
					this.loginStatusMap.put(socketChannel, status);
			}
		}
    }
    
    /**
     * Returns the first channel in list order that is registered with a connect still pending, or
     * whose login status is recorded and is not LoginStatusCompleted. It returns null when nothing
     * matches or the list is empty.
     */
    private SocketChannel findChannelNotConnected()
    {
		synchronized (this.socketChannelList) 
		{
			Iterator<SocketChannel> socketIter = this.socketChannelList.iterator();
			SocketChannel socket;
			while(socketIter.hasNext())
			{
				socket = socketIter.next();
				if(socket.isRegistered() && socket.isConnectionPending())
					return socket;
				
				synchronized(this.loginStatusMap)
				{
					if(this.loginStatusMap.containsKey(socket) && this.loginStatusMap.get(socket) != NetworkClient.LoginStatus.LoginStatusCompleted)
						return socket;
				}
			}
		}
		return null;
    }
    
	@Override
	public void run() 
	{
		// Each pass applies and clears the queued requests, blocks in select for up to TIMEOUT,
		// then dispatches every ready key. The stop flag is checked only here.
		while (!this.stopRequested) 
		{
			synchronized (this.pendingChanges) 
			{
				Iterator<ChangeRequest> changes = this.pendingChanges.iterator();
				while (changes.hasNext()) 
				{
					ChangeRequest change = changes.next();
					switch (change.type) {
						case ChangeRequest.CHANGEOPS: // change interest ops
							Log.d("App", String.format("CHANGEOP : %d", change.ops));
	
							// keyFor returns null for a channel not registered with this selector,
							// and then the request is dropped. Example: after REGISTER the
							// interest is OP_CONNECT (8), so a CHANGEOPS for READ|WRITE (1|4 = 5)
							// gives 5 | 8 = 13, and finishConnection later narrows it to 5.
							SelectionKey key = change.socketChannel.keyFor(this.selector);
							if (key != null && key.isValid()) 
							{
								// A channel still connecting keeps OP_CONNECT, so finishConnection runs.
								key.interestOps(change.ops | (key.interestOps() & SelectionKey.OP_CONNECT));
							}
							break;
				
						case ChangeRequest.REGISTER: // register
							Log.d("App", String.format("REGISTER : %s", change.socketChannel.toString()));
							// The listener leaves connectListenerMap whether or not connecting
							// succeeds, so that map keeps no entry after this request.
							ISelectListener listener = this.connectListenerMap.remove(change.socketChannel);
							
							try {
					            // On a nonblocking channel connect usually only starts the
					            // handshake; completion arrives later as OP_CONNECT and is handled
					            // by finishConnection.
					            change.socketChannel.connect(change.address);
								change.socketChannel.register(this.selector, change.ops);
							} 
							catch (Exception e) {
								if (listener != null) {
									listener.disconnected(change.socketChannel,e.getMessage());
								}
								// continue skips adding the channel to socketChannelList and
								// listenerMap, so a failed channel is not tracked.
								continue;
							}
							
							this.socketChannelList.add(change.socketChannel);
							this.listenerMap.put(change.socketChannel, listener);
							break;
							
						case ChangeRequest.DISCONNECT: // disconnect
							// Runs disconnectBySelector only while the channel is still registered
							// and open, so a channel already closed by closeKey is skipped.
							SelectionKey disconnectKey = change.socketChannel.keyFor(this.selector);
							if (disconnectKey != null && disconnectKey.channel().isOpen())
							{
								Log.d("App", String.format("DISCONNECT : %s", change.socketChannel.toString()));
								this.disconnectBySelector(change.socketChannel);
							}
							break;
					}
				}
				// No request can be added while this lock is held, so clearing here loses none.
				this.pendingChanges.clear();
			}

			int num = 0;
			try 
			{
				num = this.selector.select(SelectDispatcher.TIMEOUT);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				// A failing select replaces the selector and restarts the loop, skipping key
				// dispatch for this pass.
				this.clearAndRestartSelector();
				continue;
			}

            // 0 means a timeout or a wakeup with nothing ready; loop back to apply any new
            // requests.
            if ( num == 0 ) 
                continue;
            
            Iterator<SelectionKey> selectedKeys = this.selector.selectedKeys().iterator();
			while (selectedKeys.hasNext())
			{
				SelectionKey key = selectedKeys.next();
				// The selector never clears its selected set, so a key left in it would be
				// dispatched again on the next pass.
				selectedKeys.remove();
				
				if (key.isValid())
				{
					try 
					{
						// The three checks are independent, so one key can be both readable and
						// writable in the same pass.
						if (key.isConnectable())
						{
							this.finishConnection(key);
						} 
	
						if (key.isReadable())
						{
							this.read(key);
						} 
						
						if (key.isWritable())
						{
							this.write(key);
						} 
					} 
					catch (CancelledKeyException e) 
					{
						Log.e("Connection", e.toString());
						this.closeKey(key);
					}
				}
			}
	    }
	        
		if (this.stopRequested) 
		{
			Log.d("App","all Clean up");
			this.allCleanup();
		}
		
		Log.d("App","NotCleanUp Thread");
	}

	/**
	 * Completes a pending connect and reports either success or the error message to the listener.
	 * On success it switches interest to WRITE|READ, which drops OP_CONNECT. The next writable
	 * event lets write() send anything queued before the connection finished, or fall back to READ
	 * if nothing was ever sent.
	 */
	private void finishConnection(SelectionKey key) 
	{
		Log.d("App", "finish connection");
		
		ISelectListener selectListener = null;
		
		SocketChannel socketChannel = (SocketChannel)key.channel();
		try {
			selectListener = this.listenerMap.get(socketChannel);
			socketChannel.finishConnect();
		}
		catch (IOException e) {
			selectListener.disconnected(socketChannel,e.getMessage());
			System.out.println(e.getMessage());
			this.closeKey(key);
			return;
		}
		catch (AlreadyConnectedException e) {
			selectListener.disconnected(socketChannel,e.getMessage());
			System.out.println(e.getMessage());
			this.closeKey(key);
			return;
		}
		
		selectListener.connected(socketChannel);
		
		key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
	}

    /**
     * Skips channels that are closed or still connecting. The listener gets the buffer unflipped
     * (position = numRead) together with numRead. The buffer is cleared afterwards and refilled
     * from position 0 by the next read on any channel, so received must consume or copy the bytes
     * before returning.
     */
    private void read(SelectionKey key) 
    {
        
    	SocketChannel socketChannel = (SocketChannel)key.channel();
    	
    	if(!socketChannel.isOpen() || socketChannel.isConnectionPending())
    		return;
    	
        ISelectListener selectListener = this.listenerMap.get(socketChannel);
        int numRead;

        try {
            numRead = socketChannel.read(this.readBuffer);
        }
        catch (NotYetConnectedException ex) {
            selectListener.disconnected(socketChannel,ex.getMessage());
            System.err.println(ex.getMessage());
            this.closeKey(key);
            return;
        }
        catch (IOException e) {
            selectListener.disconnected(socketChannel,e.getMessage());
            System.err.println(e.getMessage());
            this.closeKey(key);
            return;
        }

        // A zero-byte read is handled like end of stream below: the listener hears of a disconnect
        // and the channel is closed.
        if (numRead == 0)
        {
        	System.out.println("Can not Read");
        	selectListener.disconnected(socketChannel,"Disconnected by peer");
        	this.closeKey(key);
        	return;
        }
        else if (numRead < 0) {
            System.out.println("Socket Read Close");
            selectListener.disconnected(socketChannel,"Disconnected");
            this.closeKey(key);
            return;
        }
        
        if (numRead > 0) {
            // The REGISTER step attaches nothing to the key, so this attachment is null for
            // channels registered there.
            selectListener.received(this.readBuffer, numRead, key.attachment());
        }
        
        this.readBuffer.clear();
    }
        
    /**
     * Gathers the whole queue snapshot into one write call. The array holds the queued objects
     * themselves, so a partial write leaves the remainder in their positions. Example: with queue
     * [A 100 bytes, B 50] and a write of 120, A is removed, B keeps 30 remaining, sent() is not
     * called and OP_WRITE stays set. The next pass writes B's 30 bytes, empties the queue, calls
     * sent() and drops to READ.
     */
    private void write(SelectionKey key)
    {
        long numWrite;
        
        SocketChannel socketChannel = (SocketChannel)key.channel();
        Log.d("App", String.format("write (%s)",key.channel().toString()));

        ISelectListener selectListener = this.listenerMap.get(socketChannel);

        ByteBuffer[] sendBuffers = this.updateSendBuffer(socketChannel);
        
        if(sendBuffers == null)
        {
        	// Nothing has been sent on this channel yet: wait for the listener's first send().
        	key.interestOps(SelectionKey.OP_READ);
        	return;
        }
        
        try {
            numWrite = socketChannel.write(sendBuffers);
        } 
        catch (IOException e) {
            selectListener.disconnected(socketChannel,e.getMessage());
            System.err.println(e.getMessage());
            this.closeKey(key);
            return;
        }
        
        // Zero bytes, from a full socket buffer or an empty snapshot array, is only logged.
        if (numWrite == 0) 
        {
        	System.out.println("Can not write");
        } 
        else if (numWrite < 0) {
            System.out.println("Socket Write closed");
            selectListener.disconnected(socketChannel,"Disconnected");
            this.closeKey(key);
            return;
        }
        
        if(numWrite > 0)
        {
        	if(this.sendingCheck(socketChannel, sendBuffers))
        		selectListener.sent();
        }
        
        synchronized(this.sendQueueMap) 
        {
            // Once the queue is empty, interest drops to READ, so writability is no longer
            // reported until send() asks again.
            List<ByteBuffer> sendQueue = this.sendQueueMap.get(socketChannel);
            if(sendQueue.size() == 0)
            {
            	key.interestOps(SelectionKey.OP_READ);
            }
        }
    }
    
    /**
     * Walks the snapshot in order and removes the queue head for each fully written buffer,
     * stopping at the first with bytes left. This matches the queue because snapshot entries sit
     * at its head and send() only appends at the tail. Returns true only if every snapshot buffer
     * was drained; an empty queue gives false.
     */
    private boolean sendingCheck(SocketChannel socketChannel,ByteBuffer[] sendBuffers)
    {
    	synchronized(this.sendQueueMap)
    	{
        	List<ByteBuffer> sendQueue = this.sendQueueMap.get(socketChannel);
        	if(sendQueue.size() > 0)
        	{
		        for(int i=0; i<sendBuffers.length; i++)
		        {
		        	if(sendBuffers[i].hasRemaining())
		        	{
		        		return false;
		        	}
		        	else
		        	{
		            	sendQueue.remove(0);
		        	}
		        }
	        	return true;
        	}
    	}
    	return false;
    }
    
    /**
     * Returns a new array of the queued buffer references in queue order. It returns null when the
     * channel has no queue, either because send() was never called or because the queue was
     * removed on disconnect. A drained queue yields an empty array.
     */
    private ByteBuffer[] updateSendBuffer(SocketChannel sendChannel)
    {
        List<ByteBuffer> sendQueue;
        ByteBuffer sendBufferTemp[];
    	synchronized(this.sendQueueMap)
    	{
    		if(this.sendQueueMap.get(sendChannel)!=null)
    		{
				sendQueue = this.sendQueueMap.get(sendChannel);
				sendBufferTemp = new ByteBuffer[sendQueue.size()];
		    	for(int i=0; i<sendQueue.size(); i++)
		    	{
		    		sendBufferTemp[i] = sendQueue.get(i);
		    	}
		    	return sendBufferTemp;
    		}
    	}
    	return null;
    }
    
    /**
     * Removes the channel from socketChannelList by identity and closes it, which also cancels the
     * key. It neither notifies the listener nor clears listenerMap or sendQueueMap.
     * finishConnection, read and write report the disconnect before calling it.
     */
    private void closeKey(SelectionKey key)
    {
    	synchronized (this.socketChannelList) 
    	{
			Iterator<SocketChannel> it = this.socketChannelList.iterator();
			while(it.hasNext())
			{
				SocketChannel socketChannel = it.next();
				if(socketChannel == key.channel())
				{
					it.remove();
					break;
				}
			}
    	}
		
		try 
		{
			key.channel().close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    }
    
	/**
	 * Runs on the selector thread after the loop ends. It closes every tracked channel, continuing
	 * past close errors, empties the list and closes the selector; no listener is notified.
	 */
	private void allCleanup() 
    {
		synchronized (this.socketChannelList) 
		{
			Iterator<SocketChannel> socketIter = this.socketChannelList.iterator();
			SocketChannel socketChannel;
			while(socketIter.hasNext())
			{
				socketChannel = socketIter.next();
				try 
				{
					socketChannel.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
			this.socketChannelList.clear();
		}
		
		try 
		{
			this.selector.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    }
}

/*
 * Discovers servers on the local network by UDP broadcast. start binds a broadcast socket on port
 * 8097, broadcasts one finder request, then starts a thread that reads replies, parses their tags
 * and adds each new device, keyed by MAC address, to a list read through getDeviceList. asyncStart
 * instead opens the socket inside its own thread and passes every reply to a caller's event until
 * asyncStop. The socket, broadcast address and device list are static, so all instances share
 * them, and each start closes any earlier socket first.
 */
package com.zendavel.login.servermanager.component;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.udp.util.FinderCmdHeader;
import com.zendavel.login.udp.util.Protocols;
import com.zendavel.login.vo.ServerDeviceItem;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class UDPBaseControl 
{
	public final static int DEFAULT_ADMIN_WEB_PORT = 8080;
	/**
	 * The same port is bound locally and used as the broadcast destination.
	 */
	private final static int DEFAULT_UDP_PORT = 8097;
	private static DatagramSocket socket = null;
	private static InetAddress brocastAddr = null;	
	/**
	 * Guarded by synchronizing on the list itself, since the search thread writes it while callers
	 * read it.
	 */
	private static ArrayList <ServerDeviceItem> serverDeviceList = new ArrayList<ServerDeviceItem>();
	
	private Thread mRecvThread = null;
	/**
	 * Volatile so the receive thread sees the write made by asyncStop.
	 */
	private volatile boolean mCancel = false;

	public UDPBaseControl()
	{
	}
	public void start() throws SocketException
	{
		try
		{
			// Closing first releases port 8097, so the new bind does not collide with a socket
			// left open by an earlier start.
			closeSocket();
			brocastAddr = InetAddress.getByName("255.255.255.255");
			socket = new DatagramSocket(DEFAULT_UDP_PORT);
			socket.setBroadcast(true);
		}
        catch (UnknownHostException e) 
        {
			e.printStackTrace();
		} 
		// The request goes out before the reading thread starts; replies that arrive in between
		// wait in the socket's receive buffer.
		sendPacket();
		searchDevice();
	}
	
	public void stop() 
	{
		// Closing makes the search thread's blocked receive throw, which ends that thread.
		closeSocket();
	}
	
	public void asyncStart(final PacketReceivedEvent event)
	{
		mCancel = false;
		mRecvThread = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
					{
						// Setup errors are only printed: if the socket cannot be made, the send
						// fails inside sendPacket and the loop below either takes its null branch
						// or fails on receive, and ends.
						try
						{
							closeSocket();
							brocastAddr = InetAddress.getByName("255.255.255.255");
							socket = new DatagramSocket(DEFAULT_UDP_PORT);
							socket.setBroadcast(true);
						}
						catch (UnknownHostException e)
						{
							e.printStackTrace();
						}
						catch (SocketException e)
						{
							e.printStackTrace();
						}
						sendPacket();

						// The flag is reset in asyncStart before this thread starts, so an asyncStop
						// that arrives before the socket opens still ends this loop.

		                while (mCancel == false)
		    			{
		    				try
		    				{
			    				if (socket != null)
								{	
			    					// A new buffer per packet, because the array itself is handed
			    					// to the event and a reused one would be overwritten by the
			    					// next reply.
			    					byte[] in_buf = new byte[1024];
			    					DatagramPacket in_dataPacket = new DatagramPacket(in_buf, in_buf.length);
			    					socket.receive(in_dataPacket);


									// Only packets with these preamble bytes count as replies; the
									// request built by sendPacket holds other values here, so a
									// received copy of it is skipped.
									if(in_buf[6]==0x53 && in_buf[7]==0x65)
									{
										if(event != null)
										{
											PacketReceivedEventParam param = new PacketReceivedEventParam();
				    						InetAddress fromAddr = in_dataPacket.getAddress();
										    String addressStr = fromAddr.toString();
					    					addressStr = addressStr.substring( addressStr.indexOf("/") + 1, addressStr.length() );
				    						param.setLocalAddress(addressStr);
				    						param.setByteArrayData(in_buf);
				    						event.fire(param);
										}
									}
				    			}
								else
								{
									DebugLog.log("Socket isn't open or Socket is closed");
									break;
								}
				    		}
				    		catch(SocketTimeoutException e)
							{
								DebugLog.log("Status: Socket time out");
								closeSocket();
								break;
							}
							catch(Exception e)
							{
	                            // Any other failure, including the exception a pending receive
	                            // throws when asyncStop closes the socket, closes the socket and
	                            // leaves the loop.
	                            System.err.println(e.getMessage());
	                            closeSocket();
	                            break;
	                        }
		    			}
						if (mCancel) closeSocket();
					}
                });
			
		mRecvThread.start();
	}

	public void asyncStop() 
	{
		mCancel = true;
		// Closing the socket is what unblocks a pending receive; the interrupt below does not wake
		// a DatagramSocket receive.
		closeSocket();
		
		if(mRecvThread != null) 
		{
			if(mRecvThread.isAlive())
			{
				mRecvThread.interrupt();
			}
			
			// The thread is not joined, so it may still be finishing when this returns.
			mRecvThread = null;
		}
	}
		
	/**
	 * Broadcasts one finder request with preamble bytes 6 and 7 set and command 1, serialized by
	 * the header; any failure is only printed, so start continues even if nothing was sent.
	 */
	private void sendPacket()
	{
		try
        {
	        FinderCmdHeader finderCmdHeader = new FinderCmdHeader();
	        finderCmdHeader.preamble[6] = 0x43;
	        finderCmdHeader.preamble[7] = 0x6c;
	        finderCmdHeader.cmd = 1;
	      
	        DatagramPacket out_dataPacket = new DatagramPacket(finderCmdHeader.ObjectToByte(), finderCmdHeader.getLength(), brocastAddr, DEFAULT_UDP_PORT);
	        socket.send(out_dataPacket);	        
        }
        catch(Exception e)
        {
            System.err.println("Sending failed: " + e.getMessage());
        }
	}

	public void searchDevice()
	{

		Thread searchNASThread = new Thread()
		{
			public void run()
			{
	    		// Each search starts from an empty list, so only devices that reply this time are
	    		// listed.
	    		if(serverDeviceList != null) synchronized (serverDeviceList) { serverDeviceList.clear(); }
				
	    		try
	    		{
		    		while(socket != null)
		    		{
		    			boolean isSameServerName = false;
			    		byte[] in_buf = new byte[1024];
			    		DatagramPacket in_dataPacket = new DatagramPacket(in_buf, in_buf.length);
			    		socket.receive(in_dataPacket);

                       	if(in_buf[6]==0x53 && in_buf[7]==0x65)
                       	{
                       		DebugLog.log("=======================================");
                       		InetAddress addr = in_dataPacket.getAddress();
                       		String addressStr = addr.toString();
    						addressStr = addressStr.substring( addressStr.indexOf("/") + 1, addressStr.length() );
                       		DebugLog.log("address: " + addressStr);	
                       		
                       		byte[] tagData = new byte[1024];                       		                       		                     
                       		
                       		// Tag 1 is copied into a zeroed buffer and the string spans all 1024
                       		// bytes; trim then drops the trailing NUL characters, since they are
                       		// not above the space character.
                       		Protocols.getTagData(in_buf, in_buf.length,1,tagData, tagData.length);//serverName
                       		String serverName = new String(tagData, 0, tagData.length);
                       		DebugLog.log("Server name: " + serverName.trim());
                       		String macAddress = Protocols.getCmdHeaderMacAddress(in_buf);
                       		int isConfigured = Protocols.getTagDataInt(in_buf, in_buf.length, 0x20);                       		 
                       		DebugLog.log("Server is configured: " + isConfigured);
                       		
		    				for (int i =0;i<tagData.length;i++) 
		    					tagData[i] = 0;
		    				
                       		int port = Protocols.getTagDataInt(in_buf, in_buf.length, 0x35);
                       		// A non-positive port value falls back to 8080.
                       		if(port<=0)port = DEFAULT_ADMIN_WEB_PORT;
                       		DebugLog.log("Server port: " + port);
                       		
                       		// The duplicate check and the add happen under one lock, so repeated
                       		// replies from a device whose stored preamble equals this MAC string
                       		// add no second entry.
                       		synchronized (serverDeviceList)
                       		{
                       		if(serverDeviceList != null && serverDeviceList.size()>0)
                       		{
                       			for (ServerDeviceItem device : serverDeviceList) 
                       			{
                       				if(device.getPreamble().equals(macAddress))
                       						isSameServerName = true;
								}
                       		}		                  
                       		ArrayList<byte[]> MACList = Protocols.getMacAddressListInBytes(in_buf);
                       		
                       		if(!isSameServerName)
                       		{
                       			serverDeviceList.add(new ServerDeviceItem(serverName.trim(), addressStr.toString(),isConfigured, port ,MACList, macAddress));
                       		}
                       		}
                       	}		                       	
	    			}
    				
    				DebugLog.log("Socket isn't open or Socket is closed");
    			}
    			catch(SocketTimeoutException e)
    	       	{
    				DebugLog.log("Status: Socket time out");
    				closeSocket();
    			}	                	
    			catch(Exception e)
    			{
                    System.err.println(e.getMessage());
                    closeSocket();
                }
			}
		};
		searchNASThread.start();
	}

	/**
	 * @return the serverDeviceList
	 */
	public ArrayList<ServerDeviceItem> getDeviceList()
	{
		// A copy of the shared list, which the search thread may still be filling.
		synchronized (serverDeviceList)
		{
			return new ArrayList<ServerDeviceItem>(serverDeviceList);
		}
	}

	/**
	 * Only empties the list; no new request is sent, so it refills solely from replies the search
	 * thread still receives.
	 */
	public void reSearch()
	{
		synchronized (serverDeviceList) { serverDeviceList.clear(); }
	}

	private void closeSocket()
	{
		if(socket != null && socket.isClosed() == false)
		{
			socket.close();
			// Nulling the field ends the search loop's condition and sends asyncStart's loop down
			// its null branch.
			socket = null;
		}		
	}
}

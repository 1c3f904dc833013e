/*
 * The setup side of the network service. It sends click points to a SetupClient and assembles
 * received pieces of the on-screen-display image into a SetupSurface. When the client reports the
 * OSD size, the surface is sized to the reported rectangle and a message carries the expected
 * size. Each decoded piece is drawn onto the surface at its location, and the surface's update
 * callback becomes a message tagged with the socket channel that delivered the piece.
 */
package kr.bratato.iMon1.networkservice;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;

import java.nio.channels.SocketChannel;

import kr.bratato.iMon1.GC;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.SelectDispatcher;
import kr.bratato.network.setup.SetupClient;
import kr.bratato.network.setup.SetupClientListener;

public class SetupService extends CommonService 
		implements SetupClientListener, SetupSurface.OnSetupSurfaceListener
{
	// 
	// private field(s)
	// 
	private SetupSurface _setupSurface = new SetupSurface(this);
	
	// 
	// private property accessers
	// 
	private SetupClient client()
	{
		// The cast holds because newClient creates the client as a SetupClient.
		return (SetupClient)_client;
	}
	
	// 
	// protected & private methods
	// 
	protected int loginSucceedMessage()
	{
		return GC.NetworkMessage.LOGIN_SUCCEED;
	}
	
	@Override
	protected void disconnectByUserRequested()
	{
		// Overrides the base-class method so that a disconnect requested by the user is reported
		// through notifyDisconnectedByUser.
		this.notifyDisconnectedByUser();
	}
	
	// 
	// public methods
	// 
	public SetupService(SelectDispatcher dispatcher)
	{
		super(dispatcher);
	}
	
	public void sendClickPoint(int x, int y)
	{
		client().sendMouseClickAtPoint(new Point(x, y));
	}

	public SetupSurface setupSurface()
	{
		return _setupSurface;
	}
	
	@Override
	public NetworkService.Type serviceType()
	{
		return NetworkService.Type.Setup;
	}

	@Override
	protected NetworkClient newClient(SelectDispatcher dispatcher)
	{
		return new SetupClient(dispatcher);
	}
	
	@Override
	public void setupBusy(SocketChannel socketChannel)
	{
		// ignore this event.
	}
	
	@Override
	public void setupOSDImageStreamReceived(SocketChannel socketChannel,
			byte[] streamBuffer, int bufferStart,
			int bufferLength, Point location)
	{
		// Only the bufferLength bytes starting at bufferStart are decoded, and a piece that fails
		// to decode is dropped without drawing.
		Bitmap bmp = SetupSurface.decodeStream(streamBuffer, bufferStart, bufferLength);
		if(bmp != null) {
			
			_setupSurface.draw(bmp, location.x, location.y, socketChannel);
			// The bitmap is recycled right after draw returns, so draw has to be finished with its
			// pixels by then.
			bmp.recycle();
		}
	}
	
	@Override
	public void setupOSDScreenSize(SocketChannel socketChannel, 
			int expectedWidth, int expectedHeight, Rect setupSurfaceRect) 
	{
		Log.d("App", 
				String.format(">> OSD Size : (%d, %d)", 
				setupSurfaceRect.width(), 
				setupSurfaceRect.height()));
		
		// The surface takes the rectangle's size, while the message carries the separate expected
		// width and height in arg1 and arg2.
		_setupSurface.init(setupSurfaceRect.width(), setupSurfaceRect.height());

		Message message = this.messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.SETUP_OSD_SIZE;
		message.arg1 = expectedWidth;
		message.arg2 = expectedHeight;
		
		this.notifyMessage(message);
	}
	
	@Override
	public void surfaceUpdated(Bitmap surface, Object callbackObj)
	{
		// callbackObj is the socket channel that setupOSDImageStreamReceived passed to draw.
		Message message = this.messageWithSocketChannel((SocketChannel)callbackObj);
		message.what = GC.NetworkMessage.SETUP_SURFACE_UPDATED;
		message.obj = surface;
		
		this.notifyMessage(message);
	}
}

/*
 * Drives a missile launcher over USB through javax.usb and feeds it into the SioBase status and
 * data event scheme. connect picks the product id from the host string. It then runs findDevice,
 * findInterface, claim and findUsbEndpoint in that order, each step filling fields the next one
 * reads, before startListener opens both pipes. Incoming packets reach receiveData through a pipe
 * listener, while a background RecvRunnable keeps a read submitted on the in pipe. Outgoing
 * commands are framed by product version into the shared dataSend buffer and written
 * synchronously.
 */
package com.ad.comm.usb;

import com.ad.comm.ByteEventArg;
import com.ad.comm.SioBase;
import com.ad.comm.StatusEventArg;

import java.util.Iterator;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.UsbUtil;

public class SioUsb extends SioBase
{	
	/// <summary>
	/// Missile launcher Vendor Id
	/// </summary>
	private final int VID_V0 = 0x04d8;
	/// <summary>
	/// Missile launcher version1 ProductId
	/// </summary>
	private final int PID_V1 = 0x003F;
	/// <summary>
	/// Missile launcher version2 ProductId
	/// </summary>
	private final int PID_V2 = 0x033F;

	/**
	 * connect overwrites this and m_product_id from mHost, so values set through setVID and setPID
	 * only affect direct calls to findDevice().
	 */
	private short m_vendor_id = (short)VID_V0;
	public void setVID(short vid)
	{
		m_vendor_id = vid;
	}	
	public short getVID()
	{
		return m_vendor_id;
	}
	
	private short m_product_id = (short)PID_V1;
	public void setPID(short pid)
	{
		m_product_id = pid;
	}
	public short getPID()
	{
		return m_product_id;
	}
	
	private UsbDevice m_device = null;
	private UsbInterface m_iface = null;
	private UsbDeviceDescriptor m_desc = null;
	public UsbDevice getDevice()
	{
		return m_device;
	}
	public UsbInterface getInterface()
	{
		return m_iface;
	}
	
	private UsbEndpoint m_epin = null;
	private UsbEndpoint m_epout = null;
	private UsbPipe m_pipein;
	private UsbPipe m_pipeout;
	public UsbEndpoint getUsbEndpointIn()
	{
		return m_epin;
	}
	public UsbEndpoint getUsbEndpointOut()
	{
		return m_epout;
	}
		

    /**
     * The default host "0811" does not contain "0812", so connect selects PID_V1.
     */
    public SioUsb() {
    	mHost = "0811";
		mPort = 1;
		mObject = this;
		mADSio = this;
	}
	
	public SioUsb(String host, int port) {
		mHost = host;
		mPort = port;
		mObject = this;
		mADSio = this;
	}
	

    /**
     * Depth-first search of the hub tree. Each hub is searched before its later siblings, and the
     * first device whose descriptor matches both ids is returned, or null when none matches. Every
     * visited device is printed to standard output.
     */
    public UsbDevice findDevice(UsbHub hub, short vendorId, short productId) {
    	for (UsbDevice dev : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
    		UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();
    		if (dev.isUsbHub()) {
    			System.out.println("Hub: " + dev.toString());
    			dev = findDevice((UsbHub) dev, vendorId, productId);
    			if (dev != null){
    				return dev;
    			}
    		} else {
    			System.out.println("Hub: " + hub.toString() + " Device: " + dev.toString());
                if (desc.idVendor() == vendorId && desc.idProduct() == productId) {
                	return dev;
                }
    		}    		
    	}
    	return null;
    }
    /**
     * Starts the search from the root hub. A SecurityException or UsbException is reported as
     * status 4 and yields null.
     */
    public UsbDevice findDevice(short vendorId, short productId) {
    	try {
            UsbHub hub = UsbHostManager.getUsbServices().getRootUsbHub();
            return findDevice(hub, vendorId , productId);
        }
        catch (SecurityException | UsbException ex) {
            raiseStatus(new StatusEventArg(4, "UsbHub fail." + ex.getMessage()));
        }
        return null;
    }
    /**
     * Stores the result in m_device and caches its descriptor in m_desc, which connect later reads
     * for the serial and version text.
     */
    public UsbDevice findDevice() {
    	m_device = findDevice(m_vendor_id, m_product_id);
    	if (m_device != null) {
    		m_desc = m_device.getUsbDeviceDescriptor();
    	}
    	return m_device;
    }
    
    //找到设备的hid接口
    public UsbInterface findInterface(UsbDevice device){
    	UsbConfiguration configuration = device.getActiveUsbConfiguration();
        List<UsbInterface> usbInterfaces = configuration.getUsbInterfaces();
        Iterator iterator = usbInterfaces.iterator();
        while(iterator.hasNext()) {
        	UsbInterface usbinterface = (UsbInterface) iterator.next();
        	
        	System.out.println("UsbInterface:" + usbinterface.toString());
        	System.out.println("bInterfaceClass:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceClass());
        	System.out.println("bInterfaceNumber:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceNumber());
        	System.out.println("bInterfaceSubClass:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceSubClass());
        	System.out.println("bInterfaceProtocol:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceProtocol());
        	System.out.println("bNumEndpoints:" + usbinterface.getUsbInterfaceDescriptor().bNumEndpoints());
        	
        	// Accepts only an interface of class 3 (HID) that is numbered 0, has subclass and
        	// protocol 0, and has exactly two endpoints. The first such interface wins.
        	if(usbinterface.getUsbInterfaceDescriptor().bInterfaceClass()==3
        			&& usbinterface.getUsbInterfaceDescriptor().bInterfaceNumber()==0
        			&& usbinterface.getUsbInterfaceDescriptor().bInterfaceProtocol()==0
        			&& usbinterface.getUsbInterfaceDescriptor().bInterfaceSubClass()==0
        			&& usbinterface.getUsbInterfaceDescriptor().bNumEndpoints()==2){
        		return usbinterface;
        	}
        }
        return null;
    }
    /**
     * Reads m_device, so findDevice must have succeeded first.
     */
    public UsbInterface findInterface(){
    	m_iface = findInterface(m_device);
    	return m_iface;
    }
    
   //连接要监听的usb接口
    public boolean claim(){
    	
    	// An interface that is already claimed is released first so the claim below starts afresh.
    	// A failed release returns false.
    	if (m_iface != null && m_iface.isClaimed()){
    		try {
				m_iface.release();
			} catch (UsbNotActiveException | UsbDisconnectedException | UsbException e) {
				e.printStackTrace();
				return false;
			}
    	}
    	if(m_iface!=null){
    		try {
    			// The policy answers true, asking javax.usb to take the interface even if another
    			// driver holds it.
    			m_iface.claim(new UsbInterfacePolicy() {
                    public boolean forceClaim(UsbInterface usbInterface) {
                        return true;
                        }
                    });
				return true;
			} catch (UsbNotActiveException | UsbDisconnectedException | UsbException e) {
				System.out.println("UsbNotActiveException--->"+e.getMessage());
				e.printStackTrace();
				return false;
			}
    	}
    	else{
    		return false;
    	}
    }
   
   //找到接口对应的输入和输出的通道
    public boolean findUsbEndpoint(UsbInterface iface){
        // Bulk and interrupt endpoints are sorted by direction, and an isochronous one is always
        // taken as the in endpoint. A later endpoint of the same role replaces an earlier one.
        List<UsbEndpoint> usbEndpoints = iface.getUsbEndpoints();
        for (UsbEndpoint endpoint : usbEndpoints){
        	if(endpoint.getType() == UsbConst.ENDPOINT_TYPE_BULK){
        		if(endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN){
        			m_epin = endpoint;
        		}
        		else{
        			m_epout = endpoint;
        		}
        	}
        	else if(endpoint.getType() == UsbConst.ENDPOINT_TYPE_INTERRUPT){
        		if(endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN){
        			m_epin = endpoint;
        		}
        		else{
        			m_epout = endpoint;
        		}
        	}
        	else if(endpoint.getType() == UsbConst.ENDPOINT_TYPE_ISOCHRONOUS) {
        		m_epin = endpoint;
        	}
        }
        
        if(m_epin!=null){
        	m_pipein = m_epin.getUsbPipe();    	
        }
        if(m_epout!=null){
        	m_pipeout = m_epout.getUsbPipe();
        	// Replaces the shared send buffer with one sized to the out endpoint's maximum packet
        	// size, read as unsigned, so every write sends that many bytes.
        	dataSend = new byte[UsbUtil.unsignedInt(m_epout.getUsbEndpointDescriptor().wMaxPacketSize())];
        }
        // Succeeds only when both directions were found, since startListener opens both pipes.
        if((m_epin!=null) && (m_epout!=null)){
        	return true;
        }
    	return false;
    }
    /**
     * Depends on the m_iface set by findInterface and returns false when no interface was found.
     */
    public boolean findUsbEndpoint(){
    	if(m_iface!=null){
    		return findUsbEndpoint(m_iface);
    	}
    	return false;
    }

    
    private UsbPipeListener usbPipeListener = new UsbPipeListener()
    {
        /**
         * Event method for incoming data
         */
        public void dataEventOccurred(UsbPipeDataEvent event)
        {
            if (event.getActualLength() <= 0)
            {
                // no data in event
                return;
            }

            // determine which pipe received data
            if(m_pipein == event.getUsbPipe())
            {
                // handle the data received
                receiveData(event.getData());
            }
        }
        
        /**
         * Event method for errors initiated by the other methods
         */
        public void errorEventOccurred(UsbPipeErrorEvent event)
        {
            // Pipe errors surface as status 34, the same code the receive thread uses.
            raiseStatus(new StatusEventArg(34,"UsbPipeListener errorEventOccurred"+ event.getUsbException().getMessage()));
            
        }    
    };	
	

	/**
	 * Static, so one buffer is shared by all SioUsb instances. It holds 64 bytes until
	 * findUsbEndpoint replaces it.
	 */
	private static byte[] dataSend = new byte[64];
	
	private boolean write(byte[] iData) {
        int writesize = 0;
        //发送数据
        try {
        	// syncSubmit blocks until the transfer ends and returns the number of bytes sent. Each
        	// failure below is reported as status 24 and leaves writesize at 0, so write returns
        	// false.
        	writesize = m_pipeout.syncSubmit(iData);
		} catch (UsbNotActiveException e) {
			raiseStatus(new StatusEventArg(24,"send UsbNotActiveException"+ e.getMessage()));
		} catch (UsbNotOpenException e) {
			raiseStatus(new StatusEventArg(24,"send UsbNotOpenException"+ e.getMessage()));
		} catch (IllegalArgumentException e) {
			raiseStatus(new StatusEventArg(24,"send IllegalArgumentException"+ e.getMessage()));
			e.printStackTrace();
		} catch (UsbDisconnectedException e) {
			raiseStatus(new StatusEventArg(24,"send UsbDisconnectedException"+ e.getMessage()));
		} catch (UsbException e) {
			raiseStatus(new StatusEventArg(24,"send UsbException"+ e.getMessage()));
		}
        if(writesize > 0){
        	return true;    	
        }
        else{
        	return false;
        }
    }

    private boolean writeHead() {
        // Header packet 0x80 0x55 0xaa. Bytes after index 2 keep whatever an earlier send left in
        // the buffer.
        dataSend[0] = (byte) 0x80;
        dataSend[1] = (byte) 0x55;
        dataSend[2] = (byte) 0xaa;
        return write(dataSend);
    }
    
    private class RecvRunnable implements Runnable {//接收数据线程
		public boolean running = true;
		public UsbPipe usbPipe = null;
        public RecvRunnable(UsbPipe pipe) {
        	usbPipe = pipe;
        }
        @Override
		public void run() {
        	// The read buffer is one maximum-size packet of the in endpoint.
        	byte[] buffer = new byte[UsbUtil.unsignedInt(usbPipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize())];
        	while (running) {
				try {
					if(usbPipe.isActive()){
						// Each completed asynchronous submission fires dataEventOccurred on the
						// pipe listener, which handles the received bytes. This loop only keeps a
						// read outstanding.
						usbPipe.asyncSubmit(buffer).waitUntilComplete();
					}
				} catch (UsbException e) {
					// Exceptions after stop() are ignored as part of shutdown. Otherwise the
					// thread reports status 34 and leaves the loop.
					if (running){
						raiseStatus(new StatusEventArg(34, "com Receive Thread IOEx." + "\n" + mHost + "\n" + e.getMessage()));break;
					}
				}
				try {
					// Pauses 10 ms between reads, which also keeps the loop from spinning while
					// the pipe is inactive.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        }
        /**
         * The loop only ends after the current wait returns. stopListener aborts pending
         * submissions so that the wait can finish.
         */
        public void stop() {
			running = false;
		}
    }
    private RecvRunnable mRecvRunnable = null;//接收数据线程
	
	@Override
	public boolean connect() {
		mIsConnected = false;
		
	 	// Example: host "0812" selects PID_V2 0x033F, while any other host, such as the default
	 	// "0811", selects PID_V1 0x003F. The vendor id is the same for both.
	 	if(mHost.contains("0812")){
	 		m_vendor_id = (short)VID_V0;
	 		m_product_id = (short)PID_V2;
	 	}else{
	 		m_vendor_id = (short)VID_V0;
	 		m_product_id = (short)PID_V1;
	 	}

		raiseStatus(new StatusEventArg(1, "Connecting..."));
		
		// Each step needs the field set by the previous one. The first failure reports status 4
		// and returns false with mIsConnected still false.
		if(findDevice()==null){
			raiseStatus(new StatusEventArg(4, "Missile launcher not found."));
			return false;
		}
		if(findInterface()==null){
			raiseStatus(new StatusEventArg(4, "Interface not found."));
			return false;
		}
		if(!claim()){
			raiseStatus(new StatusEventArg(4, "Interface claim error."));
			return false;
		}
		if(!findUsbEndpoint()){
			raiseStatus(new StatusEventArg(4, "UsbEndpoint not found."));
			return false;
		}
		startListener();//监听

		mIsConnected = true;
		
		String msg = "";
		msg += "Device: " + m_device.toString() + "\n";
		msg += "Serial:" + m_desc.iSerialNumber() + "\n";
		if(m_product_id == PID_V1){
			// bcdDevice is read as BCD. For 0x0123, 0x0123/256 gives 1, 0x23/16 gives 2 and
			// 0x23%16 gives 3, so the text is Version:1.23.
			msg += "Version:" + String.valueOf(m_desc.bcdDevice()/256) + "." + String.valueOf(m_desc.bcdDevice()%256/16)+ String.valueOf(m_desc.bcdDevice()%256%16);
		}
		else{	//V2的bcdDevice先除以0x10再换算版本号
			// Example: 0x1230/0x10 is 0x123, which then formats as 1.23 in the same way as V1.
			int version = m_desc.bcdDevice()/0x10;
			msg += "Version:" + String.valueOf(version/256) + "." + String.valueOf(version%256/16)+ String.valueOf(version%256%16);
		}

		raiseStatus(new StatusEventArg(0, msg));	
		return true;
	}	


	/**
	 * 连接
	 * @param[in] host
	 * @param[in] port
	 */
	@Override
	public boolean connect(String host, int port)
	{
		// Sets the fields that connect() reads. The host string selects the product version.
		mHost = host;
		mPort = port;

		return connect();
	}

	@Override
	public void disConnect()
	{
		mIsConnected = false;
		stopListener();//关闭监听
		try {
			if(m_iface != null && m_iface.isClaimed()){
				m_iface.release();
			}
			if(m_device != null && m_device.isConfigured()){
				m_device=null;
			}
		} catch (UsbNotActiveException | UsbDisconnectedException
				| UsbException e) {
			// A release failure reports status 14 and skips the status 10 success message.
			raiseStatus(new StatusEventArg(14, "Disconnect UsbException: "+e.getMessage()));	
			return;
		}
		
		raiseStatus(new StatusEventArg(10, "Disconnect OK."));	
	}

	/**
	 * 发送指令数据
	 * @param[in] iData
	 */
	
	@Override
	public boolean send(byte[] iData) {
		// Frames by product version. A product id matching neither version returns false without
		// writing.
		if(m_product_id == PID_V1){
			return sendv1(iData);
		}
		else if(m_product_id == PID_V2){
			return sendv2(iData);
		}
		
		return false;
	}
	
	private boolean sendv1(byte[] iData) {
        // V1 frame is 0x81, then the payload length, then the payload from index 2. For example,
        // payload {0x10,0x20} gives 0x81 0x02 0x10 0x20 followed by the rest of the buffer. A
        // payload longer than the buffer length minus 2 makes arraycopy throw.
        dataSend[0] = (byte) 0x81;
        dataSend[1] = (byte) iData.length;
        System.arraycopy(iData, 0, dataSend, 2, iData.length);
        return write(dataSend);
    }
    private boolean sendv2(byte[] iData) {
        // V2 frame has no marker byte: the length is at index 0 and the payload starts at index 1.
        dataSend[0] = (byte) iData.length;
        System.arraycopy(iData, 0, dataSend, 1, iData.length);
        return write(dataSend);
    }
	

	/**
	 * 接收数据
	 */
	private void receiveData(byte[] iData){
		if(m_product_id == PID_V1){
			receiveDataV1(iData);
		}
		else if(m_product_id == PID_V2){
			receiveDataV2(iData);
		}
	}
	private void receiveDataV1(byte[] iData){
		// Accepts only packets starting with 0x82 whose length byte, read unsigned, is 1 to 62, so
		// the payload plus the two header bytes fits in 64 bytes.
		byte readsize = iData[1];		
		if(!(((iData[0] & 0xff) == 0x82 && ((readsize &0xff) != 0)) && ((readsize &0xff) <= 62))){
			//校验失败
        	return;
		}
		else{	//校验成功
			if (readsize > 0)
	        {
	            // Copies the payload that follows the two header bytes and raises it as a
	            // ByteEventArg.
	            byte[] buffer = new byte[readsize];
	            for (int i = 0; i < readsize; i++)
	            {
	                buffer[i] = iData[i + 2];
	            }
	            raiseDataReceived(this,new ByteEventArg(buffer));
	        }
		}
	}
	private void receiveDataV2(byte[] iData){
		// The length byte is signed, so 0 and values of 0x80 and above count as no data. A
		// positive length copies that many bytes starting at index 1.
		byte readsize = iData[0];
        if (readsize > 0)
        {
            byte[] buffer = new byte[readsize];
            for (int i = 0; i < readsize; i++)
            {
                buffer[i] = iData[i + 1];
            }
            raiseDataReceived(this, new ByteEventArg(buffer));
        }
	}

	/**
	 * 可读入的字节数
	 */
	@Override
	public int available() {
		// Always 0, because received data is pushed through raiseDataReceived rather than buffered
		// for reads.
		return 0;
	}
	
	/**
	 * 启动监听线程
	 */
	@Override
	public void startListener(){
		try {
			// Open failures are reported as status 4, but the listener and receive thread are
			// still set up afterwards.
			m_pipein.open();
			m_pipeout.open();
		} catch (UsbNotActiveException | UsbNotClaimedException
				| UsbDisconnectedException | UsbException e) {
			raiseStatus(new StatusEventArg(4, "startListener UsbException: "+e.getMessage()));	
		}
		m_pipein.addUsbPipeListener(usbPipeListener);
		
		// The Thread object is not kept. The thread ends through mRecvRunnable.stop().
		mRecvRunnable = new RecvRunnable(m_pipein);
		Thread t = new Thread(mRecvRunnable);
		t.start();
		
        if (m_product_id == PID_V1)
        {
        	// V1 devices are sent the header packet twice after the pipes open.
        	writeHead();
        	writeHead();
        }
	}
	
	/**
	 * 停止监听线程
	 */
	@Override
	public void stopListener(){
		// There is nothing to stop if startListener never ran, for example after a connect that
		// failed before reaching it.
		if (mRecvRunnable == null) {
			return;
		}
		// The thread flag is cleared and the listener removed before the pipes close, so
		// completions from the abort below are not decoded.
		mRecvRunnable.stop();			//停止监听线程
		m_pipein.removeUsbPipeListener(usbPipeListener);
		try {
			if (m_pipein.isOpen())
			{
				m_pipein.abortAllSubmissions(); //停止监听动作
				m_pipein.close();
			}
			if (m_pipeout.isOpen())
			{
				m_pipeout.abortAllSubmissions(); //停止监听动作
				m_pipeout.close();
			}
		} catch (UsbNotActiveException | UsbNotOpenException
				| UsbDisconnectedException | UsbException e) {
			raiseStatus(new StatusEventArg(14, "stopListener UsbException: "+e.getMessage()));	
		}
	}

}

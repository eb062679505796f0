/*
 * Drives a USB device with the vendor and product IDs below through javax.usb as a SioBase
 * channel. Connecting runs findDevice, findInterface, claim, findUsbEndpoint and then
 * startListener, in that order, and each step fills the fields the next one reads. Outgoing data
 * gets a length byte in front and is sent synchronously on the output pipe. A background
 * RecvRunnable keeps submitting reads on the input pipe, and usbPipeListener turns each completed
 * read into a length-checked payload event. disConnect stops the listener, closes both pipes and
 * releases the claim.
 */
package com.ad.comm.usb;

import com.ad.comm.ByteEventArg;
import com.ad.comm.SioBase;
import com.ad.comm.StatusEventArg;

import java.util.ArrayList;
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

public class SioUsb2 extends SioBase
{
    /**
     * The finders match devices only on this pair of IDs, so changing either one changes which
     * devices are found.
     */
    public static final int VID_V = 0x04D8; // 1240 这里是本协议的USB定义的VID PID
    public static final int PID_V = 0x033F; // 831

    public short getVID()
    {
        return SioUsb2.VID_V;
    }

    public short getPID()
    {
        return SioUsb2.PID_V;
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

    private UsbEndpoint m_epin = null; // 输入
    private UsbEndpoint m_epout = null; // 输出
    private UsbPipe m_pipein, m_pipeout;

   
	public UsbEndpoint getUsbEndpointIn() {
		return m_epin;
	}

	public UsbEndpoint getUsbEndpointOut() {
		return m_epout;
	}
	/**
	 * Static, so every instance shares one output buffer. findUsbEndpoint resizes it to the output
	 * endpoint's wMaxPacketSize, and send then fills it in place.
	 */
	private static byte[] dataSend = new byte[64];

    /**
     * Leaves m_device null, so connect() has to enumerate the bus through findDevice.
     */
    public SioUsb2()
    {
        super();
        mHost = "";
        mPort = 1;
        mObject = this;
        mADSio = this;
        m_device = null;
    }

    /**
     * Keeps the given device, so findDevice returns it without scanning the bus.
     */
    public SioUsb2(UsbDevice dev)
    {
        super();
        mHost = "";
        mPort = 1;
        mObject = this;
        mADSio = this;
        m_device = dev;
    }

    /**
     * 查找设备
     */
    @SuppressWarnings("unchecked")
    public static List<UsbDevice> findDeviceList(UsbHub hub)
    {
        System.out.println("find Device List....");
        List<UsbDevice> lstDevice = new ArrayList<UsbDevice>();
        // Walks the hub tree depth first and gathers matches from every level into one flat list,
        // in the order the hubs report their devices.
        for (UsbDevice dev : (List<UsbDevice>) hub.getAttachedUsbDevices())
        {
            UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();

            // Hubs are only searched into, never matched, even if a hub carried the same IDs.
            if (dev.isUsbHub())
            {
                List<UsbDevice> subDevices = findDeviceList((UsbHub) dev);
                // The recursive call always returns a list, so this check never skips a hub.
                if (subDevices != null)
                {
                    System.out.println("Hub: " + dev.toString() + "--Device: " + subDevices.toString());
                    for (int i = 0; i < subDevices.size(); i++)
                    {
                        lstDevice.add(subDevices.get(i));
                    }
                }
            }
            else
            {
                if ((desc.idVendor() == SioUsb2.VID_V) && (desc.idProduct() == SioUsb2.PID_V))
                {
                    System.out.println("Hub: " + hub.toString() + "--Device: " + dev.toString() + "--Descriptor: " + desc.toString());
                    lstDevice.add(dev);
                }
            }
        }
        return lstDevice;
    }

    public static List<UsbDevice> findDeviceList()
    {
        try
        {
            UsbHub hub = UsbHostManager.getUsbServices().getRootUsbHub();
            return findDeviceList(hub);
        }
        catch (SecurityException | UsbException e)
        {
            // Returns null rather than an empty list when javax.usb services or the root hub can't
            // be reached, so callers must check for null.
            return null;
        }
    }

    public UsbDevice findDevice()
    {
        // If the device is already set, by the constructor or an earlier call, it is kept.
        // Otherwise the first match from the bus scan is taken, which depends on enumeration order
        // when several devices are attached.
        if (m_device == null)
        {
            List<UsbDevice> deviceList = findDeviceList();

            if (deviceList != null && deviceList.size() > 0)
                m_device = deviceList.get(0);
        }

        // m_desc is refreshed here because connect() reads the serial and version from it
        // afterwards.
        if (m_device != null)
            m_desc = m_device.getUsbDeviceDescriptor();

        return m_device;
    }

    /**
     * 查找接口
     */
    @SuppressWarnings("unchecked")
    public UsbInterface findInterface(UsbDevice device)
    {
        System.out.println("find Device Interface....");
        UsbConfiguration configuration = device.getActiveUsbConfiguration();
        System.out.println("Device: " + device.toString() + " -- Configuration:" + configuration.toString());
        List<UsbInterface> usbInterfaces = configuration.getUsbInterfaces();
        for (UsbInterface usbinterface : usbInterfaces)
        {
            System.out.println("UsbInterface:" + usbinterface.toString());
            System.out.println("bInterfaceClass:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceClass());
            System.out.println("bInterfaceNumber:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceNumber());
            System.out.println("bInterfaceSubClass:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceSubClass());
            System.out.println("bInterfaceProtocol:" + usbinterface.getUsbInterfaceDescriptor().bInterfaceProtocol());
            System.out.println("bNumEndpoints:" + usbinterface.getUsbInterfaceDescriptor().bNumEndpoints());
            // Picks the first interface in the active configuration with HID class 0x03, subclass
            // 0, protocol 0 and exactly two endpoints. Null is returned when none matches, and
            // connect reports this as "Interface not found.".
            if ((usbinterface.getUsbInterfaceDescriptor().bInterfaceClass() == 0x03) && (usbinterface.getUsbInterfaceDescriptor().bInterfaceProtocol() == 0x00) && (usbinterface.getUsbInterfaceDescriptor().bInterfaceSubClass() == 0x00)
                            && (usbinterface.getUsbInterfaceDescriptor().bNumEndpoints() == 0x02))
            {
                return usbinterface;
            }
        }

        return null;
    }

    /**
     * 查找接口
     * */
    public UsbInterface findInterface()
    {
        // Stores the result even when it is null, so claim() and findUsbEndpoint() then fail
        // instead of using a stale interface.
        m_iface = findInterface(m_device);
        return m_iface;
    }

    /**
     * 声明后才可用
     */
    public boolean claim()
    {
        if (m_iface != null)
        {
            try
            {
                // The policy answers true to forceClaim, so the claim is forced even if another
                // driver holds the interface.
                m_iface.claim(new UsbInterfacePolicy()
                {

                    @Override
                    public boolean forceClaim(UsbInterface usbInterface)
                    {
                        return true;
                    }
                });

                return true;
            }
            catch (UsbNotActiveException | UsbDisconnectedException | UsbException e)
            {
                System.out.println(getObject().toString() + " claim error: " + e.toString());
                e.printStackTrace();
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public boolean findUsbEndpoint(UsbInterface iface)
    {
        List<UsbEndpoint> usbEndpoints;
        usbEndpoints = iface.getUsbEndpoints();

        // Bulk and interrupt endpoints are sorted by direction, while an isochronous endpoint is
        // always taken as input. A later endpoint of the same direction overwrites an earlier one.
        // Fields left from a previous call are not cleared.
        for (UsbEndpoint endpoint : usbEndpoints)
        {
            if (endpoint.getType() == UsbConst.ENDPOINT_TYPE_BULK)
            {
                if (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN)
                    m_epin = endpoint; // 输入
                else
                    m_epout = endpoint; // 输出
            }
            else if (endpoint.getType() == UsbConst.ENDPOINT_TYPE_INTERRUPT)
            {
                if (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN)
                    m_epin = endpoint; // 输入
                else
                    m_epout = endpoint; // 输出
            }
            else if (endpoint.getType() == UsbConst.ENDPOINT_TYPE_ISOCHRONOUS)
                m_epin = endpoint; // 输入
        }

        if (m_epin != null)
            m_pipein = m_epin.getUsbPipe();

        if (m_epout != null)
        {
            m_pipeout = m_epout.getUsbPipe();
            // Sizes the shared send buffer to the output endpoint's packet size, for example 64
            // bytes, so every write is one full packet.
            dataSend = new byte[UsbUtil.unsignedInt(m_epout.getUsbEndpointDescriptor().wMaxPacketSize())];
        }

        // Both pipes must exist, because startListener and send use them without null checks.
        if ((m_epin != null) && (m_epout != null))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * 查找输入输出端点
     */
    public boolean findUsbEndpoint()
    {
        if (m_iface != null)
        {
            return findUsbEndpoint(m_iface);
        }

        return false;
    }

    private UsbPipeListener usbPipeListener = new UsbPipeListener()
    {

        @Override
        public void dataEventOccurred(UsbPipeDataEvent event)
        {
            // Ignores completions that moved no data.
            if (event.getActualLength() <= 0)
                return;

            // Only data from the input pipe is passed on, because the listener is only registered
            // there.
            if (m_pipein == event.getUsbPipe())
            {
                // The whole read buffer is passed on, and receiveData uses its first byte to
                // decide how much of it is payload.
                receiveData(event.getData());
            }
        }

        @Override
        public void errorEventOccurred(UsbPipeErrorEvent event)
        {
            raiseStatus(new StatusEventArg(34, "UsbPipeListener errorEventOccurred" + event.getUsbException().getMessage()));
        }

    };

    private boolean write(byte[] iData)
    {
        int writesize = 0;

        try
        {
            // syncSubmit blocks until the transfer finishes and returns the bytes sent. On any
            // caught exception writesize stays 0, so the method returns false after raising status
            // 24.
            writesize  = m_pipeout.syncSubmit(iData);
        }
        catch (UsbNotActiveException e)
        {
            raiseStatus(new StatusEventArg(24, "send UsbNotActiveException" + e.getMessage()));
        }
        catch (UsbNotOpenException e)
        {
            raiseStatus(new StatusEventArg(24, "send UsbNotOpenException" + e.getMessage()));
        }
        
        catch (IllegalArgumentException e)
        {
            raiseStatus(new StatusEventArg(24, "send IllegalArgumentException" + e.getMessage()));
            e.printStackTrace();
        }
        catch (UsbDisconnectedException e)
        {
            raiseStatus(new StatusEventArg(24, "send UsbDisconnectedException" + e.getMessage()));
        }
        catch (UsbException e)
        {
            raiseStatus(new StatusEventArg(24, "send UsbException" + e.getMessage()));
        }

        if (writesize > 0)
            return true;
        else
        {

            return false;
        }

    }

    private class RecvRunnable implements Runnable
    {
        public RecvRunnable(UsbPipe pipe)
        {
            usbPipe = pipe;
        }

        @Override
        public void run()
        {
            // One buffer of the input endpoint's packet size is reused for every read. Each
            // completed read reaches receiveData through usbPipeListener, not through this loop.
            byte[] buffer = new byte[UsbUtil.unsignedInt(usbPipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize())];
            while (running)
            {

                try
                {
                    // The submit is skipped while the pipe is inactive, and the loop then just
                    // sleeps and polls again.
                    if (usbPipe.isActive())
                        usbPipe.asyncSubmit(buffer).waitUntilComplete();

                }
                catch (UsbException e)
                {
                    // A failure while running reports status 34 and ends the thread. After stop(),
                    // the exception from abortAllSubmissions is swallowed and the loop exits at
                    // its next check of running.
                    if (running)
                    {
                        raiseStatus(new StatusEventArg(34, "com Receive Thread IOEx.\n" + mHost + "\n" + e.getMessage()));

                        return;
                    }
                }

                // ----------------------Thread.sleep----------------------------------------
                try
                {
                    // The 10 ms pause between submissions keeps the loop from spinning when the
                    // pipe is inactive.
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void stop()
        {
            running = false;
        }

        /**
         * Cleared by stop(). The loop reads it only between submissions, so a blocked read must be
         * aborted for the thread to end.
         */
        public boolean running = true;
        public UsbPipe usbPipe = null;

    }

    public boolean connect(UsbDevice dev)
    {
        // Cleared first so that every early return leaves the channel marked disconnected.
        mIsConnected = false;

        // 开始连接
        raiseStatus(new StatusEventArg(1, "Connecting..."));

        if (dev == null)
        {
            raiseStatus(new StatusEventArg(4, "Missile launcher not found."));
            return false;
        }

        // A non-null device replaces the current one, even if it came from the constructor or an
        // earlier connect.
        m_device = dev;

        // ----------------------------------------------------------------------------------------
        // 读取设备描述
        m_desc = m_device.getUsbDeviceDescriptor();

        if (findInterface() == null)
        {
            // 未找到usb接口
            raiseStatus(new StatusEventArg(4, "Interface not found."));
            return false;
        }

        if (!claim())
        {
            // 接口声明错误
            raiseStatus(new StatusEventArg(4, "Interface claim error."));
            return false;
        }

        if (!findUsbEndpoint())
        {
            // 未找到usb节点
            raiseStatus(new StatusEventArg(4, "UsbEndpoint not found."));
            return false;
        }

        startListener();

        // 设置为连接成功
        mIsConnected = true;
        // 连接成功
        String msg = "Device: " + m_device.toString() + "\n" + "Serial:" + m_desc.iSerialNumber() + "\n";
        // Version text comes from bcdDevice. For example, 0x0123 (291) becomes 18 after /16,
        // giving 18/256 = 0, then (18%256)/16 = 1 and 18%16 = 2, which prints "Version:0.12".
        int version = m_desc.bcdDevice() / 16;
        msg += "Version:" + String.valueOf(version / 256) + "." + String.valueOf((version % 256) / 16) + String.valueOf((version % 256) % 16);
        raiseStatus(new StatusEventArg(0, msg));

        return true;

    }

    @Override
    public boolean connect()
    {
        mIsConnected = false;

        // 开始连接
        raiseStatus(new StatusEventArg(1, "Connecting..."));

        // Same sequence as connect(UsbDevice), but the device comes from findDevice, which scans
        // the bus only when none is set yet.
        if (findDevice() == null)
        {
            raiseStatus(new StatusEventArg(4, "Missile launcher not found."));
            return false;
        }

        if (findInterface() == null)
        {
            // 未找到usb接口
            raiseStatus(new StatusEventArg(4, "Interface not found."));
            return false;
        }

        if (!claim())
        {
            // 接口声明错误
            raiseStatus(new StatusEventArg(4, "Interface claim error."));
            return false;
        }

        if (!findUsbEndpoint())
        {
            // 未找到usb节点
            raiseStatus(new StatusEventArg(4, "UsbEndpoint not found."));
            return false;
        }

        startListener();

        // 设置为连接成功
        mIsConnected = true;
        // 连接成功
        String msg = "Device: " + m_device.toString() + "\n" + "Serial:" + m_desc.iSerialNumber() + "\n";
        int version = m_desc.bcdDevice() / 16;
        msg += "Version:" + String.valueOf(version / 256) + "." + String.valueOf((version % 256) / 16) + String.valueOf((version % 256) % 16);
        raiseStatus(new StatusEventArg(0, msg));

        return true;

    }

    @Override
    public boolean connect(String host, int port)
    {
        // The host string only shows up in receive-thread error messages; the USB lookup ignores
        // both host and port.
        mHost = host;
        mPort = port;
        return connect();

    }

    @Override
    public void disConnect()
    {
        mIsConnected = false;

        // Listening stops before the claim is released, so no read is still pending on the
        // interface when it is freed.
        stopListener();

        try
        {

            if (m_iface != null && m_iface.isClaimed())
            {
                // 释放声明
                System.out.println(getObject().toString() + " release claim !");
                m_iface.release();
            }

            // The device is dropped only if it reports configured, and a later connect() then
            // scans the bus again. m_iface and the endpoints keep their old values until the next
            // connect.
            if (m_device != null && m_device.isConfigured())
            {
                m_device = null;
            }
        }
        catch (UsbNotActiveException | UsbDisconnectedException | UsbException e)
        {            
            raiseStatus(new StatusEventArg(14, "Disconnect UsbException: " + e.getMessage()));
            // A failure here returns before "Disconnect OK." is raised, so callers see status 14
            // instead of 10.
            return;
        }

        raiseStatus(new StatusEventArg(10, "Disconnect OK."));
    }

    /**
     * 发送
     */
    @Override
    public boolean send(byte[] iData)
    {

        // Frame layout is a length byte followed by the payload. For example, {0x10, 0x20} gives
        // dataSend[0]=2, [1]=0x10, [2]=0x20, and the whole buffer is sent. Bytes past the payload
        // keep whatever earlier sends left there. A payload longer than the buffer length minus
        // one makes arraycopy throw.
        dataSend[0] = (byte) iData.length;
        System.arraycopy(iData, 0, dataSend, 1, iData.length);

        return write(dataSend);
    }

    /**
     * USB/COM接收数据处理方法
     * */
    private void receiveData(byte[] iData)
    {
        if (iData == null || iData.length == 0)
            return;

        // The length byte is signed, so 128 to 255 read as negative and the report is dropped.
        byte readsize = iData[0];

        // The length must leave room for the header byte. For a 64-byte report the largest
        // accepted value is 63, and a first byte of 3 delivers bytes 1 to 3.
        if (readsize > 0 && readsize < iData.length)
        {
            byte[] buffer = new byte[readsize];

            for (int i = 0; i < readsize; i++)
            {
                buffer[i] = iData[i + 1];
            }

            raiseDataReceived(this, new ByteEventArg(buffer));
        }

    }

    @Override
    public int available()
    {
        // Always 0, because data arrives only through events.
        return 0;
    }

    @Override
    public void startListener()
    {

        try
        {
            // Each pipe has to be open before it can submit. If opening fails, the status is
            // raised but the listener and thread are still set up below.
            m_pipein.open();
            m_pipeout.open();
        }
        catch (UsbNotActiveException | UsbNotClaimedException | UsbDisconnectedException | UsbException e)
        {
            raiseStatus(new StatusEventArg(4, "startListener UsbException: " + e.getMessage()));
           
        }

        // The listener is added before the thread starts, so the first completed read already
        // reaches receiveData.
        m_pipein.addUsbPipeListener(usbPipeListener);

        mRecvRunnable = new RecvRunnable(m_pipein);
        Thread t = new Thread(mRecvRunnable);
        t.start();

    }

    private RecvRunnable mRecvRunnable = null;

    @Override
    public void stopListener()
    {
        // Returns if startListener never ran, so disConnect can be called before any connect.
        if (mRecvRunnable == null)
            return;
        mRecvRunnable.stop();
        // The listener is removed before aborting, so reads cut off during shutdown are not handed
        // to receiveData.
        m_pipein.removeUsbPipeListener(usbPipeListener);

        try
        {
            if (m_pipein.isOpen())
            {
                // Aborting pending submissions wakes the thread blocked in waitUntilComplete so it
                // can see running is false, and the pipe can only be closed once nothing is
                // pending.
                m_pipein.abortAllSubmissions();
                m_pipein.close();
            }

            if (m_pipeout.isOpen())
            {
                m_pipeout.abortAllSubmissions();
                m_pipeout.close();
            }
        }
        catch (UsbNotActiveException | UsbNotOpenException | UsbDisconnectedException | UsbException e)
        {
            raiseStatus(new StatusEventArg(14, "stopListener UsbException: " + e.getMessage()));
            
        }
    }

}

/*
 * Sends and receives UDP datagrams on one port for ControlClient. start launches a HandlerThread
 * whose Handler runs sends one at a time, and a listener thread that binds the socket, then loops
 * on receive, drops datagrams from the local IPv4 address and posts the rest to the receiver on
 * the main thread. The running flag gates both sending and the receive loop. stop clears it, quits
 * the send thread and closes the socket, and shared locking orders a stop against the bind so that
 * a stopped transport is never left bound.
 */
package com.valletix.appstudent.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.jalrorix.tools.LoggerUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

class UdpTransport {
    /**
     * Created at construction on the main looper; every received message is handed to the receiver
     * through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private int port;
    /**
     * First non-loopback IPv4 address found, or null; it is compared as a string with each sender
     * to skip this device's own broadcasts.
     */
    private String localAddress;
    private DatagramSocket socket;
    private Handler sendHandler;
    private HandlerThread sendThread;
    private MessageReceiver receiver;
    /**
     * Set only after the socket is bound, so sends requested before then are dropped rather than
     * queued; it is read by the listener loop and sendTo on different threads.
     */
    private volatile boolean running;
    /**
     * Once true, the listener thread will not bind the socket even if it reaches that point after
     * stop.
     */
    private boolean stopped;

    interface MessageReceiver {
        void onMessage(InetAddress address, String content);
    }

    UdpTransport(int port) {
        this.port = port;
        localAddress = getLocalIpAddress();
        LoggerUtil.e("端口号: " + port);
    }

    void setReceiver(MessageReceiver receiver) {
        this.receiver = receiver;
    }

    void refreshLocalAddress() {
        localAddress = getLocalIpAddress();
        LoggerUtil.e("ip地址: " + localAddress);
    }

    /**
     * The send handler exists only after this call. Until the listener binds, running is false and
     * sendTo posts nothing.
     */
    void start() {
        sendThread = new HandlerThread("SendThread");
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper());
        new ListenThread().start();
    }

    void broadcast(final String message) {
        // Resolved again on every call, so a changed interface or setting takes effect on the next
        // broadcast.
        InetAddress broadcastAddress = getBroadcastAddress();
        sendTo(broadcastAddress, message);
    }

    /**
     * Synchronized with stop, so after stop no new send is posted. The packet leaves on the send
     * thread through the same socket that receives, addressed to this transport's own port; the
     * bytes use the platform default charset, and failures are only printed.
     */
    synchronized void sendTo(final InetAddress address, final String message) {
        if (running) {
            sendHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buf = message.getBytes();
                        DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
                        socket.send(packet);
                        LoggerUtil.e("发送消息: " + message + " to >>>" + address.getHostAddress());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class ListenThread extends Thread {
        @Override
        public void run() {
            // A stop that comes before the port is bound keeps it from being bound at all
            synchronized (UdpTransport.this) {
                try {
                    if (!stopped) {
                        socket = new DatagramSocket(port);
                        LoggerUtil.e("udp开启");
                        running = true;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            LoggerUtil.e("开始监听消息");
            // Datagrams longer than 10240 bytes are truncated to fit this buffer.
            byte[] buf = new byte[10240];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // If binding failed or stop came first, running stays false and the loop is skipped.
            // When stop closes the socket, receive throws; the exception is printed, and the loop
            // then sees running false and exits.
            while (running) {
                try {
                    socket.receive(packet);
                    final String message = new String(packet.getData(), packet.getOffset(), packet.getLength());
                    final InetAddress sender = packet.getAddress();
                    // Ignore packets sent by this device itself
                    if (!TextUtils.equals(localAddress, sender.getHostAddress())) {
                        LoggerUtil.e("收到消息： " + message + " from <<<" + sender.getHostAddress());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.onMessage(sender, message);
                            }
                        });
                    }
                    // Pauses 50 ms after each datagram, capping handling at about 20 per second;
                    // datagrams arriving meanwhile are left in the socket's buffer.
                    sleep(50);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LoggerUtil.e("停止监听消息");
            // stop() closes the socket under this lock; cleared before that, it would stay bound
            synchronized (UdpTransport.this) {
                socket = null;
            }
            LoggerUtil.e("udp关闭");
        }
    }

    /**
     * Must follow start, since it quits the send thread created there. Closing the socket unblocks
     * a pending receive.
     */
    synchronized void stop() {
        stopped = true;
        running = false;
        sendThread.quit();
        if (socket != null) {
            socket.close();
        }
    }

    // Broadcast address of the wlan0/eth0 interface, falling back to the limited broadcast address;
    // the setting "udp.broadcast" names another one (runs and tests point it at loopback)
    private static InetAddress getBroadcastAddress() {
        InetAddress address = null;
        try {
            String configured = System.getProperty("udp.broadcast");
            if (configured != null) {
                return InetAddress.getByName(configured);
            }
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (address == null && networkInterfaces.hasMoreElements()) {
                NetworkInterface nif = networkInterfaces.nextElement();
                String name = nif.getName();
                // Matches by substring, so any name containing wlan0 or eth0 qualifies; the first
                // interface address that has a broadcast address wins.
                if (name.contains("wlan0") || name.contains("eth0")) {
                    List<InterfaceAddress> interfaceAddresses = nif.getInterfaceAddresses();
                    for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                        address = interfaceAddress.getBroadcast();
                        if (address != null) {
                            break;
                        }
                    }
                }
            }
            if (address == null) {
                address = InetAddress.getByName("255.255.255.255");
            }
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or null when there is none
     * or the lookup fails.
     */
    private static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress ip = enumIpAddr.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Finds ROBOGUIDE hosts on the local network by broadcasting an RDM ping over UDP and collecting
 * the replies. execute stores the broadcast and tablet addresses and runs AsyncRunnable on its own
 * background thread, which opens one RDMReceive listener per port, sends the ping, waits, and
 * pings once more if nobody answered. Listeners record each new sender address and its reply bytes
 * through the synchronized addConnectedIP. After the wait the sockets are closed, addresses are
 * sorted by octet, each reply is searched for its HOST line, and the ip/hostname list is posted to
 * the callback on the main looper.
 */
package jp.co.obbetro.robot.tablettp.roboguide;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ROBOGUIDEの検索
 * @note UDPブロードキャストで応答したROBOGUIDEのIPアドレスとHOST名を取得する．
 */
public class SearchROBOGUIDE {
    // ROBOGUIDE コネクション用ポート
    private static final int[] CONNECT_PORT_LIST = {60007, 60008, 60009};

    // RDMポート(UDP)
    private final RDMReceive[] rdmReceivers = new RDMReceive[CONNECT_PORT_LIST.length];

    // RDM Ping
    private static final String RDM_REQ_CMD = "FRDM\n\rVER:1\n\rCMD:3\n\r\n\r\n\r";
    private static final String RDM_STR_HOST = "HOST:";
    /**
     * Wait in milliseconds after each ping, so a search with no replies lasts about 8.1 seconds:
     * the 100 ms pause plus two waits.
     */
    private static final int RDM_PING_TIME_OUT = 4000;

    private String broadcastAddress;
    private String tabIpAddress;

    /**
     * Shared between listener threads and AsyncRunnable; access goes through this instance's
     * monitor in addConnectedIP and in the copy before sorting.
     */
    private final Set<String> connectedAddress = new HashSet<>();
    private final Map<String, byte[]> recvDataMap = new HashMap<>();
    private final ArrayList<Map<String, String>> connectedList = new ArrayList<>();

    private CallBackTask callbacktask;

    SearchROBOGUIDE() {
    }

    /**
     * ブロードキャストアドレスとTABのIPアドレスを設定して実行する.
     *
     * @param broadCastAddr ブロードキャストアドレス
     * @param tabIpAddr     TABのIPアドレス
     */
    public void execute(String broadCastAddr, String tabIpAddr) {
        broadcastAddress = broadCastAddr;
        tabIpAddress = tabIpAddr;
        // Shutting down right after submit lets the submitted search finish but accepts no more
        // tasks, so execute returns at once.
        ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        singleExecutor.submit(new AsyncRunnable());
        singleExecutor.shutdown();
    }

    /**
     * UDPで送信
     */
    public void sendRDMPing() {
        try (DatagramSocket sendUdpSocket = new DatagramSocket()) {
            sendUdpSocket.setBroadcast(true);
            InetAddress broadcastInetAddress = InetAddress.getByName(broadcastAddress);
            // The request is copied into a zero-padded 128-byte buffer, so every datagram is 128
            // bytes whatever the command's length.
            byte[] sendBytes = new byte[128];
            byte[] requestBytes = RDM_REQ_CMD.getBytes();
            System.arraycopy(requestBytes, 0, sendBytes, 0, requestBytes.length);
            // One datagram goes to each listening port, all from the same socket.
            for (int port : CONNECT_PORT_LIST) {
                DatagramPacket send = new DatagramPacket(sendBytes, sendBytes.length, broadcastInetAddress, port);
                sendUdpSocket.send(send);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 受信IPアドレスを追加
     *
     * @param address 接続済みIPアドレス
     */
    synchronized public void addConnectedIP(String address, byte[] recvData) {
        // Set.add returns false for an address already seen, so recvDataMap keeps only the first
        // reply from each address.
        if(connectedAddress.add(address)) {
            recvDataMap.put(address, recvData);
        }
    }

    /**
     * 各アドレスから取得したデータを元にHOSTネーム(ROBOGUIDE名)を抽出
     *
     * @param data IPアドレスで受信したデータ
     * @return HOST名(ROBOGUIDE名)
     */
    private String getHostName(byte[] data) {
        String result = "";
        BufferedReader reader = null;
        InputStream byteStream = null;
        try {
            byteStream = new ByteArrayInputStream(data);
            reader = new BufferedReader(new InputStreamReader(byteStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(RDM_STR_HOST)) {
                    // For the line "HOST:ROBO1" the first colon is the one in the prefix, giving
                    // "ROBO1"; if no line starts with HOST:, the empty string is returned.
                    result = line.substring(line.indexOf(":") + 1);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    void setOnCallBack(CallBackTask callBack) {
        callbacktask = callBack;
    }

    /**
     * 検索のコールバック(非同期)
     */
    public interface CallBackTask {
        void CallBack(ArrayList<Map<String, String>> list);
    }

    /**
     * 受信用クラス(UDP)
     */
    private class RDMReceive implements Runnable {
        /**
         * Volatile so that destroy, called from the AsyncRunnable thread, is seen by the loop in
         * run on the listener thread.
         */
        private volatile boolean isRunning = true;
        private DatagramSocket receiveUdpSocket = null;

        RDMReceive(int port) {
            try {
                receiveUdpSocket = new DatagramSocket(port);
            } catch (SocketException e) {
                e.printStackTrace();
                // A port that cannot be bound leaves isRunning false, so run returns without
                // looping.
                isRunning = false;
            }
        }

        @Override
        public void run() {
            while (isRunning) {
                try {
                    byte[] buffer = new byte[1024];
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // Blocks until a datagram arrives; closing the socket in destroy makes this
                    // throw SocketException, and the cleared flag then ends the loop.
                    receiveUdpSocket.receive(packet);
                    // Only the received length is kept, at most 1024 bytes, so trailing buffer
                    // bytes are not parsed as reply text.
                    byte[] data = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
                    String ipAddress = packet.getAddress().getHostAddress();

                    if (ipAddress != null && !ipAddress.equals("1.1.0.10")) {
                        // Replies from the tablet's own addresses (comma-separated in
                        // tabIpAddress) are dropped here.
                        if (!Arrays.asList(tabIpAddress.split(",")).contains(ipAddress)) {
                            addConnectedIP(ipAddress, data);
                        }
                    }
                } catch (SocketException ece) {
                    Log.e("[RDMReceive]", Objects.requireNonNull(ece.getLocalizedMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void destroy() {
            isRunning = false;
            if (receiveUdpSocket != null) {
                receiveUdpSocket.close();
            }
        }
    }

    /**
     * 非同期実行用クラス
     */
    private class AsyncRunnable implements Runnable {

        /**
         * Bound to the main looper so the callback runs on the UI thread, not on this background
         * thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // One thread per port, because each listener blocks in its receive loop until
            // destroyed.
            ExecutorService fixThreadPool = Executors.newFixedThreadPool(CONNECT_PORT_LIST.length);
            for (int i = 0; i < CONNECT_PORT_LIST.length; i++) {
                rdmReceivers[i] = new RDMReceive(CONNECT_PORT_LIST[i]);
                fixThreadPool.execute(rdmReceivers[i]);
            }
            try {
                // Short pause after submitting the listeners, before the first ping.
                Thread.sleep(100);
                sendRDMPing();
                Thread.sleep(RDM_PING_TIME_OUT);
                // 応答が無ければもう一度送信する
                if(connectedAddress.size() == 0) {
                    sendRDMPing();
                    Thread.sleep(RDM_PING_TIME_OUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // ソケット解放
            for (int i = 0; i < CONNECT_PORT_LIST.length; i++) {
                // Closing the sockets unblocks each receive, so the pool threads can finish after
                // shutdown.
                rdmReceivers[i].destroy();
            }
            fixThreadPool.shutdown();

            //ソート
            List<String> sortedAddressList;
            synchronized (SearchROBOGUIDE.this) {
                sortedAddressList = new ArrayList<>(connectedAddress);
            }
            sortedAddressList.sort(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    int[] parts1 = Arrays.stream(s1.split("\\.")).mapToInt(Integer::parseInt).toArray();
                    int[] parts2 = Arrays.stream(s2.split("\\.")).mapToInt(Integer::parseInt).toArray();

                    int result = 0;
                    for (int i = 0; i < parts1.length && i < parts2.length; i++) {
                        result = Integer.compare(parts1[i], parts2[i]);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return result;
                }
            });

            try {
                for (String addr : sortedAddressList) {
                    // Every sorted address has data here, since addConnectedIP fills the set and
                    // the map together.
                    String hostName = getHostName(recvDataMap.get(addr));
                    Map<String, String> entry = new HashMap<>();
                    entry.put("ip", addr);
                    entry.put("hostname", hostName);
                    connectedList.add(entry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callback needs to have been set through setOnCallBack before this point, because
            // it is called here with the whole list.
            handler.post(() -> callbacktask.CallBack(connectedList));
        }
    }
}

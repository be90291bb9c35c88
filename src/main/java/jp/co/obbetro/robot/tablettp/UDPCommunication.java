/*
 * Runs a blocking UDP receive loop on port 60011 and turns controller packets into tablet UI
 * changes. Every UI change is a MainActivity call posted to the main thread. Packets are sorted by
 * first byte and length: 0x07 and 0x08 progress packets feed tick-based elapsed-time accounting,
 * which sets the splash percentage, estimates remaining minutes and arms a restartable error
 * timeout. Boot packets 0x09–0x0c go to a foreground handler, which also drives a fourteen-row
 * boot console, or to a background handler. Both handlers poll with "9c" once a second until a
 * start-type reply arrives, and each reply is acknowledged with three "02" packets. Every outgoing
 * packet is a hex string sent to port 60004 from its own new thread. State fields are read and
 * written both on the receive thread and in main-thread timer callbacks; run needs the socket
 * bound in the constructor, and stopRunning together with destroy ends the loop.
 */
package jp.co.obbetro.robot.tablettp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

class UDPCommunication implements Runnable {

    /**
     * Local port the receive socket binds; all replies go from a fresh ephemeral socket to
     * SENDPORT on targetIpAddress.
     */
    private static final int RECEIVEPORT = 60011;
    private static final int SENDPORT = 60004;

    /**
     * Divisor that turns a tick difference into the figure the debug output labels
     * ElapsedTime(ms); for example, a difference of 49152 ticks adds 2 to elapsedTime.
     */
    private static final int CONVERT_TICK_VAL = 24576;
    /**
     * Largest unsigned 32-bit tick, used to bridge a counter wraparound between two consecutive
     * packets.
     */
    private static final long TICK_VALUE_MAX = 0xffffffffL;
    /**
     * Fixed remaining-time allowances in ms: 2400000 (40 minutes) for updates and 2100000 (35
     * minutes) for install before progress reaches R50IA_INITIAL_START.
     */
    private static final int UPDATE_REFERENCE_TIME = 2400000;
    private static final int INSTALL_REFERENCE_TIME = 2100000;

    /**
     * Received first-byte values: 0x06 start-up (length 1), 0x07 backup/restore and 0x08
     * update/install (length 12), and 0x09–0x0c boot protocol, which is accepted at any length.
     */
    private static final byte RECEIVE_HEAD_START_UP = 0x06;
    private static final byte RECEIVE_HEAD_BACKUP_RESTORE = 0x07;
    private static final byte RECEIVE_HEAD_SOFT_UPDATE = 0x08;

    private static final byte RECEIVE_HEAD_START_SUCCESS = 0x09;
    private static final byte RECEIVE_HEAD_START_TYPE_RSP = 0x0a;
    private static final byte RECEIVE_HEAD_BOOT_SCREEN = 0x0b;
    private static final byte RECEIVE_HEAD_BOOT_END = 0x0c;

    /**
     * Start types carried in byte 1 of 0x0a and 0x0c packets and kept in bootStatus; only NORMAL,
     * BOOT and SYSTEM are compared in this class.
     */
    private static final byte START_TYPE_RSP_NORMAL = 0x00;
    private static final byte START_TYPE_RSP_BOOT = 0x01;
    private static final byte START_TYPE_RSP_CONFIG = 0x02;
    private static final byte START_TYPE_RSP_SYSTEM = 0x03;

    private static final byte BOOT_SCREEN_LINEFEED = 0x02;
    private static final byte BOOT_SCREEN_NORMAL = 0x00;
    private static final byte BOOT_SCREEN_SP = 0x64;
    private static final byte BOOT_SCREEN_ESC = 0x65;
    /**
     * Row count of the boot console; bootScreenText always holds exactly this many rows.
     */
    private static final byte BOOT_SCREEN_MAX_LINE = 14;

    /**
     * Number of one-second "9c" polls after which the poller gives up, unless bootStatus is BOOT.
     */
    private static final int REQUEST_START_TIME_OUT = 60;
    /**
     * Raw progress value from which remaining time is measured from actual speed instead of the
     * fixed allowance; at this value the divisors in those formulas are already at least 30.
     */
    private static final int R50IA_INITIAL_START = 301;

    private final String targetIpAddress;
    private Context myContext;

    /**
     * Volatile so that stopRunning from another thread is seen by the loop, which checks it only
     * after each receive returns or throws.
     */
    private volatile boolean isRunning = true;
    /**
     * Set by a 0x06 start-up packet and consumed at the end of the same loop pass, which sends the
     * 9e reply.
     */
    private boolean sendResponse = false;
    private DatagramSocket receiveUdpSocket = null;

    private Handler errMonitorHandler = null;
    private Runnable errMonitorRunnable = null;

    /**
     * Progress-time accounting, all reset by initSplashVal. beforeTick is the last unsigned tick
     * seen; it is 0 after a reset, so the first packet adds its whole tick value. elapsedTime is
     * the running total, and beforeElapsedTime is the total at the last progress change or stall
     * step.
     */
    private long beforeTick = 0;
    private long elapsedTime = 0;
    private long beforeElapsedTime = 0;
    /**
     * packetProgress is the last raw progress (-1 before any 0x08 progress packet).
     * curProgressRate is the percentage shown; computed values only raise it, while stall steps
     * nudge it up or cap it.
     */
    private int packetProgress = -1;
    private int curProgressRate = -1;
    /**
     * Numbers stall steps starting at 1; a stall error is raised once it exceeds 20, or 90 in
     * initial start mode.
     */
    private int counter = 1;
    /**
     * File number of the first 0x07 packet after a reset; later file numbers are counted from it.
     */
    private int firstLoadedFileNum = -1;
    /**
     * elapsedTime at the first 0x08 progress packet of a session, the base for the speed-based
     * remaining time.
     */
    private long upd1stElapsedTime = 0;
    /**
     * Keeps the WebView cache clear to at most once per progress session.
     */
    private boolean cacheCleared = false;
    /**
     * Five-minute error timeout, re-armed by each 0x08 progress packet.
     */
    private final int SOFTUPDATE_TIMEOUT = 300000;
    /**
     * Boot key latched from key switch 1 when a start-up reply is sent. While it is set, replies
     * carry it and boot packets go to bootProtocol unless boot has ended.
     */
    private String bootStartingKey = CommonConst.BOOT_KEY_NULL;
    private boolean isUdpDebugDump = false;

    /**
     * hasBootStarted marks the boot console as open. hasBootEnd routes boot packets to
     * bootProtocolInBg until the next 0x06. startProtocol gates the 9c poller.
     */
    private boolean hasBootStarted = false;
    private boolean hasBootEnd = false;
    private boolean startProtocol = false;
    /**
     * Start type from the boot protocol; BOOT also makes 0x07 packets stop right after their cache
     * and timeout handling.
     */
    private byte bootStatus = START_TYPE_RSP_NORMAL;
    /**
     * Ring buffer of console rows. bootScreenCurIndex is the row being written, rows below
     * bootScreenOffset stay fixed, and bootScreenUseRing turns on once writing has wrapped, which
     * changes the drawing order in getIndex.
     */
    private String[] bootScreenText = null;
    private int bootScreenOffset = 0;
    private int bootScreenCurIndex = 0;
    private boolean bootScreenUseRing = false;
    /**
     * Ten key-switch states, each "00" at first. Slot 1 is read for boot keys, and the first two
     * characters (slot 0) are left out when the states are sent.
     */
    private final String[] keySwitchGroup = {"00","00","00","00","00","00","00","00","00","00"};
    /**
     * Sequence number of 9d key-switch packets, kept within 0..255.
     */
    private int keySwitchSeq = 0;
    /**
     * Each Handler/Runnable pair is one pending main-thread timer. A null handler means no timer
     * is pending, and every cancel site clears both fields.
     */
    private Handler bootTimeOutHandler = null;
    private Runnable bootTimeOutRunnable = null;
    private Handler startTypeReqHandler = null;
    private Runnable startTypeReqRunnable = null;

    /**
     * Set by prepareCtrl2Cold. While it is true, 0x08 packets are ignored; the next 0x06 or a
     * background 0x0a reply clears it.
     */
    private boolean isReconCtrlToCold = false;
    /**
     * Start mode of the last logged 0x08 packet, so phase messages are written only when the mode
     * changes.
     */
    private byte curStartMode = CommonConst.START_MODE_NONE;

    private boolean isRobotStarted = false;

    /**
     * Binds the receive port at construction; if binding fails, isRunning is cleared so run
     * returns at once instead of using a null socket.
     */
    UDPCommunication(String targetIpAddress, Context context) {

        this.targetIpAddress = targetIpAddress;
        this.myContext = context;

        try {
            receiveUdpSocket = new DatagramSocket(RECEIVEPORT);
        } catch (SocketException e) {
            e.printStackTrace();
            isRunning = false;
        }
    }

    @Override
    public void run() {

        Log.i("[UDP Comm]", "Start running UDP Communication.");

        // Each pass receives one datagram, dispatches it, then sends the start-up reply if that
        // packet asked for one; an exception ends only the current pass.
        while (isRunning) {

            try {

                // A fresh 1024-byte buffer for each packet, so bytes past the received length are
                // zero; the header checks below read the buffer directly.
                byte[] byteRecvPacketData = new byte[1024];
                DatagramPacket recvPacket = new DatagramPacket(byteRecvPacketData,byteRecvPacketData.length);
                receiveUdpSocket.receive(recvPacket);

                // Hex of only the received bytes, used in the log and debug lines.
                String hexStrPacket = new String(Hex.encodeHex(Arrays.copyOfRange(recvPacket.getData(), 0, recvPacket.getLength())));
                if(CommonUtil.updateLogging != null) {
                    // Boot-screen packets are logged with their text as well: byte 1 is the text
                    // length, and the text starts at byte 2, decoded as UTF-8 with CRLFs removed.
                    if (byteRecvPacketData[0] == RECEIVE_HEAD_BOOT_SCREEN) {
                        CommonUtil.updateLogging.writeLog("TP<-CONT UDP " + hexStrPacket + " (" + new String(byteRecvPacketData,2,Byte.toUnsignedInt(byteRecvPacketData[1]), StandardCharsets.UTF_8).replaceAll("\r\n","") + ")" + ", PacketDataLength: " + recvPacket.getLength());
                    } else {
                        // 0x07 and 0x08 packets are logged inside their own branches, after the
                        // checks that may skip them.
                        if (byteRecvPacketData[0] != RECEIVE_HEAD_BACKUP_RESTORE && byteRecvPacketData[0] != RECEIVE_HEAD_SOFT_UPDATE) {
                            CommonUtil.updateLogging.writeLog("TP<-CONT UDP " + hexStrPacket + ", PacketDataLength: " + recvPacket.getLength());
                        }
                    }
                }
                writeDebugUdpText("[UDP RECEIVE] Plaintext(Hex): " + hexStrPacket + ", PacketDataLength: " + recvPacket.getLength());

                // Boot protocol packets are matched on the first byte alone, before any length
                // check.
                if(byteRecvPacketData[0] == RECEIVE_HEAD_START_SUCCESS ||
                        byteRecvPacketData[0] == RECEIVE_HEAD_START_TYPE_RSP ||
                        byteRecvPacketData[0] == RECEIVE_HEAD_BOOT_SCREEN ||
                        byteRecvPacketData[0] == RECEIVE_HEAD_BOOT_END) {
                    // The background handler takes these packets once boot has ended, or when no
                    // boot key is latched and no boot start type is set. Otherwise the foreground
                    // handler also drives the console and the start-type decisions.
                    if(hasBootEnd || (bootStartingKey.equals(CommonConst.BOOT_KEY_NULL) && bootStatus == START_TYPE_RSP_NORMAL)) {
                        bootProtocolInBg(byteRecvPacketData);
                    } else {
                        bootProtocol(byteRecvPacketData);
                    }
                } else if(recvPacket.getLength() == 1) {
                    //Ready Response
                    if(byteRecvPacketData[0] == RECEIVE_HEAD_START_UP) {
                        // A one-byte 0x06 announces a started controller. Progress, boot-end,
                        // start-type and reconnect state are reset, the FTP and TFTP servers are
                        // started, any 9c poller is cancelled, and the reply is queued for the end
                        // of this pass.
                        if(!isRobotStarted) {
                            setRobotStarted(true);
                        }

                        sendResponse = true;
                        initSplashVal();
                        if(hasBootEnd) {
                            hasBootEnd = false;
                        }
                        if(bootStatus != START_TYPE_RSP_NORMAL) {
                            bootStatus = START_TYPE_RSP_NORMAL;
                        }
                        if(isReconCtrlToCold) {
                            isReconCtrlToCold = false;
                        }
                        callStartFtpServer();
                        if(startTypeReqHandler != null) {
                            startTypeReqHandler.removeCallbacks(startTypeReqRunnable);
                            startTypeReqHandler.removeCallbacksAndMessages(null);
                            startTypeReqHandler = null;
                            startTypeReqRunnable = null;
                        }
                    }
                    // Normal protocol
                } else if (recvPacket.getLength() == 12) {

                    // Big-endian view, used for the 32-bit tick at offset 8 and, for 0x08, the
                    // 16-bit progress at offset 4.
                    ByteBuffer buf = ByteBuffer.wrap(byteRecvPacketData);

                    // Backup or Restore
                    if (byteRecvPacketData[0] == RECEIVE_HEAD_BACKUP_RESTORE) {
                        // Byte layout: byte 1 is 0x01 for the update variant, byte 2 is the boot
                        // mode, byte 3 the total file count and byte 4 the current file number.
                        int tickVal;

                        writeDebugUdpText("[BACKUP/RESTORE] Start processing");

                        // In the update variant, the WebView cache is cleared once per session.
                        if(!cacheCleared && byteRecvPacketData[1] == 0x01) {
                            callClearCache();
                            cacheCleared = true;
                        }

                        // Every packet cancels the pending timeout; the timeout is re-armed at the
                        // end unless the work has completed.
                        if(errMonitorHandler != null) {
                            errMonitorHandler.removeCallbacks(errMonitorRunnable);
                            errMonitorHandler.removeCallbacksAndMessages(null);
                            errMonitorHandler = null;
                            errMonitorRunnable = null;
                        }

                        // Once bootStatus is BOOT (set on completion below or by the boot
                        // protocol), further 0x07 packets stop here.
                        if(bootStatus == START_TYPE_RSP_BOOT) {
                            continue;
                        }

                        tickVal = buf.getInt(8);

                        // Adds the tick difference and bridges a wrap; for example, beforeTick
                        // 0xFFFFFF00 and tick 0x100 give 256 + 255 = 511 ticks.
                        if(beforeTick <= Integer.toUnsignedLong(tickVal)) {
                            elapsedTime += Math.round((Integer.toUnsignedLong(tickVal) - beforeTick) / (double)CONVERT_TICK_VAL);
                        } else {
                            elapsedTime += Math.round((Integer.toUnsignedLong(tickVal) + (TICK_VALUE_MAX - beforeTick)) / (double)CONVERT_TICK_VAL);
                        }

                        beforeTick = Integer.toUnsignedLong(tickVal);
                        long updateTime = 0;
                        // Read unsigned, so both counts range over 0..255.
                        int numerator = byteRecvPacketData[3] & 0xff;
                        int denominator = byteRecvPacketData[4] & 0xff;
                        // The first packet fixes the starting file number, so the rate below only
                        // counts files processed since this session began receiving.
                        if (firstLoadedFileNum == -1) {
                            firstLoadedFileNum = denominator;
                            if(CommonUtil.updateLogging != null && byteRecvPacketData[2] == CommonConst.BOOT_MODE_IMAGE_BACKUP) {
                                CommonUtil.updateLogging.writeLog("TP EVENT Phase (Image backup) started.");
                            }
                        }

                        if(CommonUtil.updateLogging != null) {
                            CommonUtil.updateLogging.writeLog("TP<-CONT UDP " + hexStrPacket + ", PacketDataLength: " + recvPacket.getLength());
                        }

                        // Now counts files finished since that first packet; it is 0 on the first
                        // packet itself.
                        denominator = denominator - firstLoadedFileNum;

                        writeDebugUdpText("[Convert Dec] Update: " + byteRecvPacketData[1] + ", BootMode: " + byteRecvPacketData[2] + ", TotalFileNum: " + numerator + ", FileNum: " + (denominator + firstLoadedFileNum) + ", TICK: " + Integer.toUnsignedLong(tickVal));
                        int displayResVal;
                        String displayMsg;

                        // Example: total 40, first file 10, current file 20 and elapsedTime 50000
                        // give 50 percent and (50000 / 10) * (40 - 20) = 100000 ms. The per-file
                        // rate uses long division before the cast.
                        if (denominator > 0) {
                            // Calc Progress
                            displayResVal = (int) Math.floor(((denominator + firstLoadedFileNum) / (double) numerator) * 100);

                            // Calc RemainingTime
                            updateTime = Math.round((double) (elapsedTime / denominator) * (numerator - (denominator + firstLoadedFileNum)));

                            // The update variant halves the percentage (50 becomes 25) and adds
                            // 2400000 ms, so this stage reports 0–50 for raw 0–100, below the
                            // 50-and-up values computed for 0x08 updates. The log line fires when
                            // the raw value reaches 100.
                            if(byteRecvPacketData[1] ==  0x01) {
                                displayResVal = (int)Math.floor(displayResVal * 0.5);
                                updateTime += UPDATE_REFERENCE_TIME;

                                if(CommonUtil.updateLogging != null && displayResVal >= 50) {
                                    CommonUtil.updateLogging.writeLog("TP EVENT Phase (Image backup) finished.");
                                }

                            }
                        } else {

                            // No file has finished yet, so there is no rate to compute, and the
                            // background controller connection is started.
                            displayResVal = 0;
                            callConnectBackGround();
                        }

                        writeDebugUdpText("[Calc Time] ElapsedTime(ms): " + elapsedTime + ", RemainingTime(ms): " + updateTime + ", RemainingTime: " + makeRemainingTime(updateTime, "all"));

                        // Message priority: the update variant first, then restore, otherwise
                        // backup.
                        if(byteRecvPacketData[1] == 0x01) {
                            displayMsg = myContext.getResources().getString(R.string.splash_msg_soft_update);
                        } else if (byteRecvPacketData[2] == CommonConst.BOOT_MODE_IMAGE_RESTORE) {
                            displayMsg = myContext.getResources().getString(R.string.splash_msg_restore);
                        } else {
                            displayMsg = myContext.getResources().getString(R.string.splash_msg_backup);
                        }

                        // Display Splash
                        if(updateTime == 0 && displayResVal == 0) {
                            // Zero time together with zero percent shows the calculating text
                            // instead of a minute count.
                            callDisplaySplash(displayMsg, displayResVal, myContext.getResources().getString(R.string.splash_msg_calculating),byteRecvPacketData[2] ,CommonConst.START_MODE_NONE);
                        } else {
                            callDisplaySplash(displayMsg, displayResVal, makeRemainingTime(updateTime, "min"),byteRecvPacketData[2] ,CommonConst.START_MODE_NONE);
                        }

                        // At 100 percent, the session state is reset and bootStatus becomes BOOT.
                        // Otherwise, a three-minute timeout shows the error if no later packet
                        // cancels it first.
                        if (100 <= displayResVal) {
                            initSplashVal();
                            bootStatus = START_TYPE_RSP_BOOT;
                        } else {
                            String errMsgSplash;
                            String errMsgText;

                            if(byteRecvPacketData[1] == 0x01) {
                                errMsgSplash = myContext.getResources().getString(R.string.splash_err_soft_update);
                                errMsgText = myContext.getResources().getString(R.string.splash_err_time_out_backup);
                            } else {
                                if (byteRecvPacketData[2] == CommonConst.BOOT_MODE_IMAGE_RESTORE) {
                                    errMsgSplash = myContext.getResources().getString(R.string.splash_err_restore);
                                } else {
                                    errMsgSplash = myContext.getResources().getString(R.string.splash_err_backup);
                                }
                                errMsgText = myContext.getResources().getString(R.string.splash_err_time_out);
                            }
                            // The timeout text is the phase title plus the backup or general
                            // timeout line.
                            startErrorMonitor(180000, errMsgSplash.concat("\n").concat(errMsgText), byteRecvPacketData[2]);
                        }

                        // Soft Update or Start
                    } else if (byteRecvPacketData[0] == RECEIVE_HEAD_SOFT_UPDATE) {
                        // Protocol 1st byte 0x08

                        writeDebugUdpText("[SOFT UPDATE] Start processing");

                        // While a control-to-cold reconnect is pending, update packets are ignored
                        // entirely.
                        if(isReconCtrlToCold) {
                            continue;
                        }

                        // Byte 1 is the start mode (cold, control or initial) and byte 2 the boot
                        // mode; the cache is cleared once for either soft update or normal start.
                        if (!cacheCleared && (byteRecvPacketData[2] == CommonConst.BOOT_MODE_SOFT_UPDATE || byteRecvPacketData[2] == CommonConst.BOOT_MODE_NORMAL_START)) {
                            callClearCache();
                            cacheCleared = true;
                        }

                        if(errMonitorHandler != null) {
                            errMonitorHandler.removeCallbacks(errMonitorRunnable);
                            errMonitorHandler.removeCallbacksAndMessages(null);
                            errMonitorHandler = null;
                            errMonitorRunnable = null;
                        }

                        String errMsgSplash = "";
                        String displayMsg = "";

                        // Other boot modes leave these texts empty and skip the progress block
                        // below, so only time accounting and logging happen for them.
                        switch (byteRecvPacketData[2]) {
                            case CommonConst.BOOT_MODE_SOFT_UPDATE:
                                errMsgSplash = myContext.getResources().getString(R.string.splash_err_soft_update);
                                displayMsg = myContext.getResources().getString(R.string.splash_msg_soft_update);
                                break;
                            case CommonConst.BOOT_MODE_NORMAL_START:
                                errMsgSplash = myContext.getResources().getString(R.string.splash_err_soft_install);
                                displayMsg = myContext.getResources().getString(R.string.splash_msg_soft_install);
                                break;
                        }

                        String errMsgText = "";

                        switch (byteRecvPacketData[1]) {
                            case CommonConst.START_MODE_COLD:
                                errMsgText = myContext.getResources().getString(R.string.splash_err_time_out_cold);
                                break;
                            case CommonConst.START_MODE_CONTROL:
                                errMsgText = myContext.getResources().getString(R.string.splash_err_time_out_ctrl);
                                break;
                            case CommonConst.START_MODE_INITIAL:
                                errMsgText = myContext.getResources().getString(R.string.splash_err_time_out_install);
                                break;
                        }

                        if(CommonUtil.updateLogging != null) {

                            // On a start-mode change, the previous phase is logged as finished,
                            // following the order initial, control, cold.
                            if(curStartMode != byteRecvPacketData[1]) {

                                String phase = "";
                                switch (byteRecvPacketData[1]) {
                                    case CommonConst.START_MODE_COLD:
                                        phase = "TP EVENT Phase (Cold start) started.";
                                        CommonUtil.updateLogging.writeLog("TP EVENT Phase (Control start) finished.");
                                        break;
                                    case CommonConst.START_MODE_CONTROL:
                                        phase = "TP EVENT Phase (Control start) started.";
                                        CommonUtil.updateLogging.writeLog("TP EVENT Phase (Initial start) finished.");
                                        break;
                                    case CommonConst.START_MODE_INITIAL:
                                        phase = "TP EVENT Phase (Initial start) started.";
                                        break;
                                }

                                CommonUtil.updateLogging.writeLog(phase);
                                curStartMode = byteRecvPacketData[1];
                            }

                            CommonUtil.updateLogging.writeLog("TP<-CONT UDP " + hexStrPacket + ", PacketDataLength: " + recvPacket.getLength());
                        }

                        // errMsgHead keeps the bare title for the stall message, while
                        // errMsgSplash adds the start-mode timeout text.
                        String errMsgHead = errMsgSplash;
                        errMsgSplash = errMsgSplash.concat("\n").concat(errMsgText);

                        // The previous raw value, compared later to tell a stalled packet from
                        // real progress.
                        int beforeProgress = packetProgress;
                        int displayResVal;
                        // The first progress packet of a session records the time base before its
                        // own tick is added.
                        if(packetProgress == -1) {
                            upd1stElapsedTime = elapsedTime;
                        }
                        int tickVal;
                        long remainingTime = 0;

                        tickVal = buf.getInt(8);

                        // Same wrap-aware tick accounting as for 0x07 packets.
                        if(beforeTick <= Integer.toUnsignedLong(tickVal)) {
                            elapsedTime += Math.round((Integer.toUnsignedLong(tickVal) - beforeTick) / (double)CONVERT_TICK_VAL);
                        } else {
                            elapsedTime += Math.round((Integer.toUnsignedLong(tickVal) + (TICK_VALUE_MAX - beforeTick)) / (double)CONVERT_TICK_VAL);
                        }

                        beforeTick = Integer.toUnsignedLong(tickVal);

                        writeDebugUdpText("[Convert Dec] StartMode: " + byteRecvPacketData[1] + ", BootMode: " + byteRecvPacketData[2] + ", Progress: " + buf.getShort(4) + ", TICK: " + Integer.toUnsignedLong(tickVal));

                        // Progress is a signed 16-bit value at offset 4.
                        if (byteRecvPacketData[2] == CommonConst.BOOT_MODE_SOFT_UPDATE || byteRecvPacketData[2] == CommonConst.BOOT_MODE_NORMAL_START) {

                            // Calc Progress
                            packetProgress = buf.getShort(4);

                            short[] rangeArray;
                            short[] rateArray;
                            int remainingTimeBase;

                            // Normal start (install): the factor maps raw 878 to 100 percent (878
                            // * 1.13895 / 10 = 100); for example, raw 500 gives 56.
                            if(byteRecvPacketData[2] == CommonConst.BOOT_MODE_NORMAL_START) {
                                // Calc Progress
                                remainingTimeBase = 30000;
                                rangeArray = new short[]{527, 702, 878};
                                rateArray = new short[]{60, 80, 99};

                                displayResVal = (int) Math.floor((packetProgress * 1.1389521640091116) / 10);
                                // If the first packet of a session is already at 878 or more
                                // (curProgressRate still -1), the session is reset and nothing is
                                // shown. Later packets at that level pin the display at 100.
                                if (packetProgress >= 878) {
                                    if(curProgressRate == -1) {
                                        initSplashVal();
                                        continue;
                                    }
                                    displayResVal = 100;
                                }

                                // Calc RemainingTime
                                remainingTime = INSTALL_REFERENCE_TIME;

                            } else {
                                // Soft update: raw progress is cut to whole tenths, halved and
                                // offset by 50, so raw 455 gives 45, then 22 + 50 = 72.
                                remainingTimeBase = 60000;
                                rangeArray = new short[]{600, 800, 1000};
                                rateArray = new short[]{80, 90, 99};

                                displayResVal = (int) Math.floor((packetProgress / 10) * 0.5) + 50;
                                if (packetProgress < R50IA_INITIAL_START) {
                                    // Below raw 301, the fixed allowance shrinks by 60000 ms per
                                    // point above 50; for example, raw 200 shows 60 percent and
                                    // leaves 1800000 ms.
                                    remainingTime = UPDATE_REFERENCE_TIME - ((displayResVal - 50) * 60000);
                                } else {
                                    remainingTime = UPDATE_REFERENCE_TIME;
                                }
                            }

                            // A smaller computed value never lowers the displayed rate.
                            if (displayResVal > curProgressRate) {
                                curProgressRate = displayResVal;
                            }

                            // From raw 301, remaining time is the measured time per percent times
                            // the percent left, all in integer division. Install at 40 percent
                            // after 120000 ms gives 3000 * 60 = 180000 ms; update at raw 500 after
                            // 300000 ms gives 6000 * 50 = 300000 ms.
                            if (packetProgress >= R50IA_INITIAL_START) {
                                if(byteRecvPacketData[2] == CommonConst.BOOT_MODE_NORMAL_START) {
                                    remainingTime = Math.round((double) ((elapsedTime - upd1stElapsedTime) / displayResVal) * (100 - displayResVal));
                                } else {
                                    remainingTime = Math.round((elapsedTime - upd1stElapsedTime) / (packetProgress / 10) * (100 - packetProgress / 10));
                                }
                            }

                            writeDebugUdpText("[Calc Time] ElapsedTime(ms): " + elapsedTime + ", RemainingTime(ms): " + remainingTime + ", RemainingTime: " + makeRemainingTime(remainingTime, "all"));

                            // With unchanged progress, one stall step is taken once more than the
                            // base interval (30 s install, 60 s update) has passed since the last
                            // step or change.
                            if (packetProgress == beforeProgress) {
                                if ((elapsedTime - beforeElapsedTime) > remainingTimeBase) {

                                    int challengeCnt = 20;
                                    // In initial start mode, each step nudges the shown rate up by
                                    // one, capped by the first range the raw progress is still
                                    // below; install at raw 500 is held at 60 until 527. This mode
                                    // also allows 90 steps instead of 20.
                                    if(byteRecvPacketData[1] == CommonConst.START_MODE_INITIAL) {
                                        curProgressRate ++;
                                        if(curProgressRate > rateArray[0] && packetProgress < rangeArray[0]) {
                                            curProgressRate = rateArray[0];
                                        } else if (curProgressRate > rateArray[1] && packetProgress < rangeArray[1]) {
                                            curProgressRate = rateArray[1];
                                        } else if (curProgressRate > rateArray[2] && packetProgress < rangeArray[2]) {
                                            curProgressRate = rateArray[2];
                                        }

                                        // Below raw 301, the fixed allowance also drops by the
                                        // base interval times the step count.
                                        if(packetProgress < R50IA_INITIAL_START) {
                                            remainingTime -= (remainingTimeBase * counter);
                                        }

                                        challengeCnt = 90;
                                    }

                                    // Moving the mark to now means the next step needs another
                                    // full base interval.
                                    counter++;
                                    beforeElapsedTime = elapsedTime;

                                    // Too many steps shows the stopped message for the start mode
                                    // with progress -1 and arms the five-minute timeout; outside
                                    // initial mode, the 20th step leaves counter at 21 and
                                    // triggers this.
                                    if (counter > challengeCnt) {

                                        switch (byteRecvPacketData[1]) {
                                            case CommonConst.START_MODE_COLD:
                                                errMsgText = myContext.getResources().getString(R.string.splash_err_stop_cold);
                                                if(CommonUtil.updateLogging != null) {
                                                    CommonUtil.updateLogging.writeLog("TP EVENT Progress stopped.(Cold start) Elapsed Time: " + CommonUtil.updateLogging.getDurationTime());
                                                }
                                                break;
                                            case CommonConst.START_MODE_CONTROL:
                                                errMsgText = myContext.getResources().getString(R.string.splash_err_stop_ctrl);
                                                if(CommonUtil.updateLogging != null) {
                                                    CommonUtil.updateLogging.writeLog("TP EVENT Progress stopped.(Control start) Elapsed Time: " + CommonUtil.updateLogging.getDurationTime());
                                                }

                                                break;
                                            case CommonConst.START_MODE_INITIAL:
                                                errMsgText = myContext.getResources().getString(R.string.splash_err_stop_install);
                                                if(CommonUtil.updateLogging != null) {
                                                    CommonUtil.updateLogging.writeLog("TP EVENT Progress stopped.(Initial start) Elapsed Time: " + CommonUtil.updateLogging.getDurationTime());
                                                }
                                                break;
                                            default:
                                                errMsgText = "";
                                                if(CommonUtil.updateLogging != null) {
                                                    CommonUtil.updateLogging.writeLog("" + CommonUtil.updateLogging.getDurationTime());
                                                }
                                                break;
                                        }

                                        callDisplaySplash(errMsgHead.concat("\n").concat(errMsgText), -1, "", byteRecvPacketData[2], byteRecvPacketData[1]);
                                        startErrorMonitor(SOFTUPDATE_TIMEOUT, errMsgSplash, byteRecvPacketData[2]);

                                    } else {
                                        // Otherwise, the nudged rate and minute count go to the UI
                                        // through updateProgress rather than displaySplash.
                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                        String finalDispaly = makeRemainingTime(remainingTime, "min");
                                        mHandler.post(() -> {
                                            writeDebugUdpText("[DisplaySplash] Update Progress: " + curProgressRate + ", Time: " + finalDispaly);

                                            ((MainActivity) myContext).updateProgress(curProgressRate, finalDispaly);
                                        });
                                        startErrorMonitor(SOFTUPDATE_TIMEOUT, errMsgSplash, byteRecvPacketData[2]);
                                    }
                                } else {
                                    // A repeated value inside the base interval only re-arms the
                                    // timeout.
                                    startErrorMonitor(SOFTUPDATE_TIMEOUT, errMsgSplash, byteRecvPacketData[2]);
                                }

                            } else {
                                // Progress moved, so the stall count restarts and the splash shows
                                // the current rate and time.
                                counter = 1;
                                beforeElapsedTime = elapsedTime;

                                // Display Splash
                                callDisplaySplash(displayMsg, curProgressRate, makeRemainingTime(remainingTime, "min"), byteRecvPacketData[2], byteRecvPacketData[1]);

                                // Reaching 100 ends the session and resets its state, so no
                                // timeout is left armed.
                                if (100 <= curProgressRate) {
                                    if(CommonUtil.updateLogging != null) {
                                        CommonUtil.updateLogging.writeLog("TP EVENT Phase (Cold start) finished.");
                                    }
                                    initSplashVal();
                                } else {
                                    startErrorMonitor(SOFTUPDATE_TIMEOUT, errMsgSplash, byteRecvPacketData[2]);
                                }
                            }
                        }
                    }
                }
            } catch (BindException ex) {
                Log.e("[UDP Comm]", Objects.requireNonNull(ex.getLocalizedMessage()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // ready response data
            if (sendResponse) {
                // The continue statements above skip this block, which matters only for a 0x06
                // packet, the one packet that sets sendResponse. The reply is 9e6c, the four-digit
                // version, a key value and eleven zero bytes.
                String startResText;
                String versionText = makeVersionText();
                // Defaults to the live state of key switch 1; a latched boot key replaces it.
                String key = getKeySwitch(1);
                if (!bootStartingKey.equals(CommonConst.BOOT_KEY_NULL)) {
                    if(bootStartingKey.equals(CommonConst.BOOT_KEY_F1F2)) {
                        key = CommonConst.BOOT_KEY_F1F2;
                    } else {
                        key = CommonConst.BOOT_KEY_F1F5;
                    }
                }
                startResText = "9e6c" + versionText + key + "0000000000000000000000";
                sendUdpPacket(startResText);
                sendResponse = false;

                // With a boot key latched, the ten-second boot timeout is restarted. A boot key
                // newly seen on switch 1 is latched, boot mode starts and the timeout is armed.
                // Otherwise, a console left over from an earlier boot is cleared and a normal
                // connection is requested.
                if (!bootStartingKey.equals(CommonConst.BOOT_KEY_NULL)) {
                    if (bootTimeOutHandler != null) {
                        bootTimeOutHandler.removeCallbacks(bootTimeOutRunnable);
                        bootTimeOutHandler.removeCallbacksAndMessages(null);
                        bootTimeOutHandler = null;
                        bootTimeOutRunnable = null;
                    }
                    bootStartUpMonitor();
                } else {
                    if (getKeySwitch(1).equals(CommonConst.BOOT_KEY_F1F2) || getKeySwitch(1).equals(CommonConst.BOOT_KEY_F1F5)) {
                        bootStartingKey = getKeySwitch(1);
                        hasBootStarted = false;
                        callCloseBootDialog();
                        bootStartUpMonitor();
                    } else if(hasBootStarted) {
                        writeDebugUdpText("[startResponse] restart normal connect. ");
                        callSetBootText("");
                        callNormalConnect();
                    }

                }
            }
        } // while close

        Log.i("[UDP Comm]", "Stop running UDP Communication.");
    }

    /**
     * Sends one hex payload on a new thread with its own ephemeral socket, so the caller never
     * waits for name resolution or sending; send errors are only printed.
     */
    private void sendUdpPacket(String strUdpPacketData) {

        new Thread(()-> {
            try (DatagramSocket sendSocket = new DatagramSocket()) {

                InetAddress addr = InetAddress.getByName(targetIpAddress);
                byte[] sendData;
                try {
                    sendData = Hex.decodeHex(strUdpPacketData.toCharArray());
                } catch (DecoderException e) {
                    e.printStackTrace();
                    sendData = null;
                }
                int sendDataLen = sendData != null ? sendData.length : 0;
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendDataLen, addr, SENDPORT);
                writeDebugUdpText("[sendUdpPacket] send data: " + strUdpPacketData);

                sendSocket.send(sendPacket);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Packs the fixed version into four digits: the major part is zero-padded to two characters
     * and the minor part appended, so "1.46" becomes "0146".
     */
    private String makeVersionText() {

        String softVer = "1.46";

        // Split version ver->array
        String[] strArrVersion = softVer.split(Pattern.quote("."));

        // udp commnunication : version convert
        softVer = strArrVersion[0].length() == 1 ? "0" + strArrVersion[0] + strArrVersion[1] : strArrVersion[0] + strArrVersion[1];

        return softVer;
    }

    public boolean isRobotStarted() {
        return isRobotStarted;
    }

    public synchronized void setRobotStarted(boolean robotStarted) {
        isRobotStarted = robotStarted;
    }

    /**
     * Formats milliseconds either as whole minutes rounded up (mode "min") or as HH:MM:SS; hours
     * wrap at 24. For example, 100000 ms gives "2" or "00:01:40". In minute mode 60500 ms gives
     * "1", because remainders under a second are ignored, and anything under a minute, including
     * 0, also gives "1".
     */
    private String makeRemainingTime(long updateTime, String mode) {

        long pureMs = updateTime;
        long hour = (pureMs/(60 * 60 * 1000)) % 24;
        long minute = (pureMs/(60 * 1000)) % 60;
        long second = (pureMs/1000) % 60;

        String updateTimeText;

        if(mode.contains("min")) {
            long retMin;
            if(second > 0) {
                retMin = (hour * 60) + (minute + 1);
            } else {
                retMin = (hour * 60) + (minute);
            }

            if(retMin < 1) {
                retMin = 1;
            }

            updateTimeText = String.valueOf(retMin);
        } else {
            updateTimeText = String.format("%1$02d:%2$02d:%3$02d",hour, minute, second);
        }

        return updateTimeText;
    }

    /**
     * Arms a one-shot main-thread timeout only when none is pending, so callers wanting a fresh
     * deadline cancel the old one first. The handler field stays set after the timeout fires, so
     * nothing new is armed until a cancel site or initSplashVal clears it.
     */
    private void startErrorMonitor(int monitorTime, String errMsg, byte bootMode) {
        if(errMonitorHandler == null) {
            errMonitorHandler = new Handler(Looper.getMainLooper());

            errMonitorRunnable = () -> {
                // When the timeout fires, the error shows only if the splash is still visible. The
                // logged phase is chosen by which timeout text the message contains, checked in
                // the order backup, install, control, cold.
                View mSplash = ((Activity) myContext).findViewById(R.id.splash_screen);
                if(mSplash.getVisibility() == View.VISIBLE) {
                    writeDebugUdpText("[Error] " + errMsg);
                    callDisplaySplash(errMsg, -1,"",bootMode ,CommonConst.START_MODE_NONE);
                }

                if(CommonUtil.updateLogging != null) {
                    String logText = "";
                    if (errMsg.contains(myContext.getResources().getString(R.string.splash_err_time_out_backup))) {
                        logText = "TP EVENT Progress timed out.(Image backup) Elapsed Time: ";
                    } else if (errMsg.contains(myContext.getResources().getString(R.string.splash_err_time_out_install))) {
                        logText = "TP EVENT Progress timed out.(Initial start) Elapsed Time: ";
                    } else if (errMsg.contains(myContext.getResources().getString(R.string.splash_err_time_out_ctrl))) {
                        logText = "TP EVENT Progress timed out.(Control start) Elapsed Time: ";
                    } else if (errMsg.contains(myContext.getResources().getString(R.string.splash_err_time_out_cold))) {
                        logText = "TP EVENT Progress timed out.(Cold start) Elapsed Time: ";
                    }
                    CommonUtil.updateLogging.writeLog(logText + CommonUtil.updateLogging.getDurationTime());
                }
            };

            errMonitorHandler.postDelayed(errMonitorRunnable, monitorTime);
        }
    }

    /**
     * Posted to the main looper because callers run on the receive thread; after destroy the null
     * context makes this a no-op. Error screens pass -1 as the value.
     */
    private void callDisplaySplash(String msg, int val, String updateTime, byte bootMode, byte startMode) {
        if(myContext != null) {

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                writeDebugUdpText("[DisplaySplash] MSG: " + msg + ", ProgressVal: " + val + ", Time: " + updateTime);

                ((MainActivity) myContext).displaySplash(msg, val, updateTime, bootMode, startMode);
            });
        }
    }

    private void callClearCache() {
        if(myContext != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                ((MainActivity) myContext).clearWebViewCache();
            });
        }
    }

    private void callConnectBackGround() {
        if(myContext != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                ((MainActivity) myContext).bgConnectController();
            });
        }
    }

    /**
     * Ends a progress session by cancelling the timeout and returning every accounting field to
     * its start value, so the next 0x07 or 0x08 packet sets a new file base, time base and cache
     * clear.
     */
    private void initSplashVal() {
        if(errMonitorHandler != null) {
            errMonitorHandler.removeCallbacks(errMonitorRunnable);
            errMonitorHandler.removeCallbacksAndMessages(null);
            errMonitorHandler = null;
            errMonitorRunnable = null;
        }

        beforeTick = 0;
        elapsedTime = 0;
        beforeElapsedTime = 0;
        packetProgress = -1;
        curProgressRate = -1;
        counter = 1;
        firstLoadedFileNum = -1;
        upd1stElapsedTime = 0;
        cacheCleared = false;
        curStartMode = CommonConst.START_MODE_NONE;
    }

    /**
     * Clears MainActivity's TFTP-communicated flag on the main thread.
     */
    private void callResetTftpFlag() {
        if(myContext != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                ((MainActivity) myContext).setTftpCommunicatedFlag(false);
            });
        }
    }

    /**
     * Forgets the boot key, drops the console buffer (recreated by the next first boot-screen
     * packet) and cancels both boot timers.
     */
    private void initBootVal() {
        bootStartingKey = CommonConst.BOOT_KEY_NULL;
        hasBootStarted = false;
        bootScreenText = null;
        bootScreenOffset = 0;
        bootScreenCurIndex = 0;
        bootScreenUseRing = false;
        keySwitchSeq = 0;

        if(bootTimeOutHandler != null) {
            bootTimeOutHandler.removeCallbacks(bootTimeOutRunnable);
            bootTimeOutHandler.removeCallbacksAndMessages(null);
            bootTimeOutHandler = null;
            bootTimeOutRunnable = null;
        }
        if(startTypeReqHandler != null) {
            startTypeReqHandler.removeCallbacks(startTypeReqRunnable);
            startTypeReqHandler.removeCallbacksAndMessages(null);
            startTypeReqHandler = null;
            startTypeReqRunnable = null;
        }
    }

    /**
     * Records a key-switch state given from outside. An unchanged value is ignored, and a 9d
     * packet with all states is sent only while the console is open and no boot key is latched.
     */
    void setKeySwitch(int target, String key) {
        if(key.equals(this.keySwitchGroup[target])) {
            return;
        }

        this.keySwitchGroup[target] = key;

        if(this.bootStartingKey.equals(CommonConst.BOOT_KEY_NULL) && hasBootStarted) {
            sendKeySwitch();
        }
    }

    private String getKeySwitch(int target) {
        return this.keySwitchGroup[target];
    }

    /**
     * Joins all ten states and drops the first two characters; with the defaults the result is
     * eighteen zeros.
     */
    private String getKeySwitchAll() {
        return String.join("", this.keySwitchGroup).substring(2);
    }

    /**
     * The sequence resets to 0 only after reaching 256, so sent values run 0..255 as two hex
     * digits. The packet is 9d, the sequence, the states from slot 1 on, then one zero byte.
     */
    private void sendKeySwitch() {
        this.keySwitchSeq = this.keySwitchSeq > 255 ? 0 : this.keySwitchSeq;
        sendUdpPacket("9d" + String.format("%02x",this.keySwitchSeq) + getKeySwitchAll() + "00");
        this.keySwitchSeq ++;
    }

    boolean isBootStarted() {
        return this.hasBootStarted;
    }

    private void bootProtocol(byte[] recvData) {

        // Start success: cancels the boot timeout, marks BOOT and begins 9c polling for the start
        // type.
        if (recvData[0] == RECEIVE_HEAD_START_SUCCESS ) {
            // set boot end(0x05) wait
            this.startProtocol = true;

            if(this.bootTimeOutHandler != null) {
                this.bootTimeOutHandler.removeCallbacks(this.bootTimeOutRunnable);
                this.bootTimeOutHandler.removeCallbacksAndMessages(null);
                this.bootTimeOutHandler = null;
                this.bootTimeOutRunnable = null;
            }

            this.bootStatus = START_TYPE_RSP_BOOT;

            startTypeRequest();

        } else if(recvData[0] == RECEIVE_HEAD_START_TYPE_RSP) {
            // send success result
            sendSuccessPacket();

            // The reply was already acknowledged above, which also stops polling. SYSTEM ends boot
            // at once if no progress packet has arrived this session; any other type keeps BOOT
            // and releases the latched key.
            if(recvData[1] == START_TYPE_RSP_SYSTEM) {
                this.bootStatus = recvData[1];
                if(this.packetProgress < 0) {
                    bootEndProc();
                }
            } else {
                this.bootStatus = START_TYPE_RSP_BOOT;
                if(!this.bootStartingKey.equals(CommonConst.BOOT_KEY_NULL)) {
                    this.bootStartingKey = CommonConst.BOOT_KEY_NULL;
                }
            }
        } else if(recvData[0] == RECEIVE_HEAD_BOOT_SCREEN) {

            // The first boot-screen packet opens the console and empties all rows, the ring state
            // and the key-switch sequence.
            if(!this.hasBootStarted) {
                this.hasBootStarted = true;
                callDisplayBoot();

                if(this.bootScreenText == null) {
                    this.bootScreenText = new String[BOOT_SCREEN_MAX_LINE];
                }

                Arrays.fill(this.bootScreenText, "");
                this.bootScreenOffset = 0;
                this.bootScreenCurIndex = 0;
                this.bootScreenUseRing = false;
                this.keySwitchSeq = 0;
            }

            // While polling, each console packet pushes the next 9c back to one second from now.
            if(this.startProtocol) {
                if(this.startTypeReqHandler != null) {
                    this.startTypeReqHandler.removeCallbacks(this.startTypeReqRunnable);
                    this.startTypeReqHandler.postDelayed(this.startTypeReqRunnable,1000);
                }
            }

            // The packet's text is merged into the rows, then every row is redrawn in display
            // order.
            convertScreenText(recvData);

            StringBuilder displayText = new StringBuilder();

            for(int i = 0; i < BOOT_SCREEN_MAX_LINE; i++) {
                displayText
                        .append(this.bootScreenText[getIndex(i, this.bootScreenCurIndex, this.bootScreenOffset, this.bootScreenUseRing)])
                        .append("\r\n");
            }

            callSetBootText(String.valueOf(displayText));

            callStartFtpServer();

        } else if(recvData[0] == RECEIVE_HEAD_BOOT_END) {

            // A boot-end packet starts polling only if none is running, and takes its start type
            // from byte 1; SYSTEM with no progress seen ends boot immediately.
            if(!this.startProtocol) {
                writeDebugUdpText("[bootProtocol] : boot end(0x05) Start type: " + recvData[1]);
                this.bootStatus = recvData[1];
                this.startProtocol = true;
                startTypeRequest();

                if(recvData[1] == START_TYPE_RSP_SYSTEM) {
                    writeDebugUdpText("[bootProtocol] : boot end(0x0c) Start bootEndProc()");
                    if(this.packetProgress < 0) {
                        bootEndProc();
                    }
                }
            }
        }
    }

    /**
     * Handles boot packets after boot has ended or outside a key boot. It answers the start-type
     * handshake without touching the console or bootStatus. A reply completes a pending
     * control-to-cold reconnect by rebuilding the tablet UI, and boot-screen packets are ignored.
     */
    private void bootProtocolInBg(byte[] recvData) {
        if(recvData[0] == RECEIVE_HEAD_START_SUCCESS) {

            this.startProtocol = true;
            startTypeRequest();

        } else if(recvData[0] == RECEIVE_HEAD_START_TYPE_RSP) {

            sendSuccessPacket();

            if(this.isReconCtrlToCold) {
                this.isReconCtrlToCold = false;
                callReconTabletUI();
            }

        } else if(recvData[0] == RECEIVE_HEAD_BOOT_END) {

            writeDebugUdpText("[bootProtocolInBg] : boot end(0x0c) Start type: " + recvData[1]);

            if(!this.startProtocol) {
                this.startProtocol = true;
                startTypeRequest();
            }
        }
    }

    /**
     * startProtocol is set before the poller is rebuilt, so the new poller's first run sends 9c
     * with a count of zero. Progress state is then reset, and 0x08 packets stay ignored until the
     * flag clears.
     */
    public void prepareCtrl2Cold() {
        this.isReconCtrlToCold = true;
        this.startProtocol = true;

        if(this.startTypeReqHandler != null) {
            this.startTypeReqHandler.removeCallbacks(this.startTypeReqRunnable);
            this.startTypeReqHandler.removeCallbacksAndMessages(null);
            this.startTypeReqHandler = null;
            this.startTypeReqRunnable = null;
        }

        startTypeRequest();
        initSplashVal();
    }

    /**
     * Stops polling, then sends "02" three times from a self-reposting main-thread runnable, at
     * about 0, 10 and 20 ms; the fourth run returns without sending.
     */
    private void sendSuccessPacket() {
        this.startProtocol = false;

        if(this.startTypeReqHandler != null) {
            this.startTypeReqHandler.removeCallbacks(this.startTypeReqRunnable);
            this.startTypeReqHandler.removeCallbacksAndMessages(null);
            this.startTypeReqHandler = null;
            this.startTypeReqRunnable = null;
        }

        Handler successReqHandler = new Handler(Looper.getMainLooper());
        successReqHandler.post(new Runnable() {
            byte sendCnt = 0;
            @Override
            public void run() {
                if (this.sendCnt >= 3) {
                    return;
                }
                sendUdpPacket("02");
                this.sendCnt++;
                successReqHandler.postDelayed(this, 10);
            }
        });
    }

    /**
     * Applies one boot-screen packet to the rows. Text bytes are gathered into tmpLine, control
     * bytes act on the rows directly, and at the end screenMode decides whether tmpLine is split
     * into rows (2), appended to the current row (0) or dropped (100 or 101, whichever was set
     * last).
     */
    private void convertScreenText(byte[] recvData) {

        //Get boot screen from cont -> text line feed -> group screen text
        int convertTextLen = Byte.toUnsignedInt(recvData[1]) + 2;
        // one spare 0 after the text for the look-ahead at its last byte (a lone CR or LF)
        int[] convertText = new int[convertTextLen + 1];
        int[] targetLine;
        // Holds the packet's text zero-terminated; 256 entries fit at most 255 text bytes plus the
        // terminator.
        int[] tmpLine = new int[256];
        int[] tmpLine2 = new int[256];
        int tmpIndex = 0;

        // Set when a three-byte UTF-8 sequence is seen, which makes hex2String decode the whole
        // packet as UTF-8.
        boolean isDdu = false;
        int nextLine = 0;
        int screenMode = 0;

        for(int i = 0; i < convertTextLen; i++) {
            // Byte.toUnsignedInt: Byte value ==> int.
            convertText[i] = Byte.toUnsignedInt(recvData[i]);
        }

        // i indexes the text, so convertText[i+2] is the current byte.
        for(int i = 0; i < convertText[1]; i++) {
            // EF followed by BC..BE starts a three-byte UTF-8 sequence in the halfwidth and
            // fullwidth forms block; it is copied whole and i skips its tail.
            if(convertText[i+2] == 0xef && (0xbc <= convertText[i+3] && convertText[i+3] <= 0xbe)) {
                tmpLine[tmpIndex++] = convertText[i+2];
                tmpLine[tmpIndex++] = convertText[i+3];
                tmpLine[tmpIndex++] = convertText[i+4];
                i+=2;
                isDdu = true;
            } else if(convertText[i+2] == 0x0a && convertText[i+3] == 0x0d || convertText[i+2] == 0x0d && convertText[i+3] == 0x0a){
                tmpLine[tmpIndex++] = 0x0d;
                tmpLine[tmpIndex++] = 0x0a;
                i++;
                screenMode = 2;
            } else if(convertText[i+2] == 0x02) {
                writeDebugUdpText("[convertText] : " + String.format("02 %02x %02x %02x %02x", convertText[i + 3], convertText[i + 4], convertText[i + 5], convertText[i + 6]));
            } else if(convertText[i+2] == 0x05) {
                Arrays.fill(this.bootScreenText, "");
                this.bootScreenOffset = 0;
                this.bootScreenCurIndex = 0;
                this.bootScreenUseRing = false;
                continue;
            } else if((convertText[i+2] >= 0x90 && convertText[i+2] < 0x9c)) {
                screenMode = 100;

                if(convertText[1] == 6 &&
                        convertText[2] == 0x9b &&
                        convertText[3] == 0x34 &&
                        convertText[4] == 0x3b &&
                        this.bootScreenOffset != 3) {
                    this.bootScreenOffset = 3;
                    this.bootScreenCurIndex = 3;
                }
            } else if(convertText[i+2] == 0x08) {
                if(tmpIndex == 0) {
                    if(this.bootScreenText[this.bootScreenCurIndex].length() > 0) {
                        this.bootScreenText[this.bootScreenCurIndex] = this.bootScreenText[this.bootScreenCurIndex].substring(0, this.bootScreenText[this.bootScreenCurIndex].length() - 1);
                    }
                    continue;
                } else {
                    tmpIndex --;
                    tmpLine[tmpIndex] = 0x00;
                }
            } else if(convertText[i+2] == 0x1b) {
                screenMode = 101;

                if( convertText[i+3] == 0x37 &&
                        convertText[i+4] == 0x1b &&
                        convertText[i+5] == 0x5b &&
                        convertText[i+6] == 0x32 &&
                        convertText[i+7] == 0x3b &&
                        convertText[i+8] == 0x33 &&
                        convertText[i+9] == 0x37 &&
                        convertText[i+10] == 0x48 &&
                        convertText[i+11] == 0x55 &&
                        convertText[i+12] == 0x44 &&
                        convertText[i+13] == 0x1b &&
                        convertText[i+14] == 0x38) {

                    this.bootScreenText[1] = this.bootScreenText[1].concat("               UD");
                    continue;
                }
            } else if(convertText[i+2] == 0x0d) {
                this.bootScreenText[this.bootScreenCurIndex] = "";
                continue;
            } else {
                tmpLine[tmpIndex++] = convertText[i+2];
            }
        }

        // Mode 2 example with buffer "AB\r\nCD": "AB" is appended to the current row, the row
        // advances and is cleared, then "CD" is written. A trailing CRLF leaves the cursor on a
        // fresh empty row. Reaching row 14 wraps the cursor to bootScreenOffset and turns on ring
        // order.
        switch (screenMode) {
            case 2:

                targetLine = tmpLine;

                do {
                    Map<String,Object> nextInfo = getLineFromBuf(targetLine, tmpLine2, nextLine);
                    // followed index number
                    nextLine = (int) nextInfo.get("index");
                    tmpLine2 = (int[]) nextInfo.get("buf");

                    this.bootScreenText[this.bootScreenCurIndex] += hex2String(tmpLine2, isDdu);

                    if (targetLine[nextLine] == 0) {
                        break;
                    } else {
                        this.bootScreenCurIndex++;

                        if (this.bootScreenCurIndex >= BOOT_SCREEN_MAX_LINE) {
                            this.bootScreenCurIndex = this.bootScreenOffset;
                            this.bootScreenUseRing = true;
                        }

                        this.bootScreenText[this.bootScreenCurIndex] = "";
                    }
                } while (nextLine != 0);

                break;
            // Plain text continues the current row without changing rows.
            case 0:

                targetLine = tmpLine;

                this.bootScreenText[this.bootScreenCurIndex] += hex2String(targetLine, isDdu);

                break;
            default:
                // control sequence screens add no text
                break;
        }
    }

    /**
     * Copies one CRLF-terminated piece of target, starting at index, into buf with a zero
     * terminator. The returned "index" is the start of the next piece after a CRLF, the
     * terminating zero when the text ends without a CRLF, or 0 when a CRLF is followed by the end
     * or index reaches 256. The caller stops on a zero at that index or on index 0.
     */
    private Map<String,Object> getLineFromBuf(int[] target, int[] buf, int index) {

        Map<String,Object> nextInfo = new HashMap<>();

        int i = 0;

        // Copy one line into buf; index becomes the start of the next line, the terminating 0, or 0 when done
        while (true) {
            if (index < 256) {
                // A CR that is not followed by LF is copied like any other byte.
                if (target[index] != 0x0d || target[index + 1] != 0x0a) {
                    if (target[index] == 0x00) {
                        break;
                    }
                    buf[i] = target[index];
                    index++;
                    i++;
                    continue;
                }

                // After a CRLF, a following zero means the text is exhausted, which is reported as
                // index 0.
                index += 2;
                if (target[index] != 0x00) {
                    break;
                }
            }
            index = 0;
            break;
        }
        // buf is reused across calls, so this terminator marks where the current piece ends.
        buf[i] = 0x00;

        nextInfo.put("index", index);
        nextInfo.put("buf", buf);

        return nextInfo;
    }

    /**
     * Arms a ten-second main-thread timeout if none is pending. If no start success cancels it,
     * the boot key is dropped, a toast is shown and a normal connection is requested; through
     * initBootVal, that request also clears this timer's fields.
     */
    private void bootStartUpMonitor() {
        if(this.bootTimeOutHandler == null) {
            this.bootTimeOutHandler = new Handler(Looper.getMainLooper());

            this.bootTimeOutRunnable = () -> {
                this.bootStartingKey = CommonConst.BOOT_KEY_NULL;
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(() -> Toast.makeText(this.myContext, this.myContext.getString(R.string.toast_boot_time_out), Toast.LENGTH_SHORT).show());
                writeDebugUdpText("[Boot Error] startup time out");
                callNormalConnect();
            };

            this.bootTimeOutHandler.postDelayed(this.bootTimeOutRunnable, 10000);
        }
    }

    /**
     * Starts a once-per-second 9c poller on the main thread unless one exists. Each run stops if
     * startProtocol has been cleared. After 60 sends, the poller gives up unless bootStatus is
     * BOOT, and ends boot if boot has not ended and the status is not NORMAL. Under BOOT, it keeps
     * polling until a reply clears startProtocol.
     */
    private void startTypeRequest() {
        if (this.startTypeReqHandler == null) {
            // A one-element array lets the runnable keep its own send count, which starts from
            // zero for each new poller.
            final int[] timeoutCnt = {0};

            this.startTypeReqHandler = new Handler(Looper.getMainLooper());
            this.startTypeReqRunnable = new Runnable() {
                @Override
                public void run() {

                    if(!startProtocol) {
                        return;
                    }

                    if(timeoutCnt[0] >= REQUEST_START_TIME_OUT && bootStatus != START_TYPE_RSP_BOOT) {
                        writeDebugUdpText("[Boot Error] startTypeRequest(9c) time out");
                        startProtocol = false;
                        if(!hasBootEnd && bootStatus != START_TYPE_RSP_NORMAL) {
                            bootEndProc();
                        }
                    } else {
                        sendUdpPacket("9c");

                        timeoutCnt[0] ++;

                        // If the field was cleared while this runnable kept running, a new handler
                        // is stored so rescheduling continues.
                        if (startTypeReqHandler == null) {
                            writeDebugUdpText("[startTypeRequest] startTypeReqHandler is null!!");
                            startTypeReqHandler = new Handler(Looper.getMainLooper());
                        }

                        startTypeReqHandler.postDelayed(this, 1000);
                    }
                }
            };

            this.startTypeReqHandler.post(this.startTypeReqRunnable);
        }
    }

    /**
     * Turns a zero-terminated int buffer into text. With isDdu, the bytes are decoded as UTF-8.
     * Otherwise each value is a code point, except 0xA1..0xDF, which map to U+FF61..U+FF9F (0xFF00
     * + b - 64, so 0xB1 becomes U+FF71). If the string cannot be built, the result is empty.
     */
    private String hex2String(int[] data, boolean isDdu) {

        String hex2text = "";
        int[] utfData = new int[256];
        byte[] byData = new byte[data.length];

        int textCnt = 0;

        if(isDdu) {

            for(; textCnt < data.length; textCnt++) {
                byData[textCnt] = (byte) data[textCnt];

                if(data[textCnt] == 0x00) {
                    break;
                }
            }

        } else {

            for (; textCnt < data.length; textCnt++) {

                if (data[textCnt] > 0xa0 && data[textCnt] < 0xe0) {
                    utfData[textCnt] = 0xff00 + data[textCnt] - 64;
                } else {
                    utfData[textCnt] = data[textCnt];
                }
                if (data[textCnt] == 0x00) {
                    break;
                }

            }
        }

        try {
            if(isDdu) {
                hex2text = new String(byData, 0, textCnt, StandardCharsets.UTF_8);

            } else {
                hex2text = new String(utfData, 0, textCnt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hex2text;
    }

    /**
     * Marks boot as ended, so later boot packets go to bootProtocolInBg until the next 0x06, then
     * resets the TFTP flag, clears the console text and requests a normal connection.
     */
    private void bootEndProc() {

        this.hasBootEnd = true;

        callResetTftpFlag();
        callSetBootText("");
        callNormalConnect();
    }

    /**
     * Posts MainActivity.startBootMode to the main thread; it is called when a boot key is first
     * latched.
     */
    private void callCloseBootDialog() {
        if(myContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                ((MainActivity) myContext).startBootMode();
            });
        }
    }

    private void callDisplayBoot() {
        if(this.myContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(()-> {
                ((MainActivity) this.myContext).displayBoot();
            });
        }
    }

    private void callSetBootText(String text) {
        if(this.myContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(()-> {
                ((MainActivity) this.myContext).setBootScreenText(text);
            });
        }
    }

    /**
     * Resets boot state at once. One second later, on the main thread, the normal connection
     * starts only if the update bar is invisible and the loading text shows neither the
     * check-ready nor the loading message.
     */
    private void callNormalConnect() {

        initBootVal();

        if(myContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(()-> {
                Activity myActivity = (Activity) myContext;
                TextView tv = myActivity.findViewById(R.id.loadingText);
                String loading = String.valueOf(tv.getText());
                String checkReady = myContext.getResources().getString(R.string.dialog_check_ready);
                String loadingDialog = myContext.getResources().getString(R.string.dialog_loading);

                if(myActivity.findViewById(R.id.updateBar).getVisibility() != View.INVISIBLE ||
                        loading.contains(checkReady) || loading.contains(loadingDialog)) {
                    return;
                }

                ((MainActivity) myActivity).startNormalConnect();
            }, 1000);
        }
    }

    private void callReconTabletUI() {
        if(myContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(()-> {
                ((MainActivity) myContext).reconTabletUI();
            });
        }
    }

    /**
     * Starts the FTP server rooted at /updateRom and the TFTP server; this runs on every start-up
     * packet and every foreground boot-screen packet.
     */
    private void callStartFtpServer() {
        if(myContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                MainActivity mainActivity = (MainActivity) this.myContext;
                mainActivity.startFTPServer("/".concat("updateRom"));
                mainActivity.startTFTPServer();
            });
        }
    }

    /**
     * Only clears the flag; a receive already blocked returns on the next packet or when destroy
     * closes the socket.
     */
    void stopRunning() {
        this.isRunning = false;
    }

    /**
     * Cancels all three timers, closes the socket so a blocked receive throws and the loop
     * rechecks isRunning, and drops the context so later UI helpers do nothing.
     */
    void destroy() {
        if(errMonitorHandler != null) {
            errMonitorHandler.removeCallbacks(errMonitorRunnable);
            errMonitorHandler.removeCallbacksAndMessages(null);
            errMonitorHandler = null;
            errMonitorRunnable = null;
        }

        if(bootTimeOutHandler != null) {
            bootTimeOutHandler.removeCallbacks(bootTimeOutRunnable);
            bootTimeOutHandler.removeCallbacksAndMessages(null);
            bootTimeOutHandler = null;
            bootTimeOutRunnable = null;
        }

        if(startTypeReqHandler != null) {
            startTypeReqHandler.removeCallbacks(startTypeReqRunnable);
            startTypeReqHandler.removeCallbacksAndMessages(null);
            startTypeReqHandler = null;
            startTypeReqRunnable = null;
        }

        if (receiveUdpSocket != null) {
            receiveUdpSocket.close();
        }

        if(myContext != null) {
            myContext = null;
        }
    }

    /**
     * Debug lines go to a file only when isUdpDebugDump is set.
     */
    private void writeDebugUdpText(String logText) {
        if(this.isUdpDebugDump) {
            CustomUncaughtExceptionHandler.putText(logText, "tablettp_udp_debug.txt");
        }
    }

    /**
     * Maps display row i to a buffer slot. Without ring order, and for fixed rows below the
     * offset, the slot is i. With ring order, the slot after the cursor is drawn first and the
     * cursor row last. For example, with offset 3 and cursor 5, row 3 reads slot 6, row 10 slot
     * 13, row 11 wraps to slot 3 and row 13 reads slot 5.
     */
    private int getIndex(int i, int idx, int offset, boolean ring) {
        if(ring && i >= offset) {
            int tmpIdx = (idx + i + 1) - offset;

            if(tmpIdx >= BOOT_SCREEN_MAX_LINE) {
                tmpIdx = (idx + i + 1) - BOOT_SCREEN_MAX_LINE;
            }

            return tmpIdx;
        } else {
            return i;
        }
    }
}

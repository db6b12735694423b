/*
 * Frames outgoing bytes and writes them through a BaseComm, at most 20 bytes per write; incoming
 * bytes go to a BleUnPackageData2, which reports acks. packageData builds one frame (marker,
 * length, version, sequence, payload, checksum), splits it into chunks when it exceeds one write,
 * and queues them. sendNext writes one queued item and records it in sentCommands by command ID.
 * packageDataFinish releases the next item or clears the busy flag. An ack removes that ID, while
 * a Timer task re-queues the frames still recorded there, within a budget of three re-queues.
 */
package com.ellelor.communication.base.stream;

import android.content.Context;

import com.ellelor.communication.base.ble.BleUnPackageData2;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/** 打包工具 将上层数据打包 对底层提供打包数据*/
public class BleCommPacketizer implements BaseCommProtocol {

    static final String LOG_TAG = "BleCommProtocol2";

    /**
     * One queued write, holding either a whole frame or one chunk of it. All chunks of a frame
     * share that frame's command ID and the list of them, which a resend queues again.
     */
    class Command {
        byte[] data;
        byte commandId;
        List<Command> frame;
    }

    private Context context;
    private BaseComm comm;
    private String deviceId;

    /**
     * Only the low 8 bits go into a frame. It starts at 1 and grows by 2 per frame, so frames
     * carry 1, 3, 5 … 255, then 1 again.
     */
    private int sequence = 1;

    /**
     * Refilled by each packageData call and drained byte by byte while the frame is built.
     */
    private Queue<Byte> pendingBytes = new LinkedList<Byte>();
    private Queue<Command> commandQueue = new LinkedList<Command>();

    private BleUnPackageData2 unPackager;
    private NewDataCallback dataCallback;

    /**
     * Also the stride of chunk offsets in sendMultiple, since every chunk but the last is exactly
     * this size.
     */
    private int maxPackageSize = 20;	//一次发送的最大字节数
    /**
     * True from sendNext until packageDataFinish finds the queue empty; while it is true, new
     * writes wait in commandQueue.
     */
    private boolean busy = false;
    /**
     * Keyed by command ID masked to 0..255. Each entry holds the last write sent for that ID until
     * an ack or the resend timer removes it.
     */
    private Map<Integer, Command> sentCommands = Collections.synchronizedMap(new LinkedHashMap<Integer, Command>());

    private byte channel;

    // 定时任务
    private Timer timer = new Timer();

    private static int defaultResendLimit = 3;
    private TimerTask resendTask;
    private int resendLeft = defaultResendLimit;

    /**初始化
     * @param context			上下文
     * @param comm						低层数据接口
     * @param deviceId			设备ID
     * @param channel			通道号
     */
    public BleCommPacketizer(Context context, BaseComm comm, String deviceId, byte channel,NewDataCallback dataCallback){

        this.context = context;
        this.comm = comm;
        this.deviceId = deviceId;
        this.channel = channel;

        //声明处理函数为解包
        this.dataCallback = dataCallback;
        // Acks take the command out of sentCommands, so later timer ticks stop re-queuing it.
        this.unPackager = new BleUnPackageData2(new BleUnPackageData2.UnPackageDataInterface() {

            @Override
            public void ack(int commandId) {
                // 移除超时指令
                removeTimedOutCommand(commandId);
            }
        });


        //解包函数新增回调
        unPackager.addBleCommCallback(dataCallback);

        //注册为底层数据通知对象
        this.comm.addCommNotify(deviceId, this);
    }

    //变量 包头索引
    private synchronized byte currentSequence() {
        return (byte) (sequence &0xFF);
    }

    //包头 索引增加
    private synchronized void advanceSequence(int value) {
        sequence += value;
    }

    @Override
    public synchronized void packageData(String deviceID, byte[] data) {

        // Cleared first so bytes left from an earlier call cannot mix into this frame.
        this.pendingBytes.clear();
        for (int i = 0; i < data.length; i++) {
            this.pendingBytes.offer(data[i]);
        }


        // Each frame has five bytes of overhead, so up to 15 payload bytes fit one 20-byte write;
        // 16 or more go to sendMultiple.
        int actRealSize = maxPackageSize - 5;

        if (pendingBytes.size() <= actRealSize) {
            // 单包发送
            sendSingle(deviceID);
        } else {
            // 多包发送
            sendMultiple(deviceID);
        }
    }

    //单包打包发送
    private void sendSingle(String deviceID) {
        int dataSize = pendingBytes.size();
        byte[] pkArray = new byte[dataSize+5];
        //开头：标识| 包长 |包VERSION|包头索引|CMD
        pkArray[0] = (byte)0xB0; 	// 标识
        // Payload length plus two, cut to 8 bits by the cast; for example, 3 payload bytes give 5.
        pkArray[1] = (byte)(dataSize+2); // 包长
        pkArray[2] = 0x00; // 包版本
        pkArray[3] = currentSequence(); // 包头 索引
        for (int i = 0; i < dataSize; i++) {
            pkArray[i+4] = pendingBytes.poll(); // 数据拷贝
        }
        pkArray[(dataSize+4)] = checksum(pkArray);

        // The second payload byte is the command ID that acks and resends are matched on.
        byte cmdId = pkArray[5];

        Command toSend = new Command();
        toSend.data = pkArray;
        toSend.commandId = cmdId;
        toSend.frame = Collections.singletonList(toSend);
        commandQueue.offer(toSend);

        advanceSequence(2);
        // If a write is in flight, this one waits in commandQueue until packageDataFinish takes
        // it.
        if (!isBusy()) {
            sendNext();
        }
        // 命令重发机制
        cancelResendTimer();
        // Only one resend task runs at a time: the newest frame's ID replaces the previous task.
        startResendTimer(cmdId);
    }

    //多包打包发送
    private void sendMultiple(String deviceID) {
        int dataSize = pendingBytes.size();
        int[] chunkSizes = computeChunkSizes(dataSize);

        // The whole frame is built with sendSingle's layout first, then cut at maxPackageSize
        // boundaries.
        byte[] pkArray = new byte[pendingBytes.size() + 5];
        pkArray[0] = (byte)0xB0;
        pkArray[1] = (byte)(dataSize+2);
        pkArray[2] = 0x00;
        pkArray[3] = currentSequence();
        for (int i = 0; i < dataSize; i++) {
            pkArray[i+4] = pendingBytes.poll();
        }
        pkArray[(dataSize + 4)] = checksum(pkArray);
        advanceSequence(2);

        byte cmdId = pkArray[5];

        // Chop it all up
        List<Command> frame = new ArrayList<Command>();
        for (int i=0; i<chunkSizes.length; i++) {
            byte[] chunk = new byte[chunkSizes[i]];
            for (int j = 0; j<chunkSizes[i]; j++) {
                // Chunk i starts at 20*i because all earlier chunks are full; for example, a
                // 35-byte frame gives bytes 0–19, then 20–34.
                chunk[j] = pkArray[maxPackageSize*i+j];
            }
            Command toSend = new Command();
            toSend.commandId = cmdId;
            toSend.data = chunk;
            toSend.frame = frame;
            frame.add(toSend);
            commandQueue.offer(toSend);
        }
        if (!isBusy()) {
            sendNext();
        }
        // 为长包指令添加重发监测
        cancelResendTimer();
        startResendTimer(cmdId);
    }

    /**  发送指令 */
    private void sendNext() {

        setBusy(true);

        Command c = commandQueue.poll();
        // Chunks of one frame share an ID, so each put replaces the previous chunk; a resend
        // queues the whole frame again through it.
        this.sentCommands.put(c.commandId & 0xff, c);
        Log.e(LOG_TAG, "流协议底层向设备发送数据  指令ID:0x" + Integer.toHexString(c.commandId & 0xff).toLowerCase());
        Log.e(LOG_TAG, "发送： "+ByteBufferUtil.Bytes2HexString(c.data));
        this.comm.sendData(deviceId, c.data);
    }

    private int[] computeChunkSizes(int size) {

        // For 30 payload bytes: bar = 14, full = 0, remainder = 14, giving {20, 15}, which covers
        // the 35-byte frame. For 36 bytes: bar = 20, full = 1, remainder = 0, giving {20, 20, 1}.
        int bar = (size) - (maxPackageSize-4);
        int full = (bar/maxPackageSize);
        int remainder = (bar)%maxPackageSize;

        int[] chunkSizes = new int[full+2];
        chunkSizes[0] = this.maxPackageSize;

        for (int i=1; i<full+1; i++) {
            chunkSizes[i] = this.maxPackageSize;

        }
        chunkSizes[full+1] = remainder+1;

        return chunkSizes;
    }

    private byte checksum(byte[] buf) {
        int checksum = 0;
        // Sums version, sequence and payload, skipping marker, length and the still-zero checksum
        // slot. The byte cast keeps the low 8 bits; for example, version 0, sequence 1 and payload
        // 0x10 0x20 give 0x31.
        for (int i = 2; i < buf.length-1; i++) {
            checksum += buf[i];
        }
        return (byte) checksum;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void packageDataAsk(byte[] data) {

    }

    @Override
    public void packageData(byte[] data) {

    }

    @Override
    public synchronized void unPackageData(byte[] data) {
        // Incoming bytes go to the unpacker, whose ack calls are what clear entries from
        // sentCommands.
        this.unPackager.unPackageData(data);
    }

    /** 配制解包新增 函数*/
    @Override
    public void setInsSet(NewDataCallback dataCallback) {
        this.unPackager.addBleCommCallback(dataCallback);
    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {

    }

    @Override
    public void packageDataFinish() {
        Log.e(LOG_TAG, "当前包发包成功 packageDataFinish 指令队列中缓存的 commandQueue.size():"+commandQueue.size());
        // Each finished write releases the next queued one. The busy flag drops only when nothing
        // is left, so the next packageData or resend can write at once.
        if (commandQueue.size()>0) {
            sendNext();
        }else {
            setBusy(false);
        }
    }

    // 流协议检测

    private void startResendTimer(final int commandId) {

        // Each new frame gets a fresh budget of three re-queues, whatever earlier frames spent.
        this.resendLeft = defaultResendLimit;

        resendTask = new TimerTask() {

            @Override
            public void run() {
                resend(commandId);
            }
        };
        // 定时任务
        timer.schedule(resendTask, 1000L, 500L);
    }

    private void cancelResendTimer() {
        if (resendTask != null) {
            resendTask.cancel();
            resendTask = null;
        }
    }

    void resend(int commandId){

        Log.e(LOG_TAG, "命令重发 repeatSend ");
        try{
            // Each re-queued copy spends one unit of the shared budget, whatever its ID. Acks
            // wait on the map's lock while it is iterated.
            synchronized (this.sentCommands) {
                for (Object id : this.sentCommands.keySet()) {
                    Command c = this.sentCommands.get(id);
                    if (c != null) {
                        if (resendLeft > 0) {
                            resendLeft--;
                            commandQueue.addAll(c.frame);
                        }
                    }
                }
            }
            // A tick that finds a write in flight or nothing queued ends the timer and drops
            // commandId. For example, once every recorded ID is acked, or the three re-queues are
            // spent and drained, the next tick stops it.
            if (!isBusy() && commandQueue.size() > 0) {
                sendNext();
            } else {
                cancelResendTimer();
                // 移除超时指令
                removeTimedOutCommand(commandId);
            }
        }catch (Exception e) {
            // Should the loop fail, every pending entry is dropped.
            sentCommands.clear();           //发包重发期间 指令池可能发生更改
        }
    }

    /** 移除超时指令 */
    private void removeTimedOutCommand(int commandId) {
        // Masking lets a sign-extended byte match the keys from sendNext; for example, ID 0x90
        // comes from startResendTimer as -112 and becomes 144.
        commandId = commandId & 0xff;
        if (this.sentCommands.containsKey(commandId)) {
            this.sentCommands.remove(commandId);
            Log.e(LOG_TAG, "移除超时指令  指令ID: 0x"+Integer.toHexString(commandId));
        }
    }

    @Override
    public void destroy() {
        // Unregisters before dropping references. Cancelling the whole Timer also ends any pending
        // resend task.
        if (comm != null) {
            comm.removeCommNotify(deviceId);
        }
        comm = null;
        unPackager = null;
        context = null;

        if (sentCommands != null) {
            sentCommands.clear();
        }
        sentCommands = null;

        if (commandQueue != null) {
            commandQueue.clear();
        }
        commandQueue = null;

        if (timer!=null) {
            timer.cancel();
        }
        timer = null;

        cancelResendTimer();
        resendLeft = defaultResendLimit;
    }

    private void setBusy(boolean flag){
        this.busy = flag;
    }

    private boolean isBusy(){
        return busy;
    }

    @Override
    public boolean isIdentified() {
        return false;
    }
}

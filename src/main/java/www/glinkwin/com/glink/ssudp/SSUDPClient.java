/*
 * Wraps a native ssudp client handle (gObj) and a link handle (pcsLink) opened from it, and
 * exchanges frames that start with a 4-byte header: a type byte, then a 24-bit little-endian
 * payload length. The constructor creates the native client and sets its route; connect() opens
 * the link, after which the send variants and recv work, and any -1 from them clears isConnected.
 * pollingStream fills stream with one frame; processStream then queues notify frames or applies
 * link events to device.linkStatus, and posts Messages to the registered Handlers. The static
 * discover methods share one native handle that discoverOpen creates and discoverClose frees.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SDJ.MapCell;
import www.glinkwin.com.glink.SDJ.SDJDevice;
import www.glinkwin.com.glink.common.JCType;

public class SSUDPClient {

    /**
     * Door commands are single bits (1, 2, 4, 8), so several can be OR-ed into one mask.
     */
    public final static  int DOOR_DOWN = 1;
    public final static  int DOOR_STOP = 1 << 1;
    public final static  int DOOR_UP = 1 << 2;
    public final static  int DOOR_LOCK = 1 << 3;
    /**
     * Call types pick the branch in processStream: a stream frame, a link event, or a flush of
     * queued push messages.
     */
    public final static int CALLTYPE_STREAM = 1;
    public final static int CALLTYPE_LINK = 2;
    public final static int CALLTYPE_PUSH_MSG = 3;
    /**
     * Discovery state is static and shared by every instance; discoverOpen fills it and the other
     * discover methods read it.
     */
    private static int discovermask ;
    private static int discoverip ;
    private static int discoverHandle;
    /**
     * Native client handle, where 0 means no client; reConfig, connectReset, connect and destroy
     * skip their native call when it is 0.
     */
    public int gObj;
    /**
     * Native link handle from connect(), where 0 means no link; send and recv then return -1
     * without calling native code.
     */
    public int pcsLink;
    public boolean isActive;
    public boolean isExit;
    /**
     * Set by connect, and cleared by disconnect, destroy and any send or recv that returns -1.
     */
    public boolean isConnected;
    public int ip;
    public int mask;
    public int gw;
    public int devtype;
    public int retainCounts;
    public ClientConfig clientCfg;
    public BleDevice bleDevice;
    public TX433 tx433;
    public ArrayList<MapCell> mapCells = new ArrayList<MapCell>();
    public ArrayList<MapCell> mapCellsOld = new ArrayList<MapCell>();
    public Packet packet;
    public Stream stream;
    public Device device;
    public SDJDevice sdjDevice;

    private Context mctx = null;
    /** The handlers registered with this client; each client keeps its own. */
    public ArrayList<Handler> handlerArrayList;

    /**
     * strstatus starts as a single space and is appended to the status text by getShowMsg when
     * isBle is set.
     */
    public class BleDevice{
        public boolean bleConnected;
        public boolean bleFined;
        public boolean isBle;
        public String strstatus;
        public BleDevice(){
            strstatus =" ";
        }
    }

    /**
     * linkStatus holds either native link states or the app-side error codes set in processStream;
     * getShowMsg divides logindate by 3600 and 60 to show it as hours, minutes or seconds.
     */
    public class Device{
        public String version ;
        public String strAlarmTitle;
        public String strcid ;
        public String strpwd ;
        public int remoteMsgid ;
        public int localMsgid ;
        public String name;
        public String bleShowMessage;
        public String camShowMessage;
        public int linkStatus;
        public int logindate;
        /**
         * Queue of whole notify frames, header included, which sendNotify drains oldest first.
         */
        public ArrayList<byte[]> notifyList;
        public int lensAngle;

        public Device(){
            linkStatus = 0;
            name=" ";
            version = " ";
            strAlarmTitle = " ";
            strcid = " ";
            strpwd = " ";
            remoteMsgid =0;
            localMsgid =0;
            lensAngle =0;
            bleShowMessage = " ";
            camShowMessage = " ";
            notifyList = new ArrayList<byte[]>();
        }

    }
    /**
     * Holds one received frame, with the header in bytes 0..3 and the payload after it; the 1 MiB
     * buffer limits payloads to 1048572 bytes in pollingStream.
     */
    public class Stream {
        public byte[] buffer;
        public int length;
        public byte type;
        private Stream(){
            buffer  =  new byte[1024*1024];
            length = 0;
        }
    }
    /**
     * Filled by udpRecv; the payload starts after a 13-byte prefix whose first byte is the
     * channel.
     */
    public class Packet {
        public byte[] buffer;
        public int length;
        public byte channel;
        public int data_offset;
        public int data_length;
        private Packet(){
            buffer  =  new byte[4096];
            length = 0;
        }
    }

    /**
     * The DHCP address goes into the config before ssudpNewClient so the native client receives
     * it; with a null context the config keeps its own self_addr_ip and no route is set.
     */
    public SSUDPClient(ClientConfig config,Context ctx){
        mctx = ctx;
        bleDevice= new BleDevice();
        device = new Device();
        sdjDevice = new SDJDevice();
        packet = new Packet();
        stream = new Stream();
        clientCfg  = config;
        if(mctx != null){
            WifiManager wm=(WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo di = wm.getDhcpInfo();
            clientCfg.self_addr_ip = di.ipAddress;
        }

        nativeInit();
        handlerArrayList = new ArrayList<Handler>();
        // The route can only be set after this line, because setLocalNetinfo passes gObj to native
        // code.
        gObj = ssudpNewClient(clientCfg);

        setLocalNetinfo();
    }

    // Payload length: 24-bit little-endian value in header bytes 1..3
    public static int getStreamLength(byte[] bytes){
        // Example: bytes 1..3 = 0x10, 0x02, 0x00 give 0x000210 = 528.
        int length = 0;
        length = (length | JCType.ubyteToInt(bytes[3])) << 8;
        length = (length | JCType.ubyteToInt(bytes[2])) << 8;
        return length | JCType.ubyteToInt(bytes[1]);
    }

    private void nativeInit(){
        isActive = false;
        isExit = false;
        isConnected = false;
        gObj = 0;
        pcsLink = 0;
    }

    /**
     * The checks run in order, so the two app-side codes match first; 0, 1 and any negative value
     * show the linking text, and only values 8 and up reach the P2P checks.
     */
    public String getShowMsg(Context ctx){
        String strsts;
        // APPLKSTS_PWDERR and APPLKSTS_OFFLINE are app-side codes set in processStream, kept
        // outside the range of native link states.
        if(device.linkStatus == SSUDPConst.APPLKSTS_PWDERR)
            strsts = ctx.getString(R.string.str_connect_pwd_err);
        else if(device.linkStatus == SSUDPConst.APPLKSTS_OFFLINE)
            strsts = ctx.getString(R.string.str_linkoffline);
        else if(device.linkStatus == 0)
            strsts = ctx.getString(R.string.str_linking);
        else if(device.linkStatus < 2)
            strsts = ctx.getString(R.string.str_linking);
        else if(device.linkStatus  < 8){
            // Status 2..7 shows the time since login in the largest whole unit: logindate 7300
            // gives 2 hours, 150 gives 2 minutes, and 45 gives 45 seconds.
            int h ;
            h = device.logindate /3600;
            if(h > 0) strsts = String.format("[%d",h) + ctx.getString(R.string.str_linkhour) + "]";
            else {
                h = device.logindate / 60;
                if(h > 0) strsts = String.format("[%d",h) + ctx.getString(R.string.str_linkmin) + "]";
                else strsts = String.format("[%d",device.logindate) + ctx.getString(R.string.str_linksec) + "]";
            }
        } else if (device.linkStatus == SSUDPConst.LKSTS_P2P_IDFING)
            strsts = ctx.getString(R.string.str_linkidfing);
        else if(device.linkStatus >= SSUDPConst.LKSTS_P2P_IDFOK)
            strsts = ctx.getString(R.string.str_videoenable);
        else
            strsts = ctx.getString(R.string.str_linkidle);

        // The BLE status text is appended to whichever link text was chosen above.
        if(bleDevice.isBle == true)
            strsts +=bleDevice.strstatus;
        return strsts;
    }
    /**
     * Sends each queued frame, oldest first, to every handler as a what=2 Message with the frame
     * under the key "notify", then drops it. With no handlers the queue stays for a later call.
     * arg1 is this client's index in SSUDPClientGroup, or -1 if the client is not listed.
     */
    private void sendNotify(){
        synchronized(this){
            Message msg;
            if(handlerArrayList.size() >= 1){
                try{
                    while(device.notifyList.size() > 0){
                        for(int i=0;i<handlerArrayList.size();i++){
                            msg = Message.obtain();
                            Bundle b = new Bundle();
                            b.putByteArray("notify", device.notifyList.get(0));
                            msg.setData(b);
                            msg.what = 2;
                            msg.arg1 = SSUDPClientGroup.clientArrayList.indexOf(this);
                            handlerArrayList.get(i).sendMessage(msg);
                        }
                        device.notifyList.remove(0);
                    }
                }catch(IndexOutOfBoundsException e){

                }
            }
        }
    }
    /**
     * Unlike sendNotify, this posts nothing when the client is missing from SSUDPClientGroup's
     * list.
     */
    private void sendMsgEvent(){

        synchronized(this){
            Message msg;
            for(int i=0; i<handlerArrayList.size();i++){
                msg = Message.obtain();
                msg.what = SSUDPConst.SSUDP_MSG_EVENT;
                msg.arg1 = SSUDPClientGroup.clientArrayList.indexOf(this);
                if(msg.arg1 > -1)
                    handlerArrayList.get(i).sendMessage(msg);
            }
        }

    }
    /**
     * For CALLTYPE_STREAM it reads the frame that pollingStream left in stream, so stream must be
     * filled first.
     */
    public boolean processStream(int calltype,int obj,int ncode){
        boolean result = true;
        boolean processed =false;
        if(calltype == CALLTYPE_PUSH_MSG){
            sendNotify();
        }else if(calltype == CALLTYPE_STREAM){
            switch (stream.type) {
                case SSUDPConst.TAGID_NOTIFY:
                    // Dropping the oldest entry when more than 10 are queued keeps this path from
                    // growing the queue past 11.
                    if(device.notifyList.size() > 10){
                        device.notifyList.remove(0);
                    }
                    // The copy keeps the 4-byte header, so receivers can read the type and length
                    // from it; a 6-byte payload gives a 10-byte array.
                    byte[] data = new byte[stream.length+4];
                    System.arraycopy(stream.buffer,0,data,0,data.length);
                    device.notifyList.add(data);
                    processed =true;
                    sendNotify();

                    break;
                default:
                    break;
            }
        }else if(calltype == CALLTYPE_LINK){
            // obj 1 carries connection events in ncode; SSUDP_MSG_LINKED means video is available.
            if(obj == 1){

                switch(ncode){
                    case SSUDPConst.SSUDP_EVENT_HOST_OFFLINE:
                        device.linkStatus = SSUDPConst.APPLKSTS_OFFLINE;
                        break;
                    case SSUDPConst.SSUDP_EVENT_CONNECT_ERROR:
                    case SSUDPConst.SSUDP_EVENT_CONNECT_PWD_ERROR:
                        device.linkStatus = SSUDPConst.APPLKSTS_PWDERR;
                        break;
                    case SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE:
                        // A status change asks the native client for the current state and login
                        // time instead of taking them from ncode.
                        device.linkStatus = getLinkSts();
                        device.logindate = getLoginDate();
                        break;
                    case SSUDPConst.SSUDP_EVENT_CS_CLOSE:
                        device.linkStatus = SSUDPConst.LKSTS_IDLE;
                        break;
                    default:
                        break;
                }
            }else if(obj == SSUDPConst.SSUDP_MSG_LINKED){
                device.linkStatus = SSUDPConst.LKSTS_P2P_IDFOK;
            }
            // Every link call posts an event, including obj values that change nothing, such as
            // the 0 passed by the one-argument overload.
            sendMsgEvent();
        }
        // Only push-message calls report true; stream and link calls report whether a notify frame
        // was handled.
        if(calltype != CALLTYPE_PUSH_MSG)
            result = processed;
        return  result;
    }
    /**
     * Passes 0 for obj and ncode, so a CALLTYPE_LINK call through here only posts the event.
     */
    public boolean processStream(int calltype){
        return processStream(calltype,0,0);
    }
    public int getLinkSts(){
        return ssudpGetLinkSts(gObj);
    }

    public int getLoginDate(){
        return ssudpGetLoginDate(gObj);
    }

    //接口：注册消息
    public boolean registerMsgHandle(Handler handler){
        // Shares its lock with sendNotify and sendMsgEvent, so the list cannot change while they
        // iterate; returns true only when it adds a non-null handler that was not already present.
        synchronized(this){
            boolean bret = false;
            if(handler != null)
                if(handlerArrayList == null || handlerArrayList.contains(handler) == false){
                    handlerArrayList.add(handler);
                    bret = true;
                }
            return  bret;
        }
    }
    public boolean unregisterMsgHandle(Handler handler){
        // Returns false for null or for a handler that was never registered.
        synchronized(this){
            boolean bret = false;
            if(handler != null)
                if(handlerArrayList != null && handlerArrayList.contains(handler) == true){
                   handlerArrayList.remove(handler);
                   bret = true;
                }
            return  bret;
        }

    }

    /**
     * The strings are encoded with the platform default charset; returns -1 when there is no
     * native client.
     */
    public int reConfig(String strcid,String strpwd){
        if(gObj != 0)
            return ssudpClientReConfig(gObj,strcid.getBytes(),strpwd.getBytes());
        return -1;
    }

    /**
     * A -1 from native drops the client handle, so later connect and reConfig calls do nothing;
     * otherwise it returns 0, including when there was no client.
     */
    public int connectReset(){
        int iret = 0;
        if(gObj != 0){
            int itmp= ssudpConnectReset(gObj);
            if(itmp == -1){
                gObj = 0;
                iret = -1;
            }
        }
        return iret;
    }
    /**
     * Sends a 4-byte header with zero length, so the command carries no payload.
     */
    public int sendCommand(byte cmd){
        byte[]  sendbuf = new byte[4];
        sendbuf[0] = cmd;
        sendbuf[1] = sendbuf[2] = sendbuf[3] = 0;
        return send(sendbuf,4);
    }
    /**
     * Only the low 24 bits of lens fit the header: lens 300 gives bytes 0x2C, 0x01, 0x00.
     */
    public int sendPacket(byte cmd,byte[] buffer,int lens){
        byte[]  sendbuf = new byte[lens+4];
        sendbuf[0] = cmd;
        sendbuf[1] =  (byte)(lens&0xff);
        sendbuf[2] =  (byte)((lens>>8)&0xff);
        sendbuf[3] =  (byte)((lens>>16)&0xff);
        System.arraycopy(buffer,0,sendbuf,4,lens);
        return send(sendbuf,sendbuf.length);
    }
    /**
     * Byte 1 declares a single payload byte, which carries the native link mode; mode falls back
     * to 0 when there is no client or native returns -1.
     */
    public int realVideoStart(){
        byte[]  buffer = {0x15,1,0,0,0};
        int mode = 0;
        if(gObj > 0)
            mode = ssudpGetLinkMode(gObj);
        if(mode == -1)  mode =0;
        buffer[4] = (byte) (mode);
        return send(buffer,buffer.length);
    }
    //实时视频停止
    public int realVideoStop(){
        byte[]  buffer = {0x17,0,0,0};
        return send(buffer,4);
    }
    /**
     * Length 5 covers the 4-byte step plus the isy byte at index 8.
     */
    public int motorMotion(int step,byte isy){
        byte[] cmd =  new byte[9];
        cmd[0] = 0x1d;
        cmd[1] = 0x05;
        cmd[2] = 0;
        cmd[3] = 0;
        // step is sent little-endian.
        JCType.int2byte(step, cmd, 4);
        cmd[8] = isy;
        return send(cmd,9);
    }
    public void setContext(Context ctx) {
        mctx = ctx;
    }
    //设置当前设备的本地访问信息，给底层P2P传参数
    public void setLocalNetinfo(){
        // Re-reads DHCP on each call, so calling it before connect passes the current Wi-Fi
        // address, gateway and mask to the native client; without a context it does nothing.
        if(mctx != null){
            WifiManager wm=(WifiManager)mctx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo di = wm.getDhcpInfo();
            // With no netmask reported, a /24 mask stands in: 255.255.255.0 in the little-endian
            // int that DhcpInfo uses.
            if(di.netmask==0)
                di.netmask = 0x00ffffff;
            ssudpSetRoute(gObj,di.ipAddress,di.gateway,di.netmask);
        }
    }

    //销毁P2P
    public void destroy(){
        // Closes the native client and clears gObj, so a second call does nothing.
        if(gObj != 0){
            ssudpClose(gObj);
            gObj = 0;
            isConnected = false;
        }
    }
    //延时单位：毫秒
    private void  delayms(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setDisconnect(){
            disconnect();
    }
    public void disconnect(){
        // Clearing pcsLink makes every later send and recv return -1 until connect opens a new
        // link.
        if(pcsLink != 0){
            ssudpDisconnect(pcsLink);
            isConnected = false;
            pcsLink = 0;
        }
    }
    public boolean connect(){
        boolean bRet =false;
        // Needs a client handle; the route is refreshed first so the link uses the current
        // network, and a returned link of 0 means the attempt failed.
        if(gObj != 0){
            setLocalNetinfo();

            pcsLink = ssudpConnect(gObj);

            if(pcsLink != 0){
                isConnected = true;
            }else
                isConnected = false;
            bRet = isConnected;
        }
        return bRet;
    }
    /**
     * Sends the whole array with flags 0; a -1 marks the link down but keeps pcsLink, so only
     * isConnected reports the failure.
     */
    public int send(byte[] buffer){
        int lens;
        if(pcsLink == 0)
            return  -1;
        lens = ssudpSend(pcsLink,buffer,buffer.length,0);
        if(lens == -1) isConnected = false;
        return lens;
    }
    public void send433cmd(int code,int mode){
        // Builds an extension frame: header 0x81 with length 7, a fixed four-byte prefix, two code
        // bytes, then a byte that merges mode with bits 20..23 of code. Example: code 0x00A51234
        // with mode 1 gives 0x34, 0x12, 0xA1.
        byte[] buffer = new byte[11];
        buffer[0] = (byte)0x81;
        buffer[1] = (byte)(buffer.length - 4);
        buffer[2] = buffer[3] = 0;
        buffer[4] = 0x30;
        buffer[5] = 'C';
        buffer[6] = 0x08;
        buffer[7] = (byte)0xa5;

        buffer[8] = (byte)(code&0xff); // 设备ID
        buffer[9] = (byte)((code>>8)&0xff); // 设备ID(认证码)
        buffer[10] = (byte) ((byte)mode | (byte)((code>>16)&0xf0)); //模式
        send(buffer,buffer.length);
    }
    public void send433del(int code){
        // Length 8: the fixed prefix, then all four code bytes, low byte first.
        byte[] buffer = new byte[12];
        buffer[0] = (byte)0x81;
        buffer[1] = (byte)(buffer.length - 4);
        buffer[2] = buffer[3] = 0;
        buffer[4] = 0x32;
        buffer[5] = 'C';
        buffer[6] = 0x08;
        buffer[7] = (byte)0xa5;

        buffer[8] = (byte)(code&0xff); // 设备ID
        buffer[9] = (byte)((code>>8)&0xff); // 设备ID(认证码)
        buffer[10] = (byte)(code>>16&0xff); // 设备ID(认证码)
        buffer[11] = (byte)(code>>24&0xff); // 设备ID(认证码)

        send(buffer,buffer.length);

    }
    public void send433add(int code,String name){

        // Only byte 1 carries the length, so the name bytes plus 8 must stay within 255; the name
        // follows the four code bytes.
        byte[] buffer = new byte[name.getBytes().length + 12];
        buffer[0] = (byte)0x81;
        buffer[1] = (byte)(buffer.length - 4);
        buffer[2] = buffer[3] = 0;
        buffer[4] = 0x31;
        buffer[5] = 'C';
        buffer[6] = 0x08;
        buffer[7] = (byte)0xa5;

        buffer[8] = (byte)(code&0xff); // 设备ID
        buffer[9] = (byte)((code>>8)&0xff); // 设备ID(认证码)
        buffer[10] = (byte)(code>>16&0xff); // 设备ID(认证码)
        buffer[11] = (byte)(code>>24&0xff); // 设备ID(认证码)
        System.arraycopy(name.getBytes(),0,buffer,12,name.getBytes().length);
        send(buffer,buffer.length);

    }
    /**
     * Sends only the first lens bytes, with flags 0.
     */
    public int send(byte[] buffer,int lens){
        int ret = -1;
        if(pcsLink != 0){
            ret = ssudpSend(pcsLink,buffer,lens,0);
            if(ret == -1) isConnected = false;
        }
        return  ret;
    }
    public int send(byte[] buffer,int lens,int flags){
        int ret= -1;
        if(pcsLink != 0){
            ret= ssudpSend(pcsLink,buffer,lens,flags);
            if(ret == -1) isConnected = false;
        }
        return  ret;
    }
    public int ssudpSendString(int tag ,String string){
        byte[] data = new byte[string.getBytes().length+4];
        // Shifting by 8 puts the little-endian payload length in bytes 1..3; byte 0 is then
        // overwritten with the tag.
        JCType.int2byte((data.length-4)<<8,data,0);
        data[0] = (byte)tag;
        System.arraycopy(string.getBytes(),0,data,4,data.length - 4);
        return send(data,data.length);
    }
    public int sendTransmitString(String str){
        return  ssudpSendString(0x80,str);
    }
    public int sendExtIntCommand(int cmd){
        // A 0x81 frame whose 4-byte payload holds cmd.
        byte[] buffer = new byte[8];
        buffer[0] = (byte)0x81;
        buffer[1] =  4;
        buffer[2] =  0;
        buffer[3] =  0;
        JCType.int2byte(cmd,buffer,4);
        return send(buffer,buffer.length);
    }
    public int sendExtCommand(byte[] data,int lens){
        // lens must stay within 255, since only byte 1 carries it.
        byte[] buffer = new byte[lens+4];
        buffer[0] = (byte)0x81;
        buffer[1] =  (byte)lens;
        buffer[2] =  0;
        buffer[3] =  0;
        System.arraycopy(data,0,buffer,4,lens);
        return send(buffer,buffer.length);
    }
    public int recv(byte[] buffer,int offset,int lens,int flags){
        // Returns the native count, which may be less than lens; -1 marks the link down.
        int ret;
        if(pcsLink == 0)
            return  -1;
        ret = ssudpRecv(pcsLink,buffer,offset,lens,flags);
        if(ret == -1){
            isConnected = false;
            return  -1;
        }
        else
            return  ret;
    }
    public int sendUUID(){
        // Builds a type 0x01 frame with a 16-byte payload; struuid must encode to at least 16
        // bytes or the copy throws, and only its first 16 bytes are sent.
        byte[] uuid = new byte[20];
        uuid[0] = 0x01;
        uuid[1] = 16;
        uuid[2] = 0;
        uuid[3] = 0;
        System.arraycopy(clientCfg.struuid.getBytes(),0,uuid,4,16);
        return send(uuid,20,0);
    }

    /**
     * Reads exactly 4 header bytes, looping over short reads, then exactly the declared payload at
     * offset 4, right after the header. Returns the payload length (0 for a header-only frame), or
     * -1 on a receive error or when the payload exceeds 1048572 bytes; an oversized payload is
     * left unread.
     */
    public int pollingStream(){
        int ret =  -1;
        int rdpos = 0;
        int rdlens = 4;

        while(rdlens != 0){
            ret = recv(stream.buffer,rdpos,rdlens,0);
            if(ret < 0){
                return -1;
            }
            rdlens -= ret;
            rdpos += ret;
        }
        // Same 24-bit length as getStreamLength.
        stream.length = JCType.byte2int(stream.buffer,0)>>8;
        stream.type = stream.buffer[0];
        // Example: a declared length of 1048573 exceeds 1048576 - 4, so the frame is refused.
        if(stream.length > (stream.buffer.length - 4)){
            Log.i("stream", "stream buffer small");
            ret = -1;
        }else{
            if(stream.length > 0){
                rdlens = stream.length;
                while(rdlens != 0){
                    ret = recv(stream.buffer,rdpos,rdlens,0);
                    if(ret < 0){
                        return -1;
                    }
                    rdlens -= ret;
                    rdpos += ret;
                }
            }
            ret = stream.length;
        }

        return  ret;
    }

    public int udpRecv(){
        // Reads a datagram through the client handle rather than the link; ret 100 gives 87
        // payload bytes starting at offset 13. Errors and empty reads both return 0.
        int ret = ssudpUdpRecv(gObj,packet.buffer,packet.buffer.length,0);
        if(ret > 0){
            packet.channel = packet.buffer[0];
            packet.data_offset = 13;
            packet.data_length = ret-13;
            packet.length = ret;
            return ret;
        }
        return 0;
    }
    public boolean clientEvent(byte[]  buffer){
        // Returns true only when the native call fills exactly 8 bytes, so buffer must hold at
        // least 8.
        int ret = ssudpGetEvent(gObj,buffer,8,0);
        if(8 == ret)  return  true;
        else  return false;
    }

    /**
     * Must run before discoverScan and discoverResult; a zero netmask falls back to /24 as in
     * setLocalNetinfo, and -1 means the native handle could not be created.
     */
    public static int discoverOpen(Context ctx){
        int iRet = 0;
        WifiManager wm=(WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo di = wm.getDhcpInfo();
        if(di.netmask==0) discovermask = 0x00ffffff;
        else
            discovermask = di.netmask;
        discoverip = di.ipAddress;
        Log.i("scan", String.format("%x",discoverip));
        Log.i("scan",  String.format("%x",discovermask));
        Log.i("scan",  String.format("%x",di.gateway));
        discoverHandle = ssudpDiscoverInit();
        if(discoverHandle != -1){
            // The timeout is set once per open, before any scan.
            ssudpDiscoverTimeout(discoverHandle,300);
        }else{
            iRet = -1;
        }

        return iRet;
    }
    public static int discoverClose(){
        int iret =0;
        // Resets the handle to -1 so scan and result return -1 afterwards; the method returns 0 in
        // every case.
        if(discoverHandle != -1){
            ssudpDiscoverFree(discoverHandle);
            discoverHandle = -1;
        }
        return  iret;
    }
    public static int discoverScan(){
        if(discoverHandle != -1)
            return ssudpDiscoverScan(discoverHandle,8000,discovermask,discoverip);
        return -1;
    }

    public static int discoverResult(byte[]  cid){

        // dis and type are scratch arrays that are never returned, so only cid and the return
        // value reach the caller.
        if(discoverHandle != -1){
            byte[] dis =new byte[64];
            byte[] type = new byte[4];
            return ssudpDiscoverResult(discoverHandle,cid,dis,type);
        }

        return -1;
    }

    public native int ssudpHelp();



    public native int ssudpSetRoute(int obj, int ip, int gateway, int mask);
    private native int ssudpClose(int obj);

    private native int ssudpClientReConfig(int obj,byte[] id,byte[] pwd);

    public native int ssudpNewClient(ClientConfig cfg);
    private native int ssudpGetLinkSts(int client);
    private native int ssudpGetLoginDate(int client);
    private native int ssudpGetLinkMode(int obj);

    private native int ssudpDisconnect(int link);
    private native int ssudpConnectReset(int obj);
    public native int ssudpConnect(int client);
    private native int ssudpSend(int link, byte[] buffer, int lens, int flags);
    private native int ssudpRecv(int link, byte[] buffer, int offset, int lens, int flags);

    public native int ssudpUdpRecv(int client, byte[] buffer, int lens, int flags);

    public native int ssudpGetEvent(int obj,byte[] buffer,int lens ,int flags);

    private static native int ssudpDiscoverInit();
    private static native int ssudpDiscoverFree(int handle);
    private static native int ssudpDiscoverResult(int handle,byte[] cid,byte[] dis,byte[] type);
    private static native int ssudpDiscoverTimeout(int handle,int timeout);
    private static native int ssudpDiscoverScan(int handle,int port,int mask,int ip);


    static {
        // Loads libssudp when the class initializes, before any native method here can run.
        System.loadLibrary("ssudp");
    }

}

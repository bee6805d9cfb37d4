/*
 * Keeps one shared list of SSUDP device clients and runs each added client through worker threads
 * that poll events, receive channel data and keep the link connected. add builds a client from the
 * config strings and passes it to addClient, which starts the workers. Those workers report
 * through up to six stream listeners and six channel listeners held in fixed arrays. deleteClient
 * sets the client's isExit flag, which ends every worker loop for that client. The instance is
 * created lazily by getInstance, and creating it also creates the static list.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;

import java.util.ArrayList;

import www.glinkwin.com.glink.SDJ.SDJCtrl;
import www.glinkwin.com.glink.common.JCType;

public class SSUDPClientGroup {
	/**
	 * Static, but only allocated by the private constructor, so it exists only after getInstance
	 * has run once.
	 */
	public static ArrayList<SSUDPClient> clientArrayList;
    
    /** 用于维护 唯一静态对象的辅助变量 */
    private static SSUDPClientGroup singleton = null;

    public static boolean isvalued(){
    	if(singleton!=null) return true;
    	else return false;
    }
    
    /**
     * Each listener kind has this many fixed slots.
     */
    private final int MAX_CALLBACK = 6;
	private OnStreamRecvedListener[] mOnStreamRecvedListener = new OnStreamRecvedListener[MAX_CALLBACK];
    /**
     * The scan returns early if l is already registered; otherwise l goes into the last empty slot
     * found, or into slot 0 when no slot is empty.
     */
    public void addOnStreamRecvedListener(OnStreamRecvedListener l) {
    	int callbackindex = 0;
    	for(int idx=0;idx<MAX_CALLBACK;idx++){
    		if(mOnStreamRecvedListener[idx] == l) return;
    		if(mOnStreamRecvedListener[idx] == null) callbackindex = idx;
    	}
    	mOnStreamRecvedListener[callbackindex] = l;
    }
 
    /**
     * Clears every slot that holds this same reference, so a duplicate entry is removed too.
     */
    public void removeOnStreamRecvedListener(OnStreamRecvedListener l) {
    	for(int idx=0;idx<MAX_CALLBACK;idx++){
    		if(mOnStreamRecvedListener[idx] == l) mOnStreamRecvedListener[idx] = null;
    	}
    }
    
    /**
     * Called from the connection thread only after processStream declined to handle the current
     * stream.
     */
    private void streamRecvedListener(SSUDPClient client) {
    	for(int idx=0;idx<MAX_CALLBACK;idx++){
    		if(mOnStreamRecvedListener[idx] != null)
    			mOnStreamRecvedListener[idx].OnStreamRecved(client);
    	}
    }
	private OnChannelRecvedListener[] mOnChannelRecvedListener = new OnChannelRecvedListener[MAX_CALLBACK];
    public void addOnChannelRecvedListener(OnChannelRecvedListener l) {
    	int callbackindex = 0;
    	for(int idx=0;idx<MAX_CALLBACK;idx++){
    		if(mOnChannelRecvedListener[idx] == l) return;
    		if(mOnChannelRecvedListener[idx] == null) callbackindex = idx;
    	}
    	mOnChannelRecvedListener[callbackindex] = l;
    }
 
    public void removeOnChannelRecvedListener(OnChannelRecvedListener l) {
    	for(int idx=0;idx<MAX_CALLBACK;idx++){
    		if(mOnChannelRecvedListener[idx] == l) mOnChannelRecvedListener[idx] = null;
    	}
    }
    
    /**
     * Called from the channel thread each time udpRecv returns a positive length.
     */
    private void channelRecvedListener(SSUDPClient client) {
    	for(int idx=0;idx<MAX_CALLBACK;idx++){
    		if(mOnChannelRecvedListener[idx] != null)
    			mOnChannelRecvedListener[idx].OnChannelRecved(client);
    	}
    }
    
    public int clientCounts(){
    	return clientArrayList.size();
    }

	/** 回调接口 */
	public interface OnStreamRecvedListener {
	    public void OnStreamRecved(SSUDPClient sudpconn);
	}
	/** 回调接口 */
	public interface OnChannelRecvedListener {
	    public void OnChannelRecved(SSUDPClient sudpconn);
	}
	
    /**私有构造函数 */
    private SSUDPClientGroup() 
    {
    	clientArrayList = new ArrayList<SSUDPClient>();
    };
 
    /**公有的获得唯一实例 */
    public static SSUDPClientGroup getInstance() 
    {
        if (singleton == null) 
        {
        	singleton = new SSUDPClientGroup();
        }
 
        return singleton;
    }
    
	private void delayms(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}  

	/** 删除 客户端 从 分组中删除 */
	public boolean deleteClient(SSUDPClient client){
		// Setting isExit on a client in the list stops its event, channel and connection loops;
		// the connection thread then disconnects and destroys it.
		boolean isok = false;
		if(clientArrayList.contains(client)){
			clientArrayList.remove(client);
			client.setDisconnect();
			isok = true;
			client.isExit = true;
		}else{
			isok = false;
		}
		return isok;
	}
	
    // 这里是提供给外界的接口
	public boolean add(Context ctx,String name,String strcid,String strpwd,
			String struuid,int localMsgId,int remoteMsgId){
		// The lock covers building the client and the addClient call, but addClient itself is
		// public and takes no lock.
		synchronized (this) {
			ClientConfig clientCfg = new ClientConfig(strcid, strpwd, struuid);
			SSUDPClient newClient = new SSUDPClient(clientCfg,ctx);
			newClient.device.localMsgid = localMsgId;
			newClient.device.remoteMsgid = remoteMsgId;
			newClient.device.name = name;
			newClient.device.strcid = strcid;
			newClient.device.strpwd = strpwd;
			return addClient(newClient);
		}
	}
	
	/**
	 * Marks the client active, lists it, and sets isBle from the first two characters of strcid.
	 * For an id not starting with BH it also starts the event, channel and connection threads.
	 */
	public boolean addClient(final SSUDPClient client) {
		client.isActive = true;
		clientArrayList.add(client);
		client.bleDevice.isBle = false;
		if(client.clientCfg.strcid.substring(0, 2).equals("BH"))
			client.bleDevice.isBle = true;
		else{
		if(client.clientCfg.strcid.substring(0, 2).equals("D1"))
			client.bleDevice.isBle = true;
		/*事件线程*/
		new Thread() {
			@Override
			public void run() {
				// One 8-byte buffer is reused for every event; when clientEvent reports nothing,
				// the thread waits 40 ms before polling again.
				byte[] msgBuffer = new byte[8];///==== 临时变量
				while (client.isExit == false) {
					if(client.clientEvent(msgBuffer) == true){
						// Only the int at offset 4 is passed on as the event code.
						int ncode = JCType.byte2int(msgBuffer, 4);
						client.processStream(SSUDPClient.CALLTYPE_LINK, 1, ncode);
					}else{
						delayms(40);
					}
				}
			}
		}.start();

		/*通道通讯线程*/
		new Thread() {
			@Override
			public void run() {
				int lens = 0;
				while (client.isExit == false) {
					// A negative length ends this thread, a positive one notifies the channel
					// listeners, and zero waits 10 ms.
					lens = client.udpRecv();
					if(lens < 0){
						/* 接收出错，退出线程 */
						break;
					}else if(lens > 0){
						channelRecvedListener(client);
						continue;
					}else{
						/* lens == 0 */
						delayms(10);
						continue;
					}
				}
			}
		}.start();
		
		/*连接主流程线程*/
		new Thread() {
			@Override
			public void run() {
				while (client.isExit == false) {
					// While disconnected, each connect attempt either succeeds, then waits 100 ms,
					// sends the UUID and syncs the date, or waits 1500 ms before retrying.
					if(client.isConnected == false){
						/**==== 未连接 ==== 开始连接*/
						if(client.connect()){
							/* 登入成功，发送 UUID */
							delayms(100);
							// The linked event is reported only when sendUUID does not return -1,
							// but the date sync runs either way.
							if(client.sendUUID() == -1){
								/**==== UUID 发送失败 */
							}else{
								client.processStream(SSUDPClient.CALLTYPE_LINK, SSUDPConst.SSUDP_MSG_LINKED, 0);
							}
							delayms(100);
							SDJCtrl.SDJSyncDate(client);
							continue;
						}else{
							/* 连接不成功，稍后重试 */
							delayms(1500);
							continue;
						}
					}else{
						/**==== 已连接 ==== 开始轮询数据*/
						int ret = client.pollingStream();
						// A return of -1 from pollingStream means the link was dropped.
						if(ret == -1){
							/* 连接被断开 */
							client.disconnect();
							// The disconnect is reported as a link event for host offline before
							// the 1500 ms wait. The outer loop then reconnects.
							client.processStream(SSUDPClient.CALLTYPE_LINK, 1, SSUDPConst.SSUDP_EVENT_HOST_OFFLINE);
							delayms(1500);
							continue;
						}else{
							/**=== 在这里提供可选的处理*/
							if(client.processStream(SSUDPClient.CALLTYPE_STREAM) == true) {continue;}
							else{//----不能处理的情况，就正常输出
								/*======== 特定命令处理 ======*/
								switch (client.stream.type) {
								case SSUDPConst.TAGID_TRANSMIT:
									// The payload is read from offset 4 up to stream.length; map
									// data is parsed only when it is not device info.
									if(!SDJCtrl.getDeviceInfo(client,client.stream.buffer,4,client.stream.length)){
										SDJCtrl.getMapData(null,client.mapCells,client,client.stream.buffer,4,client.stream.length); 
									}
									break;
				    			case 2://SSUDP_APP_CMD
									SDJCtrl.SDJReadInfo(client);
				    				break;
								}
								/*======== End======*/
								
								/*=====通知回调*/
								streamRecvedListener(client);
							}
						}
					}/*------- End */
				}
				// Only this thread disconnects and destroys the client, once isExit is set.
				client.disconnect();
				client.destroy();
			}//---------End 外while
		}.start();
		}/*连接主流程线程*/
		return true;
	}
}

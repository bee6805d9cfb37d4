/*
 * Checks whether a device needs a new application image and streams that image to it over an
 * SSUDPClient. saveDeviceInfo keeps the device's info text. checkAppUpdate parses the header of an
 * asset file into the descriptor in applist, and isNeedUpdate compares the two, recording the
 * matching entry in updateIndex. updateNow then sends a start packet built by UPDATE_APP_MSG
 * followed by the asset in chunks, while the listener added by updateStart turns the device's
 * replies into messages on mHandler. The static helpers at the end parse "key:value" lines C
 * style, into zero-terminated byte buffers.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPUpdate {
	private static SSUDPUpdate singleton = null;
	
	public static SSUDPUpdate getInstance() {
		if (singleton == null) {
			singleton = new SSUDPUpdate();
		}
		return singleton;
	}


	private UPDATE_APP_MSG appMsg=new UPDATE_APP_MSG();
	/**
	 * Each map holds key-prefixed strings, except app_name, which is the bare asset file name. The
	 * constructor seeds one entry and checkAppUpdate swaps it, so the list keeps a single entry.
	 */
	private ArrayList<Map<String, Object>> applist=new ArrayList<Map<String, Object>>();
	public Context context=null;
    /**
     * Set by isNeedUpdate when it returns true; updateNow reads it.
     */
    int updateIndex=0;
    public static final int MSG_UPDATE_ERR = 0x72300001;
    public static final int MSG_UPDATE_OK = 0x72300002;
    public static final int MSG_UPDATE_RECVED_OK = 0x72300003;
    boolean isGenralName=false;
	public Handler mHandler=null;
	public SSUDPClient mClient=null;
	public String qiwoFirmwareVersion = "";
	/**
	 * Copy of the last device info given to saveDeviceInfo, cut to 1024 bytes;
	 * qiwoDeviceBufferLens counts the valid bytes.
	 */
	private	byte[]  qiwoDeviceBuffer=new byte[1024];
	private int 	qiwoDeviceBufferLens =0;
	
	FileInputStream fp=null;
	
	public SSUDPUpdate()
    { 
		Map<String, Object> itmMap=new HashMap<String, Object>();
    	itmMap.put("app_name", "27979a2cd7f1fe2b0a819eae54ab296d.tar.zip");
    	itmMap.put("name", "name:[SDJ]5611");
    	itmMap.put("app_ver", "app ver:42");
    	itmMap.put("hard_ver", "hard ver:2");
    	itmMap.put("cpu", "cpu:jzt10");
    	itmMap.put("os", "os:linux-3.10.14");
    	itmMap.put("os_release", "os release ver:3.8.0");
    	applist.add(itmMap);
    }

	/**
	 * Copies the range so the key search starts at index 0. A line "app ver:42" gives 42; a
	 * missing key gives 0, and a non-numeric value throws NumberFormatException.
	 */
	public int getVersion(byte[] msgbytes, int offset, int lens){
		byte[] ctx=new byte[256];
		byte[] devinfo=new byte[lens];
		System.arraycopy(msgbytes, offset, devinfo, 0, lens);
		memset(ctx);
    	if(0==getContextByKey(ctx, "app ver:".getBytes(), devinfo, lens)){
    		return atoi(ctx);
    	}
		return 0;
	}
	
	/**
	 * Builds "hard.soft" from two keyed numbers: "hard ver:2" and "app ver:42" give "2.42". ctx is
	 * reused without clearing because each lookup writes a zero after its value. Returns null if
	 * either key is absent or not numeric.
	 */
	public String qiwoGetVersion(byte[] msgbytes, int offset, int lens){
		byte[] ctx=new byte[256];
		byte[] devinfo=new byte[lens];
		System.arraycopy(msgbytes, offset, devinfo, 0, lens);
		memset(ctx);
    	try {
	    	if(0==getContextByKey(ctx, "app ver:".getBytes(), devinfo, lens)){
	    		int softver=atoi(ctx);
	    		if(0==getContextByKey(ctx, "hard ver:".getBytes(), devinfo, lens)){
	        		int hardver=atoi(ctx);
	        		return String.format("%d.%d", hardver, softver);
	        	}
	    	}
    	} catch (NumberFormatException e) {
    		return null;
    	}
		return null;
	}
	
	public void saveDeviceInfo(byte[] msgbytes, int offset, int lens){	
		// Long device info is truncated for later comparison, but the version below is parsed from
		// the full range.
		int copyLens = Math.min(lens, qiwoDeviceBuffer.length);
		System.arraycopy(msgbytes, offset, qiwoDeviceBuffer, 0, copyLens);
		qiwoDeviceBufferLens = copyLens;
		qiwoFirmwareVersion = qiwoGetVersion(msgbytes, offset, lens);
	}
	
	public String getQiwoFirmwareVersion(){
				return qiwoFirmwareVersion;
	}
	
	
	/**
	 * get the camera's len's angle
	 * @param buf the device info
	 * @param offset where the search starts
	 * @param devlens where the search ends
	 * @return len's angle
	 */
	public static int getLensAngle(byte[] buf, int offset, int devlens){
		byte[] ctx=new byte[128];
		if(0==getContextByKey(ctx, "lens:".getBytes(), buf, offset, devlens)){
			int ctxlens=strlen(ctx);
			if(ctxlens>=6){
				return atoi(ctx, ctxlens-3);
			}
		}
		return 0;
	}
	/**
	 * Needs context set and saveDeviceInfo called first; with no saved info the length is 0 and
	 * nothing matches. The asset's first 512 bytes must arrive in one read and hold all seven
	 * keys, else false.
	 */
	public boolean checkAppUpdate(String filename)
	{
		byte[] buf=new byte[512];
		InputStream inputStream;
		try {
			inputStream = context.getAssets().open(filename);
			if(inputStream.available()==0){
				return false;
			}
			int lens=inputStream.read(buf, 0, 512);
			if(lens!=512)
				return false;
		} catch (IOException e) {
			return false;
		}
		try {
			inputStream.close();
		} catch (IOException e1) {
		}
		byte[] ctx=new byte[256];
		int devlens=buf.length;
		memset(ctx);
		// Values are kept with their key in front, as isNeedUpdate compares them past it.
		Map<String, Object> itmMap=new HashMap<String, Object>();
    	if(0==getContextByKey(ctx, "app name:".getBytes(), buf, devlens)){
    		// Kept bare because updateNow opens the asset by this name and decodes its first 32
    		// characters.
    		itmMap.put("app_name",  new String(ctx, 0 , strlen(ctx)));
    	}else{
    		return false;
    	}
    	if(0==getContextByKey(ctx, "name:".getBytes(), buf, devlens)){
    		itmMap.put("name", "name:" + new String(ctx, 0, strlen(ctx)));
    	}else{
    		return false;
    	}
    	if(0==getContextByKey(ctx, "app ver:".getBytes(), buf, devlens)){
    		itmMap.put("app_ver", "app ver:" + new String(ctx, 0, strlen(ctx)));
    	}else{
    		return false;
    	}
    	if(0==getContextByKey(ctx, "hard ver:".getBytes(), buf, devlens)){
    		itmMap.put("hard_ver", "hard ver:" + new String(ctx, 0, strlen(ctx)));
    	}else{
    		return false;
    	}
    	if(0==getContextByKey(ctx, "cpu:".getBytes(), buf, devlens)){
    		itmMap.put("cpu", "cpu:" + new String(ctx, 0, strlen(ctx)));
    	}else{
    		return false;
    	}    	
    	if(0==getContextByKey(ctx, "os:".getBytes(), buf, devlens)){
    		itmMap.put("os", "os:" + new String(ctx, 0, strlen(ctx)));
    	}else{
    		return false;
    	}
    	if(0==getContextByKey(ctx, "os release ver:".getBytes(), buf, devlens)){
    		itmMap.put("os_release", "os release ver:" + new String(ctx, 0, strlen(ctx)));
    	}else{
    		return false;
    	}
    	if(applist.size()>0){
    		applist.remove(0);
    	}
    	applist.add(itmMap);
    	return isNeedUpdate(qiwoDeviceBuffer, 0, qiwoDeviceBufferLens);
	}
	
	/**
	 * An entry matches when the device's name, hard ver, cpu, os and os release values equal the
	 * entry's values past their prefixes (5, 9, 4, 3 and 15 are the prefix lengths). An update is
	 * needed only if the device's app ver is lower: device 41 against entry 42 returns true. A
	 * missing key or a mismatch skips to the next entry.
	 */
	public boolean isNeedUpdate(byte[] msgbytes, int offset, int lens){
		byte[] ctx=new byte[256];
		byte[] devinfo=new byte[lens];
		System.arraycopy(msgbytes, offset, devinfo, 0, lens);
		for(int i=0;i<applist.size();i++){
			Map<String, Object> itmMap=applist.get(i);
			if(0==getContextByKey(ctx, "name:".getBytes(), devinfo, lens)){
				if(0!=strcmp(ctx, 0, itmMap.get("name").toString().getBytes(), 5))
					continue;
			}else
				continue;
			memset(ctx);
	    	if(0==getContextByKey(ctx, "hard ver:".getBytes(), devinfo, lens)){
	    		if(0!=strcmp(ctx, 0, itmMap.get("hard_ver").toString().getBytes(), 9))
	    			continue;
	    	}else
	    		continue;
	    	memset(ctx); 
	    	if(0==getContextByKey(ctx, "cpu:".getBytes(), devinfo, lens)){
	    		if(0!=strcmp(ctx, 0, itmMap.get("cpu").toString().getBytes(), 4))
	    			continue;
	    	}else
	    		continue;
	    	memset(ctx); 
	    	if(0==getContextByKey(ctx, "os:".getBytes(), devinfo, lens)){
	    		if(0!=strcmp(ctx, 0, itmMap.get("os").toString().getBytes(), 3))
	    			continue;
	    	}else
	    		continue;
	    	memset(ctx);
	    	if(0==getContextByKey(ctx, "os release ver:".getBytes(), devinfo, lens)){
	    		if(0!=strcmp(ctx, 0, itmMap.get("os_release").toString().getBytes(), 15))
	    			continue;
	    	}else
	    		continue;
	    	memset(ctx);	    	
	    	if(0==getContextByKey(ctx, "app ver:".getBytes(), devinfo, lens)){    		
	    		if(!(atoi(ctx)<atoi(itmMap.get("app_ver").toString().getBytes(), 8)))// 8 == "app ver:".length()
	    			continue;
	    		else{
	    			Log.e("need", "update");
	    			updateIndex=i;
	    			return true;
	    		}
	    	}else
	    		continue;
		}
		return false;
	}
	/**
	 * Returns available() of a stream opened on file and kept in fp, or 0 if the file is missing
	 * or cannot be opened or read.
	 */
	private long getFileSize(File file){
		long size=0;
		if(file.exists()){
			try {
				fp=new FileInputStream(file);
				try {
					size=fp.available();
				} catch (IOException e) {
					return size;
				}
			} catch (FileNotFoundException e) {
				return size;
			}	
		}
		return size;
	}
	
	/**
	 * Only streams from mClient are handled; stream types other than the three update replies are
	 * ignored.
	 */
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			if(client==mClient){
				switch(client.stream.type){
				case SSUDPConst.TAGID_UPDATE_APP_ERR:
					if(mHandler !=null){
						mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_ERR);	
						}
					break;
				case SSUDPConst.TAGID_UPDATE_APP_RECV_OK:
					if(mHandler !=null){
						mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_RECVED_OK);	
						}
					break;
				case SSUDPConst.TAGID_UPDATE_APP_UPDATE_OK:
					if(mHandler !=null){
						mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_OK);	
						}
					break;
					
				}
			}
		}
    };
    /**
     * Call before updateNow, since receipt and success replies reach mHandler only through this
     * listener.
     */
    public void updateStart(){
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
    }
    public void updateEnd(){
    	SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    }
    
    /**
     * Needs context, mClient and a descriptor chosen by isNeedUpdate. A failed open, an empty
     * asset, a failed send or a read error posts MSG_UPDATE_ERR. Success is not reported here but
     * by the device's reply through the listener.
     */
    public void updateNow()
    {
    	InputStream inputStream;
    	try {
			String filename=applist.get(updateIndex).get("app_name").toString();
			inputStream = context.getAssets().open(filename);
			int fileSize=inputStream.available();
			if(fileSize==0)	{
				if(mHandler !=null){
					mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_ERR);	
				}
				return;
			}
			else
				appMsg.file_lens=fileSize;
		} catch (IOException e) {
			if(mHandler !=null){
				mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_ERR);	
			}
			return;
		}
    	
    	appMsg.tag=SSUDPConst.TAGID_UPDATE_APP_START;
    	// the asset file name is the hex md5 of the image
    	byte[] md5=applist.get(updateIndex).get("app_name").toString().getBytes();
    	asc2bin(appMsg.sign16, md5, 32);
    	int idx=0;
    	Map<String, Object> itmMap=applist.get(updateIndex);
    	// Lines go out in the order name, app ver, cpu, hard ver, os, os release, each with its
    	// prefix and a newline; together they must fit in the 256-byte msgbuf.
    	byte[] src=itmMap.get("name").toString().getBytes();
    	System.arraycopy(src, 0, appMsg.msgbuf, idx, src.length);	
    	idx+=src.length;
    	appMsg.msgbuf[idx++]='\n';
    	
    	src=itmMap.get("app_ver").toString().getBytes();
    	System.arraycopy(src, 0, appMsg.msgbuf, idx, src.length);	
    	idx+=src.length;
    	appMsg.msgbuf[idx++]='\n';
    	
    	src=itmMap.get("cpu").toString().getBytes();
    	System.arraycopy(src, 0, appMsg.msgbuf, idx, src.length);	
    	idx+=src.length;
    	appMsg.msgbuf[idx++]='\n';
    	
    	src=itmMap.get("hard_ver").toString().getBytes();
    	System.arraycopy(src, 0, appMsg.msgbuf, idx, src.length);	
    	idx+=src.length;
    	appMsg.msgbuf[idx++]='\n';
    	
    	src=itmMap.get("os").toString().getBytes();
    	System.arraycopy(src, 0, appMsg.msgbuf, idx, src.length);	
    	idx+=src.length;
    	appMsg.msgbuf[idx++]='\n';
    	
    	src=itmMap.get("os_release").toString().getBytes();
    	System.arraycopy(src, 0, appMsg.msgbuf, idx, src.length);	
    	idx+=src.length;
    	appMsg.msgbuf[idx++]='\n';
    	
    	byte[] buffer=new byte[1024+4];
		if((-1)==mClient.send(appMsg.getBytes(), appMsg.buffer.length)){ 
    		if(mHandler !=null){
    			mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_ERR);	
    		}
    		return;
    	}
    	while(true)
		try {
			int lens=inputStream.read(buffer, 4, 1024);
			// End of the asset ends the loop without posting any message.
			if(lens<=0)
				break;
			// header: payload length in the upper bytes, tag in the low byte
			int tag=lens;
			// A full 1024-byte read gives 1024<<8 = 0x40000 OR-ed with the data tag.
			tag<<=8;
			tag|=SSUDPConst.TAGID_UPDATE_APP_DATA;
			JCType.int2byte(tag, buffer, 0);
			if(-1==mClient.send(buffer, lens+4)){
				if(mHandler !=null){
					mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_ERR);	
				}
				Log.e("send", "send err");
				break;
			}
		} catch (IOException e) {
		    Log.e("IOException", ""+e);
		    if(mHandler !=null){
				mHandler.sendEmptyMessage(SSUDPUpdate.MSG_UPDATE_ERR);	
			}
			break;
		}
		try {
			inputStream.close();
		} catch (IOException e) {
		}
    	return;
    } 
	/**
	 * Start packet: 4-byte header, 4-byte file length, 16-byte signature and 256-byte info block,
	 * 280 bytes in all. lens = 16+256+4 = 276 is the size after the header and goes in the header
	 * as 276<<8 with the start tag in the low byte.
	 */
	public class UPDATE_APP_MSG{
	byte tag;
	int lens=16+public_info_lens+4;
	int file_lens;
	byte[] sign16=new byte[16];
	byte[] msgbuf=new byte[public_info_lens];
	byte[] buffer=new byte[lens+4];

	byte[] getBytes(){
		int idx=0;
		JCType.int2byte((lens<<8)|SSUDPConst.TAGID_UPDATE_APP_START, buffer, idx);
		idx+=4;
		JCType.int2byte(file_lens, buffer, idx);
		idx+=4;
		System.arraycopy(sign16, 0 , buffer, idx, sign16.length);
		idx+=sign16.length;
		System.arraycopy(msgbuf, 0 , buffer, idx, msgbuf.length);
		return buffer;
	}
}

	final static int public_info_lens=256;
	/**
	 * Packs each pair of hex characters into one byte, high nibble first: "2a" gives 0x2A, so 32
	 * characters fill 16 bytes. Only digits and lowercase letters convert; an uppercase letter
	 * passes neither test and counts as 0.
	 */
	static void asc2bin(byte[]this_buf, byte[]asc, int lens){
		int i;
		byte hi;
		byte lo;
		int idx=0;
		for(i=0;i<lens;i+=2){
			hi=0;
			lo=0;
			if(asc[i]<='9'){
				hi=(byte)(asc[i]-'0');
			}
			else if(asc[i]>='a'){
				hi=(byte)((asc[i]-'a')+10);
			}		
			if(asc[i+1]<='9'){
				lo=(byte)(asc[i+1]-'0');
			}
			else if(asc[i+1]>='a'){
				lo=(byte)((asc[i+1]-'a')+10);
			}	
			this_buf[idx++]=(byte)((hi<<4)|lo);
		}
	}
	/**
	 * 字符串转换为int 
	 * return str Integer
	 */
	static int atoi(byte[] bytes){
		// Parses up to the first zero byte, or the whole array if there is none; empty or
		// non-digit text throws NumberFormatException.
		String s=new String(bytes, 0 , strlen(bytes));
		return Integer.parseInt(s);
	}
	
	/**
	 * The offset skips a prefix, such as the 8 bytes of "app ver:" in isNeedUpdate.
	 */
	static int atoi(byte[] bytes, int offset){
		String s=new String(bytes, offset , strlen(bytes)-offset);
		return Integer.parseInt(s);
	}
	static int memset(byte[] bytes){
		for(int i=0;i<bytes.length; i++){
			bytes[i]=0;
		}
		return 0;
	}
	/**
	 * Returns 0 only when src0 holds src1's bytes from offset1 followed by a zero. ctx "2" matches
	 * "hard ver:2" at offset 9, but "20" fails because src0 is not zero where src1 ends.
	 */
	static int strcmp(byte[] src0, int offset0, byte[] src1, int offset1){
		int i;
		for(i=0;src1.length>(i+offset1);i++){	
			if(src0[i+offset0]!=src1[i+offset1])
				return -1;
			if((src0[i+offset0]==0)||(src1[i+offset1]==0))
				break;
		}
		if(!(src0[i+offset0]==0)){
			return -1;
		}
		return 0;
	}
	static int memcmp(byte[] src0, int offset0, byte[] src1, int offset1, int lens){
		for(int i=0;i<lens;i++){
			if(src0[i+offset0]!=src1[i+offset1])
				return -1;
		}
		return 0;
	}
	
	static int strlen(byte[] bytes){
		int i;
		for(i=0;i<bytes.length;i++){
			if(bytes[i]==0)
				return i;
		}
		return i;
	}
	
	/**
	 * Starts at ptr and accepts the key anywhere, not just at a line start. Value bytes are copied
	 * until one is 0x0d or less, which includes any byte of 0x80 and up because Java bytes are
	 * signed. A zero is then written and 0 returned. Gives -1 if no key is found, the value runs
	 * to lens, or it passes 60 bytes.
	 */
	static int getContextByKey( byte[] ctx, byte[] fkey, byte[] srckey, int ptr, int lens){
		int idx=0;
		for(int i=ptr;(i<lens) && ((i+fkey.length)<lens);i++){
			if(0!=memcmp(fkey, 0, srckey, i, fkey.length)){
				continue;
			}
			i+=strlen(fkey);
			for(;i<lens;i++){
				if(srckey[i]<=0x0d){
					ctx[idx++]=0;
					return 0;
				}
				ctx[idx++]=srckey[i];
				if(idx>(256/4-4)){
					return -1;
				}
			}
		}
		return -1;
	}
	/**
	 * Same value rules from index 0: the line "app ver:42\n" leaves "42" and a zero in ctx.
	 */
	static int getContextByKey( byte[] ctx, byte[] fkey, byte[] srckey, int lens){
		int idx=0;
		for(int i=0;(i<lens) && ((i+fkey.length)<lens);i++){
			// A key counts only at the start of a line, so "name:" is not found inside "app name:".
			if(0!=memcmp(fkey, 0, srckey, i, fkey.length) || (i>0 && srckey[i-1]>0x0d)){
				continue;
			}
			i+=strlen(fkey);
			for(;i<lens;i++){
				if(srckey[i]<=0x0d){
					ctx[idx++]=0;
					return 0;
				}
				ctx[idx++]=srckey[i];
				if(idx>(256/4-4)){
					return -1;
				}
			}
		}
		return -1;
	}
}

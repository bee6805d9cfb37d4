/*
 * Reads and rewrites a device's 387-byte configuration record over UDP, sending to port 8008 of
 * deviceAddr and using one socket for all traffic. getConfig starts a thread that repeats an
 * 18-byte read request every 400 ms, and a receiver thread. When the receiver gets a 405-byte
 * reply (18-byte header plus record), it parses it through updateConfig, stops the requests and
 * posts message 1 to the handler. modifyConfig edits the Wi-Fi and user password fields; setConfig
 * then serializes the record with saveConfig and resends it each second until the receiver sees an
 * 18-byte write acknowledgement and posts message 2. Only that receiver, a send error or destroy
 * stops the write loop, so getConfig must run first, and saveConfig fills nothing until a record
 * has been read.
 */
package www.glinkwin.com.glink.ui;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.TimeZone;

import www.glinkwin.com.glink.SYWBle.Utils;
import www.glinkwin.com.glink.common.JCType;

public class DeviceConfig {
	/**
	 * Each byte array is a fixed-size slot of the record; the matching *_lens byte tells how many
	 * of its bytes are used.
	 */
	public byte[] wifi_ssid = new byte[64];
	public byte wifi_ssid_lens;
	public byte[] wifi_pwd = new byte[64];
	public byte wifi_pwd_lens;
	public byte[] wifi_bssid = new byte[6];
	public byte pwd_lens;
	public byte dhcp;
	public int ip;
	public  int gw ;
	public  int mask ;
	public  int dns;

	private  int configMode;
	byte name_lens;
	public byte[] pwd = new byte[32] ;
	short dev_ver;
	short id;
	short lens;
	int srvip;
	short srvport;
	short crc16;
	byte[] name = new byte[32];
	byte[] cid = new byte[16];
	byte[] utc_name = new byte[16];
	/*reserve*/
	byte[] rev = new byte[128] ;
	InetAddress deviceAddr;
	/**
	 * Read request: only the first two bytes carry the command id; the other 16 stay zero.
	 */
	byte[] command = new byte[18];
	
	
	/**
	 * Ids go on the wire low byte first in the first two header bytes, so 0x0102 is sent as 0x02,
	 * 0x01.
	 */
	private short DEVCONFIG_ID_WRITE = 0x0101;
	private short DEVCONFIG_ID_READ  = 0x0102;
	private short DEVCONFIG_ID_ERR   = (short)0x8101;
	
	/**
	 * Volatile because worker threads poll these flags while other threads clear them.
	 */
	private volatile boolean readrun = false;
	private volatile boolean writerun = false;
	private DatagramPacket receivePacket;
	private boolean readok = false;
	private volatile boolean run = true;

	private DatagramSocket mSock;
	
	private Handler mHandle;
	
	public DeviceConfig(Handler handle){
		mHandle  = handle;
		try {
			// The device's address on its own hotspot; the system property points it elsewhere.
			deviceAddr = InetAddress.getByName(System.getProperty("deviceconfig.host", "192.168.8.1"));
			receivePacket  = new DatagramPacket(new byte[1024], 1024);
		} catch (UnknownHostException e1) {
		}

		try {
			// Unbound, so the system picks a local port; replies come back to it and are read by
			// the receiver thread on this same socket.
			mSock = new DatagramSocket();
			mSock.setReuseAddress(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Offsets are fixed and each field starts where the previous one ends, e.g. ip at 8+64+64+1 =
	 * 137, then gw 141, mask 145, dns 149 and name_lens 153.
	 */
	private boolean updateConfig(byte[] data ,int pos){
		  id = JCType.byte2short(data, 0);
		  lens = JCType.byte2short(data, 2);
		  dev_ver = JCType.byte2short(data, 4);
		  wifi_ssid_lens = data[6];
		  wifi_pwd_lens = data[7];
		 
		  System.arraycopy(data, 8, wifi_ssid, 0, 64);
		  System.arraycopy(data, 8+ 64, wifi_pwd, 0, 64);
		  
		  dhcp = data[8 + 64 +64];
		  ip = JCType.byte2int(data, 8 + 64 +64 + 1);
		  gw = JCType.byte2int(data, 8 + 64 +64 + 1 + 4);
		  mask = JCType.byte2int(data, 8 + 64+64 + 1 + 8);
		  dns = JCType.byte2int(data, 8 + 64+64 + 1 +12);
		  name_lens = data[153];
		   
		  System.arraycopy(data, 8 + 64 +64 + 18 , name, 0, 32);
		  System.arraycopy(data, 8 + 64 + 64 + 50, cid, 0, 16);
		  pwd_lens = data[8 + 64 + 64 + 50 + 16];
		  System.arraycopy(data, 8 + 64 + 64 + 50 + 16 + 1, pwd, 0, 32);
		  
		  srvip = JCType.byte2int(data, 8 + 64 + 64 + 50 + 16 + 1+ 32);
		  srvport = JCType.byte2short(data, 8 + 64 + 64 + 50 + 16 + 1 + 32+ 4);
		  // utc_name starts at 241; the four time-zone bytes at 257 that saveConfig writes are
		  // skipped, so the BSSID is read from 261.
		  System.arraycopy(data, 8 + 64 + 64 + 50 + 16 + 1 + 32 + 6 , utc_name, 0, 16);
		  System.arraycopy(data, 8 + 64 + 64 + 50 + 16 + 1 + 32 + 6  + 16 + 4 , wifi_bssid, 0, 6);
		  // Only 118 of the 128 reserve bytes travel in the record; the CRC follows at 385.
		  System.arraycopy(data, 8 + 64+64+50 +16 +1 +32 +6+16 + 4 + 6 , rev, 0,118 );
		  crc16 = JCType.byte2short(data, 8 + 64 + 	64 + 	50 +16 +1 + 32+6+16 + 4 + 6 + 118 );
		  readok =true;
		return true;
	}

	/**
	 * Returns 1 on success, -2 when the user password has fewer than 8 characters, and 0 for any
	 * other rejected input. strcid is only length-checked here, not stored, and bssid must hold at
	 * least 6 bytes.
	 */
	public int modifyConfig(String strcid,String  usrpwd, byte[] ssid,String  wifipwd,byte[] bssid){
		if(strcid ==null  || ssid==null || usrpwd ==null || wifipwd == null ){
			return 0;
		}
		if(strcid.length()!=16 || ssid.length<1){
			return 0;
		}
		if(usrpwd.length() < 8){
			return -2;
		}
		if(wifipwd.length() < 1){
			return 0;
		}
		// Lengths count the bytes sent, which the 64-byte Wi-Fi and 32-byte user password fields
		// must hold.
		if(wifipwd.getBytes().length > 64 || usrpwd.getBytes().length > 32){
			return 0;
		}
		// PASSWD
	    
		wifi_pwd_lens  = (byte)wifipwd.getBytes().length;
		// ssid is not length-checked, so more than 64 bytes makes the copy below throw.
		wifi_ssid_lens = (byte)ssid.length ;
		
		pwd_lens = (byte)usrpwd.getBytes().length;
		
		// Clearing first keeps the tail of a longer earlier value from surviving behind a shorter
		// new one.
		Arrays.fill(pwd, (byte)0);
		Arrays.fill(wifi_ssid, (byte)0);
		Arrays.fill(wifi_pwd, (byte)0);
		System.arraycopy(ssid, 0, wifi_ssid, 0, wifi_ssid_lens);
		System.arraycopy(wifipwd.getBytes(), 0, wifi_pwd, 0, wifi_pwd_lens);
		System.arraycopy(usrpwd.getBytes(), 0, pwd, 0, pwd_lens);
		System.arraycopy(bssid, 0, wifi_bssid , 0, 6);
		return 1;
	}
	/**
	 * Writes the fields back in read order; offset reaches 385 after the reserve bytes
	 * (8+128+1+16+1+32+16+1+32+4+2+16+4+6+118).
	 */
	private boolean saveConfig(byte[] data ,int pos){
		  if(readok==false){
			  return false;
		  }
		  int offset =0;
		  JCType.short2byte(id, data, 0);
		  JCType.short2byte(lens, data, 2);
		  JCType.short2byte(dev_ver, data, 4);
		  /* offset = 6 */
		  data[6 ] = wifi_ssid_lens;
		  data[7] = wifi_pwd_lens;
		  offset = 8;
		  System.arraycopy( wifi_ssid, 0,data, offset, 64);
		  offset += 64;
		  System.arraycopy( wifi_pwd, 0, data, offset, 64);
		  offset += 64 ;
		  data[offset] = dhcp;
		  offset +=1;
		  JCType.int2byte(ip, data, offset);
		  offset +=4;
		  JCType.int2byte(gw, data, offset );
		  offset +=4;
		  JCType.int2byte(mask, data,offset);
		  offset +=4;
		  JCType.int2byte(dns,data, offset);
		  offset +=4;
		  data[offset] = name_lens;
		  offset++;
		  System.arraycopy( name, 0, data, offset , 32);
		  offset += 32;
		  System.arraycopy( cid, 0, data, offset, 16);
		  offset +=16;
		  data[offset] = pwd_lens;
		  offset ++;
		  System.arraycopy( pwd, 0, data, offset, 32);
		  offset +=32;
		  JCType.int2byte(srvip, data, offset );
		  offset += 4;
		  JCType.short2byte(srvport, data, offset );
		  offset += 2;
		  
		  // Only the first three bytes are replaced; the rest of the time-zone name read from the
		  // device is kept.
		  utc_name[0] ='G';
		  utc_name[1] ='M';
		  utc_name[2] ='T';
		  System.arraycopy( utc_name  ,0, data, offset, 16);
		  offset += 16;
		  // raw time zone offset in milliseconds
		  JCType.int2byte(TimeZone.getDefault().getRawOffset(), data, offset);
		  // The offset written above excludes daylight saving, so a UTC+8 zone stores 28800000
		  // whatever the season.
		  offset += 4;
		  System.arraycopy( wifi_bssid, 0, data ,offset, 6);
		  offset += 6;
		  System.arraycopy( rev, 0, data, offset, 118);
		  offset += 118;
		  // The CRC covers bytes 0 to 384, everything before its own two-byte slot at 385.
		  crc16 = Utils.crc16(data, 0, 385);

		  JCType.short2byte(crc16, data, offset );
		return true;
	}
	/**
	 * Always returns 0; the outcome arrives as handler message 2 from the receiver thread started
	 * by getConfig.
	 */
	public int setConfig(){
		configMode = 2;
		writerun = true;
		new Thread(){
			public void run(){
				byte[] cdata = new byte[387];
				saveConfig(cdata ,0);
			
				// An 18-byte header plus the 387-byte record gives 405 bytes, the size the
				// receiver takes as a full record; header bytes 2 to 17 stay zero.
				byte[] sendbuf = new byte[18+ cdata.length];
				System.arraycopy(cdata, 0, sendbuf, 18, cdata.length);
				sendbuf[0] = (byte)(DEVCONFIG_ID_WRITE  & 0xff);
				sendbuf[1] = (byte)((DEVCONFIG_ID_WRITE >> 8) & 0xff);
				DatagramPacket sendPacket = new DatagramPacket(sendbuf, sendbuf.length, deviceAddr, 8008);
				while(writerun){
					try {
						mSock.send(sendPacket);
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							
						}
					} catch (IOException e) {
						// A failed send, as after destroy closes the socket, ends the loop.
						writerun = false;
					}
			
				}
			}
		}.start();

		return 0;
	}
	public void destroy(){
		// Closing the socket makes a blocked receive throw, so the receiver thread wakes and then
		// sees run cleared.
		mSock.close();
		run = false;
		readrun = false;
		writerun = false;
	}
	
	/**
	 * Always returns 0; results come only through handler messages 1 (record read) and 2 (write
	 * acknowledged).
	 */
	public int getConfig(){
		configMode = 1;
		new Thread(){
			public void run(){
				command[0] = (byte)(DEVCONFIG_ID_READ & 0xff);
				command[1] = (byte)((DEVCONFIG_ID_READ >>8)& 0xff);
				readrun = true;
				while(readrun){
					DatagramPacket sendPacket = new DatagramPacket(command, command.length, deviceAddr, 8008);
					try {
						mSock.send(sendPacket);
						try {
							Thread.sleep(400);
						} catch (Exception e) {
						}
					} catch (IOException e) {
						readrun = false;
					}
				}
			}
		}.start();
		new Thread(){
			public void run(){
				while(run){
					try {
						mSock.receive(receivePacket);
						byte[] recvdata = receivePacket.getData();
						// Packet size tells replies apart: 405 bytes is a full record, 18 bytes an
						// acknowledgement whose first two bytes hold the command id.
						if(receivePacket.getLength() == 18+ 387){
							byte[] cdata = new byte[387];
							System.arraycopy(recvdata, 18, cdata, 0, 387);
							readrun = false;
							if(updateConfig(cdata,0)){
								mHandle.sendEmptyMessage(1);
							}
						}
						else if(receivePacket.getLength() == 18){
							short cmd = JCType.byte2short(recvdata, 0);
							if(cmd ==DEVCONFIG_ID_WRITE ){
								mHandle.sendEmptyMessage(2);
								readrun = false;
								writerun = false;
							}
						}
					} catch (IOException e) {
						// Errors stop both request loops but not this one, which keeps receiving
						// while run is true.
						readrun = false;
						writerun = false;
					}
				}
			}
			
		}.start();
		return 0;
	}

}

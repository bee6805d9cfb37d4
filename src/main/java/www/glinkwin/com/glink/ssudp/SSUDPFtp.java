/*
 * Runs file transfers over one SSUDPClient: listing a remote directory, downloading to a local
 * file, uploading from one, and sending text file commands. The constructor registers a stream
 * listener with the SSUDPClientGroup singleton, and destroy removes it. Each received stream from
 * this client is routed by currentMode to the list, download or upload handler, so only one
 * operation runs at a time and the start methods return -1 while busy. Requests share a layout: a
 * 4-byte header word of (length<<8)|command, a flag byte at 4, a token at 5 and data from 9.
 * Results are matched against the current token, so a cancel or a new transfer orphans late
 * replies.
 */
package www.glinkwin.com.glink.ssudp;

import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPFtp {
	private final String TAG = "SSUDPFtp";
	private final int ftp_flag;
	private final int ftp_param;
	private final int ftp_data;
	private final int ftp_hdsz;
	
	private final int MODE_IDLE = 0;
	private final int MODE_LSDIR = 1;
	private final int MODE_DOWNLOAD = 2;
	private final int	MODE_UPLOAD = 3;
	private int currentMode;
	private SSUDPClient mClient;
	public Handler handler;
	
	/**
	 * Record fields sit at 0, 4, 8 and 12, with an 8-byte size, so the name starts at 20, the same
	 * as this size.
	 */
	private final int NDSK_FILE_SZ = 20; //必须注意不同机器在字节对齐上的差异。
	private final int fid_idx = 0;
	private final int isdir_idx = fid_idx + 4;
	private final int ctime_idx = isdir_idx + 4;
	private final int fsize_idx = ctime_idx + 4;
	private final int name_idx = fsize_idx + 8;	
	
	
	public static final int MSG_FILENAME = 80;
	public static final int MSG_LS_FILENAME_OK = 81;
	
	private getFileNameListener mGetFileName;
	
	public static interface getFileNameListener {
		public void getFileName(int state, FileAttrib attrib);
	}

	public class FileAttrib {
		public String name;
		public long ctime, fsize;
		public int isdir;   
	}
	/**
	 * Static, so every instance draws a token no other instance holds; each instance matches
	 * replies against its own dn_token and up_token, which a new transfer or a cancel of this
	 * instance replaces.
	 */
	private static int	dn_tokenid = 0;
	

	private static int	up_tokenid = 0;
	private int dn_token, up_token;
	

	public SSUDPFtp(SSUDPClient client) {
		// These offsets give the flag byte at 4, the parameter at 5 and data at 9, the same header
		// that make_packet writes.
		ftp_flag = 4;
		ftp_param = ftp_flag+1;
		ftp_data = ftp_flag + 5;
		ftp_hdsz = ftp_data;
		mClient = client;
		currentMode = MODE_IDLE;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	public boolean isBusy() {
		return currentMode != MODE_IDLE;
	}
	
	/**
	 * Cancelling first sends both cancel packets while the listener is still registered;
	 * afterwards no replies reach this instance.
	 */
	public void destroy() {
		cancelDownload();
		cancelUpload();
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {

		@Override
		public void OnStreamRecved(SSUDPClient client) {
			// A null client cancels both transfers; a reply from another client is not this
			// session's and leaves it as it is.
			if (client == null) {
				cancelDownload();
				cancelUpload();
				return;
			}
			if (client != mClient) {
				return;
			}
			
			// In idle mode, streams are dropped.
			switch (currentMode) {
			case MODE_LSDIR:
				processFileNameStream();
				break;
			case MODE_DOWNLOAD:
				processDownloadStream();
				break;
			case MODE_UPLOAD:
				uploadStreamRecv();
				break;
			default:
				break;
			}
		}
		
	};

	public void cancelDownload() {
		// A fresh token makes the token check in processDownloadStream reject any result still in
		// flight for the old download.
		dn_token = ++dn_tokenid;
		currentMode = MODE_IDLE;
		byte[] cmd = new byte[5];
		mClient.sendPacket(SSUDPConst.TAGID_FTP_DOWNLOAD_CANCEL, cmd, cmd.length);
	}
	
	/**
	 * Unlike cancelDownload this leaves currentMode alone, so callers reset it themselves.
	 */
	public void cancelUpload() {
		up_token = ++up_tokenid;
		byte[] cmd = new byte[5];
		mClient.sendPacket(SSUDPConst.TAGID_FTP_UPLOAD_CANCEL, cmd, cmd.length);
	}
	
	/**
	 * Each LS_ACK carries one record after a 4-byte header, so fields are read at 4 plus their
	 * index: isdir at 8, ctime at 12, fsize at 16, name at 24. The path-error, no-path and
	 * complete replies end the listing and return the session to idle.
	 */
	private int processFileNameStream() {
		switch (mClient.stream.type) {
		case SSUDPConst.TAGID_FTP_LS_ACK: // 文件列表
			if (mGetFileName != null) {
				FileAttrib attrib = new FileAttrib();
				attrib.ctime = JCType.byte2uint2long(mClient.stream.buffer, 4 + ctime_idx);
				attrib.isdir = JCType.byte2int(mClient.stream.buffer, 4 + isdir_idx);
				attrib.fsize = JCType.byte2long(mClient.stream.buffer, 4 + fsize_idx);

				if (mClient.stream.buffer.length < 4 + name_idx)
					break;
				// The name runs to its first zero byte, capped at 512 bytes and at the buffer end;
				// the bytes "abc" then a zero give lens 3 and the name "abc".
				int maxlens = Math.min(512, mClient.stream.buffer.length - (4 + name_idx));
				int lens = 0;
				for (; lens < maxlens; lens++) {
					if (mClient.stream.buffer[4 + name_idx + lens] == 0)
						break;
				}
				attrib.name = new String(mClient.stream.buffer, 4 + name_idx, lens);

				mGetFileName.getFileName(0, attrib);
			}
			break;
		case SSUDPConst.TAGID_FTP_LS_ACK_PATH_ERR: // 错误
		case SSUDPConst.TAGID_FTP_LS_ACK_NOPATH: // 错误
			Log.e("ftp", "TAGID_FTP_LS_ACK_NOPATH err");
			if (mGetFileName != null)
				mGetFileName.getFileName(-1, null);
			currentMode = MODE_IDLE;
			break;
		case SSUDPConst.TAGID_FTP_LS_ACK_COMPLETE: // 结束
			if (mGetFileName != null)
				mGetFileName.getFileName(0, null);
			currentMode = MODE_IDLE;
			break;
		default:
			break;
		}
		return 0;
	}
	public int lsdir(String remotePathName, getFileNameListener getFileName) {
		int ret = -1;
		if (currentMode == MODE_IDLE)	{
			currentMode = MODE_LSDIR;
			mGetFileName = getFileName;
			// The extra byte stays zero, so the path goes out zero-terminated, and pathlens counts
			// that terminator.
			byte[] buffer = new byte[4+1+remotePathName.getBytes().length];
			
			int pathlens = remotePathName.getBytes().length+1;
			// The header word packs the length in the upper bits and the command in the low byte,
			// e.g. path "/a" gives (3<<8)|TAGID_FTP_LS = 0x329.
			JCType.int2byte( (pathlens<<8)|SSUDPConst.TAGID_FTP_LS, buffer, 0);
			byte[] name  = remotePathName.getBytes();  
			System.arraycopy(name, 0, buffer, 4, remotePathName.getBytes().length);
	
			if (-1 == mClient.send(buffer, buffer.length)) {
				currentMode = MODE_IDLE;
			} else {
				ret = 0;
			}
		}
		return ret;
	}
    FileOutputStream fout = null;
    FileInputStream fin = null;		
	public long fileSize;
	public long completeSize;
	private OnProgressChangeListener mOnProgressChangeListener;
	
	public static interface OnProgressChangeListener {
		public void OnProgressChange(int state, int progress);
	}

	private int processDownloadStream() {
		// Only download results carrying the current download token count; anything else is
		// dropped without changing state.
		if (JCType.byte2int(mClient.stream.buffer, 5) == dn_token &&	
				mClient.stream.type == SSUDPConst.TAGID_FTP_DOWNLOAD_RESULT)	{
			// The flag byte at offset 4 tells complete, a file-data chunk, file info, or an error
			// when bit 0x40 is set.
			byte flag = mClient.stream.buffer[4];
			switch (flag) {
			case SSUDPConst.FTP_RESULT_COMPLETE: //  END
				currentMode = MODE_IDLE;
				ssudpftpGetFileData(0, 0);
				break;
			case SSUDPConst.FTP_RESULT_FILEDATA://  PART SUCCESS
				ssudpftpGetFileData(0, 1);
				break;
			default:
				if ((flag & 0x40) > 0) {
					currentMode = MODE_IDLE;
					ssudpftpGetFileData(-1, flag);
				} else if (flag == SSUDPConst.FTP_RESULT_FILEINFO) {
					// A file info reply overrides the caller's size with the one the peer reports, read
					// at byte 13.
					fileSize = JCType.byte2long(mClient.stream.buffer, 13);
					completeSize = 0;
				}
				break;
			}
		}
		return 0;
	}

	private void closeDownloadFile() {
		try {
			if (fout != null) {
				fout.close();
			}
		} catch (Exception e) {

		}
		fout = null;
	}

	private void closeUploadFile() {
		try {
			if (fin != null) {
				fin.close();
			}
		} catch (Exception e) {

		}
		fin = null;
	}
	
	/**
	 * Code 0 with buffer 0 means end of file; code 0 with buffer 1 appends the current payload; a
	 * non-zero code closes the file and reports the error.
	 */
	private int ssudpftpGetFileData(int code, int buffer) {
		if (code != 0)	{
			closeDownloadFile();
			if (mOnProgressChangeListener != null) {
				mOnProgressChangeListener.OnProgressChange(-1, 0);
			}
			return 0;
		} else if (buffer == 0) {
			closeDownloadFile();
			if (mOnProgressChangeListener != null) {
				mOnProgressChangeListener.OnProgressChange(1, 100);
			}
			return 0;
		}

			// Progress is completeSize*100/fileSize, so 500 bytes of 2000 reports 25; it is
			// skipped when the size is unknown (0).
			completeSize += mClient.stream.length;
			if (fileSize > 0 && mOnProgressChangeListener != null) {
				mOnProgressChangeListener.OnProgressChange(0, (int)(completeSize*100/fileSize));
			}
		try {
			int datalen = mClient.stream.length-4-1;
			// This check keeps the write inside the buffer, reading from offset 9, past the flag
			// and token.
			if (datalen < 0 || datalen > mClient.stream.buffer.length - 9) {
				throw new IOException("invalid data length");
			}
			fout.write(mClient.stream.buffer, 9, datalen);
		} catch (Exception e) {
			// A failed write ends the download: the session goes idle, a cancel is sent so the
			// device stops, and the listener gets state -1.
			fout = null;
			currentMode = MODE_IDLE;
			cancelDownload();
			if (mOnProgressChangeListener != null) {
				mOnProgressChangeListener.OnProgressChange(-1, 0);
			}
		}
		return 0;
	}
	
	public int fileCommand(String strcmd)
	{
		// Sizes count the command's bytes, which differ from its characters for non-ASCII text.
		byte[] cmd = strcmd.getBytes();
		// The command text is not zero-terminated here, but pathlens still counts one extra byte,
		// which is the zero left at the end of the buffer.
		byte[] buffer = new byte[4+1+cmd.length];
		int pathlens = cmd.length+1;
		JCType.int2byte((pathlens<<8)|SSUDPConst.TAGID_FTP_FILEOP, buffer, 0);
		System.arraycopy(cmd, 0, buffer, 4, cmd.length);
		return -1 != mClient.send(buffer, buffer.length)?0:-1;
	}
	public int deleteFile(String path) {
		// The path is joined with no quoting, so it travels as the rest of an "rm" command line.
		String sz = "rm " + path;
		return fileCommand(sz); 
	}

	byte[] make_packet(byte []buffer, byte cmd, byte flag, int id, int lens) {
		// The packet is 9 header bytes plus lens, for example a 5-byte name gives 14 bytes and the
		// header (10<<8)|cmd, since + binds tighter than <<. The whole of buffer is copied, so its
		// length must not exceed lens.
		byte[] pkbuf = new byte[lens+4+1+4];
		JCType.int2byte((lens+5<<8)|cmd, pkbuf, 0);
		System.arraycopy(buffer, 0, pkbuf, 9, buffer.length);
		pkbuf[4] = flag;
		JCType.int2byte(id, pkbuf, 5);
		return pkbuf;
	}
	
	void make_buffer(byte[] buffer, byte cmd, byte flag, int id, int lens) {
		// Only the header is filled in; the payload must already sit at offset 9, which lets
		// uploadNow reuse one buffer for every chunk.
		JCType.int2byte((lens+5 <<8)|cmd, buffer, 0);
		JCType.int2byte(id, buffer, 5);
		buffer[4] = flag;
	}
/*
 *   remotePathName  是原始的路径file全名，包括root开头
 *   localPathName   是本机的文件全名 
 */
	public int downLoadFile(String localPathName, String remotePathName, long fsize,
			OnProgressChangeListener onProgressChange) {
		if (currentMode != MODE_IDLE) {
			Log.e("SSUDPFtp", "currentMode != MODE_IDLE=" + currentMode);
			return -1;
		}		
		// One extra zero byte terminates the remote path inside the request.
		byte[] name = new byte[remotePathName.getBytes().length+1];
		System.arraycopy(remotePathName.getBytes(), 0, name, 0, remotePathName.getBytes().length);
		dn_token = ++dn_tokenid;
		byte[] buffer = make_packet(name, SSUDPConst.TAGID_FTP_DOWNLOAD, (byte)0, dn_token, name.length);

		completeSize = 0;
		// The caller's size seeds progress until a file info reply replaces it.
		fileSize = fsize;

		mOnProgressChangeListener = onProgressChange;
		// The local file is opened and the mode set before the request goes out, so the first
		// reply finds both ready.
		try {
			if (fout != null) {
				fout.close();
				fout = null;
			}
			fout = new FileOutputStream(localPathName);
		} catch (Exception e) {
			fout = null;
			Log.e("SSUDPFtp", "file err");
			return -1;
		}	
		currentMode = MODE_DOWNLOAD;
		if (-1 == mClient.send(buffer, buffer.length)) {
			currentMode = MODE_IDLE;
			closeDownloadFile();
			Log.e("SSUDPFtp", "send err");
			return -1;
		}
		return 0;
	}

	public int uploadFile(String localPathName, String remotePathName, int isOverWrite,
			OnProgressChangeListener onProgressChange) {
		if (currentMode != MODE_IDLE) {
			return -1;
		}
		try {
			if (fin != null) {
				fin.close();
				fin = null;
			}
		} catch (IOException e) {

		}		
		
		try {
			fin = new FileInputStream(localPathName);
			completeSize = 0;
		} catch (FileNotFoundException e) {
			return -1;
		}	
		
		try {
			// For a newly opened local file, available() gives the bytes left to read, taken here
			// as the whole size.
			fileSize = fin.available();
		}catch (IOException e) {
			fin = null;
			return -1;
		}

		byte[] name = new byte[remotePathName.getBytes().length+1];
		System.arraycopy(remotePathName.getBytes(), 0, name, 0, name.length-1);
		
		up_token = ++up_tokenid;
		// The overwrite choice travels in the flag byte of the request.
		byte[] buffer = make_packet(name, SSUDPConst.TAGID_FTP_UPLOAD, (byte)isOverWrite, up_token, name.length);
		
		mOnProgressChangeListener = onProgressChange;
		// The mode is set before the request goes out, so the device's READY reply is taken; a
		// failed request leaves the session idle.
		currentMode = MODE_UPLOAD;
		if (-1 == mClient.send(buffer, buffer.length)) {
			currentMode = MODE_IDLE;
			try {
				if (fin != null) {
					fin.close();
					fin = null;
				}
			} catch (IOException e) {

			}				
			return -1;
		}
		return 0;

	}	
	
	private int uploadStreamRecv() {
		// As with downloads, only results carrying the current upload token are acted on.
		if (JCType.byte2int(mClient.stream.buffer, 5) == up_token &&
				mClient.stream.type == SSUDPConst.TAGID_FTP_UPLOAD_RESULT) {
			byte flag = mClient.stream.buffer[4];
			switch (flag) {
			case SSUDPConst.FTP_RESULT_READY:
				// The synchronized block locks the new Thread object itself, so separate READY
				// replies do not serialize against each other.
				new Thread() {
					@Override
					public void run() {
						synchronized (this) {
							uploadNow();
						}
					}
				}.start();
				break;
			case SSUDPConst.FTP_RESULT_COMPLETE: // END
				closeUploadFile();
				currentMode = MODE_IDLE;
				if (mOnProgressChangeListener != null) {
					mOnProgressChangeListener.OnProgressChange(1, 100);
				}
				break;
			default:// ERR
				if ((flag & 0x40) > 0) {
					closeUploadFile();
					currentMode = MODE_IDLE;
					if (mOnProgressChangeListener != null) {
						mOnProgressChangeListener.OnProgressChange(-1, flag);
					}
				}
				break;
			}
		}
		return 0;
	}
	
	private int uploadNow() {
		// Each chunk is read straight into offset 9 of a 9+1024 byte buffer, so no copy is needed
		// before sending.
		byte[] buffer = new byte[4+1+4+1024];
		int lens = 0;
		while (fin != null) {
			// A cancel, an error or a COMPLETE reply that sets the mode to idle stops the loop
			// before the next chunk.
			if (currentMode == MODE_IDLE)
				break;
			lens = 0;
			try {
				lens = fin.read(buffer,9, 1024);
				if (lens > 0) {
					make_buffer(buffer, SSUDPConst.TAGID_FTP_UPLOAD_DATA, (byte)0, up_token, lens);
					if (-1 == mClient.send(buffer, lens+4+1+4)) {
						closeUploadFile();
						currentMode = MODE_IDLE;
						if (mOnProgressChangeListener != null) {
							mOnProgressChangeListener.OnProgressChange(-1, 0);
						}
						return -1;
					}
				} else if (lens == -1) {
					closeUploadFile();
					// A zero-length upload-complete packet marks the end of the upload; the END
					// reply arrives later through uploadStreamRecv.
					make_buffer(buffer, SSUDPConst.TAGID_FTP_UPLOAD_COMPLETE, (byte)0, up_token, 0);
					mClient.send(buffer, 9);
					return 0;
				}
			} catch (IOException e) {
				// After a read error, the cancel and close happen only when a listener is set;
				// otherwise the loop ends on the next mode check.
				currentMode = MODE_IDLE;
				if (mOnProgressChangeListener != null) {
					mOnProgressChangeListener.OnProgressChange(-1, 0);
					cancelUpload();
					closeUploadFile();
					return -1;
				}
			}
			// Progress example: with fileSize 4096, two full chunks make completeSize 2048 and
			// report 50.
			if (fileSize > 0) {
				completeSize += lens;
				int curprogress = (int)(completeSize*100/fileSize);
				if (mOnProgressChangeListener != null){
					mOnProgressChangeListener.OnProgressChange(0, curprogress);
				}
			}
		}
		// The loop ends here when the mode turned idle or fin was closed, so the device is told to
		// cancel and the file is released.
		cancelUpload();
		closeUploadFile();
		return -1;
	}
}

/*
 * Drives a request and reply media-file protocol over an SSUDP client: it sends 20-byte MStreamMsg
 * requests to list recorded files, open one and read frames by date or position, and handles the
 * replies in a listener registered with the SSUDPClientGroup singleton. The shared currentMode
 * field decides how each reply is handled and blocks overlapping requests; request methods set it
 * before sending and reset it to MODE_IDLE when send returns -1. In read mode frames go to a
 * streamFrameRecvedListener, in download mode to a SYWMediaRecord file, and results reach the UI
 * as Handler messages.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SYWNetMedia {

	public SSUDPClient mClient;
	SYWMediaRecord mdRecord ;
	/**
	 * fileid is the server file id from the last open, or -1 after streamClose; mdate is the date
	 * used in the read request sent once an open succeeds.
	 */
	public int fileid,mdate;
	int curfileid=-1;
	/**
	 * Set by parseFrameStream from each frame reply: readFrameCnt and readFrameIdx are the batch
	 * total and current index, readFramePos the frame position; prepareReadframeCnt is the batch
	 * size sent in read requests.
	 */
	public int prepareReadframeCnt, readFrameCnt,readFrameIdx, readFramePos;
	/**
	 * readFrameDate is the base date from the last MDS_READ_FILE_STREAM_DATE reply and
	 * readFrameDateFrameCnt counts frames since then, together giving each frame its date.
	 */
	public int readFrameDateFrameCnt=0, readFrameDate=0;
	public static final int MDS_OPEN_FILE = 15;
	public static final int MDS_OPEN_ERR = 16;
	public static final int MDS_OPEN_OK = 17;

	public static final int MDS_READ_LST = 18;
	public static final int MDS_READ_LST_DATA = 19;
	public static final int MDS_READ_LST_OK = 20;
	public static final int MDS_READ_LST_ERR = 21;

	public static final int MDS_READ_FILE = 35;
	public static final int MDS_READ_FILE_ERR = 36;
	public static final int MDS_READ_FILE_EOF = 37;

	public static final int MDS_FILE_CLOSE = 34;

	public static final int MDS_READ_FILE_STREAM = 39;
	public static final int MDS_READ_FILE_STREAM_ERR = 38;
	public static final int MDS_READ_FILE_STREAM_FRAME = 40;
	public static final int MDS_READ_FILE_DATE = 41;
	public static final int MDS_READ_FILE_STREAM_DATE = 42;

	public static final int MODE_IDLE = 0;
	public static final int MODE_DL_FRAMES = 1;
	public static final int MODE_READ_FLIST = 2;
	public static final int MODE_READ_FRAMES= 3;

	public static final int MSG_DOWNLOAD_FRAMES_ERROR = 0x8000004;
	public static final int MSG_DOWNLOAD_FRAMES_OK = 0x8000002;
	public static final int MSG_DOWNLOAD_FRAMES_PROGRESS = 0x8000003;
	public static final int MSG_READ_FRAMES_COMPLETE = 0x800000A;
	public static final int MSG_READ_FRAMES_OK = 0x8000008;
	public static final int MSG_READ_FRAMES_ERR = 0x8000009;
	public static final int MSG_READ_FRAMES_EOF = 0x800000B;

	public static final int MSG_READ_FILE_LIST_DATA = 0x8000005;
	public static final int MSG_READ_FILE_LIST_ERR = 0x8000006;
	public static final int MSG_READ_FILE_LIST_COMPLETE = 0x8000007;


	public Handler handler;
	int currentMode;


	public interface streamFrameRecvedListener{
		void streamFrameRecved(byte[] buffer, int offset, int length, long date, int type);
	}
	private streamFrameRecvedListener mStreamFrameRecvedListener;
	public void setStreamFrameRecvedListener(streamFrameRecvedListener l){
		mStreamFrameRecvedListener = l;
	}

	/**
	 * Reused for every reply, so its fields hold only the latest message.
	 */
	private MStreamMsg streamMsg = new MStreamMsg();
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			// Drops replies from other clients, with other tags, shorter than a full MStreamMsg
			// (stream.length + 4 under 20, i.e. a length below 16), or arriving while idle.
			if ((client!=mClient)||(client.stream.type!=SSUDPConst.TAGID_MEDIASTREAM)||((client.stream.length+ 4)<MStreamMsg.size)||currentMode==MODE_IDLE) return;
			streamMsg.getMember(client.stream.buffer);
			if (currentMode == MODE_READ_FLIST) {
				switch ((streamMsg.cmd)) {
					case MDS_READ_LST_DATA: {
						if (handler!=null){
							Bundle b = new Bundle();
							// Each list entry becomes one message with the file id and its date
							// range; MDS_READ_LST_OK or MDS_READ_LST_ERR ends the list and returns
							// to idle.
							b.putLong("fileid",JCType.uint2ulong(streamMsg.fid));
							b.putLong("mindate",JCType.uint2ulong(streamMsg.date));
							b.putLong("maxdate",JCType.uint2ulong(streamMsg.end_date));
							Message msg = Message.obtain();
							msg.setData(b);
							msg.what = MSG_READ_FILE_LIST_DATA;
							handler.sendMessage(msg);
						}
						break;
					}
					case MDS_READ_LST_OK: {
						currentMode = MODE_IDLE;
						if (handler!=null) handler.sendEmptyMessage(MSG_READ_FILE_LIST_COMPLETE);
						break;
					}
					case MDS_READ_LST_ERR: {
						currentMode = MODE_IDLE;
						if (handler!=null) handler.sendEmptyMessage(MSG_READ_FILE_LIST_ERR);
						break;
					}
				}
			}else

				if (currentMode == MODE_READ_FRAMES) {
						switch (streamMsg.cmd) {
							case MDS_OPEN_OK:{
								// Keeps the server's file id and at once asks for
								// prepareReadframeCnt frames from mdate; the mode stays
								// MODE_READ_FRAMES whether that send succeeds or not.
								fileid = streamMsg.fid;
								if (-1!=read(fileid,mdate,prepareReadframeCnt)){
									if (handler!=null) handler.sendEmptyMessage(MSG_READ_FRAMES_OK);
								}else {
									if (handler!=null) handler.sendEmptyMessage(MSG_READ_FRAMES_ERR);
								}
							}
							break;
							case MDS_READ_FILE_STREAM_DATE:{
								readFrameDateFrameCnt = 0;
								readFrameDate = streamMsg.date;
							}
							break;
							case MDS_OPEN_ERR: {
								currentMode = MODE_IDLE;
								if (handler!=null) handler.sendEmptyMessage(MSG_READ_FRAMES_ERR);
							}
							break;
							case MDS_READ_FILE_STREAM: {
								// Must run before the callback, since it updates the frame
								// counters and the date counter used in the callback arguments.
								byte type = parseFrameStream(streamMsg);
								if (mStreamFrameRecvedListener!=null){
									// The payload starts at byte 28, after the 20-byte message
									// header and the 8-byte chunk header that parseFrameStream
									// reads. The date moves one unit per 25 frames by integer
									// division: base 1000 with the counter at 30 gives 1001.
									mStreamFrameRecvedListener.streamFrameRecved(mClient.stream.buffer, 28,
											mClient.stream.length - 24,
											JCType.uint2ulong(readFrameDate)+readFrameDateFrameCnt/25,
											type);
									// The batch ends at its last index; the mode stays
									// MODE_READ_FRAMES so readVideoFramesContinue can request
									// more. This message is sent only when a frame listener is
									// set.
									if (readFrameIdx + 1 >= readFrameCnt) {
										if (handler!=null)handler.sendEmptyMessage(MSG_READ_FRAMES_COMPLETE);
									}
								}

							}
							break;
							case MDS_READ_FILE_EOF: {
								// End of file here does not leave MODE_READ_FRAMES.
								if (mdRecord != null) mdRecord.closeFile();
								if (handler!=null)handler.sendEmptyMessage(MSG_READ_FRAMES_EOF);
							}
							break;
						}
				}
					else
						if ((currentMode == MODE_DL_FRAMES)) {
							switch (streamMsg.cmd) {
								case MDS_OPEN_OK: {
									fileid = streamMsg.fid;
									if (mdRecord!=null){
										// The 0x200 bytes from offset 20 of the open reply become
										// the file header; if that write or the following read
										// request fails, the partial file is deleted and the
										// download ends.
										if (mdRecord.writeHeader(mClient.stream.buffer, 20,0x200) != 0
											|| -1 == read(fileid, mdate, prepareReadframeCnt)) {
											currentMode = MODE_IDLE;
											mdRecord.CloseOnError();
											if (handler!=null)handler.sendEmptyMessage(MSG_DOWNLOAD_FRAMES_ERROR);
										}
									}
								}
								break;
								case MDS_OPEN_ERR:
								case MDS_READ_FILE_STREAM_ERR: {
									currentMode = MODE_IDLE;
									if (mdRecord!=null)mdRecord.CloseOnError();
									if (handler!=null)handler.sendEmptyMessage(MSG_DOWNLOAD_FRAMES_ERROR);
								}
								break;
								case MDS_READ_FILE_STREAM: {
									byte type = parseFrameStream(streamMsg);
									// writeFrame drops frames before the first keyframe; after a
									// failed write the file is closed, isValued turns false and
									// later frames are skipped.
									if (mdRecord != null && mdRecord.isValued()) {
										mdRecord.writeFrame(mClient.stream.buffer, 28, mClient.stream.length - 24, type);
										// readFrameIdx comes from & 0xffff, so idx + 1 is at least
										// 1; a readFrameCnt of 0 always takes this branch and the
										// division below never sees zero.
										if (readFrameIdx + 1 >= readFrameCnt) {
											currentMode = MODE_IDLE;
											if (mdRecord!=null)mdRecord.closeFile();
											if (handler!=null)handler.sendEmptyMessage(MSG_DOWNLOAD_FRAMES_OK);
										} else {
											if (handler!=null){
												Message msg = Message.obtain();
												msg.what = MSG_DOWNLOAD_FRAMES_PROGRESS;
												// Percent of the batch done, e.g. index 50 of 200
												// gives 25.
												msg.arg1 = (readFrameIdx * 100) / readFrameCnt;
												handler.sendMessage(msg);
											}
										}
									}
								}
								break;
								case MDS_READ_FILE_EOF: {
									// EOF ends the download as a success with whatever frames were
									// written.
									currentMode = MODE_IDLE;
									if (mdRecord != null) mdRecord.closeFile();
									if (handler!=null)handler.sendEmptyMessage(MSG_DOWNLOAD_FRAMES_OK);
								}
								break;
								default:
									break;
							}
					}

		}
	};

	public SYWNetMedia(SSUDPClient client){
		mClient = client;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}

	public void resume() {
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}

	public void destroy() {
		streamClose();
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}

	public int readFileList(){
		int result;
		// Only one operation may be outstanding; the mode is set before sending so the first reply
		// is already handled as list data.
		if (currentMode!=MODE_IDLE) return -1;
		MStreamMsg msg = new MStreamMsg();
		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_READ_LST;
		currentMode = MODE_READ_FLIST;
		result = mClient.send(msg.getBytes());
		if (result==-1) currentMode = MODE_IDLE;
		return result;
	}

	public int streamClose(){
		currentMode = MODE_IDLE;
		// fileid -1 means no server file is open, so after the first call further calls send
		// nothing.
		if (fileid!=-1){
			MStreamMsg msg = new MStreamMsg();
			msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
			msg.cmd = MDS_FILE_CLOSE;
			msg.fid = fileid;
			msg.frame_pos_u_date = msg.frame_cnt_u_end_date = 0;
			fileid = -1;
			mClient.send(msg.getBytes());
		}
		return 0;
	}

	/**
	 * Only reports whether a frame read is active; it changes no state.
	 */
	public boolean readVideoFramesPause(){
		return (currentMode == MODE_READ_FRAMES);
	}
	public int readVideoFrames(int fileid, int date, int frameNum){
		int result = -1;
		// streamClose always sets MODE_IDLE, so the check below always passes and any running
		// list, read or download is dropped.
		streamClose();
		if (currentMode == MODE_IDLE){
			prepareReadframeCnt = frameNum;
			mdate = date;
			currentMode = MODE_READ_FRAMES;
			if (-1!=openByFileID(fileid)){
				result = 0;
			}else {
				currentMode = MODE_IDLE;
			}
		}
		return result;
	}
	public int readVideoFramesContinue(){
		int result = -1;
		if (currentMode == MODE_READ_FRAMES){
			// Continues from the frame after the last one received, with the same batch size.
			if (-1==readByFramePos(fileid, this.readFramePos + 1, prepareReadframeCnt))
				currentMode = MODE_IDLE;
			else result = 0;
		}
		return result;
	}


	public int downloadVideoFrames(int fileid, int mdate, int frameNum,String filename){
		int result;
		// Unlike readVideoFrames, this refuses to start while another operation runs.
		if (currentMode != MODE_IDLE) return -1;
		streamClose();
		if (filename==null) return -1;
		mdRecord = new SYWMediaRecord(filename);
		if (!mdRecord.isValued()) return -1;

		this.prepareReadframeCnt = frameNum;
		currentMode = MODE_DL_FRAMES;
		// The open reply is handled in the listener, which writes the header and requests the
		// frames.
		result = openByDate(fileid,mdate);
		if (result==-1){
			currentMode = MODE_IDLE;
			mdRecord.CloseOnError();
		}
		return result;
	}

	int openByFileID(int fileid){
		this.fileid = fileid;
		// Resets all frame counters so a new read starts from zero.
		readFrameCnt=readFrameIdx=readFramePos=0;readFrameDateFrameCnt=0;
		MStreamMsg msg = new MStreamMsg();
		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_OPEN_FILE;
		msg.fid = fileid;
		msg.frame_pos_u_date = msg.frame_cnt_u_end_date = 0;
		curfileid = this.fileid;
		return mClient.send(msg.getBytes());
	}
	/**
	 * Sends fid 0 with the caller's fileid argument in the position/date word; the date argument
	 * is only kept in mdate for the read request sent after MDS_OPEN_OK.
	 */
	int openByDate(int fileid, int date){
		mdate = date;
		MStreamMsg msg = new MStreamMsg();
		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_OPEN_FILE;
		msg.fid = 0;
		msg.frame_pos_u_date = fileid;
		msg.frame_cnt_u_end_date  = 0;
		return mClient.send(msg.getBytes());
	}

	public int readByFramePos(int fileid, int frameposStart, int numframe){
		MStreamMsg msg = new MStreamMsg();
		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_READ_FILE;
		msg.fid = fileid;
		msg.frame_pos_u_date = frameposStart;
		msg.frame_cnt_u_end_date  = numframe;
		return mClient.send(msg.getBytes());
	}

	/**
	 * Asks for frameCnt frames of an open file from a date; each frame comes back as an
	 * MDS_READ_FILE_STREAM reply.
	 */
	public int read(int fileid, int filedate, int frameCnt){
		MStreamMsg msg = new MStreamMsg();
		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_READ_FILE_DATE;
		msg.fid = fileid;
		msg.frame_pos_u_date = filedate;
		msg.frame_cnt_u_end_date  = frameCnt;
		return mClient.send(msg.getBytes());
	}

	/**
	 * Updates the batch counters from the header and classifies the chunk by bytes 21 to 23 of the
	 * stream buffer.
	 */
	byte parseFrameStream(MStreamMsg streamMsg){
		byte type;
		readFramePos = streamMsg.frame_pos;
		// 高16位为总帧数，低16位为当前帧序号
		readFrameCnt = (streamMsg.frame_cnt>>16);
		readFrameIdx = (streamMsg.frame_cnt&0xffff);
		// Counted before the date is derived, so the first frame after a date message already has
		// 1.
		readFrameDateFrameCnt++;
		type = mClient.stream.buffer[23];
		// Video chunks are "00db" and "00dc"; an audio chunk such as "01wb" also ends in 'b'.
		if (type=='b' && mClient.stream.buffer[22]=='d') type = SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME;
		else if (type=='c' && mClient.stream.buffer[22]=='d') type = SYWMediaRecord.AVI_FRAME_TYPE_VFRAME;
		else {
			// A 'b' or 'c' not preceded by 'd' falls here: a '1' at byte 21 marks audio, as in
			// "01wb", and any other chunk id is unknown.
			if (mClient.stream.buffer[21]=='1') type = SYWMediaRecord.AVI_FRAME_TYPE_AUDIO;
			else type = SYWMediaRecord.AVI_FRAME_TYPE_UNKNOW;
		}
		return type;
	}

	/**
	 * Twenty-byte message of five 4-byte words: tag in the low byte with lens above it, then cmd,
	 * fid, a position-or-date word and a count-or-end-date word.
	 */
	public class MStreamMsg{
		int lens = 0;
		public byte [] buffer = new byte[MStreamMsg.size];
		public static final int size = 20;
		public byte tag;
		public int cmd;
		public int fid;
		public int frame_pos;
		public int date;
		/**
		 * When parsing, frame_pos, date and frame_pos_u_date all get word 3, and frame_cnt,
		 * end_date and frame_cnt_u_end_date all get word 4; getBytes sends only the _u_ fields.
		 */
		public int frame_pos_u_date;
		public int frame_cnt;
		public int end_date;
		public int frame_cnt_u_end_date;
		public MStreamMsg(){
			// 16 equals the four 4-byte words that follow the first word.
			lens = 16;
		};
		public MStreamMsg(byte[]buffer){
			int pos =0;
			// The source must hold at least 20 bytes or arraycopy throws.
			System.arraycopy(buffer,0, this.buffer,0,size);
			tag = this.buffer[pos];
			// Shifting off the low byte drops the tag and leaves lens, the inverse of the packing
			// in getBytes.
			lens = JCType.byte2int(this.buffer, pos)>>8;
			cmd = JCType.byte2int(this.buffer,pos+=4);
			fid = JCType.byte2int(this.buffer,pos+=4);
			frame_pos = JCType.byte2int(this.buffer,pos+=4);
			date= frame_pos;
			frame_pos_u_date = frame_pos;
			frame_cnt = JCType.byte2int(this.buffer,pos+=4);
			end_date = frame_cnt;
			frame_cnt_u_end_date = frame_cnt;
		}
		/**
		 * Same parsing as the byte[] constructor, reusing this object.
		 */
		public void getMember(byte[]buffer){
			int pos =0;
			System.arraycopy(buffer,0, this.buffer,0,size);
			tag = this.buffer[pos];
			lens = JCType.byte2int(this.buffer, pos)>>8;
			cmd = JCType.byte2int(this.buffer,pos+=4);
			fid = JCType.byte2int(this.buffer,pos+=4);
			frame_pos = JCType.byte2int(this.buffer,pos+=4);
			date= frame_pos;
			frame_pos_u_date = frame_pos;
			frame_cnt = JCType.byte2int(this.buffer,pos+=4);
			end_date = frame_cnt;
			frame_cnt_u_end_date = frame_cnt;
		}
		public byte[] getBytes(){
			int pos = 0;
			// For lens 16 the first word is 0x1000 with the tag in the low byte.
			JCType.int2byte((lens<<8)|tag,buffer,pos);
			JCType.int2byte(cmd, buffer, pos+=4);
			JCType.int2byte(fid, buffer,pos+=4);
			JCType.int2byte(frame_pos_u_date,buffer,pos+=4);
			JCType.int2byte(frame_cnt_u_end_date,buffer,pos+=4);
			// Returns the internal buffer, so the next getBytes on this object overwrites it.
			return buffer;
		}
	}
}

/*
 * Writes a recording file as one header block followed by frames, each frame preceded by an 8-byte
 * title made of an AVI-style four-character chunk id and the length. Callers check isValued after
 * construction, call writeHeader, then writeFrame per frame, and finish with Close or
 * CloseOnError. Frames are dropped until the first video keyframe after each open or Close.
 */
package www.glinkwin.com.glink.SYWMedia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

public class SYWMediaRecord {
	FileOutputStream fp=null;
	File file =null;
	public static final int AVI_FRAME_TYPE_UNKNOW = 0;
	public static final int AVI_FRAME_TYPE_DUMMY =  1;
	public static final int AVI_FRAME_TYPE_AUDIO  = 2;
	public static final int AVI_FRAME_TYPE_VKEYFRAME = 3;
	public static final int AVI_FRAME_TYPE_VFRAME = 4;

	/**
	 * True until a keyframe is written; Close and newFile set it again.
	 */
	boolean syncKeyFrame = true;

	public void CloseOnError(){
		Close();
		if (file.exists()) file.delete();
	}

	public boolean isValued(){
		return (fp!=null);
	}

	public void Close(){
		closeFile();
		syncKeyFrame = true;
	}

	public SYWMediaRecord(String path){
		newFile(path);
	}
	public int writeHeader(byte[] inbuf, int offset, int lens){
		if (fp!=null)
			try {
				fp.write(inbuf,offset,lens);
				return 0;
			} catch (IOException e) {
				// A header write failure closes and deletes the file, so isValued turns false.
				closeFile();  file.delete();
			}
		return -1;
	}

	int newFile(String pathName){
		// Closes any earlier stream first; on failure fp stays null and isValued reports false.
		closeFile();
		try {
			file = new File(pathName);
			file.createNewFile();
		} catch (IOException e) {
			return -1;
		}
		try {
			fp = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return -1;
		}
		syncKeyFrame = true;
		return 0;
	}

	public int writeFrame(byte[] inbuf, int offset, int lens, int frametype){
		byte[] frameTitle = new byte[8];
		if (fp!=null) {
			switch (frametype) {
				case AVI_FRAME_TYPE_AUDIO: {
						byte[] frame = "01wb".getBytes();
						System.arraycopy(frame,0, frameTitle,0,4);
					}
					break;
				case AVI_FRAME_TYPE_VFRAME:{
						byte[] frame = "00dc".getBytes();
						System.arraycopy(frame,0, frameTitle,0,4);
					}
					break;
				case AVI_FRAME_TYPE_VKEYFRAME:{
						byte[] frame = "00db".getBytes();
						System.arraycopy(frame,0, frameTitle,0,4);
					}
					break;
				default:
					// Dummy and unknown frames are skipped but still return 0.
					return 0;
			}

			// 录制从关键帧开始
			if (syncKeyFrame) {
				if (frametype != AVI_FRAME_TYPE_VKEYFRAME)
					return 0;
				syncKeyFrame = false;
			}
			JCType.int2byte(lens, frameTitle, 4);
			try {
				fp.write(frameTitle);
				fp.write(inbuf, offset, lens);
				return 0;
			} catch (IOException e) {
					// A frame write failure closes the file but leaves it on disk.
					closeFile();
			}
		}
		return -1;
	}
	/**
	 * Returns -1 when no stream is open or closing fails.
	 */
	int closeFile(){
		try {
			if (fp!=null) {
				fp.close();
				fp = null;
			}else return -1;
		} catch (IOException e) {  return -1;}
		return 0;
	}

}

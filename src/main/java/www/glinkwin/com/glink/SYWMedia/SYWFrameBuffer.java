/*
 * Keeps a fixed ring of reusable frame buffers between a writer that calls in and a reader that
 * calls get and then free. widx and ridx only grow and are mapped to slots modulo the ring size,
 * so widx - ridx is the number of queued frames.
 */
package www.glinkwin.com.glink.SYWMedia;

import java.util.ArrayList;

public class SYWFrameBuffer {
	long ridx=0,widx=0;
	ArrayList<Frame> frameList = new ArrayList<Frame>();


	public class Frame {
		public byte[] buffer;
		public int data_lens=0;
		public int type;
		public long date;
		public Frame(int  bufsize){
			this.buffer = new byte[bufsize];
		}
	}

	/**
	 * bufsize 每帧缓冲大小
	 * bufcnt 帧数
	 */
	public SYWFrameBuffer(int bufsize, int bufcnt){
		for (int i = 0; i < bufcnt; i++) {
			frameList.add(new Frame(bufsize));
		}
	}

	/**
	 * Returns the oldest queued frame without consuming it, or null when empty; free must be
	 * called afterwards before that slot can be reused.
	 */
	public Frame get(){
		if (widx-ridx>0){
			return frameList.get((int) (ridx % frameList.size()));
		}
		return null;
	}
	public void free(){
		if (ridx<widx) ridx++;
	}

	public boolean in(byte[] inbuf,int offset,int lens,long date,int type){
		// Full when widx - ridx equals the slot count; e.g. 4 slots, widx 5, ridx 2 holds 3 frames
		// and the next write goes to slot 1.
		if (widx-ridx<frameList.size()){
			Frame frame = frameList.get((int) (widx % frameList.size()));
			if (frame.buffer.length<lens) frame.buffer = new byte[lens];
			System.arraycopy(inbuf,offset, frame.buffer,0,lens);
			frame.data_lens = lens;
			frame.type = type;
			frame.date = date;
			widx++;
			return   true;
		}
		return false;
	}
}

/*
 * Wraps a native decoder held by the int handle pobj, which the constructor creates and destroy
 * releases, and feeds it byte buffers from a given offset. Every decode method loops over a native
 * decode step. That step returns -1 on failure, after which the decoder is reset to the stored
 * size, or packs the next offset in its low 24 bits and a status in its top byte. On a size
 * change, the new width and height are read back into videow and videoh. Output goes to
 * caller-visible YUV arrays, into the bitmap with a Handler message, or is fetched afterwards
 * through getYUVFrame.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpeg {
    public Bitmap bitmap;
    public static final int MSG_PICTURE_OK=1;

    public int    videow;//视频流宽度
    public int    videoh;//视频流高度

    /**
     * Native decoder handle; 0 means none exists or it has been freed, and destroy relies on that.
     */
    public int pobj=0;
    private native int ffmpegNew(int w, int h);//创建解码器
    private native int ffmpegFree(int pobj);//释放资源
    private native int ffmpegGetSize(int pobj);//获取视频宽度、高度
    private native int ffmpegDecoder(int pobj,byte[] recvbuffer,int offset, int length,Bitmap bmp);//解码
    private native int ffmpegReset(int pobj,int w, int h);//重置解码器
    private native int ffmpegDecoderYUV(int pobj,byte[] recvbuffer,int offset, int length,byte[] y_frame,byte[] u_frame,byte[] v_frame);//解码

    private native int ffmpegDecoderFrameYUV(int pobj,byte[] recvbuffer,int offset, int length);//解码
    private native int ffmpegGetYUV(int pobj,byte[] y_frame,byte[] u_frame,byte[] v_frame);//获取YUV数据

    public byte[] y_frame=null;
    public byte[] u_frame=null;
    public byte[] v_frame=null;


    static {
        System.loadLibrary("ssudp");
    }

    /**
     * The decoder(byte[],int,int) path gives native code no output arrays, so its decoded planes
     * are copied out here into the caller's arrays.
     */
    public int getYUVFrame(byte[] y_frame,byte[] u_frame,byte[] v_frame){
        return ffmpegGetYUV(pobj,y_frame,u_frame,v_frame);
    }
    public FFmpeg(int w,int h,boolean yuvcopy)
    {
        videow=w;
        videoh=h;
        pobj=ffmpegNew(videow, videoh);
        // Plane sizes are fixed rather than taken from w and h: each chroma plane is a quarter of
        // the luma plane (1280*240 against 1280*960).
        y_frame=new byte[1280*960];
        u_frame=new byte[1280*240];
        v_frame=new byte[1280*240];
    }
    public FFmpeg(int w,int h)
    {
        videow=w;
        videoh=h;
        pobj=ffmpegNew(videow, videoh);

    }

    @Override
    protected void finalize() {
        Log.i("ffmpeg", "destroy");
    }


    public void destroy()
    {
        // Zeroing the handle makes a repeated destroy call do nothing.
        if (pobj != 0) {
            ffmpegFree(pobj);
            pobj = 0;
        }
    }
    public int decoder(byte[] data,int offset, int length)
    {

        int decodeok;
        // length is compared with offset, so it acts as an end index into data rather than a count
        // from offset.
        while (offset<length){
            decodeok=ffmpegDecoderFrameYUV(pobj, data, offset, length);
            if(decodeok == -1){
                ffmpegReset(pobj, videow, videoh);
                return -1;
            }else{
                // Example: 0x010001F4 gives the next offset 0x1F4 (500) and status 0x01000000, a
                // finished frame.
                offset= decodeok&0x00ffffff;
                // Any status other than frame-done or size-change keeps the loop going from the
                // new offset.
                switch(decodeok&0xff000000){
                    case 0x01000000://图片解码OK
                    {
                        return 0x01000000 | offset; //回调为一帧图片解码OK
                    }

                    case 0x02000000://分辨率发生改变
                    {
                        int wh = ffmpegGetSize(pobj);
                        // The size comes packed: 0x050002D0 yields width 1280 (high 16 bits) and
                        // height 720 (low 16 bits).
                        videow = wh >> 16;
                        videoh = 0xffff & wh;
                        // The caller gets the status in the top byte and the resume offset in the
                        // low 24 bits, so it can call again from there.
                        return 0x02000000 | offset; //回调为反回分辨率改变
                    }

                    default:
                        break;
                }
            }
        }
        // Reached only when the buffer is used up with no frame or size change; the bare offset
        // has a zero top byte.
        return offset;
    }

    public int decoder2yuvframe(byte[] data,int offset, int length)
    {
        int decodeok;
            while (offset<length){
                // Same loop as decoder(byte[],int,int), but native code writes the planes straight
                // into y_frame, u_frame and v_frame, which only the three-argument constructor
                // allocates.
                decodeok=ffmpegDecoderYUV(pobj, data, offset, length, y_frame, u_frame, v_frame);
        if(decodeok == -1){
            ffmpegReset(pobj, videow, videoh);
            return -1;
        }else{
            offset= decodeok&0x00ffffff;
            switch(decodeok&0xff000000){
                case 0x01000000://图片解码OK
                {
                    return 0x01000000 | offset; //回调为一帧图片解码OK
                }

                case 0x02000000://分辨率发生改变
                {
                    int wh = ffmpegGetSize(pobj);
                    videow = wh >> 16;
                    videoh = 0xffff & wh;
                    return 0x02000000 | offset; //回调为反回分辨率改变
                }

                default:
                    break;
            }
        }
            }
        return offset;
    }
    /**
     * Decodes the whole buffer from offset 0 into bitmap and posts MSG_PICTURE_OK, with the native
     * handle in arg1, for each finished frame; returns 0, or -1 after a reset.
     */
    public int decoder(byte[] data,int len,Handler handler)
    {
        int offset=0;
        int ret=0;
        int decodeok;
        while (offset<len){
            decodeok=ffmpegDecoder(pobj, data, offset, len, bitmap);
            if(decodeok == -1){
                ffmpegReset(pobj, videow, videoh);
                ret = -1;
                break;
            }else{
                offset= decodeok&0x00ffffff;
                switch(decodeok&0xff000000){
                    case 0://图片解码未结束
                        break;
                    case 0x01000000://图片解码OK
                            if(handler!=null){
                                Message msg=handler.obtainMessage();
                                msg.what=MSG_PICTURE_OK;
                                msg.arg1=pobj;
                                handler.sendMessage(msg);
                            }
                            break;
                    case 0x02000000://分辨率发生改变
                            // bitmap must already be non-null here, because this class never
                            // creates one before a size-change or same-size status arrives.
                            bitmap.recycle();
                            int wh=ffmpegGetSize(pobj);
                            videow=wh>>16;
                            videoh=0xffff&wh;
                            bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
                        break;
                    // Status 0x03 rebuilds the bitmap at the unchanged size, replacing the
                    // recycled one.
                    case 0x03000000://分辨率没有改变
                            bitmap.recycle();
                            bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
                        break;
                    default:
                        Log.i("ffmpeg","unknow error");
                        break;
                }
            }
        }
        return ret;
    }
}

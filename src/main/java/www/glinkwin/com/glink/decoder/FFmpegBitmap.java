/*
 * Same native decoder wrapper as FFmpeg, loading the same ssudp library, but it allocates an
 * ARGB_8888 bitmap at the starting size and fixed 1920-wide YUV buffers up front. decoder(data,
 * len, handler) decodes straight into that bitmap and swaps in a new one on size statuses.
 * decoder(data, offset, length) only reports frame and size-change statuses, packed with the
 * resume offset. destroy frees the native handle and drops the bitmap reference.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpegBitmap {
    public Bitmap bitmap;
    public static final int MSG_PICTURE_OK=1;

    public int    videow;//视频流宽度
    public int    videoh;//视频流高度

    public int pobj=0;
    private native int ffmpegNew(int w, int h);//创建解码器
    private native int ffmpegFree(int pobj);//释放资源
    private native int ffmpegGetSize(int pobj);//获取视频宽度、高度
    private native int ffmpegDecoder(int pobj,byte[] recvbuffer,int offset, int length,Bitmap bmp);//解码
    private native int ffmpegReset(int pobj,int w, int h);//重置解码器
    private native int ffmpegDecoderYUV(int pobj,byte[] recvbuffer,int offset, int length,byte[] y_frame,byte[] u_frame,byte[] v_frame);//解码

    private native int ffmpegDecoderFrameYUV(int pobj,byte[] recvbuffer,int offset, int length);//解码


    public byte[] y_frame=null;
    public byte[] u_frame=null;
    public byte[] v_frame=null;


    static {
        System.loadLibrary("ssudp");
    }

    public FFmpegBitmap(int w, int h)
    {
        videow=w;
        videoh=h;
        // Created before the native decoder, so the handler-based decoder has a target from its
        // first call.
        bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
        pobj=ffmpegNew(videow, videoh);

        // Chroma planes are a quarter of the luma plane (1920*270 against 1920*1080), independent
        // of w and h.
        y_frame=new byte[1920*1080];
        u_frame=new byte[1920*270];
        v_frame=new byte[1920*270];
    }

    @Override
    protected void finalize() {
        Log.i("ffmpeg", "destroy");
    }


    public void destroy()
    {
        if (pobj != 0) {
            ffmpegFree(pobj);
            pobj = 0;
            // The reference is cleared only while the handle is live and the bitmap is not yet
            // recycled; the bitmap itself is not recycled here.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap = null;
            }
        }
    }
    public int decoder(byte[] data,int offset, int length)
    {

        int decodeok;
        while (offset<length){
            decodeok=ffmpegDecoderFrameYUV(pobj, data, offset, length);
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
                        // No replacement is created on this path, so bitmap stays recycled after
                        // this return.
                        bitmap.recycle();
                        int wh = ffmpegGetSize(pobj);
                        // Example: a packed size of 0x07800438 gives 1920 by 1080.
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
     * Returns 0 once len bytes are consumed, or -1 after a failed step resets the decoder; frames
     * reach the Handler as MSG_PICTURE_OK with pobj in arg1.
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
                        // The old bitmap is recycled before it is replaced, so its pixel memory is
                        // released promptly.
                        bitmap.recycle();
                        int wh=ffmpegGetSize(pobj);
                        videow=wh>>16;
                        videoh=0xffff&wh;
                        bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
                        break;
                    case 0x03000000://分辨率没有改变
                        bitmap.recycle();
                        bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
                        break;
                    // Unrecognized statuses are only logged, and the loop continues from the
                    // returned offset.
                    default:
                        Log.i("ffmpeg","unknow error");
                        break;
                }
            }
        }
        return ret;
    }
}

/*
 * Wraps native voice codec handles for one SSUDPClient: the constructor creates an iLBC encoder
 * and decoder, and destroy frees both. Voice start, stop and token-sync control packets are built
 * here and sent through the client.
 */
package www.glinkwin.com.glink.ssudp;

import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

/**
 * 管理voip
 */
public class SSUDPVoip {

	static final byte TAGID_CMD_START_VOICE = 0x19;
	static final byte TAGID_CMD_START_VOICEACK = 0x1a;
	static final byte TAGID_CMD_STOP_VOICE = 0x1b;
	static final byte TAGID_CMD_STOP_VOICEACK = 0x1c;
	/**
	 * Shared by all instances and incremented on each sync, so every sync sends a new token.
	 */
	private static int	tokenid = 1;
	private SSUDPClient mClient;
	int mDecoder;
	int mEncoder;
	
	public SSUDPVoip(SSUDPClient client) {

		mClient = client;
		mDecoder = ssudpVoipNewDecoder(VOIP_CODEC_TYPE_ILBC);
		mEncoder = ssudpVoipNewEncoder(VOIP_CODEC_TYPE_ILBC);
	}
	
	public void syncVoipTokenid(){
	      // Packet layout: tag 19 in byte 0, body length 8 in byte 1, zeros in bytes 2-7, token in
	      // bytes 8-11.
	      byte[] buffer = new byte[12];
	      Arrays.fill(buffer, (byte) 0);

	      byte TAGID_TOKEN_START_ID_ACK = 19;
	      byte ACK_BODY_LEN = 8;
	      buffer[0] = TAGID_TOKEN_START_ID_ACK;
	      buffer[1] = ACK_BODY_LEN;
	      JCType.int2byte(tokenid++, buffer, 8);
	      mClient.send(buffer);
	}
	
	public void setRemoteAudioEnable(boolean enable) {
		// Start sends all 8 bytes with body length 4; stop reuses the first four bytes with the
		// stop tag and length 0.
		byte[] buffer = {TAGID_CMD_START_VOICE, 4, 0,0, 2 ,0, 0,0 };
		if (enable) {
			mClient.send(buffer, 8);
		}
		else{
			buffer[0] = TAGID_CMD_STOP_VOICE;
			buffer[1] = 0;
			mClient.send(buffer, 4);
		}
		
	}
	
	/**
	 * Always decodes from offset 0 of inbuf, into bytes here or 16-bit samples below.
	 */
	public int Decoder(byte[] inbuf, int lens, byte[] outbuf) {
		return ssudpVoipDecoder(mDecoder, inbuf, 0, lens, outbuf);
	}
	
	public int Decoder(byte[] inbuf, int lens, short[] outbuf) {
		return ssudpVoipDecoderShort(mDecoder, inbuf, 0, lens, outbuf);
	}
	
	/**
	 * Native code encodes and sends on the client's pcsLink without resampling; AecEncoder also
	 * passes vgain.
	 */
	public int Encoder( short[] pcmbuf, int samples) {
		return ssudpVoipSend( mEncoder, mClient.pcsLink, pcmbuf, samples, 0);
	}
	
	public int AecEncoder(short[] pcmbuf, int samples, int vgain) {
		return ssudpVoipAecSend( mEncoder, mClient.pcsLink, pcmbuf, samples, 0, vgain);
	}
	
	static final byte VOIP_CODEC_TYPE_PCM = 1;
	static final byte VOIP_CODEC_TYPE_ILBC = 2;
	static final byte VOIP_CODEC_TYPE_ADPCM4 = 3;
	static final byte VOIP_CODEC_TYPE_ADPCM2 = 4;
	
	private native int ssudpVoipNewEncoder(int codecType);
	private native int ssudpVoipNewDecoder(int codecType);
	private native int ssudpVoipFreeCodec(int codec);
	private native int ssudpVoipSend(int encoder, int link, short[] pcmbuf, int samples, int resample);
	private native int ssudpVoipAecSend(int encoder, int link, short[] pcmbuf, int samples, int resample, int vgain);
	private native int ssudpVoipDecoder(int decoder, byte[] inbuf, int offset, int lens, byte[] ouf);
	private native int ssudpVoipDecoderShort(int decoder, byte[] inbuf, int offset, int lens, short[] ouf);
	
	/**
	 * The codec methods must not be used after both handles are freed.
	 */
	public void destroy() {
		ssudpVoipFreeCodec(mDecoder);
		ssudpVoipFreeCodec(mEncoder);
	}

}

package www.glinkwin.com.glink.ssudp;

/**
 * SSUDP 常量
 */
public class SSUDPConst {
	
	/*!!!!!!!!!!!!!!!! UDP Msg ID definition       UDP数据通道 !!!!!!!!!!!!!!!!*/
	/** UDP通道  音视频通道 */
	public final static int SSUDP_MSG_STREAM = (0x100 + 0);
	/** UDP通道  事件通道 */
	public final static int SSUDP_MSG_EVENT = (0x100 + 1);
	/** UDP通道  通讯通道 */
	public final static int SSUDP_MSG_CHANNEL = (0x100 + 2);
	/** UDP通道  连接通道 */
	public final static int SSUDP_MSG_LINKED = (0x100 + 3);
	
	/** UDP事件  目标主机断线(离线) */
	public final static int SSUDP_EVENT_HOST_OFFLINE = 0;
	/** UDP事件  连接状态变化 */
	public final static int SSUDP_EVENT_LINK_STS_CHANGE = 0+1;
	/** UDP事件  视讯服务器连接 */
	public final static int SSUDP_EVENT_ACCETP_CS = 1+1;
	/** UDP事件  远端视讯服务器关闭 */
	public final static int SSUDP_EVENT_REMOTE_CS_CLOSE = 2+1;
	/** UDP事件  主机视讯服务器关闭 */
	public final static int SSUDP_EVENT_CS_CLOSE = 3+1;
	/** UDP事件  SSUDP版本错误 */
	public final static int SSUDP_EVENT_SSUDP_VER_ERROR  = 4+1;
	/** UDP事件  目标主机连接满载 */
	public final static int SSUDP_EVENT_CONNECT_FULL  = 5+1;
	/** UDP事件  目标主机连接错误 */
	public final static int SSUDP_EVENT_CONNECT_ERROR  = 6+1;
	/** UDP事件  目标主机密码错误 */
	public final static int SSUDP_EVENT_CONNECT_PWD_ERROR  = 7+1;
	
	/** 应用逻辑状态 密码错误*/
	public final static int APPLKSTS_PWDERR = 10000001;
	/** 应用逻辑状态 设备离线*/
	public final static int APPLKSTS_OFFLINE = 1+APPLKSTS_PWDERR;
	
	/* stream event msg */
	/** 断开连接 */
	public final static int STREAM_DISCONNECT = -1;
	/** 空数据帧 */
	public final static int STREAM_NO = 0;
	/** 一帧数据 */
	public final static int STREAM_FRAME = 1;
	/** 帧头信息 */
	public final static int STREAM_HEADER = 1;
	/** 关键帧数据 */
	public final static int STREAM_KEYFRAME = 2;
	/** 普通帧数据  */
	public final static int STREAM_DATA = 2;
	
	/**
	 * STREAM_FRAME and STREAM_HEADER share the value 1, and STREAM_KEYFRAME and STREAM_DATA share
	 * 2, so a received value cannot tell them apart.
	 */
	public final static int STREAM_NORMAL = 0;

	/**
	 * SS_NOWAIT is 1 and SS_WAIT is 0.
	 */
	public final static int SS_NOWAIT = 1;
	public final static int SS_WAIT = 0;
	
	/*音频编码格式*/
	public final static int VOIP_CODEC_TYPE_PCM = 0x00000001;
	/**
	 * These are not all single bits: ADPCM4 (3) equals PCM|ILBC (1|2). Compare with == rather than
	 * testing them as a mask.
	 */
	public final static int VOIP_CODEC_TYPE_ILBC = 0x00000002;
	public final static int VOIP_CODEC_TYPE_ADPCM2 = 0x00000004;
	public final static int VOIP_CODEC_TYPE_ADPCM4 = 0x00000003;
	
	/* 命令标准 =================== main msg =======================*/ 
	public final static int EXTCMD_MAP_OLD = (3<<24);
	/** 应用逻辑状态 通知 */
	public final static int MSG_NOTIFY_INFO =  0x01;
	/** 子设备通知 */
	public final static int MSG_NOTIFY_SUBDEV =  0x02;
	/** 推送消息 */
	public final static int MSG_NOTIFY_PUSH =  0xf0;
	
	/**
	 * Channel numbers 0 and 1 are separate from the UDP message IDs above, which start at 0x100.
	 */
	public final static int UDP_CHANNEL_AUDIO = 0;
	public final static int UDP_CHANNEL_MOTER_CTRL = 1;
	/* 命令标准 =================== sub msg =======================*/ 
	/** 应用逻辑状态 空闲 */
	public final static int LKSTS_IDLE = 0;
	/** 应用逻辑状态 注册 */
	public final static int LKSTS_REGISTER = (0x01);
	/** 应用逻辑状态 穿透 */
	public final static int LKSTS_LINKING = (0x02);
	/** 应用逻辑状态 穿透成功 */
	public final static int LKSTS_P2P_LINKOK = (0x07);
	/** 应用逻辑状态 穿透认证中 */
	public final static int LKSTS_P2P_IDFING = (0x08);
	/** 应用逻辑状态 穿透认证成功 */
	public final static int LKSTS_P2P_IDFOK = (0x09);
	/** 应用逻辑状态 接收视频  远控NOW*/
	public final static int LKSTS_VIDEO_NOW = (0x0A);
	/** 应用逻辑状态 接收视频  远控链路*/
	public final static int LKSTS_VIDEO_CLOUD = (0x0B);
	
	/*!!!!!!!!!!!!!!!! Tag ID definition       UDP通讯标头 !!!!!!!!!!!!!!!!*/
	public final static byte TAGID_UNKNOW = 0;
	/** 连接 UUID */
	public final static byte TAGID_CONNECT_UUID =1;
	/** 连接 UUID 回复 */
	public final static byte TAGID_CONNECT_UUIDACK =2;
	
	/** 实时视频 */
	public final static byte TAGID_CMD_REALVIDEO = 21;
	/** 回复实时视频 */
	public final static byte TAGID_CMD_REALVIDEOACK = 22;
	/** 停止实时视频 */
	public final static byte TAGID_CMD_STOP_REALVIDEO = 23;
	/** 停止实时视频回复 */
	public final static byte TAGID_CMD_STOP_REALVIDEOACK = 24;
	/** 开始语音 */
	public final static byte TAGID_CMD_START_VOICE = 25;
	/** 开始回放 */
	public final static byte TAGID_CMD_START_PLAYBACK = 26;
	/** 停止回放 */
	public final static byte TAGID_CMD_STOP_PLAYBACK = 28;
	/** 停止语音 */
	public final static byte TAGID_CMD_STOP_VOICE = 27;
	/** 云台转动 */
	public final static byte TAGID_CMD_MOTOR = 29;
	/** 更新报警配置信息 */
	public final static byte TAGID_CMD_UPDATE_ALARMCFG = 30;
	/** 更新报警配置信息 确认*/
	public final static byte TAGID_CMD_UPDATE_ALARMCFG_ACK = 31;
	/** 更新报警配置信息 错误 */
	public final static byte TAGID_CMD_UPDATE_ALARMCFG_ERR = 32;
	
	/** 通知 */
	public final static byte TAGID_NOTIFY =(byte)(0x60);
	/** 智能分析 区域 */
	public final static byte TAGID_IVS_REGION =(byte)(0x61);
	/** 智能分析 报警 */
	public final static byte TAGID_IVS_REGION_ALARM =(byte)(0x62);
	/** 媒体采集流 */
	public final static byte TAGID_MEDIASTREAM =(byte)(0x50);
	/** 视频 ID_DATA_VIDEO */
	public final static byte TAGID_VIDEO = (byte)(0x10);
	/** 视频帧 */
	public final static byte TAGID_VIDEO_FRAME = (byte)(0x0F);
	/** 视频关键帧 */
	public final static byte TAGID_VIDEO_KEYFRAME = (byte)(0x0E);
	/** 视频空帧 */
	public final static byte TAGID_VIDEO_DUMMYFRAME = (byte)(0x0D);
	/** 通知镜头启动 */
	public final static byte TAGID_NOTIFY_LENS =(byte)(0x10);
	/** 音频 */
	public final static byte TAGID_DATA_AUDIO =(byte)(0x10+1);
	/** 令牌ID */
	public final static byte TAGID_TOKENID = (byte)(0x12);
	/** 令牌ID 同步 */
	public final static byte TAGID_TOKEN_SYNC=(byte)(0x13);
	/** 令牌ID 同步回复 */
	public final static byte TAGID_TOKEN_SYNCACK=(byte)(0x14);
	/* =================== TAGID_OPTION_OLD !!!!!!!!!!!!!!!!!*/
	/** 命令 扩展命令 */
	public final static byte TAGID_EXTCMD = (byte)(0x81);
	/** 命令 透传命令 */
	public final static byte TAGID_TRANSMIT = (byte)(0x80);
	
	/* =================== Update APP !!!!!!!!!!!!!!!!!*/
	/** APP升级 开始 */
	public final static byte TAGID_UPDATE_APP_START =(byte)(0x70);
	/** APP升级 数据 */
	public final static byte TAGID_UPDATE_APP_DATA =(byte)(0x70+1);
	/** APP升级 错误 */
	public final static byte TAGID_UPDATE_APP_ERR =(byte)(0x70+2);
	/** APP升级 接收OK */
	public final static byte TAGID_UPDATE_APP_RECV_OK =(byte)(0x70+3);
	/** APP升级 完成，更新OK */
	public final static byte TAGID_UPDATE_APP_UPDATE_OK =(byte)(0x70+4);
	/* =================== FTP !!!!!!!!!!!!!!!!!*/
	/** FTP 文件操作 */
	public final static byte TAGID_FTP_FILEOP =(byte)(0x2E);
	/** FTP 文件操作 成功回复 */
	public final static byte TAGID_FTP_FILEOP_ACK_OK =(byte)(0x2E+1);
	/** FTP 路径列表 */
	public final static byte TAGID_FTP_LS =(byte)(0x29);
	/** FTP 回复路径列表 */
	public final static byte TAGID_FTP_LS_ACK =(byte)(0x29+1);
	/** FTP 文件下载 */
	public final static byte TAGID_FTP_DOWNLOAD =(byte)(0x30);
	/** FTP 文件下载结果 */
	public final static byte TAGID_FTP_DOWNLOAD_RESULT =(byte)(0x30+1);
	/** FTP 文件下载数据 */
	public final static byte TAGID_FTP_DOWNLOAD_DATA =(byte)(0x30+2);
	/** FTP 文件下载 取消 */
	public final static byte TAGID_FTP_DOWNLOAD_CANCEL =(byte)(0x30+3);
	/** FTP 文件上传 */
	public final static byte TAGID_FTP_UPLOAD =(byte)(0x39);
	/** FTP 文件上传结果 */
	public final static byte TAGID_FTP_UPLOAD_RESULT =(byte)(0x38);
	/** FTP 上传一包数据 */
	public final static byte TAGID_FTP_UPLOAD_DATA =(byte)(0x39+1);
	/** FTP 上传一包完成 */
	public final static byte TAGID_FTP_UPLOAD_COMPLETE =(byte)(0x39+2);
	/** FTP 文件上传 取消 */
	public final static byte TAGID_FTP_UPLOAD_CANCEL =(byte)(0x39+3);
	
	/**
	 * FTP_RESULT_* codes from 0x01 to 0x04 mean progress or success. Codes from 0x41 upward are
	 * errors.
	 */
	public final static byte FTP_RESULT_COMPLETE = 0x01;
	public final static byte FTP_RESULT_FILEDATA = 0x02;
	public final static byte FTP_RESULT_READY = 0x03;
	public final static byte FTP_RESULT_FILEINFO = 0x04;
	
	/**
	 * Several error values overlap tag IDs. FTP_RESULT_ERR_NOFILE (0x42) equals
	 * TAGID_FTP_FILEOP_ACK_ERR, so the field a byte came from decides its meaning.
	 */
	public final static byte FTP_RESULT_ERR_PATH = 0x41;
	public final static byte FTP_RESULT_ERR_NOFILE = 0x42;
	public final static byte FTP_RESULT_ERR_READ = 0x43;
	public final static byte FTP_RESULT_ERR_UNKNOW = 0x44;
	public final static byte FTP_RESULT_ERR_CANCEL = (byte) 0x45;
	/**
	 * This is derived from ERR_PATH: 0x41 + 5 = 0x46, which is one more than ERR_CANCEL (0x45).
	 */
	public final static byte FTP_RESULT_ERR_BUSY = (byte)FTP_RESULT_ERR_PATH+5;
	/**
	 * The values chain from ERR_BUSY: EXIST is 0x47, CREATE_FILE 0x48, WRITE_FILE 0x49 and IDLE
	 * 0x4A. Changing ERR_PATH moves all of them.
	 */
	public final static byte FTP_RESULT_ERR_EXIST = (byte)FTP_RESULT_ERR_BUSY+1;//重复
	public final static byte FTP_RESULT_ERR_CREATE_FILE = (byte)FTP_RESULT_ERR_BUSY+2;//创建失败
	public final static byte FTP_RESULT_ERR_WRITE_FILE = (byte)FTP_RESULT_ERR_BUSY+3;//写入失败
	public final static byte FTP_RESULT_ERR_IDLE = (byte)FTP_RESULT_ERR_BUSY+4;//非等待状态（非法调用）
	
	/**
	 * 0x2B follows TAGID_FTP_LS_ACK (0x29 + 1 = 0x2A). NOPATH is 0x2C and COMPLETE is 0x2D, which
	 * leaves 0x2E for FTP_FILEOP.
	 */
	public final static byte TAGID_FTP_LS_ACK_PATH_ERR = (byte)(0x2B);
	/** FTP 路径列表--没有文件 */
	public final static byte TAGID_FTP_LS_ACK_NOPATH =(byte)(0x2B+1);
	/** FTP 路径列表--完成 */
	public final static byte TAGID_FTP_LS_ACK_COMPLETE =(byte)(0x2B+2);
	/** FTP 操作--错误 */
	public final static byte TAGID_FTP_FILEOP_ACK_ERR = (byte)(0x42);

}

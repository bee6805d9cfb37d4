/*
 * Keeps one shared Apache Commons FTPClient behind a lazily created singleton and connects it to a
 * fixed LAN host with fixed credentials. connectServer must succeed before callers use the client
 * returned by getftp().
 */
package www.glinkwin.com.glink.Utils;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtils {
    private static String HOST_NAME = "192.168.8.1";
    private static final int    HOST_PORT      = 21;
    private static final String USER_NAME      = "username";
    private static final String USER_PASSWORD  = "password";

    /**
     * Created together with the singleton, so every caller of getftp() shares this one client and
     * its connection state.
     */
    private static FTPClient ftp = null;
    private static FTPUtils ftpUtils = null;

    /** 私有构造函数*/
    private FTPUtils(){
    }

    /** 单例模式*/
    public static FTPUtils getInstance() {
              if (ftpUtils == null) {
                      synchronized (FTPUtils.class) {
                              if (ftpUtils == null) {
                                      ftp = new FTPClient();
                                      ftpUtils = new FTPUtils();
                              }
                      }
              }
              return ftpUtils;
      }

    /** 判断连接结果*/
    public boolean connectServer(){
        boolean reply = false;
        if(ftp != null){
            ftp.setControlEncoding("utf-8");
            try {
                ftp.connect(HOST_NAME,HOST_PORT);
                ftp.login(USER_NAME,USER_PASSWORD);
                // The login result is not checked directly; the reply code read here is the
                // server's answer to the login, and any non-2xx code drops the connection.
                int replyCode = ftp.getReplyCode();
                if(!FTPReply.isPositiveCompletion(replyCode)){
                    ftp.disconnect();
                }else {
                    // Passive mode makes the client open the data connections itself.
                    ftp.enterLocalPassiveMode();
                    reply = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed login leaves the control connection open; it is closed here.
                try {
                    if (ftp.isConnected())
                        ftp.disconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return reply;
    }

    public FTPClient getftp(){
        return ftp;
    }

}

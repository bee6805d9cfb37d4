package www.glinkwin.com.glink.ssudp;

/**
 * One device's connection settings. ssudpNewClient reads these fields by name, so they are the
 * contract with the native library.
 */
public class ClientConfig {
    public String strcid;
    public String strpwd;
    public String struuid;
    /**
     * The constructor does not set this, so it stays 0 until assigned.
     */
    public int self_addr_ip;

    public ClientConfig(String strcid, String strpwd, String struuid) {
        this.strcid = strcid;
        this.strpwd = strpwd;
        this.struuid = struuid;
    }
}

package www.glinkwin.com.glink.ui;

import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

/**
 * The local half of the cloud disk: the files downloaded from a device.
 */
public class LocalFileListMgr extends Fragment {
    private SSUDPClient mClient;
    private SSUDPFtp ssudpFtp;

    public LocalFileListMgr(SSUDPClient client, SSUDPFtp ftp) {
        mClient = client;
        ssudpFtp = ftp;
    }

    /**
     * The files in dir whose names end in ext, sorted; bare names, or whole paths when fullPath is
     * set. Empty when dir is missing.
     */
    public static ArrayList<String> getFileList(String dir, String ext, boolean fullPath) {
        ArrayList<String> names = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(ext))
                    names.add(fullPath ? f.getPath() : f.getName());
            }
        }
        Collections.sort(names);
        return names;
    }
}

package www.glinkwin.com.glink.wifiapcamera;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

public class CFile {

    public static String filePath;

    private File file;

    public CFile() {
        super();
        // The static path is reassigned by every new instance.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/\ufffd\ufffd\u052d\ufffd\ufffd\u01b5/";
        file = new File(filePath);
        if (!file.exists()) {
            Log.i("file", filePath);
            if (file.mkdirs()) {
                Log.i("file ok", filePath);
            }
        }
    }

    /*
     * Adds the names of files whose upper-cased extension equals fex;
     * returns 0 if the directory does not exist, otherwise 1.
     */
    public int getFileList(List<String> data, String fex) {

        if (file.exists()) {
            File[] files = file.listFiles();
            // listFiles() returns null for a plain file or on an I/O error: nothing is listed.
            if (files == null)
                return 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // 判断文件名的类型
                    String fileName = files[i].getName();

                    int index = fileName.lastIndexOf('.');
                    // Skips names with no dot or a trailing dot, so an empty extension is never
                    // compared; "a.jpg" gives index 1 and extension "JPG".
                    if (index > -1 && index < (fileName.length() - 1)) {
                        String fileEx = fileName.substring(index + 1).toUpperCase();
                        // Only the file's extension is upper-cased, so fex must already be upper
                        // case to match.
                        if (fileEx.equals(fex))
                            data.add(files[i].getName());
                    }

                } else if (files[i].isDirectory()) {
                }
            }

            return 1;
        }
        return 0;
    }

}

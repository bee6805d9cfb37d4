/*
 * Copies every entry of a zip asset into a target folder, streaming each file through one 8 KB
 * buffer. Paths are made canonical first, so an entry whose name climbs out of the folder, such as
 * ../x, stops the whole unpack with an IOException. Files already present are kept unless
 * overwrite is set.
 */
package www.glinkwin.com.glink.zip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file from the app's assets into a folder.
 */
public class Unzip {

    public static void unZip(Context ctx, String assetName, String outputDir, boolean overwrite) throws IOException {
        File root = new File(outputDir).getCanonicalFile();
        InputStream in = ctx.getAssets().open(assetName);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buf = new byte[8192];
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                File f = new File(root, e.getName()).getCanonicalFile();
                // Adding the separator also rejects a sibling such as /out-old when root is /out,
                // and rejects an entry that resolves to the root itself.
                if (!f.getPath().startsWith(root.getPath() + File.separator))
                    throw new IOException("entry outside the folder: " + e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                if (f.exists() && !overwrite)
                    continue;
                // getParentFile is not null here, because the check above placed f under root.
                f.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(f);
                try {
                    int n;
                    while ((n = zip.read(buf)) > 0)
                        out.write(buf, 0, n);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}

package standin.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A robot's SD card: a folder that stands for /mnt/sdmmc, with the folders and the alarm
 * configuration (rtmsg/rtmsg.cfg) that its firmware starts with.
 */
final class Store {
    static final String ROOT = "/mnt/sdmmc";
    final File dir;

    Store(File dir) throws IOException {
        this.dir = dir;
        for (String d : new String[] {"rtmsg", "sound", "usr/camphoto", "usr/camvideo", "usr/document", "usr/photo", "usr/video"})
            new File(dir, d).mkdirs();
        File cfg = new File(dir, "rtmsg/rtmsg.cfg");
        if (!cfg.exists()) {
            try (FileOutputStream out = new FileOutputStream(cfg)) {
                out.write(defaultDetection());
                out.write(alarmRule(0x7f, 0x2001, 8 * 3600, 20 * 3600, 1 | 2 | 4 | 8, 3, "ding.pcm"));
            }
        }
    }

    /** The file for a path on the card, or null when the path leaves the card. */
    File file(String path) throws IOException {
        if (!path.equals(ROOT) && !path.startsWith(ROOT + "/"))
            return null;
        File f = new File(dir, path.substring(ROOT.length())).getCanonicalFile();
        String base = dir.getCanonicalPath();
        return f.getPath().equals(base) || f.getPath().startsWith(base + File.separator) ? f : null;
    }

    /** Detection settings (192 bytes): motion and person detection on, a region inside 1280x720. */
    private static byte[] defaultDetection() {
        byte[] b = new byte[192];
        Session.putInt(b, 0, 1);      // version
        Session.putInt(b, 4, 192);    // length
        Session.putInt(b, 56, 1);     // motion detection
        Session.putInt(b, 60, 1280);
        Session.putInt(b, 64, 720);
        Session.putInt(b, 108, 1);    // person detection
        Session.putInt(b, 112, 1280);
        Session.putInt(b, 116, 720);
        Session.putInt(b, 120, 1);    // region
        int[] corners = {160, 90, 1120, 90, 1120, 630, 160, 630};
        for (int i = 0; i < corners.length; i++)
            Session.putInt(b, 124 + 4 * i, corners[i]);
        return b;
    }

    /** One alarm rule (160 bytes) with its position-weighted checksum at 156. */
    static byte[] alarmRule(int weekBits, int mode, int start, int end, int funmask, int repeat, String sound) {
        byte[] b = new byte[160];
        int[] fields = {weekBits, mode, start, end, funmask, repeat, 0};
        for (int i = 0; i < fields.length; i++)
            Session.putInt(b, 4 * i, fields[i]);
        byte[] name = sound.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, b, 28, Math.min(128, name.length));
        int sum = 0;
        for (int i = 0; i < b.length; i++)
            sum += b[i] * i;
        Session.putInt(b, 156, sum);
        return b;
    }
}

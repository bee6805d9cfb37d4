package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The robot's camera: a short H.264 clip (320x180, 25 fps, a key frame each second, made once
 * with Debian's ffmpeg from its test pattern) played in a loop, one access unit per frame.
 */
public final class Camera {
    static final int FPS = 25;
    private static List<byte[]> frames;

    private Camera() {
    }

    /** The clip's access units in order; each begins with an access unit delimiter. */
    public static synchronized List<byte[]> frames() throws IOException {
        if (frames == null) {
            byte[] clip;
            try (InputStream in = Camera.class.getResourceAsStream("clip.h264")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                clip = out.toByteArray();
            }
            List<Integer> starts = new ArrayList<Integer>();
            for (int i = 0; i + 3 < clip.length; i++) {
                if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1 && (clip[i + 3] & 0x1f) == 9)
                    starts.add(i > 0 && clip[i - 1] == 0 ? i - 1 : i);
            }
            starts.add(clip.length);
            frames = new ArrayList<byte[]>();
            for (int i = 0; i + 1 < starts.size(); i++) {
                byte[] au = new byte[starts.get(i + 1) - starts.get(i)];
                System.arraycopy(clip, starts.get(i), au, 0, au.length);
                frames.add(au);
            }
        }
        return frames;
    }

    /** True when the access unit holds an IDR picture, so decoding can start from it. */
    public static boolean isKeyFrame(byte[] au) {
        for (int i = 0; i + 3 < au.length; i++) {
            if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1f) == 5)
                return true;
        }
        return false;
    }
}

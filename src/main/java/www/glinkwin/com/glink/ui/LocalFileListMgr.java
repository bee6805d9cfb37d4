/*
 * Browses the device's folder under the user path for its strcid, enters subfolders, opens files
 * and deletes checked ones. The list of row maps is shared with LocalFileListAdapter, which shows
 * it and reports checks through sendStatu and clicks through mOnItemClick. Each change rebuilds
 * the rows with listDir and notifies the adapter. dir and deep track the current folder and its
 * depth below root.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.LocalFileListAdapter;

/**
 * The local half of the cloud disk: the files downloaded from a device, in its folder on the
 * phone. Folders open, a recording plays, a picture opens in the system viewer, checked files are
 * deleted.
 */
public class LocalFileListMgr extends Fragment implements LocalFileListAdapter.CheckboxListener, View.OnClickListener {
    private SSUDPClient mClient;
    private SSUDPFtp ssudpFtp;
    /**
     * Row maps hold flags as the strings "yes" and "no", compared with equals.
     */
    private final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private LocalFileListAdapter adapter;
    private File root;
    private File dir;
    /**
     * Levels below root; 0 means root, where no ".." row is added.
     */
    private int deep;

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
        // listFiles gives null when the path is missing or not a folder. endsWith is
        // case-sensitive, so ".jpg" misses "A.JPG", and the String sort puts capitals first.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_filemgr_remote, container, false);
        view.findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        // Only delete is wired here; download is hidden.
        view.findViewById(R.id.img_download).setVisibility(View.GONE);
        view.findViewById(R.id.img_delete).setOnClickListener(this);
        // Each new view starts at the device's root folder.
        root = new File(FilePathManager.getInstance().getUsrPath(mClient.clientCfg.strcid));
        dir = root;
        deep = 0;
        adapter = new LocalFileListAdapter(getActivity(), list);
        adapter.setCheckboxListener(this);
        adapter.setOnItemClickListener(mOnItemClick);
        ((ListView) view.findViewById(R.id.filelist)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt whenever the fragment resumes, so files changed meanwhile are shown.
        listDir();
    }

    /** Rows of the folder: ".." below the top, then folders and files by name. */
    private void listDir() {
        list.clear();
        // The ".." row has no File; row reads f only for files, so null is fine there.
        if (deep > 0)
            list.add(row("..", true, null));
        File[] files = dir.listFiles();
        if (files != null) {
            // Folders come before files, then names in case-sensitive order: folders "b" and "A"
            // with file "a.jpg" give A, b, a.jpg.
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
            for (File f : files)
                list.add(row(f.getName(), f.isDirectory(), f));
        }
        adapter.notifyDataSetChanged();
    }

    private HashMap<String, Object> row(String name, boolean isdir, File f) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("filename", name);
        map.put("isdir", isdir ? "yes" : "no");
        map.put("isChecked", "no");
        map.put("deep", deep);
        map.put("process", 0);
        if (!isdir) {
            // Seconds since the epoch, from lastModified's milliseconds.
            map.put("ctime", f.lastModified() / 1000);
            map.put("filesize", f.length());
        }
        return map;
    }

    private final LocalFileListAdapter.OnItemClickListener mOnItemClick = new LocalFileListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(int position, String filename) {
            // Position -1 is treated as a folder row: ".." to go up or a name to enter.
            if (position == -1) {
                if (filename.equals("..")) {
                    // ".." exists only when deep > 0, so this path never climbs above root.
                    dir = dir.getParentFile();
                    deep--;
                } else {
                    dir = new File(dir, filename);
                    deep++;
                }
                listDir();
                return;
            }
            open(new File(dir, filename));
        }
    };

    private void open(File f) {
        String name = f.getName();
        // The extension keeps its dot: "rec.AVI" gives ".AVI". ".avi" is compared ignoring case,
        // the other lists by exact contains, and a name with no dot gives "".
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        Intent intent;
        if (ext.equalsIgnoreCase(".avi")) {
            intent = new Intent(getActivity(), AviFilePlayer.class).putExtra("fileName", f.getPath());
        } else if (LocalFileListAdapter.movFileEixt.contains(ext)) {
            intent = new Intent(getActivity(), VideoViewIntent.class).putExtra("fileName", f.getPath());
        } else if (LocalFileListAdapter.photoFileEixt.contains(ext)) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/*");
        } else {
            // Other types do nothing.
            return;
        }
        startActivity(intent);
    }

    @Override
    public void sendStatu(boolean checked, int position) {
        // position indexes the shared list, including the ".." row at 0 below root, as the adapter
        // sees it.
        list.get(position).put("isChecked", checked ? "yes" : "no");
    }

    /** Deletes the checked files. */
    @Override
    public void onClick(View v) {
        // Folders are skipped even when checked; the rebuild that follows clears every check.
        for (HashMap<String, Object> map : list) {
            if (map.get("isdir").equals("no") && map.get("isChecked").equals("yes"))
                new File(dir, map.get("filename").toString()).delete();
        }
        listDir();
    }
}

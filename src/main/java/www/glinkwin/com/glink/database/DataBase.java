/*
 * A singleton holding two SQLite databases, each opened on first use, reopened when
 * FilePathManager's path for it changes, and given its table when opened. Devices are rows keyed
 * by cid, and messages are unique per cid and date. deviceInit and addDevice store the application
 * context used for the per-install uuid and make sure each saved device has a client in
 * SSUDPClientGroup. deleteDevice removes the row, the device's messages and its client.
 */
package www.glinkwin.com.glink.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * The saved devices and their alarm messages, in SQLite files at FilePathManager's database
 * paths. Every saved device also stands in SSUDPClientGroup as a client, added and removed here.
 */
public class DataBase {
    private static DataBase singleton = null;
    private Context context;
    private SQLiteDatabase deviceDb;
    private SQLiteDatabase pushMsgDb;

    public static DataBase getInstance() {
        if (singleton == null) {
            singleton = new DataBase();
        }
        return singleton;
    }

    private SQLiteDatabase devices() {
        // The path is checked on every call, so a changed FilePathManager.deviceDatabaseName opens
        // the new file on next use.
        if (deviceDb == null || !deviceDb.getPath().equals(FilePathManager.deviceDatabaseName)) {
            deviceDb = SQLiteDatabase.openOrCreateDatabase(FilePathManager.deviceDatabaseName, null);
            deviceDb.execSQL("CREATE TABLE IF NOT EXISTS device (cid TEXT PRIMARY KEY, name TEXT, pwd TEXT, msgid INTEGER DEFAULT 0)");
        }
        return deviceDb;
    }

    private SQLiteDatabase pushMsgs() {
        if (pushMsgDb == null || !pushMsgDb.getPath().equals(FilePathManager.pushMsgDatabaseName)) {
            pushMsgDb = SQLiteDatabase.openOrCreateDatabase(FilePathManager.pushMsgDatabaseName, null);
            pushMsgDb.execSQL("CREATE TABLE IF NOT EXISTS pushmsg (cid TEXT, filedate INTEGER, read INTEGER, isdel INTEGER, isdown INTEGER,"
                    + " type INTEGER, date INTEGER, videooffset INTEGER, msgtext TEXT, imagename TEXT, videoname TEXT, UNIQUE (cid, date))");
        }
        return pushMsgDb;
    }

    /** The id this install shows to devices, made once and kept. */
    private String uuid() {
        // Kept in its own "DataBase" preferences. context must already be set, which deviceInit
        // and addDevice do before they call this.
        SharedPreferences sp = context.getSharedPreferences("DataBase", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit stores the new id before returning, so later calls read the same id back.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    private static SSUDPClient findClient(String cid) {
        SSUDPClientGroup.getInstance();
        for (SSUDPClient c : SSUDPClientGroup.clientArrayList) {
            // Matches on strcid exactly and returns the first match.
            if (c.clientCfg.strcid.equals(cid))
                return c;
        }
        return null;
    }

    /**
     * Adds every saved device that is not yet a client; true when this call loaded the saved
     * devices, false when they were already loaded.
     */
    public boolean deviceInit(Context ctx) {
        // first is true only while no context has been stored, that is, before any deviceInit or
        // addDevice in this process.
        boolean first = context == null;
        context = ctx.getApplicationContext();
        SSUDPClientGroup group = SSUDPClientGroup.getInstance();
        // Ordering by rowid adds clients in the order their rows were inserted. A device replaced
        // through addDevice gets a new rowid and moves to the end.
        Cursor c = devices().rawQuery("SELECT cid, name, pwd, msgid FROM device ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                String cid = c.getString(0);
                // Skipping cids that already have a client lets deviceInit run again without
                // adding duplicates.
                if (findClient(cid) != null)
                    continue;
                // The device's user paths are set up before its client is created.
                FilePathManager.initUsrPath(cid);
                // The client gets the saved msgid, so numbering continues from the stored value.
                group.add(context, c.getString(1), cid, c.getString(2), uuid(), c.getInt(3), 0);
            }
        } finally {
            c.close();
        }
        return first;
    }

    public void addDevice(Context ctx, String cid, String name, String pwd) {
        context = ctx.getApplicationContext();
        ContentValues v = new ContentValues();
        v.put("cid", cid);
        v.put("name", name);
        v.put("pwd", pwd);
        v.put("msgid", 0);
        // For a known cid, REPLACE overwrites name and pwd and resets msgid to 0. An existing
        // client is left as it is, because findClient finds it.
        devices().insertWithOnConflict("device", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        FilePathManager.initUsrPath(cid);
        if (findClient(cid) == null)
            SSUDPClientGroup.getInstance().add(context, name, cid, pwd, uuid(), 0, 0);
    }

    /** sqlSet is the SET part of the update, such as "msgid=3". */
    public void updateDevice(String cid, String sqlSet) {
        // sqlSet is inserted as text and only cid is bound, so the caller must pass a valid SET
        // clause.
        devices().execSQL("UPDATE device SET " + sqlSet + " WHERE cid=?", new Object[] {cid});
    }

    public void deleteDevice(String cid) {
        devices().delete("device", "cid=?", new String[] {cid});
        // The device's messages are removed together with the device.
        pushMsgs().delete("pushmsg", "cid=?", new String[] {cid});
        SSUDPClient client = findClient(cid);
        // A client can be missing, for example when the saved devices were never loaded.
        if (client != null)
            SSUDPClientGroup.getInstance().deleteClient(client);
    }

    /** The device's messages that are not deleted, newest first. */
    public List<Map<String, Object>> getPushMsgList(String cid) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Cursor c = pushMsgs().rawQuery("SELECT date, filedate, msgtext, read, imagename, videoname FROM pushmsg"
                + " WHERE cid=? AND isdel=0 ORDER BY date DESC", new String[] {cid});
        try {
            while (c.moveToNext()) {
                Map<String, Object> m = new HashMap<String, Object>();
                // Values are read as strings, so integer columns such as date come back as decimal
                // text, the form that updatePushMsg takes.
                m.put("date", c.getString(0));
                m.put("filedate", c.getString(1));
                m.put("msgText", c.getString(2));
                m.put("read", c.getString(3));
                m.put("imageName", c.getString(4));
                m.put("videoName", c.getString(5));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** sqlSet is the SET part of the update, such as "read=1". */
    public void updatePushMsg(String cid, String date, String sqlSet) {
        pushMsgs().execSQL("UPDATE pushmsg SET " + sqlSet + " WHERE cid=? AND date=?", new Object[] {cid, date});
    }

    /** Keeps a message once: a message already stored for that device and date is left as it is. */
    public void pushMsgInsert(String cid, int fileDate, int read, int isdel, int isdown, int type, int date,
                              int videoOffset, String msgText, String imageName, String videoName) {
        ContentValues v = new ContentValues();
        v.put("cid", cid);
        v.put("filedate", fileDate);
        v.put("read", read);
        v.put("isdel", isdel);
        v.put("isdown", isdown);
        v.put("type", type);
        v.put("date", date);
        v.put("videooffset", videoOffset);
        v.put("msgtext", msgText);
        v.put("imagename", imageName);
        v.put("videoname", videoName);
        // When a message with the same cid and date already exists, the new one is dropped and the
        // stored read and isdel flags stay unchanged.
        pushMsgs().insertWithOnConflict("pushmsg", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }
}

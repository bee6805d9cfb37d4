/*
 * Builds and creates the app's folder layout on external storage. initGlobalPath fixes the root
 * pathname from a folder name, derives the database, config, push and sound paths, and creates
 * those folders. Per-device paths have the form pathname/cid/subfolder, where the subfolder is
 * taken by index from usrFoderName. All paths live in static fields, so initGlobalPath must run
 * before any getter, or the results start with "null". The class also stores one serialized list
 * per cid in SharedPreferences and deletes folder trees recursively.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.util.Base64;

public class FilePathManager {
    private  static FilePathManager singleton = null;
    public static String rtmsgListName;
    /**
     * Getters pick entries by index from 0 to 5, so reordering this list changes every path;
     * getFacePhotoName, getUsrSetingPath and getRtmsgPath all use entry 0.
     */
    private static final ArrayList<String> usrFoderName = new ArrayList<String>(Arrays.asList(
            "rtmsg",
            "camvideo",
            "camphoto",
            "video",
            "photo",
            "document"
    ));
    private static String folderName=null;
    public static String pathname=null;
    public static String rtmsgCfgName = null;
    public static String deviceDatabaseName=null;
    public static String pushMsgDatabaseName = null;
    public static String usrPath=null;
    public static String soundPath = null;
    /**
     * An instance method, but it reads only static fields.
     */
    public  String getFacePhotoName(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(0)+"/face.jpg");
    }
    public String getUsrSetingPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(0));
    }
    public String getUsrPath(String cid){
        return (pathname+"/"+cid);
    }
    public static String getRtmsgPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(0));
    }
    public static String getCamVideoPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(1));
    }
    public static String getCamPhotoPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(2));
    }
    public String getVideoPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(3));
    }
    public String getPhotoPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(4));
    }
    public String getDocumentPath(String cid){
        return (pathname+"/"+cid+"/"+usrFoderName.get(5));
    }

    /**
     * mkdir creates one level only, so pathname must already exist, as initGlobalPath ensures;
     * folders that already exist are left as they are.
     */
    public static void initUsrPath(String cid) {
        File tmp = new File(pathname + "/" + cid + "/" );
        if (!tmp.exists()) {
            tmp.mkdir();
        }
        for (int i = 0; i < usrFoderName.size(); i++) {
            tmp = new File(pathname + "/" + cid + "/" + usrFoderName.get(i) + "/");
            if (!tmp.exists()) {
                tmp.mkdir();
            }
        }
    }

    public static void deleteUsrFolder(String cid){
        DeleteFile(new File(usrPath + "/" + cid + "/"));
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty folder. A null from
     * listFiles is treated like an empty folder.
     */
    public static void DeleteFile(File file) {
         if (file.exists()) {
            if (file.isFile()) {
                 file.delete();
             } else if (file.isDirectory()) {
                 File files[] = file.listFiles();
                 if (files == null || files.length == 0) {
                     file.delete();
                     return;
                 }
                 for (File filei : files) {
                         DeleteFile(filei);
                 }
                 file.delete();
             }
         }
     }
    /**
     * Also resets folderName, pathname and deviceDatabaseName, but leaves the other static paths
     * as they were.
     */
    public static void deleteDeviceDataBase(String pathName){
        folderName = pathName;
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+folderName;
        deviceDatabaseName = pathname + "/database/"+"device.db";

        File temp = new File(deviceDatabaseName);
        if(temp.exists()&&temp.isFile())
            temp.delete();
    }
    /**
     * Each cid has its own preferences file named "list" plus the cid; clear removes every key in
     * it.
     */
    public static void deleteListArray(Context context, String strcid){
        SharedPreferences sharedPreferences =context.getSharedPreferences("list"+strcid, Context.MODE_PRIVATE);
        if(sharedPreferences!=null)
        {
            sharedPreferences.edit().clear().commit();
        }
    }
    /**
     * The list is Java-serialized, Base64-encoded and stored under the key "list". A
     * non-serializable element throws an IOException, which is caught, so nothing is stored.
     */
    public static void saveListArray(Context context,ArrayList list,String strcid)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("list"+strcid, Context.MODE_PRIVATE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(list);
            String wordBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("list", wordBase64);
            editor.commit();
            Log.i("ok", "存储成功");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reverses saveListArray; any failure while decoding or reading returns null.
     */
    public static ArrayList readListArray(Context context, String strcid) {
        // 获取SharedPreferences对象
        SharedPreferences sharedPre = context.getSharedPreferences("list"+strcid, Context.MODE_PRIVATE);
        String wordBase64 = sharedPre.getString("list", "");
        // 将 wordBase64 解码
        byte[] base64Bytes = Base64.decodeBase64(wordBase64.getBytes());
        ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList alist = null;
        try {
            alist = (ArrayList) ois.readObject();
        } catch (Exception e) {
        }
        return alist;
    }

    /**
     * Folders are created parent first, because mkdir makes one level at a time. For pathName
     * "SmartDoorBH" the config path is the external storage root followed by
     * /SmartDoorBH/database/rtmsg.cfg.
     */
    public static void initGlobalPath(String pathName){
        folderName = pathName;
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+folderName;
        deviceDatabaseName =  pathname + "/database/"+"device.db";
        rtmsgCfgName = pathname + "/database/"+"rtmsg.cfg";
        pushMsgDatabaseName = pathname + "/database/pushmsg.db";
        usrPath =  pathname;
        soundPath = pathname+"/database/"+"sound";
        File temp = new File(pathname+"/");
        if(!temp.exists()){
            temp.mkdir();
        }
        temp = new File(pathname+"/database/");
        if(!temp.exists()){
            temp.mkdir();
        }
        temp = new File(soundPath);
        if(!temp.exists()){
            temp.mkdir();
        }
        temp = new File(usrPath+"/");
        if(!temp.exists()){
            temp.mkdir();
        }
    }

    public FilePathManager(){

    }

    /**
     * Created on the first call without locking; every instance reads the same static paths.
     */
    public static FilePathManager getInstance() {
        if (singleton == null) {
            singleton = new FilePathManager();
        }
        return singleton;
    }

}

/*
 * Fills a grid with one cell per device client, taken from the static list of SSUDPClientGroup
 * rather than from the list passed to the constructor. Each cell shows the device name, a status
 * text from the client, a cover photo loaded from file with a built-in fallback, a type icon
 * chosen from the first two characters of the device id, and a header colored by connection state.
 * A tap on the cover opens a viewer activity chosen from the build type, the id prefix, the tx433
 * field and the connection state. Every launched activity receives the row index as the
 * device_position extra, so the opened screen must look the device up in the same list.
 */
package www.glinkwin.com.glink.ui_adapter;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.BleDoor.BleDoor;
import www.glinkwin.com.glink.SDJ.RealViewSDJ;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.realvideo.RealView;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.realvideo.RealView3DJetway;
import www.glinkwin.com.glink.realvideo.RealViewOmkerTX433;
import www.glinkwin.com.glink.realvideo.RealViewSmartDoorTX433;
import www.glinkwin.com.glink.realvideo.RealViewVsafeTX433;
import www.glinkwin.com.glink.realvideo.RealViewYingLongTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Voice_call;

public class CameraGridViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Public so the owning screen can attach a handler. When one is set, it receives what = 1 with
     * arg1 = row position each time a cell's name header is tapped.
     */
    public Handler handler;
    private FileController fileController;

    public CameraGridViewAdapter(Context context, List<Map<String, Object>> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        fileController = FileController.getInstance();
    }

    @Override
    public int getCount() {
        // Count and items come from the shared client group, so the grid follows that group's list
        // on each data set refresh.
        return SSUDPClientGroup.getInstance().clientCounts();
    }

    @Override
    public Object getItem(int i) {
        return SSUDPClientGroup.getInstance().clientArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // A position beyond the current list size yields null here instead of an
        // IndexOutOfBoundsException.
        final SSUDPClient client = position < SSUDPClientGroup.clientArrayList.size() ? SSUDPClientGroup.clientArrayList.get(position) : null;
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.camera_gridviewitem, viewGroup, false);
            // Each new cell is sized to full width and to one third of the screen height reported
            // by FileController.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fileController.ScreenHeight(mContext) / 3));
            viewHolder.camera_type = (ImageView) convertView.findViewById(R.id.imageViewDeviceType);
            viewHolder.layout_device_name = (LinearLayout) convertView.findViewById(R.id.layout_device_name);
            viewHolder.frame_face = (ImageView) convertView.findViewById(R.id.image_backgroud);
            viewHolder.camera_name = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.camera_sts = (TextView) convertView.findViewById(R.id.camera_sts);
            viewHolder.image_play = (ImageView) convertView.findViewById(R.id.image_play);
            viewHolder.voice_call = (LinearLayout) convertView.findViewById(R.id.voice_call);
            viewHolder.cloud_disk = (LinearLayout) convertView.findViewById(R.id.cloud_disk);
            viewHolder.device_setting = (LinearLayout) convertView.findViewById(R.id.device_setting);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Clamps the remote id to at least the local one, so msgCounts is never negative. Remote 7
        // and local 9 give 0, and remote 12 and local 9 give 3.
        int remoteMsgid = client.device.remoteMsgid;
        int localMsgid = client.device.localMsgid;
        if (remoteMsgid < localMsgid) {
            remoteMsgid = localMsgid;
        }
        int msgCounts = remoteMsgid - localMsgid;
        String name = client.device.name;
        if (client != null) {
            viewHolder.camera_name.setText(client.device.name);
        }
        // An alarm title longer than three characters turns the name red. Shorter or empty titles
        // keep it white.
        if (client.device.strAlarmTitle.length() > 3) {
            viewHolder.camera_name.setTextColor(Color.RED);
        } else {
            viewHolder.camera_name.setTextColor(Color.WHITE);
        }

        BitmapDrawable bd;
        BitmapDrawable tpbd;
        String filename = client.device.strcid;
        // Ids starting with D1 or BH get the door placeholder, with the camera-door icon for D1
        // and the BLE door icon for BH. Any other prefix gets the video placeholder and the camera
        // icon. The id needs at least two characters or substring throws.
        if (filename.substring(0, 2).equals("D1") || filename.substring(0, 2).equals("BH")) {
            bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.door_default);
            if (filename.substring(0, 2).equals("D1")) {
                tpbd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_door_icon);
            } else {
                tpbd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ble_door_icon);
            }
        } else {
            bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_videobk);
            tpbd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_icon);
        }

        Bitmap typebitmap = tpbd.getBitmap();

        String strMD5FileName = client.device.name;
        // The cover file name is derived from clientCfg.strcid. When BitmapUtils returns null, the
        // placeholder chosen above is shown instead.
        String strCoverFileName = FilePathManager.getInstance().getFacePhotoName(client.clientCfg.strcid);
        Bitmap bdbitmap = BitmapUtils.getDeviceCover(strCoverFileName);

        Bitmap bitmap;
        if (bdbitmap == null) {
            bitmap = bd.getBitmap();
        } else {
            bitmap = bdbitmap;
        }

        viewHolder.frame_face.setImageBitmap(bitmap);
        viewHolder.camera_type.setImageBitmap(typebitmap);

        // The click looks the client up again by position at tap time, so it acts on whichever
        // client holds that index when tapped.
        viewHolder.frame_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(position);
                String tempstr = client.clientCfg.strcid.substring(0, 2);
                // The order of the tests sets precedence. A JETWAY build always opens
                // RealView3DJetway, whatever the device. After that, a BH id opens BleDoor, then a
                // non-null tx433 picks a build-specific TX433 viewer, then the D1 case applies,
                // then the generic case.
                if (ObveRa_2.type == ObveRa_2.JETWAY) {
                    Intent intent = new Intent(mContext, RealView3DJetway.class);
                    intent.putExtra("device_position", position);
                    mContext.startActivity(intent);
                } else if (tempstr.equals("BH")) {
                    Intent intent = new Intent(mContext, BleDoor.class);
                    intent.putExtra("device_position", position);
                    mContext.startActivity(intent);
                } else if (client.tx433 != null) {
                    // A tx433 client that is not connected ignores the tap.
                    if (client.isConnected) {
                        Intent intent = null;
                        if (ObveRa_2.type == ObveRa_2.YINGLONG) {
                            intent = new Intent(mContext, RealViewYingLongTX433.class);
                        } else if (ObveRa_2.type == ObveRa_2.OMKER) {
                            intent = new Intent(mContext, RealViewOmkerTX433.class);
                        } else if (ObveRa_2.type == ObveRa_2.SDJ) {
                            intent = new Intent(mContext, RealViewVsafeTX433.class);
                        } else {
                            intent = new Intent(mContext, RealViewSmartDoorTX433.class);
                        }
                        intent.putExtra("device_position", position);
                        mContext.startActivity(intent);
                    }
                } else if (tempstr.equals("D1")) {
                    // When not connected, D1 devices fall back to the BLE door screen instead of
                    // ignoring the tap.
                    if (isConnect(position)) {
                        Intent intent = new Intent(mContext, RealViewSDJ.class);
                        intent.putExtra("device_position", position);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, BleDoor.class);
                        intent.putExtra("device_position", position);
                        mContext.startActivity(intent);
                    }
                } else {
                    if (isConnect(position)) {
                        // A lens angle of 180 or more selects the 3D viewer, and anything less
                        // selects the flat RealView. A disconnected generic device ignores the
                        // tap.
                        if (client.device.lensAngle >= 180) {
                            Intent intent = new Intent(mContext, RealView3D.class);
                            intent.putExtra("device_position", position);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, RealView.class);
                            intent.putExtra("device_position", position);
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });

        viewHolder.layout_device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler != null) {
                    // Message.obtain takes a message from the shared pool, and arg1 carries the
                    // row index for the handler.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            }
        });

        viewHolder.voice_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The voice call screen opens whatever the connection state.
                Intent intent = new Intent(mContext, Voice_call.class);
                intent.putExtra("device_position", position);
                mContext.startActivity(intent);
            }
        });

        if (client != null) {
            if (client.bleDevice.isBle) {
            }
            // The status text is computed by the client each time the cell is bound, so it follows
            // the client's state at that moment.
            viewHolder.camera_sts.setText(client.getShowMsg(mContext));
        }

        if (client != null) {
            // Either a BLE link or a network connection gives the blue header. With neither, the
            // header is gray.
            if (client.bleDevice.bleConnected) {
                viewHolder.layout_device_name.setBackgroundColor(Color.rgb(40, 120, 247));
            } else if (client.isConnected) {
                viewHolder.layout_device_name.setBackgroundColor(Color.rgb(40, 120, 247));
            } else {
                viewHolder.layout_device_name.setBackgroundColor(Color.rgb(102, 102, 102));
            }
        } else {
            if (client.isConnected || client.bleDevice.bleConnected) {
                viewHolder.layout_device_name.setBackgroundColor(Color.rgb(40, 120, 247));
            } else {
                viewHolder.layout_device_name.setBackgroundColor(Color.rgb(102, 102, 102));

            }
        }
        return convertView;
    }

    /**
     * Reads the static list directly, so position must be in range or get throws.
     */
    private boolean isConnect(int position) {
        SSUDPClient client = SSUDPClientGroup.clientArrayList.get(position);

        return client.isConnected;
    }

    /**
     * Holds the views found once at inflation, so recycled cells skip the findViewById lookups.
     */
    class ViewHolder {
        TextView camera_name;
        TextView camera_sts;

        ImageView image_play;
        LinearLayout voice_call;
        LinearLayout cloud_disk;
        ImageView camera_type;


        ImageView frame_face;
        ImageView monitor_info;
        LinearLayout device_setting;
        LinearLayout layout_device_name;

    }
}

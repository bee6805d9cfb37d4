/*
 * Fragment that shows and edits one saved device, chosen by the "device_position" argument as an
 * index into SSUDPClientGroup's client list. onCreateView fills the name, CID and password fields
 * from that client's device record. It also wires a remove button that deletes the device from
 * DataBase and FilePathManager and then closes the host activity. onAttach registers the fragment
 * with the host Device_Setting activity, which later calls saveDeviceInfo to write the edited name
 * and password back to the client objects and the database, restarting the connection when the
 * password changed. onActivityResult turns a picked image into a scaled cover background and saves
 * it as the device's face photo JPEG.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_basic_setting extends Fragment implements Device_Setting.onSaveDeviceInfo
{
	private EditText device_name, device_cid, device_pwd;
	private Button device_remove;
	private LinearLayout device_cover;
	private ImageView pic_edit;// 面部照片
	private final int REQUEST_CODE_PICK_IMAGE = 1;
	/**
	 * Holds the last picked source image; it is recycled before a new pick replaces it and again
	 * right after its scaled copy is made.
	 */
	private Bitmap bitmap = null;
	/**
	 * Index into SSUDPClientGroup.getInstance().clientArrayList; every client lookup in this
	 * fragment goes through it.
	 */
	private int device_position;
	SSUDPClient client;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.device_basic_setting, container, false);
		// 获取传进来的值
		device_position = getArguments().getInt("device_position");
		Log.i("device_position", ":" + device_position);
		// Resolved once here; the remove dialog and onActivityResult use this cached client, while
		// saveDeviceInfo looks the entry up again by index.
		client = SSUDPClientGroup.getInstance().clientArrayList.get(device_position);

		device_name = (EditText) rootView.findViewById(R.id.device_name);
		device_cid = (EditText) rootView.findViewById(R.id.device_cid);
		device_pwd = (EditText) rootView.findViewById(R.id.device_pwd);
		device_remove = (Button) rootView.findViewById(R.id.device_remove);
		device_cover = (LinearLayout) rootView.findViewById(R.id.device_cover);

		final TextView textViewVersion = (TextView) rootView.findViewById(R.id.textViewVersion);
		textViewVersion.setText(SSUDPClientGroup.getInstance().clientArrayList.get(device_position).device.version);

		device_remove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(getString(R.string.str_set_remove_device_sure))
						.setCancelable(false).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// Removal is keyed by the device CID in both the database and
						// FilePathManager; finishing the activity then leaves the settings screen.
						DataBase.getInstance().deleteDevice(client.device.strcid);
						FilePathManager.deleteListArray(getContext(), client.device.strcid);
						getActivity().finish();
					}
				}).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		device_name.setText(client.device.name);
		device_cid.setText(client.device.strcid);
		device_pwd.setText(client.device.strpwd);

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// Matches REQUEST_CODE_PICK_IMAGE; a null Intent leaves the current cover and the saved
		// photo unchanged.
		case 1:
			if (data != null)
			{
				Uri uri = data.getData();
				// The previous source bitmap is recycled before the reference is replaced, so its
				// pixel memory is released.
				if (bitmap != null && !bitmap.isRecycled())
				{
					bitmap.recycle();
				}
				bitmap = BitmapUtils.getBitmap(getContext(), uri);

				int rw = 320;
				int rh = 180;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				float scale;
				// w / h is integer division, so it exceeds 1 only when the width is at least twice
				// the height: 1920x800 gives 2, scale 180/800 = 0.225, result 432x180; 640x480
				// gives 1, scale 320/640 = 0.5, result 320x240.
				if ((w / h) > 1)
				{
					scale = rh / (float) h;
				} else
				{
					scale = rw / (float) w;
				}
				Log.e("scale", ":" + scale);

				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// The matrix makes createBitmap return a scaled copy; the source is then recycled
				// because only dstmp is shown and saved.
				Bitmap dstmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
				bitmap.recycle();
				device_cover.setBackgroundDrawable(new BitmapDrawable(dstmp));
				// The scaled image is written as the device's face photo, with the path built by
				// FilePathManager from the CID.
				saveBitmap2Jpg(dstmp, FilePathManager.getInstance().getFacePhotoName(client.device.strcid));
				BitmapUtils.ReleaseImgResource(device_cover);
			}
			break;

		default:
			break;
		}
	}

	/*
	 * 将bitmap位图保存为bitmap JPEG格式.jpg
	 */
	public void saveBitmap2Jpg(Bitmap mBitmap, String pathName)
	{
		// 将要保存图片的路径
		File f = new File(pathName);
		// The same stream is used for compress, flush and close. A file that cannot be opened
		// ends the save; after that each step catches its own IOException, so a failure in one
		// step does not skip the later ones.
		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try
		{
			fOut.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			fOut.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// 响应保存的事件
		Device_Setting device_setting = (Device_Setting) activity;
		device_setting.setOnsaveDeviceInfoListener(this);
	}

	@Override
	public void saveDeviceInfo()
	{
		// The old password is read before the lines below overwrite it; comparing it afterwards
		// would always find the two equal and never restart the connection.
		String oldpwd = SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strpwd;
		SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strpwd = device_pwd.getText().toString();
		SSUDPClientGroup.getInstance().clientArrayList.get(device_position).device.strpwd = device_pwd.getText().toString();

		// Single quotes are doubled for the SQL string literal, e.g. a name O'Neil is stored as
		// 'O''Neil'.
		DataBase.getInstance().updateDevice(device_cid.getText().toString(), String.format("name='%s',pwd='%s'", device_name.getText().toString().replace("'", "''"), device_pwd.getText().toString().replace("'", "''")));
		// The in-memory name is updated only when the position is still inside the list.
		if (device_position < SSUDPClientGroup.getInstance().clientArrayList.size())
		{
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).device.name = device_name.getText().toString();
		}
		// 如果密码改变，重启连接
		if (oldpwd.equals(device_pwd.getText().toString()) == false)
		{
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strpwd = device_pwd.getText().toString();
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).reConfig(SSUDPClientGroup.getInstance().clientArrayList.get(device_position).clientCfg.strcid,
					device_pwd.getText().toString());
			SSUDPClientGroup.getInstance().clientArrayList.get(device_position).connectReset();
		}
	}
}

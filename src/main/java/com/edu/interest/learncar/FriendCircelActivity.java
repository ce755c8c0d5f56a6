package com.edu.interest.learncar;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.widget.SelectDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 发表考友圈说说
 */
public class FriendCircelActivity extends BaseActivity implements View.OnClickListener {

	public static final int CAMERA_REQUEST_CODE = 0;
	public static final int GALLERY_REQUEST_CODE = 1;
	private static final int SEND_SUCCESS = 1;
	private static final int SEND_FAIL = 2;
	private EditText content;
	private ImageView iv_img;

	private Uri imageUri;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_SUCCESS:
				dismissProgress();
				Toast.makeText(FriendCircelActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case SEND_FAIL:
				dismissProgress();
				Toast.makeText(FriendCircelActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	private String imageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_circle);
		((TextView) findViewById(R.id.tv_top_title)).setText("发表说说");
		TextView tv_send = (TextView) findViewById(R.id.tv_top_right);
		tv_send.setVisibility(View.VISIBLE);
		tv_send.setText("发布");
		findViewById(R.id.iv_back).setOnClickListener(this);
		tv_send.setOnClickListener(this);
		iv_img = (ImageView) findViewById(R.id.iv_img);
		content = (EditText) findViewById(R.id.content);
		iv_img.setOnClickListener(this);
		initUri();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_img:
			//选择图片与拍照对话框
			List<String> data = new ArrayList<>();
			data.add("相册");
			data.add("相机");
			final SelectDialog dialog = SelectDialog.build(this);
			dialog.setListData(data, new SelectDialog.OnSelectClickListener() {

				@Override
				public void onSelectClick(String key) {
					if ("相册".equals(key)) {
						choosePhoto();
					} else if ("相机".equals(key)) {
						takePhoto();
					}
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.tv_top_right: //点击发布
			String text = content.getText().toString();
			if (TextUtils.isEmpty(text) && TextUtils.isEmpty(imageUrl)) {
				Toast.makeText(this, "发布内容不能为空", Toast.LENGTH_SHORT).show();
				content.requestFocus();
			} else {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				String uid = sp.getString("id", "");
				send(uid, text, imageUrl);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 选择图片： 打开图库
	 */
	public void choosePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, GALLERY_REQUEST_CODE);
	}

	/**
	 * 拍照，照片写到imageUri
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	private File tempFile;

	//在Android7.0以上版本中应使用Content Provides来访问相机和相册
	private void initUri() {
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (hasSdcard()) {
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String filename = timeStampFormat.format(new Date());
			tempFile = new File(getExternalCacheDir(), filename + ".jpg");
			if (currentapiVersion < 24) {
				imageUri = Uri.fromFile(tempFile);
			} else {
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, tempFile.getName()); // Android 10+ refuses a _data path
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "请开启存储权限", Toast.LENGTH_SHORT).show();
				} else {
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				}
			}
		}
	}

	// 判断是否有外部存储设备sdcard
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void send(final String uid, final String text, final String imgurl) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String post = HttpUtils.post("http://app.drivehub.example:8080/drive-api/api/FriendCircle?uid=" + uid
							+ "&content=" + URLEncoder.encode(text, "utf8") + "&imgurl=" + URLEncoder.encode(imgurl, "utf8"));
					JSONObject json = new JSONObject(post);
					if ("00".equals(json.getString("code"))) {
						mHandler.obtainMessage(SEND_SUCCESS, "发布成功！").sendToTarget();
					} else {
						String msg = json.optString("msg");
						mHandler.obtainMessage(SEND_FAIL, TextUtils.isEmpty(msg) ? "发布失败！" : msg).sendToTarget();
					}
				} catch (Exception e) {
					mHandler.obtainMessage(SEND_FAIL, "发布失败！").sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 拍照和相册返回将照片显示出来并上传
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				Bitmap bit = null;
				if (requestCode == CAMERA_REQUEST_CODE) {
					bit = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
					if (tempFile.exists()) { //拍照原始图片删除
						tempFile.delete();
					}
				} else if (requestCode == GALLERY_REQUEST_CODE) {
					bit = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
				}
				if (bit != null) {
					File uploadFile = new File(getExternalCacheDir(), "upload_image.jpg");
					saveImage(bit, uploadFile);
					iv_img.setImageBitmap(BitmapFactory.decodeFile(uploadFile.getAbsolutePath()));
					uploadImage(uploadFile.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static final int MAX_IMAGE_WIDTH = 400;

	private void saveImage(Bitmap b, File file) {
		Bitmap dist = b;
		if (b.getWidth() > MAX_IMAGE_WIDTH) { //大于限制等比例缩小
			int to = MAX_IMAGE_WIDTH * b.getHeight() / b.getWidth();
			dist = Bitmap.createBitmap(MAX_IMAGE_WIDTH, to, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dist);
			c.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, dist.getWidth(), dist.getHeight()), new Paint());
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			dist.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void uploadImage(final String filePath) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String post = HttpUtils.upload("http://app.drivehub.example:8080/drive-api/file/img", filePath);
				if (post != null) {
					try {
						JSONObject json = new JSONObject(post);
						if ("00".equals(json.getString("code"))) { //上传成功
							imageUrl = json.getString("body");
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				imageUrl = ""; // 上传失败
			}
		}).start();
	}
}

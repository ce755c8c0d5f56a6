/*
 * Screen for reporting a coach, identified by the "techId" intent extra. The user types text and
 * may attach one photo from the gallery or camera. A chosen photo is decoded, scaled down to at
 * most 400 px wide, written as a JPEG to a fixed cache file and uploaded on a background thread;
 * the URL the server returns is stored in imageUrl through mHandler. Tapping the top-right label
 * sends the stored user id, techId, the text and imageUrl on another thread. Every worker result
 * comes back as a Message to mHandler on the main thread, which dismisses the progress dialog,
 * toasts and closes the screen after a successful report.
 */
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
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 用户投诉教练
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener{

    public static final int CAMERA_REQUEST_CODE = 0;
    public static final int GALLERY_REQUEST_CODE = 1;
    /**
     * These message codes reuse the same numbers as the request codes above, but they travel only
     * through mHandler, never through onActivityResult. REPORT_FAIL is also used when the image
     * upload fails.
     */
    protected static final int REPORT_SUCCESS = 1;
    protected static final int REPORT_FAIL = 2;
    protected static final int UPLOAD_SUCCESS = 3;
	protected EditText content;
	private ImageView iv_img;
	
	private Uri imageUri;
	
	private String techId;
	
	/**
	 * A REPORT_FAIL that comes from an upload leaves imageUrl empty, because uploadImage cleared
	 * it before starting.
	 */
	protected Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REPORT_SUCCESS:
				dismissProgress();
				Toast.makeText(ReportActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case REPORT_FAIL:
				dismissProgress();
				Toast.makeText(ReportActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD_SUCCESS:
				dismissProgress();
				// The server's "body" value becomes the image URL that a later report sends.
				imageUrl = msg.obj.toString();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Empty means no uploaded image; send still passes it, encoded, as an empty imgurl parameter.
	 */
	protected String imageUrl = "";
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Read before anything else so that send can pass it; it is null if the launching intent
      // carries no "techId".
      techId = getIntent().getStringExtra("techId");
      setContentView(R.layout.activity_friend_circle);
      ((TextView)findViewById(R.id.tv_top_title)).setText("教练举报");
      TextView tv_send = (TextView)findViewById(R.id.tv_top_right);
      tv_send.setVisibility(View.VISIBLE);
      tv_send.setText("举报");
      findViewById(R.id.iv_back).setOnClickListener(this);
      findViewById(R.id.tv_top_right).setOnClickListener(this);
      iv_img= (ImageView) findViewById(R.id.iv_img);
      content= (EditText) findViewById(R.id.content);
      
      iv_img.setOnClickListener(this);
      initView();
      initUri();
  }
  private void initView() {
		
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
				if("相册".equals(key)){
					choosePhoto();
				}else if("相机".equals(key)){
					takePhoto();
				}
				dialog.dismiss();
			}
		}).show();
		
		break;
	case R.id.tv_top_right: //点击举报
		String text = content.getText().toString();
		// A report is blocked only when both the text and the image URL are empty, so it can go
		// out with text only, with an image only, or with both.
		if (TextUtils.isEmpty(text) && TextUtils.isEmpty(imageUrl)) {
			Toast.makeText(ReportActivity.this, "举报内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Falls back to an empty uid when no "id" has been stored in default preferences.
			String uid = sp.getString("id", "");
			send(uid, techId, text, imageUrl);
		}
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
   * 拍摄照片不压缩之前的原始照片 
   */
  public void takePhoto() {
      // The camera writes the full-size photo to imageUri, which was prepared once by initUri;
      // onActivityResult reads the photo back from the same URI.
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      //照片的输出Uri
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      
      startActivityForResult(intent, CAMERA_REQUEST_CODE);
  }
  
  
  /**
   * Named from the time initUri ran, using the pattern below plus ".jpg" in external storage root.
   * Below API 24 the camera writes into it directly; from 24 on only its name is used.
   */
  private File tempFile;
  //在Android7.0以上版本中应使用Content Provides来访问相机和相册
  private void initUri() {
      //7.0以后拍照
      int currentapiVersion = Build.VERSION.SDK_INT;
      // Without mounted storage, neither tempFile nor imageUri is set.
      if (hasSdcard()) {
          SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                  "yyyy_MM_dd_HH_mm_ss");
          String filename = timeStampFormat.format(new Date());
          tempFile = new File(Environment.getExternalStorageDirectory(),
          		filename + ".jpg");
          // Below API 24 a plain file URI is handed to the camera. From 24 on a MediaStore entry
          // is inserted instead, but only when WRITE_EXTERNAL_STORAGE is granted; otherwise the
          // user gets a toast and imageUri stays null.
          if (currentapiVersion < Build.VERSION_CODES.N) {
              // 从文件中创建uri
              imageUri = Uri.fromFile(tempFile);
          } else {
              //兼容android7.0 使用共享文件的形式
              ContentValues contentValues = new ContentValues(1);
              // Android 10+ refuses a _data path: name the entry, the camera writes to imageUri
              contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, tempFile.getName());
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
      // Returns true only for MEDIA_MOUNTED; a read-only mount or a missing card gives false.
      String state = Environment.getExternalStorageState();
      if (state.equals(Environment.MEDIA_MOUNTED)) {
          return true;
      } else {
          return false;
      }
  }
  
  private File mUploadFile;
  private void send(final String uid, final String techId, final String content, final String imageUrl) {
		showProgress();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// uid and techId go into the query string as they are, while content and
					// imageUrl are URL-encoded, so spaces or & in the text cannot break the
					// parameters.
					String post = HttpUtils.post("http://app.learncar-api.example:8080/drive-api/api/UserReport" + "?uid=" + uid + "&techId=" + techId + "&content="
							+ URLEncoder.encode(content, "utf8") + "&imgurl=" + URLEncoder.encode(imageUrl, "utf8"));
					JSONObject json = new JSONObject(post);
					if ("00".equals(json.getString("code"))) {
						mHandler.obtainMessage(REPORT_SUCCESS, "举报成功！").sendToTarget();
					} else {
						String msg = json.getString("msg");
						// An empty server msg falls back to the fixed failure text; any exception,
						// including a missing "code" key, ends in the same text through the catch.
						mHandler.obtainMessage(REPORT_FAIL, TextUtils.isEmpty(msg) ? "举报失败！" : msg).sendToTarget();
					}
				} catch (Exception e) {
					mHandler.obtainMessage(REPORT_FAIL, "举报失败！").sendToTarget();
				}
			}
		}).start();
	}
  
  /**
   * 拍照和相册返回将照片显示出来
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled or failed pick or capture is ignored; super is called in every case.
      if (resultCode == RESULT_OK) {
          switch (requestCode) {
          	case CAMERA_REQUEST_CODE:
          		 try {
      				// The full-size photo is decoded from imageUri before tempFile is deleted.
      				// Below API 24 both refer to the same file, so deleting first would lose the
      				// picture.
      				InputStream in = getContentResolver().openInputStream(imageUri);
      				Bitmap bit = BitmapFactory.decodeStream(in);
      				in.close();
                    
                  	if (tempFile.exists()) { //拍照原始图片删除 
      					tempFile.delete();
      				}
                  	
      				// Both branches overwrite this same cache file, so only the latest photo is
      				// kept and uploaded.
      				mUploadFile = new File(getExternalCacheDir(), "upload_image.jpg");
      				saveImage(bit, mUploadFile);
      				// The camera branch previews the scaled file just saved, while the gallery
      				// branch below previews the original decoded bitmap.
      				iv_img.setImageBitmap(BitmapFactory.decodeFile(mUploadFile.getAbsolutePath()));
      				
      				uploadImage(mUploadFile.getAbsolutePath());
                 } catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "图片处理失败！", Toast.LENGTH_SHORT).show();
 				}
          		break;
          	case GALLERY_REQUEST_CODE:
          		 try {
          			 // data.getData() holds the URI of the picked image.
          			 InputStream in = getContentResolver().openInputStream(data.getData());
          			 Bitmap bit = BitmapFactory.decodeStream(in);
          			 in.close();
 					iv_img.setImageBitmap(bit);
 					
 					
 					mUploadFile = new File(getExternalCacheDir(), "upload_image.jpg");
     				saveImage(bit, mUploadFile);
     				
     				uploadImage(mUploadFile.getAbsolutePath());
 					
                 } catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "图片处理失败！", Toast.LENGTH_SHORT).show();
				}
          		break;
          	default:
				break;
          }
      }
      super.onActivityResult(requestCode, resultCode, data);
  }
  
  public static final int MAX_IMAGE_WIDTH = 400;
  /**
   * Width is capped at 400 while keeping the aspect ratio, for example 1200x900 becomes 400 by
   * 400*900/1200 = 300. Multiplying before dividing keeps integer precision. Images 400 px wide or
   * narrower are saved unchanged.
   */
  private void saveImage(Bitmap b, File file) {
	  	Bitmap dist = b;
	  	if (b.getWidth() > MAX_IMAGE_WIDTH) { //大于限制等比例缩小
	  		//按宽度等比例计算高度
			int height = MAX_IMAGE_WIDTH * b.getHeight()/b.getWidth();
	  		dist = Bitmap.createBitmap(MAX_IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
	  		Canvas c = new Canvas(dist);
	  		// The whole source rectangle is drawn into the whole destination rectangle, and this
	  		// is what performs the scaling.
	  		c.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, dist.getWidth(), dist.getHeight()), new Paint());
	  	}
			
		try {
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100, so only the downscaling reduces the size. An IOException is only
			// printed, and the caller still goes on to upload the file.
			dist.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
  }
  
  // 上传期间显示进度框，上传完成前不能举报
  private void uploadImage(final String filePath) {
		// Cleared first so a previous photo's URL cannot be sent while this upload is pending or
		// after it fails.
		imageUrl = "";
		showProgress();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String post = HttpUtils.upload("http://app.learncar-api.example:8080/drive-api/file/img", filePath);
				// A null response, a code other than "00", or a parse error all fall through to
				// the upload-failure message below, which dismisses the progress dialog but keeps
				// the screen open.
				if (post != null) {					
					try {
						JSONObject json = new JSONObject(post);
						if ("00".equals(json.getString("code"))) { //上传成功
							mHandler.obtainMessage(UPLOAD_SUCCESS, json.getString("body")).sendToTarget();
							// Returning here stops the failure message from also being sent after
							// a successful upload.
							return;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				mHandler.obtainMessage(REPORT_FAIL, "图片上传失败！").sendToTarget();
			}
		}).start();
	}
}

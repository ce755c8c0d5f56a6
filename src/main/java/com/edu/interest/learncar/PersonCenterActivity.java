/*
 * Lets the signed-in user change the head image, open the nickname, phone and password screens,
 * apply to become a coach, or sign out. For the head image, initUri prepares tempFile and
 * imageUri; a camera shot or gallery pick goes to a crop activity that writes to imageUri. The
 * cropped bitmap is re-encoded to tempFile and uploaded; on success save posts the profile with
 * the new image path, and EDIT_SUCCESS stores that path in shared preferences. Each network call
 * runs on its own thread and reports through mHandler, with the imageUrl field carrying the
 * uploaded path from the upload thread to the handler.
 */
package com.edu.interest.learncar;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;
import com.edu.interest.learncar.widget.MessageDialog;
import com.edu.interest.learncar.widget.SelectDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PersonCenterActivity extends BaseActivity implements OnClickListener {
    private SharedPreferences dsp;
    private ImageView iv_head_img;
    private static final int APPLY_SUCCESS = 1;
    private static final int APPLY_FAILED = 2;
    private static final int EDIT_SUCCESS = 3;
    private static final int EDIT_FAIL = 4;
    private static final int UPLOAD_SUCCESS = 5;
    private Intent lastIntent;
    /**
     * Set in initUri only when external storage is mounted; the crop step writes the JPEG here
     * before upload.
     */
    private File tempFile;
    private String uid;
    /**
     * Bound to the main looper, so each case may show toasts and touch preferences and views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case APPLY_SUCCESS:
                dismissProgress();
                Toast.makeText(PersonCenterActivity.this, "申请成功！", Toast.LENGTH_SHORT).show();
                break;
            case APPLY_FAILED:
                dismissProgress();
                Toast.makeText(PersonCenterActivity.this, "申请失败！", Toast.LENGTH_SHORT).show();
                break;
            case EDIT_SUCCESS:
                // imageUrl still holds the path that save just sent, so the stored path matches
                // the server.
                dsp.edit().putString("imgurl", imageUrl).commit();
                HitUtils.toast(PersonCenterActivity.this, "头像修改成功！");
                break;
            case EDIT_FAIL:
                // Shows the server's msg when save passed one, else a default failure text.
                HitUtils.toast(PersonCenterActivity.this, msg.obj != null ? msg.obj.toString() : "头像修改失败！");
                break;
            // Rebuilds the full profile from preferences with only the image path replaced,
            // because save posts nickname, sex and idcard together.
            case UPLOAD_SUCCESS:
                String id = dsp.getString("id", "");
                String nickname = dsp.getString("nickname", "");
                String sex = dsp.getString("sex", "");
                String idcard = dsp.getString("idcard", "");
                save(id, nickname, imageUrl, sex, idcard);
                break;
            }
        }
    };
    private String picPath;
    private RelativeLayout rl_jiaolian;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center);
        TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setText("个人信息");
        lastIntent = getIntent();
        //初始化界面
        initView();
        //初始化路径
        initUri();
    }

    private void initView() {
        rl_jiaolian = (RelativeLayout) findViewById(R.id.rl_jiaolian);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_head_img).setOnClickListener(this);
        findViewById(R.id.rl_nickname).setOnClickListener(this);
        findViewById(R.id.rl_phone).setOnClickListener(this);
        findViewById(R.id.rl_password).setOnClickListener(this);
        findViewById(R.id.rl_jiaolian).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        iv_head_img = (ImageView) findViewById(R.id.iv_head_img);
        // dsp is assigned here and used by the handler, so initView must run before any worker
        // reports back.
        dsp = PreferenceManager.getDefaultSharedPreferences(this);
        String imgurl = dsp.getString("imgurl", "");
        uid = dsp.getString("id", "");
        if (!TextUtils.isEmpty(imgurl)) {
            // The stored imgurl is a relative path appended to the storage base, the same form
            // returned by the upload.
            Picasso.with(this).load("http://api.drivecoach.example:8080/storage/"+imgurl)
            .placeholder(R.drawable.userhead)  
            .error(R.drawable.userhead)
            .into(iv_head_img,null);
        }
        String type = dsp.getString("type", "");
        // type "1" hides the coach-application row; any other value, including a missing one,
        // shows it.
        rl_jiaolian.setVisibility("1".equals(type)?View.GONE:View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_head_img:
            List<String> data = new ArrayList<String>();
            data.add("相册");
            data.add("相机");
            // The picked key is compared with the exact labels below ("album" and "camera"), so
            // renaming a label means changing its comparison too.
            final SelectDialog dialog = SelectDialog.build(this);
            dialog.setListData(data, new SelectDialog.OnSelectClickListener() {
                @Override
                public void onSelectClick(String key) {
                    if ("相册".equals(key)) {
                        pickPhoto();
                    }else if ("相机".equals(key)) {
                        takePhoto();
                    }
                    dialog.dismiss();
                }
            }).show();
            break;
        case R.id.rl_nickname:
            startActivity(new Intent(this, NickNameActivity.class));
            break;
        case R.id.rl_phone:
            startActivity(new Intent(this, MobileActivity.class));
            break;
        case R.id.rl_password:
            startActivity(new Intent(this, ForgetPwdActivity.class));
            break;
        case R.id.rl_jiaolian:
            MessageDialog.build(this)
            .setTitle("提示")
            .setContent("确定要申请成为教练吗？")
            .setCancel("取消", null)
            .setConfirm("确定", new MessageDialog.OnConfirmLister() {
                @Override
                public void onConfirm() {
                    apply(uid);
                }
            }).show();
            break;
        case R.id.btn_exit:
            // Removes the account keys but leaves other keys such as "type" in place.
            SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(PersonCenterActivity.this);
            Editor edit = sdp.edit();
            edit.remove("id");
            edit.remove("mobile");
            edit.remove("name");
            edit.remove("nickname");
            edit.remove("imgurl");
            edit.remove("idcard");
            edit.remove("sex");
            edit.commit();
            startActivity(new Intent(this,LoginActivity.class));
            // Finishing here keeps Back on the login screen from returning to this profile.
            finish();
            break;
        case R.id.iv_back:
            finish();
            break;
        }
    }

    /**
     * The progress shown here is dismissed only by APPLY_SUCCESS or APPLY_FAILED, so every path
     * posts one of them.
     */
    private void apply(final String uid){
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //提交教练申请
                String result = HttpUtils.post("http://api.drivecoach.example:8080/drive-api/api/WebUser/Apply?uid="+uid);
                System.out.println(result);
                try {
                    JSONObject data = new JSONObject(result);
                    String code = data.getString("code");
                    if ("00".equals(code)) {
                        mHandler.sendEmptyMessage(APPLY_SUCCESS);
                        return;
                    }
                    mHandler.sendEmptyMessage(APPLY_FAILED);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(APPLY_FAILED);
                }
            }
        }).start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Capture", "requestCode = " + requestCode);
        Log.d("Capture", "resultCode = " + resultCode);
        switch (requestCode) {
        case SELECT_PIC_BY_TACK_PHOTO:
            if (resultCode == RESULT_OK) {
                // The camera wrote into imageUri through EXTRA_OUTPUT, so that uri is both the
                // crop source and its output.
                cropPhoto(imageUri);
            }
            break;
        case SELECT_PIC_BY_PICK_PHOTO:
            if (resultCode == RESULT_OK) {
                // A gallery pick returns its uri in the result intent, which is cropped into
                // imageUri.
                cropPhoto(data.getData());
            }

            break;
        case CROP_PIC:
            if (resultCode == RESULT_OK) {
                try {
                    // The crop result is read back from imageUri rather than from the returned
                    // intent.
                    InputStream in = this.getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    iv_head_img.setImageBitmap(bitmap);
                    FileOutputStream out = new FileOutputStream(tempFile); // the upload reads the cropped picture from tempFile
                    // Re-encoded as JPEG at quality 90 before upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    uploadImage(tempFile.getAbsolutePath());
                } catch (Exception e) {
                    // Any read, decode or write failure is only logged, and no upload starts.
                    e.printStackTrace();
                }

            }
            break;
        }
    }
    public static final String KEY_PHOTO_PATH = "photo_path";
    /**
     * Request codes that route each activity result in onActivityResult; they must stay distinct.
     */
    public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    public static final int CROP_PIC = 3;
    private Uri imageUri;
    private Uri photoUri;

    /**
     * Builds a per-launch temp file name and a uri for the camera and crop to write to; if storage
     * is not mounted, tempFile and imageUri stay null.
     */
    private void initUri() {
        // 获取到版本号
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (hasSdcard()) {
            SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss");
            // The name has one-second resolution, so each creation of the activity normally gets a
            // fresh file.
            String filename = timeStampFormat.format(new Date());
            tempFile = new File(getExternalCacheDir(), filename+ ".jpg");

            // Below Android N a file uri is used; from N onward a MediaStore content uri is
            // inserted instead.
            if (currentapiVersion < Build.VERSION_CODES.N) {
                // 从文件中创建uri
                imageUri = Uri.fromFile(tempFile);
            } else {
                //兼容版本处理
                ContentValues contentValues = new ContentValues(1);
                // Android 10+ refuses a _data path: name the entry, the crop writes to imageUri
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, tempFile.getName());
                // Without the storage permission it returns after the toast, leaving imageUri
                // null.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请开启存储权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        }
    }

    /**
     * Requests a square 1:1 crop scaled to 400 by 400 pixels, written to imageUri and reported
     * with request code CROP_PIC.
     */
    private void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("output", imageUri);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_PIC);
    }

    /*** 选择图库**/
    public void pickPhoto() {
        // The selected image comes back in onActivityResult under SELECT_PIC_BY_PICK_PHOTO.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);

    }

    /*** 选择照相**/
    public void takePhoto() {
        // The full-size shot is written to imageUri instead of being returned as a thumbnail.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
    }

    public static boolean hasSdcard() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /** 上传图片 **/
    private void uploadImage(final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null reply skips parsing and falls through to the failure path below.
                String upload = HttpUtils.upload("http://api.drivecoach.example:8080/drive-api/file/img", filePath);
                try {
                    if(upload!=null){
                        JSONObject json = new JSONObject(upload);
                        String code = json.getString("code");
                        if("00".equals(code)){
                            // body holds the stored path that initView later appends to the
                            // storage base.
                            imageUrl = json.getString("body");
                            mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared on any failure; EDIT_FAIL carries no obj here, so the default failure
                // text is shown.
                imageUrl = "";
                mHandler.sendEmptyMessage(EDIT_FAIL);
            }
        }).start();
    }
    /**
     * Written by the upload thread and read by the handler on the main thread after
     * UPLOAD_SUCCESS.
     */
    private String imageUrl = "";
    private void save(final String id, final String nickname, final String imgurl, final String sex, final String idcard) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each query value is URL-encoded as UTF-8; the id goes into the path as it
                    // is.
                    String result = HttpUtils.post("http://api.drivecoach.example:8080/drive-api/api/WebUser/Info/"+id+"?nickname="+URLEncoder.encode(nickname, "utf-8")+"&imgurl="+URLEncoder.encode(imgurl, "utf-8")+"&sex="+URLEncoder.encode(sex, "utf-8")+"&idcard="+URLEncoder.encode(idcard, "utf-8"));
                    JSONObject data = new JSONObject(result);
                    String code = data.getString("code");
                    if ("00".equals(code)) {
                        Message.obtain(mHandler, EDIT_SUCCESS).sendToTarget();
                    }else {
                        //获取失败原因
                        String msg = data.getString("msg");
                        // An empty server message falls back to the handler's default text.
                        if (TextUtils.isEmpty(msg)) {
                            Message.obtain(mHandler, EDIT_FAIL).sendToTarget();
                        }else{
                            Message.obtain(mHandler, EDIT_FAIL, msg).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    // Network, encoding and JSON errors all report a failure without a message.
                    Message.obtain(mHandler, EDIT_FAIL).sendToTarget();
                }
            }
        }).start();
    }
}

/*
 * Collects a new user's profile and saves it: portrait, nickname, sex, birth date, and textbook
 * with grade. onCreate fixes the portrait file paths, or restores them after recreation, wires the
 * views and asks for storage permission. Once permission is granted, permissionFinish creates the
 * folder and fetches the textbook list. The portrait passes from the camera or gallery to the crop
 * activity and then to a circular preview, each step driven through onActivityResult. The save
 * button checks the fields and posts them with the cropped file. Both server replies come back on
 * MyHandler: the list fills arr1 for the selector, and a successful save stores the user and opens
 * MainActivity.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainFileService;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.GlideApp;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;
import com.zensalio.ideamost.wordhelp.weidget.SelectorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LoginProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Held as an Activity because ActivityCompat.requestPermissions needs one.
     */
    private Activity context;
    private LoadingDialog dialog;
    private MyHandler myHandler;

    /**
     * Message codes for the textbook-list reply and the save reply, told apart in handleMessage.
     */
    private final int whatGet = 1;
    private final int whatSave = 2;

    private MethodUtil methodUtil = new MethodUtil();

    private ImageView portraitImg;
    private EditText nickEdit;
    private ImageView maleImg;
    private TextView maleText;
    private ImageView femaleImg;
    private TextView femaleText;
    private TextView birthText;
    private TextView textbookText;

    /**
     * dirPath is the per-user portrait folder. filePath is both the crop output and the uploaded
     * file. cameraPath is the raw camera shot beside it.
     */
    private String dirPath;
    private String filePath;
    private String cameraPath;
    /**
     * 1 for male and 2 for female, sent as is in the save request; male is preselected.
     */
    private int sex = 1;
    /**
     * Starting date for the picker, with the month zero-based as DatePicker expects, so 2000, 0, 1
     * is 1 January 2000.
     */
    private int lastYear = 2000;
    private int lastMonth = 0;
    private int lastDay = 1;
    /**
     * Positions of the chosen textbook in arr1 and of the grade in its arr2. A value of -1 means
     * none, and saving is refused until both are set.
     */
    private int index1 = -1;
    private int index2 = -1;
    /**
     * Textbooks stored as {id, name, arr2}, with arr2 holding grades as {id, name}. handleMessage
     * builds it from the list reply, and both the selector and the save read it.
     */
    private JSONArray arr1 = new JSONArray();

    /**
     * Request codes for startActivityForResult, routed in onActivityResult.
     */
    private final int CAMERA = 1;
    private final int ALBUM = 2;
    private final int CUT = 3;

    private final int permissionRequestCode = 1;
    private List<String> permissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_profile);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white));

        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Bound to the main thread's looper so service replies can update views and show toasts.
        myHandler = new MyHandler(Looper.myLooper());

        // On a fresh start new paths are built. After recreation the saved paths are reused, so a
        // camera or crop result lands where this instance looks for it.
        if (savedInstanceState == null) {
            // From Android 10 the folder lives in app-specific external storage. Earlier versions
            // use a folder under the shared external storage root, which needs the write
            // permission requested below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dirPath = Objects.requireNonNull(context.getExternalFilesDir("data")).getAbsolutePath() + "/face/" + ApplicationAttrs.getInstance().getUserInfo().getId() + "/";
            } else {
                dirPath = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory) + "/face/" + ApplicationAttrs.getInstance().getUserInfo().getId() + "/";
            }
            // A new uid on each fresh start gives a new file name. For example, abc.png has its
            // camera shot at abc_camera.png in the same folder.
            filePath = dirPath + methodUtil.getUid() + ".png";
            cameraPath = filePath.replace(".png", "_camera.png");
        } else {
            dirPath = savedInstanceState.getString("dirPath");
            filePath = savedInstanceState.getString("filePath");
            cameraPath = savedInstanceState.getString("cameraPath");
        }

        portraitImg = findViewById(R.id.portraitImg);
        nickEdit = findViewById(R.id.nickEdit);
        maleImg = findViewById(R.id.maleImg);
        maleText = findViewById(R.id.maleText);
        femaleImg = findViewById(R.id.femaleImg);
        femaleText = findViewById(R.id.femaleText);
        birthText = findViewById(R.id.birthText);
        textbookText = findViewById(R.id.textbookText);
        TextView btnText = findViewById(R.id.btnText);

        portraitImg.setOnClickListener(this);
        maleImg.setOnClickListener(this);
        maleText.setOnClickListener(this);
        femaleImg.setOnClickListener(this);
        femaleText.setOnClickListener(this);
        birthText.setOnClickListener(this);
        textbookText.setOnClickListener(this);
        btnText.setOnClickListener(this);

        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A non-empty list after the check leads to a permission request, and loading waits for
        // onRequestPermissionsResult. An empty list proceeds at once.
        methodUtil.checkPermission(context, permissionList);
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), permissionRequestCode);
        } else {
            permissionFinish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns without creating the folder or loading the list when isPermission does not
        // report the request as granted.
        if (!methodUtil.isPermission(context, permissionList, permissions, grantResults, permissionRequestCode)) {
            return;
        }
        permissionFinish();
    }

    private void permissionFinish() {
        File directory = new File(dirPath);
        // If the folder cannot be created the screen closes, since the camera and crop steps write
        // their files into it.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Toast.makeText(context, R.string.appPermissionNoNormal, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        dialog.show();
        // Sends no parameters; the reply is handled under whatGet.
        new MainService().post(context, "/data/getAppGradeTextBookList", null, myHandler, whatGet);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.portraitImg:
                // The chooser is built on an AlertDialog whose window gets the portrait layout
                // after show(). Each option, and a tap on the surrounding layout, dismisses it.
                final AlertDialog portraitDialog = new AlertDialog.Builder(context, R.style.alertDialog).create();
                portraitDialog.setCanceledOnTouchOutside(true);
                portraitDialog.show();
                Window portraitWindow = portraitDialog.getWindow();
                if (portraitWindow != null) {
                    portraitWindow.setContentView(R.layout.activity_main_user_dialog_portrait);
                    RelativeLayout dialogLayout = portraitWindow.findViewById(R.id.dialogLayout);
                    TextView photoText = portraitWindow.findViewById(R.id.photoText);
                    TextView albumText = portraitWindow.findViewById(R.id.albumText);
                    TextView cancelText = portraitWindow.findViewById(R.id.cancelText);
                    photoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPhoto();
                            portraitDialog.dismiss();
                        }
                    });
                    albumText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);// 跳到图片列表
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, ALBUM);
                            portraitDialog.dismiss();
                        }
                    });
                    dialogLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            portraitDialog.dismiss();
                        }
                    });
                    cancelText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            portraitDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.maleImg:
            case R.id.maleText:
                // The icon and the label both select. The chosen side gets the _hit icon and
                // darker text, and the other side the plain icon and light text.
                sex = 1;
                maleImg.setImageResource(R.drawable.activity_login_profile_male_hit);
                maleText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
                femaleImg.setImageResource(R.drawable.activity_login_profile_female);
                femaleText.setTextColor(ContextCompat.getColor(context, R.color.cccccc));
                break;
            case R.id.femaleImg:
            case R.id.femaleText:
                sex = 2;
                maleImg.setImageResource(R.drawable.activity_login_profile_male);
                maleText.setTextColor(ContextCompat.getColor(context, R.color.cccccc));
                femaleImg.setImageResource(R.drawable.activity_login_profile_female_hit);
                femaleText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
                break;
            case R.id.birthText:
                final AlertDialog birthDialog = new AlertDialog.Builder(context, R.style.alertDialog).create();
                birthDialog.setCanceledOnTouchOutside(true);
                birthDialog.show();
                Window window = birthDialog.getWindow();
                if (window != null) {
                    window.setContentView(R.layout.alert_dialog_datepicker);
                    DatePicker datePicker = window.findViewById(R.id.datePicker);
                    // Reads back a date shown earlier. For example, "2005-03-07" gives 2005, 2 and
                    // 7. Text that does not split into at least three parts keeps the last values.
                    String[] birthString = birthText.getText().toString().split("-");
                    if (birthString.length > 2) {
                        lastYear = Integer.parseInt(birthString[0]);
                    }
                    if (birthString.length > 2) {
                        lastMonth = Integer.parseInt(birthString[1]) - 1;
                    }
                    if (birthString.length > 2) {
                        lastDay = Integer.parseInt(birthString[2]);
                    }
                    datePicker.init(lastYear, lastMonth, lastDay, new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            birthText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
                            // Writes the date with zero padding. For example, year 2005,
                            // monthOfYear 2 and day 7 show "2005-03-07".
                            birthText.setText(year + "-" + (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
                            // The dialog stays open while the picked month and day equal lastMonth
                            // and lastDay. Any other change closes it after the text has been
                            // updated.
                            if (lastMonth == monthOfYear && lastDay == dayOfMonth) {
                                lastMonth = monthOfYear;
                                lastDay = dayOfMonth;
                            } else {
                                birthDialog.dismiss();
                            }
                        }
                    });
                }
                break;
            case R.id.textbookText:
                // The selector shows arr1 and its arr2 lists. An earlier choice is restored, with
                // -1 for the unused third column.
                final SelectorDialog selectorDialog = new SelectorDialog(context, arr1);
                selectorDialog.show();
                if (index1 > -1 && index2 > -1) {
                    selectorDialog.setSelectedIndex(index1, index2, -1);
                }
                selectorDialog.setOnAddressChangedListener(new SelectorDialog.OnAddressChangedListener() {
                    @Override
                    public void onConfirmed(int selectedIndex1, int selectedIndex2, int selectedIndex3) {
                        index1 = selectedIndex1;
                        index2 = selectedIndex2;
                        // The label becomes the textbook name, followed by a space and the grade
                        // name when a grade is picked.
                        if (selectedIndex1 >= 0) {
                            JSONObject data = arr1.getJSONObject(selectedIndex1);
                            textbookText.setText(data.getString("name"));
                            if (selectedIndex2 >= 0) {
                                textbookText.setText(textbookText.getText().toString() + " " + data.getJSONArray("arr2").getJSONObject(selectedIndex2).getString("name"));
                            }
                            textbookText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
                        }
                        selectorDialog.dismiss();
                    }
                    @Override
                    public void onCanceled() {
                        selectorDialog.dismiss();
                    }
                });
                break;
            case R.id.btnText:
                // The checks run in order: nickname, birth date, then textbook. The first one that
                // fails shows its toast and nothing is sent.
                if (nickEdit.getText().toString().trim().equals("")) {
                    Toast.makeText(context, R.string.activityLoginProfileNick, Toast.LENGTH_LONG).show();
                    return;
                }
                // A birth text still equal to the hint string means no date has been picked yet.
                if (birthText.getText().toString().trim().equals(getString(R.string.activityLoginProfileBirthHint))) {
                    Toast.makeText(context, R.string.activityLoginProfileBirthHint, Toast.LENGTH_LONG).show();
                    return;
                }
                // index2 stays -1 when the chosen textbook has no grades, so such a textbook
                // cannot be saved.
                if (index1 < 0 || index2 < 0) {
                    Toast.makeText(context, R.string.activityLoginProfileTextbookHint, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                Map<String, Object> params = new HashMap<>();
                params.put("name", nickEdit.getText().toString().trim());
                params.put("sex", sex);
                params.put("birthday", birthText.getText().toString());
                // nowBookID is the id of the chosen grade entry in arr2, not of the textbook
                // itself, and nowBookType is sent as the literal 1.
                params.put("nowBookID", arr1.getJSONObject(index1).getJSONArray("arr2").getJSONObject(index2).getString("id"));
                params.put("nowBookType", 1);
                // Sends the fields together with the file at filePath; the reply is handled under
                // whatSave.
                new MainFileService().post(context, "/data/user/editUser", filePath, params, myHandler, whatSave);
                break;
            default:
                break;
        }
    }

    private void startPhoto() {
        Uri uri;
        File newFile = new File(cameraPath);
        // From Android 7 a file URI cannot be passed to another app, so the camera gets a content
        // URI from the app's FileProvider. Older versions use the file URI directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.zensalio.ideamost.wordhelp.fileprovider", newFile);
        } else {
            uri = Uri.fromFile(newFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to cameraPath. onActivityResult then hands the same
        // file to the crop step.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, CAMERA);
    }

    private void startCut(Uri uri) {
        // Crop request with a 1:1 aspect ratio and a 150 by 150 output, with read access granted
        // on the input URI.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        // As for the camera, the output goes through the FileProvider with a write grant, since
        // the crop app may not write to a file URI in this app's folder.
        Uri outUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context, "com.zensalio.ideamost.wordhelp.fileprovider", new File(filePath)) : Uri.fromFile(new File(filePath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // The output URI is also put in ClipData so that the write grant flag covers it, not only
        // the data URI.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outUri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Asks for the result in the output file as PNG rather than as a bitmap in the result
        // intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        startActivityForResult(intent, CUT);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored here so that the restore branch in onCreate finds the same paths if the activity
        // is torn down while the camera or crop app is in front.
        outState.putString("dirPath", dirPath);
        outState.putString("filePath", filePath);
        outState.putString("cameraPath", cameraPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera, gallery or crop step ends the flow here and changes
        // nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CAMERA) {
            Uri uri;
            // Rebuilds the same URI that startPhoto gave the camera, so the crop reads the shot
            // just taken.
            File newFile = new File(cameraPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.zensalio.ideamost.wordhelp.fileprovider", newFile);
            } else {
                uri = Uri.fromFile(newFile);
            }
            startCut(uri);
        } else if (requestCode == ALBUM) {
            // The gallery's picked URI goes to the crop step; a null result intent is ignored.
            if (data != null) {
                startCut(data.getData());
            }
        } else if (requestCode == CUT) {
            // The cropped file is shown as a circle. It is uploaded only when the profile is
            // saved.
            GlideApp.with(context).load(filePath).circleCrop().into(portraitImg);
        }
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // myHandler is nulled in onDestroy, so a late reply returns here instead of using
            // released fields.
            if (myHandler == null) {
                return;
            }
            JSONObject data = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                // Dismisses the dialog shown by permissionFinish, whatever the reply.
                dialog.dismiss();
                // A failed list leaves the selector empty, so saving asks for a textbook.
                if (data == null || data.getIntValue("state") != 0) {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    return;
                }
                // Each textbook is copied into arr1 under uniform keys. textName becomes name, and
                // its wordHelperGradeNameList entries become arr2, with gradeName as name.
                JSONArray textBookList = data.getJSONArray("textBookList");
                for (int i = 0; i < textBookList.size(); i++) {
                    JSONObject item = textBookList.getJSONObject(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id", item.getString("id"));
                    obj.put("name", item.getString("textName"));
                    JSONArray arr2 = new JSONArray();
                    JSONArray itemArr2 = item.getJSONArray("wordHelperGradeNameList");
                    for (int j = 0; j < itemArr2.size(); j++) {
                        JSONObject arr2Item = itemArr2.getJSONObject(j);
                        JSONObject arr2Obj = new JSONObject();
                        arr2Obj.put("id", arr2Item.getString("id"));
                        arr2Obj.put("name", arr2Item.getString("gradeName"));
                        arr2.add(arr2Obj);
                    }
                    obj.put("arr2", arr2);
                    arr1.add(obj);
                }
                // Preselects the first textbook and, if it has any, its first grade, so saving can
                // proceed without opening the selector.
                if (arr1.size() > 0) {
                    index1 = 0;
                    JSONObject obj = arr1.getJSONObject(0);
                    textbookText.setText(obj.getString("name"));
                    if (obj.getJSONArray("arr2").size() > 0) {
                        index2 = 0;
                        textbookText.setText(textbookText.getText().toString() + " " + obj.getJSONArray("arr2").getJSONObject(0).getString("name"));
                    }
                    textbookText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
                }
            } else if (msg.what == whatSave) {
                dialog.dismiss();
                if (data != null) {
                    if (data.getIntValue("state") == 0) {
                        // The returned user replaces the one in ApplicationAttrs before
                        // MainActivity opens and this screen finishes.
                        ApplicationAttrs.getInstance().setUserInfo(data.getObject("user", UserInfo.class));
                        startActivity(new Intent(context, MainActivity.class));
                        finish();
                    } else {
                        // On a failed save the server's msg text is shown as is.
                        Toast.makeText(context, data.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Pending messages are removed first so that no queued reply reaches this destroyed
        // instance.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;
        portraitImg = null;
        nickEdit = null;
        maleImg = null;
        femaleImg = null;
        maleText = null;
        femaleText = null;
        birthText = null;
        textbookText = null;
        arr1 = null;
        dirPath = null;
        filePath = null;
        cameraPath = null;
        permissionList = null;
        super.onDestroy();
    }

}

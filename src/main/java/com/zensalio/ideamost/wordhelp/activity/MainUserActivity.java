/*
 * Shows and edits the signed-in user's profile. On start it creates a per-user avatar folder once
 * the storage permission check passes, then fetches the textbook and grade list. Each row click
 * opens a picker, a dialog or another screen, and changes are posted to the server. Replies arrive
 * on MyHandler, keyed by whatGet, whatSave or whatBindingOrNot. Save and bind replies replace the
 * shared UserInfo held by ApplicationAttrs, and updateUserInfo then redraws every row from it. The
 * avatar path runs camera or album, then a crop activity that writes to filePath, then an upload
 * of that file; QQ and WeChat binding both end in bindingOrNot.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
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
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements OnClickListener so that one switch in onClick serves every row registered in
 * onCreate.
 */
public class MainUserActivity extends BaseActivity implements View.OnClickListener {
    //QQ登录相关
    public static Tencent mTencent;//QQ的信息
    /**
     * Set to this activity in onCreate and nulled in onDestroy; the worker threads copy it before
     * starting.
     */
    private Activity context;
    private ImageView portraitImg;
    private TextView nickText;
    private TextView sexText;
    private TextView birthText;
    private TextView textbookText;
    private TextView telText;
    private TextView qqText;
    private TextView weiXinText;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private MethodUtil methodUtil=new MethodUtil();
    /**
     * dirPath is a per-user folder. filePath is a random name from getUid plus .png, and
     * cameraPath is the same name with _camera before .png, e.g. dir/abc.png and
     * dir/abc_camera.png. All three are kept in onSaveInstanceState so that camera and crop
     * results arriving after a recreation still find their files.
     */
    private String dirPath;//文件的目录
    private String filePath;//拍照和裁切的文件
    private String cameraPath;//相机拍摄的文件
    //调用摄像头，相册的参数
    private final int CAMERA = 1;//拍照
    private final int ALBUM = 2;//相册
    private final int CUT = 3;//裁切
    private final int permissionRequestCode = 1;
    /**
     * onCreate treats a non-empty list after checkPermission as permissions still to request, and
     * an empty one as ready to go on.
     */
    private List<String> permissionList = new ArrayList<>();
    //调用选择生日框
    private int lastYear=2000;
    private int lastMonth=0;
    private int lastDay=1;
    //当前所学年段文件
    private JSONArray arr1=new JSONArray();
    private int index1=-1;
    private int index2=-1;
    //动作
    private final int whatGet=1;
    private final int whatSave=2;
    private final int whatBindingOrNot=3;
    //微信登录相关
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // errCode 0 with a non-empty code means access was granted; any other outcome only
            // hides the loading dialog shown by the WeChat row.
            if (intent.getIntExtra("errCode", -1)==0&&!TextUtils.isEmpty(intent.getStringExtra("code"))) {
                //获取access_token参数
                final MyHandler threadHandler=myHandler;
                new Thread(new Runnable() {
                    public void run() {
                        // Two blocking HTTP calls run here. The first exchanges the code for
                        // access_token and openid, and the second reads the WeChat profile, whose
                        // unionid is what gets bound.
                        try {
                            //获取access_token参数和openid
                            JSONObject accessObject=JSON.parseObject(new MethodUtil().get("https://api.weixin.qq.com/sns/oauth2/access_token?appid="+getString(R.string.appWeiXinID)+"&secret="+getString(R.string.appWeiXinSecret)+"&code="+intent.getStringExtra("code")+"&grant_type=authorization_code"));
                            //获取用户信息
                            JSONObject userInfoObject=JSON.parseObject(new MethodUtil().get("https://api.weixin.qq.com/sns/userinfo?access_token="+accessObject.getString("access_token")+"&openid="+accessObject.getString("openid")));
                            // type 2 is WeChat and operateType 1 is bind, as read by bindingOrNot.
                            bindingOrNot(2,1,userInfoObject.getString("unionid"));
                        } catch (Exception e) {
                            // Any failure, such as a missing field giving a NullPointerException,
                            // sends an empty whatBindingOrNot message. Its arg1 is 0, so the
                            // handler hides the dialog and shows the generic failure toast.
                            e.printStackTrace();
                            //失败时关闭加载框并提示
                            threadHandler.sendEmptyMessage(whatBindingOrNot);
                        }
                    }
                }).start();
            }else {
                dialog.dismiss();
            }
        }
    };
    private IWXAPI wxApi;
    /**
     * Receives the QQ login result that onActivityResult passes through
     * Tencent.onActivityResultData. On success the openid is bound as type 1.
     */
    private IUiListener qqLoginListener=new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try {
                // Uses the fully qualified org.json type because fastjson's JSONObject is imported
                // under the same simple name.
                org.json.JSONObject obj = (org.json.JSONObject) response;
                bindingOrNot(1,1, obj.getString("openid"));
            } catch (Exception e) {
                // Covers a response of another type or one without an openid.
                e.printStackTrace();
                Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, R.string.activityLoginCancel, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * The layout and dialog are set up before the path and permission steps, because
     * permissionFinish shows the dialog and may post a request straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置rootView
        setContentView(R.layout.activity_main_user);
        //设置状态栏背景
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        //初始化参数
        context=this;
        //创建dialog
        dialog=new LoadingDialog(context,false,null);
        // Bound to the looper of the UI thread that runs onCreate. The service calls and worker
        // threads are given this handler together with a what code, so their replies are handled
        // on that thread.
        myHandler=new MyHandler(Looper.myLooper());
        //第三方登录相关
        wxApi= WXAPIFactory.createWXAPI(context,getString(R.string.appWeiXinID), false);
        // Registers the app id with the WeChat SDK before any SendAuth request is made from the
        // WeChat row.
        wxApi.registerApp(getString(R.string.appWeiXinID));
        // Not exported, so only broadcasts from inside this app reach the receiver; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(context,receiver,new IntentFilter("WeiXinLogin"),ContextCompat.RECEIVER_NOT_EXPORTED);
        // mTencent is static, so the QQ instance is created once and later instances of this
        // screen reuse it.
        if (mTencent==null) {
            mTencent=Tencent.createInstance(getString(R.string.appQQID), context);
        }
        //获取各个参数
        if (savedInstanceState==null) {
            //文件目录
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
                // From Android 10 the app-specific external folder is used, which needs no storage
                // permission; older versions use a folder under shared external storage. Both
                // paths end in face/<user id>/, e.g. .../face/42/.
                dirPath= Objects.requireNonNull(context.getExternalFilesDir("data")).getAbsolutePath()+"/face/"+ApplicationAttrs.getInstance().getUserInfo().getId()+"/";
            }else {
                dirPath= Environment.getExternalStorageDirectory()+getString(R.string.appDirectory)+"/face/"+ApplicationAttrs.getInstance().getUserInfo().getId()+"/";
            }
            //文件路径
            filePath=dirPath+methodUtil.getUid()+".png";
            // Derives the camera file from the crop file so that both sit side by side in dirPath.
            cameraPath=filePath.replace(".png","_camera.png");
        }else {
            //文件路径
            dirPath=savedInstanceState.getString("dirPath");
            filePath=savedInstanceState.getString("filePath");
            cameraPath=savedInstanceState.getString("cameraPath");
        }
        //获取控件
        ImageView returnImg=findViewById(R.id.returnImg);
        TextView titleText=findViewById(R.id.titleText);
        RelativeLayout portraitLayout=findViewById(R.id.portraitLayout);//头像
        RelativeLayout nickLayout=findViewById(R.id.nickLayout);//昵称
        RelativeLayout sexLayout=findViewById(R.id.sexLayout);//性别
        RelativeLayout birthLayout=findViewById(R.id.birthLayout);//出生日期
        RelativeLayout textbookLayout=findViewById(R.id.textbookLayout);//课本版本
        RelativeLayout passwordLayout=findViewById(R.id.passwordLayout);//修改密码
        RelativeLayout telLayout=findViewById(R.id.telLayout);//电话
        RelativeLayout qqLayout=findViewById(R.id.qqLayout);//QQ
        RelativeLayout weiXinLayout=findViewById(R.id.weiXinLayout);//微信
        TextView exitText=findViewById(R.id.exitText);
        portraitImg =findViewById(R.id.portraitImg);
        nickText =findViewById(R.id.nickText);
        sexText =findViewById(R.id.sexText);
        birthText=findViewById(R.id.birthText);
        textbookText=findViewById(R.id.textbookText);
        telText =findViewById(R.id.telText);
        qqText =findViewById(R.id.qqText);
        weiXinText=findViewById(R.id.weiXinText);
        //设置参数及监听事件
        returnImg.setOnClickListener(this);
        titleText.setText(R.string.activityMainUser);
        portraitLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        birthLayout.setOnClickListener(this);
        textbookLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        telLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        weiXinLayout.setOnClickListener(this);
        exitText.setOnClickListener(this);
        //权限
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only WRITE_EXTERNAL_STORAGE is asked for. permissionFinish runs either here or from
        // onRequestPermissionsResult once the permission is granted.
        methodUtil.checkPermission(context, permissionList);
        if (permissionList.size()>0) {
            ActivityCompat.requestPermissions(context,permissionList.toArray(new String[]{}),permissionRequestCode);
        }else {
            permissionFinish();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            case R.id.portraitLayout:
                // Bottom sheet offering camera or album for a new avatar.
                AlertDialog portraitDialog=new AlertDialog.Builder(context,R.style.alertDialog).create();
                portraitDialog.setCanceledOnTouchOutside(true);
                portraitDialog.show();
                // The window is fetched after show() so the custom layout replaces the dialog
                // content. If there is no window, nothing is wired up.
                Window portraitWindow=portraitDialog.getWindow();
                if (portraitWindow!=null) {
                    portraitWindow.setContentView(R.layout.activity_main_user_dialog_portrait);
                    RelativeLayout dialogLayout=portraitWindow.findViewById(R.id.dialogLayout);
                    TextView photoText=portraitWindow.findViewById(R.id.photoText);
                    TextView albumText=portraitWindow.findViewById(R.id.albumText);
                    TextView cancelText=portraitWindow.findViewById(R.id.cancelText);
                    photoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // startPhoto launches the camera with request code CAMERA, so the
                            // picture continues in onActivityResult.
                            startPhoto();
                            portraitDialog.dismiss();
                        }
                    });
                    albumText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //调用相册
                            Intent albumIntent=new Intent(Intent.ACTION_PICK,null);
                            // The album pick returns a content Uri in data, which onActivityResult
                            // hands to startCut.
                            albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                            startActivityForResult(albumIntent,ALBUM);
                            portraitDialog.dismiss();
                        }
                    });
                    //控件点击事件
                    dialogLayout.setOnClickListener(new View.OnClickListener() {
                        // Tapping the dim background layout outside the buttons closes the sheet.
                        @Override
                        public void onClick(View view) {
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
            case R.id.nickLayout:
                startActivity(new Intent(context,MainUserNickActivity.class));
                break;
            case R.id.sexLayout:
                // Two fixed options with ids 1 for male and 2 for female, matching the sex codes
                // stored in UserInfo.
                SelectorDialog sexDialog=new SelectorDialog(context,JSON.parseArray("[{'id':1,name:'"+getString(R.string.appMale)+"'},{'id':2,name:'"+getString(R.string.appFemale)+"'}]"));
                sexDialog.show();
                // Preselects the current sex. Any other code leaves the picker without a
                // selection.
                if (ApplicationAttrs.getInstance().getUserInfo().getSex()==1) {
                    sexDialog.setSelectedIndex(0,-1,-1);
                }else if (ApplicationAttrs.getInstance().getUserInfo().getSex()==2) {
                    sexDialog.setSelectedIndex(1,-1,-1);
                }
                sexDialog.setOnAddressChangedListener(new SelectorDialog.OnAddressChangedListener() {
                    // The picker gives zero-based positions, so adding one turns the position into
                    // the sex code: row 0 becomes 1 (male). This parameter shadows the index1
                    // field, so the textbook selection is left untouched.
                    public void onConfirmed(int index1, int index2, int index3) {
                        index1= index1+1;
                        if (index1==1) {
                            sexText.setText(getString(R.string.appMale));
                        }else if (index1==2) {
                            sexText.setText(getString(R.string.appFemale));
                        }
                        Map<String, Object> params = new HashMap<>();
                        params.put("sex", index1);
                        // Only sex is sent. The reply comes back as whatSave, which replaces
                        // UserInfo and redraws the rows.
                        new MainFileService().post(context,"/data/user/editUser", null, params, myHandler, whatSave);
                        sexDialog.dismiss();
                    }
                    public void onCanceled() {
                        sexDialog.dismiss();
                    }
                });
                break;
            case R.id.birthLayout:
                // Date picker dialog opened at the birthday currently shown.
                AlertDialog birthDialog =new AlertDialog.Builder(context,R.style.alertDialog).create();
                birthDialog.setCanceledOnTouchOutside(true);
                birthDialog.show();
                Window birthWindow = birthDialog.getWindow();
                if (birthWindow!=null) {
                    birthWindow.setContentView(R.layout.alert_dialog_datepicker);
                    DatePicker datePicker=birthWindow.findViewById(R.id.datePicker);
                    // Splits the shown birthday. For example, 2008-03-15 gives year 2008, month 2
                    // (zero-based) and day 15. A value with fewer than three parts keeps the
                    // previous last* values.
                    String[] dateArr=birthText.getText().toString().split("-");
                    if (dateArr.length>2) {
                        lastYear=Integer.parseInt(dateArr[0]);
                    }
                    if (dateArr.length>2) {
                        lastMonth=Integer.parseInt(dateArr[1])- 1;
                    }
                    if (dateArr.length>2) {
                        lastDay=Integer.parseInt(dateArr[2]);
                    }
                    // Each change in the picker runs the listener below. There is no confirm
                    // button.
                    datePicker.init(lastYear,lastMonth,lastDay,new DatePicker.OnDateChangedListener() {
                        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                            // Formats the date as yyyy-MM-dd with two-digit month and day. For
                            // example, year 2008, month index 2 and day 5 give 2008-03-05.
                            birthText.setText(year+"-"+((month+1<10)?"0"+(month+1):(month+1))+"-"+((day<10)?"0"+day:day));
                            // When month and day still equal the stored values, only the year
                            // changed and the dialog stays open, e.g. scrolling 2008 to 2009. A
                            // change to month or day closes the dialog and saves the date.
                            if ((lastMonth == month)&&(lastDay == day)) {
                                lastMonth = month;
                                lastDay = day;
                            }else {
                                birthDialog.dismiss();
                                Map<String, Object> params = new HashMap<>();
                                params.put("birthday", birthText.getText().toString());
                                new MainFileService().post(context,"/data/user/editUser", null, params, myHandler, whatSave);
                            }
                        }
                    });
                }
                break;
            case R.id.textbookLayout:
                // Two-column selector over arr1: textbooks in the first column and their grades in
                // the second.
                SelectorDialog textbookDialog =new SelectorDialog(context,arr1);
                textbookDialog.show();
                // Preselects the textbook and grade found in handleMessage or picked earlier, but
                // only when both are known.
                if (index1>-1&&index2>-1) {
                    textbookDialog.setSelectedIndex(index1,index2,-1);
                }
                textbookDialog.setOnAddressChangedListener(new SelectorDialog.OnAddressChangedListener() {
                    // The parameters shadow the fields, so the fields are set through
                    // MainUserActivity.this.
                    public void onConfirmed(int index1, int index2, int index3) {
                        MainUserActivity.this.index1=index1;
                        MainUserActivity.this.index2=index2;
                        // A value of -1 means the column was left unchosen. The label is the
                        // textbook name, followed by the grade name once a grade is picked.
                        if (index1>=0) {
                            JSONObject obj= arr1.getJSONObject(index1);
                            textbookText.setText(obj.getString("name"));
                            if (index2>=0) {
                                textbookText.setText(textbookText.getText().toString()+" "+obj.getJSONArray("arr2").getJSONObject(index2).getString("name"));
                                Map<String, Object> params = new HashMap<>();
                                params.put("bookID", arr1.getJSONObject(index1).getJSONArray("arr2").getJSONObject(index2).getString("id"));
                                // what -1 matches no branch in MyHandler, so the addUserBook reply
                                // is ignored. The same params map then gains nowBookID and is
                                // passed to editUser, whose reply is handled as whatSave.
                                new MainFileService().post(context,"/data/user/addUserBook", null, params, myHandler, -1);
                                params.put("nowBookID", arr1.getJSONObject(index1).getJSONArray("arr2").getJSONObject(index2).getString("id"));
                                new MainFileService().post(context,"/data/user/editUser", null, params, myHandler, whatSave);
                            }
                        }
                        textbookDialog.dismiss();
                    }
                    public void onCanceled() {
                        textbookDialog.dismiss();
                    }
                });
                break;
            case R.id.passwordLayout:
                // Changing the password needs a bound phone for verification. Without one, only a
                // hint is shown.
                if (TextUtils.isEmpty(ApplicationAttrs.getInstance().getUserInfo().getTel())) {
                    Toast.makeText(context, R.string.activityMainUserPasswordTel, Toast.LENGTH_LONG).show();
                }else {
                    Intent verifyIntent=new Intent(context, MainUserVerifyActivity.class);
                    verifyIntent.putExtra("type", "password");
                    verifyIntent.putExtra("title", getString(R.string.activityMainUserPasswordVerify));
                    startActivity(verifyIntent);
                }
                break;
            case R.id.telLayout:
                // With no phone bound, the user goes straight to binding one. Otherwise the
                // current phone must be verified first.
                if (TextUtils.isEmpty(ApplicationAttrs.getInstance().getUserInfo().getTel())) {
                    startActivity(new Intent(context, MainUserTelActivity.class));
                }else {
                    Intent verifyIntent=new Intent(context, MainUserVerifyActivity.class);
                    verifyIntent.putExtra("type", "tel");
                    verifyIntent.putExtra("title", getString(R.string.activityMainUserTelVerify));
                    startActivity(verifyIntent);
                }
                break;
            case R.id.qqLayout:
                // With no QQ openid the row starts a QQ login to bind; otherwise it asks whether
                // to unbind.
                if (TextUtils.isEmpty(ApplicationAttrs.getInstance().getUserInfo().getQqOpenid())) {
                    // The loading dialog stays up until onActivityResult receives the QQ result
                    // and dismisses it.
                    dialog.show();
                    //登录授权
                    mTencent.login(this, "all", qqLoginListener);
                }else {
                    //弹出对话框
                    AlertDialog qqDialog=new AlertDialog.Builder(context,R.style.alertDialog).create();
                    // Not cancelable, so only the two buttons close the dialog.
                    qqDialog.setCancelable(false);
                    qqDialog.show();
                    Window qqWindow = qqDialog.getWindow();
                    if (qqWindow!=null) {
                        qqWindow.setContentView(R.layout.alert_dialog);
                        TextView textView=qqWindow.findViewById(R.id.titleText);
                        textView.setText(getString(R.string.activityMainUserUnbindingDialogTitle));
                        qqWindow.findViewById(R.id.cancelText).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                qqDialog.dismiss();
                            }
                        });
                        qqWindow.findViewById(R.id.confirmText).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                qqDialog.dismiss();
                                // type 1 is QQ and operateType 2 is unbind. The id is null because
                                // unbinding needs no new openid.
                                bindingOrNot(1,2, null);
                            }
                        });
                    }
                }
                break;
            case R.id.weiXinLayout:
                // With no unionid the row starts a WeChat authorisation to bind; otherwise it asks
                // whether to unbind.
                if (TextUtils.isEmpty(ApplicationAttrs.getInstance().getUserInfo().getUnionid())) {
                    // The WeChat authorisation needs the WeChat app installed, so the request is
                    // sent only when it is present.
                    if (wxApi.isWXAppInstalled()) {
                        dialog.show();
                        //登录授权
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "DanCiBang";
                        // The result comes back as the WeiXinLogin broadcast handled by receiver.
                        wxApi.sendReq(req);
                    }else{
                        Toast.makeText(context, R.string.appWeiXinPayInstall, Toast.LENGTH_LONG).show();
                    }
                }else{
                    //弹出对话框
                    AlertDialog weiXinDialog =new AlertDialog.Builder(context,R.style.alertDialog).create();
                    // Not cancelable, so only the two buttons close the dialog.
                    weiXinDialog.setCancelable(false);
                    weiXinDialog.show();
                    Window weiXinWindow = weiXinDialog.getWindow();
                    if (weiXinWindow!=null) {
                        weiXinWindow.setContentView(R.layout.alert_dialog);
                        TextView textView=weiXinWindow.findViewById(R.id.titleText);
                        textView.setText(getString(R.string.activityMainUserUnbindingDialogTitle));
                        weiXinWindow.findViewById(R.id.cancelText).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                weiXinDialog.dismiss();
                            }
                        });
                        weiXinWindow.findViewById(R.id.confirmText).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                weiXinDialog.dismiss();
                                // type 2 is WeChat and operateType 2 is unbind, with a null id.
                                bindingOrNot(2,2, null);
                            }
                        });
                    }
                }
                break;
            case R.id.exitText:
                //弹出对话框
                AlertDialog exitDialog=new AlertDialog.Builder(context,R.style.alertDialog).create();
                // Logout needs confirmation; only the two buttons close this dialog.
                exitDialog.setCancelable(false);
                exitDialog.show();
                Window exitWindow = exitDialog.getWindow();
                if (exitWindow!=null) {
                    exitWindow.setContentView(R.layout.alert_dialog);
                    TextView textView=exitWindow.findViewById(R.id.titleText);
                    textView.setText(getString(R.string.activityMainUserExitHint));
                    exitWindow.findViewById(R.id.cancelText).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    });
                    exitWindow.findViewById(R.id.confirmText).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clears the stored loginType (set to -1) and loginTel, opens
                            // LoginActivity, and then lets resetApp clear the application-wide
                            // state.
                            exitDialog.dismiss();
                            //清空登录类型和退出登录
                            new MethodUtil().setSharedPreferencesParam(context,"loginType",-1);
                            new MethodUtil().setSharedPreferencesParam(context,"loginTel",null);
                            context.startActivity(new Intent(context, LoginActivity.class));
                            ApplicationAttrs.getInstance().resetApp();
                        }
                    });
                }
                break;
        }
    }
    //第三方登录绑定/取消
    private void bindingOrNot(int type,int operateType, final String id) {
        // Binds or unbinds QQ (type 1, id is the openid) or WeChat (type 2, id is the unionid);
        // operateType 1 binds and 2 unbinds. Unbinding is refused with a toast while no phone is
        // bound. Otherwise the network calls run on a worker thread, and the outcome is sent to
        // the handler as whatBindingOrNot.
        UserInfo vo=ApplicationAttrs.getInstance().getUserInfo();
        if(operateType==2&&TextUtils.isEmpty(vo.getTel())){
            Toast.makeText(context, R.string.activityMainUserUnbindingTel, Toast.LENGTH_LONG).show();
        }else {
            dialog.show();
            //线程保留自己的引用，onDestroy会清空字段
            final Activity threadContext=context;
            // Like threadContext, these are copies of the fields, so the worker thread keeps
            // working after onDestroy nulls them.
            final MethodUtil threadUtil=methodUtil;
            final MyHandler threadHandler=myHandler;
            new Thread(new Runnable() {
                public void run() {
                    // arg1 codes read by the handler: 0 is failure, 1 is success with refreshed
                    // UserInfo, and 2 is refused by the binding check.
                    Message message = new Message();
                    message.arg1 = 0;
                    message.what = whatBindingOrNot;
                    JSONObject checkData = null;
                    Map<String, Object> params = new HashMap<>();
                    // Binding first asks the server whether this openid or unionid is free;
                    // checkType carries the service type.
                    if (operateType == 1) {
                        threadUtil.addToken(threadContext, params);
                        params.put("checkType", type);
                        if (type == 1) {
                            params.put("qqOpenid", id);
                        } else {
                            params.put("unionid", id);
                        }
                        checkData = new MainService().doPost(threadContext, "/data/user/checkQqOrWeixinBangding", params);
                    }
                    // Unbinding skips the check. Binding goes on only when the check returns state
                    // 0. A non-zero state or a null reply gives arg1 2.
                    if ((operateType == 2)||(checkData != null&&checkData.getIntValue("state") == 0)) {
                        // A fresh map, so checkType from the check request is not sent along with
                        // setType.
                        params = new HashMap<>();
                        threadUtil.addToken(threadContext, params);
                        params.put("setType", type);
                        params.put("operateType", operateType);
                        if (type == 1) {
                            params.put("qqOpenid", id);
                        } else {
                            params.put("unionid", id);
                        }
                        JSONObject bindData = new MainService().doPost(threadContext, "/data/user/setUserQqOrWeixin", params);
                        if (bindData != null&&bindData.getIntValue("state") == 0) {
                            // After a successful set, the whole user is read again so the cached
                            // UserInfo carries the new openid or unionid. A null reply or a
                            // non-zero state at either step leaves arg1 at 0.
                            JSONObject userData = new MainService().doPost(threadContext, "/data/user/getUserInfoNew", null);
                            if (userData != null&&userData.getIntValue("state") == 0) {
                                ApplicationAttrs.getInstance().setUserInfo(userData.getObject("user", UserInfo.class));
                                message.arg1 = 1;
                            }
                        }
                    }else {
                        message.arg1 =2;
                    }
                    threadHandler.sendMessage(message);
                }
            }).start();
        }
    }
    /**
     * Routes QQ login results to the QQ SDK. On RESULT_OK it moves the avatar flow on: camera or
     * album leads to crop, and crop leads to upload.
     */
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //QQ登录授权返回
        if (requestCode==com.tencent.connect.common.Constants.REQUEST_LOGIN||requestCode==com.tencent.connect.common.Constants.REQUEST_APPBAR) {
            // The QQ codes are checked before resultCode, so the QQ SDK also receives cancels and
            // errors and can call onCancel or onError.
            dialog.dismiss();
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }else if (resultCode == Activity.RESULT_OK) {
            // The camera wrote its picture to cameraPath through EXTRA_OUTPUT, so only the Uri is
            // rebuilt here.
            if (requestCode==CAMERA) {//启动了相机之后
                Uri tempUri=null;
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    tempUri= FileProvider.getUriForFile(context,"com.zensalio.ideamost.wordhelp.fileprovider",new File(cameraPath));
                }else {
                    tempUri= Uri.fromFile(new File(cameraPath));
                }
                startCut(tempUri);
            }else if (requestCode==ALBUM) {//从相册返回的数据
                // A cancelled or empty album pick gives no data, and the flow stops here.
                if (data!=null) {//得到图片的Uri
                    startCut(data.getData());
                }
            }else if (requestCode==CUT) {//裁切之后上传
                // Empty field map: the cropped PNG at filePath is sent as the upload file, and the
                // reply returns as whatSave.
                Map<String, Object> params = new HashMap<>();
                new MainFileService().post(context,"/data/user/editUser", filePath, params, myHandler, whatSave);
            }
        }
    }
    /**
     * isPermission decides whether the request was granted; on refusal the method returns before
     * the folder and data steps.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!methodUtil.isPermission(context,permissionList,permissions,grantResults,permissionRequestCode)) {
            return;
        }
        permissionFinish();
    }
    /**
     * Runs once storage access is settled: it creates dirPath, then loads the textbook list.
     */
    private void permissionFinish() {
        //创建目录
        File file=new File(dirPath);
        // If the avatar folder cannot be created, the screen cannot work, so it shows a toast and
        // closes.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Toast.makeText(context, R.string.appPermissionNoNormal, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        dialog.show();
        // The textbook list reply arrives as whatGet, which fills arr1 and hides the dialog.
        new MainService().post(context,"/data/getAppGradeTextBookList", null,myHandler, whatGet);
    }
    /**
     * Handles every server and worker reply on the UI thread, keyed by msg.what.
     */
    private class MyHandler extends Handler {
        private MyHandler(@NonNull Looper looper) {
            super(looper);
        }
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // onDestroy nulls myHandler, so replies arriving after destruction are dropped before
            // they touch the nulled views.
            if (myHandler==null) {
                return;
            }
            // msg.obj is expected to be a fastjson JSONObject or null; null is treated as a
            // failure in each branch.
            JSONObject obj=(JSONObject) msg.obj;
            if (msg.what==whatGet) {
                if (obj!=null&&obj.getIntValue("state")==0) {
                    dialog.dismiss();
                    JSONArray textBookList = obj.getJSONArray("textBookList");
                    // Builds arr1 from textBookList: each textbook's textName becomes name, and
                    // each grade's gradeName becomes a name in arr2.
                    for (int i = 0; i < textBookList.size(); i++) {
                        JSONObject textBook = textBookList.getJSONObject(i);
                        JSONObject textBookObj = new JSONObject();
                        textBookObj.put("id", textBook.getString("id"));
                        textBookObj.put("name", textBook.getString("textName"));
                        JSONArray arr2 = new JSONArray();
                        JSONArray gradeList = textBook.getJSONArray("wordHelperGradeNameList");
                        for (int j = 0; j<gradeList.size(); j++) {
                            JSONObject grade = gradeList.getJSONObject(j);
                            JSONObject gradeObj = new JSONObject();
                            gradeObj.put("id", grade.getString("id"));
                            gradeObj.put("name", grade.getString("gradeName"));
                            arr2.add(gradeObj);
                            // Matches the user's nowBookID against the grade ids, so index1 and
                            // index2 point at the current textbook and grade. For example, a match
                            // at textbook 1, grade 3 sets them to 1 and 3. If ids repeat, the last
                            // match wins.
                            if ((ApplicationAttrs.getInstance().getUserInfo().getNowBookID()!=null)
                                    && ApplicationAttrs.getInstance().getUserInfo().getNowBookID().equals(grade.getString("id"))){
                                index1=i;
                                index2=j;
                            }
                        }
                        textBookObj.put("arr2",arr2);
                        arr1.add(textBookObj);
                    }
                }else {
                    // Without the textbook list the screen closes. The loading dialog is only
                    // dismissed on the success path above.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }else if (msg.what==whatSave) {
                if (obj!=null&&obj.getIntValue("state")==0) {
                    // The reply carries the updated user, which replaces the shared UserInfo
                    // before the rows are redrawn.
                    ApplicationAttrs.getInstance().setUserInfo(obj.getObject("user", UserInfo.class));
                    updateUserInfo();
                }else{
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }else if (msg.what==whatBindingOrNot) {
                // The loading dialog shown by bindingOrNot or the login flows is hidden for every
                // outcome.
                dialog.dismiss();
                if (msg.arg1==1) {
                    updateUserInfo();
                }else if (msg.arg1 ==2) {
                    Toast.makeText(context, R.string.activityMainUserBindinged, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Redraws each time the screen returns, so changes to the shared UserInfo made while another
     * screen was in front show up.
     */
    protected void onResume() {
        super.onResume();
        updateUserInfo();
    }
    /**
     * Fills every row from the shared UserInfo. Empty phone, QQ and WeChat values show the bind
     * label, and non-empty ones show the number or the unbind label.
     */
    private void updateUserInfo() {
        UserInfo vo=ApplicationAttrs.getInstance().getUserInfo();
        nickText.setText(vo.getName());
        birthText.setText(vo.getBirthday());
        textbookText.setText(vo.getNowBookName());
        if (TextUtils.isEmpty(vo.getTel())) {
            telText.setText(R.string.activityMainUserBinding);
        }else {
            telText.setText(vo.getTel());
        }
        // A sex code other than 1 or 2 leaves sexText as it was.
        if (vo.getSex()==1) {
            sexText.setText(getString(R.string.appMale));
        }else if (vo.getSex()==2) {
            sexText.setText(getString(R.string.appFemale));
        }
        if (vo.getHeadPortrait()!= null) {
            // The avatar is loaded from the upload base plus the stored path, with the session id
            // sent as the Cookie header, and is cropped to a circle.
            GlideApp.with(context).load(new GlideUrl(getString(R.string.appIpUpload)+vo.getHeadPortrait(),new LazyHeaders.Builder()
                    .addHeader("Cookie", ApplicationAttrs.getInstance().getSessionId()).build())).circleCrop().into(portraitImg);
        }else {
            // Without an uploaded avatar, a default picture is shown: male for code 1, female for
            // anything else.
            if (vo.getSex()==1) {
                portraitImg.setImageResource(R.drawable.activity_login_profile_male);
            }else {
                portraitImg.setImageResource(R.drawable.activity_login_profile_female);
            }
        }
        if (TextUtils.isEmpty(vo.getQqOpenid())) {
            qqText.setText(R.string.activityMainUserBinding);
        }else {
            qqText.setText(R.string.activityMainUserUnbinding);
        }
        if (TextUtils.isEmpty(vo.getUnionid())) {
            weiXinText.setText(R.string.activityMainUserBinding);
        }else {
            weiXinText.setText(R.string.activityMainUserUnbinding);
        }
    }
    /**
     * Launches the camera with EXTRA_OUTPUT, so the full-size picture is written to cameraPath
     * rather than returned as a thumbnail.
     */
    private void startPhoto() {
        Uri tempUri = null;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            tempUri = FileProvider.getUriForFile(context,"com.zensalio.ideamost.wordhelp.fileprovider",new File(cameraPath));
        }else {
            tempUri = Uri.fromFile(new File(cameraPath));
        }
        Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,tempUri);
        startActivityForResult(cameraIntent,CAMERA);
    }
    /**
     * Sends the picked or captured image to the system crop action with a square 1:1 ratio and
     * 150×150 output. The result is written as PNG to filePath.
     */
    private void startCut(Uri uri) {
        Intent intent=new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        // return-data false means the crop result goes to the output Uri rather than coming back
        // as a bitmap extra.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        //裁切结果写入filePath，和拍照一样通过FileProvider授予写权限
        Uri outUri=Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?FileProvider.getUriForFile(context,"com.zensalio.ideamost.wordhelp.fileprovider",new File(filePath)):Uri.fromFile(new File(filePath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // Grant flags apply to the data and ClipData Uris but not to extras, so the output Uri is
        // also placed in ClipData for the write grant to reach it.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outUri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CUT);
    }
    /**
     * Saves the three paths so that a recreated instance reads the same files when the camera or
     * crop result comes back.
     */
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("dirPath",dirPath);
        outState.putString("filePath",filePath);
        outState.putString("cameraPath",cameraPath);
        super.onSaveInstanceState(outState);
    }
    /**
     * Nulls the fields so that the check in handleMessage drops late replies. The worker threads
     * keep their own copies of context, util and handler.
     */
    protected void onDestroy() {
        context=null;
        portraitImg =null;
        nickText=null;
        sexText=null;
        birthText=null;
        textbookText=null;
        telText=null;
        qqText=null;
        weiXinText=null;
        dialog=null;
        myHandler=null;
        methodUtil=null;
        dirPath=null;
        filePath=null;
        cameraPath=null;
        permissionList=null;
        arr1=null;
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        receiver=null;
        wxApi=null;
        super.onDestroy();
    }
}

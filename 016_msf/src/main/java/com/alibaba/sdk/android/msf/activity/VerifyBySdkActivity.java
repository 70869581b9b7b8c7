/*
 * Runs the order-verification screen: a worker's banner, a photo grid, a confirmation-code field,
 * a resend-code button and a submit button. onCreate stores the caller's extras in PrivateGlobal
 * and msfParam, builds the views, seeds the grid with any passed photos, and creates mHandler.
 * onResume then runs the sign-in splash task and afterwards a repeating heartbeat. Every
 * background result, whether splash, heartbeat, code request or verify, returns as a message to
 * mHandler, which updates the views. back() hands the outcome to the calling activity and to the
 * registered MsfCallback, then finishes.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.msf.adapter.GridViewAdapter;
import com.alibaba.sdk.android.msf.common.MsfEvent;
import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.msf.common.util.UriUtil;
import com.alibaba.sdk.android.msf.dto.IdentifyCodeReqDTO;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.dto.SignDO;
import com.alibaba.sdk.android.msf.net.model.VerifyModel;
import com.alibaba.sdk.android.msf.plugin.MsfCallback;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.ResultToPartner;
import com.alibaba.sdk.android.msf.plugin.impl.MsfServiceImpl;
import com.alibaba.sdk.android.msf.widget.CircleImageView;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class VerifyBySdkActivity extends AmapBaseActivity {

    private final String TAG = VerifyBySdkActivity.class.getSimpleName();

    private MsfUserDTO userdo;

    private AlertDialog dlg;

    private Handler mHandler;

    /**
     * Static, so it is shared by all instances. While true, onResume skips all work and calls
     * back() at once. onDestroy resets it to false.
     */
    static boolean closesdk = false;

    private TextView msfrate_t;

    private TextView comp_t;

    private TextView name_t;

    private EditText msf_vcode_EditText = null;

    private GridView gridView;

    private GridViewAdapter gridViewAdapter;

    private CircleImageView face_img;

    private RatingBar msfrate_r;

    /**
     * The what code for the result of the code request that backRun posts.
     */
    private final int PRSENDVCODE = 100011;

    /**
     * The what code of the one-second countdown tick that keeps the resend button disabled.
     */
    private final int WAITBTN = 100012;

    private Button msf_sm_btn;

    private TextView codefrommobilemsg_t;

    private TextView signtext_msg;

    private Button verify_btn;

    /**
     * The activity class the caller named. When it is set, back() returns a RESULT_OK intent
     * addressed to it.
     */
    private Class tagclass;

    private Typeface typeface;

    private boolean hassplash = false;

    /**
     * Seconds left on the resend countdown. Each WAITBTN tick decrements it before showing it, so
     * the label runs 59 down to 1, then the value goes back to 60.
     */
    private int waitsecond = 60;

    /**
     * Selects the work backRun does. Only SENDMSG is handled there.
     */
    private State state = null;

    /**
     * Keeps the heartbeat from being started twice by one instance. Later beats come from the
     * REQ_HEARTBEAT case.
     */
    private boolean starth = false;

    /**
     * True while the code field is non-empty. Together with hasimg it decides whether verify_btn
     * is enabled.
     */
    private boolean hasvcode = false;

    private boolean hasimg = false;

    /**
     * What showMsf passed (empty for sign); the registered MsfCallback gets it when the flow ends.
     */
    private MsfParam msfParam = new MsfParam();

    private enum State {
        VERIFY, SENDMSG
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalUserInfo.init(this);

        Intent intent = getIntent();

        // Each order extra is copied into PrivateGlobal only when present. The msfParam fields are
        // read only when userName is present, and any other missing key leaves null (or false for
        // useSystemCamera).
        if (null != intent) {
            if (intent.hasExtra("outerId")) {
                PrivateGlobal.setOuterId(intent.getStringExtra("outerId"), this);
            }
            if (intent.hasExtra("orderIds")) {
                PrivateGlobal.setOrderIds(intent.getStringExtra("orderIds"), this);
            }
            if (intent.hasExtra("tpid")) {
                PrivateGlobal.setTpId(intent.getStringExtra("tpid"), this);
            }
            if (intent.hasExtra("serviceType")) {
                PrivateGlobal.setServiceType(intent.getIntExtra("serviceType", 0), this);
            }
            if (intent.hasExtra("tagclass")) {
                tagclass = (Class) intent.getSerializableExtra("tagclass");
            }
            if (intent.hasExtra("userName")) {
                msfParam.setUserName(intent.getStringExtra("userName"));
                msfParam.setTelephone(intent.getStringExtra("telephone"));
                msfParam.setUserCompany(intent.getStringExtra("companyName"));
                msfParam.setSystem(intent.getStringExtra("system"));
                msfParam.setImg1(intent.getByteArrayExtra("img1"));
                msfParam.setImg2(intent.getByteArrayExtra("img2"));
                msfParam.setImg3(intent.getByteArrayExtra("img3"));
                msfParam.setImg4(intent.getByteArrayExtra("img4"));
                msfParam.setUseSystemCamera(intent.getBooleanExtra("useSystemCamera", false));
            }
        }
        // Registers this instance with MsfServiceImpl; onDestroy removes it again.
        MsfServiceImpl.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getRLayout("msf_activity_sdkverify"));

        // The cached user fills the banner at once; the splash result later replaces it.
        userdo = PreHandler.getUserDTO(this);

        typeface = Typeface.createFromAsset(getAssets(), "tae_sdk_plugins/msficonfont.ttf");

        hideTranslucent();

        initProgressDialog();

        initTitleView();

        initBodyView();

        // The photos showMsf passed are the grid's first pictures.
        byte[][] imgs = {msfParam.getImg1(), msfParam.getImg2(), msfParam.getImg3(), msfParam.getImg4()};
        // Each non-null photo is written to its own cache file, msf_param_img1.jpg to
        // msf_param_img4.jpg, and added to the grid by URI. A write failure is logged and only
        // that photo is skipped.
        for (int i = 0; i < imgs.length; i++) {
            if (null != imgs[i]) {
                File file = new File(getCacheDir(), "msf_param_img" + (i + 1) + ".jpg");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(imgs[i]);
                    out.close();
                    // Clearing out after a successful close keeps the finally block from closing
                    // the stream a second time.
                    out = null;
                    gridViewAdapter.addItem(Uri.fromFile(file));
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                } finally {
                    if (null != out) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }
            }
        }
        gridViewAdapter.notifyDataSetChanged();
        // This sets hasimg from the seeded photos. The button still stays disabled because no code
        // has been typed yet.
        checkEnableBtn();

        initDialog();

        // mHandler is created last, but it is first used in onResume or from a dialog button, both
        // of which come after onCreate.
        initHandler();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The splash task is started on each resume until hassplash is true, but not while the
        // sign-failure dialog is up, since its buttons decide what follows. Once hassplash is
        // true, the heartbeat is started once per instance, tracked by starth, and then repeats
        // through message REQ_HEARTBEAT.
        if (!closesdk) {
            // Reloaded on every resume, so a login done in LoginActivity shows up when this screen
            // returns.
            userdo = PreHandler.getUserDTO(this);
            initUserBanner(userdo);
            if (!hassplash) {
                if (null == dlg || !dlg.isShowing()) {
                    showProgressBar();
                    new SplashAsyncTask(this, mHandler, MsfEvent.SPLASHTASK).execute();
                }
            } else {
                if (!starth) {
                    new HeartBeatAsyncTask(this, mHandler, MsfEvent.REQ_HEARTBEAT, 1, 180000L).execute();
                    starth = true;
                }
            }
        } else {
            back();
        }
    }

    @Override
    protected void onDestroy() {
        // The static flag is reset here so that a later instance is not closed straight away.
        closesdk = false;
        PrivateGlobal.clear(this);
        MsfServiceImpl.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void back() {
        // Without tagclass no result intent is set, but the callback is still told the outcome.
        if (null != tagclass) {
            Intent intent = new Intent(this, tagclass);
            ResultToPartner rp = new ResultToPartner();
            rp.setImgpath(PrivateGlobal.getImgpathjson(this));
            rp.setOrderIds(PrivateGlobal.getOrderIds(this));
            rp.setOuterId(PrivateGlobal.getOuterId(this));
            rp.setServiceType(PrivateGlobal.getServiceType(this));
            rp.setSiginsuccess(PrivateGlobal.isSiginsuccess(this));
            rp.setTpId(PrivateGlobal.getTpId(this));
            rp.setVerifysuccess(PrivateGlobal.isVerifysuccess(this));
            // The whole outcome goes back as one pretty-printed JSON string under the key
            // "ResultToPartner".
            intent.putExtra("ResultToPartner", JSON.toJSONString(rp, true));
            setResult(RESULT_OK, intent);
        }
        // The flow ends here: the registered callback hears whether the order was verified.
        MsfCallback callback = MsfServiceImpl.getCallback();
        // The callback gets the msfParam from showMsf, or an empty one when no userName extra came
        // in. The stored verify flag picks onSuccess or onFailure.
        if (null != callback) {
            if (PrivateGlobal.isVerifysuccess(this)) {
                callback.onSuccess(msfParam);
            } else {
                callback.onFailure(msfParam);
            }
        }
        finish();
        overridePendingTransition(-1, -1);

    }

    private void initTitleView() {
        Button leftBtn = (Button)findViewById(ResourceUtils.getRId("msf_button_back"));
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();

            }
        });
        TextView titleView = ((TextView)findViewById(ResourceUtils.getRId("msf_top_title")));
        titleView.setText(ResourceUtils.getString("msf_title"));
    }

    private void initBodyView() {

        initUserBanner(userdo);
        verify_btn = (Button)findViewById(ResourceUtils.getRId("verify_btn"));
        verify_btn.setEnabled(false);

        msf_vcode_EditText = (EditText)findViewById(ResourceUtils.getRId("msf_vcode_EditText"));
        // Typing enables verify_btn only when photos are present as well, while clearing the field
        // always disables it.
        msf_vcode_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    hasvcode = true;
                    if (hasimg) {
                        verify_btn.setEnabled(true);
                    }
                } else {
                    hasvcode = false;
                    verify_btn.setEnabled(false);
                }

            }
        });

        codefrommobilemsg_t = (TextView)findViewById(ResourceUtils.getRId("codefrommobilemsg_t"));

        signtext_msg = (TextView)findViewById(ResourceUtils.getRId("signtext_msg"));

        msf_sm_btn = (Button)findViewById(ResourceUtils.getRId("msf_sm_btn"));

        gridView = (GridView)findViewById(ResourceUtils.getRId("msf_id_gridView"));
        gridViewAdapter = new GridViewAdapter(this);
        gridView.setAdapter(gridViewAdapter);
        // The grid starts with one null entry before any picture is added.
        gridViewAdapter.addItem(null);
        gridViewAdapter.notifyDataSetChanged();

        ((TextView)findViewById(ResourceUtils.getRId("xiazainext"))).setTypeface(typeface);
        ((TextView)findViewById(ResourceUtils.getRId("verifynext"))).setTypeface(typeface);
        ((TextView)findViewById(ResourceUtils.getRId("prompt_icon"))).setTypeface(typeface);
    }

    /**
     * Each view is looked up only on the first call, so the banner can be refreshed from onCreate,
     * onResume or the splash result without repeated lookups. Any exception inside is logged and
     * leaves the banner partly filled.
     */
    private void initUserBanner(MsfUserDTO userdo) {
        try {
            if (null == comp_t) {
                comp_t = (TextView)findViewById(ResourceUtils.getRId("comp_t"));
            }
            if (null == name_t) {
                name_t = (TextView)findViewById(ResourceUtils.getRId("name_t"));
            }
            if (null == msfrate_t) {
                msfrate_t = (TextView)findViewById(ResourceUtils.getRId("msfrate_t"));
            }
            if (null == face_img) {
                face_img = (CircleImageView)findViewById(ResourceUtils.getRId("face_img"));
            }
            if (null == msfrate_r) {
                msfrate_r = (RatingBar)findViewById(ResourceUtils.getRId("msfrate_r"));
            }
            if (null != userdo) {
                if (null == name_t) {
                    Log.e("TAG", "获得控件为空。");
                }
                name_t.setText(userdo.getName() + "");
                comp_t.setText(userdo.getCompanyName() + "");
                msfrate_t.setText(userdo.getMsfrate() + "");
                try {
                    // If the rate can't be turned into a float, the error is logged and the other
                    // fields keep their new text.
                    msfrate_r.setRating(Float.valueOf(userdo.getMsfrate()));
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                if (null != userdo.getPicData()) {
                    // An empty picture string returns early and keeps whatever face image is
                    // already shown.
                    if ("".equals(userdo.getPicData())) {
                        return;
                    }
                    try {
                        // The face picture arrives as Base64 text, which is decoded to bytes and
                        // then to a bitmap. Bad data is logged and the old image stays.
                        byte[] bty = Base64.decode(userdo.getPicData(), Base64.DEFAULT);
                        Bitmap bitmap = BitmapUtil.Bytes2Bimap(bty);
                        face_img.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "", e);
        }
    }

    /**
     * "Retry" reruns the splash task. "Continue" stores passsigin, so the SPLASHTASK case no longer
     * shows this dialog, and sets hassplash, so the next resume starts the heartbeat instead of
     * the splash.
     */
    private void initDialog() {
        dlg = creatAlertDialog("您签到失败", "如果您选择继续服务，我们根据服务完成时间来判断您上门是否及时。", "重新签到", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressBar();
                new SplashAsyncTask(VerifyBySdkActivity.this, mHandler, MsfEvent.SPLASHTASK).execute();
                hassplash = false;

            }
        }, "继续服务", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrivateGlobal.setPasssigin(true, VerifyBySdkActivity.this);
                hassplash = true;
                dlg.cancel();
            }
        });
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The countdown starts whether the code request succeeded or failed. A failure
                    // also shows the server's error message.
                    case PRSENDVCODE:
                        hideProgressBar();
                        if (msg.obj instanceof ResultSdk) {
                            ResultSdk rs = (ResultSdk)msg.obj;
                            if (rs.isSuccess()) {
                                mHandler.sendEmptyMessage(WAITBTN);
                            } else {
                                mHandler.sendEmptyMessage(WAITBTN);
                                creatWarnAlertDialog("提示", rs.getErrorMessage());
                            }
                        }
                        break;
                    case WAITBTN:
                        // Trace: with waitsecond at 60 the first tick shows "59s" and schedules
                        // another tick in 1000 ms. The tick that reaches 0 relabels the button,
                        // enables it and restores 60.
                        waitsecond -= 1;
                        if (waitsecond > 0) {
                            msf_sm_btn.setEnabled(false);
                            mHandler.sendEmptyMessageDelayed(WAITBTN, 1000L);
                            msf_sm_btn.setText(waitsecond + "s后重新获取");
                        } else {
                            msf_sm_btn.setText("补发确认码");
                            msf_sm_btn.setEnabled(true);
                            waitsecond = 60;
                        }
                        break;
                    case MsfEvent.SPLASHTASK:
                        // The clock starts when the message is handled, so the logged cost covers
                        // only this UI update and not the splash request.
                        long bt = System.currentTimeMillis();
                        if (msg.obj instanceof SignDO) {
                            SignDO sdo = (SignDO)msg.obj;
                            userdo = sdo.getMdto();
                            initUserBanner(userdo);
                            // A needed login leaves hassplash false, so returning from
                            // LoginActivity reruns the splash.
                            if (sdo.isNeedlogin()) {
                                hassplash = false;
                                Intent intent = new Intent(VerifyBySdkActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // A successful sign-in sets hassplash, so the next resume starts
                                // the heartbeat. It also records siginsuccess for back().
                                if (sdo.isSignstate()) {
                                    hassplash = true;
                                    PrivateGlobal.setSiginsuccess(true, VerifyBySdkActivity.this);
                                    signtext_msg.setText(sdo.getSignerrormsg());
                                    codefrommobilemsg_t
                                        .setText("服务确认码已发送给" + sdo.getCodefromMobile() + "(服务完成后向用户索取)");
                                } else {
                                    codefrommobilemsg_t.setText("服务确认码已发送到用户手机(服务完成后向用户索取)");
                                    signtext_msg.setText(sdo.getSignerrormsg());
                                    // After "Continue" stores passsigin, later failed sign-ins
                                    // update the text but no longer show the dialog.
                                    if (!PrivateGlobal.isPasssigin(VerifyBySdkActivity.this)) {
                                        try {
                                            if (!dlg.isShowing()) {
                                                dlg.show();
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }

                                    }
                                }
                            }
                        }
                        long ct = System.currentTimeMillis() - bt;
                        Log.w("SPLASHTASK CostTime", "CostTime:" + ct + "MS");
                        hideProgressBar();
                        break;
                    // The periodic heartbeat: each one schedules the next while the screen is up.
                    case MsfEvent.REQ_HEARTBEAT:
                        // No further beat is started once the activity is finishing, which ends
                        // the chain.
                        if (!isFinishing()) {
                            new HeartBeatAsyncTask(VerifyBySdkActivity.this, mHandler, MsfEvent.REQ_HEARTBEAT, 1, 180000L).execute();
                        }
                        break;
                    case MsfEvent.REQ_VERIFY:
                        if (msg.obj instanceof ResultSdk) {
                            @SuppressWarnings("unchecked")
                            ResultSdk<String> rs = (ResultSdk)msg.obj;
                            // On success the only way out of the dialog is back(), which reports
                            // the verify flag VerifyAsyncTask stored.
                            if (rs.isSuccess()) {
                                AlertDialog dig =
                                    creatAlertDialog("提交完成", "该订单已经完成核销，点击确认返回上级页面",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                back();
                                            }
                                        });
                                dig.show();
                            } else {
                                // 311: the login has expired, the user is sent to log in again
                                if (311 == rs.getErrorCode()) {
                                    AlertDialog dig =
                                        creatAlertDialog("核销错误", rs.getErrorMessage(),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent =
                                                        new Intent(VerifyBySdkActivity.this, LoginActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                    dig.show();
                                } else {
                                    creatWarnAlertDialog("核销错误", rs.getErrorMessage());
                                }
                            }
                        }
                        // The progress bar is hidden even when obj is not a ResultSdk, for example
                        // the null sent when the task got no DTO.
                        hideProgressBar();
                        break;
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Picked images are added. A removal index from REQ_IMG is applied only when it is within
            // the adapter's bounds. Every OK result, REQ_NOCODE included, then rechecks the verify
            // button.
            if (MsfEvent.REQ_PIC == requestCode) {
                Uri uri = (Uri)data.getParcelableExtra("uri");
                if (uri != null) {
                    gridViewAdapter.addItem(uri);
                    gridViewAdapter.notifyDataSetChanged();
                    hideProgressBar();
                }

            } else if (MsfEvent.REQ_IMG == requestCode) {
                // A missing extra gives -1, so that result removes nothing.
                int index = data.getIntExtra("imgIndex", -1);
                if (index >= 0 && index < gridViewAdapter.getCount()) {
                    gridViewAdapter.removeItem(index);
                    gridViewAdapter.notifyDataSetChanged();
                    hideProgressBar();
                }
            }
            checkEnableBtn();
        }
    }

    public void sendVcode(View v) {
        // The state is set before the background work starts, so backRun takes its SENDMSG branch,
        // and the PRSENDVCODE reply hides the progress bar.
        state = State.SENDMSG;
        showProgressBar();
        startBackThread();
    }

    public void goNoIdentiy(View v) {
        Intent intent = new Intent(this, NoIdentifyCodeActivity.class);
        // The result comes back as REQ_NOCODE, and onActivityResult only rechecks the verify
        // button for it.
        startActivityForResult(intent, MsfEvent.REQ_NOCODE);
    }

    public void goMsfUrl(View v) {
        Uri uri =
            Uri.parse("https://pages.tmall.com/wow/jz/act/miaodownload?spm=a312d.7832034.0.0.oUsLKW");
        // Opens the page in whatever app handles ACTION_VIEW for the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void verify(View v) {
        // The checks run in order: network, then a non-blank code, then at least one grid item.
        // The first one that fails shows a toast and stops the submit.
        if (!UriUtil.isConnect(this)) {
            Toast.makeText(this, "需要链接网络才可以使用哦。", Toast.LENGTH_SHORT).show();
            return;
        }
        String vcode = msf_vcode_EditText.getText().toString().trim();
        if (TextUtils.isEmpty(vcode)) {
            Toast.makeText(this, "请输入服务码。", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Uri> llist = gridViewAdapter.getItems();
        if (llist == null || llist.size() == 0) {
            Toast.makeText(this, "至少需要一张照片。", Toast.LENGTH_SHORT).show();
            return;
        }

        MsfIdentifyDTO msfdto = new MsfIdentifyDTO();
        msfdto.setIdentifyCode(vcode);
        msfdto.setOrderIds(PrivateGlobal.getOrderIds(this));
        msfdto.setOutId(PrivateGlobal.getOuterId(this));
        msfdto.setTpId(PrivateGlobal.getTpId(this));
        msfdto.setServiceType(PrivateGlobal.getServiceType(this));
        msfdto.setTtid(GlobalUserInfo.getTtid());
        msfdto.setDeviceId(GlobalUserInfo.getImei(this));
        msfdto.setIdentifySource(GlobalUserInfo.getImsi(this));
        // VerifyAsyncTask reads these URIs back through noJsonLocalimgs and uploads each one.
        msfdto.pullLocalimgs(llist);
        // Coordinates are sent only when PrivateGlobal has a location.
        if (null != PrivateGlobal.getAlocation()) {
            msfdto.setIdentifyLatitude(PrivateGlobal.getAlocation().getLatitude());
            msfdto.setIdentifyLongitude(PrivateGlobal.getAlocation().getLongitude());
        }
        try {
            // If the user or a numeric mobile is missing, the error is logged and the request goes
            // without the mobile.
            msfdto.setIdentifyUserMobile(Long.valueOf(userdo.getMobile()));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        showProgressBar();
        // The task reports back with code REQ_VERIFY, which mHandler handles as the verify result.
        VerifyAsyncTask vatask = new VerifyAsyncTask(this, mHandler, MsfEvent.REQ_VERIFY);
        vatask.execute(msfdto);

    }

    @Override
    public void backRun() {

        // Sends the order identifiers, device IMEI and IMSI, location when known, and the user's
        // mobile in a sign request with isSign false. Its result is posted as PRSENDVCODE for the
        // UI to show.
        if (state == State.SENDMSG) {
            IdentifyCodeReqDTO codeReq = new IdentifyCodeReqDTO();
            codeReq.setDeviceId(GlobalUserInfo.getImei(this));
            codeReq.setIsSign(false);
            codeReq.setMobileCardId(GlobalUserInfo.getImsi(this));
            if (PrivateGlobal.getAlocation() != null) {
                codeReq.setLat(PrivateGlobal.getAlocation().getLatitude() + "");
                codeReq.setLon(PrivateGlobal.getAlocation().getLongitude() + "");
            }
            codeReq.setTpId(PrivateGlobal.getTpId(this));
            codeReq.setOrderIds(PrivateGlobal.getOrderIds(this));
            codeReq.setOuterId(PrivateGlobal.getOuterId(this));
            codeReq.setMobile(userdo.getMobile());
            codeReq.setServiceType(PrivateGlobal.getServiceType(this));

            ResultSdk<String> signrs = VerifyModel.getInstance().sign(codeReq);
            Message msg = new Message();
            msg.what = PRSENDVCODE;
            msg.obj = signrs;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Called after the grid changes. hasimg follows whether the adapter lists any items, and the
     * button is enabled only while a code is typed too.
     */
    public void checkEnableBtn() {
        List<Uri> llist = gridViewAdapter.getItems();
        if (llist != null && llist.size() != 0) {
            hasimg = true;
        } else {
            hasimg = false;
        }
        if (hasvcode && hasimg) {
            verify_btn.setEnabled(true);
        } else {
            verify_btn.setEnabled(false);
        }
    }

}

/*
 * Runs the registration screen, where a user fills in name, ID card, company, skills and a face
 * picture. When the "padding" extra is true, the fields are prefilled from the user DTO stored
 * through PreHandler. The face picture comes back from FaceDialog and the skills from
 * SkillActivity, both through onActivityResult. registerDone checks the input, copies it into
 * userDTO and calls startBackThread. backRun sends the register request and posts the result as a
 * PRREGISTER message to mHandler, which saves the DTO and finishes on error code 0 and shows the
 * server message otherwise.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.msf.common.MsfEvent;
import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.msf.common.util.MsfLogicUtil;
import com.alibaba.sdk.android.msf.common.util.UriUtil;
import com.alibaba.sdk.android.msf.dialog.FaceDialog;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.model.RegisterModel;
import com.alibaba.sdk.android.msf.widget.CircleImageView;
import com.alibaba.sdk.android.msf.widget.TagGroup;
import com.alibaba.sdk.android.util.ResourceUtils;
import com.amap.api.location.AMapLocation;

import java.io.ByteArrayOutputStream;

/**
 * 注册页，职人需要补充完相关字段，才能进行操作
 *
 */
public class RegisterActivity extends AmapBaseActivity{
	private final String TAG = RegisterActivity.class.getSimpleName();
	/**
	 * Message code that backRun posts and mHandler matches, so a register result can be told apart
	 * from other messages.
	 */
	private final int PRREGISTER=201;
	private EditText name, idcard, comp;

    private TagGroup mTagGroup;
    /**
     * 主线程用来更新UI
     */
    private Handler mHandler;
    /**
     * Loaded from PreHandler in padding mode, otherwise a new empty DTO. registerDone writes the
     * form into it, and it is saved locally only after a successful register.
     */
    private MsfUserDTO userDTO;
    /**
     * Passed in by the caller as the "identifyCode" extra and copied into the DTO by registerDone.
     */
    private String identifyCode;
    /**
     * 验证码手机号
     */
    private String mobile;
	/**
	 * 是否补全信息
	 */
	private boolean padding=false;

    private View face_circle;
    private CircleImageView circle_img;
    /**
     * The current face picture, set from the stored picData or from the FaceDialog result.
     * registerDone turns it into bitmapbytes, which backRun Base64-encodes into picData.
     */
    private Bitmap bitmap;
    private byte[] bitmapbytes;

    private Typeface typeface;
    /**
     * Current skill names. Starting as an empty array lets the length check in registerDone reject
     * an unset selection without a null test. It is replaced by the prefilled skills or by
     * SkillActivity's result.
     */
    private String[] selectname={};
    private boolean isshow=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		identifyCode=intent.getStringExtra("identifyCode");
		// A missing extra gives the default 0, so mobile becomes the string "0". A value of 123
		// becomes "123".
		mobile=intent.getLongExtra("mobile", 0)+"";
		padding=intent.getBooleanExtra("padding", false);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("msf_activity_sdkregister"));
		// Loaded before initBodyView, which applies it to the two icon TextViews.
		typeface = Typeface.createFromAsset(getAssets(),
				"tae_sdk_plugins/msficonfont.ttf");
		hideTranslucent();
		initProgressDialog();
		initTitleView();
		initBodyView();
		initHandler();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(padding&&isshow){
			Toast.makeText(this, "需要补全注册信息。", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void back(){
		super.back();
		// Sets the static closesdk flag on VerifyBySdkActivity after the base back handling has
		// run.
		VerifyBySdkActivity.closesdk=true;
	}
	
    private void initTitleView() {
        Button leftBtn = (Button) findViewById(ResourceUtils
                .getRId("msf_button_back"));
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        TextView titleView = (TextView) findViewById(ResourceUtils
                .getRId("msf_top_title"));
        titleView.setText(ResourceUtils.getString("register_title"));
    }
	private void initBodyView() {
        ((TextView) findViewById(ResourceUtils
                .getRId("rjt_icon"))).setTypeface(typeface);
        ((TextView) findViewById(ResourceUtils
                .getRId("face_icon"))).setTypeface(typeface);

		name = (EditText) findViewById(ResourceUtils.getRId("name_EditText"));
		idcard = (EditText) findViewById(ResourceUtils.getRId("id_EditText"));
		comp = (EditText) findViewById(ResourceUtils.getRId("comp_EditText"));

        // Both face views open FaceDialog with request REQ_FACE, which onActivityResult handles.
        View.OnClickListener cphotol=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, FaceDialog.class);
                startActivityForResult(intent, MsfEvent.REQ_FACE);
            }
        };
        // The picture view starts hidden and face_circle acts as the placeholder. Both the prefill
        // and onActivityResult swap the two views.
        circle_img = (CircleImageView)findViewById(ResourceUtils.getRId("face_img"));
        circle_img.setVisibility(View.GONE);
        circle_img.setFocusable(true);
        circle_img.setClickable(true);
        // Performing a click when focus is gained makes keyboard or D-pad focus open FaceDialog
        // just like a tap. setFocusable(true) is what lets the view take focus at all.
        circle_img.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.performClick();
                }
            }
        });
        circle_img.setOnClickListener(cphotol);

        face_circle = findViewById(ResourceUtils.getRId("face_circle"));
        face_circle.setFocusable(true);
        face_circle.setClickable(true);
        face_circle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    view.performClick();
                }
            }
        });
        face_circle.setOnClickListener(cphotol);


        // The skill button and a tap on any tag both go to gotoSkillList, so the whole selection
        // is edited in SkillActivity.
        RelativeLayout right_skill_btn = (RelativeLayout) findViewById(ResourceUtils.getRId("right_skill_btn"));
        right_skill_btn.setFocusable(true);
        right_skill_btn.setClickable(true);
        right_skill_btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.performClick();
                }
            }
        });
        right_skill_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSkillList();
            }
        });

        mTagGroup = (TagGroup) findViewById(ResourceUtils.getRId("tag_group"));
        mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                gotoSkillList();
            }
        });

		// In padding mode each stored field is copied only when it is non-null and non-empty, so
		// blank stored values leave the inputs empty.
		if(padding){
			userDTO = PreHandler.getUserDTO(this);
			if(null!=userDTO){
				if(null!=userDTO.getName()&&!"".equals(userDTO.getName())){
					name.setText(userDTO.getName());
				}
				if(null!=userDTO.getIdCard()&&!"".equals(userDTO.getIdCard())){
					idcard.setText(userDTO.getIdCard());
				}
				if(null!=userDTO.getCompanyName()&&!"".equals(userDTO.getCompanyName())){
					comp.setText(userDTO.getCompanyName());
				}
				if(null!=userDTO.getSkill()&&!"".equals(userDTO.getSkill())){
                    // Stored skills are comma-separated, matching the join in registerDone. "a,b"
                    // gives ["a","b"].
                    selectname = userDTO.getSkill().split(",");
                    mTagGroup.setTags(selectname);
				}
                if(null!=userDTO.getPicData()&&!"".equals(userDTO.getPicData())){
                    try{
                        // If decoding fails, the exception is logged and the placeholder stays
                        // visible with bitmap left null.
                        byte[] bty= Base64.decode(userDTO.getPicData(), Base64.DEFAULT);
                        bitmap=BitmapUtil.Bytes2Bimap(bty);
                        circle_img.setVisibility(View.VISIBLE);
                        face_circle.setVisibility(View.GONE);
                        circle_img.setImageBitmap(bitmap);
                    }catch (Exception e){
                        Log.e(TAG,"",e);
                    }
                }
			}
		}else{
			userDTO=new MsfUserDTO();
		}
	}
    public void initHandler() {
        // The Handler is created in onCreate on the main thread, so handleMessage runs there and
        // may touch views even though backRun posts from the back thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PRREGISTER:
                        // The progress bar is hidden for every PRREGISTER message, even one whose
                        // obj is not a ResultSdk.
                        hideProgressBar();
                        if(msg.obj instanceof ResultSdk){
                        	ResultSdk rs=(ResultSdk)msg.obj;
                        	switch (rs.getErrorCode()) {
								case 0:
									// The DTO is saved locally only on error code 0, so a rejected
									// registration keeps the previous stored copy.
									PreHandler.saveUserDTO(userDTO, RegisterActivity.this);
									finish();
									overridePendingTransition(-1, -1);
									break;
								default:
									creatWarnAlertDialog("提示", rs.getErrorMessage());
									break;
							}
                        }
                        break;
                    default:
                        break;
                }
            }
	    };
    }
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Non-OK results are ignored, leaving the picture and the skills as they were.
		if(resultCode==Activity.RESULT_OK){
            if(MsfEvent.REQ_FACE==requestCode){
                // Request REQ_FACE is the face picture: it is recompressed, decoded again, and shown
                // only if decoding gives a bitmap.
                bitmap=data.getParcelableExtra("data");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] imageBytes= BitmapUtil.comp(stream.toByteArray(), 10);
                bitmap= BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if(null!=bitmap) {
                    circle_img.setVisibility(View.VISIBLE);
                    face_circle.setVisibility(View.GONE);
                    circle_img.setImageBitmap(bitmap);
                }else{
                    circle_img.setVisibility(View.GONE);
                    face_circle.setVisibility(View.VISIBLE);
                }
            }else if(MsfEvent.REQ_SKILL==requestCode){
                selectname=data.getStringArrayExtra("select");
                // A missing "select" array becomes an empty one, so setTags gets an array and
                // registerDone asks for a skill.
                if(null==selectname){
                    selectname = new String[0];
                }
				mTagGroup.setTags(selectname);
            }
		}
	}
	@Override
	public void backRun() {
        // bitmapbytes is set only by registerDone when a picture exists. Without one, picData
        // keeps whatever the DTO already held.
        if(bitmapbytes!=null){
            userDTO.setPicData(Base64.encodeToString(bitmapbytes,Base64.DEFAULT));
        }
		ResultSdk<?> rs = RegisterModel.getInstance().register(userDTO);
		// The result goes back to the main thread as a PRREGISTER message instead of touching the
		// UI from here.
		Message msg = new Message();
		msg.what=PRREGISTER;
		msg.obj=rs;
		mHandler.sendMessage(msg);
	}
	public void registerDone(View v) {
		// Checks run in order: network, name, ID card, skills. The first failure shows a toast and
		// returns before anything is sent.
		boolean netok=UriUtil.isConnect(this);
		if(!netok){
			Toast.makeText(this, "需要链接网络才可以使用哦。", Toast.LENGTH_SHORT).show();
			return;
		}
		String namestr=name.getText().toString().trim();
		if(TextUtils.isEmpty(namestr)){
			Toast.makeText(this, "请输入姓名。", Toast.LENGTH_SHORT).show();
			return;
		}
		String idcardstr=idcard.getText().toString().trim();
		if(TextUtils.isEmpty(idcardstr)){
			Toast.makeText(this, "请输入身份证。", Toast.LENGTH_SHORT).show();
			return;
		}
		// The selection returned from SkillActivity counts here, as do skills prefilled from the
		// stored DTO.
		if(selectname==null||selectname.length==0){
			Toast.makeText(this, "请选择技能。", Toast.LENGTH_SHORT).show();
			return;
		}
		// The company is optional, so an empty string is stored as is.
		String compstr=comp.getText().toString().trim();
        if(bitmap!=null){
            bitmapbytes= BitmapUtil.Bitmap2Bytes(bitmap);
        }
		userDTO.setMobile(mobile);
		userDTO.setName(namestr);
		userDTO.setIdCard(idcardstr);
		userDTO.setCompanyName(compstr);
		userDTO.setIdentifyCode(identifyCode);

		userDTO.setDeviceId(GlobalUserInfo.getImei(this));
		userDTO.setMobileCardId(GlobalUserInfo.getImsi(this));
		if(null!=selectname){
			if(selectname.length>0){
				// Joins with commas, e.g. ["a","b"] becomes "a,b", the form that the padding
				// prefill splits again.
				String skills=MsfLogicUtil.stringJoin(selectname, ',');
				userDTO.setSkill(skills);
			}
		}
		// The city is set only when a location is known. Otherwise the DTO keeps its prior city.
		AMapLocation aLocation = PrivateGlobal.getAlocation();
		if(null!=aLocation){
			userDTO.setCityName(aLocation.getCity());
		}
		// Paired with hideProgressBar in mHandler, which runs when backRun posts its result.
		showProgressBar();
		startBackThread();
	}
    /**
     * 跳转技能标签列表
     */
    private void gotoSkillList() {
        Intent intent = new Intent(this, SkillActivity.class);
        Bundle mBundle = new Bundle();
        intent.putExtra("select", selectname);
        intent.putExtra("class", RegisterActivity.class);
        intent.putExtras(mBundle);
        startActivityForResult(intent, MsfEvent.REQ_SKILL);
    }
}

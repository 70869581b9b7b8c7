/*
 * Collects photos in a grid and submits a no-code verification request built from stored order
 * data, device identifiers and the current location. verify shows a confirm dialog. Its confirm
 * button checks for photos, a network connection and a usable location, then fills an
 * MsfIdentifyDTO, shows the progress bar and runs VerifyAsyncTask with mHandler. The handler gets
 * the result back on REQ_VERIFY, shows a success or error dialog and hides the progress bar.
 * onActivityResult adds or removes photo URIs in the shared adapter. onCreate registers the
 * activity with MsfServiceImpl and onDestroy unregisters it.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.msf.adapter.GridViewAdapter;
import com.alibaba.sdk.android.msf.common.MsfEvent;
import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.util.UriUtil;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.plugin.impl.MsfServiceImpl;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.List;

@SuppressWarnings("rawtypes")
public class NoIdentifyCodeActivity extends AmapBaseActivity {

    private GridView gridView;
    private GridViewAdapter gridViewAdapter;
    private AlertDialog dlg;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题
        setContentView(ResourceUtils.getRLayout("msf_activity_sdknoidentifycode"));
        hideTranslucent();
        initProgressDialog();
        initTitleView();
        initBodyView();
        initDialog();
        // The handler is built after the dialog, but it is only read when the confirm button is
        // clicked, so this order is fine.
        initHandler();
        MsfServiceImpl.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        MsfServiceImpl.removeActivity(this);
        super.onDestroy();
    }

    private void initHandler() {
        // Created on the main thread with the no-argument constructor, so handleMessage runs on
        // the UI thread and can show dialogs directly.
        mHandler = new Handler() {

            @SuppressWarnings({ "unchecked" })
            public void handleMessage(Message msg) {
                // REQ_VERIFY is the code passed to VerifyAsyncTask on submit. Any other message code is
                // ignored.
                switch (msg.what) {
                case MsfEvent.REQ_VERIFY: // 验证回调
                    // A message whose obj is not a ResultSdk shows no dialog but still reaches
                    // hideProgressBar below.
                    if (msg.obj instanceof ResultSdk) {
                        ResultSdk<String> rs = (ResultSdk<String>) msg.obj;
                        if (rs.isSuccess()) {
                            NoIdentifyCodeActivity.this.creatAlertDialog("提交完成", "该订单已经完成核销，点击确认返回上级页面", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // 状态存储
                                    VerifyBySdkActivity.closesdk = true;
                                    NoIdentifyCodeActivity.this.back();
                                }
                            }).show();
                        } else { // 失败处理
                            // Error code 311 gets a dialog whose button opens LoginActivity. Every
                            // other code gets a plain warning with the server message.
                            if (311 == rs.getErrorCode()) {
                                // 初始化对话框
                                AlertDialog dig = NoIdentifyCodeActivity.this.creatAlertDialog("核销错误", rs.getErrorMessage(),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                // 跳转登陆页面
                                                Intent intent = new Intent(NoIdentifyCodeActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                dig.show();
                            } else {
                                NoIdentifyCodeActivity.this.creatWarnAlertDialog("核销错误", rs.getErrorMessage());
                            }
                        }
                    }
                    // Runs for every REQ_VERIFY message, success or failure, so the bar shown
                    // before execute is always taken down.
                    NoIdentifyCodeActivity.this.hideProgressBar();
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * 初始化视图
     */
    private void initBodyView() {
        gridView = (GridView) findViewById(ResourceUtils.getRId("msf_id_gridView"));
        gridViewAdapter = new GridViewAdapter(this, true);
        gridView.setAdapter(gridViewAdapter);
        // The grid starts with a single null entry before any photo has been picked. Returned
        // photos are appended after it.
        gridViewAdapter.addItem(null);
        gridViewAdapter.notifyDataSetChanged();
    }

    private void initTitleView() {
        // 绑定左侧按钮
        Button leftBtn = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NoIdentifyCodeActivity.this.back();
            }
        });

        // 设置标题栏文字
        TextView titleView = (TextView) findViewById(ResourceUtils.getRId("msf_top_title"));
        titleView.setText(ResourceUtils.getString("msf_title"));
    }

    /** 
     * 该方法是由子Activity关闭后，返回本Activity后执行的。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child results leave the grid untouched.
        if (resultCode == RESULT_OK) {
            // REQ_PIC appends the returned photo uri. A null uri adds nothing.
            if (MsfEvent.REQ_PIC == requestCode) {// 相片选择
                // With RESULT_OK this assumes the child always returns a non-null Intent.
                Uri uri = (Uri) data.getParcelableExtra("uri");
                if (uri != null) {
                    gridViewAdapter.addItem(uri);
                    gridViewAdapter.notifyDataSetChanged();
                }
            } else if (MsfEvent.REQ_IMG == requestCode) {// 相片显示
                // REQ_IMG removes the photo at imgIndex. The default of -1, or any index outside the
                // adapter, leaves the grid unchanged.
                int index = data.getIntExtra("imgIndex", -1);
                if (index >= 0 && index < gridViewAdapter.getCount()) {
                    gridViewAdapter.removeItem(index);
                    gridViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void initDialog() {
        // Built once and reused on every verify tap. Cancel only closes it, and all submission
        // work lives in the confirm listener.
        dlg = this.creatAlertDialog("提醒", "无法获得确认码时，我们会给消费者发送短信确认您是否完成上门安装。", "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                dlg.cancel();
            }
        }, "确认", new DialogInterface.OnClickListener() {
            @SuppressWarnings("unchecked")
            public void onClick(DialogInterface arg0, int arg1) {
                // 初始化数据信息
                List<Uri> llist = gridViewAdapter.getItems();
                // A null or empty list stops here with a toast, before any network or location
                // check.
                if (null == llist || llist.size() == 0) {
                    Toast.makeText(NoIdentifyCodeActivity.this, "至少需要一张照片。", Toast.LENGTH_SHORT).show();
                } else {
                    if (!UriUtil.isConnect(NoIdentifyCodeActivity.this)) {
                        Toast.makeText(NoIdentifyCodeActivity.this, "需要链接网络才可以使用哦。", Toast.LENGTH_SHORT).show();
                    } else {
                        // 初始化打包
                        MsfIdentifyDTO msfdto = new MsfIdentifyDTO();
                        // Each PrivateGlobal getter loads from the default SharedPreferences on
                        // first use, so these values survive a process restart.
                        msfdto.setOrderIds(PrivateGlobal.getOrderIds(NoIdentifyCodeActivity.this));
                        msfdto.setOutId(PrivateGlobal.getOuterId(NoIdentifyCodeActivity.this));
                        msfdto.setTpId(PrivateGlobal.getTpId(NoIdentifyCodeActivity.this));
                        msfdto.setServiceType(PrivateGlobal.getServiceType(NoIdentifyCodeActivity.this));

                        msfdto.setTtid(GlobalUserInfo.getTtid());
                        msfdto.setDeviceId(GlobalUserInfo.getImei(NoIdentifyCodeActivity.this));
                        msfdto.setIdentifySource(GlobalUserInfo.getImsi(NoIdentifyCodeActivity.this));

                        /**
                         * 参数判断，如果位置等信息为空，提示错误
                         */
                        msfdto.pullLocalimgs(llist);
                        if (null != PrivateGlobal.getAlocation()) {
                            msfdto.setIdentifyLatitude(PrivateGlobal.getAlocation().getLatitude());
                            msfdto.setIdentifyLongitude(PrivateGlobal.getAlocation().getLongitude());

                            // A zero coordinate counts as no fix. For example, latitude 0.0 shows
                            // the warning and returns before the progress bar is shown.
                            if (msfdto.getIdentifyLatitude().doubleValue() == 0 ||
                                    msfdto.getIdentifyLongitude().doubleValue() == 0) { // 如果位置信息不正确
                                NoIdentifyCodeActivity.this.creatWarnAlertDialog("无法定位", "无法定位请使用核销码核销。");
                                return;
                            }
                        } else {
                            NoIdentifyCodeActivity.this.creatWarnAlertDialog("无法定位", "无法定位请使用核销码核销。");
                            return;
                        }
                        /**
                         * 手机号码转换
                         */
                        try {
                            // A null or non-numeric mobile makes Long.valueOf throw. The error is
                            // logged and the submission goes ahead without a mobile number.
                            msfdto.setIdentifyUserMobile(Long.valueOf(GlobalUserInfo.mobile));
                        } catch (Exception e) {
                            Log.e("NoIdentifyCodeActivity", "手机转码失败！", e);
                        }
                        // 提交数据信息
                        NoIdentifyCodeActivity.this.showProgressBar();
                        // REQ_VERIFY must match the case handled in initHandler, where the result is
                        // shown.
                        VerifyAsyncTask vatask = new VerifyAsyncTask(NoIdentifyCodeActivity.this, mHandler, MsfEvent.REQ_VERIFY);
                        // The result comes back through mHandler, not as a return value.
                        vatask.execute(msfdto);
                    }
                }
            }
        });
        // The back key can also dismiss the dialog without pressing either button.
        dlg.setCancelable(true);
    }

    /**
     * 核销
     * 
     * @param v
     */
    public void verify(View v) {
        // Only opens the dialog. Every check and the request itself run in its confirm listener.
        dlg.show();
    }

}

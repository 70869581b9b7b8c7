/*
 * Drives the plugin's screens and data layer under Robolectric against local servers. It covers
 * service registration and argument checks, signing and then verifying with photos while
 * heartbeats run, the showMsf callback flow, login and registration with skills, photo picking and
 * deletion, verifying without a code using a camera photo and a location fix, and the camera, web
 * and task-provider parts. Tests chain screens by taking the intent a screen started from its
 * shadow, building the next activity from it, and handing that activity's result back through
 * receiveResult. Background work is awaited with waitFor, which pumps the main looper until a
 * condition holds. Server-side effects are read from named maps in StandInServers.state.
 */
package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.msf.activity.CameraActivity;
import com.alibaba.sdk.android.msf.activity.LoginActivity;
import com.alibaba.sdk.android.msf.activity.MImgActivity;
import com.alibaba.sdk.android.msf.activity.MWebActivity;
import com.alibaba.sdk.android.msf.activity.NoIdentifyCodeActivity;
import com.alibaba.sdk.android.msf.activity.RegisterActivity;
import com.alibaba.sdk.android.msf.activity.SkillActivity;
import com.alibaba.sdk.android.msf.activity.VerifyBySdkActivity;
import com.alibaba.sdk.android.msf.adapter.GridViewAdapter;
import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.DBHandler;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.common.location.TMLocation;
import com.alibaba.sdk.android.msf.dialog.PicDialog;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.net.model.LoginModel;
import com.alibaba.sdk.android.msf.net.model.RegisterModel;
import com.alibaba.sdk.android.msf.plugin.MsfCallback;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.alibaba.sdk.android.msf.plugin.impl.MsfServiceImpl;
import com.alibaba.sdk.android.msf.widget.TagGroup;
import com.alibaba.sdk.android.util.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import standin.StandInServers;

/**
 * Native graphics mode gives Bitmap drawing and compressing real pixels and bytes, which jpeg and
 * screen depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MsfTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void thePluginRegistersTheServiceAndSignRefusesAMissingOrder() {
        MsfService service = AlibabaSDK.getService(MsfService.class);
        // The service looked up through the SDK registry must be the plugin's implementation.
        assertTrue(service instanceof MsfServiceImpl);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Three bad argument pairs: an empty first string, a null second string, and an empty
        // second string. Each must throw IllegalArgumentException.
        for (String[] bad : new String[][]{{"", "9001"}, {"outer", null}, {"outer", ""}}) {
            try {
                service.sign(caller, bad[0], bad[1], "tp", 1, 7);
                fail("signed " + Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
        // A refused sign must not start any screen.
        assertEquals(null, shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void signThenVerifyWithTwoPhotosReturnsTheResultAndAWrongCodeIsRefused() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The verify screen needs a worker who is registered at the server and stored on the
        // device.
        registered("13800000001", "王师傅");
        // The orders map ties order 9001 to a phone number, which the verify screen is expected to
        // show once loaded.
        StandInServers.state("msf-orders").put("9001", "13900009001");
        AlibabaSDK.getService(MsfService.class).sign(caller, "outer-1", "9001", "tp-1", 1, 77);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The request code passed to sign is the one used to start the verify screen.
        assertEquals(77, started.requestCode);
        ActivityController<VerifyBySdkActivity> controller = Robolectric.buildActivity(VerifyBySdkActivity.class, started.intent).setup();
        final VerifyBySdkActivity verify = controller.get();
        // Order details load in the background, so this waits until the order's phone number
        // appears.
        waitFor(() -> text(verify, "codefrommobilemsg_t").contains("13900009001"));
        assertTrue(text(verify, "signtext_msg").endsWith("签到成功！"));
        assertEquals("王师傅", text(verify, "name_t"));
        screen(verify);

        // the heartbeat runs once the sign is done, then every three minutes
        controller.pause().resume();
        final Map<String, Object> beats = StandInServers.state("msf-heartbeats");
        // A null count before the first beat throws NullPointerException on unboxing, which
        // waitFor treats as not yet.
        waitFor(() -> (Integer) beats.get("13800000001") >= 2);
        waitFor(() -> {
            // Each poll moves the shadow clock three minutes, so the third beat must come from the
            // timer and not from the resume.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
            return (Integer) beats.get("13800000001") >= 3;
        });
        // After signing, the saved skills equal the server's full skill list.
        assertEquals(MsfServer_SKILLS, PreHandler.getSkill(verify));

        List<String> paths = new ArrayList<String>();
        GridView grid = find(verify, "msf_id_gridView");
        // Adds two photos, red then blue. Each goes through the add cell, which is the grid's last
        // child, and then the photo sheet. The sheet's answer carries the file uri in the "uri"
        // extra.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            ShadowLooper.idleMainLooper();
            grid.getChildAt(grid.getChildCount() - 1).findViewById(ResourceUtils.getRId("btn_camer")).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(verify).getNextStartedActivityForResult();
            assertEquals(PicDialog.class.getName(), pick.intent.getComponent().getClassName());
            File photo = photo(verify, color);
            paths.add(photo.getPath());
            shadowOf(verify).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(photo)));
        }
        // The server stores the verification code it issued for the order under the order id.
        String code = (String) StandInServers.state("msf-sign-codes").get("9001");
        EditText codeField = find(verify, "msf_vcode_EditText");
        // Makes a wrong code by raising the first digit by one mod 10, so "5831" becomes "6831"
        // and "9831" becomes "0831". The result always differs from the real code as long as the
        // code starts with a digit.
        codeField.setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        find(verify, "verify_btn").performClick();
        // Submitting the wrong code must bring up the refusal dialog with the server's message,
        // and the screen stays open.
        AlertDialog refused = dialog("核销错误");
        assertEquals("服务确认码不正确。", shadowOf(refused).getMessage().toString());
        refused.dismiss();

        codeField.setText(code);
        find(verify, "verify_btn").performClick();
        // Confirming the completion dialog finishes the screen with RESULT_OK.
        dialog("提交完成").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // The result JSON under ResultToPartner echoes the sign arguments and lists the photo
        // paths in the order they were picked.
        JSONObject result = new JSONObject(shadowOf(verify).getResultIntent().getStringExtra("ResultToPartner"));
        assertEquals("outer-1", result.getString("outerId"));
        assertEquals("9001", result.getString("orderIds"));
        assertEquals("tp-1", result.getString("tpId"));
        assertEquals(1, result.getInt("serviceType"));
        assertTrue(result.getBoolean("siginsuccess"));
        assertTrue(result.getBoolean("verifysuccess"));
        JSONArray imgpath = new JSONArray(result.getString("imgpath"));
        assertEquals(paths, Arrays.asList(imgpath.getString(0), imgpath.getString(1)));
        // The server's record for the order holds the code that was used and one image URL per
        // photo.
        JSONObject identified = new JSONObject((String) StandInServers.state("msf-identified").get("9001"));
        assertEquals(code, identified.getString("identifyCode"));
        assertEquals(2, identified.getJSONArray("imgUrls").length());
        controller.stop().destroy();
    }

    @Test
    public void showMsfHandsItsParamToTheScreenTheCallbackHearsTheEndAndCloseMsfClosesTheScreen() throws Exception {
        MsfService service = AlibabaSDK.getService(MsfService.class);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Collects refusals and callback events in the order they happen.
        final List<String> heard = new ArrayList<String>();
        service.registerCallback(new MsfCallback() {
            @Override
            public void onSuccess(MsfParam param) {
                heard.add("success " + param.getUserName());
            }

            @Override
            public void onFailure(MsfParam param) {
                heard.add("failure " + param.getUserName() + " " + param.getTelephone());
            }
        });
        MsfParam param = new MsfParam();
        param.setTelephone("13800000003");
        param.setSystem("partner");
        // The first call has a phone number but no user name, so it is refused through the error
        // handler and starts no screen.
        service.showMsf(caller, param, (code, message) -> heard.add("refused " + message));
        param.setUserName("李师傅");
        param.setImg1(jpeg(caller, Color.GREEN));
        // With a name and an image set, the call is accepted, and only the earlier refusal is in
        // the list.
        service.showMsf(caller, param, (code, message) -> heard.add("refused " + message));
        assertEquals(Arrays.asList("refused 用户名或者联系电话不能为空"), heard);

        ActivityController<VerifyBySdkActivity> first = Robolectric.buildActivity(VerifyBySdkActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        GridView grid = find(first.get(), "msf_id_gridView");
        // The image passed in the param shows as the grid's single photo.
        assertEquals(1, ((GridViewAdapter) grid.getAdapter()).getItems().size());
        // Backing out reports failure to the registered callback, along with the param's name and
        // phone number.
        first.get().onBackPressed();
        assertEquals("failure 李师傅 13800000003", heard.get(1));
        first.destroy();

        // A null error handler is accepted.
        service.showMsf(caller, param, null);
        ActivityController<VerifyBySdkActivity> second = Robolectric.buildActivity(VerifyBySdkActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        // closeMsf finishes the screen that is open.
        service.closeMsf();
        assertTrue(second.get().isFinishing());
        second.destroy();
        // Clears the callback so it does not outlive this test.
        service.registerCallback(null);
    }

    @Test
    public void aNewPhoneLogsInThroughRegisterWithChosenSkillsThenLogsInAndAWrongCodeShowsTheServersMessage() throws Exception {
        final String mobile = "13800000002";
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = find(login, "username_EditText");
        phone.setText(mobile);
        // The phone field groups the digits as 3-4-4 with spaces.
        assertEquals("138 0000 0002", phone.getText().toString());
        final Map<String, Object> codes = StandInServers.state("msf-login-codes");
        // Removing any earlier code means the value read after the request is the one just sent.
        codes.remove(mobile);
        find(login, "vcode_Btn").performClick();
        // The countdown text on the button appears once the code request has succeeded.
        waitFor(() -> text(login, "vcode_Btn").endsWith("s后重新获取"));
        MsfTest.<EditText>find(login, "password_EditText").setText((String) codes.get(mobile));
        find(login, "login_login_btn").performClick();
        // An unknown number finishes the login screen and opens the register screen.
        waitFor(login::isFinishing);
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup();
        final RegisterActivity register = controller.get();
        MsfTest.<EditText>find(register, "name_EditText").setText("赵师傅");
        MsfTest.<EditText>find(register, "id_EditText").setText("330100199001011234");
        find(register, "right_skill_btn").performClick();
        ShadowActivity.IntentForResult toSkills = shadowOf(register).getNextStartedActivityForResult();
        SkillActivity skills = Robolectric.buildActivity(SkillActivity.class, toSkills.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = find(skills, "list_v");
        // The skill list comes from the server and has six entries.
        assertEquals(6, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            String name = ((Map<?, ?>) list.getItemAtPosition(i)).get("name").toString();
            // Clicks the two skills the test chooses, wherever they appear in the list.
            if (name.equals("家具安装") || name.equals("设计师")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Backing out returns the chosen skills in the "select" extra.
        skills.onBackPressed();
        String[] chosen = shadowOf(skills).getResultIntent().getStringArrayExtra("select");
        // Sorting makes the comparison independent of the order the picker returns.
        Arrays.sort(chosen);
        assertArrayEquals(new String[]{"家具安装", "设计师"}, chosen);
        shadowOf(register).receiveResult(toSkills.intent, Activity.RESULT_OK, shadowOf(skills).getResultIntent());
        assertEquals(2, MsfTest.<TagGroup>find(register, "tag_group").getChildCount());
        // Submits the registration directly. The screen finishing marks success, and the user is
        // then saved on the device.
        register.registerDone(null);
        waitFor(register::isFinishing);
        assertEquals("赵师傅", PreHandler.getUserDTO(register).getName());
        controller.destroy();

        // Clears the cached user, so the second login must rebuild the user from the server.
        PreHandler.clearUserDTOCache(register);
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MsfTest.<EditText>find(again, "username_EditText").setText(mobile);
        find(again, "vcode_Btn").performClick();
        waitFor(() -> text(again, "vcode_Btn").endsWith("s后重新获取"));
        String code = (String) codes.get(mobile);
        // Picks a code that surely differs from the real one: "1111" if the real code is "0000",
        // and "0000" otherwise.
        MsfTest.<EditText>find(again, "password_EditText").setText(code.equals("0000") ? "1111" : "0000");
        find(again, "login_login_btn").performClick();
        // The wrong code shows the server's error message in a dialog and does not finish the
        // screen.
        assertEquals("验证码错误，请重新获取。", shadowOf(dialog("提示")).getMessage().toString());
        MsfTest.<EditText>find(again, "password_EditText").setText(code);
        find(again, "login_login_btn").performClick();
        waitFor(again::isFinishing);
        MsfUserDTO user = PreHandler.getUserDTO(again);
        assertEquals("赵师傅", user.getName());
        assertEquals("330100199001011234", user.getIdCard());
        // After the login, the user read back from the device has the registered name and id card,
        // and containMustPrarm holds.
        assertTrue(user.containMustPrarm());
    }

    @Test
    public void aGalleryPhotoReachesTheGridTheImageViewDeletesItAndTheGridDeletesOnRequest() throws Exception {
        // the screen reads the phone's number, which stays out of the log
        ActivityController<VerifyBySdkActivity> controller = Robolectric.buildActivity(VerifyBySdkActivity.class);
        // The controller is built but not yet set up, so the phone number can be set before the
        // screen is created.
        VerifyBySdkActivity verify = controller.get();
        shadowOf(verify.getSystemService(TelephonyManager.class)).setLine1Number("13800000009");
        // Resets GlobalUserInfo's static init flag, so setup reads the number again instead of
        // keeping state from earlier tests.
        Field initDone = GlobalUserInfo.class.getDeclaredField("init");
        initDone.setAccessible(true);
        initDone.set(null, false);
        controller.setup();
        // The tag must have logged something, so the loop below checks real messages.
        assertFalse(ShadowLog.getLogsForTag("GlobalUserInfo").isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GlobalUserInfo")) {
            assertFalse(item.msg.contains("13800000009"));
        }
        GridView grid = find(verify, "msf_id_gridView");
        GridViewAdapter adapter = (GridViewAdapter) grid.getAdapter();
        final List<Uri> picked = new ArrayList<Uri>();
        // Each photo comes from the gallery button, and the sheet must show that button here. The
        // source checks that the gallery was asked for images and answers with the photo's uri.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            final Uri photo = Uri.fromFile(photo(verify, color));
            picked.add(photo);
            pick(verify, grid, "b_btn_01", true, to -> {
                assertEquals(Intent.ACTION_PICK, to.getAction());
                assertEquals("image/*", to.getType());
                return new Intent().setData(photo);
            });
        }
        // The adapter holds both uris in the order they were picked.
        assertEquals(picked, adapter.getItems());
        ShadowLooper.idleMainLooper();
        // Idling the looper lets the grid bind its cells before the first cell's image is checked.
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(ResourceUtils.getRId("msf_gridImageView"))).getDrawable());

        // Tapping a photo opens the image screen, which shows it and can delete it.
        grid.getChildAt(0).findViewById(ResourceUtils.getRId("msf_imgebtn")).performClick();
        ShadowActivity.IntentForResult toImage = shadowOf(verify).getNextStartedActivityForResult();
        MImgActivity image = Robolectric.buildActivity(MImgActivity.class, toImage.intent).setup().get();
        assertNotNull(MsfTest.<ImageView>find(image, "msf_img_show").getDrawable());
        find(image, "msf_id_img_delete").performClick();
        assertTrue(image.isFinishing());
        shadowOf(verify).receiveResult(toImage.intent, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
        // Handing the delete result back removes the first photo, leaving the blue one.
        assertEquals(picked.subList(1, 2), adapter.getItems());

        ShadowLooper.idleMainLooper();
        grid.getChildAt(0).findViewById(ResourceUtils.getRId("btn_delete")).performClick();
        // The last photo is deleted from its cell, leaving no items but one grid cell, the add
        // cell.
        assertEquals(0, adapter.getItems().size());
        assertEquals(1, adapter.getCount());
        controller.destroy();
    }

    @Test
    public void verifyingWithoutTheCodeTakesACameraPhotoNeedsAFixThenEndsTheFlow() throws Exception {
        // The no-code screen needs location updates, so fine location is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        registered("13800000004", "钱师傅");
        StandInServers.state("msf-orders").put("9004", "13900009004");
        AlibabaSDK.getService(MsfService.class).sign(caller, "outer-4", "9004", "tp-4", 2, 78);
        ActivityController<VerifyBySdkActivity> controller = Robolectric.buildActivity(VerifyBySdkActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        final VerifyBySdkActivity verify = controller.get();
        waitFor(() -> text(verify, "codefrommobilemsg_t").contains("13900009004"));
        verify.goNoIdentiy(null);
        ShadowActivity.IntentForResult toNoCode = shadowOf(verify).getNextStartedActivityForResult();
        // The verify screen is paused while the no-code screen is in front, and resumed once its
        // result comes back.
        controller.pause();
        NoIdentifyCodeActivity noCode = Robolectric.buildActivity(NoIdentifyCodeActivity.class, toNoCode.intent).setup().get();

        final File[] taken = new File[1];
        // The camera button is used, and the sheet must hide the gallery button here. The source
        // writes a JPEG to the EXTRA_OUTPUT path and answers with no data.
        pick(noCode, MsfTest.<GridView>find(noCode, "msf_id_gridView"), "b_btn_02", false, to -> {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, to.getAction());
            taken[0] = new File(((Uri) to.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            taken[0].getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(taken[0])) {
                out.write(jpeg(noCode, Color.GREEN));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });

        LocationManager locations = (LocationManager) noCode.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes. At 0,0 the screen shows the cannot-locate dialog and the server records
        // nothing. The second fix lets the submission go through.
        for (double[] at : new double[][]{{0, 0}, {30.27, 120.15}}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            // Moving the clock two seconds and stamping the fix with the current elapsed time
            // makes each fix newer than the one before.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
            noCode.verify(null);
            // Each round answers the reminder dialog with its negative button.
            dialog("提醒").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            if (at[0] == 0) {
                dialog("无法定位").dismiss();
                assertEquals(null, StandInServers.state("msf-identified").get("9004"));
            }
        }
        dialog("提交完成").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(noCode.isFinishing());
        JSONObject identified = new JSONObject((String) StandInServers.state("msf-identified").get("9004"));
        // The submitted latitude is the second fix's.
        assertEquals(30.27, identified.getDouble("identifyLatitude"), 1e-9);
        // The worker's mobile is sent as a number.
        assertEquals(13800000004L, identified.getLong("identifyUserMobile"));
        assertEquals(1, identified.getJSONArray("imgUrls").length());
        // The server records the order's phone number as asked to confirm.
        assertEquals("13900009004", StandInServers.state("msf-confirm-asked").get("9004"));

        // Handing the result back and resuming makes the verify screen finish with verifysuccess
        // and the camera photo's path.
        shadowOf(verify).receiveResult(toNoCode.intent, shadowOf(noCode).getResultCode(), shadowOf(noCode).getResultIntent());
        controller.resume();
        assertTrue(verify.isFinishing());
        JSONObject result = new JSONObject(shadowOf(verify).getResultIntent().getStringExtra("ResultToPartner"));
        assertTrue(result.getBoolean("verifysuccess"));
        assertEquals(taken[0].getPath(), new JSONArray(result.getString("imgpath")).getString(0));
        controller.stop().destroy();
    }

    @Test
    public void theCameraScreenPreviewsAndReturnsThePicturesBytes() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();
        SurfaceView preview = find(camera, "msf_preview_view");
        // Calls the fake holder's callbacks by hand, as if the surface had been created, so the
        // preview starts.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        find(camera, "msf_paizhao").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The picture bytes come back under the "imgbtye" extra.
        assertNotNull(shadowOf(camera).getResultIntent().getByteArrayExtra("imgbtye"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theWebPageShowsItsTitleAndUrlOrTheAgreementThatLoginOpens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no extras, the web screen shows the agreement page, loaded over https.
        login.showWeb(null);
        MWebActivity agreement = Robolectric.buildActivity(MWebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("用户协议", text(agreement, "msf_top_title"));
        assertTrue(shadowOf(MsfTest.<WebView>find(agreement, "web_show")).getLastLoadedUrl().startsWith("https://"));

        // With title and url extras, the screen shows that title and loads that url as given.
        Intent toPage = new Intent(login, MWebActivity.class).putExtra("title", "服务说明").putExtra("url", "http://127.0.0.1:18140/msf/help");
        MWebActivity page = Robolectric.buildActivity(MWebActivity.class, toPage).setup().get();
        assertEquals("服务说明", text(page, "msf_top_title"));
        assertEquals("http://127.0.0.1:18140/msf/help", shadowOf(MsfTest.<WebView>find(page, "web_show")).getLastLoadedUrl());
        find(page, "msf_button_back").performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theTaskProviderInsertsQueriesTheWorkersRowsUpdatesAndDeletesThroughTheResolver() {
        Context app = RuntimeEnvironment.getApplication();
        // The provider's authority is the package name plus the provider suffix, and "usertask" is
        // its table path.
        Uri tasks = Uri.parse("content://" + app.getPackageName() + ".com.alibaba.sdk.android.msf.provider/usertask");
        ContentResolver resolver = app.getContentResolver();
        // Inserts three rows: two for one mobile, one of them with the latitude "no fix", and one
        // for another mobile.
        long mine = ContentUris.parseId(resolver.insert(tasks, task("13800000005", "30.27")));
        resolver.insert(tasks, task("13800000006", "30.28"));
        resolver.insert(tasks, task("13800000005", "no fix"));
        // DBHandler lists rows for the current mobile, and only the row with a numeric latitude
        // comes back.
        GlobalUserInfo.setMobile("13800000005");
        DBHandler db = new DBHandler(app);
        List<MsfIdentifyDTO> rows = db.getMsfIdentifyDTOS();
        assertEquals(1, rows.size());
        assertEquals(mine, rows.get(0).getId());
        assertEquals(30.27, rows.get(0).getIdentifyLatitude(), 1e-9);
        // A new row starts with flag 0.
        assertEquals(0, rows.get(0).getFlag());

        db.updateVcodeMsfIdentifyDTOS(mine, "4321", 1);
        db.updateFlagMsfIdentifyDTOS(mine, 2);
        MsfIdentifyDTO updated = db.getMsfIdentifyDTOS().get(0);
        assertEquals("4321", updated.getIdentifyCode());
        assertEquals(2, updated.getFlag());
        ContentValues flag = new ContentValues();
        flag.put("flag", 3);
        // Updating by id and selection changes 0 rows when the mobile does not match and 1 row
        // when it does.
        assertEquals(0, resolver.update(ContentUris.withAppendedId(tasks, mine), flag, "mobile = ?", new String[]{"13800000006"}));
        assertEquals(1, resolver.update(ContentUris.withAppendedId(tasks, mine), flag, "mobile = ?", new String[]{"13800000005"}));

        // Deleting through DBHandler removes this row, while the other mobile's row stays visible
        // through the resolver.
        db.deleteMsfIdentifyDTOS(mine);
        assertEquals(0, db.getMsfIdentifyDTOS().size());
        Cursor others = resolver.query(tasks, null, "mobile = ?", new String[]{"13800000006"}, null);
        assertEquals(1, others.getCount());
        others.close();

        TMLocation at = new TMLocation();
        at.mLongitude = 120.15;
        at.mLatitude = 30.27;
        db.insertLocation(at);
        // Reading through a new DBHandler shows that the location was stored and not just kept in
        // the object.
        TMLocation last = new DBHandler(app).getLastTMLocation();
        assertEquals(120.15, last.mLongitude, 1e-9);
        assertEquals(30.27, last.mLatitude, 1e-9);
    }

    /**
     * Builds a task row with fixed device fields, leaving only the mobile and latitude to vary.
     */
    private static ContentValues task(String mobile, String lat) {
        ContentValues row = new ContentValues();
        row.put("imsi", "460001234567890");
        row.put("mobile", mobile);
        row.put("lat", lat);
        row.put("lot", "120.15");
        row.put("ctime", "2026-12-17 18:00:00");
        return row;
    }

    /**
     * Taps the grid's add cell, then a button of the photo sheet; the source the sheet starts
     * answers with what source gives, and the sheet's answer goes back to the screen.
     */
    private static void pick(Activity screen, GridView grid, String button, boolean galleryShown, Function<Intent, Intent> source) {
        // Idling lets the grid lay out its cells, so its last child, the add cell, exists.
        ShadowLooper.idleMainLooper();
        grid.getChildAt(grid.getChildCount() - 1).findViewById(ResourceUtils.getRId("btn_camer")).performClick();
        ShadowActivity.IntentForResult toSheet = shadowOf(screen).getNextStartedActivityForResult();
        // The photo sheet is started with request code 2001.
        assertEquals(2001, toSheet.requestCode);
        PicDialog sheet = Robolectric.buildActivity(PicDialog.class, toSheet.intent).setup().get();
        // galleryShown states whether the sheet shows its gallery button.
        assertEquals(galleryShown, find(sheet, "b_btn_01").getVisibility() == View.VISIBLE);
        find(sheet, button).performClick();
        Intent toSource = shadowOf(sheet).getNextStartedActivityForResult().intent;
        // Whatever source returns, null included, reaches the sheet as an OK result. The sheet
        // must then finish and pass its own result back to the screen.
        shadowOf(sheet).receiveResult(toSource, Activity.RESULT_OK, source.apply(toSource));
        assertTrue(sheet.isFinishing());
        shadowOf(screen).receiveResult(toSheet.intent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
    }

    /**
     * The full skill list the server gives. After a sign, the saved skills must equal it.
     */
    private static final String MsfServer_SKILLS = "送货入户,家具安装,灯具安装,卫浴安装,地板安装,门窗安装,墙纸铺贴";

    /** A worker registered at the msf server and stored on the device, through the program's own calls. */
    private static void registered(String mobile, String name) {
        // Registration needs a login code, so one is requested first and read from the server's
        // code map.
        assertTrue(LoginModel.getInstance().sendlogincode(mobile, 4).isSuccess());
        MsfUserDTO user = new MsfUserDTO();
        user.setMobile(mobile);
        user.setName(name);
        user.setIdCard("330100199001010000");
        user.setSkill("家具安装");
        user.setIdentifyCode((String) StandInServers.state("msf-login-codes").get(mobile));
        assertEquals(0, RegisterModel.getInstance().register(user).getErrorCode());
        // Saving on the device lets the screens find the worker without logging in.
        PreHandler.saveUserDTO(user, RuntimeEnvironment.getApplication());
    }

    private static byte[] jpeg(Activity activity, int color) {
        // A solid 64 by 48 bitmap in the given colour, compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File photo(Activity activity, int color) throws Exception {
        // The file name comes from the colour in hex, so Color.RED gives "photo-ffff0000.jpg" and
        // the same colour reuses the same file.
        File file = new File(activity.getCacheDir(), "photo-" + Integer.toHexString(color) + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(activity, color));
        out.close();
        return file;
    }

    /** Draws the screen into target/screens and checks that it shows more than one colour. */
    private static void screen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap of the decor view's size and saves it as a PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", activity.getClass().getSimpleName() + "-test.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        View bar = find(activity, "msf_top_title");
        int[] at = new int[2];
        ((View) bar.getParent()).getLocationInWindow(at);
        // Two pixels inside the title bar's parent must be opaque 0xFFFF6600, and a pixel near the
        // bottom centre must not be. This shows the screen drew more than one colour.
        assertEquals(0xFFFF6600, bitmap.getPixel(at[0] + 2, at[1] + 2));
        assertTrue(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 2) != 0xFFFF6600);
    }

    private static AlertDialog dialog(final String title) throws Exception {
        // Waits until the latest dialog is showing with the wanted title. Earlier dialogs, or the
        // same one not yet shown, keep the wait going.
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, String id) {
        // Looks up the view id by its resource name. A missing view fails with the id as the
        // message.
        T view = (T) activity.findViewById(ResourceUtils.getRId(id));
        assertNotNull(id, view);
        return view;
    }

    private static String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the screens' work runs on background threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses a 15-second wall-clock deadline, since tests move the shadow clock on their own.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (NullPointerException notYet) {
            }
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the deadline.
        fail("timed out");
    }
}

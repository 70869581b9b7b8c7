/*
 * Builds a loading dialog whose content is an inflated layout with a frame animation. The
 * one-argument constructor looks up the "tm_loading_dialog_style" theme by name, and the other
 * takes a theme id. Both build the view through initView.
 */
package com.alibaba.sdk.android.msf.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.sdk.android.msf.util.TMBaseUtil;
import com.alibaba.sdk.android.util.ResourceUtils;

public class TMFlexibleLoadingDialog extends Dialog{


    public TMFlexibleLoadingDialog(Context context) {
        super(context, TMBaseUtil.getRStyle(context,"tm_loading_dialog_style"));
        initView(context);
    }

    public TMFlexibleLoadingDialog(Context context,int theme) {
        super(context, theme);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(ResourceUtils.getRLayout("tm_loading_dialog"), (ViewGroup) null);
        // This ImageView's drawable must be an AnimationDrawable, or the cast below throws. The
        // animation starts here, before the dialog is shown.
        ImageView localLoadingView = (ImageView) v.findViewById(ResourceUtils.getRId("loadingView_cat_with_bg"));

        // 获得动画对象
        AnimationDrawable frameAnimation =
                (AnimationDrawable) localLoadingView.getDrawable();
        frameAnimation.start();
        setContentView(v);
        // Touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);

    }

}

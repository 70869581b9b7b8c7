/*
 * Backs a grid of picked images that ends in an empty add slot: imgs holds image Uris plus at most
 * one trailing null, and maxCount caps all entries, the add slot included. addItem and removeItem
 * keep that shape. getView draws a null entry as the add button and a Uri as a thumbnail, and
 * getItems returns the Uris without the add slot. Tapping or focusing a cell starts PicDialog
 * (request REQ_PIC) or MImgActivity (request REQ_IMG) through startActivityForResult on the owning
 * Activity, so their results arrive there; delete removes the entry and redraws.
 */
package com.alibaba.sdk.android.msf.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.msf.activity.MImgActivity;
import com.alibaba.sdk.android.msf.common.MsfEvent;
import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.msf.dialog.PicDialog;
import com.alibaba.sdk.android.msf.util.ImgUtils;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private Activity context;
    /**
     * Public and read directly by callers; entries are Uris followed by a single trailing null
     * that acts as the add slot while fewer than maxCount images are held.
     */
    public List<Uri> imgs = new LinkedList<>();
    /**
     * Bound on entries including the add slot: with the default 4, the null slot disappears once
     * four images are held.
     */
    public int maxCount = 4;
    /**
     * Sent to PicDialog as the "hidePic" extra each time the camera cell is clicked.
     */
    private boolean filter = false;
    /**
     * Icon font loaded once per adapter from the app assets and set on each inflated camera icon.
     */
    private Typeface typeface;

    public GridViewAdapter(Activity context) {
        this(context, false);
    }

    public GridViewAdapter(Activity context, Boolean filterphoto) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "tae_sdk_plugins/msficonfont.ttf");
        this.filter = filterphoto;
    }

    /**
     * A non-null uri replaces the trailing null, and a new null is appended only while the size
     * stays below maxCount; with maxCount 4, adding c to [a,b,null] gives [a,b,c,null], then
     * adding d gives [a,b,c,d]. When the last entry is already a Uri, the uri is dropped. A null
     * argument is appended whenever the size is below maxCount, with no check for an existing
     * null. A non-null uri reads the last element, so the list must hold at least one entry first.
     */
    public void addItem(Uri uri) {
        if (uri != null) {
            if (imgs.get(getCount() - 1) == null) {
                imgs.remove(getCount() - 1);
                imgs.add(uri);
                if (getCount() < maxCount) {
                    imgs.add(null);
                }
            }
        } else {
            if (getCount() < maxCount) {
                imgs.add(uri);
            }
        }
    }

    /**
     * After removing, rescans for a null and re-adds the add slot only if none is left, so one
     * slot remains: removing index 1 from [a,b,c,d] gives [a,c,d,null], and removing the slot
     * itself from [a,null] gives [a] and then [a,null] again. An idx at or past the size removes
     * nothing.
     */
    public void removeItem(int idx) {
        if (idx < getCount()) {
            imgs.remove(idx);
        }
        boolean needfill = true;
        for (int i = 0; i < getCount(); i++) {
            if (null == getItem(i)) {
                needfill = false;
            }
        }
        if (needfill == true) {
            addItem(null);
        }
    }

    @Override
    public int getCount() {
        int size = imgs.size();
        return size;
    }

    @Override
    public Uri getItem(int idx) {
        return imgs.get(idx);
    }

    @Override
    public long getItemId(final int idx) {
        return idx;
    }

    @Override
    public View getView(final int idx, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(ResourceUtils.getRLayout("msf_activity_verifygriditem"), viewGroup, false);

            holder = new ViewHolder();
            holder.back_image = (ImageView) convertView.findViewById(ResourceUtils.getRId("msf_gridImageView"));

            holder.btn_delete = (RelativeLayout) convertView.findViewById(ResourceUtils.getRId("btn_delete"));
            holder.btn_delete.setFocusable(true);
            holder.btn_delete.setClickable(true);


            holder.msf_imgebtn = (LinearLayout) convertView.findViewById(ResourceUtils.getRId("msf_imgebtn"));
            holder.msf_imgebtn.setFocusable(true);
            holder.msf_imgebtn.setClickable(true);

            holder.btn_view = (RelativeLayout) convertView.findViewById(ResourceUtils.getRId("btn_view"));

            holder.pic_view = (RelativeLayout) convertView.findViewById(ResourceUtils.getRId("pic_view"));

            holder.btn_camer = (LinearLayout) convertView.findViewById(ResourceUtils.getRId("btn_camer"));
            holder.btn_camer.setFocusable(true);
            holder.btn_camer.setClickable(true);
            // Gaining focus performs a click, so moving focus onto the cell, for example with a
            // D-pad, starts its action without a separate press; the same applies to the view and
            // delete cells below.
            holder.btn_camer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.performClick(); //模拟点击事件
                    }
                }
            });

            holder.btn_camer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PicDialog.class);
                    intent.putExtra("hidePic", filter);
                    context.startActivityForResult(intent, MsfEvent.REQ_PIC);

                }
            });
            holder.camer_icon = (TextView) convertView.findViewById(ResourceUtils.getRId("camer_icon"));
            holder.camer_icon.setTypeface(typeface);

            // The holder is stored as the tag so recycled views skip the findViewById lookups.
            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.msf_imgebtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick(); //模拟点击事件
                }
            }
        });

        holder.msf_imgebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MImgActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("uri", getItem(idx));
                intent.putExtra("imgIndex", idx);
                intent.putExtras(mBundle);
                context.startActivityForResult(intent, MsfEvent.REQ_IMG);
            }
        });

        holder.btn_delete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick(); //模拟点击事件
                }
            }
        });
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redrawing is needed after removeItem because the indices of all later entries
                // shift down by one.
                removeItem(idx);
                notifyDataSetChanged();
            }
        });

        // Both branches set both visibilities, because a recycled view may still show the other
        // state. A Uri gets a 60dp square thumbnail.
        if (imgs.get(idx) != null) {
            if (null != holder.btn_view) {
                holder.btn_view.setVisibility(View.GONE);
            }
            if (null != holder.pic_view) {
                holder.pic_view.setVisibility(View.VISIBLE);
            }
            Bitmap bm = BitmapUtil.getThumbnail(context, imgs.get(idx), ImgUtils.dip2px(context, 60), ImgUtils.dip2px(context, 60));
            holder.back_image.setImageBitmap(bm);
        } else {
            if (null != holder.btn_view) {
                holder.btn_view.setVisibility(View.VISIBLE);
            }
            if (null != holder.pic_view) {
                holder.pic_view.setVisibility(View.GONE);
            }
        }


        return convertView;
    }

    /**
     * Caches the child views found once per inflated cell.
     */
    class ViewHolder {
        //声明和findViewById()方法的对应以及实例化控件

        ImageView back_image;
        TextView camer_icon;
        LinearLayout msf_imgebtn;
        LinearLayout btn_camer;
        RelativeLayout btn_view;
        RelativeLayout btn_delete;
        RelativeLayout pic_view;
    }

    /**
     * Builds a new list of only the Uris, in grid order, so the null add slot never reaches
     * callers.
     */
    public List<Uri> getItems() {
        List<Uri> rs = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            Uri turi = getItem(i);
            if (null != turi) {
                rs.add(turi);
            }
        }
        return rs;
    }

}

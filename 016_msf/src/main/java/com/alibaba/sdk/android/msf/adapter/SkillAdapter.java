/*
 * Lists skill names with a check mark on the selected ones. initMap builds one row per distinct
 * skill as a map holding "name" and a "select" flag stored as the text "true" or "false".
 * changeItemSelect flips that flag, getSelectItem collects the checked names, and getView hides
 * the check icon unless the flag is "true". The adapter never calls notifyDataSetChanged, so
 * callers must do so after initMap or a toggle.
 */
package com.alibaba.sdk.android.msf.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkillAdapter extends BaseAdapter {
    /**
     * Public row list; every row built by initMap holds both keys.
     */
    public List<Map<String, String>> imgs;
    private Activity context;
    private Typeface typeface;

    public SkillAdapter(Activity context) {
        imgs = new LinkedList<>();
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "tae_sdk_plugins/msficonfont.ttf");
    }

    /**
     * Clears the rows first. Duplicate skills collapse into one row, and rows follow HashSet
     * iteration order rather than input order; a selected name that is not among the skills adds
     * no row. For example, skills {"a","b","a"} with selectnames {"b"} give two rows: a unchecked
     * and b checked.
     */
    public void initMap(String[] skills, String[] selectnames) {
        imgs.clear();
        Set<String> skillset = new HashSet<>();
        Set<String> selectset = new HashSet<>();
        for (String skill : skills
                ) {
            skillset.add(skill);
        }
        for (String selectname : selectnames
                ) {
            selectset.add(selectname);
        }
        for (String skill : skillset
                ) {
            Map<String, String> temp = new HashMap<String, String>();
            if (selectset.contains(skill)) {
                temp.put("select", "true");
            } else {
                temp.put("select", "false");
            }
            temp.put("name", skill);
            imgs.add(temp);
        }
    }

    public int getCount() {
        return imgs.size();
    }

    public Map<String, String> getItem(int i) {
        return imgs.get(i);
    }

    /**
     * Any value other than "true" becomes "true"; a row without a "select" key is left unchanged.
     */
    public void changeItemSelect(int i) {
        Map<String, String> map = getItem(i);
        if (map.containsKey("select")) {
            if (map.get("select").equals("true")) {
                map.put("select", "false");
            } else {
                map.put("select", "true");
            }
        }
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the checked names in row order as a new array, empty when nothing is checked.
     */
    public String[] getSelectItem() {
        List<String> temp = new ArrayList<>();
        for (Map<String, String> map : imgs) {
            if (map.containsKey("select") && "true".equals(map.get("select"))) {
                if (map.containsKey("name")) {
                    temp.add(map.get("name"));
                }
            }
        }
        return temp.toArray(new String[temp.size()]);
    }


    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(context);
            view = li.inflate(ResourceUtils.getRLayout("msf_activity_skillitem"), viewgroup, false);

            holder = new ViewHolder();

            holder.t_id = (TextView) view.findViewById(ResourceUtils.getRId("t_id"));
            holder.check_icon = (TextView) view.findViewById(ResourceUtils.getRId("check_icon"));
            holder.check_icon.setTypeface(typeface);
            view.setTag(holder);


        } else {
            holder = (ViewHolder) view.getTag();
        }
        Map<String, String> map = getItem(i);

        if (map.containsKey("name")) {
            holder.t_id.setText(map.get("name"));
        }
        // Each branch sets the visibility because the row view may be recycled from a row in the
        // other state.
        if (map.containsKey("select")) {
            if ("true".equals(map.get("select"))) {
                holder.check_icon.setVisibility(View.VISIBLE);
            } else {
                holder.check_icon.setVisibility(View.GONE);
            }
        } else {
            holder.check_icon.setVisibility(View.GONE);
        }
        return view;

    }

    class ViewHolder {
        //声明和findViewById()方法的对应以及实例化控件
        TextView t_id;
        TextView check_icon;
    }

}

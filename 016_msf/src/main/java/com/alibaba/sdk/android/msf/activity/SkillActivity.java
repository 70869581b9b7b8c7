/*
 * Shows a list of skill names for multi-select and returns the chosen ones to the caller. The
 * caller passes the current selection and a class for the result intent. On each resume the list
 * is rebuilt from stored skills, otherwise from the incoming selection, otherwise from the
 * built-in array. back reads the selection from SkillAdapter and sets RESULT_OK with a "select"
 * array before finishing.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.msf.adapter.SkillAdapter;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.util.ResourceUtils;

public class SkillActivity extends BaseActivity {
	private String TAG = SkillActivity.class.getSimpleName();
	private ListView listv;
	private SkillAdapter skilladapter;
	private String[] selectname = {};
    /**
     * Built-in list, used only when nothing is stored through PreHandler and no selection came in.
     */
    private String[] skills = {"送货入户", "家具安装", "建材安装", "装修项目经理", "设计师","装修项目监理"};
    /**
     * Class used for the result intent. It defaults to RegisterActivity and is replaced by the
     * "class" extra.
     */
    private Class tagclass=RegisterActivity.class;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("msf_activity_skill"));
		Intent intent=getIntent();
		if(null!=intent){
			if(intent.hasExtra("select")){
				selectname=intent.getStringArrayExtra("select");
			}
			if(intent.hasExtra("class")){
                tagclass=(Class)intent.getSerializableExtra("class");
			}
		}
		hideTranslucent();
		initProgressDialog();
		initTitleView();
		listv = (ListView) findViewById(ResourceUtils.getRId("list_v"));
		skilladapter = new SkillAdapter(this);
		listv.setAdapter(skilladapter);
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				// Changes the selection of the tapped row in the adapter, then redraws the list.
				skilladapter.changeItemSelect(position);
				skilladapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Stored skills take precedence. For example, a stored "a,b" gives the list ["a","b"].
        // With nothing stored and an incoming selection ["x"], the list is just ["x"].
        String skill = PreHandler.getSkill(this);
        if(null!=skill&&!"".equals(skill.trim())){
            skills=skill.split(",");
        }else if(selectname!=null&&selectname.length>0){
            skills=selectname;
        }
		// Runs on every resume, so the adapter is rebuilt each time the screen returns to the
		// foreground.
		skilladapter.initMap(skills,selectname);
		skilladapter.notifyDataSetChanged();
	}
    @Override
    protected void back() {
        // If reading the selection throws, the error is logged and no result is set. The screen
        // still closes, so the caller gets RESULT_CANCELED and ignores it.
        try {
            selectname = skilladapter.getSelectItem();
            Intent intent = new Intent(this, tagclass);
            intent.putExtra("select", selectname);
            setResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
		finish();
		overridePendingTransition(-1, -1);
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
        titleView.setText(ResourceUtils.getString("register_skill"));
    }
}

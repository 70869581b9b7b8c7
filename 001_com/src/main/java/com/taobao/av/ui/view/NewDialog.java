/*
 * Shows a centred message dialog with one message line and two clickable text labels, inflated
 * from the recorder's own layout and styled with its customDialog theme. Callers set text,
 * colours, listeners and left-label visibility through the setters after construction. An outside
 * touch or the back key does not close it, so it closes only when code calls dismiss or cancel,
 * for instance from a label listener.
 */
package com.taobao.av.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taobao.taorecorder.R;

public class NewDialog extends Dialog{
    private TextView mTvMsg;
    private TextView mTvLeft;
    private TextView mTvRight;
    private Activity mActivity;

    public NewDialog(Activity context) {
        super(context, com.taobao.taorecorder.R.style.customDialog);
        View localView = LayoutInflater.from(context).inflate(com.taobao.taorecorder.R.layout.taorecorder_dialog_layout, null);
        mTvMsg = (TextView) localView.findViewById(com.taobao.taorecorder.R.id.tv_msg);
        mTvLeft = (TextView) localView.findViewById(com.taobao.taorecorder.R.id.tv_left);
        mTvRight = (TextView) localView.findViewById(com.taobao.taorecorder.R.id.tv_right);
        setContentView(localView);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
    }

    public void setMsg(String msg) {
        this.mTvMsg.setText(msg);
    }
    public void setLeftMsg(String title) {
        this.mTvLeft.setText(title);
    }

    public void setRightMsg(String title) {
        this.mTvRight.setText(title);
    }
    public void setLeftMsgColor(int color) {
        this.mTvLeft.setTextColor(color);
    }

    public void setRightMsgColor(int color) {
        this.mTvRight.setTextColor(color);
    }
    /**
     * Takes a View visibility constant such as View.GONE; only the left label can be hidden, which
     * leaves just the right one.
     */
    public void setLeftMsgVisible(int visibilty){
        this.mTvLeft.setVisibility(visibilty);
    }

    public void setLeftMsgListener(android.view.View.OnClickListener listener){
        this.mTvLeft.setOnClickListener(listener);
    }

    public void setRightMsgListener(android.view.View.OnClickListener listener){
        this.mTvRight.setOnClickListener(listener);
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // Consuming the first back press keeps it from the Dialog's default handling, which would
        // cancel the dialog; repeated events from a held key fall through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyevent.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, keyevent);
    }
}

package com.taobao.av.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** The filter list's radio button, styled by its layout (taorecorder_view_radio_item). */
public class ThemeRadioButton extends RadioButton {

    public ThemeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

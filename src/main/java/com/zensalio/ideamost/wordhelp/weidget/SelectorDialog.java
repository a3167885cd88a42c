package com.zensalio.ideamost.wordhelp.weidget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import com.zensalio.ideamost.wordhelp.R;

/**
 * 选择框
 * A bottom picker over a list of {name, arr2:[{name}]} items. The first wheel picks an item by its
 * name; the second wheel is shown only when the chosen item has a non-empty arr2. A third level is
 * never used, so onConfirmed always gets -1 for it. The dialog does not dismiss itself.
 */
public class SelectorDialog extends Dialog implements View.OnClickListener {
    private final JSONArray dataList;
    private final NumberPicker picker1;
    private final NumberPicker picker2;
    private OnAddressChangedListener onAddressChangedListener;

    public SelectorDialog(Context context, JSONArray dataList) {
        super(context);
        this.dataList = dataList;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_selector);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //获取控件
        picker1 = findViewById(R.id.picker1);
        picker2 = findViewById(R.id.picker2);
        TextView cancelText = findViewById(R.id.cancelText);
        TextView confirmText = findViewById(R.id.confirmText);
        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);

        //第一级
        setValues(picker1, dataList);
        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                changeLevel2(newVal);
            }
        });
        changeLevel2(picker1.getValue());
    }

    //第二级跟随第一级
    private void changeLevel2(int index1) {
        JSONArray arr2 = index1 < dataList.size() ? dataList.getJSONObject(index1).getJSONArray("arr2") : null;
        if (arr2 == null || arr2.size() == 0) {
            picker2.setVisibility(View.GONE);
            return;
        }
        setValues(picker2, arr2);
        picker2.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the items' names. The displayed values are cleared first, because NumberPicker rejects
     * a value array shorter than its current range.
     */
    private void setValues(NumberPicker picker, JSONArray items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.getJSONObject(i).getString("name");
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(Math.max(names.length - 1, 0));
        picker.setDisplayedValues(names.length > 0 ? names : new String[]{""});
        picker.setValue(0);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * 0-based indexes; -1 keeps the current choice of that level.
     */
    public void setSelectedIndex(int index1, int index2, int index3) {
        if (index1 >= 0 && index1 < dataList.size()) {
            picker1.setValue(index1);
            changeLevel2(index1);
        }
        if (index2 >= 0 && picker2.getVisibility() == View.VISIBLE && index2 <= picker2.getMaxValue()) {
            picker2.setValue(index2);
        }
    }

    public void setOnAddressChangedListener(OnAddressChangedListener onAddressChangedListener) {
        this.onAddressChangedListener = onAddressChangedListener;
    }

    @Override
    public void onClick(View view) {
        if (onAddressChangedListener == null) {
            return;
        }
        if (view.getId() == R.id.confirmText) {
            int index1 = dataList.size() > 0 ? picker1.getValue() : -1;
            int index2 = picker2.getVisibility() == View.VISIBLE ? picker2.getValue() : -1;
            onAddressChangedListener.onConfirmed(index1, index2, -1);
        } else {
            onAddressChangedListener.onCanceled();
        }
    }

    public interface OnAddressChangedListener {
        void onConfirmed(int index1, int index2, int index3);

        void onCanceled();
    }
}

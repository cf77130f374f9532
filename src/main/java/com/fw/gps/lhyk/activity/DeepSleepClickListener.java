/*
 * Click handler for the deep-sleep checkbox that asks for confirmation before anything is sent.
 * The dialog's Cancel button reverts the checkbox and its OK button sends the new state. Both
 * button listeners receive this object so they can reach the adapter's activity and the checkbox.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.fw.gps.lhyk.R;

class DeepSleepClickListener implements View.OnClickListener{
    final Setting.SettingAdapter adapter;
    final CheckBox checkBox;

    DeepSleepClickListener(Setting.SettingAdapter adapter,CheckBox checkBox){
        this.adapter=adapter;
        this.checkBox=checkBox;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.setting);
        builder.setMessage(adapter.setting.getResources().getString(R.string.deepsleep_hint))
                .setNegativeButton(adapter.setting.getString(R.string.cancel), new DeepSleepCancelListener(this))
                        .setPositiveButton(adapter.setting.getString(R.string.ok), new DeepSleepConfirmListener(this));
        builder.create();
        builder.show();
    }
}

/*
 * OK handler for the deep-sleep dialog: it sends the DEEPSLP command through the settings
 * activity, using "1" if the checkbox is now checked and "0" otherwise, then closes the dialog.
 */
package com.fw.gps.lhyk.activity;

import android.content.DialogInterface;

class DeepSleepConfirmListener implements DialogInterface.OnClickListener{
    final DeepSleepClickListener clickListener;

    DeepSleepConfirmListener(DeepSleepClickListener clickListener){
        this.clickListener=clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.adapter.setting.sendCommand("DEEPSLP", clickListener.checkBox.isChecked()?"1":"0", 1);
        dialog.dismiss();
    }
}

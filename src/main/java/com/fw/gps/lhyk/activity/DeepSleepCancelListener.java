/*
 * Cancel handler for the deep-sleep confirmation dialog: it undoes the user's toggle by restoring
 * the checkbox from the stored setting, then closes the dialog.
 */
package com.fw.gps.lhyk.activity;

import android.content.DialogInterface;

class DeepSleepCancelListener implements  DialogInterface.OnClickListener {
    final DeepSleepClickListener clickListener;

    DeepSleepCancelListener(DeepSleepClickListener clickListener){
        this.clickListener=clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Checked only when the stored deepSleep value is exactly 1.
        clickListener.checkBox.setChecked(clickListener.adapter.setting.deepSleep == 1);
        dialog.dismiss();
    }
}

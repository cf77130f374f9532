/*
 * TabActivity counterpart of BaseActivity; its static scale is a separate field, so changing one
 * class's scale does not affect the other.
 */
package com.fw.gps.lhyk.widget;

import android.app.TabActivity;
import android.content.Context;
import android.content.res.Resources;

import com.fw.gps.util.FontScaleUtil;

public class BaseTabActivity extends TabActivity
{
  /**
   * 字体缩放倍数
   */
  static float scale = 1.0F;


  // 以固定的字体缩放包装基础Context
  @Override
  protected void attachBaseContext(Context base) {
    // The Context is wrapped before being handed to super, so the tab host is created on the
    // scaled Context.
    super.attachBaseContext(FontScaleUtil.wrapContext(base, scale));
  }

  // 返回按固定字体缩放调整后的Resources
  @Override
  public Resources getResources() {
    return FontScaleUtil.adjustResources(this, super.getResources(), scale);
  }

}

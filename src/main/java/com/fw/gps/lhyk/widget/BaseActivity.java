/*
 * Activity base class that passes the base Context and every getResources call through
 * FontScaleUtil with the shared static scale.
 */
package com.fw.gps.lhyk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.fw.gps.util.FontScaleUtil;

public class BaseActivity extends Activity
{

  /**
   * 字体缩放倍数
   */
  static float scale = 1.0F;

  // 以固定的字体缩放包装基础Context
  @Override
  protected void attachBaseContext(Context base) {
    // The base is wrapped before it is attached, so the Activity's own Context sits on the wrapped
    // one.
    super.attachBaseContext(FontScaleUtil.wrapContext(base, scale));

  }

  // 返回按固定字体缩放调整后的Resources
  @Override
  public Resources getResources() {
    return FontScaleUtil.adjustResources(this, super.getResources(), scale);
  }

}

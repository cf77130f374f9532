/*
 * Draws a square ring gauge: a shadowed grey ring and a dark track around the full circle, a
 * progress arc starting at the top, and a number centred over a unit label. onMeasure sizes the
 * bounds, strokes, text sizes and baselines from the shorter side, and onDraw relies on those
 * values. animateTo stores the target and starts SweepAnimation, whose frames set sweepAngle and
 * displayValue and then repaint the view.
 */
package com.fw.gps.lhyk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.text.DecimalFormat;

public class CircleBar extends View
{
  /**
   * Rectangle the arcs follow, inset from the measured square by the padding plus one stroke
   * width; it is set in onMeasure.
   */
  private RectF bounds = new RectF();
  private Paint glowPaint;
  private Paint progressPaint;
  private Paint trackPaint;
  private Paint valuePaint;
  private Paint unitPaint;
  private float strokeWidth;
  private float padding;
  // 当前角度
  private float sweepAngle;
  // 当前值
  private float currentValue;
  /**
   * Number shown in the centre; it lags behind currentValue while the animation runs and equals it
   * on the last frame.
   */
  private float displayValue;
  /**
   * Text baselines, set in onMeasure as fractions of the side length.
   */
  private float valueY;
  private float unitY;
  private SweepAnimation animation;
  private float maxNum = 6000F;
  private DecimalFormat valueFormat = new DecimalFormat("#.0");
  String valueUnit = "";
  String unitText = "";

  public CircleBar(Context context) {
    super(context);
    initPaints(null, 0);
  }

  public CircleBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints(attrs, 0);
  }

  public CircleBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints(attrs, defStyle);
  }

  //设置各个paint
  private void initPaints(AttributeSet attrs, int defStyle) {
    progressPaint = new Paint();// 绿色弧
    progressPaint.setColor(Color.rgb(163,245,55));
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeCap(Paint.Cap.ROUND);
    progressPaint.setAntiAlias(true);

    trackPaint = new Paint();// 旁边暗灰色弧
    trackPaint.setColor(Color.rgb(47,51,62));
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeCap(Paint.Cap.ROUND);
    trackPaint.setAntiAlias(true);

    glowPaint = new Paint();// 旁边灰暗边弧
    glowPaint.setColor(Color.rgb(127,127,127));
    glowPaint.setStyle(Paint.Style.STROKE);
    glowPaint.setStrokeCap(Paint.Cap.ROUND);
    glowPaint.setAntiAlias(true);

    valuePaint = new Paint();// 中间数字
    valuePaint.setAntiAlias(true);
    valuePaint.setColor(Color.rgb(163,245,55));

    unitPaint = new Paint();// 中间单位
    unitPaint.setAntiAlias(true);
    unitPaint.setColor(Color.WHITE);//中间单位字体颜色，白色

    // 实例化动画
    animation = new SweepAnimation();
  }

  // 设置进度弧、数字和单位的颜色
  public void setThemeColor(int r, int g, int b) {
    progressPaint.setColor(Color.rgb(r, g, b));
    valuePaint.setColor(Color.rgb(r, g, b));
    unitPaint.setColor(Color.rgb(r, g, b));
  }

  // 设置需要显示的值和动画时间
  public void animateTo(float value, int time) {
    // Each frame scales from zero up to this target, so the arc restarts from an empty ring rather
    // than from the previous value.
    currentValue = value;
    animation.setDuration(time);
    startAnimation(animation);
  }

  /**
   * 计算比例尺寸 尺寸基数为500
   * @param dimension 尺寸基数
   * @param measurement 比例基数
   * @return 计算后的实际尺寸
   */
  public float scaleDimension(float dimension, float measurement) {
    // Sizes are given against a 500-unit reference square; for example, dimension 40 with
    // measurement 1000 gives 80.
    return (dimension / 500) * measurement;
  }

  // 设置显示文字，两个字符串
  /**
   * 设置显示单位
   * @param valueUnit 设置表面值单位
   */
  public void setUnitA(String valueUnit) {
    this.valueUnit= valueUnit;
  }
  /**
   * @param unitText 设置表面单位
   */
  public void setUnitB(String unitText) {
    this.unitText=unitText;
  }

  /**
   * 绘制背景弧、进度弧以及中间的数值和单位
   */
  @Override
  protected void onDraw(Canvas canvas) {
	//灰色最外围弧
	canvas.drawArc(bounds, 0F, 359F, false, glowPaint);//0~359
    //灰色内部弧
    canvas.drawArc(bounds, 0F, 359F, false, trackPaint);
    //绿色内部弧
    canvas.drawArc(bounds, 270F, sweepAngle, false, progressPaint);
    //水平居中绘制数值和单位
    canvas.drawText(this.displayValue+ valueUnit, bounds.centerX() - this.valuePaint.measureText(this.displayValue + "" + this.valueUnit) / 2F, this.valueY, this.valuePaint);
    // Both texts are centred by shifting left by half their measured width; the number prints as a
    // float, for example 3000.0 followed by the unit.
    canvas.drawText(unitText, bounds.centerX() - this.unitPaint.measureText(this.unitText) / 2F, this.unitY, this.unitPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int height = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

    int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

    // Using the smaller side keeps the ring square.
    int min = Math.min(width, height);
    // 设置圆形比例，不能溢出屏幕，否则坐标位置大小有问题，显示不完整
    setMeasuredDimension(min, min);
    this.strokeWidth = scaleDimension(40F, min);
    this.padding = scaleDimension(2F, min);
    // With min 500 the stroke is 40 and the padding 2, so the bounds run from 42 to 458 on both
    // axes, and the stroke, centred on that edge, reaches out to 22.
    this.bounds.set(this.padding + this.strokeWidth, this.padding + this.strokeWidth, min - this.padding - this.strokeWidth, min - this.padding - this.strokeWidth);
    this.valuePaint.setTextSize(scaleDimension(80F, min));// 中间数字大小
    this.unitPaint.setTextSize(scaleDimension(50F, min));// 中间单位大小
    this.valueY = scaleDimension(250F, min);// 设置中间数字位置的参数
    this.unitY = scaleDimension(330F, min);// 设置中间单位位置的参数
    this.progressPaint.setStrokeWidth(this.strokeWidth);// 绿色弧的画笔的宽度
    this.trackPaint.setStrokeWidth(this.strokeWidth);// 灰色弧的画笔的宽度
    // The glow ring is thinner than the track drawn over it and carries a blurred grey shadow.
    this.glowPaint.setStrokeWidth(this.strokeWidth - scaleDimension(2F, min));//灰色弧的画笔的宽度 - 阴影（-）幅度
    this.glowPaint.setShadowLayer(scaleDimension(10F, min), 0.0F, 0.0F, Color.rgb(127,127,127));// 设置灰色阴影
  }

  /**
   * 圆形Bar动画
   */
  public class SweepAnimation extends Animation {

    // 重写applyTransformation方法
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      //需要重写applyTransformation方法，以此来计算要展示的弧度
      super.applyTransformation(interpolatedTime, t);
      //interpolatedTime: 当前时间片的程度，(0 -> 1)
      //当interpolatedTime < 1时，表示动画效果还在进行中，所以用当前百分比计算角度即可
      if (interpolatedTime < 1.0f) {
        // With interpolatedTime 0.5, currentValue 3001 and maxNum 6000, the sweep is about 90° and
        // the number shows 1500, with the fraction cut off.
        sweepAngle = ((interpolatedTime * currentValue * 360F) / maxNum);
        displayValue = (int)(interpolatedTime * currentValue);
      } else {
        //当interpolatedTime= 1时，表示动画效果已经进行完毕，直接标记角度等信息即可，之所以这样做是为了避免计算误差的结果
        sweepAngle = currentValue * 360F / maxNum;
        // The last frame uses the exact value, fraction included, so the final text and angle
        // match what animateTo was given.
        displayValue = currentValue;
      }
      // postInvalidate schedules onDraw with the new angle and number.
      postInvalidate();//刷新View的显示
    }

  }

  /**
   * 根据进度调整设置动画时间
   * @param time 设置SweepAnimation动画时间
   * 按当前值currentValue与总值的比例分配动画时间。
   */
  public void setAnimationTime(int time) {
    // The duration is proportional to the fill: time 3000 with currentValue 1500 of 6000 gives 750
    // ms; animateTo sets the duration again from its own argument.
    animation.setDuration((int) (time * this.currentValue / maxNum));
  }

  /**
   * 设置进度总数值
   * @param maxNum 进度总数值
   */
  public void setMaxNum(float maxNum) {
    // This takes effect on the next animation frame, since every frame computes the sweep from
    // maxNum.
    this.maxNum = maxNum;
  }
}

/*
 * Frame layout that keeps a fixed width-to-height shape: onMeasure takes the width offered by the
 * parent and sets the height to 0.75 of it. For example, a 400 px width gives a 300 px height.
 */
package com.misalor.vibes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VibeTileLayoutView
    extends FrameLayout {

  // height / width ratio
  private static final float WIDTH_HEIGHT_RATIO = 0.75f;

  public VibeTileLayoutView(Context context) {
    super(context);
  }

  public VibeTileLayoutView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public VibeTileLayoutView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The incoming height spec is ignored. Both sizes are passed on as AT_MOST limits and also
    // written into the layout params, so children are measured inside the derived box.
    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
    final int height = (int) (width * WIDTH_HEIGHT_RATIO);
    
    final int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
    final int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
    
    getLayoutParams().width = width;
    getLayoutParams().height = height;

    super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
  }

}

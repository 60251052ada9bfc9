/*
 * Sizes an ImageView from its drawable's intrinsic proportions. The constructor reads, once from
 * XML attributes, which dimensions to derive, an ancestor id and two ratios. onMeasure first caps
 * the space inside the padding by that ancestor's size times the ratios. It then builds exact
 * specs for ImageView's own measuring.
 */
package ma.music.NCS.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 0 of the anchor attribute sets adjustWidth and bit 1 sets adjustHeight, so an anchor of
	 * 3 derives both dimensions and the default 0 derives neither.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;

  private final int viewId;
  private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(
  			attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// attribute 0: anchor flags (1 = adjust width, 2 = adjust height)
		adjustWidth = (a.getInt(
  			R.styleable.AspectRatioImageView_anchor,
  			0) & 1) == 1;

  	adjustHeight = (a.getInt(
    			R.styleable.AspectRatioImageView_anchor,
  				0) & 2) == 2;

		// attribute 2: id of the ancestor view whose size limits this view
		viewId = a.getResourceId(
				R.styleable.AspectRatioImageView_viewId,
        View.NO_ID);

    widthRatio = (double) a.getFloat(
        R.styleable.AspectRatioImageView_widthRatio,
        1);

		heightRatio = (double) a.getFloat(
      	R.styleable.AspectRatioImageView_heightRatio,
      	1);

  	a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
  	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
  	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
  	final int paddingHeight = getPaddingTop() + getPaddingBottom();

		double width = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		double height = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

		// The cap applies only when an ancestor id is given and a ratio differs from 1.0; the
		// search climbs from the direct parent and stops at the first id match.
		if (viewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View ancestor = (View) getParent();

			while (ancestor != null) {
				if (ancestor.getId() == viewId) {
					ViewGroup.LayoutParams ancestorLayoutParams = ancestor.getLayoutParams();
					if (ancestorLayoutParams != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the last measured width is used instead. A
						// 1000 px ancestor, widthRatio 0.5 and 20 px of padding cap the width at
						// 480.
						double ancestorWidth = (double) (ancestorLayoutParams.width > 0 ? ancestorLayoutParams.width : ancestor.getMeasuredWidth()) * widthRatio - paddingWidth;
						double ancestorHeight = (double) (ancestorLayoutParams.height > 0 ? ancestorLayoutParams.height : ancestor.getMeasuredHeight()) * heightRatio - paddingHeight;

						// The cap only shrinks and only when positive, so an ancestor not yet
						// measured (size 0) changes nothing.
						if (ancestorWidth > 0.0 && width > ancestorWidth)
							width = ancestorWidth;
						if (ancestorHeight > 0.0 && height > ancestorHeight)
							height = ancestorHeight;
					}
					break;
				}
				else {
					ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
    		if (adjustWidth && adjustHeight) {
				double w = (double) d.getIntrinsicWidth();
				double h = (double) d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall back to plain ImageView
				// measuring.
				if (w > 0.0 && h > 0.0) {
					// The smaller ratio fits both limits: 300x400 available and a 200x100 drawable
					// give min(1.5, 4) = 1.5, so the image area is 300x150.
					double factor = Math.min(Math.abs(width / w), Math.abs(height / h));

					width = w * factor;
					height = h * factor;

					// Adding 0.5 before truncating rounds to the nearest pixel, and the padding is
					// added back so the exact specs cover the whole view.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(0.5 + width) + paddingWidth,
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
							(int)(0.5 + height) + paddingHeight,
							MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
			}
    		else if(adjustWidth){
    			double w = (double) d.getIntrinsicWidth();

				if (w > 0.0) {
					// Only the height is derived, from the possibly capped width: a 200x100
					// drawable in 300 px gives 300 * 100 / 200 = 150 plus padding, while the width
					// spec passes through unchanged.
					super.onMeasure(
        	     widthMeasureSpec,
        	     MeasureSpec.makeMeasureSpec(
									(int)(0.5 + width * d.getIntrinsicHeight() / w) + paddingHeight,
									MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		}
    		else if (adjustHeight) {
    			double h = (double) d.getIntrinsicHeight();

				if (h > 0.0) {
        			// Mirror of the width case: the width follows the available height, and the
        			// height spec passes through as received.
        			super.onMeasure(
									MeasureSpec.makeMeasureSpec(
										(int)(0.5 + height * d.getIntrinsicWidth() / h) + paddingWidth,
										MeasureSpec.EXACTLY),
									heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		}
    		else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	}
		else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}

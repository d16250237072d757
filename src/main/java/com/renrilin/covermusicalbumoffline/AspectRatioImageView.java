package com.renrilin.covermusicalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * <code>AspectRatioImageView</code> is a subclass of <code>ImageView</code> that adjusts its
 * measurements according to the aspect ratio of its drawable, optionally capped by a ratio of
 * the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView 
{
	private final boolean matchWidthRatio;
	private final boolean matchHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
														   	   defStyle, 0);
		// Bit flags in matchRatio: bit 1 fits the height to the width, bit 2 fits the width to
		// the height, and 3 sets both.
		matchWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 1) == 1;
		matchHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 2) == 2;
		// NO_ID means no ancestor cap; onMeasure skips the cap when this is NO_ID or both ratios
		// are exactly 1.0.
		ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Get view paddings
		final int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
		// Get measured dimensions
		double width = widthSize - paddingHoriz;
		double height = heightSize - paddingVert;
		
		// If the optional position/size ratio attributes were supplied, figure out the
		// ratio-relative size, using the parent specified by the ratioParentId 
		// attribute, and change the measured dimensions appropriately, capping the
		// measured dimensions according to the ratio-relative size
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d))
		{
			// The search starts at the direct parent; if no ancestor has the id, parentView ends
			// null and no cap applies.
			View parentView = this.getParent() instanceof View ? (View) this.getParent() : null;
			// Walk up the view hierarchy till you find the view whose id is specified by
			// the ratioParentId
			while (parentView != null && parentView.getId() != ratioParentId)
			{
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
			
			if (parentView != null)
			{
				ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
				if (layoutParams != null)
				{
					// A positive layout size is fixed; MATCH_PARENT and WRAP_CONTENT are negative,
					// so the measured size is used. Example: parent 1000 wide, widthRatio 0.5,
					// paddingHoriz 20 gives a 480 cap.
					double parentWidth =  (layoutParams.width > 0 ? layoutParams.width :
										   parentView.getMeasuredWidth());
					parentWidth *= widthRatio;
					parentWidth -= paddingHoriz;
					double parentHeight = (layoutParams.height > 0 ? layoutParams.height :
										   parentView.getMeasuredHeight());
					parentHeight *= heightRatio;
					parentHeight -= paddingVert;
					
					// Set the main dimensions to the measured values, capped at the parent
					// parameter values
					width = (parentWidth > 0 ? (width > parentWidth ? parentWidth :
												width) : width);
					// A cap of zero or less is ignored, so the spec size stays.
					height = (parentHeight > 0 ? (height > parentHeight ? parentHeight :
												  height) : height);
				}
			}
		}

		final Drawable drawable = this.getDrawable();
		
		if (drawable != null)
		{
			if (matchWidthRatio && matchHeightRatio)
			{
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();

				// Intrinsic sizes of zero or less mean there is no aspect ratio, so the incoming
				// specs are used unchanged.
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					final double xScaleFactor = Math.abs(width / drawableWidth);
					final double yScaleFactor = Math.abs(height / drawableHeight);
					// The smaller factor makes the drawable fit both bounds. Example: a 400x300
					// box and a 200x100 drawable give factors 2 and 3, so the size is 400x200 plus
					// padding; the +0.5 rounds.
					final double scaleFactor = Math.min(xScaleFactor, yScaleFactor);
					// new measured width and height
					final int newWidthSpecSize = (int) (drawableWidth * scaleFactor + 0.5d) +
												 paddingHoriz;
					final int newHeightSpecSize = (int) (drawableHeight * scaleFactor + 0.5d) + 
												  paddingVert;
					final int newWidthSpec = MeasureSpec.makeMeasureSpec(newWidthSpecSize, 
																		 MeasureSpec.EXACTLY);
					final int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeightSpecSize,
																		  MeasureSpec.EXACTLY);
					
					super.onMeasure(newWidthSpec, newHeightSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidthRatio)
			{
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if (intrinsicWidth > 0)
				{
					// Height follows the width at the drawable's ratio. Example: width 300 with a
					// 200x100 drawable gives 150 plus paddingVert. An UNSPECIFIED spec of size 0
					// gives only the padding.
					final int newHeightSpecSize = (int) (0.5d + width * drawable.getIntrinsicHeight() /
												  intrinsicWidth) + paddingVert;
					final int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeightSpecSize, 
																		  MeasureSpec.EXACTLY);
					
					// Only the height is forced; the incoming width spec is passed on as is.
					super.onMeasure(widthMeasureSpec, newHeightSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchHeightRatio)
			{
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0)
				{
					final int newWidthSpecSize = (int) (0.5d + height * drawable.getIntrinsicWidth() /
												 intrinsicHeight) + paddingHoriz;
					final int newWidthSpec = MeasureSpec.makeMeasureSpec(newWidthSpecSize, 
																		 MeasureSpec.EXACTLY);

					super.onMeasure(newWidthSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

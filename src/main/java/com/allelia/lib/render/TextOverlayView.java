/*
 * Draws text onto a transparent SurfaceView stacked as a media overlay, using the same
 * design-to-screen mapping as the sprite code. A frame is bracketed by beginDraw, which locks the
 * canvas and clears it, and endDraw, which posts it; the draw methods in between do nothing unless
 * a canvas is held. Positions and text widths are worked out in design units at the unscaled font
 * size, then scaled and offset by the ScreenInfo margins. The paint's size is the font size times
 * the smaller scale factor.
 */
package com.allelia.lib.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.util.Log2;

public class TextOverlayView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Non-null only between a successful beginDraw and endDraw.
	 */
	private Canvas canvas;
  	private Paint paint;
  	/**
  	 * Negative paint ascent at the scaled size; subtracting it turns a top y into a baseline.
  	 */
  	private float ascent;
  	/**
  	 * Unscaled design size; the paint holds the scaled one.
  	 */
  	private float fontSize;
  	
  	public TextOverlayView(Context context)
	{
		super(context);
		
		this.canvas = null;
		
		this.fontSize = 24.0f;
		
		this.getHolder().addCallback(this);
		
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		float sizeF = this.fontSize;

		// Size 24 with scaleX 1.5 and scaleY 1.25 uses 1.25, giving 30.
		if(ScreenInfo.getScaleX() > ScreenInfo.getScaleY())
			sizeF *= ScreenInfo.getScaleY();
		else
			sizeF *= ScreenInfo.getScaleX();
		
		this.paint.setTextSize(sizeF);
		this.paint.setAlpha(255);		
		this.setColor(ThemeColors.TEXT);

		this.ascent = this.paint.ascent();
		
		// Places this surface above other surfaces in the window, and TRANSLUCENT gives it alpha
		// so cleared pixels are see-through.
		this.setZOrderMediaOverlay(true);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
  	
  	public void setPaintColor(int r, int g, int b)
  	{
  		// Color.rgb sets alpha 255 and setColor replaces the paint's alpha, so setAlpha must come
  		// after any color change.
  		this.paint.setColor(android.graphics.Color.rgb(r, g, b));
  	}
  	
  	@Override
  	public void surfaceCreated(SurfaceHolder holder)
	{
	
	}

  	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}
	
	public void drawText(String text)
	{
		if(this.canvas != null)
		{
			// Centering is done in unscaled space, then scaled; the scaled ascent is added after.
			// For example, screen width 480 and text width 100 give tx 190.
			float tx = ScreenInfo.getDesignWidth()/2.0f-this.measureText(text)/2.0f;
			float ty = ScreenInfo.getDesignHeight()/2.0f-this.getStringHeight()/2.0f;
			
			float sx = tx*ScreenInfo.getScaleX()+ScreenInfo.getMarginX();
			// Subtracting the negative ascent moves the baseline down: ascent -22 adds 22.
			float sy = ty*ScreenInfo.getScaleY()+ScreenInfo.getMarginY()-ascent;
			
			this.canvas.drawText(text, sx, sy, this.paint);
		}
	}
	
	public void drawTextAtY(String text, float y)
	{
		if(this.canvas != null)
		{
			float tx = ScreenInfo.getDesignWidth()/2.0f-this.measureText(text)/2.0f;
			
			float sx = tx*ScreenInfo.getScaleX()+ScreenInfo.getMarginX();
			// y is the top of the text in design units; only x is centred.
			float sy = y*ScreenInfo.getScaleY()+ScreenInfo.getMarginY();
			
			sy -= ascent;
			
			this.canvas.drawText(text, sx, sy, this.paint);
		}
	}
	
	public void drawTextAt(String text, float x, float y)
	{
		if(this.canvas != null)
		{
			float sx = x*ScreenInfo.getScaleX()+ScreenInfo.getMarginX();
			float sy = y*ScreenInfo.getScaleY()+ScreenInfo.getMarginY();
			
			sy -= ascent;
			
			this.canvas.drawText(text, sx, sy, this.paint);
		}
	}
	
	public float measureText(String text)
	{
		// A fresh Paint at the unscaled size gives the width in design units, matching the
		// unscaled centring math.
		Paint p = new Paint();
		p.setTextSize(fontSize);
		return p.measureText(text);
	}
	
	public void beginDraw()
	{
		try
		{
			// lockCanvas may return null when the surface is not ready; the draw methods then do
			// nothing until the next beginDraw.
			this.canvas = this.getHolder().lockCanvas();
		}
		catch(Exception ex)
		{
			Log2.logError("lock :: "+ex);
		}
		
		if(this.canvas != null)
			this.canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
	}
	
	public void endDraw()
	{
		if(this.canvas != null)
		{
			try
			{
				this.getHolder().unlockCanvasAndPost(canvas);
			}
			catch(Exception ex)
			{
				Log2.logError("unlock :: "+ex);
			}
			// Cleared even if posting failed, so draws after endDraw are no-ops.
			this.canvas = null;
		}
	}
	
	/**
	 * Re-applies the smaller-scale rule to the stored size; the paint keeps its old size until
	 * this runs after a scale change.
	 */
	public void updateTextSize()
	{
		float sizeF = this.fontSize;

		if(ScreenInfo.getScaleX() > ScreenInfo.getScaleY())
			sizeF *= ScreenInfo.getScaleY();
		else
			sizeF *= ScreenInfo.getScaleX();
		
		this.paint.setTextSize(sizeF);
		this.ascent = this.paint.ascent();
	}
	
	public float getFontSize()
	{
		return this.fontSize;
	}

	public float getStringHeight()
	{
		Paint p = new Paint();
		p.setTextSize(this.fontSize);
		// Line height in design units: descent minus the negative ascent.
		return p.descent() - p.ascent();
	}
	
	public void setAlpha(int alpha)
	{
		this.paint.setAlpha(alpha);
	}
	
	public void setColor(int[] color)
	{
		this.setPaintColor(color[0], color[1], color[2]);
	}
	
	public void setFontSize(float size)
	{
		float scaledSize = size;
		// The unscaled size is stored so measureText and getStringHeight stay in design units.
		this.fontSize = size;
		
		if(ScreenInfo.getScaleX() > ScreenInfo.getScaleY())
			scaledSize *= ScreenInfo.getScaleY();
		else
			scaledSize *= ScreenInfo.getScaleX();

		this.paint.setTextSize(scaledSize);
		this.ascent = this.paint.ascent();
	}
}

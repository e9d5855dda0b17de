/*
 * Draws textured quads through OpenGL ES 1.1 buffer objects, placing a SpriteTexture at a
 * requested spot, optionally scaled, faded or shifted to one frame of a sprite sheet. A positioned
 * draw converts unit coordinates to screen pixels through ScreenInfo and loads a modelview
 * translation from the texture's stored screen position to that target. It then binds the
 * texture's three buffers by slot and draws six indices as two triangles. Convenience overloads
 * pass full alpha 255 or first divide pixel coordinates by the unit size. Frame draws shift the
 * texture matrix and reset it afterwards, and each positioned draw leaves the modelview at
 * identity.
 */
package com.allelia.lib.render;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import com.allelia.lib.core.ScreenInfo;

/**
 * Holds one GL10 that must also implement GL11, because every draw method casts it.
 */
public class SpriteRenderer
{
	private GL10 gl;
	private Map cache = new HashMap();

	/**
	 * Colors are kept as 0..1 floats, each channel being the 0..255 input divided by 255.
	 */
	private float[] vertexColor = new float[4];
	private float[] blendColor = new float[4];
	/**
	 * Read only by clear(), which adds a fixed alpha of 1.
	 */
	private float[] clearColor = new float[3];

	private static final int[] white =
	{
			255,255,255
	};
	private static final int[] black = new int[3];
	
	/**
	 * black is a zero-filled array, so the blend color starts as (0,0,0,1), the vertex color as
	 * (0,0,0,1) and the clear color as white.
	 */
	public SpriteRenderer(GL10 gl)
	{
		this.gl = gl;
		setBlendColor(black,255);
		setVertexColor(black);
		setAlpha(255);
		setClearColor(white);
	}
	
	/**
	 * Clears both color and depth buffers, so a change made by setClearColor only shows at the
	 * next clear().
	 */
	public void clear()
	{
		this.gl.glClearColor(clearColor[0], clearColor[1], clearColor[2], 1.0f);
		this.gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
	}
	
	public void setAlpha(int alpha)
	{
		// No clamping is done here: 255 gives 1.0, 128 gives about 0.502.
		vertexColor[3] = alpha/255f;
	}
	
	public void setVertexColor(int r, int g, int b)
	{
		vertexColor[0] = r/255f;
		vertexColor[1] = g/255f;
		vertexColor[2] = b/255f;
	}
	
	public void setBlendColor(int r, int g, int b, int a)
	{
		blendColor[0] = r/255f;
		blendColor[1] = g/255f;
		blendColor[2] = b/255f;
		blendColor[3] = a/255f;
	}
	
	/**
	 * Draws at the position the texture was created with, at full opacity; see drawAlpha for the
	 * matrix rule.
	 */
	public void draw(SpriteTexture tex)
	{
		drawAlpha(tex, 255);
	}
	
	/**
	 * x and y are units, not pixels; drawAtAlpha multiplies them by the unit size.
	 */
	public void drawAt(SpriteTexture tex, float x, float y)
	{
		drawAtAlpha(tex, x, y, 255);
	}
	
	public void drawScaled(SpriteTexture tex, float x, float y, float scX, float scY)
	{
		// Dividing by the unit size here and multiplying by it again in drawScaledAlpha means x
		// and y are taken in pixels, exactly as in drawScaledPixels: x 64 with unit width 32
		// becomes 2 units, then 64 again.
		drawScaledAlpha(tex, x/ScreenInfo.getUnitWidth(), y/ScreenInfo.getUnitHeight(), scX, scY, 255);
	}
	
	/**
	 * Does nothing for a null texture; x and y are units and scX, scY are applied by glScalef
	 * after the translation.
	 */
	public void drawScaledAlpha(SpriteTexture tex, float x, float y, float scX, float scY, int alpha)
	{
		if(tex != null)
		{
			// Texture coordinates come from an array only while this client state is on; it is
			// disabled again after the draw, so it stays on only for this call.
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			
			// Units to screen pixels: x 2, unit width 32, scaleX 1.5 and marginX 10 give
			// 2*32*1.5+10 = 106.
			float screenX = ScreenInfo.getScaleX()*x*ScreenInfo.getUnitWidth()+ScreenInfo.getMarginX();
			float screenY = ScreenInfo.getScaleY()*y*ScreenInfo.getUnitHeight()+ScreenInfo.getMarginY();
			
			// White at the given opacity, so alpha 128 gives 0.502.
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha/255f);
			
			// Slot 0 holds vertices, slot 1 indices and slot 2 texture coordinates, matching the
			// order SpriteTexture fills them.
			int[] bufferIds = tex.getBufferIds();
			
			// The vertex buffer already sits at the texture's creation screen position, so only
			// the difference is translated; with the example above and a texture created at
			// screenX 10, ax is 96, and the margin cancels out.
			float ax = screenX-tex.getScreenX();
			float ay = screenY-tex.getScreenY();
			
			// Loading identity first drops whatever modelview an earlier draw left, so the
			// translation is absolute, not added to the last one.
			this.gl.glMatrixMode(GL10.GL_MODELVIEW);
			this.gl.glLoadIdentity();
			this.gl.glTranslatef(ax, ay, 0.0f);
			this.gl.glScalef(scX, scY, 1.0f);
			
			// keep the sprite centred on its position while scaling
			float scaledHalfWidth = tex.getScaledWidth()*scX/2f;
			float scaledHalfHeight = tex.getScaledHeight()*scY/2f;
			this.gl.glTranslatef(-scaledHalfWidth, -scaledHalfHeight, 0.0f);

			// Throws ClassCastException when the context does not implement GL11.
			GL11 gl11 = (GL11)this.gl;
			
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
			
			// With a buffer bound, the last argument 0 is a byte offset into that buffer rather
			// than a client pointer.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
			// The six unsigned-byte indices 0,1,2,2,3,0 form the quad's two triangles.
			gl11.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, 0);

			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			// Restores identity so draws that set no modelview, such as drawAlpha, use the
			// creation position.
			this.gl.glLoadIdentity();
		}
	}
	
	public void drawScaledFrame(SpriteTexture tex, float x, float y, float scX, float scY, int capI, int capJ)
	{
		drawScaledFrameAlpha(tex, x, y, scX, scY, capI, capJ, 255);
	}
	
	/**
	 * Like drawScaledAlpha, but samples one frame of a grid; it returns with GL_TEXTURE as the
	 * current matrix mode.
	 */
	public void drawScaledFrameAlpha(SpriteTexture tex, float x, float y, float scX, float scY, int capI, int capJ, int alpha)
	{
		if(tex != null)
		{
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			
			float screenX = ScreenInfo.getScaleX()*x*ScreenInfo.getUnitWidth()+ScreenInfo.getMarginX();
			float screenY = ScreenInfo.getScaleY()*y*ScreenInfo.getUnitHeight()+ScreenInfo.getMarginY();
		
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha/255f);
			
			int[] bufferIds = tex.getBufferIds();

			// shift the texture matrix to the requested frame
	        this.gl.glMatrixMode(GL10.GL_TEXTURE);
	        this.gl.glLoadIdentity();
	        // Only the frame draws enable GL_TEXTURE_2D themselves.
	        this.gl.glEnable(GL10.GL_TEXTURE_2D);
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
			// Texture coordinates span 0..texMaxU, so the shift moves by whole frames: texMaxU
			// 0.25 with capI 2 samples u from 0.5 to 0.75.
			this.gl.glTranslatef(tex.getTexMaxU()*capI, tex.getTexMaxV()*capJ, 0.0f);
			
			float ax = screenX-tex.getScreenX();
			float ay = screenY-tex.getScreenY();
			
			// Without switching back, the following translate and scale would apply to the texture
			// matrix.
			this.gl.glMatrixMode(GL10.GL_MODELVIEW);
			this.gl.glLoadIdentity();
			this.gl.glTranslatef(ax, ay, 0.0f);
			this.gl.glScalef(scX, scY, 1.0f);
						
			float scaledHalfWidth = tex.getScaledWidth()*scX/2f;
			float scaledHalfHeight = tex.getScaledHeight()*scY/2f;
			this.gl.glTranslatef(-scaledHalfWidth, -scaledHalfHeight, 0.0f);

			GL11 gl11 = (GL11)this.gl;
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, 0);

			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			// This identity goes to the modelview, the current mode; the texture matrix is reset
			// next so draws that never load it sample the first frame.
			this.gl.glLoadIdentity();

	        this.gl.glMatrixMode(GL10.GL_TEXTURE);
	        this.gl.glLoadIdentity();
		}
	}
	
	/**
	 * Same as drawScaledAlpha without glScalef, so the quad keeps its creation size.
	 */
	public void drawAtAlpha(SpriteTexture tex, float x, float y, int alpha)
	{
		if(tex != null)
		{
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			
			float screenX = ((x*ScreenInfo.getScaleX())*ScreenInfo.getUnitWidth())+ScreenInfo.getMarginX();
			float screenY = ((y*ScreenInfo.getScaleY())*ScreenInfo.getUnitHeight())+ScreenInfo.getMarginY();
		
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha/255f);
			
			int[] bufferIds = tex.getBufferIds();
			GL11 gl11 = (GL11)this.gl;
			
			float ax = screenX-tex.getScreenX();
			float ay = screenY-tex.getScreenY();
			
		    this.gl.glMatrixMode(GL10.GL_MODELVIEW);
			this.gl.glLoadIdentity();
			this.gl.glTranslatef(ax, ay, 0.0f);

			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, 0);

			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			this.gl.glLoadIdentity();
		}
	}
	
	public void drawAtFrame(SpriteTexture tex, float x, float y, int capI, int capJ)
	{
		drawAtFrameAlpha(tex, x, y, capI, capJ, 255);
	}
	
	/**
	 * Frame shift of drawScaledFrameAlpha with the unscaled placement of drawAtAlpha; also returns
	 * with GL_TEXTURE as the matrix mode.
	 */
	public void drawAtFrameAlpha(SpriteTexture tex, float x, float y, int capI, int capJ, int alpha)
	{
		if(tex != null)
		{
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			
			float screenX = (x*ScreenInfo.getScaleX())*ScreenInfo.getUnitWidth()+ScreenInfo.getMarginX();
			float screenY = (y*ScreenInfo.getScaleY())*ScreenInfo.getUnitHeight()+ScreenInfo.getMarginY();

			this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha/255f);
			
			int[] bufferIds = tex.getBufferIds();
			
	        this.gl.glMatrixMode(GL10.GL_TEXTURE);
	        this.gl.glLoadIdentity();
	        this.gl.glEnable(GL10.GL_TEXTURE_2D);
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
			this.gl.glTranslatef(tex.getTexMaxU()*capI, tex.getTexMaxV()*capJ, 0.0f);
							
			float ax = screenX-tex.getScreenX();
			float ay = screenY-tex.getScreenY();
			
			this.gl.glMatrixMode(GL10.GL_MODELVIEW);
			this.gl.glLoadIdentity();
			this.gl.glTranslatef(ax, ay, 0.0f);
			
			GL11 gl11 = (GL11)this.gl;
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, 0);

			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			this.gl.glLoadIdentity();

	        this.gl.glMatrixMode(GL10.GL_TEXTURE);
	        this.gl.glLoadIdentity();
		}
	}
	
	/**
	 * Sets no matrix, so the quad goes through whatever modelview and texture matrices are
	 * current; after the other draw methods both are identity, giving the creation position and
	 * the first frame.
	 */
	public void drawAlpha(SpriteTexture tex, int alpha)
	{
		if(tex != null)
		{
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha/255f);
		
			int[] bufferIds = tex.getBufferIds();
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
		
			GL11 gl11 = (GL11)this.gl;
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, 0);
			
			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		}
	}
	
	public void drawFrame(SpriteTexture tex, int capI, int capJ)
	{
		drawFrameAlpha(tex, capI, capJ, 255);
	}
	
	/**
	 * Shifts to a frame like the other frame draws but leaves the modelview untouched, as
	 * drawAlpha does.
	 */
	public void drawFrameAlpha(SpriteTexture tex, int capI, int capJ, int alpha)
	{
		if(tex != null)
		{
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			
			this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha/255f);
			
			int[] bufferIds = tex.getBufferIds();
			
			this.gl.glMatrixMode(GL10.GL_TEXTURE);
			this.gl.glLoadIdentity();
			this.gl.glEnable(GL10.GL_TEXTURE_2D);
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
			this.gl.glTranslatef(tex.getTexMaxU()*capI, tex.getTexMaxV()*capJ, 0.0f);
			
			GL11 gl11 = (GL11)this.gl;
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, 0);
			
			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			// Resetting the texture matrix keeps this frame's shift out of later draws.
			this.gl.glMatrixMode(GL10.GL_TEXTURE);
			this.gl.glLoadIdentity();
		}
	}

	/**
	 * c needs at least three 0..255 entries; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setVertexColor(int[] c)
	{
		setVertexColor(c[0],c[1],c[2]);
	}
	
	public void setBlendColor(int[] c, int a)
	{
		setBlendColor(c[0],c[1],c[2],a);
	}
	
	public void setClearColor(int r, int g, int b)
	{
		clearColor[0] = r/255f;
		clearColor[1] = g/255f;
		clearColor[2] = b/255f;
	}
	
	// the pixel variants convert x, y to units before drawing
	public void drawAtPixels(SpriteTexture tex, float x, float y)
	{
		// Pixels become units here and drawAtAlpha turns them back: 96 px with unit width 32 is 3
		// units.
		drawAtAlpha(tex, x/ScreenInfo.getUnitWidth(), y/ScreenInfo.getUnitHeight(), 255 );
	}
	
	public void drawScaledPixels(SpriteTexture tex, float x, float y, float scX, float scY)
	{
		drawScaledAlpha(tex, x/ScreenInfo.getUnitWidth(), y/ScreenInfo.getUnitHeight(), scX, scY, 255);
	}
	
	public void drawAtPixelsAlpha(SpriteTexture tex, float x, float y, int a)
	{
		drawAtAlpha(tex, x/ScreenInfo.getUnitWidth(), y/ScreenInfo.getUnitHeight(), a );
	}
	
	public void drawAtPixelsFrame(SpriteTexture tex, float x, float y, int capI, int capJ)
	{
		drawAtFrameAlpha(tex, x/ScreenInfo.getUnitWidth(), y/ScreenInfo.getUnitHeight(), capI, capJ, 255);
	}
	
	public void drawAtPixelsFrameAlpha(SpriteTexture tex, float x, float y, int capI, int capJ, int alpha)
	{
		drawAtFrameAlpha(tex, x/ScreenInfo.getUnitWidth(), y/ScreenInfo.getUnitHeight(), capI, capJ, alpha);
	}
	
	/**
	 * Same three-entry rule as setVertexColor(int[]).
	 */
	public void setClearColor(int[] c)
	{
		this.setClearColor(c[0], c[1], c[2]);
	}
}

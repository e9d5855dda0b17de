/*
 * Builds one textured quad in OpenGL ES 1.1 buffer objects and keeps the geometry SpriteRenderer
 * needs to move it. The constructor reads the ScreenInfo scale and margins once, turns the design
 * rectangle into screen pixels and fills four corner vertices with matching texture coordinates.
 * It uploads these and six indices into three GL buffers. SpriteRenderer binds those buffers by
 * slot and translates from the stored screen position; release deletes the texture and the
 * buffers.
 */
package com.allelia.lib.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.util.Buffers;
import com.allelia.lib.util.Log2;

public class SpriteTexture 
{
	private int textureId;
	
	/**
	 * Design size times the scale at creation; later scale changes are not picked up.
	 */
	private float scaledWidth, scaledHeight;
	/**
	 * x, y, width and height are the design values passed in; screenX is x*scaleX+marginX, and
	 * screenY likewise.
	 */
	private float x, y, screenX, screenY, width, height;
	/**
	 * Upper texture coordinates of one frame: the quad samples 0..texMaxU by 0..texMaxV.
	 */
	private float texMaxU, texMaxV;
	
	private float[] vertices = new float[8];
	private byte[] indices = {0,1,2,2,3,0};
	
	private float[] texCoords = new float[8]; 
		
	/**
	 * Slot 0 vertices, 1 indices, 2 texture coordinates; zeroed by release.
	 */
	private int[] bufferIds = new int[3];
	
	public SpriteTexture(GL10 gl, int textureId, float x, float y, float width, float height, float texMaxU, float texMaxV)
	{
		this.create(gl, textureId, x,y,width,height,texMaxU,texMaxV);
	}
	
	/**
	 * gl must be the current context and implement GL11.
	 */
	private void create(GL10 gl, int textureId, float x, float y, float width, float height, float texMaxU, float texMaxV)
	{
		float scX = ScreenInfo.getScaleX();
		float scY = ScreenInfo.getScaleY();
		
		Log2.logVerbose("---------------------------------------------------");
		Log2.logVerbose("[ImageContainer:::Create] scX ==> "+scX);
		Log2.logVerbose("[ImageContainer:::Create] scY ==> "+scY);
		Log2.logVerbose("[ImageContainer:::Create] marginX ==> "+ScreenInfo.getMarginX());
		Log2.logVerbose("[ImageContainer:::Create] marginY ==> "+ScreenInfo.getMarginY());
		Log2.logVerbose("---------------------------------------------------");
		
		this.textureId = textureId;
		this.scaledWidth = width*scX;
		this.scaledHeight = height*scY;
		// x 20, scaleX 1.5 and marginX 10 give screenX 40.
		this.screenX = x*scX+ScreenInfo.getMarginX();
		this.screenY = y*scY+ScreenInfo.getMarginY();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.texMaxU = texMaxU;
		this.texMaxV = texMaxV;
		
		float x_ = x*scX+ScreenInfo.getMarginX();
		float y_ = y*scY+ScreenInfo.getMarginY();
		float w_ = width*scX;
		float h_ = height*scY;
		
		// Corner order is (x,y), (x,y+h), (x+w,y+h), (x+w,y), which indices 0-1-2 and 2-3-0 cover.
		this.vertices[0] = x_;
		this.vertices[1] = y_;
		this.vertices[2] = x_;
		this.vertices[3] = y_+h_;
		this.vertices[4] = x_+w_;
		this.vertices[5] = y_+h_;
		this.vertices[6] = x_+w_;
		this.vertices[7] = y_;
		
		// The other entries stay 0, giving (0,0), (0,V), (U,V), (U,0), one per vertex in corner
		// order.
		this.texCoords[3] = this.texMaxV;
		this.texCoords[4] = this.texMaxU;
		this.texCoords[5] = this.texMaxV;
		this.texCoords[6] = this.texMaxU;
		
		ByteBuffer iBuff = Buffers.toDirectBuffer(this.indices);
		FloatBuffer tBuff = Buffers.toFloatBuffer(this.texCoords);
		FloatBuffer vBuff = Buffers.toFloatBuffer(this.vertices);
				
		GL11 gl11 = (GL11)gl;
		gl11.glGenBuffers(3, this.bufferIds, 0);

		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.bufferIds[0]);
		// glBufferData reads from the buffer's position, so each buffer is rewound first.
		vBuff.position(0);
		// Size is in bytes: 8 floats times 4 is 32.
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vBuff.capacity()*4, vBuff, GL11.GL_STATIC_DRAW);

		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.bufferIds[2]);
		tBuff.position(0);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, tBuff.capacity()*4, tBuff, GL11.GL_STATIC_DRAW);

		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[1]);
		iBuff.position(0);
		// Indices are bytes, so 6 entries take 6 bytes.
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, iBuff.capacity()*1, iBuff, GL11.GL_STATIC_DRAW);
	
		// With no buffer bound, later pointer calls read client memory unless they bind one.
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	public int getTextureId()
	{
		return this.textureId;
	}
	
	public void release(GL10 gl)
	{
		gl.glDeleteTextures(1, new int[]{this.textureId}, 0);
		((GL11)gl).glDeleteBuffers(3, this.bufferIds, 0);
		// After deletion getBufferIds returns zeros.
		Arrays.fill(this.bufferIds, 0);
	}
	
	public float getScaledWidth()
	{
		return this.scaledWidth;
	}
	
	public float getScaledHeight()
	{
		return this.scaledHeight;
	}
	
	public float getX()
	{
		return this.x;
	}
	
	public float getY()
	{
		return this.y;
	}
	
	public float getScreenX()
	{
		return this.screenX;
	}
	
	public float getScreenY()
	{
		return this.screenY;
	}
	
	public float getTexMaxU()
	{
		return this.texMaxU;
	}
	
	public float getTexMaxV()
	{
		return this.texMaxV;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public int[] getBufferIds()
	{
		return this.bufferIds;
	}
}

/*
 * Holds one particle's position, velocity, acceleration, colour with fading alpha, and a looping
 * sprite-frame counter, all advanced together by update(dt). setParam and setColor prime the
 * state, update is then called once per tick, and getFrame gives the sprite frame to draw.
 */
package com.jalrorel.game.montezuma2;

public class Particle {
	private int x;
	private int y;
	private int speedX;
	private int speedY;
	private int accelX;
	private int accelY;
	private int r;
	private int g;
	private int b;
	private int alpha;
	private int alphaDecay;
	private int startFrame;
	private int frame;
	private int numFrame;
	private int frameTime;
	private int lifeTime;
	private int frameRate;
	
	public void setAlphaDecay(int val)
	{
		alphaDecay = val;
	}	
	
	public int getAlphaDecay()
	{
		return alphaDecay;
	}
	
	public void setR(int val)
	{
		r = val;
	}
	
	public int getR()
	{
		return r;
	}
	public void setG(int val)
	{
		g = val;
	}
	
	public int getG()
	{
		return g;
	}
	public void setB(int val)
	{
		b = val;
	}
	
	public int getB()
	{
		return b;
	}
	public void setA(int val)
	{
		alpha = val;
	}
	
	public int getA()
	{
		return alpha;
	}
	public void setX(int val)
	{
		x = val;
	}
	
	public int getX()
	{
		return x;
	}
	public void setY(int val)
	{
		y = val;
	}
	
	public int getY()
	{
		return y;
	}
	
	
	public int getSpeedX()
	{
		return speedX;
	}
	
	public int getFrame()
	{
		// The sprite index is the base startFrame plus the looping offset, so for numFrame of at
		// least 1 it stays between startFrame and startFrame+numFrame-1.
		return startFrame + frame;
	}
	
	public void setColor(int r, int g, int b, int alpha, int alphaDecay)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.alpha = alpha;
		this.alphaDecay = alphaDecay;
	}
	
	public void setParam(int x, int y, int vx, int vy, int ax, int ay, int startFrame, int numFrame, int frameRate)
	{
		this.x 		 = x;
		this.y 		 = y;
		this.speedX  = vx;
		this.speedY  = vy;
		this.accelX  = ax;
		this.accelY	 = ay;
		this.startFrame = startFrame;
		this.numFrame = numFrame;
		// Only frame is reset here; frameTime and lifeTime keep whatever values they had before.
		this.frame = 0;
		this.frameRate = frameRate;
	}
	
	public void update(int dt)
	{
		// Position moves by the old speed before the speed takes the acceleration, so each step
		// uses the start-of-step velocity.
		this.x = this.x + GameUtil.fixMul(this.speedX, dt);
		this.y = this.y + GameUtil.fixMul(this.speedY, dt);
		
		this.speedX = this.speedX + GameUtil.fixMul(this.accelX, dt);
		this.speedY = this.speedY + GameUtil.fixMul(this.accelY, dt);
		
		// Alpha is not clamped and can go below zero once the decay outlasts it.
		this.alpha = this.alpha - GameUtil.fixMul(this.alphaDecay, dt);
		
		this.frameTime += dt;
		// At most one frame advances per call: with frameRate 100 and dt 30, the fourth update
		// brings frameTime to 120, trims it to 20 and sets frame 1, while a dt of 250 still
		// advances only once.
		if(this.frameTime >= this.frameRate)
		{
			this.frameTime = this.frameTime - this.frameRate;
			this.frame += 1;
			if(this.frame >= this.numFrame)
			{
				this.frame = 0;
			}
		}
		
		this.lifeTime += dt;
	}
}

/*
 * Generates a shaking x/y offset. set starts it, get is polled with the current time and returns
 * the offset, and clear or reaching the end time stops it at (0, 0).
 */
package jp.garrerix.oshilove;

//======================================================================================================================
class TQuake
{
	int vertical;
	int horizontal;
	int interval;
	long startTime;
	long endTime;
	//
	boolean busy;
	int lastTime;
	/**
	 * get returns this same object on every call and mutates it, so a kept reference sees later
	 * updates.
	 */
	TPoint lastPoint = new TPoint();	// .x , .y
	//-------------------------------------------------------------------------------------------------------------
	public TPoint get( long timenow )
	{
		if( busy ) 
		{
			// startTime == endTime means the quake runs until cleared
			if( startTime != endTime && timenow >= endTime )
			{
				lastPoint.x = 0;
				lastPoint.y = 0;
				busy = false;
			}
			else
			{
				int dt = (int)(timenow - startTime);
				if( dt >= (lastTime + interval) )
				{
					int dx = (int)( (double)horizontal * Math.random() );
					int dy = (int)( (double)vertical * Math.random() );
					// Each new offset takes the opposite sign to the last one: with horizontal 10
					// and lastPoint.x 3, dx is 0..9 and becomes -9..0.
					if( lastPoint.x >= 0 ) dx = dx * -1;
					if( lastPoint.y >= 0 ) dy = dy * -1;
					lastPoint.x = dx;
					lastPoint.y = dy;
					lastTime = dt;
				}
			}
		}
		return lastPoint;
	}
	public void clear()
	{
		lastPoint.x = 0;
		lastPoint.y = 0;
		busy = false;
	}
	public boolean isAction()
	{
		return busy;
	}
	public void set( int _vertical , int _horizontal , int _interval , int _duration , long timenow )
	{
		vertical = _vertical;
		horizontal = _horizontal;
		interval = _interval;
		// A zero interval becomes 1 so a new offset in get still needs time to pass.
		if( interval == 0 ) interval = 1;
		startTime = timenow;
		// A duration of zero gives endTime == startTime, which means the quake runs until cleared.
		endTime = startTime + _duration;
		lastTime = 0;
		busy = true;
	}
}

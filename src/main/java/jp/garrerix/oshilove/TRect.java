/*
 * Integer rectangle made of an origin point plus a width and height; the default constructor gives
 * -1 for both sizes.
 */
package jp.garrerix.oshilove;

//----------------------------------------------------------------------------
class TRect
{
	final TPoint origin;
	final TSize size;
	TRect()
	{
		origin = new TPoint();
		size = new TSize();
		origin.x = 0;
		origin.y = 0;
		size.w = -1;
		size.h = -1;
	}
	TRect( int x, int y, int w, int h )
	{
		origin = new TPoint();
		size = new TSize();
		origin.x = x;
		origin.y = y;
		size.w = w;
		size.h = h;
	}
	/**
	 * Copies the values into new point and size objects, so the two rectangles share no state.
	 */
	TRect( TRect base )
	{
		origin = new TPoint();
		size = new TSize();
		origin.x = base.origin.x;
		origin.y = base.origin.y;
		size.w = base.size.w;
		size.h = base.size.h;
	}
}

/*
 * Mutable integer point; the no-argument constructor gives (0, 0).
 */
package jp.garrerix.oshilove;

//----------------------------------------------------------------------------
class TPoint
{
	int x;
	int y;
	TPoint()
	{
		x = 0;
		y = 0;
	}
	TPoint( int _x, int _y )
	{
		x = _x;
		y = _y;
	}
}

/*
 * Holds a width and height; the no-argument form sets both to -1.
 */
package jp.garrerix.oshilove;

class TSize
{
	int w, h;
	
	TSize()
	{
		w = h = -1;
	}

	TSize( int _w, int _h )
	{
		w = _w;
		h = _h;
	}
}

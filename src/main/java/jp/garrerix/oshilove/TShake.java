/*
 * Produces a square-wave screen shake offset. set arms it with vertical and horizontal amplitudes,
 * half-periods in time units, a duration and a start time, and get(currenttime) returns an offset
 * whose sign flips each half-period. At the end get returns (0, 0) once and disarms; while
 * disarmed it returns null.
 */
package jp.garrerix.oshilove;

class TShake
{
	boolean busy;					// 動作中フラグ
	int horizontal;					// 水平振幅
	int vertical;					// 垂直振幅
	int hinterval;					// 水平振動間隔
	int vinterval;					// 垂直振動間隔
	long startTime;
	long endTime;
	/**
	 * Sign table indexed by the wave bit: 0 gives -1, 1 gives +1.
	 */
	final int[] v = new int[]{ -1, 1 };	// 符号

	//
	//	clear:振動無効化
	//
	public void clear()
	{
		busy = false;
	}

	//
	//	isAction:振動動作中かどうか調べる
	//
	public boolean isAction()
	{
		return busy;
	}

	//
	//	set:振動パラメータを設定する
	//
	public void set( int _vertical, int _horizontal, int _vinterval, int _hinterval, int _duration, long _startTime )
	{
		vertical = _vertical;
		horizontal = _horizontal;
		// A zero interval becomes 1 so the division in get cannot fail.
		vinterval = _vinterval == 0 ? 1 : _vinterval;
		hinterval = _hinterval == 0 ? 1 : _hinterval;
		startTime = _startTime;
		endTime = startTime + _duration;
		busy = true;
	}

	//
	//	get:振動値を取得
	//
	public TPoint get(long currenttime)
	{
		int hwave, vwave;
		TPoint p = null;

		if ( busy )
		{
			if ((startTime == endTime) || (currenttime < endTime)) { // 期間0指定で無限継続
				// With vinterval 50 and 120 elapsed, 120 / 50 is 2 and 2 & 1 is 0, so the vertical
				// offset is -vertical.
				vwave = ( int )( currenttime - startTime ) / vinterval & 1;
				hwave = ( int )( currenttime - startTime ) / hinterval & 1;
				p = new TPoint();
				if ( vertical != 0 && horizontal != 0 )
				{
					p.x = v[hwave] * horizontal;
					p.y = v[vwave] * vertical;
				}
				else
				if ( vertical != 0 )
				{
					p.y = v[vwave] * vertical;
				}
				else
				if ( horizontal != 0 )
				{
					p.x = v[hwave] * horizontal;				
				}
			} else {
				p = new TPoint(0, 0);
				busy = false;
			} 
		}
		
		return p;
	}
}

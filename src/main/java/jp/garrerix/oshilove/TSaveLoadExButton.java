/*
 * Rounded button drawn as a TextView. It lights up while the first pointer is on it and reports
 * its tag to the callback when that pointer lifts inside it. The constructor sizes it from a Rect
 * in the parent's coordinates, calls the empty initialize hook, then shows the normal color.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

//----------------------------------------------------------------------------
public class TSaveLoadExButton extends TextView
{
	interface Callback
	{
		void exButtonResult( int tag );
	}
	//
	private final Callback callback;
	private final int color;
	private final int tag;
	private boolean isFocus;
	private final GradientDrawable shape;
	//
	public TSaveLoadExButton( Context context , Callback _callback , Rect rect , int _color , int _tag )
	{
		super( context );
		callback = _callback;
		color = _color;
		tag = _tag;
		FrameLayout.LayoutParams flp = new MakeFLP( rect.left , rect.top , rect.width() , rect.height() );
		setLayoutParams( flp );
		// The default text size is a quarter of the height; callers may override it.
		setTextSize( TypedValue.COMPLEX_UNIT_PX , (float)rect.height() / 4f );
		setGravity( Gravity.CENTER );
		shape = new GradientDrawable();
		shape.setCornerRadius( 10 );
		shape.setColor( color );
		setBackground( shape );
		initialize( rect );
		resetFocus();
	}
	protected void initialize( Rect rect )
	{
	}
	protected void setFocus()
	{
		// brighten each channel by 0x40, saturating at 0xFF
		int red = (color & 0x00FF0000) + 0x00400000;
		int green = (color & 0x0000FF00) + 0x00004000;
		int blue = (color & 0x000000FF) + 0x00000040;
		// An add that carries past its channel sets a bit outside the mask and is clamped:
		// 0xFF7F0000 becomes 0xFFBF4040, while a red of 0xE0 gives 0x120 and clamps to 0xFF.
		if( (red & ~0x00FF0000) != 0 ) red = 0x00FF0000;
		if( (green & ~0x0000FF00) != 0 ) green = 0x0000FF00;
		if( (blue & ~0x000000FF) != 0 ) blue = 0x000000FF;
		shape.setColor( (color & 0xFF000000) | red | green | blue );
		isFocus = true;
	}
	protected void resetFocus()
	{
		shape.setColor( color );
		isFocus = false;
	}
	protected void onTouch( int tag )
	{
		if( callback != null )
		{
			callback.exButtonResult( tag );
		}
	}
	@Override
	public boolean onTouchEvent( MotionEvent e )
	{
		int action = e.getActionMasked();
		int pointer = e.getPointerId( e.getActionIndex() );
		// Only the pointer with id 0 is handled; events from other pointers are consumed and
		// ignored.
		if( pointer == 0 )
		{
			int x = (int)e.getX( pointer );
			int y = (int)e.getY( pointer );
			switch( action )
			{
			case MotionEvent.ACTION_MOVE:
				if( x >= 0 && x < getWidth() && y >= 0 && y < getHeight() ) setFocus();
				else resetFocus();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Sliding out on a move clears focus, so lifting outside the button does nothing.
				if( isFocus )
				{
					onTouch( tag );
				}
				resetFocus();
				break;
			case MotionEvent.ACTION_DOWN:
				setFocus();
				break;
			default:
				return super.onTouchEvent( e );
			}
		}
		return true;
	}
}

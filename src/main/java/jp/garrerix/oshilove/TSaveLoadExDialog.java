/*
 * Modal yes/no box. A clickable layer covering rect holds a bordered panel in the middle third, a
 * message, and two buttons that report tag (yes) and tag + 1 (no) to the shared callback. Text
 * sizes scale with magnification.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

//----------------------------------------------------------------------------
public class TSaveLoadExDialog extends FrameLayout
{

	private static final int ButtonTextSize = 20;
	private static final int MessageTextSize = 24;
	private static final int ButtonColor = 0xFF7F7F7F;
	private static final int TextColor = 0xFFFFFFFF;
	//
	public TSaveLoadExDialog( Context context , TSaveLoadExButton.Callback callback , Rect rect , float magnification , int bgcolor , int tag , String message , String labelyes , String labelno )
	{
		super( context );
		FrameLayout.LayoutParams flp = new MakeFLP( rect );
		setLayoutParams( flp );
		setClickable( true );	// 下のレイヤーへのタッチイベントの伝播を遮断
		FrameLayout dialog = new FrameLayout( context );
		int w = rect.width();
		int h = rect.height();
		int x = w / 3;
		int y = h / 3;
		w = w - x;
		h = h - y;
		// Rect takes right and bottom, so w - x and h - y here are edges, leaving the middle
		// third: for 900x600 the panel spans 300..600 by 200..400, which is 300x200.
		Rect newrect = new Rect( x , y , w , h );
		dialog.setLayoutParams( new MakeFLP( newrect ) );
		GradientDrawable around = new GradientDrawable();
		around.setStroke( 4 , 0xEFBFBFBF );
		around.setCornerRadius( 20 );
		around.setColor( bgcolor );
		dialog.setBackground( around );
		addView( dialog );
		TextView message1 = new TextView( context );
		message1.setTextSize( TypedValue.COMPLEX_UNIT_PX , (float)MessageTextSize * magnification );
		message1.setTextColor( TextColor );
		message1.setText( message );
		message1.setGravity( Gravity.CENTER_HORIZONTAL );
		// The message area starts 1/8 in from the panel's left and top, with 6/8 of its width and
		// 5/8 of its height, passed as left, top, width and height, the order the buttons use.
		dialog.addView( message1 , new MakeFLP( newrect.width() / 8 , newrect.height() / 8 , newrect.width() / 8 * 6 , newrect.height() / 8 * 5 ) );
		Avg avg = (Avg)context;
		Rect buttonrect = new Rect();
		// The yes button sits 1/8 in from the left, a third of the panel wide and a quarter tall,
		// with its top 3/8 of the height above the bottom; for 300x200 that is 37..137 by
		// 125..175.
		buttonrect.left = newrect.width() / 8;
		buttonrect.right = buttonrect.left + newrect.width() / 3;
		buttonrect.top = newrect.height() - newrect.height() / 8 * 3;
		buttonrect.bottom = buttonrect.top + newrect.height() / 4;
		TSaveLoadExButton button1 = new TSaveLoadExButton( context , callback , buttonrect , ButtonColor , tag );
		button1.setTextSize( TypedValue.COMPLEX_UNIT_PX , (float)ButtonTextSize * magnification );
		button1.setTextColor( TextColor );
		button1.setText( labelyes );
		button1.setTypeface( avg.typeface );
		dialog.addView( button1 );
		// The no button mirrors it from the right edge: 300 - 137 gives left 163 and right 263 in
		// the same example. The first constructor has already read the old edges, so the first
		// button keeps its place.
		buttonrect.left = newrect.width() - ( buttonrect.left + buttonrect.width() );
		buttonrect.right = buttonrect.left + newrect.width() / 3;
		buttonrect.top = newrect.height() - newrect.height() / 8 * 3;
		buttonrect.bottom = buttonrect.top + newrect.height() / 4;
		TSaveLoadExButton button2 = new TSaveLoadExButton( context , callback , buttonrect , ButtonColor , tag + 1 );
		button2.setTextSize( TypedValue.COMPLEX_UNIT_PX , (float)ButtonTextSize * magnification );
		button2.setTextColor( TextColor );
		button2.setText( labelno );
		button2.setTypeface( avg.typeface );
		dialog.addView( button2 );
	}
}

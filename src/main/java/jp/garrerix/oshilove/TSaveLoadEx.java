/*
 * Overlay that adds itself to the owner layout over buttonRect and drives a save/load menu.
 * showButton places four translucent buttons whose tags 0 to 3 reach exButtonResult, which opens
 * the save or load list, quick-saves or quick-loads. showList replaces them with a colored panel
 * holding a header, a close button and a TSaveLoadExList. The list reports back through
 * exListResult, where 0 closes it and 1 restarts the script from loaded data. firstPosition
 * carries the list's scroll position from one opening to the next.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

//----------------------------------------------------------------------------
public class TSaveLoadEx extends FrameLayout implements TSaveLoadExButton.Callback, TSaveLoadExList.Callback
{
	private static final int HeaderHeight = 54;
	private static final int CloseButtonSize = 44;
	static final int TagMenu = 0;
	static final int TagClose = 10;
	private static final int SaveBGColor = 0xBF3F0000;
	private static final int LoadBGColor = 0xBF00003F;
	private static final String StringHeaderSave = "Save Menu";
	private static final String StringHeaderLoad = "Load Menu";
	//
	private final Avg avg;
	private final FrameLayout owner;
	private final Rect buttonRect;
	private final float magnification;
	private final String imeienc;
	//
	private TSaveLoadExList tSaveLoadExList = null;
	/**
	 * First visible row, saved by hideList and restored by showList.
	 */
	private int firstPosition = 0;
	//
	public TSaveLoadEx( Context context , FrameLayout _owner , Rect _buttonRect , float _magnification , String _imeienc )
	{
		super( context );
		avg = (Avg)context;
		owner = _owner;
		buttonRect = _buttonRect;
		magnification = _magnification;
		imeienc = _imeienc;
		FrameLayout.LayoutParams flp = new MakeFLP( buttonRect );
		setLayoutParams( flp );
		owner.addView( this );
	}
	void remove()
	{
		owner.removeView( this );
	}
	public void showButton()
	{
		String[] labels = new String[] { "SAVE", "LOAD", "Q-SAVE", "Q-LOAD" };
		int[] colors = new int[] { 0xFF7F0000, 0xFF00007F, 0xFF7F5F00, 0xFF005F7F };
		// Buttons are 1/8 of the area wide and tall, at its right edge, stepped down by 1.5
		// heights; for 1280x720 that is 160x90 at x 1120, with tops 0, 135, 270 and 405.
		int w = buttonRect.width() / 8;
		int h = buttonRect.height() / 8;
		int x = buttonRect.width() - w;
		int y = 0;
		Rect rect = new Rect( x, y, x + w, y + h);
		for( int i=0; i<4; i++ )
		{
			// The same Rect is moved after each button; each constructor reads its edges as it
			// runs, and the loop index becomes the tag.
			TSaveLoadExButton tSaveLoadExButton = new TSaveLoadExButton( avg , TSaveLoadEx.this , rect , colors[i] , i );
			tSaveLoadExButton.setText( labels[i] );
			tSaveLoadExButton.setTypeface( avg.typeface );
			tSaveLoadExButton.setAlpha( 0.3f );
			addView( tSaveLoadExButton );
			rect.top += (int)( (float)h * 1.5f );
			rect.bottom += (int)( (float)h * 1.5f );
		}
	}
	public void hideButton()
	{
		removeAllViews();
	}
	private void showList( int mode )
	{
		removeAllViews();
		// bringToFront lifts the panel above the owner's other children while the list is shown.
		bringToFront();
		FrameLayout mainlayout = new FrameLayout( avg );
		mainlayout.setBackgroundColor( mode==TSaveLoadExList.ModeSave ? SaveBGColor : LoadBGColor );
		FrameLayout.LayoutParams flpmainlayout = new MakeFLP( 0 , 0 , getWidth() , getHeight() );
		addView( mainlayout , flpmainlayout );
		int headerheight = (int)( (float)HeaderHeight * magnification );
		FrameLayout header = new FrameLayout( avg );
		header.setBackgroundColor( 0xFF000518 );
		FrameLayout.LayoutParams flp = new MakeFLP( 0 , 0 , getWidth() , headerheight );
		mainlayout.addView( header , flp );
		TextView tv = new TextView( avg );
		tv.setText( mode == TSaveLoadExList.ModeSave ?  StringHeaderSave : StringHeaderLoad );
		tv.setTextColor( 0xFFFFFFFF );
		tv.setTextSize( TypedValue.COMPLEX_UNIT_PX , (float)headerheight / 1.5f );
		tv.setTypeface( avg.typefaceSys );
		tv.setGravity( Gravity.CENTER );
		FrameLayout.LayoutParams tvflp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT );
		header.addView( tv , tvflp );
		// The close button is a square of 44 scaled units, 16 scaled units from the right edge and
		// centered in the header. With magnification 1.5 the header is 81, the button 66 and its
		// top 7.
		int buttonw = (int)((float)CloseButtonSize * magnification);
		int buttonh = buttonw;
		int buttonx = getWidth() - buttonw - (int)(16f * magnification);
		int buttony = (headerheight - buttonh) / 2;
		Rect rect = new Rect( buttonx , buttony , buttonx + buttonw , buttony + buttonh );
		TSaveLoadExButton button = new TSaveLoadExButton( avg , TSaveLoadEx.this , rect , 0xFFE0E0E0 , TagClose );
		button.setText( "\u2169" );
		button.setTextColor( 0xFF000000 );
		button.setTextSize( TypedValue.COMPLEX_UNIT_PX , (float)buttonw / 1.5f );
		button.setTypeface( avg.typefaceSys );
		header.addView( button );
		tSaveLoadExList = null;
		tSaveLoadExList = new TSaveLoadExList( avg , TSaveLoadEx.this , magnification , mode , imeienc );
		tSaveLoadExList.setSelection( firstPosition );
		FrameLayout.LayoutParams listflp = new MakeFLP( 0 , headerheight , getWidth() , getHeight() - headerheight );
		mainlayout.addView( tSaveLoadExList , listflp );
	}
	private void hideList()
	{
		// The scroll position has to be read before the views are removed.
		if( tSaveLoadExList != null ) firstPosition = tSaveLoadExList.getFirstVisiblePosition();
		removeAllViews();
		tSaveLoadExList = null;
		// The buttons come back only with the saveload2 debug flag; key state is cleared on every
		// close.
		if( avg.tDebugConfig.saveload2 )
		{
			showButton();
		}
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}
	public void hideListBackKey()
	{
		hideList();
	}
	//-----------------------------------------------------------------------------------------------------------------
	// TSaveLoadExButton.Callback
	@Override
	public void exButtonResult( int tag )
	{
		switch( tag )
		{
			case 0: showList( TSaveLoadExList.ModeSave ); break;	// SAVE
			case 1: showList( TSaveLoadExList.ModeLoad ); break;	// LOAD
			// The toast appears whatever qsave returns; a successful quick load takes the same
			// path as a load chosen from the list.
			case 2: TSaveLoadExList.qsave( avg ); Toast.makeText( avg, "quick save.", Toast.LENGTH_SHORT ).show(); break;
			case 3: if( TSaveLoadExList.qload( avg ) ) exListResult( 1 ); break;
			case TagClose: hideList(); break;
		}
	}
	@Override
	public void exListResult( int result )
	{
		switch( result )
		{
		case 0:
			// Both cases post their work to a Handler on the current thread so it runs after this
			// callback returns, since hideList removes the list that may be calling in.
			Handler mainHandler = new Handler();
			mainHandler.post( this::hideList );
			break;
		case 1:
			Handler loadHandler=new Handler();
			loadHandler.post(() -> {
				// Closes the menus and resets the script, takes a clone of the loaded localdata
				// and sets the script-load phase. It then clears the canvas to a black bg layer
				// with a fade wipe and restarts any movie.
				hideList();
				avg.ttitlemenu.hide();
				avg.cleanScript2();
				avg.localdata = avg.tSaveLoad.localdata.clone();
				avg.setPhase( TStatus.PScriptLoadStart );
				avg.tCanvasDelta.clearLayers();
				avg.tCanvasDelta.setLayer( "bg" , "black" , 0 , 0 , 1.0f , 0 , 255 , 0 );
				avg.tCanvasDelta.setWipe( "fade" , 0 );
				if( avg.tmovie2 != null ) avg.tmovie2.loadRestart();	// movie
			});
			break;
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
	public boolean isShowList()
	{
		return tSaveLoadExList != null;
	}
}

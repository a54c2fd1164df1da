/*
 * Phase codes passed to Avg.setPhase, such as PStaffRollTick and PScriptStart, plus a separate
 * pair of store values.
 */
package jp.garrerix.oshilove;

//
//	ステータス管理
//
class TStatus {
	
	public final static int PAuthenticationWait		= 35;

	/**
	 * The two store values are a separate set and overlap phase numbers 0 and 1.
	 */
	final static int StoreBasic = 0;    	
	final static int StoreGoogle = 1;

	public final static int PTitleStart = 1;
	public final static int PTitleReturn = 2;
	public final static int PTitleScreenModeReturn = 3;
	public final static int PTitleSiteReturn = 4;
	public final static int PTitleMemoryModeReturn = 5;
	public final static int PTitleTick = 6;

	public final static int PScriptInitialStart = 40;
	public final static int PScriptInitialStart1 = 41;
	public final static int PScriptLoadStart = 42;
	public final static int PScriptLoad = 43;
	public final static int PScriptMemoryStart = 44;
	public final static int PScriptStart = 45;
	public final static int PScriptTick = 46;
	public final static int PScriptWaitedToRead = 47;

	/**
	 * PWait and PWaitStart share 50, so a phase check cannot tell them apart.
	 */
	public final static int PWait = 50;
	public final static int PWaitStart = 50;	// wait tick phase
	public final static int PWaitTick = 51;
	public final static int PKeyWaitStart = 53;
	public final static int PKeyWaitTick = 54;
	public final static int PSEWaitTick = 55;
	public final static int PVoiceWaitTick = 56;
	public final static int PBGMWaitTick = 57;
	public final static int PMessageWindowOffTick = 60;

	public final static int PAuthenticationFailWait = 36;
	public final static int PGlobalSavedataFail = 37;
	public final static int PGlobalSavedataFailWait = 38;
	
	public final static int PStaffRollTick = 64;
	public final static int PMovieWait = 65;

	public final static int PClickableMapEnd = 32;	// Map phase
	public final static int PClickableMapTick = 31;
	public final static int PGeneralMapEnd = 34;
	public final static int PGeneralMapTick = 33;
	public final static int PSelectTick = 30;
	
	public final static int PSaveLoadTick = 20;

	public final static int PWaitedToDialog = 70; 

	public final static int PWait2Tick = 52;
	/**
	 * Shares 65 with PMovieWait.
	 */
	public final static int PWaitLast = 65;
}

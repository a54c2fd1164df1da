package jp.garrerix.oshilove;

// 表示する文字構造体
class TCharacter {
	/**
	 * One displayed character with its wait, color, pitch and name-part marker.
	 */
	char character;	// 1文字
	String excharacter;	// 拡張文字
	int wait;	// 文字速度
	int color;	// 文字色
	int pitch;	// 文字間隔
	boolean isName;	// 名前部か
};

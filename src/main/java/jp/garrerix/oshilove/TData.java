/*
 * Gathers shared constants: image-layer and call-stack sizes, download states, message-speed
 * levels counting up from 0, and global flag names, each starting with $.
 */
package jp.garrerix.oshilove;

// 広域変数受け渡し用
class TData {
	final static int ImageLayerCount = 7;

	final static int CallStackSize = 8;	// スクリプト呼び出しスタックサイズ

	// 素材のダウンロード状態
	final static int DownloadedFilesNone = 0;
	final static int DownloadedFilesTryal = 1;
	final static int DownloadedFilesComplete = 2;

	// ゲーム中の環境変数値
	final static int MesSpeedSlow = 0;
	final static int MesSpeedNormal = MesSpeedSlow + 1;
	final static int MesSpeedFast = MesSpeedNormal + 1;

	// Global Flags
	static final String GlobalFlagTitleMenu = "$title_menu";
	static final String GlobalFlagTitleImage = "$title_image";
	static final String GlobalFlagTitleBGM = "$title_bgm";
	static final String GlobalFlagTitleSE = "$title_se";
	static final String GlobalFlagContentsUpdate = "$contents_update";

}

/*
 * Resolves a base file name to a stored name by trying each extension for its mode in order and
 * returning the first one in a given set. Images try .webp, .png, then .jpg; text tries .src then
 * .txt; sound tries only .ogg; ModeNone tries the bare name.
 */
package jp.garrerix.oshilove;

import java.util.Set;

public class TStorageBetaExt {
	// データ種別（メインモード）
	static final int ModeNone = 0;
	static final int ModeText = 1;
	static final int ModeImage = 2;
	static final int ModeSound = 3;
	// グループ拡張子判別
	static final String ExtJpg = ".jpg";
	static final String ExtPng = ".png";
	static final String ExtWebp = ".webp";
	static final String ExtText = ".txt";
	static final String ExtScript = ".src";
	static final String ExtOgg = ".ogg";
	// インスタンス変数
	private String filename;
	private int index;
	private int mode;
	
	TStorageBetaExt(String _filename, int _mode) {
		filename = _filename;
		mode = _mode;
		index = 0;
	}
	
	String getNext() {
		String newfile = null;
		switch (mode) {
		case ModeNone:
			if (index == 0) newfile = filename;
			break;
		case ModeImage:
			switch (index) {
			case 0: newfile = filename + ExtWebp; break;
			case 1: newfile = filename + ExtPng; break;
			case 2: newfile = filename + ExtJpg; break;
			}
			break;
		case ModeText:
			switch (index) {
			case 0: newfile = filename + ExtScript; break;
			case 1: newfile = filename + ExtText; break;
			}
			break;
		case ModeSound:
			if (index == 0) newfile = filename + ExtOgg;
			break;
		}
		// index is never reset, so a second getFilename on the same instance resumes after the
		// last candidate tried.
		index++;
		return newfile;
	}

	String getFilename(Set<String> set) { 

		String newfile;
		
		// E.g. image "bg" with only "bg.png" in the set returns "bg.png" after "bg.webp" misses.
		while ((newfile = getNext()) != null) { // 拡張子調整ループ
			if (set.contains(newfile)) return newfile; // フルパス引数のセットから検索
		}
		return null;
	}
}

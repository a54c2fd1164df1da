/*
 * Loads game scripts, text, images and sounds from asset folders (language folder first), falling
 * back to a TPack, and writes and reads the global, read-flag and per-slot save files in a save
 * folder. The constructor resolves the data and save folders, drops a .nomedia file there and
 * lists each asset group per language path into assetsSet. The pack is loaded separately by
 * initializePack. Save files start with a header byte that is either plain or XOR-ed with
 * EncryptCode, and enc uses it on reading to decide whether to decode. A one-entry cache keeps the
 * last bytes given to putStorage or putCache for loadTextCache.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TStorageBeta {
	private static final String SaveDirectory = "save";
	// 保存フォルダ内のグローバルデータ
	private static final String GlobalFilename = "global.save";
	// 保存フォルダ内の既読データ
	private static final String KidokuFilename = "kidoku.save";
	private static final String NomediaFilename = ".nomedia";

	// アセット内から読み込み可能なディレクトリ
	static final String GroupScript = "script";
	static final String GroupText = "text";
	static final String GroupImage = "img";
	static final String GroupChr = "chr";
	static final String GroupSound = "sound";
	static final String GroupSystemImage = "sysimg";

	// 暗号化パターン
	static final int EncryptCode = 0xa7;
	static final int EncryptCodeDWORD = 0xa7a7a7a7;

	/**
	 * Matched against the whole name, so any name ending in txt counts, e.g. "a.txt" but not
	 * "a.TXT".
	 */
	private static final String RegexTextFilename = ".*txt$";
	private static final String RegexSoundFilename = ".*ogg$";

	// コンストラクタ
	TStorageBeta(Avg avg, String dataDir, String saveDir) {
		this.avg = avg;
		localPath = this.avg.getFilesDir();
		// dataPath takes dataDir as is, while savePath appends SaveDirectory. With dataDir "x" and
		// saveDir "y" the folders are <sd>/x and <sd>/y/save.
		dataPath = makeBasePath(dataDir, null);
		savePath = makeBasePath(saveDir, SaveDirectory);
		// Must follow the savePath assignment, since the marker file is created inside that
		// folder.
		makeNomedia();
		tPack = new TPack(avg);
		String[] type = new String[] {
				GroupScript,
				GroupText,
				GroupImage,
				GroupChr,
				GroupSound,
				GroupSystemImage,
		};
		List<String> paths = this.avg.tLanguage.getPaths();
		for (String t:type) {
			// The try wraps the whole path loop, so a listing failure for one language path skips
			// the remaining paths of that group. Keys are group plus path, the same form
			// loadBytesFromAssets builds.
			try {
				for (String p:paths) {
					String path = t + p;
					String[] list = this.avg.getAssets().list(path);
					assetsSet.put(path, new HashSet<>(Arrays.asList(list)));
				}
			} catch (Exception ignored) {
			}
		}
	}

	public void destroy() {
		String[] files = localPath.list();
		for (String f : files) {
			// Removes the sound copies that copySound wrote flat into localPath.
			if (f.matches(RegexSoundFilename)) {
				// 一時保存ファイルを削除する
				File del = new File(localPath, f);
				del.delete();
			}
			System.out.println(f);
		}
		files = localPath.list();
		for (String f : files) {
			System.out.println(f);
		}
	}

	// 設定に従い、適切なフォルダを返す
	private File makeBasePath(String pathStr, String pastStr) {
		// The do/while(false) lets each case break out once ret is set. A non-empty pathStr goes
		// under the extra SD card or else external storage, e.g. "game" with "save" gives
		// <sd>/game/save. Otherwise a non-empty pastStr goes under the app's external files
		// folder. Otherwise that folder itself is returned.
		File ret;
		do {
			// どこかが指定された場合の処理
			if (pathStr != null && !pathStr.isEmpty()) {
				// 拡張SDがあるならそれを取得する
				File sdcard = getExternalSd();
				if (sdcard == null) {
					// ない場合は外部ストレージ
					sdcard = Environment.getExternalStorageDirectory();
				}
				if (pastStr == null) {
					// 保存ディレクトリの指定がない場合は最後部
					ret = new File(sdcard, pathStr);
				} else {
					// 保存ディレクトリの指定がある場合は途中挿入
					File first = new File(sdcard, pathStr);
					ret = new File(first, pastStr);
				}
				if (!ret.exists()) {
					// フォルダがなかったら作る
					ret.mkdirs();
				}
				// 決まった
				break;
			}
			// パス名が未指定の場合の処理
			if (pastStr != null && !pastStr.isEmpty()) {
				// 保存ディレクトリがある場合は外部ファイル用のフォルダを用意
				File sdcard = avg.getExternalFilesDir(null);
				ret = new File(sdcard, pastStr);
				if (!ret.exists()) {
					// フォルダがなかったら作る
					ret.mkdirs();
				}
				// 決まった
				break;
			}
			// ここまで来たならフォルダ未指定
			ret = avg.getExternalFilesDir(null);
		} while(false);
		return ret;
	}

	private File getExternalSd() {
		if (avg.settings.storeType == TStatus.StoreGoogle) {
			// storeTypeが1の場合は拡張SDを使わない
			return null;
		}
		// マウントポイントのパスを生成する
		File result = null;
		// The candidate is external_sd under primary external storage. It counts only if it
		// exists, is a directory and a temp file can actually be created in it.
		File sd = new File(Environment.getExternalStorageDirectory().getPath(), "external_sd");
		do {
			if (!sd.exists() || !sd.isDirectory()) {
				// ディレクトリがない（存在しない）
				break;
			}
			// ディレクトリがあるならファイルを作ってみる
			try {
				// テンポラリファイルを作る
				File temp = File.createTempFile("__avgfile__test__", null, sd);
				// ファイルがちゃんと生成されたか確認する
				if (temp.exists()) {
					// 作られているなら消す
					temp.delete();
					// 拡張SDがあった
					result = sd;
					break;
				}
			} catch(IOException ignored) {
			}
			// 拡張SDがなかった
		} while(false);
		return result;
	}

	private void makeNomedia() {
		// An empty .nomedia file tells Android's media scanner to skip the save folder. Creation
		// failures are ignored.
		File data = new File(savePath, NomediaFilename);
		if (!data.exists()) {
			try {
				data.createNewFile();
			} catch (IOException ignored) {
			}
		}
	}

	void initializePack() {
		// TPackの読み込み
		tPack.initialize();
	}

	/**
	 * Maps group plus language path to the names listed in that asset folder. It is filled once by
	 * the constructor and read by the asset loaders.
	 */
	private final Map<String, Set<String>> assetsSet = new HashMap<>();
	/**
	 * Names from the assets and from the pack are merged with the last ".src" stripped (".txt"
	 * for plain asset scripts). A name present in both sources appears twice.
	 */
	List<String> getScriptList() {
		// Keys are group plus path, so this bare key exists only when getPaths() supplied an empty
		// path.
		Set<String> set1 = assetsSet.get(GroupScript);
		Set<String> set2 = tPack.getFileList(GroupScript);
		List<String> list = new ArrayList<>();
		if (set1 != null) {
			for (String s:set1) {
				int p = s.lastIndexOf(".src");
				if (p == -1) p = s.lastIndexOf(".txt");
				if (p != -1) {
					s = s.substring(0, p);
				}
				list.add(s);
			}
		}
		if (set2 != null) {
			for (String s:set2) {
				int p = s.lastIndexOf(".src");
				if (p != -1) {
					s = s.substring(0, p);
				}
				list.add(s);
			}
		}
		// Natural String order, so it is case-sensitive.
		Collections.sort(list);
		return list;
	}

	private byte[] loadBytesFromAssets(String group, String filename, int type) {
		// 言語対応個所
		String l = avg.tLanguage.getPath();
		// Tries the language folder first: group "img" with language path X looks in "imgX", then
		// falls back to "img" only when X is non-empty and nothing was found.
		byte[] bytes = loadBytesFromAssetsSub(group + l, filename, type);
		if (bytes == null && l.length() > 0) {
			bytes = loadBytesFromAssetsSub(group, filename, type);
		}
		return bytes;
	}
	private byte[] loadBytesFromAssetsSub(String group, String filename, int type) {
		byte[] result = null;
		// アセットの各フォルダのファイル一覧
		Set<String> set = assetsSet.get(group);
		// An empty or unknown group yields null, so callers fall through to the pack.
		if (set != null && set.size() > 0) {
			// TStorageBetaExt picks the actual entry name from the listing for this filename and
			// mode. A null result means no match.
			TStorageBetaExt n = new TStorageBetaExt(filename, type);
			String file = n.getFilename(set);
			if (file != null) {
				// アセット内にファイル名があったので読み込む
				try (DataInputStream is = new DataInputStream(avg.getAssets().open(new File(group, file).getPath()))) {
					// The buffer is sized from available(), and the loop continues because read
					// may return fewer bytes. An early end of stream leaves the tail zeroed.
					int len = is.available();
					result = new byte[len];
					int totalReadBytes = 0;
					int extraLength = len;
					while(extraLength > 0) {
						int last = len - extraLength;
						int readBytes = is.read(result, last, extraLength);
						if (readBytes == -1) {
							break;
						}
						totalReadBytes += readBytes;
						extraLength = len - totalReadBytes;
					}
				} catch (Exception ignored) {
					// Any failure, including a failed open, returns null rather than a partial
					// buffer.
					result = null;
				}
			}
		}
		return result;
	}

	// 暗号化されていないか調べる ついでに解除する
	private final byte[] nonencode = new byte[] {0x3B, 0x6E, 0x6F, 0x6E, 0x20, 0x65, 0x6E, 0x63, 0x6F, 0x64, 0x65};
	/**
	 * Works in place and returns the same array. Bytes that begin with the nonencode marker come
	 * back unchanged, marker included. Anything else, including arrays shorter than the marker,
	 * has every byte XOR-ed with EncryptCode. Null passes through.
	 */
	private byte[] checkNonEncode(byte[] bytes) {
		if (bytes != null) {
			boolean nonenc = false;
			if (bytes.length >= nonencode.length) {
				nonenc = true;
				for (int i = 0; i < nonencode.length; i++) {
					if (nonencode[i] != bytes[i]) {
						nonenc = false;
						break;
					}
				}
			}
			if (!nonenc) {
				// 先頭が;non encodeでない場合は復号する
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] ^= TStorageBeta.EncryptCode;
				}
			}
		}
		return bytes;
	}

	private byte[] loadTextFromAssets(String group, String filename) {
		return checkNonEncode(loadBytesFromAssets(group, filename, TStorageBetaExt.ModeText));
	}

	List<String> loadText(String filename) {
		List<String> result;
		do {
			// Splits at the first slash: "chr/a/b.txt" gives group "chr" and file "a/b.txt". A
			// name without a slash is read from GroupText.
			int p = filename.indexOf('/');
			if (p == -1) {
				result = loadText(GroupText, filename);
				break;
			}
			// ファイル名からグループを抽出
			String group = filename.substring(0, p);
			String file = filename.substring(p + 1);
			result = loadText(group, file);
		} while(false);
		return result;
	}

	List<String> loadText(String group, String filename) {
		List<String> result = null;
		// まずアセットから試す
		byte[] bytes = loadTextFromAssets(group, filename);
		if (bytes == null) {
			// 見つからなかったらパックから試す
			bytes = tPack.read(group, filename, TStorageBetaExt.ModeText);
			if (bytes == null) {
				// それでも見つからなければnull
				return null;
			}
		}
		result = encodeText(bytes);
		return result;
	}

	List<String> loadTextFromDataPath(String filename) {
		List<String> result = null;
		File file;
		do {
			// E.g. "memo" becomes "memo.txt", while "memo.txt" is kept.
			if (!filename.matches(RegexTextFilename)) {
				filename += ".txt";
			}
			// ファイル読み込み
			file = new File(dataPath, filename);
			if (!file.isFile()) {
				break;
			}
			// ファイルからデータの読み込み
			try (FileInputStream is = new FileInputStream(file)) {
				// The whole file is taken in one read sized by available(), then decoded the same
				// way as asset text.
				int len = is.available();
				byte[] buf = new byte[len];
				is.read(buf, 0, len);
				byte[] bytes = checkNonEncode(buf);
				result = encodeText(bytes);
			} catch (Exception e) {
				// Read failures return null; a missing file also ends as null through the break.
				return null;
			}
		} while(false);
		return result;
	}

	List<String> loadTextCache(String filename) {
		List<String> result = null;
		// Only the single name last stored with putCache or putStorage hits. The cached bytes are
		// read as UTF-8 without checkNonEncode.
		byte[] bytes = cache.get(filename);
		if (bytes == null) {
			// データ取得できなかった
			return null;
		}
		result = encodeText(bytes);
		return result;
	}

	List<String> encodeText(byte[] bytes) {
		List<String> result = null;
		if (bytes != null) {
			result = new ArrayList<>();
			// Splits UTF-8 bytes into lines without their terminators. A read error keeps the
			// lines gathered so far.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))) {
				for (String line; (line = br.readLine())!=null; ) {
					result.add(line);
				}
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	Bitmap loadSystemImage(String filename) {
		// System images also raise the error dialog when loading fails.
		return loadImage(GroupSystemImage, filename, true);
	}

	Bitmap loadImage(String filename) {
		Bitmap result;
		do {
			// Same first-slash split as loadText, defaulting to GroupImage.
			int p = filename.indexOf('/');
			if (p == -1) {
				result = loadImage(GroupImage, filename);
				break;
			}
			// ファイル名からグループを抽出
			String group = filename.substring(0, p);
			String file = filename.substring(p+1);
			result = loadImage(group, file);
		} while(false);
		return result;
	}

	Bitmap loadImage(String group, String filename) {
		return loadImage(group, filename, true);
	}

	Bitmap loadImage(String group, String filename, boolean flag) {
		// Assets are tried first, then the pack, both in image mode.
		byte[] bytes = loadBytesFromAssets(group, filename, TStorageBetaExt.ModeImage);
		if (bytes == null) {
			// アセットから読み込めなかったのでTPackから探す
			bytes = tPack.read(group, filename, TStorageBetaExt.ModeImage);
		}
		Bitmap result = null;
		// 画像が取得できた場合はデコードを試みる
		if (bytes != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				// Full 32-bit colour is tried first. On OutOfMemoryError it asks the collector to
				// run and retries once with ARGB_4444, which uses half the memory per pixel.
				result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			} catch (OutOfMemoryError e) {
				System.gc();
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
		}
		// A null result, from a missing file or undecodable data, shows a toast, and flag adds a
		// dialog. The name "capture" is exempt, so a missing capture just returns null silently.
		if (result == null) {
			// captureは除外しておく
			if (!"capture".equals(filename)) {
				// エラー表示
				Toast.makeText(avg, "file not found: " + group + "/" + filename,
						Toast.LENGTH_SHORT).show();
				if (flag) {
					AlertDialog alertDialog = new AlertDialog.Builder(avg)
							.setMessage("file not found: " + group + "/" + filename)
							.setPositiveButton("OK", (dialog, which) -> {
							})
							.setCancelable(true)
							.create();
					alertDialog.show();
				}
			}
		}
		return result;
	}

	String copySound(String filename) {
		String result;
		do {
			int p = filename.indexOf('/');
			if (p == -1) {
				// Names without a slash use the "se" group.
				result = copySound("se", filename);
				break;
			}
			final String group = filename.substring(0, p);
			filename = filename.substring(p + 1);
			result = copySound(group, filename);
		} while(false);
		return result;
	}

	String copySound(String group, String filename) {
		String result;
		do {
			// E.g. "bell" becomes "bell.ogg".
			if (!filename.matches(RegexSoundFilename)) {
				filename += ".ogg";
			}
			// サウンドフォルダからデータを読み込む
			byte[] bytes = loadBytesFromAssets(GroupSound, filename, TStorageBetaExt.ModeNone);
			if (bytes != null) {
				// コピー先のパス
				result = new File(localPath, filename).getAbsolutePath();
				// バイナリデータをファイルに書き込む
				File file = new File(localPath, filename);
				try (OutputStream out = new FileOutputStream(file)){
					out.write(bytes, 0, bytes.length);
				} catch (Exception ignored) {
					// A copy that could not be written is reported as missing.
					result = null;
				}
				break;
			}
			// パックファイルからファイル名の読み込み
			result = tPack.copy(group, filename, TStorageBetaExt.ModeNone);
		} while(false);
		return result;
	}

	String copyFilePack2(String filename) {
		String result = null;
		// ファイル情報
		File file = new File(localPath, filename);
		// resourceのリソースID(R.raw.***)を取得
		Resources res = avg.getResources();
		File fd = new File(filename);
		String name = fd.getName();
		// The resource is looked up by the last path segment: "bgm/title" uses resource name
		// "title" but is copied to localPath/bgm/title. An id of 0 means no such resource, and
		// null is returned.
		int id = res.getIdentifier(name, "raw", avg.getPackageName());
		if (id != 0) {
			try (InputStream in = res.openRawResource(id);
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[4096];
				for (int size;(size = in.read(buf)) > 0; ) {
					out.write(buf, 0, size);
				}
				result = file.getAbsolutePath();
			} catch(IOException ignored) {
			}
		}
		return result;
	}

	/**
	 * typeが0または-83の場合にbytesをEncryptCodeでXORする
	 * @param type 暗号化種別
	 * @param bytes 対象データ
	 */
	private void enc(int type, byte[] bytes) {
		// Header byte 10 XOR-ed with EncryptCode gives 0xad, which is -83 as a signed byte. So a
		// header read back as -83 marks encoded data, while a plain debug header of 10 is left
		// alone. Callers passing 0 always encode.
		if (type == 0 || type == -83) {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= EncryptCode;
			}
		}
	}

	// グローバルデータを外部に保存
	void saveGlobalData() {
		// ファイル名
		try (BufferedOutputStream os=new BufferedOutputStream(new FileOutputStream(new File(savePath, GlobalFilename)))) {
			// enc etc
			byte b[] = new byte[] {10};
			// globalのデータを保存
			byte[] global = avg.globaldata.saveBeta();
			// The MD5 is taken over the plain data before encoding, so the loader must decode
			// before verifying. The layout is header, hash length (16 for MD5), hash, then data.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] hash = md5.digest(global);
			byte[] no = new byte[1];
			no[0] = (byte)hash.length;
			if (!avg.debugFlag) {
				enc(0, global);
				enc(0, no);
				enc(0, hash);
				enc(0, b);
			}
			os.write(b);
			os.write(no);
			os.write(hash);
			os.write(global);
		} catch (Exception ignored) { }
		// 既読フラグもここで保存だ
		// ファイル名
		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(savePath, KidokuFilename)))) {
			// 既読フラグを取得する
			byte[] kidoku = avg.globaldata.flags.saveKidokuFlags();
			// Read flags are always encoded, even in debug mode, and loadGlobalData always decodes
			// them with enc(0).
			enc(0, kidoku);
			os.write(kidoku);
		} catch (Exception e) { }
	}

	// グローバルデータの読み込み
	public boolean loadGlobalData() {
		boolean result;
		do {
			// グローバルデータのファイル
			File gFile = new File(savePath, GlobalFilename);
			// A missing global file counts as success so a fresh install proceeds, and the
			// read-flag file is still tried.
			if (!gFile.isFile()) {
				// すでに新規セーブ扱いとする
				result = true;
				break;
			}
			// データの読み込み
			try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(gFile))) {
				result = false;
				// More than the header and length bytes must be present.
				if (is.available() > 2) {
					// encうんぬんを読み飛ばす 1バイトと
					byte[] b = new byte[1];
					is.read(b);
					// 長さのバイトを取得 以降チェックサム長さまで
					byte[] length = new byte[1];
					is.read(length);
					// 暗号化と判定に使う
					enc(b[0], length);
					// 長さから残り長さを計算して取得
					int lengthNo = is.available();
					// At least one data byte must follow the hash: with length 16, 17 or more
					// remaining bytes are needed.
					if (lengthNo > length[0]) {
						// 有効な場合
						byte[] hash = new byte[length[0]];
						is.read(hash);
						enc(b[0], hash);
						lengthNo = is.available();
						// 残りすべてを読み込む
						byte[] test = new byte[lengthNo];
						is.read(test);
						enc(b[0], test);
						MessageDigest md5 = MessageDigest.getInstance("MD5");
						byte[] md5b = md5.digest(test);
						// 同一か調べる
						if (length[0] == md5b.length) {
							// Every hash byte is compared, and any mismatch keeps result false
							// with globaldata untouched.
							result = true;
							for (int i = 0; i < length[0]; i++) {
								if (hash[i] != md5b[i]) {
									result = false;
								}
							}
							if (result) {
								// データ読み込みに成功
								avg.globaldata.loadBeta(avg, test);
								result = true;
							}
						}
					}
				}
			} catch (Exception e) {
				result = false;
			}
		} while(false);

		// Read flags are loaded only after a verified or fresh global load. A missing or
		// unreadable flags file is ignored.
		if (result) {
			// 読み込みに成功
			// 既読フラグの情報を読み込む
			try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(savePath, KidokuFilename)))) {
				byte[] buf;
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
					int ret;
					byte[] temp = new byte[4096];
					while ((ret = is.read(temp, 0, temp.length)) != -1) {
						bos.write(temp, 0, ret);
					}
					buf = bos.toByteArray();
					enc(0, buf);
					avg.globaldata.flags.loadKidokuFlags(buf);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	// ローカルデータを保存
	void saveLocalData(LocalData savePoint, String filename) {
		// ファイル名
		File file = new File(savePath, filename);
		// The layout is header, three two-byte lengths (low byte first), the three strings, the
		// header again, then avg.localdata.saveBeta(). The lengths are not encoded. A 300-byte
		// title is stored as 0x2C, 0x01.
		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
			// savePointをバイト化
			byte[] savePoint_ = avg.localdata.saveBeta();
			// IMEIなど
			String str_imei = avg.settings.imeienc;
			String str_title = avg.localdata.script.getSaveTitle();
			String str_message = avg.localdata.script.getMessage();
			// メッセージが空の場合は選択肢か保存用メッセージを使う
			// The message is the window's JSON (TMessageGamma.getSaveData), so its plain text is
			// what is checked and replaced; the save list reads it back with jsonToMessage.
			JSONObject json = new JSONObject(str_message == null || str_message.length() == 0 ? "{}" : str_message);
			// A blank plainText is filled with the choice captions when the choice window is
			// visible, else with saveMessage if set. A non-empty one is kept.
			if (json.optString("plainText").length() == 0) {
				if (avg.tSelect.getVisible()) {
					str_message = json.put("plainText", avg.tSelect.getCaptions()).toString();
				}else if (avg.tScript.saveMessage != null) {
					str_message = json.put("plainText", avg.tScript.saveMessage).toString();
				}
			}
			byte b[] = new byte[] {10};
			byte[] no1 = new byte[0];
			byte[] no2 = new byte[0];
			byte[] no3 = new byte[0];
			// Null strings become zero-length parts, written as length 0 with no bytes.
			if (str_imei != null) {
				no1 = str_imei.getBytes();
			}
			if (str_title != null) {
				no2 = str_title.getBytes();
			}
			if (str_message != null) {
				no3 = str_message.getBytes();
			}
			if (!avg.debugFlag) {
				enc(0, b);
				enc(0, no1);
				enc(0, no2);
				enc(0, no3);
				enc(0, savePoint_);
			}
			// 書き込み
			os.write(b);
			os.write(no1.length & 0xFF);
			os.write((no1.length >> 8) & 0xFF);
			os.write(no2.length & 0xFF);
			os.write((no2.length >> 8) & 0xFF);
			os.write(no3.length & 0xFF);
			os.write((no3.length >> 8) & 0xFF);
			if (no1.length > 0) {
				os.write(no1);
			}
			if (no2.length > 0) {
				os.write(no2);
			}
			if (no3.length > 0) {
				os.write(no3);
			}
			os.write(b);
			os.write(savePoint_);
		} catch (Exception ignored) {}
	}

	boolean loadLocalData(LocalData savePoint, String filename) {
		// ローカルセーブ
		boolean result;
		do {
			// Reads the header and six length bytes, skips the strings plus the second header byte
			// (hence +1), and decodes the rest as the save point. Lengths 4, 10 and 20 skip 35
			// bytes.
			try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(savePath, filename)))) {
				// enc を読む
				byte[] buf0 = new byte[1];
				is.read(buf0);
				byte[] buf = new byte[6];
				is.read(buf);
				int l1 = (buf[0] & 0xFF);
				l1 |= ((buf[1] & 0xFF) << 8);
				int l2 = (buf[2] & 0xFF);
				l2 |= ((buf[3] & 0xFF) << 8);
				int l3 = (buf[4] & 0xFF);
				l3 |= ((buf[5] & 0xFF) << 8);
				// データ部を読み飛ばす
				is.read(new byte[l1 + l2 + l3 + 1]);
				// savePoint部
				buf = new byte[is.available()];
				is.read(buf);
				enc(buf0[0], buf);
				savePoint.loadBeta(buf);
				result = true;
			} catch (Exception e) {
				// Any failure, including a missing file, returns false.
				result = false;
			}
		} while(false);
		return result;
	}

	public String[] loadLocalDataStrings(String filename) {
		// Returns {id, title, message}. An empty part stays null, and any failure returns
		// {"error", null, null}.
		String[] strings = new String[3];
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(savePath, filename)))) {
			// enc, title, message
			byte[] buf0 = new byte[1];
			is.read(buf0);
			byte[] buf = new byte[6];
			is.read(buf);
			int l1 = (buf[0] & 0xFF);
			l1 |= ((buf[1] & 0xFF) << 8);
			int l2 = (buf[2] & 0xFF);
			l2 |= ((buf[3] & 0xFF) << 8);
			int l3 = (buf[4] & 0xFF);
			l3 |= ((buf[5] & 0xFF) << 8);
			if (l1 > 0) {
				// IMEI
				buf = new byte[l1];
				is.read(buf);
				enc(buf0[0], buf);
				strings[0] = new String(buf);
				// avg.save_idが無効の場合は現在の設定値を返す
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
					if (!avg.getMetadataBoolean("avg.save_id", true)) {
						strings[0] = avg.settings.imeienc;
					}
				}
			}
			if (l2 > 0) {
				// Title
				buf = new byte[l2];
				is.read(buf);
				enc(buf0[0], buf);
				strings[1] = new String(buf);
			}
			if (l3 > 0) {
				// Message
				buf = new byte[l3];
				is.read(buf);
				enc(buf0[0], buf);
				strings[2] = new String(buf);
			}
		} catch (Exception e) {
			strings[0] = "error";
			strings[1] = null;
			strings[2] = null;
		}
		return strings;
	}

	boolean isExistsDataPath(String filename) {
		return (new File(dataPath, filename)).exists();
	}

	byte[] getStorageSavePath(String filename) {
		byte[] result = null;
		FileInputStream fs = null;
		try {
			// Reads the whole save file, sized by available(), into one array. An open, read or
			// close failure gives null.
			fs = new FileInputStream(new File(savePath, filename));
			int len = fs.available();
			result = new byte[len];
			fs.read(result, 0, len);
		} catch (Exception e) {
			result = null;
		} finally {
			if (fs!=null) {
				try {
					fs.close();
				} catch (IOException e) {
					result = null;
				}
			}
		}
		return result;
	}

	// 直近に保存した1件だけを保持するキャッシュ
	private class StorageCache {
		/**
		 * Holds a single name and its bytes, and put overwrites both. get matches with equals, so
		 * a null name never hits.
		 */
		public String filename;
		public byte[] data;
		public byte[] get(String filename) {
			if (this.filename != null && this.filename.equals(filename)) {
				return this.data;
			}
			return null;
		}
		public void put(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}
	private StorageCache cache = new StorageCache();

	/**
	 * cacheに保存する
	 * @param filename キャッシュキー
	 * @param data データ
	 */
	void putCache(String filename, byte[] data) {
		cache.put(filename, data);
	}

	/**
	 * キャッシュからデータを取得する
	 * @param filename キャッシュキー
	 * @return データ
	 */
	byte[] getCache(String filename) {
		return cache.get(filename);
	}

	void putStorage(String filename, byte[] data) {
		// The cache is set before writing, so loadTextCache sees the bytes even if the file write
		// fails.
		cache.put(filename, data);

		File file = new File(dataPath, filename);
		try (FileOutputStream os = new FileOutputStream(file)) {
			os.write(data);
		} catch (IOException ignored) {
		}
	}

	void putStorageJpegDataPath(String filename, Bitmap bmp) {
		try (FileOutputStream os = new FileOutputStream(new File(dataPath, filename))) {
			// JPEG quality 86 on the 0 to 100 scale. Failures are ignored, as in the save-folder
			// variant.
			bmp.compress(Bitmap.CompressFormat.JPEG, 86, os);
		} catch (Exception e) {
		}
	}
	void putStorageJpegSavePath(String filename, Bitmap bitmap) {
		// JPEGでセーブフォルダに保存する
		try (FileOutputStream os = new FileOutputStream(new File(savePath, filename))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 86, os);
		} catch (Exception ignored) {
		}
	}

	String getTimeStampSavePath(String filename) {
		String result = null;
		File file = new File(savePath, filename);
		if (file.exists()) {
			// The modification time is formatted as yyyy/MM/dd HH:mm in the device time zone. A
			// missing file gives null.
			long time = file.lastModified();
			// SimpleDateFormat形式に変換する
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
			result = sdf.format(new Date(time));
		}
		return result;
	}

	void rmDataFile(String filename) {
		File file = new File(dataPath, filename);
		if (file.exists()) {
			// ファイルを削除
			file.delete();
		}
	}

	void rmDataFolder(String dirname) {
		// getFilesDir()配下の同名のものを削除する
		File revdir = avg.getFilesDir();
		// Only the last segment of dirname is used, so "a/b" targets <files dir>/b. File.delete
		// removes a directory only when it is empty.
		File dir = new File(revdir.getPath(), (new File(dirname)).getName());
		// そのフォルダーを削除する
		dir.delete();
	}

	void rmSaveFile(String filename) {
		File file = new File(savePath, filename);
		if (file.exists()) {
			// ファイルを削除
			file.delete();
		}
	}

	void rmSaveDir() {
		rm2(savePath);
	}

	private void rm2(File file) {
		// 再帰的に削除する
		do {
			if (!file.exists()) {
				break;
			}
			// Depth-first: children are removed before their folder because File.delete cannot
			// remove a non-empty directory.
			if (file.isFile()) {
				// ファイルを削除
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f:files) {
					rm2(f);
				}
				// どうせ空だから消す
				file.delete();
			}
		} while(false);
	}

	File getDataPath() {
		return dataPath;
	}

	// ローカルセーブの保存先
	private File savePath;
	// データ置き場
	private File dataPath;

	private Avg avg;
	// アプリローカルフォルダパス 一時ファイルの複製先となる
	private File localPath;

	// tPack
	private TPack tPack;

}

/*
 * Loads the album list once, at construction, and answers index and file-name queries over it.
 * Each kept line is split on commas: element 0 is the thumbnail and the rest are the group's
 * files. Those files are numbered across all groups by one flat global index that skips
 * thumbnails.
 */
package jp.garrerix.oshilove;

import java.util.ArrayList;
import java.util.List;

/**
 * アルバムデータを取り扱うクラス
 *
 */
class TAlbumData extends TData {
	private List<String[]> albumList = new ArrayList<String[]>();

	TAlbumData(Avg avg) {
		List<String> messageList;

		/** アルバムリストを取得(data) */
		messageList = avg.tStorageBeta.loadTextFromDataPath("_listcg");
		// The data-path copy "_listcg" wins; the bundled "listcg" is read only when that returns
		// null, and empty or ';' lines are dropped.
		if (messageList == null) {
			messageList = avg.tStorageBeta.loadText("listcg");
		}
		if (messageList != null) {
			/** 読み込んだリストをパースして保持 */
			for (String message : messageList) {
				if (!message.isEmpty() && message.charAt(0) != ';') {
					albumList.add(message.split(","));
				}
			}
		}
	}

	/**
	 * Adds the file counts of all earlier groups, e.g. groups of 3 and 4 entries give
	 * getAlbumGlobalIndex(1, 2) = 2 + 2 = 4.
	 */
	int getAlbumGlobalIndex(int groupIndex, int index) {
		int result = 0;
		for (int i = 0; i < groupIndex; i++) {
			/** thumbnailファイル分は-1 */
			result += albumList.get(i).length - 1;
		}
		return result + index;
	}

	/**
	 * Counts files in the same order as the other overload, so a match yields the same global
	 * index; no match gives -1.
	 */
	int getAlbumGlobalIndex(String fileName) {
		int result = 0;
		for (int i = 0; i < albumList.size(); i++) {
			for (int j = 1; j < albumList.get(i).length; j++) {
				if (albumList.get(i)[j].equals(fileName)) {
					return result;
				}
				result++;
			}
		}
		return -1;
	}

	int getAlbumItemCount() {
		return albumList.size();
	}

	int getAlbumFileCount(int index) {
		/** thumbnailファイル分は-1 */
		return albumList.get(index).length - 1;
	}

	String getAlbumFileName(int groupIndex, int index) {
		if (groupIndex < albumList.size()) {
			if (index + 1 < albumList.get(groupIndex).length) {
				return albumList.get(groupIndex)[index + 1];
			}
		}
		return null;
	}

	String getThumFileName(int groupIndex) {
		if (groupIndex < albumList.size()) {
			return albumList.get(groupIndex)[0];
		}
		return null;
	}
}

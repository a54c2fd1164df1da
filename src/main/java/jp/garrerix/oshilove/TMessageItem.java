/*
 * Holds one message's laid-out content as a flat list of items: characters with their position and
 * style, voice files and commands. A separate list of lines records where each line begins in the
 * item list. A line's items run from its begin index up to the next line's begin, or to the end of
 * the list for the last line.
 */
package jp.garrerix.oshilove;

import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

class TMessageItem {
	static final int TypeChr = 0;
	static final int TypeVoice = 1;
	static final int TypeCom = 2;
	
	List<Item> items = new ArrayList<>();
	List<Line> lines = new ArrayList<>();

	/**
	 * Leaves exactly one empty line beginning at 0, which getCurrentLine depends on.
	 */
	void clear() {
		items.clear();
		lines.clear();
		newLine();
	}
	/**
	 * stdPoint is copied, so later changes to the caller's Point do not move the line.
	 */
	void clear(Point stdPoint) {
		items.clear();
		lines.clear();
		newLine(stdPoint);
	}
	
	void addChr(char chr, final int x, final int y, final int size, final int fontColor, final int shadowColor, final int borderColor, final int interval, final int speed, final int rubyId) {
		Item item = new Item(TypeChr, chr, x, y, size, fontColor, shadowColor, borderColor, interval, speed, rubyId);
		items.add(item);
	}
	void addVoice(final String file) {
		items.add(new Item(TypeVoice, file));
	}
	void addCom(final String com) {
		items.add(new Item(TypeCom, com));
	}
	
	void newLine() {
		lines.add(new Line(items.size()));
	}
	void newLine(Point stdPoint) {
		lines.add(new Line(items.size(), stdPoint));
	}
	Line getCurrentLine() {
		return lines.get(lines.size() - 1);
	}

	Pair<Integer, Integer> getBeginEnd(int lineIndex) {
		if (lineIndex < lines.size()) {
			int begin = lines.get(lineIndex).begin;
			int end;
			if (lineIndex < lines.size() -1) {
				end = lines.get(lineIndex + 1).begin;
			} else {
				end = items.size();
			}
			return new Pair<>(begin, end);
		} else {
			return null;
		}
	}

	/**
	 * Also true for an empty list; voice and command items alone count as no message.
	 */
	boolean isItemNoMessage() {
		for(Item item:items){
			if(item.type==TMessageItem.TypeChr){
				return false;
			}
		}
		return true;
	}
	
	static class Item {
		int type=TypeChr;
		char c;
		String com = null;
		int x, y;
		int size;
		int color;
		int shadowColor;
		int borderColor;
		int pitch;
		int speed;
		int gid=-1;
		List<Item> ruby = null;

		Item(final int type, final char c, final int x, final int y, final int size, final int fontColor, final int shadowColor, final int borderColor, final int interval, final int speed, final int rubyId) {
			this.type = type;

			this.c = c;
			this.x = x;
			this.y = y;
			this.size = size;
			this.color = fontColor;
			this.shadowColor = shadowColor;
			this.borderColor = borderColor;
			this.pitch = interval;
			this.speed = speed;
			this.gid = rubyId;
		}

		/**
		 * Voice and command items carry only the type and the string, and gid stays -1.
		 */
		Item(final int type, final String com) {
			this.type = type;
			this.com = com;
		}

	}
	
	class Line{
		int begin;
		Point point;
		int totalSize=0;
		int maxSize=0;
		Line(int begin) {
			this.begin = begin;
			this.point = new Point(0,0);
		}
		Line(int begin,Point stdPoint) {
			this.begin = begin;
			this.point = new Point(stdPoint);
		}
	}
	
}

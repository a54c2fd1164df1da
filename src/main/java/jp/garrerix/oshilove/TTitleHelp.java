/*
 * Shows a run of full-screen help images named in the titlehelp text list, until a global flag
 * records they were seen. checkAvailable() must run first: it fills the page list and returns
 * false if the flag is set, the list is missing or it holds no pages. createFrame() adds the image
 * view showing page 0. tick() turns a page on each tap and ends after the last page or on BACK.
 * end() removes the view, sets the flag and saves global data.
 */
package jp.garrerix.oshilove;

import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

// Help pages shown full screen over the first title: the sysimg images listed in text/titlehelp
public class TTitleHelp {
	// 表示済みを記録するグローバルフラグ
	private static final String FlagTitleHelp = "$title_help";

	private Avg avg;
	private List<String> pages;
	private int page;
	private ImageView view;

	TTitleHelp(Avg avg) {
		this.avg = avg;
	}

	boolean checkAvailable() {
		if (avg.globaldata.flags.getGlobalFlagInt(FlagTitleHelp) != 0) {
			return false;
		}
		List<String> list = avg.tStorageBeta.loadText("titlehelp");
		if (list == null) {
			return false;
		}
		// 空行と;で始まる行（;non encode含む）は飛ばす
		pages = new ArrayList<>();
		for (String s : list) {
			s = s.trim();
			if (s.length() > 0 && s.charAt(0) != ';') {
				pages.add(s);
			}
		}
		return pages.size() > 0;
	}

	void createFrame() {
		view = new ImageView(avg);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(new MakeFLP(avg.tScreenStatus.left, avg.tScreenStatus.top,
				avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight));
		avg.frameLayout.addView(view);
		page = 0;
		showPage();
		// Drops any pending tap and key code so they are not read as the first page turn.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	// falseで終了
	boolean tick(TKey tKey) {
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			end();
			return false;
		}
		int status = tKey.getStatus();
		if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
			tKey.clear();
			tKey.clearKeyCode();
			// With 3 pages, the first two taps show pages 1 and 2; the third makes page 3 >= 3 and
			// ends.
			page++;
			if (page >= pages.size()) {
				end();
				return false;
			}
			showPage();
		}
		return true;
	}

	private void showPage() {
		view.setImageBitmap(avg.tStorageBeta.loadSystemImage(pages.get(page)));
	}

	private void end() {
		avg.frameLayout.removeView(view);
		view = null;
		avg.globaldata.flags.setGlobalFlag(FlagTitleHelp, "1");
		avg.tStorageBeta.saveGlobalData();
	}
}

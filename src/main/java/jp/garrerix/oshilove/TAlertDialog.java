package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;

/**
 * アラートダイアログ
 * <P>
 * タッチキャンセルを不可にするために用意した
 * <P>
 * Alert汎用ルーチン
 */
public class TAlertDialog extends AlertDialog {
	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	protected TAlertDialog(Context context) {
		// The dialog can only be closed by its own buttons, never by a tap outside it.
		super(context);
		this.setCanceledOnTouchOutside(false);
	}
}

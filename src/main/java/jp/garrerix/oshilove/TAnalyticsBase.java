/*
 * No-op analytics sink: the constructor and both event methods do nothing, for subclasses to
 * override.
 */
package jp.garrerix.oshilove;

import android.content.Context;

public class TAnalyticsBase {
	TAnalyticsBase(Context context){
		//なにもしない
	}

	public void event(Context context, String event_name, String event_param){
		//なにもしない
	}

	public void eventSelectContent(Context context, String item_id, String content_type){
		//なにもしない
	}
}

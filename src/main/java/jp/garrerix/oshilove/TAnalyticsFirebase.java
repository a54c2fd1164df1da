/*
 * Sends analytics events to Firebase Analytics. The constructor gets the Firebase instance, then
 * replaces the default "basic_" prefix with the manifest meta-data value "avg.app_name" when one
 * is present. event prepends that prefix to both the event name and its single parameter key,
 * which is logged with value 1; eventSelectContent logs the standard select-content event without
 * a prefix.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TAnalyticsFirebase extends TAnalyticsBase {
	private FirebaseAnalytics firebaseAnalytics = null;
	private String prefix = "basic_";

	private void create(Context context){
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Returns null when the package lookup fails, no meta-data bundle exists or the key is absent,
	 * so the caller keeps the default prefix.
	 */
	private String getPrefix(Context context){
		String prefix = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// metaData is null when the manifest declares no meta-data.
			if(bundle != null){
				prefix = bundle.getString("avg.app_name");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return prefix;
	}

	TAnalyticsFirebase(Context context){
		super(context);
		create(context);
		String temp = getPrefix(context);
		if(temp != null){
			prefix = temp;
		}
	}

	@Override
	public void eventSelectContent(Context context, String item_id, String content_type){
		if(firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);

			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}

	@Override
	public void event(Context context, String event_name, String event_param){
		// For example, with prefix "basic_", event(ctx, "start", "x") logs event "basic_start"
		// with parameter basic_x = 1.
		String temp_name = prefix + event_name;
		String temp_param = prefix + event_param;

		if(firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putInt(temp_param, 1);

			firebaseAnalytics.logEvent(temp_name, bundle);
		}
	}
}

/*
 * Static wrappers that forward the permission request and multi-window query to the Avg activity.
 */
package jp.garrerix.oshilove;

public final class AvgApi {
    static public void requestPermissions(Avg activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    static public boolean isInMultiWindowMode(Avg activity) {
        return activity.isInMultiWindowMode();
    }
}

/*
 * Turns touch gestures into a status code, canvas-space points and an Android key code that a game
 * loop can poll. A GestureDetector calls the listener overrides (onDown, onShowPress,
 * onSingleTapUp, onLongPress, onDoubleTapEvent, onScroll, onFling), and the caller also passes
 * each raw event to onTouchEvent, which handles releases and moves during a long press. All of
 * these write the same fields: status, keycode, and the down, current and up points. The poller
 * reads the getters and then calls clearKeyCode or clear, which are the only ways this class
 * resets keycode or maxcount.
 */
package jp.garrerix.oshilove;

import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Each S_ value is one gesture state held in status; later callbacks overwrite earlier ones, so
 * status is the latest step of the current touch.
 */
public class TKey extends GestureDetector.SimpleOnGestureListener {
    public static final int S_None			= 0;
    public static final int S_Down			= 1;
    public static final int S_ShowPress	= 2;
    public static final int S_LongPress	= 3;
    public static final int S_SingleTap	= 4;
    public static final int S_DoubleTap	= 5;
    public static final int S_LongTap		= 6;
    public static final int S_Fling		= 7;
    public static final int S_Move			= 8;
    public static final int S_LongMove		= 9;

    /**
     * Set by onLongPress and reset by onDown; while true, onTouchEvent reports releases as long
     * taps rather than taps.
     */
    private boolean longPress;

    /**
     * Highest pointer count seen since the last clear, so it shows whether a multi-finger touch
     * happened at any point.
     */
    private int maxcount;
    private TPoint downPoint;
    private TPoint currentPoint;
    private TPoint upPoint;
    private int status;
    private int keycode;

    private int statusBarSize;	//ステータスバーの大きさ（ピクセル）
    private int naviBarSize;	//ナビゲーションバーの大きさ（ピクセル）
    /**
     * The larger of the status bar and navigation bar sizes, set in initialize and used by
     * isSafeArea for the side and bottom edges.
     */
    private int safeAreaSize;	//セーフエリアの大きさ（ピクセル）

    private TScreenStatus tScreenStatus;

    // 画面の座標を、キャンバス座標に変換する
    private TPoint screenToCanvasPoint(float screenX, float screenY) {
        // Subtracts the canvas offset and divides by magnification; for example, with left 40 and
        // magnification 2, screenX 240 maps to x 100. On Kindle, barSize is also taken off y
        // before scaling.
        int x, y;
        if(TCanvas.isKindle()) {
            x = (int)((screenX - tScreenStatus.left) / tScreenStatus.magnification);
            y = (int)((screenY - tScreenStatus.top - tScreenStatus.barSize) / tScreenStatus.magnification);
            return new TPoint(x, y);
        } else {
            x = (int)((screenX - tScreenStatus.left) / tScreenStatus.magnification);
            y = (int)((screenY - tScreenStatus.top) / tScreenStatus.magnification);
            return new TPoint(x, y);
        }
    }

    public TKey(TScreenStatus tScreenStatus) {
        this.tScreenStatus = tScreenStatus;
        maxcount = 0;
        initialize();
    }

    //タッチイベントをここで受け取る
    public void onTouchEvent(MotionEvent event) {
        // Tracks the pointer count on every event, including moves, so maxcount keeps the peak.
        int count = event.getPointerCount();
        if(maxcount < count) {
            maxcount = count;
        }

        // After a long press, a release becomes S_LongTap with ENTER, and a move becomes
        // S_LongMove only if the long press has not yet been replaced by another status.
        if(longPress) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                upPoint = screenToCanvasPoint(event.getX(), event.getY());
                status = S_LongTap;
                keycode = KeyEvent.KEYCODE_ENTER;
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                currentPoint = screenToCanvasPoint(event.getX(), event.getY());
                if(status == S_LongPress || status == S_LongMove) {
                    status = S_LongMove;
                } else {
                    status = S_Move;
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release that ended a fling or a double tap keeps its status and key code; any
                // other release becomes a tap.
                if (status != S_Fling && status != S_DoubleTap) {
                    upPoint = screenToCanvasPoint(event.getX(), event.getY());
                    status = S_SingleTap;
                    keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                }
            }
        }
    }
    //タッチダウンした時に呼ばれる
    public boolean onDown(MotionEvent e) {
        // Both points start at the touch-down spot; upPoint is cleared so a stale release is not
        // read for the new touch, while keycode is left as it was.
        downPoint = screenToCanvasPoint(e.getX(), e.getY());
        currentPoint = screenToCanvasPoint(e.getX(), e.getY());
        upPoint = null;
        longPress = false;
        status = S_Down;
        return super.onDown(e);
    }
    //長押し開始時に呼ばれる
    public void onShowPress(MotionEvent e) {
        status = S_ShowPress;
        super.onShowPress(e);
    }
    //シングルタップした時に呼ばれる
    public boolean onSingleTapUp(MotionEvent e) {
        upPoint = screenToCanvasPoint(e.getX(), e.getY());
        // Only a press that reached S_ShowPress is turned into S_SingleTap here; a quick tap keeps
        // S_Down until onTouchEvent sees the release. The key code is set in every case.
        if(status == S_ShowPress) {
            status = S_SingleTap;
        }
        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        return super.onSingleTapUp(e);
    }
    //シングルタップ確定時に呼ばれる
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }
    //ロングタップした時に呼ばれる
    public void onLongPress(MotionEvent e) {
        upPoint = screenToCanvasPoint(e.getX(), e.getY());
        longPress = true;
        status = S_LongPress;
        super.onLongPress(e);
    }
    //ダブルタップ時に呼ばれる（これそのものは未使用。onDoubleTapEventの方を使う）
    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }
    //ダブルタップ時に呼ばれる
    public boolean onDoubleTapEvent(MotionEvent e) {
        String str[] = { "ACTION_DOWN", "ACTION_UP", "ACTION_MOVE", "ACTION_OTHER" };
        e.getAction();
        // Only the release of the second tap marks the double tap, so onTouchEvent then leaves
        // this status and key code in place.
        if(e.getAction() == MotionEvent.ACTION_UP) {
            upPoint = screenToCanvasPoint(e.getX(), e.getY());
            status = S_DoubleTap;
            keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        return super.onDoubleTapEvent(e);
    }
    //スクロールしている時に呼ばれる
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only the latest scroll position is kept; downPoint still holds where the drag began.
        currentPoint = screenToCanvasPoint(e2.getX(), e2.getY());
        status = S_Move;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
    //フリックしたときに呼ばれる
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //AndroidAPI：(velocityX, velocityY) は x, y のspeed
        status = S_Fling;

        //フリックの方向と距離を判定する
        float d1x = e1.getX();
        float d1y = e1.getY();
        float d2x = e2.getX();
        float d2y = e2.getY();
        // Distances are absolute, so direction comes from the velocity signs below, and distance
        // is the longer axis.
        float distanceX = d2x >= d1x ? d2x - d1x : d1x - d2x;
        float distanceY = d2y >= d1y ? d2y - d1y : d1y - d2y;
        float distance = (distanceX > distanceY) ? distanceX : distanceY;
        // The safe-area test takes raw screen coordinates of the fling start, not canvas
        // coordinates.
        if(isSafeArea((int)d1x, (int)d1y)) {
            // A fling starting at a screen edge is never turned into a direction; only a movement
            // under 20 dp is treated as a tap. A longer fling keeps S_Fling and the earlier
            // keycode.
            if(distance < tScreenStatus.density * 20) {
                status = S_Down;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
            }
        } else {
            // A tie between the axes goes to the vertical branch.
            if (distanceX > distanceY) {
                //横方向
                if (distanceX >= tScreenStatus.density * 48 && distanceY < tScreenStatus.density * 48) {
                    if (velocityX < 0)
                        keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                    else
                        keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else if (distance < tScreenStatus.density * 20) {
                    status = S_Down;
                    keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                    upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
                }
            } else {
                //縦方向
                if (distanceY >= tScreenStatus.density * 48 && distanceX < tScreenStatus.density * 48) {
                    if (velocityY < 0)
                        keycode = KeyEvent.KEYCODE_DPAD_UP;
                    else
                        keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (distance < tScreenStatus.density * 20) {
                    status = S_Down;
                    keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                    upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
                }
            }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Edge zones apply only while the navigation bar is hidden; the limits are inclusive, and the
     * bottom edge counts only on tablets.
     */
    public boolean isSafeArea(int x, int y) {
        if(tScreenStatus.navigationBarHide) {
            if (x <= safeAreaSize)
                return true;
            if (x >= tScreenStatus.screenWidth - safeAreaSize)
                return true;
            if (y <= statusBarSize)
                return true;
            if(TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
                if (y >= tScreenStatus.screenHeight - safeAreaSize)
                    return true;
            }
        }
        return false;
    }

    private void initialize() {
        // In multi-window mode all sizes stay 0, so only points exactly on the left or top edge,
        // or with x at least screenWidth, count as safe area.
        safeAreaSize = statusBarSize = naviBarSize = 0;
        if(tScreenStatus.multiWindow) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android6以降はステータスバー大
            statusBarSize = (int) (TCanvas.UI_SIZE_STATUSBAR * tScreenStatus.density + 0.5f);
            naviBarSize = (int) (TCanvas.UI_SIZE_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
        } else {
            //Android5以前
            if (TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
                statusBarSize = (int) (TCanvas.UI_SIZE_LEGACY_TABLET_STATUSBAR * tScreenStatus.density + 0.5f);
                naviBarSize = (int) (TCanvas.UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
            } else {
                statusBarSize = (int) (TCanvas.UI_SIZE_LEGACY_HANDHELD_STATUSBAR * tScreenStatus.density + 0.5f);
                naviBarSize = (int) (TCanvas.UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
            }
        }
        safeAreaSize = statusBarSize < naviBarSize ? naviBarSize : statusBarSize;
    }

    /**
     * Resets status, the points and maxcount, but not keycode or longPress; keycode is reset
     * separately by clearKeyCode.
     */
    public void clear() {
        status = S_None;
        downPoint = null;
        currentPoint = null;
        upPoint = null;
        maxcount = 0;
    }

    public void clearKeyCode() {
        // -1 means no key is pending.
        keycode = -1;
    }

    public TPoint getCurrentPoint() {
        return currentPoint;
    }

    public TPoint getDownPoint() {
        return downPoint;
    }

    public int getKeyCode() {
        return keycode;
    }

    public int getMaxCount() {
        return maxcount;
    }

    public int getStatus() {
        return status;
    }

    public TPoint getUpPoint() {
        return upPoint;
    }

    public void setKeyCode(int keycode) {
        this.keycode = keycode;
    }

}

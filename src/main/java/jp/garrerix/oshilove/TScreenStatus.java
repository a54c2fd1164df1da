/*
 * Plain holder for screen and canvas metrics; other code reads magnification, canvas size and the
 * left and top offsets from it to scale and place views.
 */
package jp.garrerix.oshilove;

class TScreenStatus {
    int surfaceWidth, surfaceHeight;
    int screenWidth, screenHeight;
    boolean navigationBarHide;
    int barSize;
    int smallestScreenWidthDp;
    int densityDpi;
    float density;
    int screenLayout;
    boolean wide;
    boolean multiWindow;
    float magnification;
    int canvasWidth, canvasHeight;
    int left, top;
    float canvasScale;

}

/*
 * Pair of float coordinates; both fields are public and mutable.
 */
package jp.garrerix.oshilove;

public class TFPoint {
    public float x;
    public float y;

    public TFPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

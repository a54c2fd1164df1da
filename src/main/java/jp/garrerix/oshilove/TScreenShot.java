/*
 * Declares an empty class with no fields or methods.
 */
package jp.garrerix.oshilove;

public class TScreenShot {
}

package jp.garrerix.oshilove;

// One node of an expression tree: the expression and, once divided, its two operands.
class Node {
    String expression;
    /**
     * left and right stay null until the expression is divided.
     */
    Node left;
    Node right;
}

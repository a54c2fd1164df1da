package jp.garrerix.oshilove;

// The operator an expression is divided at: pos -1 when there is none.
class Operator {
    int pos = -1;
    int size;
    int operator;
}

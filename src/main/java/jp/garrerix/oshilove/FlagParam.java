package jp.garrerix.oshilove;

// A flag reference of a script: its kind (TScript.FlagType*), number and name.
class FlagParam {
    int type;
    int index;
    String key;
}

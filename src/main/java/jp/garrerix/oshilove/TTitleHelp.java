package jp.garrerix.oshilove;

// SKELETON (issue 12 finishes it): help pages over the title.
public class TTitleHelp {
    TTitleHelp(Avg avg) { }
    boolean checkAvailable() { return false; }
    void createFrame() { }
    boolean tick(TKey tKey) { return false; }
}

/*
 * Default store whose methods do nothing: isBusy, isResponseOk and tick return false,
 * getResultStatus gives StatusNone and getResponseCode gives 0; subclasses override what they
 * need.
 */
package jp.garrerix.oshilove;

/**
 * ストア抽象クラス
 *
 */
public class TBillingBase {
    /**
     * Result codes for getResultStatus; this class only ever returns StatusNone.
     */
    final static int StatusNone = -1;
    final static int StatusOK = 0;
    final static int StatusNotPurchase = 1;
    final static int StatusError = 2;

    TBillingBase(){
    }

    public void create(){
        //なにもしない
    }

    public void getDetails(){
        //なにもしない
    }

    public void getDetails(boolean flag){
        //なにもしない
    }

    public void getPay(){
        //なにもしない
    }

    public void purchase(String itemId){
        //なにもしない
    }

    public void clean(){
        //なにもしない
    }

    public boolean isBusy() {
        //なにもしない
        return false;
    }


    public int getResultStatus(){
        //なにもしない
        return StatusNone;
    }

    public int getResponseCode(){
        //なにもしない
        return 0;
    }

    public boolean isResponseOk(){
        //なにもしない
        return false;
    }

    public boolean tick() {
        //なにもしない
        return false;
    }

}

package com.valdanix.dto;

/**
 * Stand-in for the maker's call result: rc 0 is success, ret the returned value, err the failure text.
 */
public class Result<T> {
    public static final int FAILED = 1;

    private int rc;
    private T ret;
    private String err;

    public static <T> Result<T> newSuccess() {
        return newSuccess(null);
    }

    public static <T> Result<T> newSuccess(T ret) {
        Result<T> result = new Result<>();
        result.setRet(ret);
        return result;
    }

    public static <T> Result<T> newFaild(String err) {
        return newFaild(FAILED, err);
    }

    public static <T> Result<T> newFaild(int rc, String err) {
        Result<T> result = new Result<>();
        result.setRc(rc);
        result.setErr(err);
        return result;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public T getRet() {
        return ret;
    }

    public void setRet(T ret) {
        this.ret = ret;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    @Override
    public String toString() {
        return "Result{rc=" + rc + ", ret=" + ret + ", err=" + err + "}";
    }
}

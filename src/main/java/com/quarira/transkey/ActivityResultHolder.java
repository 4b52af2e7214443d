/*
 * Keeps one shared result code and Intent, reachable only through getInstance. The setters and
 * reset are package-level, and the getters are public.
 */
package com.quarira.transkey;

import android.content.Intent;

public class ActivityResultHolder {

    private int resultCode = 0;
    private Intent resultData = null;

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getResultData() {
        return resultData;
    }

    protected void setResultData(Intent resultData) {
        this.resultData = resultData;
    }

    private static ActivityResultHolder INSTANCE = new ActivityResultHolder();

    public static ActivityResultHolder getInstance() {
        return INSTANCE;
    }

    private ActivityResultHolder() {
    }

    /**
     * Restores the same values the fields start with, so a cleared holder reads the same as a
     * fresh one.
     */
    protected void reset() {
        resultCode = 0;
        resultData = null;
    }


}

/*
 * Result of a tone upload, carrying a tone code and a tone id, both boxed Integers that may be
 * null, printed by toString.
 */
package com.talleria.rbtpicker.model;

public class UploadResult {

    public Integer toneCode;
    public Integer toneID;

    public UploadResult(Integer toneCode, Integer toneID) {
        this.toneCode = toneCode;
        this.toneID = toneID;
    }

    @Override
    public String toString() {
        return "UploadResult{" +
                "toneCode=" + toneCode +
                ", toneID=" + toneID +
                '}';
    }
}

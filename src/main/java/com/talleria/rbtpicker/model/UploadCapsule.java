/*
 * Upload answer wrapping one upload result, shown through toString.
 */
package com.talleria.rbtpicker.model;

public class UploadCapsule {

    public UploadResult result;

    public UploadCapsule(UploadResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UploadCapsule{" +
                "result=" + result +
                '}';
    }
}

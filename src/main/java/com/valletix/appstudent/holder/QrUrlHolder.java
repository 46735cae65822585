/*
 * Holds one QR URL string, set once and read through getQrUrl.
 */
package com.valletix.appstudent.holder;

public class QrUrlHolder {

    private String qrUrl;

    public QrUrlHolder(String qrUrl) {
        this.qrUrl = qrUrl;
    }

    public String getQrUrl() {
        return qrUrl;
    }
}

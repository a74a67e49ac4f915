/*
 * Holds the text of one scanned QR code, fixed at construction and never changed.
 */
package com.valratro.alansdk.qr;

/**
 * Posted on the EventBus with the text of a scanned QR code when Alan.QR_EVENT_BUS_ENABLED is set.
 */
public class BarcodeEvent {
    private final String payload;

    public BarcodeEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}

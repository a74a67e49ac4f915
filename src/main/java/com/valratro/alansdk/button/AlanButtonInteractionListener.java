/*
 * Callback for a press held long enough to open the QR scanner.
 */
package com.valratro.alansdk.button;

/**
 * Told when the voice button has been held long enough to open the QR scanner.
 */
public interface AlanButtonInteractionListener {
    void onQRTime();
}

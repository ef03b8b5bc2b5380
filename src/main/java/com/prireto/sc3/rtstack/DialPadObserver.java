/*
 * Converts a dial-pad key label to its DTMF event code, and keeps a weakly held listener that
 * setListener replaces.
 */
package com.prireto.sc3.rtstack;

import com.prireto.sc3.rtstack.codec.DtmfListener;

import java.lang.ref.WeakReference;

public class DialPadObserver {
    public static WeakReference<DtmfListener> listenerRef = new WeakReference<>(null);

    public static void setListener(DtmfListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public static byte parseDtmf(String value) {
        try {
            byte digit = Byte.parseByte(value);
            // Digits 0–9 map to themselves. A number out of range, such as "12", falls through to
            // the symbol switch and throws. Text that does not parse as a byte, such as "*" or
            // "300", lands in the catch.
            if (digit < 10 && digit >= 0) {
                return digit;
            }
        } catch (NumberFormatException numberFormatException) {
            // not a digit, handled as a DTMF symbol below
        }

        switch (value) {
            case "*":
                return 10;
            case "#":
                return 11;
            case "A":
                return 12;
            case "B":
                return 13;
            case "C":
                return 14;
            case "D":
                return 15;
            default:
                // Any other label ends here, including lowercase "a".
                throw new InvalidDtmfValueException("Invalid value supplied fpr DTMF " + value);
        }
    }

    public static class InvalidDtmfValueException extends RuntimeException {
        public InvalidDtmfValueException(String message) {
            super(message);
        }
    }
}

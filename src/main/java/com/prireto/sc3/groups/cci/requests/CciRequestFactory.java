package com.prireto.sc3.groups.cci.requests;

/**
 * Values of the group requests sent to the gateway.
 */
public class CciRequestFactory {

    /**
     * Who may join a group; mode is the value sent.
     */
    public enum GroupAccessibility {
        CLOSED_GROUP("closed");

        public final String mode;

        GroupAccessibility(String mode) {
            this.mode = mode;
        }
    }
}

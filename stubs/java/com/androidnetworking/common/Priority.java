// Small stand-in for the unserved library Fast Android Networking (com.androidnetworking), written
// for this project, with only the members the app calls.
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only MEDIUM is defined here, while the library's Priority also offers LOW, HIGH and
     * IMMEDIATE.
     */
    MEDIUM
}

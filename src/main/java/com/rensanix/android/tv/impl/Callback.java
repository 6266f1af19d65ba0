/*
 * Result hooks with empty defaults, so an implementer overrides only the outcomes it needs.
 */
package com.rensanix.android.tv.impl;

public interface Callback {

    default void success() {
    }

    default void success(String result) {
    }

    default void error(String msg) {
    }
}

/*
 * Outcome of a line search, with message() carrying progress text along the way.
 */
package com.rensanix.android.tv.lvdou.impl;

public interface AdmCallback {

    void success();

    void error(String msg);

    void message(String msg);
}

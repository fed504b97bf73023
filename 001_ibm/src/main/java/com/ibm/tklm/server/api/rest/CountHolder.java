/*
 * Mutable holder for one int count that starts at 0 and is read and written through its getter and
 * setter.
 */
package com.ibm.tklm.server.api.rest;

public class CountHolder {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int cnt) {
        this.count = cnt;
    }

}

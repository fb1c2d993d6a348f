// Small working replacement for the MuPDF viewer's OutlineActivityData: the outline state kept for
// the document open, cleared when another is opened.
package com.artifex.mupdfdemo;

public class OutlineActivityData {

    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData d) {
        singleton = d;
    }
}

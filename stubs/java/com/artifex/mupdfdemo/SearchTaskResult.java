// Small working replacement for the MuPDF viewer's SearchTaskResult: the last text search result,
// cleared when a document is opened.
package com.artifex.mupdfdemo;

public class SearchTaskResult {

    private static SearchTaskResult singleton;

    public static void set(SearchTaskResult r) {
        singleton = r;
    }
}

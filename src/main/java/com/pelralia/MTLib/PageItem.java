/*
 * Pairs a title with a page id; matchesPage tests a page number against that id.
 */
package com.pelralia.MTLib;

public final class PageItem {
    protected int pageId;
    protected String title;

    public final String getTitle() {
        return title;
    }

    public final boolean matchesPage(int page) {
        return page == pageId;
    }
}

package com.velrozo.muell.busevents;

import com.velrozo.muell.datatypes.news.JsonNewsModel;

/**
 * Event published when the news were loaded
 */
public class NewsLoadedEvent {
    /**
     * Holds the model exactly as passed in; null is not rejected here.
     */
    public JsonNewsModel newsModel;

    public NewsLoadedEvent(JsonNewsModel newsModel) {
        this.newsModel = newsModel;
    }
}

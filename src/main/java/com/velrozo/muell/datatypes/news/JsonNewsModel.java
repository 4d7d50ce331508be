/*
 * Holds a list of news items and the list of news categories.
 */
package com.velrozo.muell.datatypes.news;

import java.util.List;

public class JsonNewsModel {
    public List<News> news;
    public List<NewsCategory> categories;
}

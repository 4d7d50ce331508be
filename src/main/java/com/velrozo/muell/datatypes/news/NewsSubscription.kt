/*
 * Holds one subscription's id, name and optional list of NewsCategory entries, all set through the
 * single constructor.
 */
package com.velrozo.muell.datatypes.news

class NewsSubscription {
    var id: Int = 0
    var name: String = ""
    var categories: List<NewsCategory>? = null

    constructor(id: Int, name: String, categories: List<NewsCategory>?) {
        this.id = id
        this.name = name
        this.categories = categories
    }
}

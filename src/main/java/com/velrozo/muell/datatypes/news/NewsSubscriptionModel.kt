/*
 * Wraps a nullable mutable list of NewsSubscription entries under the name towns.
 */
package com.velrozo.muell.datatypes.news

class NewsSubscriptionModel {
    var towns: MutableList<NewsSubscription>? = null

    constructor(towns: MutableList<NewsSubscription>?) {
        this.towns = towns
    }
}

package com.velrozo.muell.datatypes

import com.velrozo.muell.datatypes.news.NewsSubscriptionModel

/**
 * Top-level snapshot of all towns and the news subscription. Either field may be null.
 */
class SharedPrefApplicationData(
    var towns: ArrayList<TownData>?,
    var newsSubscriptionModel: NewsSubscriptionModel?
)

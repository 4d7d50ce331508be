/*
 * Holds one optional news subscription model as a mutable payload.
 */
package com.velrozo.muell.busevents

import com.velrozo.muell.datatypes.news.NewsSubscriptionModel

class NewsCategoriesLoaded(var newsSubscriptionModel: NewsSubscriptionModel?)

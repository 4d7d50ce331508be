/*
 * News item extended with the address details it belongs to, built by copying an existing News.
 */
package com.velrozo.muell.datatypes.news;

import com.velrozo.muell.datatypes.adressdetails.AddressDetails;

public class MultiTownNewsEntry extends News {
    public AddressDetails addressDetails;

    public MultiTownNewsEntry(News news, AddressDetails addressDetails) {
        // The boolean flags are turned back into 1 or 0 because the News constructor takes ints,
        // and the parsed Date is passed on, so no string is parsed again.
        super(news.getId(), news.getTitle(), news.getText(), news.getDate(), news.getImageName(), news.isPinned() ? 1 : 0, news.isSeen(), news.category_ids, news.isAreaLimited() ? 1 : 0, news.isAddressLimited() ? 1 : 0);
        this.addressDetails = addressDetails;
    }
}

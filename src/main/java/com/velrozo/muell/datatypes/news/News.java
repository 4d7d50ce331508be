/*
 * Holds one news item: title, text, an optional image file name, timestamp, a seen flag, category
 * ids, and pinned, area-limited and address-limited flags stored as ints where only 1 means true.
 * One constructor parses a yyyy-MM-dd HH:mm:ss string into the timestamp, while the other takes a
 * Date directly. Image addresses are built from the image file name with its extension removed.
 */
package com.velrozo.muell.datatypes.news;

import java.text.SimpleDateFormat;
import java.util.Date;

public class News {
    private final String title;
    private final String text;
    private final String image;
    private final int is_pinned;
    private final int id;
    private final int is_address_limited;
    private final int is_area_limited;
    private Date timestamp;
    private boolean seen;

    /**
     * Public so MultiTownNewsEntry can read it directly; the array is passed by reference, not
     * copied.
     */
    public int[] category_ids;

    public News(int id, String title, String text, String date, String image, int is_pinned, boolean seen, int[] category_ids, int is_area_limited, int is_address_limited) {
        this.seen = false;
        this.title = title;
        this.text = text;
        this.image = image;
        this.is_pinned = is_pinned;
        this.id = id;
        this.is_address_limited = is_address_limited;
        this.is_area_limited = is_area_limited;

        // On a parse failure the stack trace is printed and timestamp stays null.
        SimpleDateFormat dF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.timestamp = dF.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.seen = seen;
        this.category_ids = category_ids;
    }

    public News(int id, String title, String text, Date timestamp, String image, int is_pinned, boolean seen, int[] category_ids, int is_area_limited, int is_address_limited) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.is_pinned = is_pinned;
        this.id = id;
        this.timestamp = timestamp;
        this.seen = seen;

        this.category_ids = category_ids;
        this.is_address_limited = is_address_limited;
        this.is_area_limited = is_area_limited;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return timestamp;
    }

    /**
     * Formats the stored timestamp as day.month.year with dots between the parts.
     */
    public String getStringDate() {
        return new SimpleDateFormat("dd.MM.yyyy").format(timestamp);
    }

    public String getImageUrl() {
        if (image != null) {
            // Cuts at the last dot, so photo.big.jpg becomes photo.big; a name with no dot makes
            // lastIndexOf return -1 and substring throw.
            return "https://news-images.example/img/news-lg/" + image.substring(0, image.lastIndexOf("."));
        } else {
            return null;
        }
    }

    public String getLargeImageUrl() {
        if (image != null) {
            return "https://news-images.example/img/news-lg/" + image.substring(0, image.lastIndexOf("."));
        } else {
            return null;
        }
    }

    public String getImageName() {
        return image;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isSeen() {
        return seen;
    }

    public boolean isPinned() {
        // Only exactly 1 counts as pinned; any other value, such as 2, reads as false.
        return is_pinned == 1;
    }

    public int getId() {
        return id;
    }

    public boolean isAreaLimited() { return is_area_limited == 1; }
    public boolean isAddressLimited() { return is_address_limited == 1; }
}

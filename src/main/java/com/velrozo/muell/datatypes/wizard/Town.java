/*
 * Describes a town by name, id and image, which are fixed at construction, along with feature
 * flags, coordinates, an app colour, a greeting, a required version and an inactive-from date.
 * Each flag is stored as a string and read as a boolean that is true only for one exact text, so a
 * flag that is absent counts as false. Dates are stored as text in the form year-month-day and are
 * parsed and reformatted through Helper.
 */
package com.velrozo.muell.datatypes.wizard;

import com.velrozo.muell.helper.Helper;

import java.util.Date;

public class Town {
    private final String name;
    private final String id;
    private final String image;
    private String has_faq;
    private String has_poi;
    private String has_news;
    private String has_feedback;
    private String has_poi_link;
    private String has_separation;
    private String has_container;
    private String has_sms;
    private String has_waste_scanner;

    private String is_partner;
    private String required_android;
    /**
     * Longitude and latitude are left at their default of 0.0 unless they are assigned by some
     * other means, because the constructor never sets them.
     */
    private double longitude;
    private double latitude;
    private String primary_app_color;
    private String has_container_tracking;
    private String is_aws;
    private String inactive_from;
    private String custom_greeting;


    /**
     * Only name, id and image are set here; every other string field stays null and the flag
     * getters then return false.
     */
    public Town(String name, String id, String image) {
        this.name = name;
        this.id = id;
        this.image = image;
    }

    public String getName() {
        return this.name;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getId() {
        return this.id;
    }

    public String getImage() {
        return image;
    }

    /**
     * A flag is enabled only by the exact text "1"; null, "0", "true" or any other value gives
     * false.
     */
    public boolean hasFaq() {
        if(has_faq != null)
            return has_faq.equals("1");
        return false;
    }

    public boolean hasPoi() {
        if(has_poi != null)
            return has_poi.equals("1");
        return false;
    }

    public boolean hasFeedback() {
        if(has_feedback != null)
            return has_feedback.equals("1");
        return false;
    }

    public boolean hasNews() {
        if(has_news != null)
            return has_news.equals("1");
        return false;
    }

    public boolean hasPoiLink() {
        if(has_poi_link != null)
            return has_poi_link.equals("1");
        return false;
    }

    public boolean hasSeparation() {
        if(has_separation != null)
            return has_separation.equals("1");
        return false;
    }

    public boolean hasContainer() {
        if(has_container != null)
            return has_container.equals("1");

        return false;
    }

    public boolean hasSms() {
        if(has_sms != null)
            return has_sms.equals("1");

        return false;
    }

    public boolean hasWasteScanner() {
        if(has_waste_scanner != null)
            return has_waste_scanner.equals("1");

        return false;
    }

    public boolean hasContainerTracking() {
        if(has_container_tracking != null)
            return has_container_tracking.equals("1");

        return false;
    }

    public boolean isPartner() {
        if(is_partner != null)
            return is_partner.equals("1");

        return false;
    }

    /**
     * Unlike the other flags, this one is enabled by the exact text "true", not "1"; null gives
     * false.
     */
    public boolean isAWS() {
        if(is_aws != null)
            return is_aws.equals("true");

        return false;
    }

    public String getPrimaryAppColor() {
        return primary_app_color;
    }

    /**
     * Parses the stored year-month-day text and reorders it to day.month.year with dots. Returns
     * null when no date is stored.
     */
    public String getInactiveFromDate() {
        if(inactive_from != null) {
            return Helper.getFormattedDate(Helper.getDate(inactive_from, "yyyy-MM-dd"), "dd.MM.yyyy");
        }

        return null;
    }

    /**
     * Parses the stored text with the same year-month-day pattern, returning a Date rather than a
     * display string.
     */
    public Date getInactiveDate() {
        return Helper.getDate(inactive_from, "yyyy-MM-dd");
    }

    public String getCustomGreeting() {
        return custom_greeting;
    }

    /**
     * Reads the stored text as a decimal int, so "12" gives 12. Integer.parseInt throws
     * NumberFormatException when the text is null or is not a whole number.
     */
    public int getRequiredVersion() {
        return Integer.parseInt(required_android);
    }
}

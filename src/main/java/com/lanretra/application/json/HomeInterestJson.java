/*
 * Adapts an interest to the home grid item interface, adding visit statistics and an unread count.
 */
package com.lanretra.application.json;

public class HomeInterestJson implements HomeGridItemProvider {

    public int id;
    public int party_id;
    public String title_in_language;
    public String image_url;
    public int visit_count;
    public int unread_count;
    public double frequency_of_visits;

    /**
     * Takes party_id, the title and the image url from the interest, and zeroes the id, visit
     * count, unread count and visit frequency. The title comes from getTitle, so an empty
     * localized title falls back to the deprecated one.
     */
    public static HomeInterestJson fromInterestJson(InterestJson interestJson) {
        HomeInterestJson homeInterestJson = new HomeInterestJson();
        homeInterestJson.id = 0;
        homeInterestJson.visit_count = 0;
        homeInterestJson.party_id = interestJson.id;
        homeInterestJson.title_in_language = interestJson.getTitle();
        homeInterestJson.image_url = interestJson.image_url;
        homeInterestJson.unread_count = 0;
        homeInterestJson.frequency_of_visits = 0.0;

        return homeInterestJson;
    }
    /**
     * Returns party_id rather than id, so the grid sees the interest's id; entries built by
     * fromInterestJson have id 0.
     */
    @Override
    public int getId() {
        return party_id;
    }

    @Override
    public String getTitleInLanguage() {
        return title_in_language;
    }

    @Override
    public String getCoverUrl() {
        return image_url;
    }

    @Override
    public int getUnreadCount() {
        return unread_count;
    }
}

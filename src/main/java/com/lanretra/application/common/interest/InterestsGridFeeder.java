/*
 * Feeder whose provider filter is the built request class's simple name followed by the request
 * key's text, so a class named X with key 5 gives filter X5; paging starts at page 1 and allows up
 * to 3 failures.
 */
package com.lanretra.application.common.interest;

public class InterestsGridFeeder extends AbsInterestsGridFeeder
{
    public InterestsGridFeeder(AbsInterestGridFeederRequestBuilder InterestFeeder, Object requestKey, String notificationChannel) {
        super(InterestFeeder, requestKey, notificationChannel);
    }

    public String getProviderFilter() {
        return mFeedBuilder.getBuildingClass().getSimpleName() + mRequestKey.toString();
    }

    @Override
    protected int getFirstPage() {
        return 1;
    }

    @Override
    protected int getMaxFailCount() {
        return 3;
    }
}

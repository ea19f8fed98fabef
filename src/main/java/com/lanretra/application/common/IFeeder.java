/*
 * Contract for sources that load a feed through ILanretraService. An implementer can be stopped,
 * reports when no content is left, gives its provider filter, and tells a listener when a feed or
 * a refresh completes.
 */
package com.lanretra.application.common;

import com.lanretra.application.service.ILanretraService;

public interface IFeeder {
    int PAGE_NUMBER_PER_ONE_LOAD = 3;

    public interface OnFeedCompletedListener {
        public void onFeedComplete();
        public void onRefreshComplete();
    }
    
    
    public void startFeed(ILanretraService service);
    public void stopFeed();
    
    /**
     * 더이상의 피드가 없음.
     */
    public boolean hasNoMoreContent();
    
    public void setOnFeedCompletedListener(OnFeedCompletedListener feedCompletedListener);
    
    /**
     * 피드의 필터를 반환한다.
     */
    public String getProviderFilter();
}

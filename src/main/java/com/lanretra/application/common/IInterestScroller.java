package com.lanretra.application.common;

/**
 * 기본적인 스크롤을 제공한다.
 * 
 * 이 Interface를 구현한 Class는 FragmentActivity가 기본적으로 스크롤하는 위치를 알 수 있도록 리스너를 제공해야 한다.
 * {@link OnScrollListener} 덕분에 모든Fragment에서 FragmentActivity에서 세팅을 다루듯 동일하게 다루도록 한다.
 */
public interface IInterestScroller {
    /**
     * Reports the vertical scroll offset of an interest fragment.
     */
    interface OnScrollListener {
        /**
         * 특정 Interest Fragment가 스크롤이 될 때 호출된다.
         */
        public void onScroll(int scrollY);
    }

    /**
     * Registers the listener that receives scroll offsets.
     */
    public void setOnScrollListener(OnScrollListener listener);
    
    /**
     * 내부적으로 스크롤을 업데이트 하고자하는 경우 업데이트를 할 것인지 말 것인지 정한다.
     */
    public void setOnUpdateScrollEnabled(boolean enabled);
}

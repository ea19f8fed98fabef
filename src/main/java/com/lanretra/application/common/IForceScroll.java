package com.lanretra.application.common;

/**
 * 인터페이스에서 강제로 스크롤을 시키기 위해 사용하는 인터페이스.
 * 
 * The interface to force scroll
 */
public interface IForceScroll {

    /**
     * scrollY 위치로 강제 스크롤한다.
     * 
     * @param scrollY
     */
    public void forceScroll(int scrollY);

}

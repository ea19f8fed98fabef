package com.lanretra.application.common;

/**
 * 이 Interface를 구현한 Class는 Scroll을 Top으로 만들 수 있다.
 */
public interface IScrollable {
    /**
     * 스크롤을 top으로 이동한다.
     */
    public void scrollToTop();
}

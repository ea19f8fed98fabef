package com.lanretra.application.common;

/**
 * actionbar background 를 보여줄지 말지 정하는 기능을 제공합니다.
 */
public interface IActionBarManageable {
    /**
     * actionbar background 가 안보이게한다
     */
    public void hideActionBarBackground();

    /**
     * actionbar background 가 보이게한다
     */
    public void showActionBarBackground();
}

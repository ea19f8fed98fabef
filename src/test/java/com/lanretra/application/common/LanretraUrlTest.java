package com.lanretra.application.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanretraUrlTest {

    @Test
    public void appLinkGivesTypeIdAndParameters() {
        LanretraUrl url = LanretraUrl.parse("lanretra://cards/15?src=push");
        assertEquals(LanretraUrl.Type.CARD, url.getSourceType());
        assertEquals(15, url.getSourceIdNum());
        assertEquals("push", url.getQueryParameter("src"));
        assertEquals("lanretra://cards/15?src=push", url.getIntent().getData().toString());
    }
}

package com.alteria.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAndAnswersPageCalls() throws Exception {
        Page page = Page.open();
        JSONObject answer = page.call("status", null);
        assertTrue(answer.getBoolean("success"));
        assertEquals(false, answer.getJSONObject("data").getBoolean("watching"));
    }
}

package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseTest {

    static HttpResponse response(int status, String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "reason");
        response.setEntity(new StringEntity(body, "UTF-8"));
        return response;
    }

    @Test
    public void parsesByStatusAndFill() throws Exception {
        AdResponse filled = new AdResponse(response(200, "{\"isFilled\":true,\"requestId\":\"r1\","
                + "\"ads\":[{\"headline\":\"a\"}],\"dynamicConfiguration\":{\"VERSION\":0}}"));
        assertTrue(filled.isSuccessful());
        assertTrue(filled.isFilled());
        assertEquals("r1", filled.getRequestId());
        assertEquals(1, filled.getAds().length());
        assertEquals(0, filled.getDynamicConfiguration().getInt("VERSION"));

        AdResponse unfilled = new AdResponse(response(200, "{\"isFilled\":false,\"ads\":[{}]}"));
        assertFalse(unfilled.isFilled());
        assertNull(unfilled.getAds());

        AdResponse failed = new AdResponse(response(400, "{\"message\":\"bad\",\"code\":7}"));
        assertFalse(failed.isSuccessful());
        assertEquals("bad", failed.getMessage());
        assertEquals(7, failed.code);
    }

    @Test
    public void filledWithoutAdsOrEmptyBodyThrows() throws Exception {
        try {
            new AdResponse(response(200, "{\"isFilled\":true}"));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
        try {
            new AdResponse(response(200, ""));
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().contains("200"));
        }
    }
}

/*
 * Checks the TelraNix constructor that reads everything from an HttpServletRequest, which a
 * Mockito mock supplies. The headers come from the names in getHeaderNames, the payload from the
 * parameter whose name is passed in, and the browser IP from x-forwarded-for or, failing that, the
 * remote address. Cookies are read from the request as well.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.DESKTOP_USER_AGENT;
import static com.telranix.api.TestRequests.configuration;
import static com.telranix.api.TestRequests.desktopPayload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telranix.config.Version;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ServletRequestTest {

    /**
     * x-forwarded-for is stubbed apart from getHeaderNames and only under that lower-case name;
     * any call left unstubbed returns null, as Mockito does by default.
     */
    private static HttpServletRequest request(String forwardedFor) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(Arrays.asList("User-Agent", "Accept-Language")));
        when(request.getHeader("User-Agent")).thenReturn(DESKTOP_USER_AGENT);
        when(request.getHeader("Accept-Language")).thenReturn("en-US,en;q=0.9");
        when(request.getHeader("x-forwarded-for")).thenReturn(forwardedFor);
        when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("optout", "yes")});
        when(request.getParameter("tf")).thenReturn(desktopPayload("1920"));
        when(request.getRemoteAddr()).thenReturn("198.51.100.1");
        return request;
    }

    @Test
    void takesEverythingFromTheRequest() throws TelraNixException {
        TelraNix telraNix = new TelraNix(request("10.0.0.1, 203.0.113.7, 198.51.100.9"), "tf", configuration(Version.WEB_4_0));

        InputData inputData = telraNix.getInputData();
        assertEquals(DESKTOP_USER_AGENT, inputData.getUserAgent());
        assertEquals("yes", inputData.getHttpCookies().get("optout"));
        assertEquals(desktopPayload("1920"), inputData.getCollectorPayload());
        assertEquals("203.0.113.7", inputData.getBrowserIp());
        // The IDs match the map-based constructor because the chosen IP equals TestRequests.IP and
        // the User-Agent and payload are the same.
        assertEquals(TestRequests.desktop("1920", configuration(Version.WEB_4_0)).getTelraNixId(), telraNix.getTelraNixId());
    }

    @Test
    void fallsBackToTheRemoteAddress() throws TelraNixException {
        assertEquals("198.51.100.1", new TelraNix(request(null), "tf", configuration(Version.WEB_4_0)).getInputData().getBrowserIp());
        assertEquals("198.51.100.1", new TelraNix(request("127.0.0.1, 192.168.1.2"), "tf", configuration(Version.WEB_4_0))
            .getInputData().getBrowserIp());
        // A null request is refused with a TelraNixException carrying exactly this message.
        TelraNixException error = assertThrows(TelraNixException.class,
            () -> new TelraNix(null, "tf", configuration(Version.WEB_4_0)));
        assertEquals("httpRequest cannot be null.", error.getMessage());
    }
}

/*
 * Tests UserService.getMyself against the in-memory server. After sign-in, a name changed on the
 * server reaches ApplicationAttrs' cached user. Once the server forgets every session, it answers
 * state 9 and the user cached at sign-in stays.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;

import com.zensalio.ideamost.wordhelp.service.UserService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

import org.junit.Test;

/** UserService.getMyself: the session's user from /wx/getUserInfo, kept only on state 0. */
public class UserServiceTest extends AppTestSupport {

    @Test
    public void fetchesAndCachesTheSessionsUser() {
        signIn("13800000077");
        synchronized (server) {
            server.userByTel("13800000077").name = "小红";
        }
        new UserService().getMyself(app);
        assertEquals("小红", ApplicationAttrs.getInstance().getUserInfo().getName());
        assertEquals("101", ApplicationAttrs.getInstance().getUserInfo().getNowBookID());
    }

    @Test
    public void keepsTheCachedUserWhenTheStateIsNotZero() {
        signIn("13800000077");
        synchronized (server) {
            server.userByTel("13800000077").name = "小红";
            // With no session the server replies state 9 ("not logged in") to /wx/getUserInfo, so
            // the newer name must not reach the cache.
            server.sessions.clear();
        }
        new UserService().getMyself(app);
        assertEquals("小明", ApplicationAttrs.getInstance().getUserInfo().getName());
    }
}

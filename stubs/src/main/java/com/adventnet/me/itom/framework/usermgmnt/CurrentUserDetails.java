/* Stand-in for the host's CurrentUserDetails: the user on whose behalf the current thread works. */
package com.adventnet.me.itom.framework.usermgmnt;

import java.util.Properties;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;

public class CurrentUserDetails {

    /** The built-in administrator, who acts when no request context names a user. */
    private static final long ADMIN_USER_ID = 1L;

    private final long userId;

    private CurrentUserDetails(long userId) {
        this.userId = userId;
    }

    /** The user named by USERID in the thread's request context, else the administrator. */
    public static CurrentUserDetails getCurrentUser() {
        Properties context = APIThreadLocal.get();
        Object id = context == null ? null : context.get("USERID");
        return new CurrentUserDetails(id == null ? ADMIN_USER_ID : Long.parseLong(id.toString()));
    }

    public long getUserId() {
        return userId;
    }
}

package com.trackstudio.soap.client;

import java.io.IOException;

/** Stand-in for the tracker's user service: logs in and tells whose a session is. */
public class UserService extends Service {
    public UserService(String url) {
        super(url);
    }

    /** Returns a new session id; a wrong login or password is refused. */
    public String authenticate(String login, String password) throws IOException {
        return call("authenticate", login, password)[0];
    }

    public String getUserId(String session) throws IOException {
        return call("getUserId", session)[0];
    }
}

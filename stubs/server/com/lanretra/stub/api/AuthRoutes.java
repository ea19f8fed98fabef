// A stand-in for the app's API server: sign-up, sign-in, linked accounts and the caller's settings.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Auth;
import com.lanretra.stub.api.Store.Choice;
import com.lanretra.stub.api.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * /api/users/new (+ validation), /api/auth (GET, POST, PUT), /api/auth/{provider},
 * /api/auth/facebook_opengraph, connecting and disconnecting social accounts,
 * /api/me/authentications, /api/me/notifications/preferences/mobile, /api/users/{name}/mobile_key
 * and /api/app/update.
 */
class AuthRoutes {
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9]{4,15}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final String TAKEN = "already been taken";
    private static final String LINKED = "already linked to another user";

    static void register(ApiServer server) {
        server.on("POST", "/api/users/new", AuthRoutes::signUp);
        server.on("GET", "/api/users/new/validation", AuthRoutes::validate);
        server.on("GET", "/api/auth", call -> call.views().auth(call.me()));
        server.on("POST", "/api/auth", AuthRoutes::signIn);
        server.on("PUT", "/api/auth", AuthRoutes::updateAuth);
        server.on("PUT", "/api/auth/facebook_opengraph", call -> {
            call.me().facebookOpenGraph = call.boolParam("value");
            return call.views().auth(call.me());
        });
        server.on("POST", "/api/auth/([^/]+)", AuthRoutes::snsSignIn);
        server.on("POST", "/api/users/(facebook|twitter|google_plus)", AuthRoutes::connect);
        server.on("DELETE", "/api/users/(facebook|twitter|google_plus)", call -> {
            call.me().auths.remove(provider(call.path(1)));
            return call.views().auth(call.me());
        });
        server.on("GET", "/api/me/authentications", call -> Views.obj(
                "facebook", snsAuth(call.me(), "facebook"),
                "twitter", snsAuth(call.me(), "twitter"),
                "google_oauth2", snsAuth(call.me(), "google_oauth2")));
        server.on("GET", "/api/me/notifications/preferences/mobile", AuthRoutes::preferences);
        server.on("PUT", "/api/me/notifications/preferences/mobile", call -> {
            for (Choice choice : call.store.data.notification_preferences) {
                String value = call.param("preferences[" + choice.key + "]");
                if (value != null) {
                    call.me().preferences.put(choice.key, Boolean.parseBoolean(value));
                }
            }
            return preferences(call);
        });
        server.on("POST", "/api/users/([^/]+)/mobile_key", call -> {
            User me = self(call);
            me.mobileKey = call.param("key");
            return call.views().auth(me);
        });
        server.on("DELETE", "/api/users/([^/]+)/mobile_key", call -> {
            User me = self(call);
            me.mobileKey = null;
            return call.views().auth(me);
        });
        server.on("GET", "/api/app/update", call -> {
            Store.AppUpdate update = call.store.data.app_update;
            return Views.obj("current_version", update.current_version,
                    "force_update_version", update.force_update_version,
                    "message", Store.inLanguage(update.messages, call.lang()),
                    "url", update.url);
        });
    }

    /** The caller, who must be the user named in the path. */
    static User self(Call call) {
        User me = call.me();
        if (!me.username.equalsIgnoreCase(call.path(1))) {
            throw ApiError.forbidden("This belongs to another user.");
        }
        return me;
    }

    /** Paths name Google+ google_plus; the stored provider is google_oauth2. */
    private static String provider(String name) {
        return "google_plus".equals(name) ? "google_oauth2" : name;
    }

    private static Object signUp(Call call) {
        String username = call.param("username");
        String email = call.param("email");
        String password = call.param("password");
        List<String> errors = new ArrayList<String>();
        String usernameError = usernameError(call.store, username);
        if (usernameError != null) {
            errors.add(usernameError);
        }
        String emailError = emailError(call.store, email);
        if (emailError != null) {
            errors.add(emailError);
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            errors.add("Password is too short (minimum is " + MIN_PASSWORD_LENGTH + " characters)");
        }
        String provider = call.param("authentication[provider]");
        if (provider != null && call.store.userByAuth(provider(provider), call.param("authentication[uid]")) != null) {
            errors.add("This " + provider + " account is " + LINKED);
        }
        if (!errors.isEmpty()) {
            // 409 when the name, e-mail or account is someone else's, 422 when a value is invalid.
            boolean conflict = errors.stream().anyMatch(e -> e.endsWith(TAKEN) || e.endsWith(LINKED));
            throw ApiError.list(conflict ? 409 : 422, errors.toArray(new String[0]));
        }
        User user = new User();
        user.id = call.store.nextId();
        user.username = username;
        user.email = email;
        user.password = password;
        user.token = Store.newToken();
        user.timeZone = call.param("time_zone");
        user.firstLanguage = call.param("first_language");
        user.createdAt = System.currentTimeMillis();
        call.store.users.put(user.id, user);
        if (provider != null) {
            link(call, user);
        }
        return call.views().auth(user);
    }

    private static String usernameError(Store store, String username) {
        if (username == null || !USERNAME.matcher(username).matches()) {
            return "Username must be 4 to 15 letters or digits";
        }
        return store.userByName(username) != null ? "Username has " + TAKEN : null;
    }

    private static String emailError(Store store, String email) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return "Email is invalid";
        }
        return store.userByEmail(email) != null ? "Email has " + TAKEN : null;
    }

    /** 200 when the name or e-mail can be used, else 409 with the reason under its field. */
    private static Object validate(Call call) {
        String username = call.param("user[username]");
        String email = call.param("user[email]");
        String error = username != null ? usernameError(call.store, username) : emailError(call.store, email);
        if (error != null) {
            throw new ApiError(409, Views.obj(username != null ? "username" : "email", new String[]{error}));
        }
        return Views.obj();
    }

    private static Object signIn(Call call) {
        String name = call.param("username");
        User user = name == null ? null : call.store.userByName(name);
        if (user == null && call.param("email") != null) {
            user = call.store.userByEmail(call.param("email"));
        }
        if (user == null || !user.password.equals(call.param("password"))) {
            throw ApiError.of(401, "Sign in failed", "The username or password is incorrect.");
        }
        return call.views().auth(user);
    }

    private static Object updateAuth(Call call) {
        User me = call.me();
        String imageId = call.param("user[image_public_id]");
        if (imageId != null) {
            if (!call.store.images.containsKey(imageId)) {
                throw ApiError.of(422, "Profile image", "The image " + imageId + " was not uploaded.");
            }
            me.imageId = imageId;
        }
        return call.views().auth(me);
    }

    /** 409 when the e-mail has an account without this link, 404 when nothing matches. */
    private static Object snsSignIn(Call call) {
        String provider = provider(call.path(1));
        User user = call.store.userByAuth(provider, call.param("uid"));
        if (user != null) {
            return call.views().auth(user);
        }
        String email = call.param("email");
        if (email != null && call.store.userByEmail(email) != null) {
            throw ApiError.of(409, "Account exists",
                    "An account with " + email + " exists. Sign in to it and connect " + call.path(1) + ".");
        }
        throw ApiError.of(404, "No account", "No account is linked to this " + call.path(1) + " account.");
    }

    private static Object connect(Call call) {
        User me = call.me();
        User owner = call.store.userByAuth(provider(call.param("authentication[provider]")),
                call.param("authentication[uid]"));
        if (owner != null && owner != me) {
            throw ApiError.of(409, "Already linked", "This account is linked to another user.");
        }
        link(call, me);
        return call.views().auth(me);
    }

    private static void link(Call call, User user) {
        Auth auth = new Auth();
        auth.id = call.store.nextId();
        auth.provider = provider(call.param("authentication[provider]"));
        auth.uid = call.param("authentication[uid]");
        auth.token = call.param("authentication[token]");
        auth.name = call.param("authentication[name]");
        user.auths.put(auth.provider, auth);
    }

    private static Map<String, Object> snsAuth(User user, String provider) {
        Auth auth = user.auths.get(provider);
        if (auth == null) {
            return null;
        }
        return Views.obj("id", auth.id, "name", auth.name, "provider", auth.provider, "token", auth.token,
                "uid", auth.uid);
    }

    /** Every setting of the data file, on unless the caller turned it off. */
    private static Object preferences(Call call) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Choice choice : call.store.data.notification_preferences) {
            list.add(Views.obj("key", choice.key,
                    "value", call.me().preferences.getOrDefault(choice.key, true),
                    "display_name", Store.inLanguage(choice.display_names, call.lang())));
        }
        return list;
    }
}

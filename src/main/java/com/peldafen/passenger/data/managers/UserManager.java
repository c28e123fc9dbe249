/*
 * Handles sign-in, registration and the current user's profile through one REST user repository
 * created from the backend's adapter. Login sends provider credentials, stores the returned access
 * token on the REST adapter, and records the current user id and cached user, which getCurrentUser
 * and the update methods then read. Registration saves a new user and then logs in with the same
 * credentials, picking the provider from whichever token is set. Logout clears the local session
 * state even when the server call fails.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.AccessTokenRepository;
import com.galdano.android.loopback.PersistedUserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Facade that builds User inputs and delegates every server call to UserRepository.
 */
@SuppressWarnings("unused")
public class UserManager {

    /**
     * Stored at construction but not read anywhere else in this class.
     */
    final Backend mBackend;

    /**
     * Single repository instance created from the backend's REST adapter; it holds the current
     * user id and cached user shared by all methods here.
     */
    final UserRepository mUserRepository;

    /**
     * Requires the backend's REST adapter to exist already, because the repository is created from
     * it right away.
     */
    UserManager(Backend backend) {
        super();
        mBackend = backend;
        mUserRepository = backend
                .getRestAdapter()
                .createRepository(UserRepository.class);
    }


    public void getCurrentUser(final ObjectCallback<User> callback) {
        this.getUserRepository().getCurrentUser(callback);
    }

    /**
     * String.valueOf turns a missing id into the text "null", so callers always get a non-null
     * String.
     */
    public String getCurrentUserId() {
        return String.valueOf(this.getUserRepository().getCurrentUserId());
    }

    public UserRepository getUserRepository() {
        return mUserRepository;
    }

    /**
     * Answers from the cached user when there is one; otherwise asks the server for the current
     * user and treats a null result as an error.
     */
    public void isLoggedIn(final ObjectCallback<User> callback) {

        User user = getUserRepository().getCachedCurrentUser();
        if (user == null) {
            getUserRepository().findCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    // A successful lookup that returns no user is reported as an error, so
                    // onSuccess always carries a user.
                    if (object == null) {
                        callback.onError(new Throwable("user is null"));
                    } else {
                        callback.onSuccess(object);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        } else {
            // Reads the cache a second time rather than reusing the local variable; both reads
            // should return the same object.
            callback.onSuccess(getUserRepository().getCachedCurrentUser());
        }
    }

    /**
     * Email and password go through the taxiid provider, which loginUser sends under the
     * "password" key.
     */
    public void loginDefault(String email, String password, com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
        this.getUserRepository().loginUser(UserRepository.LoginProvider.taxiid, email, password, callback);
    }

    public void loginFacebook(String facebookId, String authToken, com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
        this.getUserRepository().loginUser(UserRepository.LoginProvider.facebook, facebookId, authToken, callback);
    }

    public void loginGoogle(String googleId, String authToken, com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
        this.getUserRepository().loginUser(UserRepository.LoginProvider.google, googleId, authToken, callback);
    }

    public void logout(VoidCallback callback) {
        this.getUserRepository().logout(callback);
    }

    /**
     * Marks the user as type "facebook" and stores id and token, so the login after saving picks
     * the facebook provider.
     */
    public User registerFacebookUser(String firstName, String lastName, String email, String phoneNumber, String facebookId, String fbToken, ObjectCallback<User> callback) {
        User userInput = new User(firstName, lastName, email, phoneNumber);
        userInput.setFacebookId(facebookId);
        userInput.setFacebookToken(fbToken);
        userInput.setType("facebook");

        return this.registerUser(userInput, callback);
    }

    /**
     * Same as the facebook variant but sets the google id and token and type "google"; the
     * facebook token must be null for google login to be chosen after saving.
     */
    public User registerGoogleUser(String firstName, String lastName, String email, String phoneNumber, String googleId, String authToken, ObjectCallback<User> callback) {
        User userInput = new User(firstName, lastName, email, phoneNumber);
        userInput.setGoogleId(googleId);
        userInput.setGoogleToken(authToken);
        userInput.setType("google");

        return this.registerUser(userInput, callback);
    }

    /**
     * Password account: type "password" and no social tokens, so the login after saving uses email
     * and password.
     */
    public User registerUser(String firstName, String lastName, String email, String password, String phoneNumber, ObjectCallback<User> callback) {
        User userInput = new User(firstName, lastName, email, phoneNumber);
        userInput.setPassword(password);
        userInput.setType("password");

        return this.registerUser(userInput, callback);
    }

    public void resetPassword(String email, final VoidCallback callback) {

        // id is sent as null because the reset route has no :id placeholder; only the email
        // matters.
        HashMap<String, Object> params = new HashMap<>();
        //noinspection unchecked
        params.put("id", null);
        //noinspection unchecked
        params.put("email", email);

        // Uses the plain string callback, so the reply body is never parsed.
        this.getUserRepository().invokeStaticMethod("reset", params, new Adapter.Callback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(String s) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Returns the unsaved user at once; saving and the login that follows run later and report
     * only through the callback.
     */
    public User registerUser(final User userInput, final ObjectCallback<User> callback) {
        // region *** create user object
        final User user = this.getUserRepository().createObject(userInput.toMap());
        // endregion

        // region *** set language
        String language = Locale.getDefault().getLanguage();
        // Locale codes are matched ignoring case and anything other than Dutch or English falls
        // back to "EN"; for example "de" becomes "EN", while "nl" stays lowercase "nl".
        if (!"NL".equalsIgnoreCase(language) && !"EN".equalsIgnoreCase(language)) {
            language = "EN";
        }

        user.setLanguage(language);
        // endregion

        // region *** save user
        user.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                // Logs in only after the save succeeds, so the account exists on the server first;
                // loginUser picks the provider from the tokens on the saved user.
                UserManager.this.getUserRepository().loginUser(user, callback);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
        // endregion

        return user;
    }

    //region *** inner classes
    public static class UserRepository extends PersistedUserRepository<User> {
        /**
         * Created lazily by getAccessTokenRepository and then reused for every login reply.
         */
        private AccessTokenRepository accessTokenRepository;

        //region *** constructor
        public UserRepository() {
            // Uses "user" as model name and "users" as REST name, so the added routes sit under
            // /users.
            super("user", "users", User.class);
        }
        //endregion

        //region *** helper methods
        private AccessTokenRepository getAccessTokenRepository() {
            // Created on first use, since the REST adapter is reached only through this
            // repository.
            if (this.accessTokenRepository == null) {
                this.accessTokenRepository = this.getRestAdapter().createRepository(AccessTokenRepository.class);
            }

            return this.accessTokenRepository;
        }
        //endregion

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String className = this.getClassName();
            // Registers phone verification, active ride, password reset, token resend and company
            // lookup; names must match those passed to invokeStaticMethod.
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:id/verifyPhone/:token", "POST"), className + ".verifyPhone");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:id/activeRide", "GET"), className + ".activeRide");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/reset", "POST"), className + ".reset");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:credentials/resendPhoneToken", "GET"), className + ".resendPhoneToken");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:id/company", "GET"), className + ".getCompany");
            return contract;
        }

        /**
         * Gets the user's active ride from GET /users/:id/activeRide.
         */
        public void getActiveRide(String id, final ObjectCallback<Ride> callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("id", id);

            this.invokeStaticMethod("activeRide", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    Ride result = null;

                    // The ride is built by the default Backend's order manager repository; a null
                    // reply gives the caller null.
                    if (response != null) {
                        //noinspection unchecked
                        result = Backend.getDefault().getOrderManager().getRideRepository().createObject(JsonUtil.fromJson(response));
                    }

                    callback.onSuccess(result);
                }
            });
        }

        /**
         * Gets the user's company and turns the reply into a Company bean rather than a repository
         * model.
         */
        public void getCompany(String id, final ObjectCallback<Company> callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("id", id);

            this.invokeStaticMethod("getCompany", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    // objectFromMap fills the bean from the reply map; an "id" that is not set on
                    // the bean stays in the creation parameters.
                    Company company = BeanUtil.objectFromMap(JsonUtil.fromJson(response), Company.class);

                    // Copies "id" from the creation parameters only when the bean's own id is
                    // still null, so an id already set is kept.
                    if (company.getCreationParameters().containsKey("id")) {
                        if (company.getId() == null) {
                            company.setId(company.getCreationParameters().get("id"));
                        }
                    }

                    callback.onSuccess(company);
                }
            });
        }

        /**
         * Uses the cached user when one exists; only on a cache miss is the server asked for the
         * current user.
         */
        public void getCurrentUser(final ObjectCallback<User> callback) {
            if (this.getCachedCurrentUser() != null) {
                callback.onSuccess(this.getCachedCurrentUser());
            } else {
                this.findCurrentUser(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            }
        }

        /**
         * Skips the cache: with a known current user id it fetches by id, and with none it falls
         * back to findCurrentUser.
         */
        public void getCurrentUserNoCache(final ObjectCallback<User> callback) {
            // The id is read twice; both reads must return the same id for the lookup to fetch the
            // intended user.
            if (this.getCurrentUserId() != null) {
                this.findById(this.getCurrentUserId(), new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User object) {
                        callback.onSuccess(object);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            } else {
                this.findCurrentUser(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            }
        }

        /**
         * Resolves the user through getCurrentUser, so the cache is used, and turns a null user
         * into an error.
         */
        public void getUserLanguage(final ObjectCallback<String> callback) {
            this.getCurrentUser(new ObjectCallback<User>() {

                @Override
                public void onSuccess(User user) {
                    if (user == null) {
                        callback.onError(new Throwable("user is null"));
                        return;
                    }
                    callback.onSuccess(user.getLanguage());
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        public void loginUser(LoginProvider loginProvider, String clientId, String token, final com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
            // Every login body carries this fixed companyId alongside the provider-specific
            // credentials.
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("companyId", "m2UOrEZMiAijFVC9PQ*LpzeZS**3mI+BHOZnDIk2buk=");

            HashMap<String, Object> loginParams = new HashMap<>();

            // Google and facebook send the client id and token under a key named after the
            // provider; e.g. google gives {"google": {"id": clientId, "token": token}}.
            switch (loginProvider) {
                case google:
                    loginParams.put("id", clientId);
                    loginParams.put("token", token);
                    //noinspection unchecked
                    params.put("google", loginParams);

                    break;
                case facebook:
                    loginParams.put("id", clientId);
                    loginParams.put("token", token);
                    //noinspection unchecked
                    params.put("facebook", loginParams);

                    break;
                // taxiid and any other provider go here: clientId is sent as email and token as
                // password under the "password" key.
                default:
                    loginParams.put("email", clientId);
                    loginParams.put("password", token);
                    //noinspection unchecked
                    params.put("password", loginParams);
            }

            this.invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    // The whole reply is read as an access token, and its id becomes the token
                    // used by later REST calls.
                    AccessToken token = UserRepository.this.getAccessTokenRepository().createObject(JsonUtil.fromJson(jo));
                    // The token is set before the callback runs, so requests made from the
                    // callback are already authenticated.
                    UserRepository.this.getRestAdapter().setAccessToken(token.getId().toString());
                    // The embedded user object is optional; without it the caller gets a null user
                    // but a valid token.
                    JSONObject userJson = jo.optJSONObject("user");
                    User user = null;

                    if (userJson != null) {
                        user = UserRepository.this.createObject(JsonUtil.fromJson(userJson));
                    }

                    // The current user id comes from the token, not the user object, so it is set
                    // even when the reply has no "user".
                    UserRepository.this.setCurrentUserId(token.getUserId());
                    UserRepository.this.cachedCurrentUser = user;
                    callback.onSuccess(token, user);
                }
            });
        }

        /**
         * On success the server-side logout result is passed on; on failure local session state is
         * still cleared before the error is reported.
         */
        @Override
        public void logout(final VoidCallback callback) {

            super.logout(new VoidCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    //noinspection unchecked
                    if (!Utils.isNull(UserRepository.this.getCurrentUserId())) {
                        //noinspection unchecked
                        UserRepository.this.destroy((String) UserRepository.this.getCurrentUserId());
                    }

                    //noinspection unchecked
                    UserRepository.this.setCurrentUserId(null);

                    // Clearing the adapter's token means later requests go out unauthenticated
                    // even though the server logout failed.
                    UserRepository.this.getRestAdapter().clearAccessToken();

                    callback.onError(t);
                }
            });
        }

        /**
         * The credentials fill the :credentials path segment of the resend route; the reply body
         * is ignored.
         */
        public void resendPhoneToken(String credentials, final VoidCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("credentials", credentials);

            this.invokeStaticMethod("resendPhoneToken", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }
            });
        }

        /**
         * Null arguments leave fields unchanged, so callers pass only what they want to change and
         * the whole user is then saved.
         */
        public void updateUser(final String firstName, final String lastName, final String phoneNumber, final String email, final String password, final String addressId, final VoidCallback callback) {

            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    if (object == null) {
                        callback.onError(new Throwable("user is null"));
                        return;
                    }

                    if (firstName != null) {
                        object.setFirstName(firstName);
                    }
                    if (lastName != null) {
                        object.setLastName(lastName);
                    }
                    // A new phone number resets phone verification, so verifyPhone must be run
                    // again for it.
                    if (phoneNumber != null) {
                        object.setPhoneNumber(phoneNumber);
                        object.setPhoneVerified(false);
                    }
                    if (email != null) {
                        object.setEmail(email);
                    }
                    if (addressId != null) {
                        object.setAddressId(addressId);
                    }
                    if (password != null) {
                        object.setPassword(password);
                    }

                    // Saves the user that getCurrentUser returned, which may be the cached
                    // instance, so the cache reflects the changes even before the save returns.
                    object.save(callback);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Loads the current user, sets the language and saves; a null language still triggers a
         * save with no change.
         */
        public void updateUserLanguage(final String language, final VoidCallback callback) {

            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    if (object == null) {
                        callback.onError(new Throwable("user is null"));
                        return;
                    }

                    // A null language leaves the stored value as it is.
                    if (language != null) {
                        object.setLanguage(language);
                    }

                    object.save(callback);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Sends id and token to POST /users/:id/verifyPhone/:token and returns the updated user
         * built from the reply, or null when there is no reply.
         */
        public void verifyPhone(String id, String token, final ObjectCallback<User> callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked,unchecked
            params.put("id", id);
            //noinspection unchecked,unchecked
            params.put("token", token);

            this.invokeStaticMethod("verifyPhone", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    User result = null;

                    if (response != null) {
                        //noinspection unchecked
                        result = UserRepository.this.createObject(JsonUtil.fromJson(response));
                    }

                    callback.onSuccess(result);
                }
            });
        }

        //region *** class methods
        public void loginUser(User user, final ObjectCallback<User> callback) {

            // Adapts the two-argument login callback to the caller's user callback, dropping the
            // access token.
            com.galdano.android.loopback.UserRepository.LoginCallback<User> userCallback = new com.galdano.android.loopback.UserRepository.LoginCallback<User>() {
                @Override
                public void onSuccess(AccessToken accessToken, User currentUser) {
                    callback.onSuccess(currentUser);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            };

            // Provider is chosen by token order: facebook token first, then google token,
            // otherwise email and password; a user with both tokens logs in through facebook.
            if (user.getFacebookToken() != null) {
                this.loginUser(LoginProvider.facebook, user.getFacebookId(), user.getFacebookToken(), userCallback);
            } else if (user.getGoogleToken() != null) {
                this.loginUser(LoginProvider.google, user.getGoogleId(), user.getGoogleToken(), userCallback);
            } else {
                this.loginUser(LoginProvider.taxiid, user.getEmail(), user.getPassword(), userCallback);
            }
        }

        /**
         * taxiid is the email and password provider; loginUser's switch sends it through the
         * default branch.
         */
        public enum LoginProvider {taxiid, google, facebook}
        //endregion
    }
    //endregion
}

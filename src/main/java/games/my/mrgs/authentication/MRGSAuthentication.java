package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

/**
 * A sign-in module; the caller hands one in.
 */
public interface MRGSAuthentication {
    interface UserCallback {
        void onError(MRGSError error);

        void onSuccess(MRGSUser user);
    }

    void getCurrentUser(UserCallback callback);
}

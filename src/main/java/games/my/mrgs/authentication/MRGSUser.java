package games.my.mrgs.authentication;

/**
 * A signed-in user, as the caller's MRGSAuthentication gives it.
 */
public interface MRGSUser {
}

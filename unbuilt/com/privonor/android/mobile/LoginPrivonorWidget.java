/*
 * Wraps the XLogin login SDK so that starting a login or refreshing a token yields one Either of
 * Error or LoginInfo. Each flow creates a CompletableFuture, does its XLogin work inside a
 * MainThreadScheduler task and completes the future from the SDK callbacks; start and refreshToken
 * then hand the result to the caller's action through MainThreadScheduler again. startInternal
 * uses the saved token unless the mode is Interactive, and otherwise opens a ProxyActivity to host
 * the widget and finishes authentication with that activity's result. refreshToken reuses
 * startInternal as its fallback, and both flows call XLogin.init with the Args config before their
 * other XLogin calls.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class LoginPrivonorWidget {
	/**
	 * Immutable login settings; each with method returns a new copy with one field changed, so a
	 * shared Args can be adjusted without affecting other holders.
	 */
	public static final class Args {
		private final LoginUuid loginUuid;
		private final OAuth2ClientId oauth2ClientId;
		private final LocaleInfo locale;
		private final OpenMode openMode;

		/**
		 * Defaults to a null locale, so the widget gets no locale, and to
		 * SilentWithInteractiveFallback.
		 */
		public Args(LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
			this(
					loginUuid,
					oauth2ClientId,
					null,
					OpenMode.SilentWithInteractiveFallback
			);
		}

		public Args(LoginUuid loginUuid,
		            OAuth2ClientId oauth2ClientId,
		            LocaleInfo locale,
		            OpenMode openMode) {
			this.loginUuid = loginUuid;
			this.oauth2ClientId = oauth2ClientId;
			this.locale = locale;
			this.openMode = openMode;
		}

		public LocaleInfo getLocale() {
			return locale;
		}

		public LoginUuid getLoginUuid() {
			return loginUuid;
		}

		public OAuth2ClientId getOAuth2ClientId() {
			return oauth2ClientId;
		}

		public OpenMode getOpenMode() {
			return openMode;
		}

		LoginConfig toLoginConfig() {
			return AuthUtilsPrivonor.buildLoginConfig(loginUuid, oauth2ClientId);
		}

		public Args withLocale(LocaleInfo locale) {
			return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
		}

		public Args withLoginUuid(LoginUuid loginUuid) {
			return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
		}

		public Args withOAuth2ClientId(OAuth2ClientId oauth2ClientId) {
			return new Args(getLoginUuid(), oauth2ClientId, getLocale(), getOpenMode());
		}

		public Args withOpenMode(OpenMode openMode) {
			return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
		}
	}

	/**
	 * Silent uses only a saved token, Interactive always opens the widget, and
	 * SilentWithInteractiveFallback opens it only when no saved token is found.
	 */
	public enum OpenMode {
		Silent, SilentWithInteractiveFallback, Interactive,
	}

	/**
	 * Gives a left error when there is no current token; a missing refresh token is passed on as
	 * null rather than causing a failure.
	 */
	private static Either<Error, LoginInfo> makeResultForCurrentToken() {
		return Either.ofOptional(AuthUtilsPrivonor.getCurrentToken(), () -> Error.of("Authentication token is invalid"))
				.mapRight(token -> LoginInfo.create(
						token,
						AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null)
				));
	}

	/**
	 * A refresh needs a refresh token in curLoginInfo, and without one the future fails at once.
	 * Every failure (no refresh token, refresh refused, callback error or exception) goes to the
	 * login widget when openLoginUiIfNoValidTokens is true, and to action as a left otherwise.
	 */
	@SuppressWarnings("ConstantConditions")
	public static void refreshToken(LoginInfo curLoginInfo,
	                                Context context,
	                                Args args,
	                                boolean openLoginUiIfNoValidTokens,
	                                Consumer<Either<Error, LoginInfo>> action) {
		final var future = new CompletableFuture<Either<Error, LoginInfo>>();

		MainThreadScheduler.schedule(() -> {
			OptionalUtils.voidFold(curLoginInfo.getRefreshToken(), refreshToken -> {
				var watch = new StartStopWatch();

				try {
					XLogin.init(context, args.toLoginConfig());
					watch.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);

					final var accessToken = curLoginInfo.getToken().getValue();
					// The expiry given to XLogin is the token's custom expiry if one is set,
					// otherwise the expiry decoded from the token as a JWT; if neither exists it
					// falls back to ExpiryTime.now(), so the token counts as expiring immediately.
					final var expiryTimeSecs = OptionalUtils.or(
							curLoginInfo.getToken().getValue().getCustomExpiryTime(),
							() -> DecodedJWT.parse(accessToken.toString())
									.asRight()
									.flatMap(DecodedJWT::getExpiryTime)
					)
							.orElse(ExpiryTime.now())
							.toEpochSecs();

					Logger.debug("[RefreshToken] Updating token data (expiryTime=%d)",
							expiryTimeSecs
					);

					// The saved tokens must be loaded into XLogin before canRefreshToken can judge
					// them.
					XLogin.setTokenData(
							accessToken.toString(),
							refreshToken.getValue().toString(),
							expiryTimeSecs
					);

					if (XLogin.canRefreshToken()) {
						XLogin.refreshToken(new RefreshTokenCallback() {
							@Override
							public void onError(Throwable error, String errorMsg) {
								// The SDK throwable goes through Recoverability.classifyThrowable,
								// and its result is stored in the Error together with the SDK's
								// message.
								var errValue = Error.of(
										Recoverability.classifyThrowable(error),
										"Received a failure callback from Privonor:\n%s",
										errorMsg
								);

								Logger.error(errValue.withPrefix("[RefreshToken]"));
								FutureUtils.completeAsLeft(future, errValue);
							}

							@Override
							public void onSuccess() {
								Logger.debug("[RefreshToken] Received a success callback from Privonor");
								// The success callback carries no token, so the new one is read
								// back from the current token state.
								future.complete(makeResultForCurrentToken());
							}
						});
					} else {
						FutureUtils.completeAsError(
								future,
								"The login token cannot be refreshed due to the invalid refresh data"
						);
					}
				} catch (Exception error) {
					Logger.errorD("Failed to refresh the login token", error);
					FutureUtils.completeAsError(
							future,
							"Failed to refresh the login token",
							error
					);
				}
			}, () -> FutureUtils.completeAsError(
					future,
					"A valid refresh token is required to be able to refresh the login token"
			));
		});

		// flatMapLeft only touches failures; a right result passes straight through to action.
		FutureUtils.ifCompleted(
				FutureUtils.flatMapLeft(future, error -> {
					if (openLoginUiIfNoValidTokens) {
						return startInternal(context, args);
					}

					return FutureUtils.completedAsLeft(error);
				}),
				result -> MainThreadScheduler.schedule(() -> action.accept(result))
		);
	}

	public static void start(Context context, Args args, Consumer<Either<Error, LoginInfo>> action) {
		FutureUtils.ifCompleted(startInternal(context, args),
				result -> MainThreadScheduler.schedule(() -> action.accept(result)));
	}

	static CompletableFuture<Either<Error, LoginInfo>> startInternal(Context context, Args args) {
		final var future = new CompletableFuture<Either<Error, LoginInfo>>();

		MainThreadScheduler.schedule(() -> {
			var watch = new StartStopWatch();

			// ProxyActivity.open needs an Activity, so any other Context fails the future before
			// XLogin is initialised.
			if (!(context instanceof Activity)) {
				final var errMsg = "Failed to open the authentication widget due to the passed context not being a valid activity.";

				Logger.errorD(errMsg);
				FutureUtils.completeAsError(future, errMsg);

				return;
			}

			try {
				var activity = (Activity)context;

				XLogin.init(context, args.toLoginConfig());
				watch.stop(false, "Initialized XLogin", Logger::debug);

				// Set once the saved token has completed the future, so that the widget is
				// skipped; in SilentWithInteractiveFallback a missing token leaves it false and
				// the flow falls through to the widget.
				var localHasValidSavedLoginToken = false;
				if (args.getOpenMode() == OpenMode.Silent ||
						args.getOpenMode() == OpenMode.SilentWithInteractiveFallback) {
					var either = makeResultForCurrentToken().asRight();
					if (either.isPresent()) {
						localHasValidSavedLoginToken = true;
						FutureUtils.completeAsRight(future, either.get());
					} else if (args.getOpenMode() == OpenMode.Silent) {
						FutureUtils.completeAsError(
								future,
								"Were unable to login silently as no valid login information was present"
						);

						// Silent mode never falls back to the interactive widget
						return;
					}
				}

				if (localHasValidSavedLoginToken) {
					return;
				}

				// The widget starts only after the proxy activity reports that it is open, and its
				// result comes back through onProxyActivityClosed.
				ProxyActivity.open(activity, new ProxyActivity.IListener() {
					@Override
					public void onProxyActivityOpened(Activity activity) {
						watch.stop(false, "Opened a proxy activity for authentication widget", Logger::debug);

						// A null locale in Args is passed to XLogin as null.
						var locale = Optional.ofNullable(args.getLocale())
								.map(LocaleInfo::toString)
								.orElse(null);

						XLogin.startAuthWithPrivonorWidget(activity, new StartPrivonorWidgetAuthCallback() {
							@Override
							public void onAuthStarted() {
								Logger.verbose("Authentication widget has been successfully opened.");
								watch.stop(false, "Opened an authentication widget", Logger::debug);
							}

							@Override
							public void onError(Throwable error, String message) {
								FutureUtils.completeAsError(future,
										String.format(
												Locale.getDefault(),
												"Failed to open authentication widget (%s)",
												message
										),
										error
								);
							}
						}, locale);
					}

					@Override
					public void onProxyActivityClosed(ProxyActivity.Result result) {
						watch.stop(false, "Closed the authentication widget's proxy activity", Logger::debug);

						// A null result means the proxy activity closed without one, so the flow
						// fails here instead of calling finishAuthWithPrivonorWidget.
						if (result == null) {
							FutureUtils.completeAsError(future, "Privonor Login activity closed unexpectedly.");
							return;
						}

						XLogin.finishAuthWithPrivonorWidget(activity,
								result.getRequestCode(),
								result.getCode(),
								result.getData(),
								new FinishPrivonorWidgetAuthCallback() {
									@Override
									public void onAuthCancelled() {
										Logger.verbose("Authentication via the widget has been canceled.");
										watch.stop(false, "Authentication widget cancelled", Logger::debug);
										FutureUtils.completeAsError(future, "Authentication using the widget has been canceled.");
									}

									@Override
									public void onAuthError(Throwable error, String message) {
										watch.stop(false, "Authentication widget failed", Logger::debug);
										FutureUtils.completeAsError(future,
												String.format(
														Locale.getDefault(),
														"Authentication using the widget has failed (%s).",
														message
												),
												error
										);
									}

									@Override
									public void onAuthSuccess() {
										Logger.verbose("Authentication using the widget has been successful.");
										watch.stop(false, "Authentication widget succeeded", Logger::debug);
										// As in the refresh flow, the result is built from the
										// current token after success.
										future.complete(makeResultForCurrentToken());
									}
								});
					}
				});
			} catch (Exception error) {
				// Only exceptions thrown while setting up are caught here; failures reported later
				// by the callbacks complete the future themselves.
				final var errMsg = "Failed to start a proxy activity for the authentication widget.";

				Logger.errorD(errMsg, error);
				FutureUtils.completeAsError(future, errMsg, error);
			}
		});

		// Returned at once and completed later by whichever branch above runs;
		// CompletableFuture.complete ignores any completion after the first.
		return future;
	}
}

/*
 * Keeps one user's authentication state against AuthManager: client credentials, a session object
 * and an optional TokenSavingListener. Each instance registers itself as an AuthManager listener
 * when constructed. It ignores callbacks whose user id differs from its own, copies matching
 * results into its session and forwards them to the listener. A refresh failure caused by
 * SessionAuthException becomes a LogoutTask on the shared EXECUTOR instead. The nested ApiRequest
 * tasks revoke, reload or wait for a session, each holding the monitor of the AuthRequest they
 * wrap, so they run one at a time per instance.
 */
package app.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AuthRequest extends BoxObject implements AuthManager.SessionListener {

  public String clientKey;
  public String clientId;
  public String clientSecret;

  public Context context;
  public String userId;
  public TokenSavingListener listener;

  /**
   * Static, so logout tasks from every instance share this one pool.
   */
  public static final ThreadPoolExecutor EXECUTOR = Utils2.newThreadPool(1, 20, 3600L, TimeUnit.SECONDS);

  /**
   * Not null once a constructor finishes: it is either the stored session found by auth code or a
   * fresh AuthResult. Callbacks and tasks pass it to AuthResult.copyFrom with the new result
   * instead of reassigning it.
   */
  protected AuthManager.AuthResult session;
  public String clientPackage;

  public AuthRequest(Context context, String userId) {
    // Uses the BoxConfig client id, secret and key with no auth code.
    this(context, null, BoxConfig.clientId, BoxConfig.clientSecret, BoxConfig.clientKey);
    // Set after delegating, because the delegated constructor nulls userId whenever it creates a
    // fresh session; with a null userId, isSessionOf rejects every callback.
    this.userId = userId;
  }

  /**
   * Throws RuntimeException before touching any other state when clientId or clientSecret is
   * empty.
   */
  public AuthRequest(Context context, String authCode, String clientId, String clientSecret, String clientKey) {
    this.clientPackage = "com.box.sdk.android";
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.clientKey = clientKey;

    boolean clientIdIsEmpty = Utils2.isEmpty(this.clientId);
    if (clientIdIsEmpty || Utils2.isEmpty(this.clientSecret)) {
      throw new RuntimeException("Session must have a valid client id and client secret specified.");
    } else {
      this.context = context;
      // A passed auth code looks up the stored session saved under it.
      boolean authCodeIsEmpty = Utils2.isEmpty(authCode);
      if (!authCodeIsEmpty) {
        // loadSession may return null, which falls through to the fresh-session branch below.
        this.session = AuthManager.getInstance().loadSession(authCode, context);
        this.userId = null;
      }

      // Reached with no auth code, or when no stored session was found for it; userId is then
      // cleared in either case.
      if (this.session == null) {
        this.userId = null;
        this.session = new AuthManager.AuthResult();
      }

      this.session.setClientId(clientId);
      boolean forceDebugLogging = false;

      try {
        // With a null context or package manager, debug logging stays off.
        if (this.context != null && this.context.getPackageManager() != null) {
          PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
          // Debug logging follows whether the host app is built debuggable.
          forceDebugLogging = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
      } catch (PackageManager.NameNotFoundException e) {
      }

      // BoxConfig.debug is static, so the most recently constructed instance sets it for all.
      BoxConfig.debug = forceDebugLogging;
      // Registration comes last, so any callback already finds a non-null session.
      AuthManager.getInstance().addListener((AuthManager.SessionListener) this);
    }
  }

  /**
   * All three of session, its user and this.userId must be non-null and the ids equal. For
   * example, userId "42" matches a session whose user id is "42"; a null userId matches nothing.
   */
  private boolean isSessionOf(AuthManager.AuthResult session) {
    return session != null && session.getUser() != null && this.userId != null && this.userId.equals(session.getUser().getId());
  }

  /**
   * Null until a user has been set on the session, which the tasks below check before doing work.
   */
  public final User getUser() {
    return this.session.getUser();
  }

  @Override
  public final void onSessionAuthenticated(AuthManager.AuthResult sessionInfo) {
    if (this.isSessionOf(sessionInfo)) {
      AuthManager.AuthResult.copyFrom(this.session, sessionInfo);
      if (this.listener != null) {
        this.listener.onSessionAuthenticated(sessionInfo);
      }
    }
  }

  @Override
  public final void onSessionFailure(AuthManager.AuthResult sessionInfo, Exception ex) {
    // Also forwards failures that carry no session when this instance has no user yet, so an
    // unbound instance still hears about a failed first login.
    if (this.isSessionOf(sessionInfo) || sessionInfo == null && this.userId == null) {
      if (this.listener != null) {
        this.listener.onSessionFailure(sessionInfo, ex);
      }
    }
  }

  public final AuthManager.AuthResult getSession() {
    return this.session;
  }

  @Override
  public final void onSessionRefreshed(AuthManager.AuthResult sessionInfo) {
    if (this.isSessionOf(sessionInfo)) {
      AuthManager.AuthResult.copyFrom(this.session, sessionInfo);
      if (this.listener != null) {
        this.listener.onSessionRefreshed(sessionInfo);
      }
    }
  }

  @Override
  public final void onRefreshFailed(AuthManager.AuthResult sessionInfo, Exception ex) {
    if (this.isSessionOf(sessionInfo)) {
      // An auth error ends the session by revoking it in the background; any other exception is
      // only reported to the listener.
      if (ex instanceof AuthManager.SessionAuthException) {
        LogoutTask task = new LogoutTask(this);
        ExecutionTask request = new ExecutionTask<>(task.type, task);
        EXECUTOR.submit(request);
      } else if (this.listener != null) {
        this.listener.onRefreshFailed(sessionInfo, ex);
      }

    }
  }

  static final class LogoutTask extends ApiRequest {
    private AuthRequest boxSession;

    public LogoutTask(AuthRequest boxSession) {
      super(null, " ", null);
      this.boxSession = boxSession;
    }

    private AuthRequest revokeSession() throws ApiException {

      // Same monitor as RefreshTask and BlockingSessionRefresher, so these tasks never interleave
      // on one AuthRequest.
      synchronized (boxSession) {
        // With no user there is nothing to revoke; the instance is returned unchanged.
        if (boxSession.getUser() != null) {
          // Unregistered first, so this instance stops reacting to AuthManager callbacks before
          // its session is revoked.
          AuthManager.getInstance().removeListener(boxSession);
          boxSession.getSession().revoke();
        }
      }
      return boxSession;

    }

    @Override
    public final BoxObject getAuthRequest() throws ApiException {
      return this.revokeSession();
    }
  }

  public static final class RefreshTask extends ApiRequest {
    private AuthRequest boxSession;

    public RefreshTask(AuthRequest boxSession) {
      super(null, " ", null);
      this.boxSession = boxSession;
    }

    private AuthRequest refreshOrFail() throws ApiException {
      synchronized (boxSession) {
        if (boxSession.getUser() != null) {
          AuthManager.getInstance().removeListener(boxSession);
          // Reloads the stored session by user id, not by auth code as the constructor does, and
          // copies it into the existing session object.
          AuthManager.AuthResult session = AuthManager.getInstance().loadSession(boxSession.userId, boxSession.context);
          AuthManager.AuthResult.copyFrom(boxSession.session, session);
        }
      }
      return boxSession;
    }

    @Override
    public final BoxObject getAuthRequest() throws ApiException {
      return this.refreshOrFail();
    }
  }


  public static final class BlockingSessionRefresher extends ApiRequest implements AuthManager.SessionListener {
    final AuthRequest boxSession;

    private final boolean forced;
    /**
     * Created fresh for each wait; only onSessionFailure and onSessionRefreshed count it down.
     */
    private CountDownLatch refreshLatch;

    public BlockingSessionRefresher(AuthRequest boxSession, boolean force) {
      super(null, " ", null);
      this.boxSession = boxSession;
      this.forced = false;
    }

    /**
     * Three cases: with no user it listens and waits; with a user and a stored session it copies
     * at once without waiting; with a user but nothing stored it clears the user and waits. The
     * caller's thread holds boxSession's monitor for the whole wait.
     */
    private AuthRequest refreshSession() {
      synchronized (boxSession) {
        if (boxSession.getUser() == null) {
          AuthManager.getInstance().addListener(this);
          awaitRefresh(false);
        } else {
          AuthManager.AuthResult loadedSession = AuthManager.getInstance().loadSession(boxSession.userId, boxSession.context);
          if (loadedSession != null) {
            AuthManager.AuthResult.copyFrom(boxSession.session, loadedSession);

          } else {
            // Clearing the user makes getUser return null while the refresh is pending.
            boxSession.session.setUser((User) null);
            awaitRefresh(false);
          }
        }

        return boxSession;
      }
    }

    // Posts the session task to the main thread and blocks until a listener callback releases the latch.
    private void awaitRefresh(boolean force) {
      // The latch is created before the task is posted, so a callback triggered by that task
      // counts down this latch and not an older one.
      refreshLatch = new CountDownLatch(1);
      Handler handlerUI = new Handler(Looper.getMainLooper());
      ListenerUnregisterTask task = new ListenerUnregisterTask(this, false);
      handlerUI.post(task);

      try {
        refreshLatch.await();
      } catch (InterruptedException e) {
        // On interrupt it releases the latch and restores the interrupt flag, returning without a
        // refreshed session.
        refreshLatch.countDown();
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Authentication alone does not release a waiting thread.
     */
    @Override
    public final void onSessionAuthenticated(AuthManager.AuthResult sessionInfo) {
    }

    @Override
    public final void onSessionFailure(AuthManager.AuthResult sessionInfo, Exception ex) {
      // A failure releases the waiting thread without copying anything.
      refreshLatch.countDown();
    }

    @Override
    public final void onSessionRefreshed(AuthManager.AuthResult sessionInfo) {
      AuthManager.AuthResult.copyFrom(boxSession.session, sessionInfo);
      // userId is bound before forwarding; otherwise boxSession's own isSessionOf check would
      // reject this result and its listener would not hear of it.
      boxSession.userId = sessionInfo.getUser().getId();
      boxSession.onSessionRefreshed(sessionInfo);
      // Released last, so the waiting thread sees the copied session and the updated userId.
      refreshLatch.countDown();
    }

    @Override
    public final void onRefreshFailed(AuthManager.AuthResult sessionInfo, Exception ex) {
    }

    @Override
    public final BoxObject getAuthRequest() {
      return this.refreshSession();
    }
  }

}

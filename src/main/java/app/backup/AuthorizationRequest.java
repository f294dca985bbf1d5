/*
 * An authorization request whose response type is fixed to "code"; each override calls the
 * AuthRequestBase method and casts its result back, so chained calls keep returning this subtype.
 */
package app.backup;

import java.util.Collection;
import java.util.Collections;

public class AuthorizationRequest extends AuthRequestBase {
    public AuthorizationRequest(String client_id, String redirect_uri) {
        // The single-element set makes "code" the only response type given to the base
        // constructor.
        super(client_id, redirect_uri, Collections.singleton("code"));
    }
    
    @Override
    public Object clone() {
        // Delegates to copy, so clone and copy give the same kind of duplicate.
        return this.copy();
    }
    
    public AuthorizationRequest copy() {
        // The cast throws ClassCastException if the base method returns an object that is not an
        // AuthorizationRequest.
        return (AuthorizationRequest) super.copy();
    }
    
    public AuthorizationRequest setState(String state) {
        return (AuthorizationRequest) super.setState(state);
    }
    
    public AuthorizationRequest putParam(String key, Object value) {
        return (AuthorizationRequest) super.putParam(key, value);
    }
    
    public AuthorizationRequest setScopes(Collection<String> scopes) {
        return (AuthorizationRequest) super.setScopes(scopes);
    }
    
    public AuthorizationRequest addScope(String scope) {
        return (AuthorizationRequest) super.addScope(scope);
    }
    
    public AuthorizationRequest addScopes(Collection<String> scopes) {
        return (AuthorizationRequest) super.addScopes(scopes);
    }
}

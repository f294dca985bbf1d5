/*
 * Token request flow whose Builder presets a default transport and a fixed token server URL, with
 * client credentials, JSON factory, transport and client secrets applied through the base builder.
 * setTokenServerUrl is routed through setAuthServerUrl, which requires a JSON factory, transport
 * and client secrets to be set whenever the URL is not null. buildToken only delegates to the base
 * class.
 */
package app.backup;

import java.io.UnsupportedEncodingException;

public final class OAuthFlow extends TokenRequestBase
{
    public OAuthFlow() {
        this(new Builder());
    }
    
    protected OAuthFlow(final Builder builder) {
        super(builder);
        // The argument is the constant true, so this check always passes.
        Validations.Codec.checkState(true);
    }
    
    @Override
    protected final TokenResponse buildToken() throws UnsupportedEncodingException, TokenException {
        return super.buildToken();
    }
    
    @Override
    public final TokenRequestBase setTokenServerUrl(final String s) {
        return this.setAuthServerUrl(s);
    }
    
    public final OAuthFlow setRedirectUrl(final String s) {
        return (OAuthFlow)super.applyRedirectUrl(s);
    }
    
    public final OAuthFlow setAuthServerUrl(final String s) {
        if (s != null) {
            // A null URL skips the check and is passed on to the base class as it is.
            Validations.Codec.checkArgument(this.jsonFactory != null && this.transport != null && this.clientSecrets != null, "Please use the Builder and call setJsonFactory, setTransport and setClientSecrets");
        }
        return (OAuthFlow)super.setTokenServerUrl(s);
    }
    
    public static final class Builder extends TokenRequestBase.Builder
    {
        public Builder() {
            super(DefaultTransport.create());
            final Builder builder = (Builder)super.applyTokenServerUrl("https://accounts.google.com/o/oauth2/token");
        }
        
        public final Builder setClientCredentials(final String s, final String s2) {
            // Wraps the two strings in an AuthCodeRequest; this builder is returned, not the cast
            // result.
            final Builder builder = (Builder)super.applyClientCredentials(new AuthCodeRequest(s, s2));
            return this;
        }
        
        public final OAuthFlow build() {
            return new OAuthFlow(this);
        }
        
        public final Builder setJsonFactory(final JsonFactory jsonFactory) {
            return (Builder)super.applyJsonFactory(jsonFactory);
        }
        
        public final Builder setTransport(final AuthCallback authCallback) {
            return (Builder)super.applyTransport(authCallback);
        }
        
        public final Builder setClientSecrets(final ClientSecrets clientSecrets) {
            return (Builder)super.applyClientSecrets(clientSecrets);
        }
    }
}

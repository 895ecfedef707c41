/*
 * Carries an end-session request and its optional state string as an authorization-management
 * response, serialized to JSON for transport in an Intent. toIntent stores the JSON text under the
 * end-session response extra key. jsonSerialize always writes the request's own JSON, but writes
 * state only when it is not null.
 */
package com.norterio.drivosdk;

import android.content.Intent;

import net.openid.appauth.AuthorizationManagementResponse;
import net.openid.appauth.EndSessionRequest;

import org.json.JSONObject;

public final class EndSessionResponseHolder extends AuthorizationManagementResponse {

    public final EndSessionRequest request;
    public final String state;

    public EndSessionResponseHolder(EndSessionRequest request, String str) {
        this.request = request;
        this.state = str;
    }

    @Override
    public final String getState() {
        return this.state;
    }

    @Override
    public final Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra("net.openid.appauth.EndSessionResponse", jsonSerialize().toString());
        return intent;
    }

    @Override
    public final JSONObject jsonSerialize() {
        JSONObject jSONObject = new JSONObject();
        SharedHelpers.putJson(jSONObject, "request", this.request.jsonSerialize());
        SharedHelpers.putIfNotNull(jSONObject, "state", this.state);
        return jSONObject;
    }
}

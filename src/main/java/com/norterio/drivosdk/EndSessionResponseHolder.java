package com.norterio.drivosdk;

import android.content.Intent;

import net.openid.appauth.EndSessionRequest;

import org.json.JSONObject;

public final class EndSessionResponseHolder extends lK {

    public final EndSessionRequest request;
    public final String state;

    public EndSessionResponseHolder(EndSessionRequest request, String str) {
        this.request = request;
        this.state = str;
    }

    @Override // com.norterio.drivosdk.lK
    public final String getState() {
        return this.state;
    }

    @Override // com.norterio.drivosdk.lK
    public final Intent getResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("net.openid.appauth.EndSessionResponse", buildResponseJson().toString());
        return intent;
    }

    public final JSONObject buildResponseJson() {
        JSONObject jSONObject = new JSONObject();
        SharedHelpers.putJson(jSONObject, "request", this.request.jsonSerialize());
        SharedHelpers.putIfNotNull(jSONObject, "state", this.state);
        return jSONObject;
    }
}

package com.norterio.drivosdk;

import android.content.Intent;

import org.json.JSONObject;

public final class EndSessionResponseHolder extends lK {

    public final SessionEndRequest request;
    public final String state;

    public EndSessionResponseHolder(SessionEndRequest request, String str) {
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
        SharedHelpers.putJson(jSONObject, "request", this.request.toJsonObject());
        SharedHelpers.putIfNotNull(jSONObject, "state", this.state);
        return jSONObject;
    }
}

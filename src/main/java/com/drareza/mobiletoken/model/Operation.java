/*
 * Builds one server operation from a JSON object, accepting two payload shapes and recording which
 * one was seen as serverVersion 5 or 3. Missing or unreadable fields fall back to the JsonUtils
 * defaults: an empty string for text and -1 for the id and challenge.
 */
package com.drareza.mobiletoken.model;

import com.drareza.mobiletoken.utilities.JsonUtils;

import org.json.JSONObject;

public class Operation {

    private String description;
    /**
     * Token sync transaction id value.
     */
    private int tokenSyncTransactionId;

    /**
     * Read with getLong, so values beyond the int range are kept.
     */
    private long challenge;

    private int serverVersion;

    private String title;

    public Operation(JSONObject operationJson){

        // The SF_SYNC_TRANSACTION_ID lookup selects the shape: a hit reads the uppercase keys, and
        // otherwise the camelCase keys are used. Both shapes take title from the lowercase key.
        if(JsonUtils.getString(operationJson, "SF_SYNC_TRANSACTION_ID") != ""){
            this.description = JsonUtils.getString(operationJson, "DESCRIPTION");
            this.tokenSyncTransactionId = JsonUtils.getInt(operationJson, "SF_SYNC_TRANSACTION_ID");
            this.challenge = JsonUtils.getLong(operationJson, "CHALLENGE");
            // The version is fixed by the shape that was matched, not read from the payload.
            this.serverVersion = 5;
            this.title = JsonUtils.getString(operationJson, "title");

        } else {

            this.description = JsonUtils.getString(operationJson, "description");
            this.tokenSyncTransactionId = JsonUtils.getInt(operationJson, "tokenSyncTransactionId");
            this.challenge = JsonUtils.getLong(operationJson, "challenge");
            this.serverVersion = 3;
            this.title = JsonUtils.getString(operationJson, "title");
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public int getTokenSyncTransactionId() {
        return tokenSyncTransactionId;
    }

    public void setTokenSyncTransactionId(int tokenSyncTransactionId) {
        this.tokenSyncTransactionId = tokenSyncTransactionId;
    }

    public long getChallenge() {
        return challenge;
    }

    public void setChallenge(long challenge) {
        this.challenge = challenge;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

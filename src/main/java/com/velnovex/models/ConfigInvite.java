/*
 * Ties a configuration owner and a configuration id to an invited user, along with each side's
 * nickname for the other. The accessors only read and put named fields of the Parse object; saving
 * it is left to the caller.
 */
package com.velnovex.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Parse class "ConfigInvite": an invitation to, or a request for, a share of an owner's
 * configuration. The status is stored as the ordinal of InviteStatus, so the order of the
 * constants must not change.
 */
@ParseClassName("ConfigInvite")
public class ConfigInvite extends ParseObject {

    /**
     * Stored positions run from 0 in this order: STATUS_ACCEPTED is stored as 2 and
     * STATUS_DEFAULT_OWNER as 5.
     */
    public enum InviteStatus {
        STATUS_PENDING_INVITE_ACCEPT,
        STATUS_PENDING_REQUEST_ACCEPT,
        STATUS_ACCEPTED,
        STATUS_DENIED,
        STATUS_REVOKED,
        STATUS_DEFAULT_OWNER
    }

    public ParseUser getConfigOwner() {
        return getParseUser("configOwner");
    }

    public void setConfigOwner(ParseUser owner) {
        put("configOwner", owner);
    }

    /**
     * Null until someone accepts the invite.
     */
    public ParseUser getUser() {
        return getParseUser("user");
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public InviteStatus getStatus() {
        // Parse's getInt gives 0 for an unset field, so a new invite reads as
        // STATUS_PENDING_INVITE_ACCEPT. A stored number outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        return InviteStatus.values()[getInt("status")];
    }

    public void setStatus(InviteStatus status) {
        put("status", status.ordinal());
    }

    public String getConfigId() {
        return getString("configId");
    }

    public void setConfigId(String configId) {
        put("configId", configId);
    }

    /**
     * The owner's name for the invited user.
     */
    public String getUserNickName() {
        return getString("userNickName");
    }

    public void setUserNickName(String nickName) {
        put("userNickName", nickName);
    }

    /**
     * The invited user's name for the owner's network.
     */
    public String getOwnerNickName() {
        return getString("ownerNickName");
    }

    public void setOwnerNickName(String nickName) {
        put("ownerNickName", nickName);
    }
}

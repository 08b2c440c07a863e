/*
 * Immutable value holder for one in-app message. Its ten fields are set once in the constructor,
 * and equality plus a matching hash cover all of them. ForcedActionViewModel reads id,
 * isForceToDoAction and action from it to pick the forced action to expose. Any of the six strings
 * may be null, and equals, hashCode and toString all accept that.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.Intrinsics;

public final class InAppMessageModel {
    private final String action;
    private final String body;
    private final String buttonName;
    private final String createdAt;
    private final boolean forceToDoAction;
    private final int id;
    private final boolean isDismissible;
    private final boolean isSeen;
    private final String title;
    private final String type;

    public InAppMessageModel(int id, boolean forceToDoAction, boolean isDismissible, boolean isSeen, String type, String createdAt, String title, String body, String buttonName, String action) {
        // Values are stored as given, with no validation.
        this.id = id;
        this.forceToDoAction = forceToDoAction;
        this.isDismissible = isDismissible;
        this.isSeen = isSeen;
        this.type = type;
        this.createdAt = createdAt;
        this.title = title;
        this.body = body;
        this.buttonName = buttonName;
        this.action = action;
    }

    public final String getAction() {
        return this.action;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final boolean isForceToDoAction() {
        return this.forceToDoAction;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * Equal only when every one of the ten fields matches. Intrinsics.areEqual treats two null
     * strings as equal and never calls equals on a null.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof InAppMessageModel) {
                InAppMessageModel inAppMessageModel = (InAppMessageModel) obj;
                if (this.id == inAppMessageModel.id && this.forceToDoAction == inAppMessageModel.forceToDoAction && this.isDismissible == inAppMessageModel.isDismissible && this.isSeen == inAppMessageModel.isSeen && Intrinsics.areEqual((Object) this.type, (Object) inAppMessageModel.type) && Intrinsics.areEqual((Object) this.createdAt, (Object) inAppMessageModel.createdAt) && Intrinsics.areEqual((Object) this.title, (Object) inAppMessageModel.title) && Intrinsics.areEqual((Object) this.body, (Object) inAppMessageModel.body) && Intrinsics.areEqual((Object) this.buttonName, (Object) inAppMessageModel.buttonName) && Intrinsics.areEqual((Object) this.action, (Object) inAppMessageModel.action)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean isSeen() {
        return this.isSeen;
    }

    /**
     * Standard 31-multiplier hash over the fields in constructor order: booleans add 1 or 0, null
     * strings add 0, and int overflow simply wraps. Example: id 2 with forceToDoAction true gives
     * (2*31 + 1) * 31 = 1953 before isDismissible is added.
     */
    public int hashCode() {
        int idHash = this.id * 31;
        boolean forceToDoAction = this.forceToDoAction;
        int forceToDoActionHash = forceToDoAction ? 1 : 0;
        if (forceToDoAction) {
            forceToDoActionHash = 1;
        }
        int afterForceToDoAction = (idHash + forceToDoActionHash) * 31;
        boolean isDismissible = this.isDismissible;
        int isDismissibleHash = isDismissible ? 1 : 0;
        if (isDismissible) {
            isDismissibleHash = 1;
        }
        int afterIsDismissible = (afterForceToDoAction + isDismissibleHash) * 31;
        boolean isSeen = this.isSeen;
        int isSeenHash = isSeen ? 1 : 0;
        if (isSeen) {
            isSeenHash = 1;
        }
        int afterIsSeen = (afterIsDismissible + isSeenHash) * 31;
        String type = this.type;
        // Remains 0 when action is null.
        int actionHash = 0;
        int afterType = (afterIsSeen + (type != null ? type.hashCode() : 0)) * 31;
        String createdAt = this.createdAt;
        int afterCreatedAt = (afterType + (createdAt != null ? createdAt.hashCode() : 0)) * 31;
        String title = this.title;
        int afterTitle = (afterCreatedAt + (title != null ? title.hashCode() : 0)) * 31;
        String body = this.body;
        int afterBody = (afterTitle + (body != null ? body.hashCode() : 0)) * 31;
        String buttonName = this.buttonName;
        int afterButtonName = (afterBody + (buttonName != null ? buttonName.hashCode() : 0)) * 31;
        String action = this.action;
        if (action != null) {
            actionHash = action.hashCode();
        }
        return afterButtonName + actionHash;
    }

    public String toString() {
        // Includes title, body and every other field verbatim, so logging it prints the full
        // message text.
        return "InAppMessageModel(id=" + this.id + ", forceToDoAction=" + this.forceToDoAction + ", isDismissible=" + this.isDismissible + ", isSeen=" + this.isSeen + ", type=" + this.type + ", createdAt=" + this.createdAt + ", title=" + this.title + ", body=" + this.body + ", buttonName=" + this.buttonName + ", action=" + this.action + ")";
    }
}

/*
 * Converts the server's nested invitation items into flat rows that the list reads through
 * getters. Each item's ids, unit, invitee and inviter names, pass type, code and used flag are
 * copied one item at a time, keeping the input order.
 */
package com.garnolio.icommunityqrcode.models;

import com.garnolio.icommunityqrcode.apiResponse.InvitationItem;
import com.garnolio.icommunityqrcode.utility.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the invitations list, flattened from the server's invitation item.
 */
public class InvitationItemDto {

    private String id;
    private String unitId;
    private String unitName;
    private String inviteeName;
    private String inviterName;
    private String passType;
    private String invitationCode;
    private int isUsed;

    /**
     * A missing list gives an empty one. The pass type is the invitee's, or a guest gate pass when
     * the server sends none.
     */
    public static List<InvitationItemDto> fromPostDTO(List<InvitationItem> items) {
        List<InvitationItemDto> dtos = new ArrayList<>();
        if (items == null) {
            return dtos;
        }
        // The list itself may be null, but each element must be non-null.
        for (InvitationItem item : items) {
            InvitationItemDto dto = new InvitationItemDto();
            dto.id = item.id;
            dto.unitId = item.unitId;
            dto.unitName = item.unitName;
            // The invitee or inviter may be absent; the name is then null rather than an error.
            dto.inviteeName = item.invitee != null ? item.invitee.name : null;
            dto.inviterName = item.inviter != null ? item.inviter.name : null;
            // An invitee with pass type "visitor" gives "visitor"; an invitee with a null pass
            // type, or no invitee at all, gives GUEST_PASS_TYPE.
            dto.passType = item.invitee != null && item.invitee.passType != null
                    ? item.invitee.passType : Constants.GateKeys.GUEST_PASS_TYPE;
            // The server's code field becomes invitationCode.
            dto.invitationCode = item.code;
            dto.isUsed = item.isUsed;
            dtos.add(dto);
        }
        return dtos;
    }

    public String getId() {
        return id;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getInviteeName() {
        return inviteeName;
    }

    public String getInviterName() {
        return inviterName;
    }

    public String getPassType() {
        return passType;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public int getIsUsed() {
        return isUsed;
    }
}

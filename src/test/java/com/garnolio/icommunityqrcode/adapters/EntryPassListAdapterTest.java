/*
 * Checks EntryPassListAdapter's rows on two invitations parsed with Gson. A used invitation's row
 * is dimmed to alpha 0.2 and its open button disabled. When that row view is passed back as
 * convertView for an unused invitation, it is reused and restored to full alpha, an enabled button
 * and the new unit name.
 */
package com.garnolio.icommunityqrcode.adapters;

import android.view.View;
import android.widget.ListView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.models.InvitationItemDto;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EntryPassListAdapterTest {

    @Test
    public void usedRowsAreDimmedAndARecycledRowTakesTheStateOfItsNewItem() {
        Invitations invitations = new Gson().fromJson("{\"message\":\"success\",\"invites\":["
                + "{\"_id\":\"g3\",\"unit_name\":\"B-201\",\"used\":1,\"invitee\":{\"name\":\"Omar\"}},"
                + "{\"_id\":\"g1\",\"unit_name\":\"A-101\",\"used\":0,\"invitee\":{\"name\":\"Laila\"}}]}", Invitations.class);
        EntryPassListAdapter adapter = new EntryPassListAdapter(RuntimeEnvironment.getApplication());
        adapter.addAll(InvitationItemDto.fromPostDTO(invitations.invitations));
        ListView parent = new ListView(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        assertEquals(0.2f, row.findViewById(R.id.invitation_item).getAlpha(), 0.01);
        assertFalse(row.findViewById(R.id.openInvitation).isEnabled());

        // Passing the used item's row as convertView checks that every state set for it is reset
        // rather than left over.
        View recycled = adapter.getView(1, row, parent);
        assertEquals(row, recycled);
        assertEquals(1f, recycled.findViewById(R.id.invitation_item).getAlpha(), 0.01);
        assertTrue(recycled.findViewById(R.id.openInvitation).isEnabled());
        assertEquals("A-101", ((android.widget.TextView) recycled.findViewById(R.id.unit_number)).getText().toString());
    }
}

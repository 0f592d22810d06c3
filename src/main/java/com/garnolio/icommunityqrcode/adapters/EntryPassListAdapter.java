/*
 * Feeds InvitationItemDto rows into an Android list view from the adapter's own list instead of
 * ArrayAdapter's internal storage, so getCount, getItem and clear all work on that list. Callers
 * fill it with addAll. getView inflates a row or reuses one and keeps its child views in a
 * ViewHolder stored as the row's tag. setViewDefaults then fills the texts, dims used passes and
 * wires the open button to start EntryPassScreen with the pass details as extras.
 */
package com.garnolio.icommunityqrcode.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.EntryPassScreen;
import com.garnolio.icommunityqrcode.models.InvitationItemDto;

import java.util.ArrayList;
import java.util.List;

public class EntryPassListAdapter extends ArrayAdapter<Object> {


    /**
     * Stays null until the first addAll; getCount and getItem treat null as an empty list.
     */
    private List<InvitationItemDto> invitationItems;

    /**
     * Used by the row button to start EntryPassScreen.
     */
    private Context context;

    public EntryPassListAdapter(Context context) {
        super(context, R.layout.invitation_items);
        this.context = context;
    }

    /**
     * Reuses convertView when the list view offers one, so the layout is inflated and its views
     * looked up only for new rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_items, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        InvitationItemDto item = getItem(position);

        setViewDefaults(holder, item);

        return convertView;
    }

    @Override
    public int getCount() {
        return invitationItems == null ? 0 : invitationItems.size();
    }

    @Override
    public InvitationItemDto getItem(int position) {

        if (invitationItems == null) {

            return null;
        }

        // A negative position gives null, but a position past the end still reaches List.get,
        // which throws IndexOutOfBoundsException.
        if (position >= 0) {
            return invitationItems.get(position);
        } else {

            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items are cleared or reordered.
        return position;
    }

    /**
     * Appends after any items already held, duplicates included. It does not notify observers, so
     * the list view shows new rows only after notifyDataSetChanged.
     */
    public void addAll(List<InvitationItemDto> items) {

        if (invitationItems == null) {

            this.invitationItems = new ArrayList<>();
        }

        invitationItems.addAll(items);

    }

    private void setViewDefaults(ViewHolder holder, final InvitationItemDto invitationItem) {

        try {

            holder.invitation.setText(invitationItem.getInviteeName());
            holder.unitName.setText(invitationItem.getUnitName());
            holder.inviterName.setText(invitationItem.getInviterName());

            // Rows are recycled, so both branches set every state explicitly; otherwise a reused
            // row could keep a used pass's dimmed, disabled look. Any getIsUsed above 0, for
            // example 1, gives alpha 0.2.
            if (invitationItem.getIsUsed() > 0) {
                holder.invitationItem.setEnabled(false);
                holder.invitationItem.setClickable(false);
                holder.invitationItem.setAlpha(0.2f);
                holder.openInvitation.setEnabled(false);
            } else {
                holder.invitationItem.setEnabled(true);
                holder.invitationItem.setClickable(true);
                holder.invitationItem.setAlpha(1f);
                holder.openInvitation.setEnabled(true);
            }



            // Set on every bind, so a recycled button launches the item it now shows rather than
            // the one it held before.
            holder.openInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, EntryPassScreen.class);
                    // Starting an activity from a context that is not an Activity requires a new
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle mBundle = new Bundle();
                    // These keys must match what the receiving screen reads from its extras.
                    mBundle.putString("invitee_name", invitationItem.getInviteeName());
                    mBundle.putString("inviter_name", invitationItem.getInviterName());
                    mBundle.putString("unit_name", invitationItem.getUnitName());
                    mBundle.putString("unit_id", invitationItem.getUnitId());
                    mBundle.putString("pass_type", invitationItem.getPassType());
                    mBundle.putString("id", invitationItem.getId());
                    mBundle.putString("invitation_code", invitationItem.getInvitationCode());
                    intent.putExtras(mBundle);
                    context.startActivity(intent);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {

        if (invitationItems != null && !invitationItems.isEmpty()) {
            invitationItems.clear();

        }

    }

    /**
     * Holds a row's child views, found once per inflated row and kept as that row's tag.
     */
    private static class ViewHolder {
        TextView unitName;
        TextView invitation;
        LinearLayout invitationItem;
        TextView inviterName;
        ImageButton openInvitation;

        ViewHolder(View mainView) {
            unitName = mainView.findViewById(R.id.unit_number);
            invitation = mainView.findViewById(R.id.invitation);
            invitationItem = mainView.findViewById(R.id.invitation_item);
            inviterName = mainView.findViewById(R.id.inviterName);
            openInvitation = mainView.findViewById(R.id.openInvitation);

        }
    }
}

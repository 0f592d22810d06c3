/*
 * Lists gate invitations from GatePass.gateInvitations, filtered by unit name. A fetch with an
 * empty filter starts in onCreate; the search button, the keyboard action and pull-to-refresh run
 * it again. A success status replaces the list contents. A 401 refreshes the token and retries
 * with the same filter; other failures show a general error dialog. As a gate callback, the screen
 * plays a disconnection sound when told the gate dropped.
 */
package com.garnolio.icommunityqrcode.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.adapters.EntryPassListAdapter;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.InvitationItemDto;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvitationsScreen extends AbstractActivity implements GatePassManager.IGateCallback {

    EntryPassListAdapter invitationsListAdapter;
    EditText unitNameEditText;
    ListView invitationsListView;
    ProgressBar progressBar;
    Button searchUnit;
    private SwipeRefreshLayout refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitations);
        ImageButton backButton = findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the launcher screen through Utils instead of finishing this activity.
                Utils.navigateToLauncherScreen(getApplicationContext());
            }
        });
        findViewById(R.id.more).setVisibility(View.GONE);
        invitationsListView = findViewById(R.id.invitations);
        unitNameEditText = findViewById(R.id.unit);
        // Created once and reused; each successful fetch clears it before adding the new items.
        invitationsListAdapter = new EntryPassListAdapter(getApplicationContext());
        progressBar = findViewById(R.id.progressBar);
        searchUnit = findViewById(R.id.search);
        refresh = findViewById(R.id.pull_to_refresh);
        refresh.setOnRefreshListener(() -> {
            // Pull-to-refresh filters only when the text is longer than one character. For
            // example, "A" fetches with "" while "A1" fetches with "A1". The search button and
            // keyboard send any length.
            if (unitNameEditText.getText().toString().length() > 1) {
                fetchGateInvitations(unitNameEditText.getText().toString());
            } else {
                fetchGateInvitations("");
            }
        });

        searchUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchGateInvitations(unitNameEditText.getText().toString());
            }
        });

        unitNameEditText.setOnEditorActionListener(onEditorActionListener);
        fetchGateInvitations("");
    }

    TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {

        // The soft keyboard's action comes with no key event.
        if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN) || (event.getAction() == KeyEvent.KEYCODE_ENTER)) {

            // Each accepted event fetches with the field's current text; returning true consumes
            // the action.
            fetchGateInvitations(v.getText().toString());
            return true;
        }
        return false;
    };

    private void fetchGateInvitations(final String unitName) {

        // Both callbacks hide this spinner and stop the pull-to-refresh indicator.
        progressBar.setVisibility(View.VISIBLE);
        GatePass.gateInvitations(unitName, true, new Callback<Invitations>() {
            @Override
            public void success(Invitations invitations, Response response) {
                progressBar.setVisibility(View.GONE);
                refresh.setRefreshing(false);
                // A response whose status is not Constants.STATUS_SUCCESS leaves the current list
                // unchanged and shows an error dialog.
                if (invitations.status.equals(Constants.STATUS_SUCCESS)) {
                    setInvitationsData(invitations);
                } else {
                    DialogHelper.showDialog(getString(R.string.general_error), InvitationsScreen.this, false, true, false, true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                refresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // On 401, a successful token refresh repeats the fetch with the same unitName. A
                // failed refresh shows a toast and opens login after 2 seconds.
                if (ApiErrorHandler.getHttpStatusCode(error, InvitationsScreen.this, getApplicationContext(), false, false) == 401) {
                    Utils utils = new Utils(getApplicationContext());
                    utils.refreshToken(new Callback<User>() {
                        @Override
                        public void success(User refreshToken, Response response) {
                            fetchGateInvitations(unitName);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            Utils utils = new Utils(getApplicationContext());
                            new Handler().postDelayed(() -> utils.navigateToLoginScreen(), 2000);
                        }
                    });
                } else {
                    DialogHelper.showDialog(getString(R.string.general_error), InvitationsScreen.this, false, true, false, true);

                }
            }
        });
    }

    private  void setInvitationsData(Invitations invitations){
        // Reset first so an earlier empty result does not persist. For example, 0 invitations
        // shows the empty view, while 3 hide it.
        findViewById(R.id.noInvitations).setVisibility(View.GONE);
        if (invitations.invitations.size() < 1) {
            findViewById(R.id.noInvitations).setVisibility(View.VISIBLE);
        }
        // Cleared before adding so results replace the previous ones instead of appending.
        invitationsListAdapter.clear();
        List<InvitationItemDto> items = InvitationItemDto.fromPostDTO(invitations.invitations);
        invitationsListAdapter.addAll(items);
        // The adapter is set again after each fetch even though it is the same instance.
        invitationsListView.setAdapter(invitationsListAdapter);

    }

    @Override
    public void onGateConnected() {

    }

    @Override
    public void onGateDisconnected() {
        // Posted to the UI thread; the sound is skipped if the activity is already closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", InvitationsScreen.this);
                }
            }
        });

    }
}

/*
 * Builds one row of the account list from the item_main_list layout and keeps its child views in
 * public fields for the listeners to drive. Wiring depends on the account type. Sync accounts hide
 * the expander and react to a click on the name. Other accounts expand on an expander or name
 * click and copy the token on a long press. Every listener shares the row's AccountViewState,
 * which holds expanded, editMode, pendingExit, passcode and the attempt count. The edit button
 * toggles edit mode through showOptionsDialog, and the options dialog enters it through
 * enterEditMode.
 */
package app.account.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.AccordeonHelper;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.mobiletoken.views.ProgressBarView;
import com.drareza.vumobiletoken.R;

import app.dialogs.OptionsDialog;
import app.state.AccountViewState;

public final class AccountItemView extends FrameLayout {

    public final AccountViewState data;
    public TextView nameView;
    public LinearLayout expandedContent;
    public TextView tokenView;
    public ProgressBarView progressBar;
    public Button expanderButton;
    public Button editButton;
    public LinearLayout moveContainer;

    /**
     * The host is cast to MainActivity both for the FrameLayout context and for inflation, so any
     * other host throws ClassCastException here.
     */
    public AccountItemView(Account account, Host host, AccountViewState data) {
        super((MainActivity)host);
        MainActivity activity = (MainActivity)host;
        this.data = data;

        // The layout is inflated without a parent, so the root's XML layout params are not
        // applied; addView at the end makes the tree this frame's child.
        View view = View.inflate(activity, R.layout.item_main_list, null);
        this.nameView = (TextView)view.findViewById(R.id.main_item_account);
        this.expandedContent = (LinearLayout)view.findViewById(R.id.main_item_accordeaon_content);
        LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.main_item_main_layout);
        this.tokenView = (TextView)view.findViewById(R.id.main_item_token);
        this.progressBar = (ProgressBarView)view.findViewById(R.id.main_item_progress_bar);
        this.expanderButton = (Button)view.findViewById(R.id.main_item_expander);
        this.editButton = (Button)view.findViewById(R.id.main_item_edit_small);
        this.moveContainer = (LinearLayout)view.findViewById(R.id.main_item_move_content_layout);
        Button buttonMoveUp = (Button)view.findViewById(R.id.main_item_move_up);
        Button buttonMoveDown = (Button)view.findViewById(R.id.main_item_move_down);

        this.nameView.setText(account.getName());

        // equals is called on getType(), so the type must not be null. Sync rows get no long-click
        // copy listener.
        if(account.getType().equals(AccountType.SYNC)) {
            this.expanderButton.setVisibility(INVISIBLE);
            this.nameView.setOnClickListener(new AccountClickListener(this, host, account, 0));
        } else {
            View.OnClickListener clickListener = new AccountClickListener(this, host, account, 1);
            this.expanderButton.setOnClickListener(clickListener);
            this.nameView.setOnClickListener(clickListener);
            mainLayout.setOnLongClickListener(new CopyTokenLongClickListener(this, host));
        }

        // The three-argument constructor yields type 2, which routes edit-button clicks to
        // showOptionsDialog.
        this.editButton.setOnClickListener(new AccountClickListener(this, account, host));
        buttonMoveUp.setOnClickListener(new MoveClickListener(host, account, 0));
        buttonMoveDown.setOnClickListener(new MoveClickListener(host, account, 1));

        addView(view);
    }

    public AccountViewState getData() {
        return this.data;
    }

    public void setPasscode(String passcode) {
        this.data.passcode = passcode;
    }

    public String getPasscode() {
        return this.data.passcode;
    }

    public void setAccountName(String name) {
        this.nameView.setText(name);
    }

    public int getPasswordAttempts() {
        return this.data.passwordAttempts;
    }

    /**
     * While VU_DURATION - progress is under 500, the token fades in over 500 ms in black and the
     * bar resets. Otherwise, for progress up to 5500, values strictly between 4500 and 5500 give
     * black text in alert mode, and values strictly between 1500 and 2500 give red text in alert
     * mode. Other values up to 5500 keep the current colour and mode. Above 5500 the text is black
     * and the bar resets. The bar value is set in every case: 2000 turns red, while 3000 changes
     * only the bar value.
     */
    public void setProgress(long progress) {
        if(Constants.VU_DURATION - progress < 500) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(500);
            tokenView.setTextColor(Color.BLACK);
            tokenView.startAnimation(anim);
            progressBar.reset();
        } else if (progress <= 5500) {
            if(progress > 4500 && progress < 5500) {
                tokenView.setTextColor(Color.BLACK);
                progressBar.setInAlertMode();
            } else if(progress > 1500 && progress < 2500) {
                tokenView.setTextColor(Color.RED);
                progressBar.setInAlertMode();
            }
        } else {
            tokenView.setTextColor(Color.BLACK);
            progressBar.reset();
        }
        progressBar.setProgress(progress);
    }

    /**
     * Entering edit mode swaps the expander for the move buttons and shows the accept icon.
     * Leaving it restores them and either collapses the row, if pendingExit was set, or hides the
     * edit button. editMode is stored last, after the views are changed.
     */
    private void setInEditMode(boolean enabled) {
        AccountViewState data = getData();
        if (enabled) {
            this.expanderButton.setVisibility(View.INVISIBLE);
            this.moveContainer.setVisibility(VISIBLE);
            this.editButton.setBackgroundResource(R.drawable.ic_action_accept);
        } else {
            this.expanderButton.setVisibility(View.VISIBLE);
            this.moveContainer.setVisibility(GONE);
            this.editButton.setBackgroundResource(R.drawable.ic_action_edit);
            if(data.pendingExit) {
                AccordeonHelper.collapse(this.expandedContent, this.editButton, this.editButton);
                this.expanderButton.setBackgroundResource(R.drawable.ic_action_expand);
                data.expanded = false;
                tokenView.setTextColor(Color.BLACK);
                progressBar.reset();
                data.pendingExit = false;
            } else {
                this.editButton.setVisibility(View.INVISIBLE);
            }
        }
        data.editMode = enabled;
    }

    /**
     * In edit mode the edit button works as accept and only leaves edit mode. Otherwise it opens a
     * non-cancelable options dialog: a passcode-encoded account gets callback type 0 and dialog
     * mode 1, and any other account gets type 1 and mode 2.
     */
    public static void showOptionsDialog(final Account account, final AccountItemView itemView, final Host host) {
        if (itemView.getData().editMode) {
            itemView.setInEditMode(false);
        } else {
            OptionsDialog optionsDialog;
            if (account.isPasscodeEncodedSeed()) {
                OptionsDialogCallback callback = new OptionsDialogCallback(itemView, host, account, 0);
                optionsDialog = new OptionsDialog();
                optionsDialog.callback = callback;
                optionsDialog.mode = 1;
            } else {
                OptionsDialogCallback callback = new OptionsDialogCallback(itemView, host, account, 1);
                optionsDialog = new OptionsDialog();
                optionsDialog.callback = callback;
                optionsDialog.mode = 2;
            }
            optionsDialog.setCancelable(false);
            optionsDialog.show(((MainActivity) host).getSupportFragmentManager(), "OptionsDialog");
        }
    }

    /**
     * Static entry point for the private setInEditMode; OptionsDialogCallback calls it to start
     * reordering.
     */
    public static void enterEditMode(AccountItemView itemView) {
        itemView.setInEditMode(true);
    }

    /**
     * Starts no timer; AccountClickListener calls TimerRegistry right after this.
     */
    public void expand() {
        final LinearLayout expandedContent = this.expandedContent;
        final Button buttonToHide = editButton;

        // Grows the content while the edit button fades out and back in.
        AccordeonHelper.expand(expandedContent, buttonToHide, buttonToHide);
        expanderButton.setBackgroundResource(R.drawable.ic_action_collapse);
        data.expanded = true;
    }
}

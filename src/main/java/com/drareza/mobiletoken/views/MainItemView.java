/*
 * A FrameLayout row for one account in the main list. It inflates item_main_list, shows the
 * account name, and wires taps, long-presses and the edit, move-up and move-down buttons to a
 * MainItemViewHolder, which receives every account action. Per-row state lives in the shared
 * MainItemData: expanded, edit mode, counter finished, passcode and password attempts. The
 * listeners read that state at click time. In the other direction, callers drive the display
 * through expand, collapse, showNextPin, setProgress and finishHotp. SYNC accounts get a
 * sync-on-tap name and no expander or copy gesture.
 */
package com.drareza.mobiletoken.views;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.R;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.model.MainItemData;
import com.drareza.mobiletoken.utilities.AccordeonHelper;

import app.dialogs.OptionsDialog;

import static com.drareza.mobiletoken.utilities.SharedConstants.VU_DURATION;

public class MainItemView extends FrameLayout {
    private MainItemData data;

    private TextView accountName;
    private LinearLayout accordeonContent;
    private TextView token;
    private ProgressBarView progress;
    private Button expander;
    private Button edit;
    private LinearLayout moveContent;

    /**
     * The layout-inflation constructor leaves data and every child view unset; only the
     * three-argument constructor inflates the row and wires its listeners.
     */
    public MainItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores data before initView because the listeners created there read this.data whenever they
     * fire.
     */
    public MainItemView(final Account account, final MainItemViewHolder viewHolder, MainItemData data) {
        super(viewHolder.getViewHolderContext());
        this.data = data;
        initView(account, viewHolder);
    }

    /**
     * Builds the row's views and listeners; it is called once from the constructor, and each call
     * inflates and adds a fresh copy of the layout.
     */
    public void initView(final Account account, final MainItemViewHolder viewHolder) {
        View view = inflate(viewHolder.getViewHolderContext(), R.layout.item_main_list, null);

        accountName = (TextView) view.findViewById(R.id.main_item_account);
        accordeonContent = (LinearLayout) view.findViewById(R.id.main_item_accordeaon_content);
        LinearLayout mainContent = (LinearLayout) view.findViewById(R.id.main_item_main_layout);
        token = (TextView) view.findViewById(R.id.main_item_token);
        progress = (ProgressBarView) view.findViewById(R.id.main_item_progress_bar);
        expander = (Button) view.findViewById(R.id.main_item_expander);
        edit = (Button) view.findViewById(R.id.main_item_edit_small);

        moveContent = (LinearLayout) view.findViewById(R.id.main_item_move_content_layout);
        Button moveUp = (Button) view.findViewById(R.id.main_item_move_up);
        Button moveDown = (Button) view.findViewById(R.id.main_item_move_down);

        accountName.setText(account.getName());

        // SYNC accounts have no accordion: the expander is hidden, tapping the name asks the
        // holder to sync, and no long-press copy is installed.
        if (account.getType().equals(AccountType.SYNC)) {
            expander.setVisibility(View.INVISIBLE);
            accountName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.onMainItemSync(MainItemView.this, account);
                }
            });
        } else {
            // Only reports the tap; the holder decides whether expand or collapse is then called
            // on this view.
            View.OnClickListener expandListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.isExpanded()) {
                        viewHolder.onMainItemCollapsed(MainItemView.this, account);
                    } else {
                        viewHolder.onMainItemExpanded(MainItemView.this, account);
                    }
                }
            };

            expander.setOnClickListener(expandListener);
            accountName.setOnClickListener(expandListener);

            mainContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Copies the current token text only while the row is expanded. Returning
                    // false otherwise leaves the long-press unconsumed.
                    if (data.isExpanded()) {
                        // Below API 11 only the older android.text.ClipboardManager exists; newer
                        // releases use ClipData with the content clipboard.
                        if (Build.VERSION.SDK_INT < 11) {
                            ClipboardManager clipboard = (ClipboardManager)
                                    viewHolder.getViewHolderContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(token.getText());
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                    viewHolder.getViewHolderContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Token", token.getText());
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(viewHolder.getViewHolderContext(), R.string.copied, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    return false;
                }
            });
        }

        // In edit mode the button ends edit mode. Otherwise it opens an options menu whose fourth
        // entry depends on whether the account's seed is passcode-encoded.
        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.isInEditMode()) {
                    setInEditMode(false);
                } else {
                    if (account.isPasscodeEncodedSeed()) {
                        OptionsDialog dialogOptions = new OptionsDialog();
                        dialogOptions.mode = 1;
                        dialogOptions.callback = new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The which indices follow the item order of
                                // accountOptionsHasPasscode: rename, delete, change passcode,
                                // remove passcode.
                                switch (which) {
                                    case 0:
                                        viewHolder.renameAccountOption(MainItemView.this, account);
                                        break;
                                    case 1:
                                        viewHolder.deleteAccountOption(account);
                                        break;
                                    case 2:
                                        viewHolder.addOrModifyPassword(MainItemView.this, account);
                                        break;
                                    case 3:
                                        viewHolder.removePassword(MainItemView.this, account);
                                        break;
                                }
                            }
                        };
                        // A non-cancelable dialog cannot be dismissed with back or an outside tap,
                        // so the user must pick an entry.
                        dialogOptions.setCancelable(false);
                        dialogOptions.show(viewHolder.getViewHolderContext().getSupportFragmentManager(), "OptionsDialog");
                    } else {
                        OptionsDialog dialogOptions = new OptionsDialog();
                        dialogOptions.mode = 2;
                        dialogOptions.callback = new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Same first three actions as the passcode menu; index 3 enters
                                // reorder mode locally instead of calling the holder.
                                switch (which) {
                                    case 0:
                                        viewHolder.renameAccountOption(MainItemView.this, account);
                                        break;
                                    case 1:
                                        viewHolder.deleteAccountOption(account);
                                        break;
                                    case 2:
                                        viewHolder.addOrModifyPassword(MainItemView.this, account);
                                        break;
                                    case 3:
                                        setInEditMode(true);
                                        break;
                                }
                            }
                        };
                        dialogOptions.setCancelable(false);
                        dialogOptions.show(viewHolder.getViewHolderContext().getSupportFragmentManager(), "OptionsDialog");
                    }
                }
            }
        });

        // goUp is true for the up button and false for the down button; the holder does the actual
        // reordering.
        moveUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.moveAccountHolder(account, true);
            }
        });

        moveDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.moveAccountHolder(account, false);
            }
        });

        addView(view);
    }

    /**
     * Entering edit mode swaps the expander for the move buttons and turns the edit icon into an
     * accept icon. Leaving it restores them and also runs any collapse that finishHotp deferred.
     */
    private void setInEditMode(boolean inEdit) {
        if (inEdit) {
            expander.setVisibility(View.INVISIBLE);
            moveContent.setVisibility(View.VISIBLE);
            edit.setBackgroundResource(R.drawable.ic_action_accept);
        } else {
            expander.setVisibility(View.VISIBLE);
            moveContent.setVisibility(View.GONE);
            edit.setBackgroundResource(R.drawable.ic_action_edit);
            // counterFinished is set only by finishHotp while in edit mode, so the collapse
            // skipped there runs here and the flag is then cleared.
            if (data.isCounterFinished()) {
                AccordeonHelper.collapse(accordeonContent, edit, edit);
                expander.setBackgroundResource(R.drawable.ic_action_expand);
                data.setIsExpanded(false);
                token.setTextColor(Color.BLACK);
                progress.reset();
                data.setCounterFinished(false);
            } else {
                edit.setVisibility(View.INVISIBLE);
            }
        }
        // Updated last so that the edit listener sees the new mode on its next click.
        data.setInEditMode(inEdit);
    }

    /**
     * Unlike collapse, this leaves the token colour and the progress bar untouched.
     */
    public void expand() {
        AccordeonHelper.expand(accordeonContent, edit, edit);
        expander.setBackgroundResource(R.drawable.ic_action_collapse);
        data.setIsExpanded(true);
    }

    /**
     * Also restores black token text and resets the progress bar, so a red or alert state does not
     * carry over to the next expand.
     */
    public void collapse() {
        AccordeonHelper.collapse(accordeonContent, edit, edit);
        expander.setBackgroundResource(R.drawable.ic_action_expand);
        data.setIsExpanded(false);
        token.setTextColor(Color.BLACK);
        progress.reset();
    }

    public MainItemData getData() {
        return data;
    }

    public void setAccountName(String accountNameText) {
        accountName.setText(accountNameText);
    }

    public String getPasscode() {
        return data.getPasscode();
    }

    public void setPasscode(String passcode) {
        data.setPasscode(passcode);
    }

    public void setFiveSecondsToEnd() {
        progress.setInAlertMode();
    }

    public void twoSecondsToEnd() {
        token.setTextColor(Color.RED);
    }

    /**
     * Worked cases: 39700 is within 500 of VU_DURATION, so the token fades in over 500 ms. 6000
     * resets to normal. 5000 gives black text in alert mode. 2000 gives red text in alert mode.
     * Values such as 3000, 1000 or exactly 5500, 4500, 2500 or 1500 match no branch and keep the
     * previous colour and alert state.
     */
    public void setProgress(long progressValue) {
        // Fade the token in at the start of a period; switch to alert mode and red text near the end
        if ((VU_DURATION - progressValue) < 500) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            token.setTextColor(Color.BLACK);
            token.startAnimation(anim);
            progress.reset();
        } else {
            if (progressValue > 5500) {
                token.setTextColor(Color.BLACK);
                progress.reset();
            } else {
                if ((progressValue > 4500) && (progressValue < 5500)) {
                    token.setTextColor(Color.BLACK);
                    progress.setInAlertMode();
                } else {
                    if ((progressValue > 1500) && (progressValue < 2500)) {
                        token.setTextColor(Color.RED);
                        progress.setInAlertMode();
                    }
                }
            }
        }
        // Runs in every case, so the bar always shows the new value after any reset or alert
        // switch above.
        progress.setProgress(progressValue);
    }

    /**
     * Ends an HOTP display. In edit mode it only blanks the token and marks counterFinished, so
     * the collapse happens when edit mode is left. Otherwise it collapses at once, with the same
     * steps as collapse.
     */
    public void finishHotp() {
        if (data.isInEditMode()) {
            token.setText("");
            data.setCounterFinished(true);
        } else {
            AccordeonHelper.collapse(accordeonContent, edit, edit);
            expander.setBackgroundResource(R.drawable.ic_action_expand);
            data.setIsExpanded(false);
            token.setTextColor(Color.BLACK);
            progress.reset();
        }
    }

    /**
     * Sets the bar's maximum before setProgress so that the new value is drawn against the new
     * range, with the colour and alert rules applied.
     */
    public void showNextPin(String pin, long max, long progressValue) {
        token.setText(pin);
        progress.setMax(max);
        setProgress(progressValue);
    }

    /**
     * Starts the bar at zero directly, bypassing setProgress, so no fade, colour or alert changes
     * are made.
     */
    public void showNextPin(String pin, long max) {
        token.setText(pin);
        progress.setMax(max);
        progress.setProgress(0L);
    }

    /**
     * Attempt counting is held in MainItemData, so it belongs to the item data rather than to the
     * view instance.
     */
    public void resetPasswordAttempts() {
        data.setPasswordAttempts(0);
    }

    public void incPasswordAttempts() {
        data.increasePasswordAttempts();
    }

    public int getPasswordAttempts() {
        return data.getPasswordAttempts();
    }
}

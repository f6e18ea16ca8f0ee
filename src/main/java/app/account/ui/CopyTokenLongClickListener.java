/*
 * Copies the token text shown in the row to the clipboard under the label "Token" and shows a
 * toast, but only while the row is expanded. AccountItemView attaches it to non-sync rows only.
 */
package app.account.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.state.AccountViewState;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.vumobiletoken.R;

public final class CopyTokenLongClickListener implements View.OnLongClickListener {

	public final AccountItemView itemView;
	public final Host host;
	
	public CopyTokenLongClickListener(AccountItemView itemView, Host host) {
		super();
		this.itemView = itemView;
		this.host = host;
	}

	@Override
	public boolean onLongClick(View view) {
		AccountViewState data = itemView.getData();
		if(data.expanded) {
			MainActivity activity = (MainActivity)host;
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Token", itemView.tokenView.getText());
			clipboard.setPrimaryClip(clip);
			Toast.makeText((MainActivity)host, R.string.copied, Toast.LENGTH_LONG).show();
			return true;
		}
		// A collapsed row returns false, leaving the long press unconsumed so no hidden token is
		// copied.
		return false;
	}
}

/*
 * onCreate only sets up the layout, the type spinner and the save button. The public fields are
 * assigned here, so they stay null until onCreate has run. Everything after the save click happens
 * in the listener, which receives this activity.
 */
package com.drareza.mobiletoken.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import app.ui.BaseTokenActivity;
import app.ui.ManualTokenClickListener;

import java.util.ArrayList;

/**
 * Adds an account from a typed name, key and type. The save button is ManualTokenClickListener
 * kind 0, which returns the account as manualTokenAccount.
 */
public class AddManualTokenActivity extends BaseTokenActivity {
  public EditText nameInput;
  public EditText seedInput;
  public Spinner typeSpinner;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_manual_token);

    setTitle(getResources().getString(R.string.add_account));

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    nameInput = (EditText) findViewById(R.id.manual_token_name);
    seedInput = (EditText) findViewById(R.id.manual_token_key);
    typeSpinner = (Spinner) findViewById(R.id.manual_token_type);

    // Items in AccountType order, so the selected position is the type's code
    ArrayList<String> types = new ArrayList<>();
    for (int description : AccountType.getDescriptions()) {
      types.add(getString(description));
    }
    typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));

    // The listener is attached last, after every field it could read from this activity has been
    // assigned.
    findViewById(R.id.manual_token_save).setOnClickListener(new ManualTokenClickListener(this, 0));
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow acts as back. super still runs, and its result is returned for every item, home
    // included.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }
}

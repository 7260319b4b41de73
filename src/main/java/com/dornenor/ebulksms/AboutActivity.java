/*
 * Shows an about screen whose title gets the installed app version appended, with a toolbar that
 * shows an up arrow and a menu that opens the settings or chat screen. Drawer and shared view
 * setup come from NavDrawerActivity through setupViews. A view click handler opens the
 * notifications screen.
 */
package com.dornenor.ebulksms;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends NavDrawerActivity {
	private Toolbar toolbar;

	private void openNotificationsActivity() {
		Intent intent = new Intent(getApplicationContext(),
				NotificationsActivity.class);
		// If a NotificationsActivity already exists in the task, it is brought to the front
		// instead of a new one being started.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// We need to add position of our menu item  as an extra item in our Intent.
		intent.putExtra("com.dornenor.ebulksms.POSITION", 11);
		startActivity(intent);
	}

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void gotoNotificationsActivity(View view) {
		openNotificationsActivity();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        super.setupViews();
	    TextView pageTitle = findViewById(R.id.page_title);
	    try {
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		    String version = pInfo.versionName;
		    String title = pageTitle.getText().toString();
		    // The version comes from the package's own PackageInfo. For example, a title of
		    // "About" with versionName "1.2" becomes "About v1.2". On any exception, such as a
		    // package lookup failure, the title keeps its layout text.
		    pageTitle.setText(title + " v" + version);
	    } catch (Exception e) {
		    // ignore any errors
	    }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			intent = new Intent(this, SettingsActivity.class);
		} else if (id == R.id.action_chat) {
			intent = new Intent(this, WebviewChatActivity.class);
		} else {
			// Any other item, including the up arrow, is left to the superclass.
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);

		return true;
	}
}

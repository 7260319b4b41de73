/*
 * Gives every activity that extends it a shared navigation drawer. After setting its layout, such
 * an activity calls setupViews, which finds the drawer views, fills the header from the default
 * shared preferences, builds the menu list and creates the toggle. Tapping a row closes the drawer
 * and maps the row position to a screen, a share chooser or a log out. Most screens receive the
 * position in the extra "com.dornenor.ebulksms.POSITION". An activity built on this class reads
 * that extra from its starting intent when it is created or resumed, and checks the matching row.
 * drawerToggle is used by the lifecycle and menu callbacks, so setupViews must run in onCreate
 * before those callbacks fire.
 */
package com.dornenor.ebulksms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Base activity that sets up the navigation drawer: its item list, header and toggle.
 */
public class NavDrawerActivity extends AppCompatActivity {

    /**
     * Navigation drawer listview
     */
    private ListView drawerList;
    /**
     * Taken from the layout in setupViews. The item clicks and the back handling use it to close
     * the drawer.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The activity title captured in setupViews, which is put back on the action bar when the
     * drawer closes.
     */
    private String title;

    private void setupDrawerList() {
        // Row labels. Each index must match the icon at the same index below and the case with the
        // same number in the click switch, so adding or reordering a row means changing all three.
        String[] drawerArray = new String[] {
                "My profile",
                "Send SMS",
                "Buy credit",
                "Upload contacts",
                "Sent messages",
                "Scheduled SMS",
                "Draft messages",
                "Contact groups",
                "Bulk Numbers",
                "Share / Invite friends",
                "Get free credit",
                "Chat with us",
                "About QuickText",
                "Log out"
        };

        // Fourteen icons, one per label; some rows share a drawable.
        DrawerAdapter adapter = new DrawerAdapter(
                this, drawerArray, new int[] {
                R.drawable.ic_action_dock,
                R.drawable.ic_action_edit,
                R.drawable.ic_shopping_cart,
                R.drawable.ic_action_upload,
                R.drawable.ic_action_read,
                R.drawable.ic_action_alarms,
                R.drawable.ic_action_save,
                R.drawable.ic_action_add_group,
                R.drawable.ic_action_add_group,
                R.drawable.ic_action_share,
                R.drawable.ic_shopping_cart,
                R.drawable.ic_action_new_email,
                R.drawable.ic_action_about,
                R.drawable.ic_action_remove
        });



        this.drawerList.setAdapter(adapter);
        this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The drawer is closed before navigating, so it is already shut if this activity
                // comes back to the front.
                drawerLayout.closeDrawers();
                Intent intent = null;

                switch (position) {
                    case 0:
                        intent = new Intent(getApplicationContext(), ProfileActivity.class);
                        // REORDER_TO_FRONT brings an already running instance of the screen
                        // forward instead of stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 1:
                        intent = new Intent(getApplicationContext(), SendsmsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 2:
                        intent = new Intent(getApplicationContext(), PayonlineActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 3:
                        intent = new Intent(getApplicationContext(), SynccontactsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 4:
                        intent = new Intent(getApplicationContext(), SentsmsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 5:
                        intent = new Intent(getApplicationContext(), ScheduledsmsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 6:
                        intent = new Intent(getApplicationContext(), DraftsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 7:
                        intent = new Intent(getApplicationContext(), ContactgroupsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 8:
                        intent = new Intent(getApplicationContext(), BulknumbersActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 9:
                        // Sharing goes through a system chooser for plain text. This case leaves
                        // intent null, so the start at the end of the listener is skipped.
                        String shareText = "I just installed QuickText for sending bulk SMS for weddings, events, and regular text messages. " + "\n\nYou can choose any name you want to show on the receiver's phone and it is cheaper than the standard SMS on your phone. " + "\n\nInstall it from: "+ "\n" + "https://quicktext.example/app";
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I am using QuickText app to send SMS");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        // NO_HISTORY keeps the share activity off the back stack once the user
                        // leaves it.
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        try {
                            startActivity(Intent.createChooser(sendIntent, "Invite using"));
                        }catch (Exception e){
                            // If the chooser cannot be started, the profile screen is opened
                            // instead.
                            AppUtils.startActivityIfNotCurrent(getApplicationContext(), ProfileActivity.class);
                        }

                        break;

                    case 10:
                        Intent verifyintent = new Intent(getApplicationContext(), VerifymobileActivity.class);
                        // NO_HISTORY drops this screen from the back stack when the user leaves
                        // it. The screen is started right here, so intent stays null.
                        verifyintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        verifyintent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        startActivity(verifyintent);

                        break;

                    case 11:
                        intent = new Intent(getApplicationContext(), WebviewChatActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        break;

                    case 12:
                        Intent aboutintent = new Intent(getApplicationContext(), AboutActivity.class);
                        aboutintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        aboutintent.putExtra("com.dornenor.ebulksms.POSITION", position);
                        startActivity(aboutintent);

                        break;

                    case 13:
                        // Account data is cleared and this activity finished before the login
                        // screen opens. NEW_TASK together with CLEAR_TASK empties the task, so
                        // pressing back cannot return to a signed-in screen.
                        AppUtils.clearAccountData(getApplicationContext());
                        finish();
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;

                    default:
                        // A position with no case does nothing.
                        return;
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Highlight the selected list item.
     */
    private void highlightSelectedItem() {
        int position = getIntent().
                getIntExtra("com.dornenor.ebulksms.POSITION", 0);

        drawerList.setItemChecked(position, true);
    }

    private void updateHeaderInfo() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // These lookups run on the activity, so setupViews has to follow setContentView with a
        // layout that contains the header views.
        TextView fullnameText = findViewById(R.id.drawer_header_fullname);
        TextView emailText = findViewById(R.id.drawer_header_email);

        String firstname = sharedPreferences.getString(this.getApplicationContext()
                .getString(R.string.pref_key_firstname), "");
        String lastname = sharedPreferences.getString(this.getApplicationContext()
                .getString(R.string.pref_key_lastname), "");
        String username = sharedPreferences.getString(this.getApplicationContext()
                .getString(R.string.pref_key_username), "");

        // Shows the first and last name separated by a space, and puts the stored username on the
        // email line.
        fullnameText.setText(firstname + " " + lastname);
        emailText.setText(username);
    }

    private void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerOpened(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager)

                        NavDrawerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the soft keyboard when the drawer opens, using the drawer view's window
                // token.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                super.onDrawerOpened(view);
                // While the drawer is open, the title shows the drawer_open string.
                // invalidateOptionsMenu then rebuilds the action bar menu for the new state.
                NavDrawerActivity.this.getSupportActionBar().setTitle(R.string.drawer_open);
                NavDrawerActivity.this.invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the activity title saved by setupViews.
                NavDrawerActivity.this.getSupportActionBar().setTitle(title);
                NavDrawerActivity.this.invalidateOptionsMenu();
            }
        };

        this.drawerToggle.setDrawerIndicatorEnabled(true);
        // Registers the toggle so it hears drawer slides and open and close events.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Call after the content view has been set.
     */
    protected void setupViews() {
        drawerList = findViewById(R.id.left_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Saved before the drawer can change the action bar title.
        title = getTitle().toString();

        // Header first, then the list, then the toggle; the toggle must exist before onPostCreate
        // syncs it.
        updateHeaderInfo();
        setupDrawerList();
        setupDrawerToggle();
    }

    @Override
    public void onBackPressed() {
        // Close the drawer if it is open
        if (this.drawerLayout.isDrawerOpen(Gravity.START) || this.drawerLayout.isDrawerOpen(Gravity.END)) {
            this.drawerLayout.closeDrawers();
        }

        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change on to the toggle so its indicator redraws for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toggle consumes a tap on the home button to open or close the drawer, and other
        // items fall through to the default handling.
        if (drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's restored open or closed state, then checks the
        // current row.
        drawerToggle.syncState();
        highlightSelectedItem();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs again on every resume, so an instance brought forward by REORDER_TO_FRONT checks
        // its row again.
        highlightSelectedItem();
    }
}

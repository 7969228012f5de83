/*
 * Lists the registered accounts from Realm, sorted by company name, in a swipeable list. Tapping a
 * row opens EditAccountActivity for that account. Swiping left reveals a Delete action that
 * removes the account and posts "all" on the Otto bus. The action-bar menu opens
 * AddAccountActivity. A Realm change listener logs each change and redraws the adapter, so writes
 * made here or elsewhere in the same Realm show up in the list.
 */
package com.mivodor.mobile.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.SAApplication;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountListAdapter;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.shared;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

public class AccountsActivity extends LocationAwareActivity {

    private Realm realm;
    private RealmChangeListener<Realm> realmListener;

    private AccountListAdapter adapter;

    /**
     * Holds this activity so the anonymous listeners below, where this means the listener, can
     * reach getLastLocation.
     */
    private AccountsActivity activity;
    private Bus bus;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_accounts);

        activity = this;

        bus = ((SAApplication) this.getApplication()).getBus();

        this.setTitle("Accounts");

        realm = shared.getSafeInstance(this);

        // RealmResults is live, so accounts added or deleted later show up in this same result
        // set; only accounts with registered set to true are included.
        RealmResults<AccountObject> accountObjects = realm.where(AccountObject.class)
                .equalTo("registered", true)
                .sort("companyName", Sort.ASCENDING).findAll();

        final SwipeMenuListView swipeList = findViewById(R.id.listView);

        // Builds the same one-item menu for every row; because Delete is the only item, it arrives
        // as index 0 in the click handler.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(75));
                deleteItem.setTitle("Delete");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        swipeList.setMenuCreator(creator);

        swipeList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The adapter position matches the swiped row, so this is the account whose Delete
                // was tapped.
                AccountObject account = adapter.getItem(position);

                switch (index) {
                    case 0:
                        AccountHelpers.deleteAccount(getApplicationContext(), realm, account, activity.getLastLocation());
                        // Posts the string "all" on the shared bus once deleteAccount has
                        // returned.
                        bus.post("all");
                        break;
                }

                // false : close the menu; true : not close the menu
                return false;
            }
        });

        swipeList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        swipeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountObject account = adapter.getItem(position);
                showAccount(account);
            }
        });

        adapter = new AccountListAdapter(this, R.layout.listview_item_account,
                accountObjects, true);
        swipeList.setAdapter(adapter);

        // Fires after any write committed to this Realm, including the delete above, and redraws
        // the list from the live results.
        realmListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                Crashlytics.log(Log.INFO, TAG, "realm changed");
                adapter.notifyDataSetChanged();
            }
        };

        realm.addChangeListener(realmListener);

    }

    @Override
    public void onDestroy() {
        // Listeners are removed before close so none stays registered on a closed Realm.
        realm.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
    }

    /**
     * Passes the account ID under the "accountID" extra, the key EditAccountActivity reads.
     */
    public void showAccount(AccountObject account) {
        Intent intent;

        intent = new Intent(this, EditAccountActivity.class);

        intent.putExtra("accountID", account.getId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accounts, menu);
        return true;
    }

    /**
     * Only the add-account item starts a screen; any other item is consumed with no action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if(item.getItemId() == R.id.menu_addaccount) {
            Intent intent;
            intent = new Intent(this, AddAccountActivity.class);
            startActivity(intent);
            return true;
        }

        return true;
    }
}

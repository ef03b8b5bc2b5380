package com.prireto.sc3.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cellcrypt.nextgen.R;
import com.prireto.sc3.fragments.CreateGroupFragment;

/**
 * Activity for creating a new group.
 */
public class CreateGroupActivity extends BaseActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the parent method
        super.onCreate(savedInstanceState);
        // set the layout
        setContentView(R.layout.activity_layout);
        /* if a previous instance of the activity exists then there is
         no need to create the fragment as it is restored automatically */
        if (savedInstanceState != null) {
            // Without this return, a second CreateGroupFragment would be added on top of the one
            // the fragment manager already restored, leaving two copies in the same container.
            return;
        }
        // if the layout has the fragment holder container can add the fragment
        if (findViewById(R.id.fragment) != null) {
            // create the fragment instance
            Fragment fragment = new CreateGroupFragment();
            // get the intent and arguments
            fragment.setArguments(getIntent().getExtras());
            // begin a fragment transaction
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // add the fragment to the container
            transaction.add(R.id.fragment, fragment);
            // commit the transaction to execute the add
            transaction.commit();
        }
    }
}

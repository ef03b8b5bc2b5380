package com.prireto.sc3.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cellcrypt.nextgen.R;

/**
 * Base of the older layer's fragments: the hosting screen shows the fragment's title and, when it
 * has a toolbar, lets the fragment set it up.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getTitle();

    public boolean hasNavigationIcon() {
        return false;
    }

    public void setupToolbar(Toolbar toolbar) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(getTitle());
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitle());
            if (hasNavigationIcon()) {
                toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            }
            setupToolbar(toolbar);
        }
    }
}

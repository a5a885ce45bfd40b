package com.welnotra.atool.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnotra.atool.MinorFeature.BlankAudio;
import com.welnotra.atool.R;

/**
 * Main audio tools fragment.
 * Offers entry points to the various audio processing tools.
 */
public class AudioFragment extends Fragment {
    /**
     * Bundle key for the vertical offset; the value written in onSaveInstanceState is read back in
     * onCreateView under the same key.
     */
    private static final String SCROLL_POSITION_KEY = "scroll_position";
    /**
     * Zero means nothing to restore, so onViewCreated skips the scroll when the saved offset is 0.
     */
    private int scrollY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        
        // Restore the scroll position
        if (savedInstanceState != null) {
            scrollY = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        }

        // Set up click listeners
        setupClickListeners(view);
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Restore the scroll position once the view has been created
        if (scrollY > 0) {
            // Posted so the scroll runs after the first layout pass; scrolling before the content
            // is measured has no height to move into.
            view.post(() -> {
                // Looks up android.R.id.content beneath this fragment's view; the scroll only
                // happens when that lookup returns a ScrollView, otherwise nothing is done.
                View scrollView = view.findViewById(android.R.id.content);
                if (scrollView instanceof android.widget.ScrollView) {
                    ((android.widget.ScrollView) scrollView).scrollTo(0, scrollY);
                }
            });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Trigger a layout pass on the scroll view
        fixScrollViewIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the current scroll position
        if (getView() != null) {
            // Same lookup as the restore path; when it does not find a ScrollView no key is
            // written and the restore falls back to 0.
            View scrollView = getView().findViewById(android.R.id.content);
            if (scrollView instanceof android.widget.ScrollView) {
                outState.putInt(SCROLL_POSITION_KEY, ((android.widget.ScrollView)scrollView).getScrollY());
            }
        }
    }
    
    // Requests a new layout of the scroll view
    private void fixScrollViewIfNeeded() {
        if (getView() != null) {
            // The lambda calls getView() again when it runs, so it depends on the view still being
            // attached at that point.
            getView().post(() -> {
                View scrollView = getView().findViewById(android.R.id.content);
                if (scrollView != null) {
                    scrollView.requestLayout();
                }
            });
        }
    }

    // Binds each tool card to its audio list type
    private void setupClickListeners(View view) {
        // Audio playback = type 5
        view.findViewById(R.id.cardAudioPlayBack).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(5)));
            
        // Format conversion = type 0
        view.findViewById(R.id.cardConvert).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(0)));
        
        // Crop audio = type 1
        view.findViewById(R.id.cardCrop).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(1)));
        
        // Speed and pitch = type 2
        view.findViewById(R.id.cardSpeedPitch).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(2, false)));
        
        // Resample = type 3
        view.findViewById(R.id.cardResample).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(3)));
        
        // Mix audio = type 4
        view.findViewById(R.id.cardMix).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(4)));
            
        // Surround sound = type 6
        view.findViewById(R.id.cardSurroundSound).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(6)));
            
        // Metadata = type 7
        view.findViewById(R.id.cardMetaData).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(7)));
            
        
        // Blank audio - shows the generate dialog directly
        view.findViewById(R.id.cardBlankAudio).setOnClickListener(v -> {
            // Any failure while building the dialog is caught and only printed, so a tap that
            // fails leaves the screen unchanged instead of crashing.
            try {
                BlankAudio.showGenerateDialog(requireContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        // Audio split = type 10
        view.findViewById(R.id.cardAudioSplit).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(10)));
        
        // AI speech recognition = type 11
        view.findViewById(R.id.cardAIASR).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(11)));

        // AI audio separation = type 9
        view.findViewById(R.id.cardAIAudioSeparation).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(9)));

        // AI noise reduction = type 8
        view.findViewById(R.id.cardAINoiseReduction).setOnClickListener(v -> 
            navigateToFragment(AudioListFragment.newInstance(8)));
    }
    
    // Replaces the content with the given fragment, adding it to the back stack
    private void navigateToFragment(Fragment fragment) {
        // Replaces whatever sits in android.R.id.content and adds to the back stack with no name,
        // so Back returns to this fragment; commit() is asynchronous, and calling it after state
        // has been saved throws.
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(null)
            .commit();
    }
}

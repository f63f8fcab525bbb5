package com.talleria.rbtpicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talleria.rbtpicker.listeners.DebouncedOnClickListener;
import com.talleria.rbtpicker.model.Rbt;

/**
 * Share overlay shown over the player: the tone's name, a button that hands the tone's shareLink
 * to the system share sheet, and a close button. Closing it, by the button or by Back through
 * RbtPlayerFragment.closeIfShareFragmentIsOpen, lifts the interaction blocker the player turned on
 * when it opened the overlay.
 */
public class ShareFragment extends Fragment {

    private static final String LOG_TAG = ShareFragment.class.getSimpleName();
    private static final String ARG_RBT = "rbt";

    private Rbt tone;

    public ShareFragment() {
        // Required empty public constructor
    }

    public static ShareFragment newInstance(Rbt rbt) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RBT, rbt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tone = getArguments().getParcelable(ARG_RBT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container, false);

        TextView txtToneName = (TextView) rootView.findViewById(R.id.share_tone_name);
        TextView txtSingerName = (TextView) rootView.findViewById(R.id.share_singer_name);
        Button btnShare = (Button) rootView.findViewById(R.id.share_button);
        View btnClose = rootView.findViewById(R.id.share_close);

        if (tone != null) {
            txtToneName.setText(tone.toneName);
            txtSingerName.setText(tone.singerName);
        }
        // Without a link there is nothing to hand over, so the button stays disabled.
        btnShare.setEnabled(tone != null && !TextUtils.isEmpty(tone.shareLink));

        btnShare.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                shareTone();
            }
        });

        btnClose.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                close();
            }
        });

        return rootView;
    }

    /**
     * Opens the system share sheet with the tone's link as plain text and its name as subject.
     */
    private void shareTone() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, tone.toneName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, tone.shareLink);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
    }

    /**
     * The player removes its own overlay, so it also forgets it. An overlay the player does not
     * hold removes itself.
     */
    private void close() {
        RbtPlayerFragment mpf = MainActivity.getMpf();
        if (mpf == null || !mpf.closeIfShareFragmentIsOpen()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).disableGlobalInteractionBlocker();
        }
    }
}

/*
 * Shows the About screen: text from string resources rendered as HTML, a block of clickable links,
 * and a toolbar with a title and menu logo. onCreateView inflates the layout and fills the text
 * views. onActivityCreated, which runs afterwards, then configures the toolbar that onCreateView
 * found. onDestroyView releases the view references so that they do not outlive the destroyed
 * layout.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.views.MenuToolbar;

public class AboutFragment extends BaseFragment {
    private ViewGroup mRootView;
    private ViewGroup mTextContainer;
    private TextView mAboutText;
    private TextView mAboutLinks;
    private TextView mVersionText;
    private MenuToolbar mMenuToolbar;

    /**
     * Returns a new fragment with no arguments, since the screen needs no input.
     */
    public static AboutFragment getInstance() {
        return new AboutFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips toolbar setup when there is no activity or the activity is finishing. mMenuToolbar
        // was assigned in onCreateView, which runs before this callback.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(getString("title_about"));
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        mTextContainer = (ViewGroup) mRootView.findViewById(R.id.about_text_container);

        mAboutText = (TextView) mRootView.findViewById(R.id.about_text);
        // The regex matches a newline character, and each one becomes <br>, because Html.fromHtml
        // would otherwise fold line breaks into spaces; "a\nb" becomes "a<br>b".
        String aboutText = getString("about_text").replaceAll("\\\n", "<br>");
        mAboutText.setText(Html.fromHtml(aboutText));
        // If the rendered text is blank once markup and whitespace are removed, the view is hidden
        // so that it leaves no empty gap.
        if (mAboutText.getText().toString().trim().isEmpty()) {
            mAboutText.setVisibility(View.GONE);
        }

        mAboutLinks = (TextView) mRootView.findViewById(R.id.about_links_text);
        // LinkMovementMethod makes the anchors in the HTML clickable; without it they render as
        // links but ignore taps.
        mAboutLinks.setMovementMethod(LinkMovementMethod.getInstance());
        mAboutLinks.setText(Html.fromHtml(getString("about_links_html")));

        mVersionText = (TextView) mRootView.findViewById(R.id.about_version);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops references to the destroyed views; if the view is rebuilt, onCreateView assigns
        // them again.
        mRootView = null;
        mTextContainer = null;
        mVersionText = null;
        mAboutText = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

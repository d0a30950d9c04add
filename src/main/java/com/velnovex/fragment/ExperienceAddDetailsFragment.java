/*
 * Shows an HTML description of an experience type from the app's assets, with a plus button that
 * creates an experience of that type. setExperience must be called before the view is created,
 * because onCreateView reads the experience's name and class name. Pressing the option pops two
 * screens, creates and saves a new experience, and then opens ExperienceEditFragment on it.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.models.experiences.Experience;

public class ExperienceAddDetailsFragment extends BaseFragment {

    private Experience experience;
    private WebView webView;

    public Experience getExperience() {
        return experience;
    }

    public void setExperience(Experience experience) {
        this.experience = experience;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_experience_add_details, container, false);

        //Set the title of the ACBActivity
        BaseACBActivity.baseActivity().setActionBarTitle(experience.getName());

        //Get the webView
        webView = (WebView)mView.findViewById(R.id.experience_details_webview);
        // A fully transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(0x00000000);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String classNameURL =  "file:///android_asset/" + experience.getClassName() + ".html";
        webView.loadUrl(classNameURL);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Show right switch and make it an add option
        ImageView optionSwitch = (ImageView)((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img);
        // Turns the shared action bar option into the add button for this screen.
        optionSwitch.setVisibility(View.VISIBLE);
        optionSwitch.setImageResource(R.drawable.plus_icon);

    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    @Override
    public void onACBOptionClicked(int item) {
        // The clicked item is not checked, so any option click creates a new experience.
        super.onACBOptionClicked(item);

        //Leave this screen and the one beneath it
        ((BaseACBActivity)getActivity()).popScreen();
        ((BaseACBActivity) getActivity()).popScreen();

        // The configuration is saved as soon as the experience is created, before any editing
        // takes place.
        Experience newExperience = ExperienceManager.sharedManager().createNewExperienceOfType(experience.getExperienceType(), true);
        ConfigManager.sharedManager().saveConfiguration(null);

        //Go to ExperienceEditFragment to edit the Experience
        ExperienceEditFragment frag = new ExperienceEditFragment();
        // The editor is given the newly created experience, not the template shown on this screen.
        frag.setExperience(newExperience);
        ((BaseACBActivity) getActivity()).showNextScreen(frag);
    }
}

/*
 * Builds the about screen. onCreateView only inflates the layout, and onResume does the setup each
 * time the fragment resumes: it shows the installed version name, gives each row the theme's
 * selectable background and attaches click handlers that open in-app screens, an external profile,
 * the store listing or a privacy page chosen by language. The build flavor decides which store
 * listing opens, and whether the profile row and its divider are hidden and the title replaced
 * with the app name. onResume reads getView(), so it depends on onCreateView having returned the
 * inflated layout.
 */
package com.velrozo.muell;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class AboutFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself; the container is still passed so the root gets proper layout params.
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();

        // These lookups, backgrounds and listeners run again on every resume, replacing what the
        // previous resume set.
        LinearLayout btn_contact = (LinearLayout) getView().findViewById(R.id.feedback);
        LinearLayout btn_about = (LinearLayout) getView().findViewById(R.id.more_about);
        LinearLayout btn_facebook = (LinearLayout) getView().findViewById(R.id.facebook);
        LinearLayout btn_rate = (LinearLayout) getView().findViewById(R.id.rate);

        // If the package info can't be read, the error is only printed and the version text keeps
        // whatever the layout holds.
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            TextView versionView = getView().findViewById(R.id.textView2);
            versionView.setText(getString(R.string.AboutFragment_Version) + " " + info.versionName);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Resolving the attribute through the activity's theme yields the themed touch feedback
        // drawable.
        int[] attrs = new int[] { android.R.attr.selectableItemBackground };
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        // Each row gets its own drawable from a separate getDrawable call, since a drawable keeps
        // state such as bounds and pressed state.
        Drawable btn_contactDrawable = ta.getDrawable(0);
        Drawable btn_facebookDrawable = ta.getDrawable(0);
        Drawable btn_rateDrawable = ta.getDrawable(0);
        Drawable btn_aboutDrawable = ta.getDrawable(0);
        // Called only after all four reads, because the TypedArray must not be used once recycled.
        ta.recycle();
        btn_contact.setBackground(btn_contactDrawable);
        btn_facebook.setBackground(btn_facebookDrawable);
        btn_rate.setBackground(btn_rateDrawable);
        btn_about.setBackground(btn_aboutDrawable);

        btn_contact.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), ContactActivity.class);
                getActivity().startActivity(i);
            }
        });
        btn_about.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(i);
            }
        });
        btn_facebook.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //open the profile in the facebook app if it is installed, otherwise in the browser
                try
                {
                    // getPackageInfo throws when the package is not installed, which sends control
                    // to the browser URL in the catch block.
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("fb://profile/100000000000001")));
                }
                catch (Exception e) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/example.page")));
                }
            }
        });
        btn_rate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i;
                i=new Intent("android.intent.action.VIEW");
                // Both sides are lowercased, so the match ignores case: a flavor named
                // "AbfallVRelease" contains "abfallv" and opens that listing.
                if(BuildConfig.FLAVOR.toLowerCase().contains("abfallv".toLowerCase()))
                    i.setData(Uri.parse("market://details?id=com.velrozo.abfallv"));
                else
                    i.setData(Uri.parse("market://details?id=com.velrozo.muell"));
                startActivity(i);
            }
        });

        //The data protection part
        getView().findViewById(R.id.about_data_processing).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String language = Locale.getDefault().getLanguage();
                // Only the exact language code "de" picks the German page, covering any German
                // locale such as de_AT; every other code, including an empty one, gets the other
                // page.
                if(!language.isEmpty() && language.compareTo("de") == 0)
                    //German version
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.iubenda.com/privacy-policy/10000001")));
                else
                    //Other languages
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.iubenda.com/privacy-policy/10000002")));
            }
        });

        //For the AbfallV build, hide the facebook link and show the app name as title
        if(BuildConfig.FLAVOR.toLowerCase().contains("abfallv".toLowerCase()))
        {
            // GONE, unlike INVISIBLE, also frees the space the row and divider took in the layout.
            btn_facebook.setVisibility(View.GONE);
            getView().findViewById(R.id.facebook_divider).setVisibility(View.GONE);
            TextView titleView = getView().findViewById(R.id.textView1);
            titleView.setText(getResources().getString(R.string.app_name));
        }
    }
}

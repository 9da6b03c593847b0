/*
 * Settings screen that takes a quality level from an embedded PopupView and an optional author
 * name, and shows the default page size as a tappable label. onAttach keeps the Context that
 * onCreateView later hands to the PopupView, so attach must come first. The OK button pushes the
 * values into AppConstants and goes back, the label opens PageSizeActivity, and onResume rebuilds
 * the label text from AppConstants and shared preferences.
 */
package com.ixletra.xyimaging.xyscan.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixletra.xyimaging.xyscan.AppConstants;
import com.ixletra.xyimaging.xyscan.PageSizeActivity;
import com.ixletra.xyimaging.xyscan.PopupView;
import com.ixletra.xyimaging.xyscan.R;

public class SaveImageSettingsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach and read in onCreateView, which runs after attach.
     */
    private Context context;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    PopupView popup_view;

    /**
     * Null until onCreateView assigns it, which is why onResume checks it before updating.
     */
    TextView pagesizeText = null;
    SharedPreferences sharedpreferences;
    /**
     * Holds the last '^'-separated list read from preferences.
     */
    String userAddedPageSizes = "";

    public SaveImageSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument Bundle, which the framework keeps across fragment
     * recreation, and onCreate reads them back.
     */
    public static SaveImageSettingsFragment newInstance(String param1, String param2) {
        SaveImageSettingsFragment fragment = new SaveImageSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_save_image_settings, container, false);
        popup_view = new PopupView(context);
        FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.quality_container);
        frameLayout.addView(popup_view);
        EditText edit = (EditText) v.findViewById(R.id.simpleEditText);
        Button fragement_ok = (Button) v.findViewById(R.id.fragement_ok);
        fragement_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quality factor steps by 10 per popup index
                int qualityFactor = (popup_view.picture_size_index + 1) * 10;
                // With picture_size_index 0 the factor is 10, and index 4 gives 50, so each step
                // adds 10.
                AppConstants.changeQualityFactor(qualityFactor);
                String result = edit.getText().toString();
                // An empty author field leaves the current author name unchanged rather than
                // clearing it.
                if(!result.isEmpty()){
                    AppConstants.changeAuthorName(result);
                }
                // Leaves the screen through the host activity's back handling once the settings
                // have been applied.
                getActivity().onBackPressed();
            }
        });

        pagesizeText = (TextView) v.findViewById(R.id.textView_pagesize);
        String pageSizeDefault = "";
        // Indices past the built-in sizes refer to user-added sizes stored in preferences
        if (AppConstants.defaultPageSizeIndex >= AppConstants.pageSizes.length){
            sharedpreferences = getActivity().getSharedPreferences(AppConstants.mypreference, Context.MODE_PRIVATE);
            // If the key is missing, userAddedPageSizes keeps whatever it held before, initially
            // empty, and the label then shows no size.
            if (sharedpreferences.contains(AppConstants.userAddedPageSize))
                userAddedPageSizes = sharedpreferences.getString(AppConstants.userAddedPageSize, "");

            if (!userAddedPageSizes.isEmpty()){
                String[] allSizes = userAddedPageSizes.split("\\^");
                // User entries are '^'-separated and only the text before the first '|' is shown;
                // index pageSizes.length picks the first entry and pageSizes.length + 1 the
                // second.
                pageSizeDefault = allSizes[AppConstants.defaultPageSizeIndex - AppConstants.pageSizes.length].split("\\|")[0];
            }
        }else
            pageSizeDefault = AppConstants.pageSizes[AppConstants.defaultPageSizeIndex].split("\\|")[0];

        pagesizeText.setText("<   " + pageSizeDefault + "   >");
        pagesizeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the page-size screen; the label is refreshed from AppConstants in
                // onResume when this fragment resumes.
                Intent intent = new Intent(getActivity(), PageSizeActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Forwards the Uri only when a listener is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the update when no view has been created yet.
        if (pagesizeText != null) {
            String pageSizeDefault = "";
            // Repeats the lookup from onCreateView so the label follows the current
            // defaultPageSizeIndex on every resume.
            if (AppConstants.defaultPageSizeIndex >= AppConstants.pageSizes.length){
                sharedpreferences = getActivity().getSharedPreferences(AppConstants.mypreference, Context.MODE_PRIVATE);
                if (sharedpreferences.contains(AppConstants.userAddedPageSize))
                    userAddedPageSizes = sharedpreferences.getString(AppConstants.userAddedPageSize, "");

                if (!userAddedPageSizes.isEmpty()){
                    String[] allSizes = userAddedPageSizes.split("\\^");
                    pageSizeDefault = allSizes[AppConstants.defaultPageSizeIndex - AppConstants.pageSizes.length].split("\\|")[0];
                }
            }else
                pageSizeDefault = AppConstants.pageSizes[AppConstants.defaultPageSizeIndex].split("\\|")[0];

            pagesizeText.setText("<   " + pageSizeDefault + "   >");
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

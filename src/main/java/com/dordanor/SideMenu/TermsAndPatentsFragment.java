/*
 * Shows a terms and patents page: the terms memo template has its <LICENSES> placeholder replaced
 * with button entries built from licenses.json, one per project, each linking to its project URL.
 * No action listener is supplied, since these items carry links rather than tags.
 */
package com.dordanor.SideMenu;

import android.util.Log;
import android.view.View;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Views.NataliTaliMemo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TermsAndPatentsFragment extends SideMenuBaseFragment{

    public TermsAndPatentsFragment() { super(null); }

    public TermsAndPatentsFragment(SideMenuCallbacks callback) { super(callback); }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Terms & patents");
    }

    @Override
    protected String getMemoJson() {
        HashMap<String, String> replacements = new HashMap<>();
        replacements.put("<LICENSES>", getLicensesMemo());
        return AssetsUtils.loadJsonFromAssets(getActivity(), "memos/terms_and_patents.json",replacements);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return null;
    }

    private String getLicensesMemo() {

        String json = FileUtils.loadStringAsset("licenses.json", requireActivity());
        String licenses = "";

        try {
            JSONArray jsonArr = new JSONArray(json);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject item = jsonArr.getJSONObject(i);
                String title = String.format("<u>%s</u>", item.getString("name"));

                if(!item.isNull("copyright")) {
                    title += " - " + item.getString("copyright");
                }

                licenses = String.format("%s { \"Type\" : \"Button\", \"Text\" : \"%s\", \"Link\" : \"%s\",  \"Align\": \"Left\" },", licenses, title, item.getString("project_url"));
            }
        } catch (Exception e) {
            Log.d("TermsAndPatents", e.toString());
            licenses = "";
        }

        return licenses;
    }


}

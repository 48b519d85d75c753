/*
 * Fills its content from a sub-page body looked up by the definition's subPageId. The body's
 * elements array and its wrap setting are copied into this element's definition. After the normal
 * build, the view is hidden when no child views resulted.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 当作Division处理
 *
 */
public class SubPage extends Division {

    /**
     * @param context
     * @param elementDefinition
     * @param parentView
     */
    public SubPage(Context context, JSONObject elementDefinition, View parentView) {
        super(context, elementDefinition, parentView);
        String subPageId = JSONUtils.getString(elementDefinition, "subPageId");
        JSONObject subPageBody = getSubPageBody(subPageId);
        // With no body found, the definition keeps its own elements.
        if(subPageBody!=null) {
            // Writes into the definition object that the superclass constructor has already
            // received.
            JSONUtils.setJSONArray(elementDefinition, "elements", JSONUtils.getJSONArray(subPageBody, "elements"));
            setWrap(JSONUtils.getString(subPageBody, "wrap"));
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoza.androidclient.view.Division#initView(int)
     */
    public void initView(int insertIndex) throws Exception {
        super.initView(insertIndex);
        getView().setVisibility(getChildViews()==null || getChildViews().isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
    }
}

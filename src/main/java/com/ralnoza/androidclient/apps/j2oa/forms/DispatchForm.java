/*
 * Form handler that, after the base focus-loss handling, asks the form service to parse keywords
 * from the "subject" field into the "keyword" field, but only when the subject's value changed.
 */
package com.ralnoza.androidclient.apps.j2oa.forms;

import com.ralnoza.androidclient.forms.ActionForm;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.view.Form;

/**
 * 发文拟稿
 *
 */
public class DispatchForm extends ActionForm {

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.forms.ActionForm#onFieldLostFocus(com.ralnoza.androidclient.view.Form, java.lang.String, boolean)
	 */
	@Override
	public void onFieldLostFocus(Form form, String name, boolean changed) throws Exception {
		super.onFieldLostFocus(form, name, changed);
		if("subject".equals(name) && changed) //公文标题
			ServiceFactory.getFormService().parseKeywords(form, name, "keyword"); //解析关键字
	}
}

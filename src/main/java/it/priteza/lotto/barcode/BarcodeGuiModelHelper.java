/*
 * Builds a BarcodeGuiModel in two layers: createModel fills texts from Android string resources
 * and fixed action tokens, then createModelFromJson overlays whatever fields a JSON configuration
 * supplies. Fields the JSON omits keep the resource values, and a missing or unparsable
 * configuration leaves the resource-based model unchanged.
 */
package it.priteza.lotto.barcode;

import android.content.Context;
import android.util.Log;

import it.priteza.lotto.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeGuiModelHelper
{
	/**
	 * Needs a Context to resolve strings; the left button's hidden flag is not set here and keeps
	 * its field default of false.
	 */
	public static BarcodeGuiModel createModel(Context context)
	{
		BarcodeGuiModel result = new BarcodeGuiModel();
		result.setHeaderTitle(context.getString(R.string.header_title));
		result.setHeaderDescr(context.getString(R.string.header_descr));
		result.setHeaderInfo(context.getString(R.string.headerInfo));
		result.setFallbackTitle(context.getString(R.string.fallback_title));
		result.setFallbackDescr(context.getString(R.string.fallback_descr));
		result.setButtonLeftTitle(context.getString(R.string.buttonLeftTitle));
		result.setButtonRightTitle(context.getString(R.string.buttonRightTitle));
		result.setButtonRightHidden(false);

		result.setHeaderActionMessage("BACK_ACTION");
		result.setButtonLeftActionMessage("HOWITWORKS_ACTION");
		result.setButtonRightActionMessage("ENTERCODE_ACTION");
		result.setScanResultActionMessage("SCANRESULT_ACTION");
		
		result.setFooterBannerLinkImage("xxxxxxx-??????");
		result.setFooterBannerActionMessage("FOOTERBANNER_ACTION");

		return result;
	}
	
	public static BarcodeGuiModel createModelFromJson(Context context, JSONArray args)
	{
		BarcodeGuiModel result = createModel(context);
		applyJson(result, args);

		return result;
	}

	/**
	 * Expects the JSON object as a string at index 0 of args; for example, if args[0] is the text
	 * {"header":{"title":"X"}}, only headerTitle becomes X and every other field stays as
	 * createModel left it.
	 */
	private static void applyJson(BarcodeGuiModel model, JSONArray args)
	{
		JSONObject obj = null;
		String json = null;
		// A null or empty array leaves json null, so no field is changed.
		if (args != null && args.length() > 0)
			json = args.optString(0);

		if (json != null) {
			try
			{
				obj = new JSONObject(json);
			} catch (JSONException e)
			{
				// A parse failure is only logged; obj stays null and the model keeps its resource
				// values.
				Log.d("BarcodeGUIModelHelper", "Unable to parse model");
			}
		}

		if (obj != null) {
			JSONObject jsonObj = obj.optJSONObject("header");
			if (jsonObj != null) {
				// The null fallback means a missing key leaves the field untouched instead of
				// clearing it.
				String tmp = jsonObj.optString("title", null);
				if (tmp != null)
					model.setHeaderTitle(tmp);

				tmp = jsonObj.optString("description", null);
				if (tmp != null)
					model.setHeaderDescr(tmp);

				tmp = jsonObj.optString("actionMessage", null);
				if (tmp != null)
					model.setHeaderActionMessage(tmp);
				
				tmp = jsonObj.optString("info", null);
				if (tmp != null)
					model.setHeaderInfo(tmp);
			}

			jsonObj = obj.optJSONObject("noCamera");
			if (jsonObj != null) {
				String tmp = jsonObj.optString("title", null);
				if (tmp != null)
					model.setFallbackTitle(tmp);

				tmp = jsonObj.optString("description", null);
				if (tmp != null)
					model.setFallbackDescr(tmp);
			}

			jsonObj = obj.optJSONObject("buttonLeft");
			if (jsonObj != null) {
				String tmp = jsonObj.optString("title", null);
				if (tmp != null)
					model.setButtonLeftTitle(tmp);

				tmp = jsonObj.optString("actionMessage", null);
				if (tmp != null)
					model.setButtonLeftActionMessage(tmp);

				// optBoolean yields false for a missing key, and only true is applied, so JSON can
				// hide a button but cannot unhide one.
				boolean bTmp = jsonObj.optBoolean("hidden");
				if (bTmp == true)
					model.setButtonLeftHidden(bTmp);
			}

			jsonObj = obj.optJSONObject("buttonRight");
			if (jsonObj != null) {
				String tmp = jsonObj.optString("title", null);
				if (tmp != null)
					model.setButtonRightTitle(tmp);

				tmp = jsonObj.optString("actionMessage", null);
				if (tmp != null)
					model.setButtonRightActionMessage(tmp);

				boolean bTmp = jsonObj.optBoolean("hidden");
				if (bTmp == true)
					model.setButtonRightHidden(bTmp);
			}

			// Only the scan result's action message is configurable.
			jsonObj = obj.optJSONObject("scanResult");
			if (jsonObj != null) {
				String tmp = jsonObj.optString("actionMessage", null);
				if (tmp != null)
					model.setScanResultActionMessage(tmp);
			}

			jsonObj = obj.optJSONObject("footerBanner");
			if (jsonObj != null) {
				String tmp = jsonObj.optString("linkImage", null);
				if (tmp != null)
					model.setFooterBannerLinkImage(tmp);

				tmp = jsonObj.optString("actionMessage", null);
				if (tmp != null)
					model.setFooterBannerActionMessage(tmp);
			}
		}
	}
}

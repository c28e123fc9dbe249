/*
 * Reads cached Translation objects, stored as JSON strings in the private "translations" shared
 * preferences, through a lazily created single instance.
 */
package com.peldafen.passenger.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Translation;

public class ManagerTranslations {
	private static ManagerTranslations sManagerTranslation;

	public static ManagerTranslations getInstance(){
		if(sManagerTranslation != null){
			return sManagerTranslation;
		}else {
			sManagerTranslation = new ManagerTranslations();
			return sManagerTranslation;
		}
	}

	public Translation getTranslation(String id){
		SharedPreferences preferences = Application.getSharedInstance().getSharedPreferences("translations", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// An id that is not stored gives a new, empty Translation rather than null, so callers
		// never receive null for a missing key.
		if(preferences.contains(id)){
			return gson.fromJson(preferences.getString(id, ""), Translation.class);
		}
		return new Translation();
	}
}
